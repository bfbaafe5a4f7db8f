// Stand-in for the Realm database library, written for this app's calls: the stored file holds other
// fields for a class than the class has now.
package io.realm.exceptions;

public class RealmMigrationNeededException extends RuntimeException {

    public RealmMigrationNeededException(String message) {
        super(message);
    }
}
