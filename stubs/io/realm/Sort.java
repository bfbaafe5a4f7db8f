// Stand-in for the Realm database library, written for this app's calls: sort order of findAllSorted.
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
