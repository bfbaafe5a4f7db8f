/*
 * Accessor contract for a quake record's twelve persisted fields: each field has one realmGet$
 * getter and one realmSet$ setter of the same type.
 */
package io.realm;

public interface RealmQuakeObjectRealmProxyInterface {
    /**
     * Getters in field order; seven fields are String, three double, time is long and isPinned
     * boolean.
     */
    public String realmGet$id();
    public String realmGet$title();
    public String realmGet$url();
    public String realmGet$place();
    public String realmGet$color();
    public String realmGet$detailsURL();
    public double realmGet$magnitude();
    public long realmGet$time();
    public double realmGet$longitude();
    public double realmGet$latitude();
    public String realmGet$nearbyCities();
    public boolean realmGet$isPinned();
    /**
     * Setters mirror the getters one to one, taking the same type each getter returns.
     */
    public void realmSet$id(String value);
    public void realmSet$title(String value);
    public void realmSet$url(String value);
    public void realmSet$place(String value);
    public void realmSet$color(String value);
    public void realmSet$detailsURL(String value);
    public void realmSet$magnitude(double value);
    public void realmSet$time(long value);
    public void realmSet$longitude(double value);
    public void realmSet$latitude(double value);
    public void realmSet$nearbyCities(String value);
    public void realmSet$isPinned(boolean value);
}
