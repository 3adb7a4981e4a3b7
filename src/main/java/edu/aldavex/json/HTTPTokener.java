package edu.aldavex.json;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * The HTTPTokener extends the JSONTokener to provide additional methods
 * for working with HTTP tokens.
 */
public class HTTPTokener extends JSONTokener {

    /**
     * Construct an HTTPTokener from a string.
     * @param string A source string.
     */
    public HTTPTokener(String string) {
        super(string);
    }

    /**
     * Get the next token or string. This is used in parsing HTTP headers.
     * @return A String.
     * @throws JSONException
     */
    public String nextToken()  throws JSONException {
        StringBuffer stringBuffer = new StringBuffer();
        char character;
        char quote;

        // Skip over any leading white space
        do {
            character = next();
        } while (Character.isWhitespace(character));

        // Check if quoted string is present
        if (character == '"' || character == '\'') {
            quote = character;

            // Look for the matching quote character
            for (;;) {
                character = next();
                if (character < ' ') {
                    throw syntaxError("Unterminated string.");
                }
                if (character == quote) {
                    return stringBuffer.toString();
                }
                stringBuffer.append(character);
            }
        }

        // Unquoted string
        for (;;) {
            if (character == 0 || Character.isWhitespace(character)) {
                return stringBuffer.toString();
            }
            stringBuffer.append(character);
            character = next();
        }
    }
}
