/*
 * Runs a DataStore through writing, reading, caching, locking, listing and deleting, each test on
 * a fresh store in its own temporary folder. newStore sets up the factory, gives it a shared
 * ObjectCache and only then asks for the store. The tests keep that cache in a field so they can
 * look inside it. Reads take a flag that picks null or an exception for a missing object, and
 * updates are checked against the store's lock count.
 */
package edu.aldavex.persistence;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A DataStore made by DataStoreFactory in a temporary folder, nest level 3, a 300 ms wait.
 */
class DataStoreTest {

    @TempDir
    Path root;

    private ObjectCache cache;
    private DataStore store;

    @BeforeEach
    void newStore() {
        DataStoreFactory factory = new DataStoreFactory();
        factory.initialize(root.toString(), "user", "secret", 3, 300, 0);
        // Holds up to 10 items, each kept 60000 ms; ObjectCacheTest uses the same two arguments as
        // item count and age in milliseconds.
        cache = new ObjectCache(10, 60000);
        // The test sets the cache before calling newInstance, and
        // readObjectConstIsServedFromTheCache later finds the store's entries in this same cache
        // object.
        factory.setCache(cache);
        store = factory.newInstance("abc12345");
    }

    @Test
    void writesAndReadsStringsAndObjectsUnderTheNestedLayout() throws Exception {
        store.writeString("notes", "first", "hello");
        store.writeObject("lists", "names", new ArrayList<>(List.of("ann", "bob")));

        assertEquals("hello", store.readString("notes", "first", true));
        assertEquals(List.of("ann", "bob"), store.readObject("lists", "names", true));
        // With nest level 3 and id abc12345, the file sits under an extra folder 345 between root
        // and the store folder, then under type and name.
        assertTrue(Files.exists(root.resolve("345/abc12345/notes/first")));
        assertTrue(store.exists());
        // The last flag decides what a missing object gives: false returns null, true throws a
        // DataStoreException.
        assertNull(store.readString("notes", "missing", false));
        assertThrows(DataStoreException.class, () -> store.readString("notes", "missing", true));
        // An empty string is refused with IllegalArgumentException rather than a
        // DataStoreException.
        assertThrows(IllegalArgumentException.class, () -> store.writeString("notes", "empty", ""));
    }

    @Test
    void readObjectConstIsServedFromTheCache() throws Exception {
        store.writeObject("lists", "names", new ArrayList<>(List.of("ann")));
        Object first = store.readObjectConst("lists", "names", true);
        store.writeObject("lists", "names", new ArrayList<>(List.of("carl")));

        // readObjectConst keeps the object in the cache under the key id/type/name. A later
        // writeObject leaves that entry alone, so it still returns the first list while readObject
        // reads the new one.
        assertSame(first, cache.get("abc12345/lists/names"));
        assertSame(first, store.readObjectConst("lists", "names", true));
        assertEquals(List.of("carl"), store.readObject("lists", "names", true));
    }

    @Test
    void updatesOnlyUnderALock() throws Exception {
        store.writeObject("counters", "hits", 1);

        // lockObject returns the stored value and raises the lock count to 1. updateObject works
        // only while that lock is held, and releaseObject drops the count back to 0.
        assertEquals(1, store.lockObject("counters", "hits", true));
        assertEquals(1, store.getLockCount());
        store.updateObject("counters", "hits", 2);
        store.releaseObject("counters", "hits");
        assertEquals(0, store.getLockCount());
        assertEquals(2, store.readObject("counters", "hits", true));

        store.writeString("notes", "first", "hello");
        // Without a lock the update fails, and the stored string keeps its old value.
        DataStoreException e = assertThrows(DataStoreException.class,
                () -> store.updateString("notes", "first", "changed"));
        assertTrue(e.getMessage().startsWith("Update without lock: "));
        assertEquals("hello", store.readString("notes", "first", true));
    }

    @Test
    void aReadFromAnotherThreadTimesOutWhileLocked() throws Exception {
        store.writeString("notes", "first", "hello");
        store.lockString("notes", "first", true);

        // supplyAsync runs the read on a pool thread, so the lock held by the test thread blocks
        // it until the 300 ms wait runs out. The DataStoreException is wrapped in a
        // RuntimeException and that in an ExecutionException, so its message is two causes deep.
        ExecutionException e = assertThrows(ExecutionException.class, () -> CompletableFuture
                .supplyAsync(() -> {
                    try {
                        return store.readString("notes", "first", true);
                    } catch (DataStoreException ex) {
                        throw new RuntimeException(ex);
                    }
                }).get());
        assertTrue(e.getCause().getCause().getMessage().startsWith("Timeout for thread lock: "));

        // releaseObject also frees a lock taken with lockString, and after it the same read
        // succeeds.
        store.releaseObject("notes", "first");
        assertEquals("hello", store.readString("notes", "first", true));
    }

    @Test
    void listsDeletesObjectsAndDeletesTheStore() throws Exception {
        store.writeString("notes", "b", "2");
        store.writeString("notes", "a", "1");
        // A type with no objects lists as an empty array, not null.
        assertArrayEquals(new String[0], store.list("other"));

        String[] names = store.list("notes");
        // The names are sorted first because the test does not rely on the order list returns.
        Arrays.sort(names);
        assertArrayEquals(new String[] {"a", "b"}, names);

        store.deleteObject("notes", "a");
        assertFalse(store.existsObject("notes", "a"));
        assertArrayEquals(new String[] {"b"}, store.list("notes"));

        store.delete();
        assertFalse(store.exists());
        // delete removes the store's own folder but keeps the nest folder 345.
        assertTrue(Files.isDirectory(root.resolve("345")));
    }
}
