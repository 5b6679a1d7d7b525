/*
 * Checked exception that Encryptor throws when the cipher fails, carrying a message and, in the
 * two-argument form, the underlying cause.
 */
package com.selretro.filesync.messaging;

/**
 * Problem encrypting or decrypting a message
 */
public class EncryptorException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Construct the exception
     * 
     * @param string
     */
    public EncryptorException(String string) {
        super(string);
    }

    /**
     * Construct a crypto exception
     * 
     * @param reason
     * @param throwable
     */
    public EncryptorException(String reason, Throwable throwable) {
        super(reason, throwable);
    }

}
