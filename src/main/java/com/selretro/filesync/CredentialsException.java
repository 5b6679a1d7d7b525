/*
 * Checked exception that holds only the gateway's message; SyncProcessor's methods list it among
 * the failures a sync can end with.
 */
package com.selretro.filesync;

/**
 * The gateway rejected the credentials
 */
public class CredentialsException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Construct the exception
     * 
     * @param message
     */
    public CredentialsException(String message) {
        super(message);
    }

}
