/*
 * Realm-persisted record of one earthquake, holding its position, magnitude, place, links, colour,
 * time, nearby cities and pinned flag behind plain getters and setters. Fields marked @Ignore
 * (formatted date, distance, map marker options) live only on the Java object. Realm does not
 * store them, so they must be filled in again after each load. New quakes start unpinned.
 */
package com.cyvilor.earthquakeapp.realm;

import com.google.android.gms.maps.model.MarkerOptions;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

public class RealmQuakeObject extends RealmObject {

    /**
     * Public string constants whose values equal their names.
     */
    public  static final String QUAKE_ID = "QUAKE_ID";
    public static final String QUAKE_DETAILS_URL = "QUAKE_DETAILS_URL";

    /**
     * Realm requires id to be unique within the table; inserting a second object with the same id
     * through a plain copy fails, while an insert-or-update replaces the stored one.
     */
    @PrimaryKey private String id;
    private double magnitude;
    private double longitude;
    private double latitude;
    /**
     * Indexed so Realm queries that filter on place can avoid a full scan.
     */
    @Index private String place;
    private String url;
    private String title;
    private String detailsURL;
    private String color;
    private long time;
    /**
     * Not persisted; on an object read back from Realm this is null and distance is 0.0 until set.
     */
    @Ignore private String dateTime;
    @Ignore private double distance;
    private String nearbyCities;
    private boolean isPinned;
    @Ignore private MarkerOptions markerOptions;

    /**
     * Realm needs a public no-argument constructor to create instances when reading results.
     */
    public RealmQuakeObject(){

    }

    public RealmQuakeObject( String id, String place, double magnitude, double longitude, double latitude,  String url, String title, String detailsURL, String color, long time){
        this.id = id;
        this.place = place;
        this.magnitude = magnitude;
        this.longitude = longitude;
        this.latitude = latitude;
        this.url = url;
        this.title = title;
        this.detailsURL = detailsURL;
        this.color = color;
        this.time = time;
        // Newly built quakes are never pinned; setPinned is the only way to change that.
        this.isPinned = false;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public double getMagnitude() {
        return magnitude;
    }

    public void setMagnitude(double magnitude) {
        this.magnitude = magnitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetailsURL() {
        return detailsURL;
    }

    public void setDetailsURL(String detailsURL) {
        this.detailsURL = detailsURL;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public String getNearbyCities() {
        return nearbyCities;
    }

    public void setNearbyCities(String nearbyCities) {
        this.nearbyCities = nearbyCities;

    }

    public boolean getPinned(){
        return isPinned;
    }

    /**
     * Like every setter of a stored field, this may be called on a Realm-managed object only
     * inside a write transaction.
     */
    public void setPinned(boolean pinned){
        isPinned=pinned;
    }

    public MarkerOptions getMarkerOptions() {
        return markerOptions;
    }

    public void setMarkerOptions(MarkerOptions markerOptions) {
        this.markerOptions = markerOptions;
    }
}
