package com.renrerex.pb.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Copies of imported files, so that a presentation keeps its pictures when the originals move.
 */
public class FileUtils {

    private static File tmpDir;

    /** A copy of the file in this run's temporary folder, or the file itself if it cannot be copied. */
    public static synchronized File tryCopyToTmpDir(File file) {
        try {
            if (tmpDir == null) {
                tmpDir = Files.createTempDirectory("pb").toFile();
                tmpDir.deleteOnExit();
            }
            File copy = new File(tmpDir, System.nanoTime() + "_" + file.getName());
            Files.copy(file.toPath(), copy.toPath());
            copy.deleteOnExit();
            return copy;
        } catch (IOException e) {
            LoggingDomain.UTIL.warning(e.toString());
            return file;
        }
    }
}
