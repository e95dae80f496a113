/*
 * Splits JSON text into tokens for a parser. yylex skips whitespace and reads one character. It
 * either returns a punctuation token with a null value or hands off to string, number or literal,
 * which yield the value of a type-0 token. Characters come through next, which refills a fixed
 * buffer from the reader, and through peek, which looks one character ahead by stepping the
 * position back.
 */
package com.dalsatro.n6platform.util.json;

/**
 * JSON lexer over a CharReader. Integers come as Long, decimals as Double; null is a value token
 * holding null. Returns null at end of input and throws JSONParserException on bad input.
 */
public class Yylex {
    private final CharReader in;
    /**
     * Holds at most 4096 characters; length is how many of them are valid and position is the next
     * one to hand out.
     */
    private final char[] buffer = new char[4096];
    private int length;
    private int position;
    /**
     * Set once the reader gives no more characters, so later calls return -1 without reading
     * again.
     */
    private boolean ended;

    public Yylex(CharReader in) {
        this.in = in;
    }

    public Yytoken yylex() {
        int c = next();
        while (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f') {
            c = next();
        }
        switch (c) {
            // End of input gives null, not a token of type -1.
            case -1: return null;
            case '{': return new Yytoken(1, null);
            case '}': return new Yytoken(2, null);
            case '[': return new Yytoken(3, null);
            case ']': return new Yytoken(4, null);
            case ',': return new Yytoken(5, null);
            case ':': return new Yytoken(6, null);
            case '"': return new Yytoken(0, string());
            default:
                if (c == '-' || (c >= '0' && c <= '9')) {
                    return new Yytoken(0, number((char) c));
                }
                if (Character.isLetter(c)) {
                    return new Yytoken(0, literal((char) c));
                }
                throw new JSONParserException("Unexpected character '" + (char) c + "'");
        }
    }

    private int next() {
        if (position == length) {
            if (ended) {
                return -1;
            }
            length = in.read(buffer, 0, buffer.length);
            position = 0;
            if (length <= 0) {
                ended = true;
                length = 0;
                return -1;
            }
        }
        return buffer[position++];
    }

    private int peek() {
        int c = next();
        if (c != -1) {
            // Undoing the read is enough because next either advanced within the buffer or just
            // refilled it and left position at 1, so position is at least 1 here.
            position--;
        }
        return c;
    }

    private String string() {
        StringBuilder sb = new StringBuilder();
        while (true) {
            int c = next();
            if (c == -1) {
                throw new JSONParserException("Unterminated string");
            }
            if (c == '"') {
                return sb.toString();
            }
            if (c != '\\') {
                sb.append((char) c);
                continue;
            }
            int e = next();
            switch (e) {
                case '"': case '\\': case '/': sb.append((char) e); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    char[] hex = new char[4];
                    for (int i = 0; i < 4; i++) {
                        int h = next();
                        // Character.digit rejects -1 too, so input that ends inside the four hex
                        // digits fails here.
                        if (Character.digit(h, 16) < 0) {
                            throw new JSONParserException("Invalid unicode escape");
                        }
                        hex[i] = (char) h;
                    }
                    sb.append((char) Integer.parseInt(new String(hex), 16));
                    break;
                default:
                    throw new JSONParserException("Invalid escape '\\" + (char) e + "'");
            }
        }
    }

    private Object number(char first) {
        StringBuilder sb = new StringBuilder().append(first);
        boolean decimal = false;
        // Takes every following digit, dot, exponent letter and sign without checking their order;
        // a bad run such as 1-2 then fails in valueOf below.
        for (int c = peek(); c != -1 && "0123456789.eE+-".indexOf(c) >= 0; c = peek()) {
            // A dot or exponent letter makes the result a Double, e.g. 2.5 or 1e3; otherwise it is
            // a Long, so a value past the long range raises the parser exception.
            decimal |= c == '.' || c == 'e' || c == 'E';
            sb.append((char) next());
        }
        try {
            return decimal ? (Object) Double.valueOf(sb.toString()) : (Object) Long.valueOf(sb.toString());
        } catch (NumberFormatException e) {
            throw new JSONParserException("Invalid number '" + sb + "'");
        }
    }

    private Object literal(char first) {
        StringBuilder sb = new StringBuilder().append(first);
        for (int c = peek(); c != -1 && Character.isLetter(c); c = peek()) {
            sb.append((char) next());
        }
        switch (sb.toString()) {
            case "true": return Boolean.TRUE;
            case "false": return Boolean.FALSE;
            // The token still has type 0, so a caller tells a JSON null apart from punctuation by
            // the type, not by the null value.
            case "null": return null;
            default: throw new JSONParserException("Invalid literal '" + sb + "'");
        }
    }
}
