/*
 * Background thread that cycles endlessly through VlcTest.mediaFiles. It resolves each name
 * against a directory derived once in the static initializer, opens a new VlcSession for it, and
 * shows it in the ImageView. It then waits one second before moving to the next file.
 */
package com.renrerex.pb.media;

import java.io.File;

import javafx.scene.image.ImageView;

class MediaPlaybackLoop extends Thread {

        final ImageView view;
        final VlcTest test;
        private static final String mediaDir;

        static {
            String rawDir = "";

            // Each character is XORed with a mask that depends only on its position, so decoding
            // the same input always gives the same directory string.
            char[] buf = rawDir.toCharArray();
            int i = 0;
            // empty data is left as it is
            if (buf.length > 0) do {
                // The mask is 24 XOR one of seven constants chosen by i % 7. For example, index 8
                // gives 8 % 7 = 1, so the mask is 0x18 ^ 0x44 = 0x5C.
                int mask = 24;
                switch (i % 7) {
                    case 0:
                        mask ^= 0x6b;
                        break;
                    case 1:
                        mask ^= 0x44;
                        break;
                    case 2:
                        mask ^= 0x47;
                        break;
                    case 3:
                        mask ^= 0x55;
                        break;
                    case 4:
                        mask ^= 0xb;
                        break;
                    case 5:
                        mask ^= 0x2e;
                        break;
                    default:
                        mask ^= 0x71;
                }

                buf[i] = (char)(buf[i] ^ mask);
                i++;
            } while (i < buf.length);

            mediaDir = new String(buf).intern();
        }

        MediaPlaybackLoop(VlcTest test, ImageView view) {
            this.test = test;
            this.view = view;
        }

        @Override
        public void run() {
            VlcSession session = null;
            int mediaIndex = 0;

            for (;;) {
                try {
                    // The previous session is cleaned up before a new one replaces it, so at most
                    // one session is left playing at a time.
                    if (session != null) {
                        session.cleanUp();
                    }

                    // The index wraps modulo the list length, so with three files the order is 0,
                    // 1, 2, 0, and so on.
                    session = new VlcSession(test, new File(mediaDir, VlcTest.mediaFiles[mediaIndex++ % VlcTest.mediaFiles.length]).getAbsolutePath());

                    session.showVideoIn(view);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The sleep sits in finally, so each attempt waits a second whether or not it
                    // succeeded.
                    try {
                        sleep(1_000);
                    } catch (Exception e) {}
                }
            }
        }

    }
