/*
 * Checked exception whose constructors pass an optional message and cause straight through to
 * Exception.
 */
package com.belnovia.crypto;

public class wCryptoException extends Exception {
    /**
     * Message and cause both stay null.
     */
    public wCryptoException() {
    	// do nothing
    }
    
    public wCryptoException(String message) {
        super(message);
    }
    
    public wCryptoException(Throwable cause) {
        super(cause);
    }
    
    public wCryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
