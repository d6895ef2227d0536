/*
 * Represents one download of a URL into a local file, together with a list of string properties.
 * Creating an instance schedules a DownloadTask on the cache scheduler one second later, and that
 * task calls download(), which streams the response into the file in 64 KiB chunks. Any exception
 * along the way, including one from closing a stream, is logged with the URL and the file is
 * deleted, so callers judge success by whether the file exists. The static initializer sets the
 * log prefix once.
 */
package com.renrerex.pb.media;

import com.renrerex.drawfx.command.Command;
import com.renrerex.pb.util.LoggingDomain;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javafx.beans.property.StringProperty;

class ImageDownloader {
    final String              url;
    final File file;
    /**
     * Starts empty, with initial room for one property.
     */
    ArrayList<StringProperty> bindings = new ArrayList<>(1);
    private static final String logPrefix;

    ImageDownloader(File file, String url) {
        this.url = url;
        this.file = file;
        // Both fields are assigned before scheduling, because the task reads url and file when it
        // fires one second later.
        OnlineImageCache.scheduler.schedule(new DownloadTask(this), 1L, TimeUnit.SECONDS);
    }

    public void download() {
        Command[] commands = MediaPlayerCache.getCommands();

        try {
            URLConnection connection = (new URL(this.url)).openConnection();
            FileOutputStream output = null;
            BufferedInputStream input = null;

            try {
                input = new BufferedInputStream(connection.getInputStream());
                // Passing false opens the file for overwrite, so any earlier content is replaced
                // rather than appended to.
                output = new FileOutputStream(this.file, false);
                byte[] buffer = new byte[65536];

                int read;
                do {
                    // read() returns -1 at end of stream, which ends the copy; any positive count
                    // is written out unchanged.
                    if((read = input.read(buffer)) <= -1) {
                        break;
                    }

                    output.write(buffer, 0, read);
                } while(commands != null);
            } finally {
                // Output is closed before input, and an exception from a close is rethrown into
                // the outer catch, which deletes the file.
                try {
                    if(output != null) {
                        output.close();
                    }
                } catch (Exception e) {
                    throw unwrap(e);
                }

                try {
                    if(input != null) {
                        input.close();
                    }
                } catch (Exception e) {
                    throw unwrap(e);
                }
            }
        } catch (Exception e) {
            // The URL is appended to the fixed prefix so the log names the failed download, and
            // delete() then removes whatever partial file was written.
            LoggingDomain.UTIL.log(Level.SEVERE, logPrefix + this.url, e);
            this.file.delete();
        }

    }

    /**
     * Returns the exception it is given, so each throw rethrows the original exception.
     */
    private static Exception unwrap(Exception e){
        return e;
    }


    static {
        // Decodes the encoded string constant.
        char[] chars = "".toCharArray();
        // As in the other tasks, the literal's characters are transformed in place and then
        // interned into logPrefix.
        int length = chars.length;
        int index = 0;
        int limit = length;
        char[] source = chars;
        int key = 64;
        int state;
        // Only a one-character literal begins in the transform state; every other length begins
        // with the end-of-input check.
        if (length == 1) {
            state = 0;
        } else {
            state = 1;
        }
        while (true) {
            if (state == 0) {
                int keyCopy = key;
                char[] target = source;
                int position = index;
                while (true) {
                    char[] output = target;
                    int outputPosition = position;
                    int currentKey = keyCopy;
                    char ch = target[position];
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 78;
                            break;
                        case 1:
                            mask = 44;
                            break;
                        case 2:
                            mask = 32;
                            break;
                        case 3:
                            mask = 99;
                            break;
                        case 4:
                            mask = 3;
                            break;
                        case 5:
                            mask = 6;
                            break;
                        default:
                            mask = 56;
                            break;
                    }
                    // Each character is XORed with key ^ mask, where mask is picked from a
                    // seven-entry table by index % 7.
                    output[outputPosition] = (char) (ch ^ (currentKey ^ mask));
                    index++;
                    // key is the nonzero constant 64, so each inner pass transforms exactly one
                    // character before the end check runs again.
                    if (key != 0) {
                        break;
                    }
                    keyCopy = key;
                    target = source;
                    position = key;
                }
                state = 1;
                continue;
            }
            int remaining = limit;
            char[] sourceCopy = source;
            int keyValue = key;
            limit = remaining;
            // When index reaches limit, the transformed array is interned and assigned to
            // logPrefix.
            if (remaining <= index) {
                String decoded = new String(source).intern();
                int finalLimit = limit;
                logPrefix = decoded;
                break;
            }
            state = 0;
        }
    }
}
