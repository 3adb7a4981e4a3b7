/*
 * Checks that FinalSet keeps its items sorted, so indexOf and get follow sorted order rather than
 * the order given. Also checks that asking it to sort copies the caller's array first.
 */
package edu.aldavex.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FinalSetTest {

    @Test
    void findsItemsOfUnsortedInput() {
        FinalSet<String> set = new FinalSet<String>("pear", "apple", "fig");

        assertTrue(set.contains("fig"));
        assertFalse(set.contains("kiwi"));
        // The items are stored as apple, fig, pear: apple is at 0, fig at 1 and pear at 2, and an
        // absent item gives -1.
        assertEquals(0, set.indexOf("apple"));
        assertEquals(2, set.indexOf("pear"));
        assertEquals(-1, set.indexOf("banana"));
        assertEquals("fig", set.get(1));
    }

    @Test
    void doSortCopiesSoTheCallersArrayKeepsItsOrder() {
        String[] words = {"c", "a", "b"};
        FinalSet<String> set = new FinalSet<String>(true, words);

        // The caller's array keeps c, a, b, while b sits at 1 in the sorted a, b, c.
        assertArrayEquals(new String[] {"c", "a", "b"}, words);
        assertEquals(1, set.indexOf("b"));
    }
}
