package com.renrerex.pb.view.messages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the presentation builder, from the bundle com.renrerex.pb.view.messages.messages; a key the
 * bundle lacks (or a missing bundle) gives the key itself.
 */
public class Messages {

    private static final String BUNDLE_NAME = "com.renrerex.pb.view.messages.messages";

    public static String getString(String key) {
        try {
            return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
