/*
 * Checks a surface context's player and restarts it when it is neither playing nor stopped on
 * purpose. A source that cannot seek is reopened. For a seekable source, the task records the
 * current position, calls play(), and mutes the audio if it was audible. Forty milliseconds later,
 * a ResumeSeekTask unmutes, pauses and seeks back to the recorded time. Each run first posts a
 * debug message that the static initializer sets once.
 */
package com.renrerex.pb.media;

import com.renrerex.pb.util.Util;

import java.util.concurrent.TimeUnit;

import javafx.util.Duration;

class PlaybackCheckTask implements Runnable {
    final SurfaceContext owner;
    /**
     * Debug text posted on every check, assigned once by the static initializer.
     */
    private static final String debugMessage;

    PlaybackCheckTask(SurfaceContext owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Util.addDebugMessage(debugMessage);
        // stopped marks a deliberate stop, so only halts the context did not ask for are acted on.
        if(!this.owner.getPlayer().status().isPlaying() && !this.owner.stopped) {
            if(!this.owner.getPlayer().status().isSeekable()) {
                this.owner.reopen();
            } else {
                // The position is read before play(), so the later seek returns to where playback
                // halted.
                Duration currentTime = this.owner.getCurrentTime();
                this.owner.mediaPlayer.controls().play();
                // mutedHere is true only when the audio was audible and this code mutes it, so
                // ResumeSeekTask unmutes only in that case and a mute the user already set is
                // kept.
                boolean mutedHere = !this.owner.mediaPlayer.audio().isMute();
                if(mutedHere) {
                    this.owner.mediaPlayer.audio().setMute(true);
                }

                // The follow-up runs 40 ms later on the shared scheduler, after play() has been
                // issued, and carries the mute decision and the saved time.
                MediaPlayerCache.getScheduler().schedule(new ResumeSeekTask(this, mutedHere, currentTime), 40L, TimeUnit.MILLISECONDS);
            }
        }

    }

    static {
        // Decodes the encoded string constant.
        char[] chars = "".toCharArray();
        // The literal's characters are transformed in place and the interned result becomes
        // debugMessage.
        int length = chars.length;
        int index = 0;
        int limit = length;
        char[] source = chars;
        int key = 48;
        int state;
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
                            mask = 90;
                            break;
                        case 1:
                            mask = 44;
                            break;
                        case 2:
                            mask = 31;
                            break;
                        case 3:
                            mask = 115;
                            break;
                        case 4:
                            mask = 99;
                            break;
                        case 5:
                            mask = 99;
                            break;
                        default:
                            mask = 14;
                            break;
                    }
                    // Each character is XORed with key ^ mask, where key is the constant 48 and
                    // mask comes from a seven-entry table indexed by index % 7.
                    output[outputPosition] = (char) (ch ^ (currentKey ^ mask));
                    index++;
                    // Because key is nonzero, the inner loop handles one character per pass and
                    // then falls back to the end check.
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
            // When index reaches limit, every character has been processed; the array is interned
            // and stored as debugMessage.
            if (remaining <= index) {
                String decoded = new String(source).intern();
                int finalLimit = limit;
                debugMessage = decoded;
                break;
            }
            state = 0;
        }
    }
}
