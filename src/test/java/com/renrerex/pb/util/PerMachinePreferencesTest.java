package com.renrerex.pb.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.stage.FileChooser;

import org.junit.jupiter.api.Test;

import testsupport.Fx;

/** Per-machine preferences (the class loads on its emptied file name) and the delayed save they rest on. */
class PerMachinePreferencesTest {

    @Test
    void fileChooserFoldersAreRemembered() throws Exception {
        File dir = Files.createTempDirectory("pbprefs").toFile();
        File picture = new File(dir, "a.png");
        picture.createNewFile();
        PreferencesForComputer prefs = PreferencesForComputer.getInstance();
        prefs.saveFileChooserPreferences("pictures", picture);
        assertEquals(dir.getAbsolutePath(), prefs.get("pictures"));
        FileChooser chooser = Fx.call(FileChooser::new);
        prefs.prepareFileChooser("pictures", chooser);
        assertEquals(dir.getAbsoluteFile(), chooser.getInitialDirectory());
        // the video locations are saved to the same file: the general preferences must not write them away
        PreferencesForComputer.getInstanceForVideoLocations().put("video", dir.getPath());
        assertEquals(dir.getPath(), prefs.get("video"));
    }

    @Test
    void callmeOnceRunsOnlyTheLastCallOfAKey() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        Util.callmeOnce(42, 100, false, () -> runs.addAndGet(1));
        Util.callmeOnce(42, 100, false, () -> runs.addAndGet(10));
        Util.callmeOnce(43, 100, false, () -> runs.addAndGet(100));
        Fx.waitFor("the calls", 3000, () -> runs.get() >= 110);
        Thread.sleep(200);
        assertEquals(110, runs.get());
    }
}
