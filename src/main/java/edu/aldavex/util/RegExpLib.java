/*
 * Classifies tokens and short strings from bibliographic text and cleans tokens for later
 * matching. Most predicates trim their input (isSectionDelimiter and isCompanyName do not),
 * compile their pattern anew on each call and use Matcher.find, so a pattern anchored only by ^
 * tests a prefix while one with ^ and $ tests the whole string. Methods share no state and may be
 * called in any order, and a null argument throws NullPointerException. The cleaning methods
 * delete punctuation, HTML-escape what remains and, in getCleanToken, re-space initials.
 */
package edu.aldavex.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * RegExp patterns used for extraction of bibliometrics.
 *
 */
public class RegExpLib {

    public static boolean isIntegerNumber(String s1) {

        String s2 = s1.trim();

        // An optional sign and at least one digit, nothing else: "-42" and "+7" match, "4.2" and
        // "" do not.
        Pattern p = Pattern.compile("^[\\+-]?[0-9]+$");
        Matcher m = p.matcher(s2);

        return m.find();
    }//end-method: isIntegerNumber


    public static boolean isNumber(String s1) {

        String s2 = s1.trim();

        // Digits, commas and periods may come in any order, so "1,234.5" matches and so does
        // "1.2.3"; a letter or inner space fails.
        Pattern p = Pattern.compile("^[\\+-]?[0-9,\\.]+$");
        Matcher m = p.matcher(s2);

        return m.find();
    }//end-method: isNumber


    public static boolean isVersionNumber(String s1) {

        String s2 = s1.trim();

        // Must start with a digit, then only digits or periods: "2.0.1" and "3." match, ".5" and
        // "v2" do not.
        Pattern p = Pattern.compile("^[0-9][0-9\\.]*$");
        Matcher m = p.matcher(s2);

        return m.find();
    }//end-method: isVersionNumber



    public static boolean isReferenceNumber(String s1) {

        String s2 = s1.trim();

        // Only the start is tested: one to three digits then a period, so "12. Smith" matches
        // while "1234. Smith" fails because its fourth digit sits where the period must be.
        Pattern p = Pattern.compile("^[0-9]{1,3}\\.");
        Matcher m = p.matcher(s2);

        return m.find();
    }//end-method: isReferenceNumber


    public static boolean isReferenceBracket(String s1) {

        String s2 = s1.trim();

        // Exactly one digit in brackets at the start: "[3] Smith" matches, "[12] Smith" does not.
        Pattern p = Pattern.compile("^\\[[0-9]\\]");
        Matcher m = p.matcher(s2);

        return m.find();
    }//end-method: isReferenceBracket



    public static boolean isPersonLastName(String s1) {

        String s2 = s1.trim();

        // The surname needs at least three letters before the comma, since a capital, one or more
        // lowercase letters and one more letter are required: "Smith, J." matches, "Li, X." does
        // not.
        Pattern p = Pattern.compile("^([A-Z][a-z]+[A-Za-z])(\\,)");
        Matcher m = p.matcher(s2);

        if (m.find()) {
            return true;
        }

        return false;
    }//end-method: isPersonLastName


    public static boolean isPersonLastFirstInitial(String s1) {

        // Words must be at least two letters and end in whitespace, and because the word group may
        // repeat zero times, "J. Smith" passes as well; "Smith J. K. et al" passes since only the
        // prefix is tested.
        String s2 = s1.trim();

        // Check if the name consists of maximum 2 words followed by first initials (dotted)
        Pattern p = Pattern.compile("^([A-Z][a-z]+[A-Za-z]*\\s){0,2}([A-Z]\\.(\\s)?){1,3}");
        Matcher m = p.matcher(s2);

        if (m.find()) {
            return true;
        }

        // Now check if the name consists of minimum 1 word followed by first initials (dotted)
        p = Pattern.compile("^([A-Z][a-z]+[A-Za-z]*\\s){1,2}([A-Z]\\.(\\s)?){1,3}");
        m = p.matcher(s2);

        return m.find();
    }//end-method: isPersonLastFirstInitial


    public static boolean isPersonLastFirstInitialNoPeriod(String s1) {

        String s2 = s1.trim();

        // As the word group may be empty and one capital suffices, any trimmed string starting
        // with an uppercase letter matches here, e.g. "Smith" on its first letter.
        Pattern p = Pattern.compile("^([A-Z][a-z]+[A-Za-z]*\\s){0,2}([A-Z]){1,2}");
        Matcher m = p.matcher(s2);

        if (m.find()) {
            return true;
        }

        p = Pattern.compile("^([A-Z][a-z]+[A-Za-z]*\\s){1,2}([A-Z]){1,2}");
        m = p.matcher(s2);

        return m.find();
    }//end-method: isPersonLastFirstInitialNoPeriod

