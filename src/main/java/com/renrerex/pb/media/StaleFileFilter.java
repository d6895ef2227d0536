/*
 * File filter that accepts regular files old enough to discard, judged by their last-modified age
 * in whole days.
 */
package com.renrerex.pb.media;

import java.io.File;
import java.io.FileFilter;

class StaleFileFilter implements FileFilter {
    StaleFileFilter() {
    }

    @Override
    public boolean accept(File file) {
        if(!file.isFile()) {
            return false;
        } else {
            long ageDays = (System.currentTimeMillis() - file.lastModified()) / 86400000L;
            // Files over 10 MiB qualify after 60 days and all others after 365; for example, a 20
            // MiB file aged 61 days is accepted.
            return file.length() > 10485760L?ageDays > 60L:ageDays > 365L;
        }
    }
}
