// Stand-in for the Realm database library, written for this app's calls. There is only the default
// store, so a configuration just names it for Realm.deleteRealm.
package io.realm;

public class RealmConfiguration {

    public static class Builder {

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
