// Stand-in for the Realm database library, written for this app's calls: one default store of objects
// per class, shared by all instances and threads, written whole as JSON to "default.realm" in the
// app's files dir at every commit. Setters called on stored objects are saved by the next commit.
package io.realm;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;

public class Realm {

    // Guards the store; every read and write of it holds this lock.
    private static final Object LOCK = new Object();
    private static File file;
    // The file as read by init, turned into objects when the store is first used.
    private static JSONObject loaded;
    /**
     * One store for all threads, where real Realm instances are confined to the thread that opened
     * them.
     */
    private static final Map<Class<?>, List<RealmObject>> store = new HashMap<>();

    private boolean closed;

    private Realm() {
    }

    public static void init(Context context) {
        init(context.getFilesDir());
    }

    static void init(File dir) {
        synchronized (LOCK) {
            file = new File(dir, "default.realm");
            store.clear();
            loaded = null;
            try {
                if (file.exists())
                    loaded = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException("Cannot read " + file, e);
            }
        }
    }

    public static Realm getDefaultInstance() {
        synchronized (LOCK) {
            if (file == null)
                throw new IllegalStateException("Call Realm.init(context) first");
            load();
            // A new instance per call, where real Realm counts references to one instance per
            // thread.
            return new Realm();
        }
    }

    /**
     * Ignores the configuration and deletes even while instances are open; real Realm throws
     * IllegalStateException then.
     */
    public static void deleteRealm(RealmConfiguration configuration) {
        synchronized (LOCK) {
            if (file != null)
                file.delete();
            store.clear();
            loaded = null;
        }
    }

    public void close() {
        // Closing only sets the flag and later calls still work, where real Realm throws
        // IllegalStateException on a closed instance.
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    // Changes are made on the stored objects directly; the commit saves them all.
    public void beginTransaction() {
    }

    /**
     * Saves even with no transaction begun, where real Realm throws IllegalStateException.
     */
    public void commitTransaction() {
        synchronized (LOCK) {
            load();
            save();
        }
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        synchronized (LOCK) {
            load();
            List<RealmObject> objects = store.computeIfAbsent(object.getClass(), c -> new ArrayList<>());
            for (Field f : fields(object.getClass())) {
                if (!f.isAnnotationPresent(PrimaryKey.class))
                    continue;
                for (RealmObject stored : objects)
                    if (Objects.equals(get(f, stored), get(f, object)))
                        throw new RealmPrimaryKeyConstraintException("Primary key value already exists: " + get(f, object));
            }
            // Stores and returns the same object, where real Realm returns a managed copy and
            // requires a transaction.
            objects.add(object);
            return object;
        }
    }

    // Unmanaged copies: new objects with the stored fields copied.
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        synchronized (LOCK) {
            try {
                for (E object : objects) {
                    E copy = (E) object.getClass().getDeclaredConstructor().newInstance();
                    for (Field f : fields(object.getClass()))
                        f.set(copy, f.get(object));
                    copies.add(copy);
                }
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        return copies;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    // The stored objects of a class that pass the test.
    static <E extends RealmObject> List<E> find(Class<E> clazz, Predicate<Object> test) {
        List<E> found = new ArrayList<>();
        synchronized (LOCK) {
            load();
            for (RealmObject object : store.getOrDefault(clazz, new ArrayList<>()))
                if (test.test(object))
                    found.add(clazz.cast(object));
        }
        return found;
    }

    // Stored fields: not static, transient or @Ignore, declared below RealmObject.
    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isAnnotationPresent(Ignore.class))
                    continue;
                f.setAccessible(true);
                fields.add(f);
            }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field f : fields(clazz))
            if (f.getName().equals(name))
                return f;
        throw new IllegalArgumentException("No stored field " + name + " in " + clazz.getName());
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    // Turns the file read by init into objects, once. Throws when a class has other fields now.
    private static void load() {
        if (loaded == null)
            return;
        Map<Class<?>, List<RealmObject>> objects = new HashMap<>();
        try {
            for (Iterator<String> classNames = loaded.keys(); classNames.hasNext(); ) {
                String name = classNames.next();
                JSONObject table = loaded.getJSONObject(name);
                Set<String> storedNames = new HashSet<>();
                JSONArray fieldNames = table.getJSONArray("fields");
                for (int i = 0; i < fieldNames.length(); i++)
                    storedNames.add(fieldNames.getString(i));
                Class<?> clazz;
                try {
                    clazz = Class.forName(name);
                } catch (ClassNotFoundException e) {
                    throw new RealmMigrationNeededException("Class " + name + " is gone");
                }
                List<Field> fields = fields(clazz);
                Set<String> names = new HashSet<>();
                for (Field f : fields)
                    names.add(f.getName());
                if (!names.equals(storedNames))
                    throw new RealmMigrationNeededException("Fields of " + name + " were " + storedNames + ", now " + names);
                List<RealmObject> list = new ArrayList<>();
                JSONArray rows = table.getJSONArray("rows");
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    Object object = clazz.getDeclaredConstructor().newInstance();
                    for (Field f : fields)
                        set(f, object, row.get(f.getName()));
                    list.add((RealmObject) object);
                }
                objects.put(clazz, list);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Cannot read " + file, e);
        }
        store.putAll(objects);
        loaded = null;
    }

    // JSON gives numbers back as Integer, Long or Double; the field type decides.
    private static void set(Field f, Object object, Object value) throws IllegalAccessException {
        if (value == JSONObject.NULL)
            return;
        Class<?> t = f.getType();
        if (t == double.class || t == Double.class)
            value = ((Number) value).doubleValue();
        else if (t == long.class || t == Long.class)
            value = ((Number) value).longValue();
        else if (t == int.class || t == Integer.class)
            value = ((Number) value).intValue();
        f.set(object, value);
    }

    // Writes the whole store to a temporary file, then renames it over the store file.
    private static void save() {
        if (file == null)
            throw new IllegalStateException("Call Realm.init(context) first");
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<Class<?>, List<RealmObject>> entry : store.entrySet()) {
                List<Field> fields = fields(entry.getKey());
                JSONArray fieldNames = new JSONArray();
                for (Field f : fields)
                    fieldNames.put(f.getName());
                JSONArray rows = new JSONArray();
                for (RealmObject object : entry.getValue()) {
                    JSONObject row = new JSONObject();
                    for (Field f : fields) {
                        Object value = f.get(object);
                        row.put(f.getName(), value == null ? JSONObject.NULL : value);
                    }
                    rows.put(row);
                }
                json.put(entry.getKey().getName(), new JSONObject().put("fields", fieldNames).put("rows", rows));
            }
            File temp = new File(file.getPath() + ".tmp");
            Files.write(temp.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            throw new RuntimeException("Cannot write " + file, e);
        }
    }
}
