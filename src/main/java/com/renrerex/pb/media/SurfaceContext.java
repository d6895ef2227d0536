package com.renrerex.pb.media;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelBuffer;
import javafx.scene.image.WritableImage;
import javafx.util.Duration;

import uk.co.caprica.vlcj.player.embedded.EmbeddedMediaPlayer;

/**
 * A vlcj player that renders one video into a JavaFX {@link PixelBuffer} shown by an {@link ImageView}. It opens muted,
 * plays until the first frame is there and pauses; a player found stalled is woken or reopened.
 */
class SurfaceContext {
    final String mrl;
    final long refreshKey = hashCode();
    volatile EmbeddedMediaPlayer mediaPlayer;
    PlaybackVideoSurface videoSurface;
    VideoBufferFormatCallback bufferFormatCallback;
    VideoRenderCallback renderCallback;
    int width;
    int height;
    PixelBuffer<ByteBuffer> pixelBuffer;
    WritableImage image;
    volatile boolean suspended;
    volatile boolean started;
    volatile boolean stopped;
    private volatile Duration lastSeek = Duration.ZERO;
    final ImageView view = new ImageView();

    SurfaceContext(String mrl) {
        this.mrl = mrl;
        view.setPreserveRatio(true);
        mediaPlayer = MediaPlayerCache.getVlcFactory().mediaPlayers().newEmbeddedMediaPlayer();
        videoSurface = new PlaybackVideoSurface(this);
        mediaPlayer.videoSurface().set(videoSurface);
        if (!mediaPlayer.media().prepare(mrl)) {
            mediaPlayer.release();
            throw new IllegalArgumentException(mrl);
        }
        MediaPlayerCache.getExecutor().submit(new StartMutedPlaybackTask(this));
    }

    EmbeddedMediaPlayer getPlayer() {
        return mediaPlayer;
    }

    /** On the FX thread: shows the current frame buffer (a new one after each allocation), or none once released. */
    void refresh() {
        view.setImage(image);
    }

    /** Opens the media again at the time last sought to, e.g. once it has played to its end and can no longer be sought. */
    void reopen() {
        started = false;
        mediaPlayer.media().prepare(mrl, ":start-time=" + lastSeek.toSeconds());
        new StartMutedPlaybackTask(this).run();
    }

    void seek(Duration time) {
        lastSeek = time;
        mediaPlayer.controls().setTime((long) time.toMillis());
    }

    Duration getCurrentTime() {
        return Duration.millis(mediaPlayer.status().time());
    }

    /** Plays; a player still opening (which ends paused on the first frame) plays once that pause is done. */
    void play(double rate) {
        play(rate, !started);
    }

    private void play(double rate, boolean opening) {
        MediaPlayerCache.getExecutor().submit(() -> {
            if (stopped) {
                return;
            }
            if (opening && (!started || mediaPlayer.status().isPlaying())) {
                MediaPlayerCache.getScheduler().schedule(() -> play(rate, true), 40L, TimeUnit.MILLISECONDS);
                return;
            }
            mediaPlayer.controls().setRate((float) rate);
            mediaPlayer.controls().play();
        });
    }

    void pause() {
        mediaPlayer.controls().setPause(true);
    }

    /** Shortly after a seek, wakes a paused player so that it shows the frame sought to. */
    void checkSoon() {
        MediaPlayerCache.getScheduler().schedule(() -> MediaPlayerCache.getExecutor().submit(() -> {
            if (!stopped) {
                new PlaybackCheckTask(this).run();
            }
        }), 300L, TimeUnit.MILLISECONDS);
    }

    /** Stops rendering, takes the frame off the view, then frees the native player and its buffers. */
    void release() {
        stopped = true;
        suspended = true;
        image = null;
        EmbeddedMediaPlayer player = mediaPlayer;
        Platform.runLater(new RefreshTask(this));
        Platform.runLater(() -> MediaPlayerCache.getExecutor().submit(new ReleasePlayerTask(this, player)));
    }
}
