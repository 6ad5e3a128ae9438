package com.torbera.NY511.configobjects;

import com.torbera.NY511.ui.UserFriendlyError;

/**
 * This Exception is used when an error occurs while using a configuration on the client device.
 * 
 */
public class BadConfigException extends RuntimeException implements UserFriendlyError {

    private static final long serialVersionUID = 7789060101892789001L;

    /**
     * @see Exception(String)
     */
    public BadConfigException(String message) {
        super(message);
    }

}
