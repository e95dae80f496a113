/*
 * Unchecked exception that the parser and JSON's typed parse helpers throw for input they reject.
 */
package com.dalsatro.n6platform.util.json;

public class JSONParserException extends RuntimeException {

    private static final long serialVersionUID = -6093752446919094179L;

    public JSONParserException(String message) {
        super(message);
    }

}
