package com.renrerex.drawfx;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The editor's texts from its resource bundle; a key the bundle does not hold (or no bundle) gives the key itself.
 */
public class Messages {

    private static final String BUNDLE_NAME = "com.renrerex.drawfx.messages";

    public static String get(String key) {
        try {
            return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
