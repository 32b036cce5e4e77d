/*
 * A recursive-descent JSON parser: parse creates a fresh instance holding the text and a cursor
 * pos. value dispatches on the next character to object, array, string, number or one of the three
 * literals, and each of these advances pos past what it consumed. peek looks without advancing and
 * gives 0 at the end, next advances and throws at the end, and ws skips blanks. Error messages
 * carry the cursor position reached.
 */
package com.lordevel.tvquiz;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 极简 JSON 解析（只读资产用）。
 * 对象 → Map&lt;String, Object&gt;，数组 → List&lt;Object&gt;，字符串 → String，
 * 整数 → Long，小数 → Double，true/false → Boolean，null → null。
 * 格式错误抛 IllegalArgumentException。
 */
public final class Json {

    private final String s;
    private int pos;

    private Json(String s) {
        this.s = s;
    }

    /** 解析整段文本；值之后只允许空白。 */
    public static Object parse(String text) {
        if (text == null) throw new IllegalArgumentException("json: null");
        Json p = new Json(text);
        Object v = p.value();
        p.ws();
        // Without this check, an input such as "1 2" would return 1 and drop the rest; here it
        // throws at position 2.
        if (p.pos != text.length()) throw p.error("trailing text");
        return v;
    }

    private Object value() {
        ws();
        if (pos >= s.length()) throw error("unexpected end");
        char c = s.charAt(pos);
        if (c == '{') return object();
        if (c == '[') return array();
        if (c == '"') return string();
        if (c == '-' || (c >= '0' && c <= '9')) return number();
        // Only the prefix is matched. A following letter, as in [truex], is left to the caller,
        // which then fails on the missing ',' or ']'.
        if (s.startsWith("true", pos)) { pos += 4; return Boolean.TRUE; }
        if (s.startsWith("false", pos)) { pos += 5; return Boolean.FALSE; }
        if (s.startsWith("null", pos)) { pos += 4; return null; }
        throw error("unexpected '" + c + "'");
    }

    private Map<String, Object> object() {
        Map<String, Object> out = new LinkedHashMap<>();
        pos++; // {
        ws();
        // {} is handled directly. Otherwise the loop reads key, colon and value for each member,
        // and a repeated key keeps its first position but takes its last value, as
        // LinkedHashMap.put does.
        if (peek() == '}') { pos++; return out; }
        while (true) {
            ws();
            if (peek() != '"') throw error("key expected");
            String key = string();
            ws();
            expect(':');
            out.put(key, value());
            ws();
            // next throws at the end of the text, so an unclosed object reports unexpected end.
            char c = next();
            if (c == '}') return out;
            if (c != ',') throw error("',' or '}' expected");
        }
    }

    private List<Object> array() {
        List<Object> out = new ArrayList<>();
        pos++; // [
        ws();
        if (peek() == ']') { pos++; return out; }
        while (true) {
            out.add(value());
            ws();
            char c = next();
            if (c == ']') return out;
            if (c != ',') throw error("',' or ']' expected");
        }
    }

    private String string() {
        pos++; // 开头引号
        StringBuilder sb = new StringBuilder();
        while (true) {
            char c = next();
            if (c == '"') return sb.toString();
            // Raw characters below 0x20, such as a literal newline, are rejected; they must be
            // written as escapes.
            if (c < 0x20) throw error("control character in string");
            if (c != '\\') { sb.append(c); continue; }
            char e = next();
            switch (e) {
                case '"': sb.append('"'); break;
                case '\\': sb.append('\\'); break;
                case '/': sb.append('/'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u': {
                    int code = 0;
                    for (int i = 0; i < 4; i++) {
                        int d = Character.digit(next(), 16);
                        if (d < 0) throw error("bad \\u escape");
                        code = code * 16 + d;
                    }
                    // Four hex digits become one UTF-16 char, so a surrogate pair written as two
                    // escapes rebuilds the full character; digits 00e9 give code 0xE9.
                    sb.append((char) code);
                    break;
                }
                default: throw error("bad escape \\" + e);
            }
        }
    }

    private Object number() {
        int start = pos;
        if (peek() == '-') pos++;
        // After a leading 0 no more digits are read, so "01" returns 0 and the caller then fails
        // on the leftover 1.
        if (peek() == '0') pos++;   // 0 之后不能再接数字
        else if (!digits()) throw error("digit expected");
        boolean frac = false;
        if (peek() == '.') { pos++; frac = true; if (!digits()) throw error("digit expected"); }
        if (peek() == 'e' || peek() == 'E') {
            pos++; frac = true;
            if (peek() == '+' || peek() == '-') pos++;
            if (!digits()) throw error("digit expected");
        }
        String t = s.substring(start, pos);
        try {
            // Any fraction or exponent gives a Double, so 1e2 becomes 100.0. A plain integer gives
            // a Long unless it is beyond the long range, such as 9223372036854775808, which goes
            // to the catch.
            return frac ? (Object) Double.valueOf(t) : (Object) Long.valueOf(t);
        } catch (NumberFormatException ex) {
            // 超出 long 的整数按小数返回
            return Double.valueOf(t);
        }
    }

    /** 读一串数字；至少一位返回 true。 */
    private boolean digits() {
        int start = pos;
        while (pos < s.length() && s.charAt(pos) >= '0' && s.charAt(pos) <= '9') pos++;
        return pos > start;
    }

    private void ws() {
        while (pos < s.length()) {
            char c = s.charAt(pos);
            if (c != ' ' && c != '\t' && c != '\n' && c != '\r') return;
            pos++;
        }
    }

    /** 当前字符；到结尾返回 0。 */
    private char peek() {
        // Returning 0 lets callers compare without a bounds check, since 0 is none of the
        // brackets, quotes or digits they test for.
        return pos < s.length() ? s.charAt(pos) : 0;
    }

    private char next() {
        if (pos >= s.length()) throw error("unexpected end");
        return s.charAt(pos++);
    }

    private void expect(char c) {
        if (next() != c) throw error("'" + c + "' expected");
    }

    private IllegalArgumentException error(String msg) {
        return new IllegalArgumentException("json: " + msg + " at " + pos);
    }
}
