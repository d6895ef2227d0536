package com.renrerex.pb.media;

import com.renrerex.drawfx.command.Command;
import com.renrerex.pb.model.VideoItem;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.media.MediaException;
import javafx.scene.media.MediaPlayer.Status;
import javafx.util.Duration;

import uk.co.caprica.vlcj.factory.MediaPlayerFactory;

/**
 * One player per video key (the file path or URL of a video item). JavaFX media plays a video by default; a video that
 * JavaFX media cannot open is played through vlcj into a {@link javafx.scene.image.PixelBuffer}.
 */
public class MediaPlayerCache {

    /** Set while the playback loop moves the time: a player that is already playing is not sought then. */
    public static volatile boolean DONT_SEEK;

    /** The player of no video (no key, a missing file, or a video neither back-end opens). */
    public static final MediaPlayerWrapper emptyPlayer = new MediaPlayerWrapper(null);

    /** The key of the video that {@link #upcoming(VideoItem)} prepares last. */
    static volatile String activeKey = "";
    static volatile Thread playerThread;

    private static final int MAX_PLAYERS = 4;
    private static final Map<String, MediaPlayerWrapper> players = new LinkedHashMap<>(8, 0.75f, true);
    private static final Command[] commands = new Command[0];
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(MediaPlayerCache::daemon);
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(MediaPlayerCache::daemon);
    private static MediaPlayerFactory vlcFactory;
    private static MediaPlayerWrapper current;
    private static VideoItem currentVideoItem;
    private static volatile boolean audioTrackPlaying;

    static {
        executor.submit(new ThreadCaptureTask());
    }

    private static Thread daemon(Runnable r) {
        Thread thread = new Thread(r, "pb-media");
        thread.setDaemon(true);
        return thread;
    }

    static Command[] getCommands() {
        return commands;
    }

    /** The thread that talks to the vlcj players (vlcj forbids calling a player from its own event callbacks). */
    static ExecutorService getExecutor() {
        return executor;
    }

    static ScheduledExecutorService getScheduler() {
        return scheduler;
    }

    static synchronized MediaPlayerFactory getVlcFactory() {
        if (vlcFactory == null) {
            vlcFactory = new MediaPlayerFactory();
        }
        return vlcFactory;
    }

    /** The player of this video, created (and its first frame loaded) on first use; {@link #emptyPlayer} if none. */
    public static synchronized MediaPlayerWrapper getMediaPlayer(String key) {
        if (key == null || key.isEmpty()) {
            return emptyPlayer;
        }
        MediaPlayerWrapper player = players.get(key);
        if (player == null) {
            player = new MediaPlayerWrapper(key);
            if (player.fx == null && player.vlc == null) {
                return emptyPlayer;
            }
            players.put(key, player);
            removeUnusedPlayers();
        }
        return player;
    }

    private static void removeUnusedPlayers() {
        Iterator<MediaPlayerWrapper> it = players.values().iterator();
        while (players.size() > MAX_PLAYERS && it.hasNext()) {
            MediaPlayerWrapper old = it.next();
            if (old != current && !old.key.equals(activeKey)) {
                it.remove();
                old.release();
            }
        }
    }

    public static synchronized void setCurrent(MediaPlayerWrapper player) {
        current = player;
    }

    public static synchronized void pauseCurrent() {
        if (current != null) {
            current.pause();
        }
    }

    public static synchronized void setCurrentVideoItem(VideoItem item) {
        currentVideoItem = item;
        if (current != null) {
            current.setMute(audioTrackPlaying);
        }
    }

    /** An audio item's sound replaces the video's sound while it plays. */
    public static synchronized void setAudioTrackPlaying(boolean playing) {
        audioTrackPlaying = playing;
        if (current != null) {
            current.setMute(playing);
        }
    }

    /** Preloads the next video: its player is opened now and, a moment later, sought to where the item starts. */
    public static synchronized void upcoming(VideoItem item) {
        String key = item.getVideoFilePathOrURL();
        if (!item.exists() || item == currentVideoItem || getMediaPlayer(key) == current) {
            return;
        }
        activeKey = key;
        scheduler.schedule(new PlaybackSeekTask(key, item), 300L, TimeUnit.MILLISECONDS);
    }

    /** One video's player: a JavaFX {@link javafx.scene.media.MediaPlayer} or a vlcj player. */
    public static class MediaPlayerWrapper {
        final String key;
        FxPlayerContext fx;
        SurfaceContext vlc;
        /** The player has played since it was last sought, so a preload must seek it even to the video's start. */
        volatile boolean needsSeek;

        MediaPlayerWrapper(String key) {
            this.key = key;
            if (key == null) {
                return;
            }
            boolean url = key.contains("://");
            if (!url && !new File(key).exists()) {
                return;
            }
            try {
                fx = new FxPlayerContext(url ? key : new File(key).toURI().toString());
            } catch (MediaException | UnsupportedOperationException e) {
                try {
                    vlc = new SurfaceContext(key);
                } catch (RuntimeException | LinkageError vlcMissing) {
                    vlc = null;
                }
            }
        }

        public Status getStatus() {
            if (fx != null) {
                return fx.getPlayer().getStatus();
            }
            if (vlc == null || vlc.mediaPlayer == null) {
                return Status.UNKNOWN;
            }
            if (vlc.getPlayer().status().isPlaying()) {
                return Status.PLAYING;
            }
            return vlc.stopped ? Status.STOPPED : vlc.started ? Status.PAUSED : Status.READY;
        }

        public void play(double rate) {
            needsSeek = true;
            if (fx != null) {
                fx.play(rate);
            } else if (vlc != null) {
                vlc.play(rate);
            }
        }

        public void pause() {
            if (fx != null) {
                fx.getPlayer().pause();
            } else if (vlc != null) {
                executor.submit(vlc::pause);
            }
        }

        public void seek(Duration time) {
            if (DONT_SEEK && getStatus() == Status.PLAYING) {
                return;
            }
            needsSeek = false;
            if (fx != null) {
                fx.seek(time);
            } else if (vlc != null) {
                executor.submit(() -> vlc.seek(time));
                vlc.checkSoon();
            }
        }

        void setMute(boolean mute) {
            if (fx != null) {
                Platform.runLater(new MuteTask(fx, mute));
            } else if (vlc != null) {
                executor.submit(new MuteAudioTask(vlc, mute));
            }
        }

        void release() {
            if (fx != null) {
                Platform.runLater(fx.getPlayer()::dispose);
            } else if (vlc != null) {
                vlc.release();
            }
        }

        /** Shows this player's video in the media pane, scaled to fit the presentation's frame. */
        public void putMediaViewInto(StackPane frame, StackPane mediaPane) {
            Node view = fx != null ? fx.view : vlc != null ? vlc.view : null;
            if (view != null && view.getParent() == mediaPane) {
                return;
            }
            removeOldPlayers(mediaPane);
            if (view == null) {
                return;
            }
            view.getProperties().put(MediaPlayerWrapper.class, this);
            if (fx != null) {
                fx.view.fitWidthProperty().bind(frame.widthProperty());
                fx.view.fitHeightProperty().bind(frame.heightProperty());
            } else {
                ImageView imageView = vlc.view;
                imageView.fitWidthProperty().bind(frame.widthProperty());
                imageView.fitHeightProperty().bind(frame.heightProperty());
            }
            mediaPane.getChildren().add(view);
        }

        public static void removeOldPlayers(StackPane mediaPane) {
            mediaPane.getChildren().removeIf(node -> node.getProperties().containsKey(MediaPlayerWrapper.class));
        }
    }
}
