/*
 * Checks how FinalMap is built from key-value pairs, the RegExpLib patterns for numbers, names and
 * section breaks, its token cleaning, and stopword lookup. Most pattern checks pair a matching
 * case with a near miss that shows where the pattern stops.
 */
package edu.aldavex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * FinalMap, RegExpLib and StopwordsEnglish on the shipped list.
 */
class UtilityTest {

    @Test
    void finalMapRefusesADuplicateKey() {
        // Arguments pair up as key then value. The odd trailing "dangling" has no value and is
        // dropped, leaving 2 entries, and firstKey "a" shows the keys are kept sorted.
        FinalMap<String, Integer> map = new FinalMap<String, Integer>("b", 2, "a", 1, "dangling");
        assertEquals(2, map.size());
        assertEquals("a", map.firstKey());

        RuntimeException e = assertThrows(RuntimeException.class, () -> new FinalMap<String, Integer>("a", 1, "a", 2));
        assertEquals("Duplicate key in FinalMap: a", e.getMessage());
    }

    @Test
    void numberPatterns() {
        // Surrounding spaces and a plus sign are allowed, but a decimal point is not.
        assertTrue(RegExpLib.isIntegerNumber(" +12 "));
        assertFalse(RegExpLib.isIntegerNumber("1.5"));
        assertTrue(RegExpLib.isNumber("1,234.5"));
        assertFalse(RegExpLib.isNumber("12a"));
        assertTrue(RegExpLib.isVersionNumber("2.0.1"));
        // A version number must not start with a dot.
        assertFalse(RegExpLib.isVersionNumber(".5"));
        assertTrue(RegExpLib.isReferenceNumber("12. Smith"));
        // A four-digit reference number is rejected, and in brackets a single digit passes but two
        // digits do not.
        assertFalse(RegExpLib.isReferenceNumber("1234. Smith"));
        assertTrue(RegExpLib.isReferenceBracket("[3] Smith"));
        assertFalse(RegExpLib.isReferenceBracket("[12] Smith"));
    }

    @Test
    void namePatterns() {
        assertTrue(RegExpLib.isPersonLastName("Smith, J."));
        // A two-letter last name does not match.
        assertFalse(RegExpLib.isPersonLastName("Li, X."));
        assertTrue(RegExpLib.isPersonName("J. R. Tolkien"));
        assertTrue(RegExpLib.isPersonName("Smith J."));
        assertFalse(RegExpLib.isPersonName("john smith"));
        assertTrue(RegExpLib.isPersonLastFirstInitialWithComma("Smith JR, "));
        assertTrue(RegExpLib.is2LengthName("John Smith"));
        // A double space between the two words breaks the match.
        assertFalse(RegExpLib.is2LengthName("John  Smith"));
        assertTrue(RegExpLib.is3LengthName("Mary Ann Smith"));
        assertTrue(RegExpLib.isAbbrName("U.S.A."));
        assertFalse(RegExpLib.isAbbrName("U..S"));
        // A mixed name combines letters and digits; letters alone do not match.
        assertTrue(RegExpLib.isMixedName("R2D2"));
        assertTrue(RegExpLib.isMixedName("3M"));
        assertFalse(RegExpLib.isMixedName("Acme"));
        assertTrue(RegExpLib.isCompanyName("Acme Inc."));
        // The company suffix must start with a capital letter.
        assertFalse(RegExpLib.isCompanyName("Acme inc."));
    }

    @Test
    void cleanTokenStripsSymbolsAndEscapesHtml() {
        // Brackets, braces, the apostrophe, the percent sign, the ampersand and the HTML comment
        // are removed, < and > are escaped, and the ends are trimmed. The removed ampersand leaves
        // two spaces before co.
        assertEquals("Smith Js 50 &lt;b&gt;  co", RegExpLib.getCleanToken("  [Smith], {J}'s 50% <b> & co <!-- * -->\n"));
        // A space is added after a dot followed by a letter, so U.S.A becomes U. S. A.
        assertEquals("end. Next", RegExpLib.getCleanToken("end.Next"));
        assertEquals("U. S. A", RegExpLib.getCleanToken("U.S.A"));
        // Every parenthesis is removed, matched or not.
        assertEquals("ab", RegExpLib.getRemoveParen("(a)b)"));
    }

    @Test
    void sectionDelimiterIsTwoOrThreeLeadingNewlines() {
        // Two leading newlines make a delimiter; one newline does not.
        assertTrue(RegExpLib.isSectionDelimiter("\n\nIntroduction"));
        assertFalse(RegExpLib.isSectionDelimiter("\nIntroduction"));
    }

    @Test
    void stopwordsFromTheShippedListIgnoreCase() {
        StopwordsEnglish stopwords = new StopwordsEnglish("data");

        // Matching ignores case, so "The" is found.
        assertTrue(stopwords.isStopword("The"));
        assertTrue(stopwords.isStopword("between"));
        assertFalse(stopwords.isStopword("neuron"));
    }
}
