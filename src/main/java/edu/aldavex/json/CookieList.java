package edu.aldavex.json;

import java.util.Iterator;

import org.json.Cookie;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Convert a web browser cookie list string to a JSONObject and back.
 */
public class CookieList {

    /**
     * Convert a cookie list into a JSONObject. A cookie list is a sequence
     * of name/value pairs. The names are separated from the values by '='.
     * The pairs are separated by ';'. The names and the values
     * will be unescaped, possibly converting '+' and '%' sequences.
     * @param string     A cookie list string
     * @return A JSONObject
     * @throws JSONException
     */
    public static JSONObject toJSONObject(String string)  throws JSONException {
        JSONObject jsonObject = new JSONObject();
        JSONTokener jsonTokener = new JSONTokener(string);
        while (jsonTokener.more()) {
            String name = Cookie.unescape(jsonTokener.nextTo('='));
            jsonTokener.next('=');
            jsonObject.put(name, Cookie.unescape(jsonTokener.nextTo(';')));
            jsonTokener.next();
        }
        return jsonObject;
    }


    /**
     * Convert a JSONObject into a cookie list. A cookie list is a sequence
     * of name/value pairs. The names are separated from the values by '='.
     * The pairs are separated by ';'. The characters '%', '+', '=', and ';'
     * in the names and values are replaced by "%hh".
     * @param object A JSONObject
     * @return A cookie list string
     * @throws JSONException
     */
    public static String toString(JSONObject object)  throws JSONException {
        boolean first = false;
        Iterator keys = object.keys();
        StringBuffer stringBuffer = new StringBuffer();

        while (keys.hasNext()) {
            String name = keys.next().toString();

            // Check if object is null, i.e. - no value
            if (!object.isNull(name)) {
                if (first) {
                    stringBuffer.append(';');
                }
                first = true;
                stringBuffer.append(Cookie.escape(name));
                stringBuffer.append("=");
                stringBuffer.append(Cookie.escape(object.getString(name)));
            }
        }

        return stringBuffer.toString();
    }
}
