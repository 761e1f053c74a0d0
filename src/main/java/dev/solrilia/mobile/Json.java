/*
 * Parses JSON text into plain Java values: objects become insertion-ordered maps, arrays become
 * lists, strings become String, booleans become Boolean and null becomes null. Numbers become
 * Double, except integers of 16 or more digits, which stay String. One instance walks the text
 * with the shared cursor pos, which value() and str() move past whatever they consume, while ws()
 * skips whitespace between tokens. parse() wraps that walk and turns any runtime failure into
 * null, and find() parses the text and then follows a key path down to one leaf rendered as text.
 */
package dev.solrilia.mobile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Tiny dependency-free JSON parser. */
final class Json {

    private final String text;
    private int pos;

    private Json(String text) { this.text = text; }

    /**
     * Any RuntimeException, such as running off the end of truncated text or a malformed number,
     * yields null, so null means invalid input or a top-level JSON null; a null text also ends
     * here because ws() throws on it, and text after the first value is never examined.
     */
    static Object parse(String text) {
        try {
            Json p = new Json(text);
            p.ws();
            return p.value();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Walk nested string keys and return the leaf as text; null if absent. */
    static String find(String text, String... path) {
        // An empty path returns the root itself, and any step that lands on a non-object ends in
        // null.
        Object cur = parse(text);
        for (String key : path) {
            if (!(cur instanceof Map)) return null;
            cur = ((Map<?, ?>) cur).get(key);
        }
        if (cur == null) return null;
        if (cur instanceof Double) {
            double d = (Double) cur;
            // Keep integral values from reading as "2.0".
            if (d == Math.rint(d) && Math.abs(d) < 1e15) return String.valueOf((long) d);
            return String.valueOf(d);
        }
        // A present object or array gives "" rather than null, so callers can tell it apart from
        // an absent key.
        if (cur instanceof Map || cur instanceof List) return "";
        return String.valueOf(cur);
    }

    private void ws() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private Object value() {
        char c = text.charAt(pos);
        if (c == '{') {
            pos++;
            // LinkedHashMap keeps keys in document order, and a repeated key keeps its last value.
            Map<String, Object> map = new LinkedHashMap<>();
            ws();
            if (text.charAt(pos) == '}') { pos++; return map; }
            do {
                ws();
                String key = str();
                ws();
                pos++; // :
                ws();
                map.put(key, value());
                ws();
            } while (text.charAt(pos++) != '}');
            return map;
        }
        if (c == '[') {
            pos++;
            List<Object> list = new ArrayList<>();
            ws();
            if (text.charAt(pos) == ']') { pos++; return list; }
            do {
                ws();
                list.add(value());
                ws();
            } while (text.charAt(pos++) != ']');
            return list;
        }
        if (c == '"') return str();
        if (text.startsWith("true", pos)) { pos += 4; return Boolean.TRUE; }
        if (text.startsWith("false", pos)) { pos += 5; return Boolean.FALSE; }
        if (text.startsWith("null", pos)) { pos += 4; return null; }

        int start = pos;
        while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) pos++;
        String number = text.substring(start, pos);
        // Keep long integer ids out of double precision.
        if (number.matches("-?\\d{16,}")) return number;
        return Double.parseDouble(number);
    }

    private String str() {
        pos++; // opening quote
        StringBuilder out = new StringBuilder();
        while (true) {
            char c = text.charAt(pos++);
            if (c == '"') break;
            if (c == '\\') {
                char esc = text.charAt(pos++);
                switch (esc) {
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u':
                        // The four hex digits become one char, so a surrogate pair arrives as two
                        // escapes and is rebuilt by appending both halves.
                        out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    // Covers \", \\ and \/ by keeping the escaped character itself.
                    default: out.append(esc);
                }
            } else out.append(c);
        }
        return out.toString();
    }
}
