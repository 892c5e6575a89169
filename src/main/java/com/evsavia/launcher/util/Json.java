/*
 * Parses JSON text into plain Java collections and writes those collections back as JSON text. A
 * parse creates one reader instance whose cursor pos moves forward through text. value()
 * dispatches on the next character to the object, array, string, literal or number reader, and
 * these call back into value() for nested content. Every syntax error is an IllegalStateException
 * that names the cursor position. The str, obj and arr accessors return "", an empty map or an
 * empty list when a key is missing or has the wrong type, so callers can chain lookups without
 * null checks.
 */
package com.evsavia.launcher.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Small JSON reader and writer. Objects become LinkedHashMaps, arrays ArrayLists, whole numbers
 * Longs and other numbers Doubles.
 */
public final class Json {
    private final String text;
    /**
     * Index of the next unread character; every read method advances it past what it consumed.
     */
    private int pos;

    private Json(String text) {
        this.text = text;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> object(String text) {
        // Each call gets its own reader, so the mutable cursor is never shared between parses.
        Json reader = new Json(text);
        Object value = reader.value();
        reader.skipSpace();
        // Rejects input such as "{} x": after the value, only whitespace may remain.
        if (reader.pos < text.length()) throw reader.error("Unexpected text after JSON value");
        if (!(value instanceof Map)) throw new IllegalStateException("JSON is not an object");
        return (Map<String, Object>) value;
    }

    /**
     * Missing keys and null values give "", so callers only need an isBlank check.
     */
    public static String str(Map<String, Object> map, String key) {
        Object value = map.get(key);
        // Non-string values come back through toString, so a Long 5 gives "5" and true gives
        // "true".
        return value == null ? "" : value.toString();
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> obj(Map<String, Object> map, String key) {
        Object value = map.get(key);
        // The fallback is an immutable empty map, so callers must not try to add entries to it.
        return value instanceof Map ? (Map<String, Object>) value : Map.of();
    }

    @SuppressWarnings("unchecked")
    public static List<Object> arr(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value instanceof List ? (List<Object>) value : List.of();
    }

    public static String stringify(Object value) {
        StringBuilder out = new StringBuilder();
        write(value, out);
        return out.toString();
    }

    private static void write(Object value, StringBuilder out) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Map<?, ?> map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (!first) out.append(',');
                first = false;
                // Keys go through String.valueOf, so a null or non-string key is written as its
                // text form in quotes.
                writeString(String.valueOf(e.getKey()), out);
                out.append(':');
                write(e.getValue(), out);
            }
            out.append('}');
        } else if (value instanceof List<?> list) {
            out.append('[');
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) out.append(',');
                write(list.get(i), out);
            }
            out.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            // Numbers use toString, so Long 1 is written as 1 and Double 1.0 as 1.0.
            out.append(value);
        } else {
            // Any other type is written as a quoted string of its toString value.
            writeString(value.toString(), out);
        }
    }

    private static void writeString(String s, StringBuilder out) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    if (ch < 0x20) out.append(String.format("\\u%04x", (int) ch));
                    else out.append(ch);
                }
            }
        }
        out.append('"');
    }

    private Object value() {
        skipSpace();
        if (pos >= text.length()) throw error("Unexpected end of JSON");
        char ch = text.charAt(pos);
        // Any character that starts no other value falls through to readNumber, which reports an
        // unexpected character when no number can be read there.
        return switch (ch) {
            case '{' -> readObject();
            case '[' -> readArray();
            case '"' -> readString();
            case 't' -> literal("true", Boolean.TRUE);
            case 'f' -> literal("false", Boolean.FALSE);
            case 'n' -> literal("null", null);
            default -> readNumber();
        };
    }

    private Map<String, Object> readObject() {
        Map<String, Object> map = new LinkedHashMap<>();
        // Steps past '{'. readArray and readString step past their own opening character in the
        // same way.
        pos++;
        skipSpace();
        if (peek('}')) return map;
        while (true) {
            skipSpace();
            // Keys must be quoted strings, so a trailing comma such as {"a":1,} fails here.
            if (pos >= text.length() || text.charAt(pos) != '"') throw error("Expected object key");
            String key = readString();
            skipSpace();
            expect(':');
            // A duplicate key keeps the position of its first entry in the LinkedHashMap but takes
            // the later value.
            map.put(key, value());
            skipSpace();
            if (peek('}')) return map;
            expect(',');
        }
    }

    private List<Object> readArray() {
        List<Object> list = new ArrayList<>();
        pos++;
        skipSpace();
        if (peek(']')) return list;
        while (true) {
            list.add(value());
            skipSpace();
            if (peek(']')) return list;
            expect(',');
        }
    }

    private String readString() {
        StringBuilder out = new StringBuilder();
        pos++;
        while (pos < text.length()) {
            // The post-increment leaves pos just after the character read, and just after the
            // closing quote when the string ends.
            char ch = text.charAt(pos++);
            if (ch == '"') return out.toString();
            if (ch != '\\') {
                out.append(ch);
                continue;
            }
            // A backslash as the last character falls out of the loop and is reported as
            // unterminated.
            if (pos >= text.length()) break;
            char esc = text.charAt(pos++);
            switch (esc) {
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'u' -> {
                    if (pos + 4 > text.length()) throw error("Bad unicode escape");
                    out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    pos += 4;
                }
                // Covers \", \\ and \/, and also passes any other escaped character through
                // unchanged.
                default -> out.append(esc);
            }
        }
        throw error("Unterminated string");
    }

    private Object readNumber() {
        int start = pos;
        while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) pos++;
        String number = text.substring(start, pos);
        try {
            // A run of digits too long for a long matches the pattern, but parseLong throws, so it
            // is reported as an error and not read as a Double.
            if (number.matches("-?\\d+")) return Long.parseLong(number);
            return Double.parseDouble(number);
        } catch (NumberFormatException e) {
            // pos is reset so the error points at the start of the bad token instead of its end.
            pos = start;
            throw error("Unexpected character");
        }
    }

    private Object literal(String word, Object value) {
        // Only the whole word is checked, so "nul" fails; in "trueX" the extra X is caught by the
        // trailing-text or separator checks.
        if (!text.startsWith(word, pos)) throw error("Unexpected character");
        pos += word.length();
        return value;
    }

    /**
     * Consumes the character only on a match, which lets callers try '}' and then fall back to
     * expect(',').
     */
    private boolean peek(char ch) {
        if (pos < text.length() && text.charAt(pos) == ch) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(char ch) {
        if (!peek(ch)) throw error("Expected '" + ch + "'");
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    /**
     * Returns the exception instead of throwing it, so call sites write "throw error(...)" and the
     * compiler sees that the branch ends.
     */
    private IllegalStateException error(String message) {
        return new IllegalStateException(message + " at position " + pos);
    }
}
