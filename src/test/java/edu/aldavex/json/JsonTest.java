/*
 * Converts between cookie header strings and JSONObjects in both directions with CookieList, and
 * reads quoted and plain tokens with HTTPTokener.
 */
package edu.aldavex.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class JsonTest {

    @Test
    void cookieListRoundTripsEscapedCharacters() {
        // %3D, %3B and %25 decode to =, ; and %, and + decodes to a space.
        JSONObject cookies = CookieList.toJSONObject("session=a%3Db%3Bc; name=John+Doe; pct=100%25");

        assertEquals("a=b;c", cookies.getString("session"));
        assertEquals("John Doe", cookies.getString("name"));
        assertEquals("100%", cookies.getString("pct"));

        String text = CookieList.toString(cookies);
        // Encoding writes lower-case hex, and parsing the result again gives an equal object.
        assertTrue(text.contains("session=a%3db%3bc"), text);
        assertTrue(CookieList.toJSONObject(text).similar(cookies));
    }

    @Test
    void cookieListToStringSkipsNullValues() {
        JSONObject cookies = new JSONObject().put("a", "1").put("gone", JSONObject.NULL);

        // A JSONObject.NULL value is left out entirely rather than written.
        assertEquals("a=1", CookieList.toString(cookies));
    }

    @Test
    void httpTokenerReadsQuotedAndUnquotedTokens() {
        HTTPTokener tokener = new HTTPTokener("  \"quoted value\" 'single' plain-token");

        // Leading spaces are skipped, double or single quotes delimit a token and are dropped, and
        // a plain token keeps its hyphen.
        assertEquals("quoted value", tokener.nextToken());
        assertEquals("single", tokener.nextToken());
        assertEquals("plain-token", tokener.nextToken());
        // A newline inside an open quote throws JSONException.
        assertThrows(JSONException.class, () -> new HTTPTokener("\"open\n").nextToken());
    }
}
