// Stand-in for the Realm database library, written for this app's calls: the base class of stored models.
package io.realm;

public abstract class RealmObject {
}
