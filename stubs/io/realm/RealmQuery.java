// Stand-in for the Realm database library, written for this app's calls: a filter over the stored
// objects of one class, reading their fields by name.
package io.realm;

import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {

    private final Class<E> clazz;
    private Predicate<Object> test = o -> true;

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    private RealmQuery<E> add(String fieldName, Predicate<Object> valueTest) {
        Field field = Realm.field(clazz, fieldName);
        test = test.and(o -> valueTest.test(Realm.get(field, o)));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, double value) {
        return add(fieldName, v -> ((Number) v).doubleValue() >= value);
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, long value) {
        return add(fieldName, v -> ((Number) v).longValue() >= value);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, double value) {
        return add(fieldName, v -> ((Number) v).doubleValue() <= value);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        if (casing == Case.SENSITIVE)
            return add(fieldName, v -> v != null && v.toString().contains(value));
        // Lower-cases with Locale.ROOT, so every letter folds here, while Realm's own insensitive
        // matching covers Latin-1 letters only.
        String lower = value.toLowerCase(Locale.ROOT);
        return add(fieldName, v -> v != null && v.toString().toLowerCase(Locale.ROOT).contains(lower));
    }

    // The first match, or null when none.
    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * Filters the stored objects once, at this call, into a fixed list, whereas Realm's own
     * results are live and follow later changes to the store.
     */
    public RealmResults<E> findAll() {
        return new RealmResults<>(Realm.find(clazz, test));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> findAllSorted(String fieldName, Sort sort) {
        Field field = Realm.field(clazz, fieldName);
        Comparator<E> order = Comparator.comparing(o -> (Comparable) Realm.get(field, o),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        RealmResults<E> results = findAll();
        results.sort(sort == Sort.DESCENDING ? order.reversed() : order);
        return results;
    }
}