    // This method tries to find names followed by comma-separated initials.
    public static boolean isPersonLastFirstInitialWithComma(String s1) {

        // Each initials group in the first pattern is one to three capitals and a comma, so "Smith
        // JK, more" matches; the second pattern allows one capital per group.
        String s2 = s1.trim();

        // Check if the name consists of maximum 2 words followed by first initials (with comma)
        Pattern p = Pattern.compile("^([A-Z][a-z]+[A-Za-z]*\\s){0,2}([A-Z]{1,3}\\,(\\s)?){1,3}");
        Matcher m = p.matcher(s2);

        if (m.find()) {
            return true;
        }

        // Now check if the name consists of minimum 1 word followed by first initials (with comma)
        p = Pattern.compile("^([A-Z][a-z]+[A-Za-z]*\\s){1,2}([A-Z]\\,(\\s)?){1,3}");
        m = p.matcher(s2);

        return m.find();
    }//end-method: isPersonLastFirstInitialWithComma

    public static boolean is1LengthName(String s1) {

        String s2 = s1.trim();

        // Whole string: a capital, lowercase letters and at most one more letter of either case,
        // so "Smith", "Al" and "SmitH" match while "McDonald" fails at its second capital.
        Pattern p = Pattern.compile("^[A-Z][a-z]+[A-Za-z]?$");
        Matcher m = p.matcher(s2);

        return m.find();
    }//end-method: is1LengthName


    public static boolean is2LengthName(String s1) {

        String s2 = s1.trim();

        // Two capitalised words split by one whitespace character, periods allowed only in the
        // second: "John Smith" and "John St." match, two spaces between words do not.
        Pattern p = Pattern.compile("^[A-Z][a-z]+[A-Za-z]*\\s[A-Z][a-z]+[A-Za-z\\.]*$");
        Matcher m = p.matcher(s2);

        return m.find();
    }//end-method: is2LengthName


    public static boolean is3LengthName(String s1) {

        String s2 = s1.trim();

        // Same shape with three words, periods allowed only in the last, as in "Mary Ann Smith".
        Pattern p = Pattern.compile("^[A-Z][a-z]+[A-Za-z]*\\s[A-Z][a-z]+[A-Za-z]*\\s[A-Z][a-z]+[A-Za-z\\.]*$");
        Matcher m = p.matcher(s2);

        return m.find();
    }//end-method: is3LengthName


    public static boolean is4LengthName(String s1) {

        String s2 = s1.trim();

        // Four words, where the third and fourth may carry periods, as in "John Paul Smith Jr.".
        Pattern p = Pattern.compile("^[A-Z][a-z]+[A-Za-z]*\\s[A-Z][a-z]+[A-Za-z]*\\s[A-Z][a-z]+[A-Za-z\\.]*\\s[A-Z][a-z]+[A-Za-z\\.]*$");
        Matcher m = p.matcher(s2);

        return m.find();
    }//end-method: is4LengthName


    /**
     * If name has 2 words with first word is capital and first initials can be found.
     *
     * @param s1
     * @return
     */
    public static boolean isPersonName(String s1) {

        String s2 = s1.trim();

        // Check if the name consists of maximum 2 words followed by first initials (dotted)
        Pattern p = Pattern.compile("^([A-Z][a-z]+[A-Za-z]*\\s){0,2}([A-Z]\\.(\\s)?){1,3}([A-Z][a-z]+[A-Za-z]*(\\s)?){1,2}$");
        // The whole string must be up to two leading words, one to three dotted initials and one
        // or two trailing words, as in "J. R. Smith" or "Smith J. Jones".
        Matcher m = p.matcher(s2);

        if (m.find()) {
            return true;
        }

        // Now check if the name consists of minimum 1 word followed by first initials (dotted)
        p = Pattern.compile("^([A-Z][a-z]+[A-Za-z]*\\s){1,2}([A-Z]\\.(\\s)?){1,3}([A-Z][a-z]+[A-Za-z]*(\\s)?){0,2}$");
        // Trailing words become optional once a word leads, so "Smith J. K." fails the first
        // pattern but matches this one.
        m = p.matcher(s2);

        return m.find();
    }//end-method: isPersonName


    /**
     * Only capital letters, each optionally followed by a period, is an abbriev name.
     *
     * @param s1
     * @return
     */
    public static boolean isAbbrName(String s1) {

        String s2 = s1.trim();

        // Whole string of capitals, each followed by at most one period: "IBM", "U.S.A." and
        // "U.SA" match, "U..S" and "Usa" do not.
        Pattern p = Pattern.compile("^([A-Z](\\.){0,1})+$");
        Matcher m = p.matcher(s2);

        return m.find();
    }//end-method: isAbbrName


