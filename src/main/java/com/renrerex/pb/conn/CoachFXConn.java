package com.renrerex.pb.conn;

import com.renrerex.drawfx.Editor;
import com.renrerex.pb.media.MediaPlayerCache.MediaPlayerWrapper;
import com.renrerex.pb.model.ImageItem;
import com.renrerex.pb.util.LoggingDomain;
import com.renrerex.pb.util.Util;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The presentation builder's use of the drawfx editor for drawings on pictures ("dirks"): editing one in its own
 * window, playing one in the preview, and exporting one's frames for the host. Exports run one at a time.
 */
public class CoachFXConn {

    public static final Semaphore exportSemaphore = new Semaphore(1);

    private static Editor player;
    private static ImageItem playerItem;
    /** The dirk shown or edited last: the one whose frames an export writes. */
    private static ImageItem lastDirk;

    /** Loads the editor that plays dirks in the preview, so that the first one shows at once. */
    public static void initCoacFx() {
        try {
            player();
        } catch (RuntimeException | LinkageError e) {
            LoggingDomain.PLAYBACK.log(Level.SEVERE, Editor.class.getName(), e);
        }
    }

    private static Editor player() {
        if (player == null) {
            Editor editor = new Editor();
            editor.setMode(Editor.Mode.PLAYER);
            // the preview removes it, as it removes a video, when it shows something else
            editor.getProperties().put(MediaPlayerWrapper.class, editor);
            player = editor;
        }
        return player;
    }

    /** The drawing's background: its own, or the picture's when it is a new drawing. */
    private static String background(ImageItem item) {
        return item.getPlaybookBackgroundFile() != null ? item.getPlaybookBackgroundFile() : item.getImageFile();
    }

    private static void load(Editor editor, ImageItem item) {
        if (item.getPlaybookClob() != null) {
            editor.loadFromJson(item.getPlaybookClob());
        }
        if (background(item) != null) {
            editor.setImage(new Image(background(item)));
        }
        lastDirk = item;
    }

    /** Opens the picture's drawing (a new one on an ordinary picture) in the editor, in its own window. */
    public static void edit(Window owner, ImageItem item) {
        Editor editor = new Editor();
        load(editor, item);
        Stage stage = new Stage();
        stage.initOwner(owner);
        stage.setScene(new Scene(editor));
        editor.setOnClose(stage::close);
        stage.setOnHidden(e -> {
            if (item.isDirk() || !editor.getGraphics().isEmpty()) {
                item.setDirk(editor.saveToJson(false), background(item));
                if (item == playerItem) {
                    playerItem = null;
                }
            }
        });
        stage.show();
    }

    /** Shows the dirk in the preview's media pane at this time into it, playing or not. */
    public static void showYourselfIn(ImageItem item, StackPane mediaPane, Duration offset, boolean playing) {
        Editor editor = player();
        if (playerItem != item) {
            load(editor, item);
            playerItem = item;
        }
        if (!mediaPane.getChildren().contains(editor)) {
            mediaPane.getChildren().add(editor);
        }
        if (playing) {
            editor.playFrom(fx(offset));
        } else {
            editor.seek(fx(offset));
        }
    }

    private static javafx.util.Duration fx(Duration duration) {
        return javafx.util.Duration.millis(duration.toMillis());
    }

    public static void playFrom(Duration offset) {
        if (player != null) {
            player.playFrom(fx(offset));
        }
    }

    public static void pause() {
        if (player != null) {
            player.seek(player.stop());
        }
    }

    public static void seekTo(Duration offset) {
        if (player != null) {
            player.seek(fx(offset));
        }
    }

    /**
     * Exports the frames of the dirk shown or edited last, over this background image, into the new folder path
     * (also the export's id); the host hears of the end through dirkHasFinished. The logo, the output size and the
     * alignment are not applied: the editor writes its frames at the drawing's size.
     */
    public static void export(String path, Image image, File logoFile, double logoAutoHeight, int outW, int outH,
            String halfScreenAlign) {
        DirkExportJob job = new DirkExportJob(path);
        try {
            exportSemaphore.acquire();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        Util.setProgressMessage(path, 0L);
        Platform.runLater(() -> {
            try {
                Editor editor = new Editor();
                if (lastDirk != null && lastDirk.getPlaybookClob() != null) {
                    editor.loadFromJson(lastDirk.getPlaybookClob());
                }
                editor.setImage(image);
                editor.export(new File(path), new DirkExportMonitor(job));
            } catch (RuntimeException | LinkageError e) {
                new DirkExportMonitor(job).logStorageException(e);
            }
        });
    }
}
