/*
 * Copies the preference map into an array of [key, value] pairs, the same shape the constructor
 * reads back, and writes it as JSON to the preferences file, printing any failure.
 */
package com.renrerex.pb.util;

import com.renrerex.pb.model.DataUtils;

import java.util.ArrayList;
import java.util.Map;

class PreferencesSaveTask implements Runnable {

    final PreferencesForComputer preferences;

    PreferencesSaveTask(PreferencesForComputer preferences) {
        this.preferences = preferences;
    }

    @Override
    public void run() {
        try {
            ArrayList<String[]> arr = new ArrayList<>(
                    preferences.preferences.size());
            // Iterating a ConcurrentHashMap is weakly consistent, so puts made during the copy may
            // or may not be saved.
            for (Map.Entry<String, String> entry : preferences.preferences
                    .entrySet()) {
                arr.add(new String[] {entry.getKey(), entry.getValue()});
            }

            DataUtils.toJson(arr.toArray(new String[0][]), preferences.getPreferencesFile());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
