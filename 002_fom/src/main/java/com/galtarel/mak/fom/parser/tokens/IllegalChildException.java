package com.galtarel.mak.fom.parser.tokens;

/**
 * Thrown when a token is given a child it cannot hold (an error token).
 */
public class IllegalChildException extends Exception {

    /**
     * No fields are added to Exception, so the version stays 1.
     */
    private static final long serialVersionUID = 1L;

    public IllegalChildException(String message) {
        super(message);
    }
}
