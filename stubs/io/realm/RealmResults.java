// Stand-in for the Realm database library, written for this app's calls: the result list of a query,
// holding the stored objects themselves.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    RealmResults(Collection<E> objects) {
        super(objects);
    }
}
