package com.renrerex.pb.media;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelBuffer;
import javafx.scene.image.WritableImage;

import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer;

/** One video of {@link VlcTest}, played by vlcj into a {@link PixelBuffer}. */
class VlcSession {
    final VlcTest test;
    final EmbeddedMediaPlayer player;
    int width;
    int height;
    PixelBuffer<ByteBuffer> pixelBuffer;
    WritableImage image;
    private volatile ImageView view;

    VlcSession(VlcTest test, String file) {
        this.test = test;
        player = test.factory.mediaPlayers().newEmbeddedMediaPlayer();
        player.videoSurface().set(new SessionVideoSurface(this));
        player.media().play(file);
    }

    void showVideoIn(ImageView view) {
        this.view = view;
        Platform.runLater(this::refresh);
    }

    /** On the FX thread: shows the frame buffer once both it and the view are there. */
    void refresh() {
        if (view != null && image != null) {
            view.setImage(image);
        }
    }

    /** Stops the video, takes its frame off the view, then frees the player and its buffers. */
    void cleanUp() throws InterruptedException {
        player.controls().stop();
        CountDownLatch cleared = new CountDownLatch(1);
        Platform.runLater(() -> {
            if (view != null && view.getImage() == image) {
                view.setImage(null);
            }
            cleared.countDown();
        });
        cleared.await();
        player.release();
    }
}
