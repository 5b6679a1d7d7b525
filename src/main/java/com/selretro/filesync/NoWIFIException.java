package com.selretro.filesync;

/**
 * No WI-FI connection is available
 */
public class NoWIFIException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Construct the exception
     * 
     * @param message
     */
    public NoWIFIException(String message) {
        super(message);
    }

}
