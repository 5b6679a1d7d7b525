/*
 * Checked exception that holds only a message; SyncProcessor's methods list it among the ways a
 * sync can fail.
 */
package com.selretro.filesync;

/**
 * The gateway refused the licence
 */
public class LicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Construct the exception
     * 
     * @param message
     */
    public LicenseException(String message) {
        super(message);
    }

}
