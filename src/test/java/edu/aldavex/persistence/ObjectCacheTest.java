/*
 * Checks ObjectCache's size limit, which turns away new keys but still lets existing keys be
 * replaced. Also checks its age limit in milliseconds, which cleanup enforces and expired reports.
 * The three-argument put sets an item's time, so the tests backdate items instead of sleeping.
 */
package edu.aldavex.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ObjectCacheTest {

    @Test
    void aFullCacheIgnoresNewItemsButUpdatesOldOnes() {
        ObjectCache cache = new ObjectCache(2, 60000);
        cache.put("a", "1");
        cache.put("b", "2");

        // The cache is full at two items: a new key returns null and is not stored, while put on
        // an existing key returns the old value.
        assertNull(cache.put("c", "3"));
        assertNull(cache.get("c"));
        assertEquals("1", cache.put("a", "one"));
        assertEquals("one", cache.get("a"));
        assertEquals(2, cache.size());
    }

    @Test
    void purgeDropsAgedItems() {
        ObjectCache cache = new ObjectCache(10, 1000);
        long now = System.currentTimeMillis();
        // These items are aged 5000 and 500 ms against a 1000 ms limit, so cleanup drops only old.
        cache.put("old", "x", now - 5000);
        cache.put("recent", "y", now - 500);

        cache.cleanup();

        assertNull(cache.get("old"));
        assertEquals("y", cache.get("recent"));
    }

    @Test
    void itemsExpireWithAge() {
        ObjectCache cache = new ObjectCache(10, 1000);
        cache.put("stale", "x", System.currentTimeMillis() - 1500);
        cache.put("fresh", "y");

        assertTrue(cache.expired("stale"));
        assertFalse(cache.expired("fresh"));
        // A missing key counts as expired, and get on a stale item makes it fresh again.
        assertTrue(cache.expired("missing"));
        cache.get("stale");
        assertFalse(cache.expired("stale"));
    }
}
