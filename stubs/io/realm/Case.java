// Stand-in for the Realm database library, written for this app's calls: case handling of contains.
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}
