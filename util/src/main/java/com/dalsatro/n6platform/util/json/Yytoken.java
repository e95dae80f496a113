package com.dalsatro.n6platform.util.json;

/**
 * One lexer token. Types: 0 value, 1 {, 2 }, 3 [, 4 ], 5 comma, 6 colon, -1 end of input.
 */
public class Yytoken {
    public final int type;
    public final Object value;

    public Yytoken(int type, Object value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public String toString() {
        return type + (value == null ? "" : "(" + value + ")");
    }
}
