/*
 * Checked exception that holds only a message; SyncProcessor's methods declare it among the
 * failures a sync can end with.
 */
package com.selretro.filesync.messaging;

/**
 * Problem synchronising the files with the gateway
 */
public class SyncException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Construct the exception
     * 
     * @param message
     */
    public SyncException(String message) {
        super(message);
    }

}
