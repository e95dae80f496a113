package com.dalsatro.n6platform.server.webconsole.contentlog.internal;

import java.util.regex.Pattern;

/**
 * Compiles a filter a user typed. It is a regular expression, read the same way as the include
 * filter of a log retrieval, so live and stored records match alike; a bad expression throws
 * PatternSyntaxException.
 */
public final class UserPattern {

    private UserPattern() {
    }

    public static Pattern compile(String filter) {
        return Pattern.compile(filter);
    }
}
