/*
 * Unchecked exception that signature verification throws when a signature does not match its URL.
 */
package com.dalsatro.n6platform.aws.kms.internal.exception;

public class IllegalSignatureStringException extends RuntimeException {

    public IllegalSignatureStringException(String message) {
        super(message);
    }

}
