package com.renrerex.pb.util;

import com.renrerex.pb.model.ImageItem;

/**
 * The user's defaults for new items, kept in the Java preferences store.
 */
public class Preferences {

    private static Preferences instance;
    private final java.util.prefs.Preferences store = java.util.prefs.Preferences.userNodeForPackage(Preferences.class);

    public static synchronized Preferences getInstance() {
        if (instance == null) {
            instance = new Preferences();
        }
        return instance;
    }

    public String getString(String key, String defaultValue) {
        return store.get(key(key), defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return store.getInt(key(key), defaultValue);
    }

    /** The store takes keys of at most 80 characters without U+0000: a key is kept under its hash. */
    private static String key(String key) {
        return Integer.toHexString(key.hashCode());
    }

    /** A new picture lasts 10 s from its start, as a new colour and a new text do by default. */
    public void setPictureDefaultLength(ImageItem item) {
        item.setEndTime(item.getStartTime().plusSeconds(10));
    }
}