    public static boolean isMixedName(String s1) {

        String s2 = s1.trim();

        // A capital, optional letters, at least one digit, then letters or digits, as in
        // "Abc123x".
        Pattern p = Pattern.compile("^[A-Z][A-Za-z]*[0-9]+[A-Za-z0-9]*$");
        Matcher m = p.matcher(s2);

        if (m.find()) {
            return true;
        }


        // Leading digits then at least one capital, as in "3D" or "42Ax"; a lowercase start fails
        // both forms.
        p = Pattern.compile("^[0-9]+[A-Z]+[A-Za-z0-9]*$");
        m = p.matcher(s2);

        return m.find();
    }//end-method: isMixedName


    public static boolean isWordPeriodWord(String s1) {

        String s2 = s1.trim();

        // Only a prefix of letter, period, letter is needed, so "e.g." and "i.e. foo" match while
        // "eg." does not.
        Pattern p = Pattern.compile("^([A-Za-z])(\\.)([A-Za-z])");
        Matcher m = p.matcher(s2);

        if (m.find()) {
            return true;
        }

        return false;
    }//end-method: isWordPeriodWord


    public static boolean isJunkWord(String s1) {

        String s2 = s1.trim();

        // These patterns are unanchored and case-sensitive, and their unescaped '.' matches any
        // character, so "et al. 5" and "figs 2" match while "Fig. 3" does not.
        Pattern p = Pattern.compile("al. ([0-9])");
        Matcher m = p.matcher(s2);
        if (m.find()) {
            return true;
        }


        p = Pattern.compile("fig. ([0-9])");
        m = p.matcher(s2);
        if (m.find()) {
            return true;
        }

        
        p = Pattern.compile("table. ([0-9])");
        m = p.matcher(s2);
        if (m.find()) {
            return true;
        }

        return false;
    }//end-method: isJunkWord


    public static boolean isSectionDelimiter(String s1) {

        // Two newlines at the very start are required and more are allowed since only the prefix
        // is tested: "\n\nIntro" matches, "\r\n\r\n" and " \n\n" do not.
        Pattern p = Pattern.compile("^(\\n){2,3}");
        // Not trimmed: trimming would remove the leading newlines that mark the delimiter.
        Matcher m = p.matcher(s1);

        if (m.find()) {
            return true;
        }

        return false;
    }//end-method: isSectionDelimiter


    /**
     * Worked example: "[Smith, J.K.]" loses brackets and comma to give "Smith J.K.", escapeHtml
     * leaves it as is, and the letter-period-capital rule adds a space, giving "Smith J. K."; tabs
     * and newlines go with the other control characters before escaping.
     */
    public static String getCleanToken(String s1) {
        // Symbols are stripped before escapeHtml, so the '&' in entities it produces, such as
        // "&lt;", survives. The "<!-- * -->" marker is removed literally, not as a regex.
        return StringEscapeUtils.escapeHtml(s1
                                            .replace("<!-- * -->", "")
                                            .replaceAll("\\%", "")
                                            .replaceAll("\\&", "")
                                            .replaceAll("\\,", "")
                                            .replaceAll("\\[", "")
                                            .replaceAll("\\]", "")
                                            .replaceAll("\\&", "")
                                            .replaceAll("\\'", "")
                                            .replaceAll("\\{", "")
                                            .replaceAll("\\}", "")
                                            .replaceAll("\\p{Cntrl}", ""))
                                            .replaceAll("([A-Za-z])\\.A", "$1. A")
                                            .replaceAll("([A-Za-z])\\.B", "$1. B")
                                            .replaceAll("([A-Za-z])\\.C", "$1. C")
                                            .replaceAll("([A-Za-z])\\.D", "$1. D")
                                            .replaceAll("([A-Za-z])\\.E", "$1. E")
                                            .replaceAll("([A-Za-z])\\.F", "$1. F")
                                            .replaceAll("([A-Za-z])\\.G", "$1. G")
                                            .replaceAll("([A-Za-z])\\.H", "$1. H")
                                            .replaceAll("([A-Za-z])\\.I", "$1. I")
                                            .replaceAll("([A-Za-z])\\.J", "$1. J")
                                            .replaceAll("([A-Za-z])\\.K", "$1. K")
                                            .replaceAll("([A-Za-z])\\.L", "$1. L")
                                            .replaceAll("([A-Za-z])\\.M", "$1. M")
                                            .replaceAll("([A-Za-z])\\.N", "$1. N")
                                            .replaceAll("([A-Za-z])\\.O", "$1. O")
                                            .replaceAll("([A-Za-z])\\.P", "$1. P")
                                            .replaceAll("([A-Za-z])\\.Q", "$1. Q")
                                            .replaceAll("([A-Za-z])\\.R", "$1. R")
                                            .replaceAll("([A-Za-z])\\.S", "$1. S")
                                            .replaceAll("([A-Za-z])\\.T", "$1. T")
                                            .replaceAll("([A-Za-z])\\.U", "$1. U")
                                            .replaceAll("([A-Za-z])\\.V", "$1. V")
                                            .replaceAll("([A-Za-z])\\.W", "$1. W")
                                            .replaceAll("([A-Za-z])\\.X", "$1. X")
                                            .replaceAll("([A-Za-z])\\.Y", "$1. Y")
                                            .replaceAll("([A-Za-z])\\.Z", "$1. Z")
                                            .trim();
    }//end-method: getCleanToken


