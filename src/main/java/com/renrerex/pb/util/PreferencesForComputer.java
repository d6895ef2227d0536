/*
 * Keeps string preferences for this computer in a concurrent map, loaded once from a JSON file of
 * [key, value] pairs in the analyzer install directory. A put that changes a value schedules a
 * save through Util.callmeOnce. Both accessors return one shared, lazily created instance. The
 * file-chooser helpers store a last-used directory under a caller-chosen key and later restore it
 * as the chooser's initial directory.
 */
package com.renrerex.pb.util;

import com.renrerex.pb.media.VlcUtils;
import com.renrerex.pb.model.DataUtils;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import javafx.stage.FileChooser;

public class PreferencesForComputer {

    private static PreferencesForComputer instance;
    private static PreferencesForComputer videoLocationsInstance;
    /**
     * Package-private so PreferencesSaveTask can read the map directly when it writes the file.
     */
    ConcurrentHashMap<String, String> preferences;
    private static final String fileName;

    static {
        // the file name is stored scrambled and unscrambled once at class load
        char[] chars = "".toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            // Picks one of seven masks by character position, so the mask sequence repeats every
            // seven characters.
            switch (i % 7) {
                case 0:
                    mask = 112;
                    break;
                case 1:
                    mask = 46;
                    break;
                case 2:
                    mask = 55;
                    break;
                case 3:
                    mask = 115;
                    break;
                case 4:
                    mask = 74;
                    break;
                case 5:
                    mask = 26;
                    break;
                default:
                    mask = 54;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (2 ^ mask));
            i++;
        }
        fileName = new String(chars).intern();
    }

    public static synchronized PreferencesForComputer getInstance() {
        if (instance == null) {
            instance = new PreferencesForComputer();
        }
        return instance;
    }
    public static synchronized PreferencesForComputer getInstanceForVideoLocations() {
        if (videoLocationsInstance == null) {
            // Delegates to getInstance, so both accessors share one map and one file.
            videoLocationsInstance = getInstance();
        }
        return videoLocationsInstance;
    }

    private PreferencesForComputer() {
        preferences = new ConcurrentHashMap<>();
        File preferencesFile = getPreferencesFile();
        // A missing or empty file leaves the map empty instead of failing.
        if (!preferencesFile.exists() || preferencesFile.length() <= 0) {
            return;
        }
        try {
            String[][] data = DataUtils.fromJson(preferencesFile, String[][].class);
            for (String[] row: data) {
                // Each row needs at least two elements; if a key appears twice, the later row
                // wins.
                preferences.put(row[0], row[1]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String get(String key) {
        return preferences.get(key);
    }

    public void put(String key, String value) {
        String preValue = preferences.put(key, value);

        // Only a new or changed value schedules a save; putting an identical value leaves the file
        // alone.
        if (preValue == null || !preValue.equals(value)) {
            Util.callmeOnce(
                    hashCode(),
                    200L,
                    false,
                    new PreferencesSaveTask(this));
        }
    }

    final File getPreferencesFile() {
        return new File(VlcUtils.getAnalyzerInstallDir(), fileName);
    }

    public void prepareFileChooser(String key, FileChooser fileChooser) {
        String dir = get(key);
        if (dir == null) {
            return;
        }
        File file = new File(dir);

        // A stored path that no longer exists, or is not a directory, is skipped, so the chooser
        // keeps its default.
        if (file.exists() && file.isDirectory()) {
            fileChooser.setInitialDirectory(file);
        }
    }

    public void saveFileChooserPreferences(String key, File selectedFile) {
        // For a plain file the parent directory is stored, so /data/clip.mp4 saves /data. A
        // selection is ignored when neither it nor its parent exists.
        if (selectedFile != null
                && (selectedFile.exists()
                    || selectedFile.getParentFile().exists())) {
            File dir = selectedFile.isDirectory()
                    ? selectedFile
                    : selectedFile.getParentFile();
            put(key, dir.getAbsolutePath());
        }
    }
}
