/*
 * Checked wrapper, used by ResponseAnalyzer, for request failures that carry no
 * InvalidRestRequestException.
 */
package com.dalsatro.n6platform.restclient.exception;

public class ClientRequestFailedException extends Exception {
    public ClientRequestFailedException(String message, Throwable e) {
        super(message, e);
    }
}