    // Like getCleanToken, but also strips parentheses and periods.
    public static String getMoreCleanToken(String s1) {
        // The result is not trimmed and the "<!-- * -->" marker is not removed; periods are
        // deleted before escaping, so "(Smith, J.K.)" becomes "Smith JK".
        return StringEscapeUtils.escapeHtml(s1
                                    .replaceAll("\\(", "")
                                    .replaceAll("\\)", "")
                                    .replaceAll("\\%", "")
                                    .replaceAll("\\&", "")
                                    .replaceAll("\\,", "")
                                    .replaceAll("\\[", "")
                                    .replaceAll("\\]", "")
                                    .replaceAll("\\&", "")
                                    .replaceAll("\\'", "")
                                    .replaceAll("\\{", "")
                                    .replaceAll("\\}", "")
                                    .replaceAll("\\.", "")
                                    .replaceAll("\\p{Cntrl}", ""))
                                    .replaceAll("[A-Za-z]\\.A", "\\. A")
                                    .replaceAll("[A-Za-z]\\.B", "\\. B")
                                    .replaceAll("[A-Za-z]\\.C", "\\. C")
                                    .replaceAll("[A-Za-z]\\.D", "\\. D")
                                    .replaceAll("[A-Za-z]\\.E", "\\. E")
                                    .replaceAll("[A-Za-z]\\.F", "\\. F")
                                    .replaceAll("[A-Za-z]\\.G", "\\. G")
                                    .replaceAll("[A-Za-z]\\.H", "\\. H")
                                    .replaceAll("[A-Za-z]\\.I", "\\. I")
                                    .replaceAll("[A-Za-z]\\.J", "\\. J")
                                    .replaceAll("[A-Za-z]\\.K", "\\. K")
                                    .replaceAll("[A-Za-z]\\.L", "\\. L")
                                    .replaceAll("[A-Za-z]\\.M", "\\. M")
                                    .replaceAll("[A-Za-z]\\.N", "\\. N")
                                    .replaceAll("[A-Za-z]\\.O", "\\. O")
                                    .replaceAll("[A-Za-z]\\.P", "\\. P")
                                    .replaceAll("[A-Za-z]\\.Q", "\\. Q")
                                    .replaceAll("[A-Za-z]\\.R", "\\. R")
                                    .replaceAll("[A-Za-z]\\.S", "\\. S")
                                    .replaceAll("[A-Za-z]\\.T", "\\. T")
                                    .replaceAll("[A-Za-z]\\.U", "\\. U")
                                    .replaceAll("[A-Za-z]\\.V", "\\. V")
                                    .replaceAll("[A-Za-z]\\.W", "\\. W")
                                    .replaceAll("[A-Za-z]\\.X", "\\. X")
                                    .replaceAll("[A-Za-z]\\.Y", "\\. Y")
                                    .replaceAll("[A-Za-z]\\.Z", "\\. Z");
    }//end-method: getMoreCleanToken


    public static boolean isCompanyName(String name) {

        // Case-sensitive and untrimmed, and each suffix needs its leading space: "Acme Inc."
        // matches, "Acme Inc" and "Acme Inc. " do not.
        if (name.endsWith(" Inc.") ) {
            return true;
        } else if (name.endsWith(" Ltd.") ) {
            return true;
        } else if ( name.endsWith(" Corp.") ) {
            return true;
        } else if ( name.endsWith(" Corporation") ) {
            return true;
        }

        return false;
    }//end-method: isCompanyName


    public static String getRemoveParen(String s1) {
        // Deletes every parenthesis wherever it occurs: "(2001)" becomes "2001" and "a(b)c"
        // becomes "abc".
        return s1.replaceAll("\\(","").replaceAll("\\)","");
    }//end-method: getRemoveParen


}//end-class: RegExpLib
