/*
 * Background job that performs one image download and then queues a finish step on the JavaFX
 * application thread, but only if the target file exists afterward. Exceptions thrown from the
 * download are logged at SEVERE level with a message that the static initializer sets once. After
 * either outcome, the URL is removed from the cache's pending collection, so it no longer counts
 * as in progress.
 */
package com.renrerex.pb.media;

import com.renrerex.pb.util.LoggingDomain;

import java.util.logging.Level;

import javafx.application.Platform;

class DownloadTask implements Runnable {
    final ImageDownloader owner;
    /**
     * Log text for download failures, assigned exactly once by the static initializer below.
     */
    private static final String logMessage;

    DownloadTask(ImageDownloader owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            this.owner.download();
            // The exists check is the success test, because download() catches its own errors and
            // deletes the file instead of throwing.
            if(this.owner.file.exists()) {
                Platform.runLater(new DownloadFinishedTask(this));
            }
        } catch (Exception e) {
            LoggingDomain.UTIL.log(Level.SEVERE, logMessage, e);
        } finally {
            // Runs after success, logged failure or an escaping error alike, so the URL does not
            // stay pending once this task ends.
            OnlineImageCache.pending.remove(this.owner.url);
        }

    }

    static {
        // Decodes the encoded string constant.
        char[] chars = "".toCharArray();
        // The literal's characters are rewritten in place inside the source array, and the result
        // is interned into logMessage.
        int length = chars.length;
        int index = 0;
        int limit = length;
        char[] source = chars;
        int key = 10;
        int state;
        // A one-character literal starts directly in the transform state; any other length starts
        // in state 1, which first checks whether index has reached the end.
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
                            mask = 8;
                            break;
                        case 1:
                            mask = 65;
                            break;
                        case 2:
                            mask = 58;
                            break;
                        case 3:
                            mask = 46;
                            break;
                        case 4:
                            mask = 97;
                            break;
                        case 5:
                            mask = 71;
                            break;
                        default:
                            mask = 36;
                            break;
                    }
                    // Each character is XORed with key ^ mask, where mask comes from a seven-entry
                    // table chosen by index % 7, so the pattern repeats every seven characters.
                    output[outputPosition] = (char) (ch ^ (currentKey ^ mask));
                    index++;
                    // key is the constant 10, so the inner loop exits after transforming one
                    // character, and control returns to the end check.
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
            // Once index reaches limit, every character has been transformed; the array becomes an
            // interned string and is stored.
            if (remaining <= index) {
                String decoded = new String(source).intern();
                int finalLimit = limit;
                logMessage = decoded;
                break;
            }
            state = 0;
        }
    }
}
