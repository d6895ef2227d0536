package com.renrerex.pb.media;

import java.io.File;

public class VlcUtils {

    /** The folder of the host analysis program, which starts the presentation builder there. */
    public static File getAnalyzerInstallDir() {
        return new File(System.getProperty("user.dir"));
    }
}
