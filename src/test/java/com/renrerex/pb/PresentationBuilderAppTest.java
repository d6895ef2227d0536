/*
 * Starts the application once on the JavaFX thread in a new stage, then drives it through the test
 * host's end of the channel the way the host does, checking the model and the scene after each
 * command. The static app, stage and host are set in start and shared by every test, so a test
 * that hides or closes the stage shows it again before it ends. Host commands are handled on the
 * FX thread after send returns, which is why most checks poll with Fx.waitFor instead of asserting
 * at once. Anything pb sends back is read with host.await.
 */
package com.renrerex.pb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrerex.pb.model.Item;
import com.renrerex.pb.model.Presentation;
import com.renrerex.pb.model.TextItem;
import com.renrerex.pb.model.VideoItem;
import com.renrerex.pb.util.Util;
import com.renrerex.pb.view.PresentationBuilder;

import java.io.File;
import java.nio.file.Files;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ProgressBar;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.Fx;

/** The program as started from the README, and as the host drives it over pb's channel. */
class PresentationBuilderAppTest {

    static PresentationBuilderApp app;
    static Stage stage;
    static TestHost host;

    /**
     * A presentation in the host's JSON: a main track holding one SvaEvent clip from 0 to 2000 ms
     * with svg 3, and one overlay track holding the text item "Hello" from 0 to 1000 ms. The tests
     * rely on the 2000 ms end, the 3 and the "Hello".
     */
    static final String ONE_CLIP = "{\"name\":\"Match\",\"main\":{\"items\":[{\"id\":7,\"t\":\"SvaEvent\",\"svg\":3,"
            + "\"vf\":\"old.mp4\",\"fp\":0,\"tp\":2000,\"fv\":0,\"tv\":2000,\"spd\":1}]},"
            + "\"over\":[{\"items\":[{\"id\":8,\"t\":\"Text\",\"tx\":\"Hello\",\"fp\":0,\"tp\":1000}]}]}";

    @BeforeAll
    static void start() throws Exception {
        // The host side is obtained before the app starts; get waits until the channel answers
        // both ways.
        host = TestHost.get();
        // The stage is made and the app started inside Fx.call, because JavaFX requires stages to
        // be built on the FX thread.
        stage = Fx.call(() -> {
            Stage s = new Stage();
            app = new PresentationBuilderApp();
            app.start(s);
            return s;
        });
        // XpsConnection.APP is null until the app registers with the connection, and
        // isInstance(null) is false, so this waits until host commands can reach the app.
        Fx.waitFor("the host link", 10_000, () -> PresentationBuilderApp.class.isInstance(
                com.renrerex.pb.conn.XpsConnection.APP));
    }

    /**
     * The scene's root is the builder view; the tests find dialogs, tables and progress bars
     * through it.
     */
    static PresentationBuilder builder() {
        return (PresentationBuilder) stage.getScene().getRoot();
    }

    @Test
    void startsWithAnEmptyPresentationAndAsksBeforeClosingDuringAnExport() {
        // While an export is running, a close request must not close the stage; it must open a
        // question in the builder's dialog pane instead.
        assertTrue(Fx.call(stage::isShowing));
        assertTrue(app.getPresentation().getMainTrack().getItems().isEmpty());
        Fx.run(() -> {
            Util.exporting().set(true);
            Event.fireEvent(stage, new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
        });
        assertTrue(Fx.call(() -> stage.isShowing() && builder().getDialogPane().isShowingDialog()));
        // The dialog's buttons are found as nodes, so Yes is picked by matching its text to
        // ButtonType.YES.
        Fx.run(() -> builder().getDialogPane().lookupAll(".button").stream()
                .filter(b -> ButtonType.YES.getText().equals(((Button) b).getText())).findFirst()
                .ifPresent(b -> ((Button) b).fire()));
        // Answering Yes both closes the stage and clears the exporting flag.
        Fx.waitFor("closed after yes", 5_000, () -> !stage.isShowing() && !Util.exporting().get());
        // Shown again because the other tests share this stage and JUnit does not fix the order of
        // tests.
        Fx.run(stage::show);
    }

    @Test
    void doesWhatTheHostSays() throws Exception {
        host.send("xpsSaysOpen", ONE_CLIP);
        Fx.waitFor("the host's presentation", 5_000, () -> "Match".equals(app.getPresentation().getName()));
        Presentation opened = app.getPresentation();
        // Sending the identical JSON a second time changes nothing the test could wait for, so the
        // FX queue is flushed before checking that the presentation object is still the same one.
        host.send("xpsSaysOpen", ONE_CLIP);
        Fx.flush();
        assertSame(opened, app.getPresentation(), "the same JSON again is the same presentation");
        // The added item runs 0 to 3000 ms in its JSON, but it is placed after the existing 2000
        // ms clip, so it starts at 2000.
        host.send("xpsSaysAdd", "{\"id\":9,\"t\":\"Color\",\"n\":\"black\",\"fp\":0,\"tp\":3000,\"rgba\":[0,0,0,1]}");
        Fx.waitFor("the added item", 5_000, () -> app.getPresentation().getMainTrack().getItems().size() == 2);
        Item added = app.getPresentation().getMainTrack().getItems().get(1);
        assertEquals(2000, added.getStartTime().toMillis(), "added at the end of the main track");

        // The collection's clip runs from 1000 to 4000 in the video, so it becomes a third
        // main-track item 3000 ms long.
        host.send("xpsSaysOpenCollection", "[{\"n\":\"a\",\"vf\":\"a.mp4\",\"fv\":1000,\"tv\":4000}]");
        Fx.waitFor("the collection's clip", 5_000, () -> app.getPresentation().getMainTrack().getItems().size() == 3);
        assertEquals(3000, app.getPresentation().getMainTrack().getItems().get(2).getEndTime()
                .minus(app.getPresentation().getMainTrack().getItems().get(2).getStartTime()).toMillis());

        // The 3 matches the svg of the clip in ONE_CLIP, so that first item's video file changes.
        host.send("xpsSaysVideoIsChanged", "3", "new.mp4");
        Fx.waitFor("the video relocated", 5_000, () -> ((VideoItem) app.getPresentation().getMainTrack().getItems()
                .get(0)).getVideoFile().endsWith("new.mp4"));

        host.send("xpsSaysSetEnabled", "false");
        Fx.waitFor("disabled", 5_000, () -> builder().isDisabled());
        // Enabled again right away so that the later checks on the builder are not made on a
        // disabled view.
        host.send("xpsSaysSetEnabled", "true");
        host.send("xpsSaysHide");
        Fx.waitFor("hidden", 5_000, () -> !stage.isShowing());
        host.send("xpsSaysShow");
        Fx.waitFor("shown", 5_000, stage::isShowing);

        // getCoordinates is answered with six strings.
        assertEquals(6, host.send("getCoordinates").length);
        // The presentation comes back as JSON that still holds the overlay's text.
        assertTrue(host.send("getPresentation")[0].contains("\"Hello\""));

        File texts = File.createTempFile("texts", ".json");
        host.send("xpsSaysExportTexts", texts.getPath(), "1");
        Fx.waitFor("the texts file", 5_000, () -> texts.length() > 0);
        assertTrue(Files.readString(texts.toPath()).contains("\"Hello\""));

        // One table with a Player column and one row fills the builder's event list with exactly
        // one entry.
        host.send("refresh", "[{\"_columnNames\":[\"Player\"],\"_rows\":[{\"_id\":1,\"_cells\":[\"Ann\"]}]}]");
        Fx.waitFor("the event table", 5_000, () -> ((javafx.scene.control.TableView<?>) builder().getEventList())
                .getItems().size() == 1);

        // A black 32 by 18 PNG is written to serve as the background picture.
        File picture = File.createTempFile("background", ".png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(32, 18, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "png", picture);
        // nanoTime gives each run a frames folder that does not exist yet.
        File frames = new File(picture.getParentFile(), "frames" + System.nanoTime());
        host.send("exportDirksFrames", frames.getPath(), picture.getPath(), "null", "0", "320", "180", "null");
        // pb reports that the frames are done by calling dirkHasFinished with the folder path
        // first among its arguments.
        assertTrue(host.await("dirkHasFinished").startsWith("dirkHasFinished [" + frames.getPath()));

        // The progress bar is looked for only while an export is flagged, so the flag is set
        // first.
        Fx.run(() -> Util.exporting().set(true));
        host.send("xpsSaysExportProgress", "0.5");
        Fx.waitFor("the export's progress", 5_000, () -> Fx.call(() -> builder().lookupAll(".progress-bar").stream()
                .anyMatch(b -> b.isVisible() && ((ProgressBar) b).getProgress() == 0.5)));
        File exported = File.createTempFile("export", ".mp4");
        host.send("xpsSaysExportIsDone", exported.getPath(), "false");
        // When the host reports the end of the export, the flag is cleared and the progress
        // message becomes the exported file's path.
        Fx.waitFor("the export's end", 5_000, () -> !Util.exporting().get()
                && exported.getPath().equals(Util.progressMessage().get()));
    }

    @Test
    void undoesAndRedoesAndDocksTheUndockedPreview() throws Exception {
        host.send("xpsSaysOpen", ONE_CLIP.replace("Match", "Undo"));
        Fx.waitFor("opened", 5_000, () -> "Undo".equals(app.getPresentation().getName()));
        // Track 1 is the overlay holding the "Hello" text item.
        TextItem text = Fx.call(() -> (TextItem) app.getPresentation().getTracks().get(1).getItems().get(0));
        Fx.run(() -> text.setText("Changed"));
        Fx.run(() -> Event.fireEvent(stage.getScene(), key(KeyCode.Z)));
        // Ctrl+Z restores "Hello" by rebuilding the items, so afterwards the track holds a new
        // object and no longer the one that was edited.
        Fx.waitFor("undone", 5_000, () -> app.getPresentation().toJson().overlays[0].items[0].text.equals("Hello"));
        assertNotSame(text, app.getPresentation().getTracks().get(1).getItems().get(0));
        Thread.sleep(600); // one undo or redo every 500 ms at most
        Fx.run(() -> Event.fireEvent(stage.getScene(), key(KeyCode.Y)));
        Fx.waitFor("redone", 5_000, () -> app.getPresentation().toJson().overlays[0].items[0].text.equals("Changed"));

        // Undocking moves the preview into a second stage whose root is an HBox, which is how that
        // stage is picked out of all open windows.
        Fx.run(() -> builder().setDocked(false));
        Stage undocked = Fx.call(() -> (Stage) Window.getWindows().stream()
                .filter(w -> w != stage && w.isShowing() && w.getScene().getRoot() instanceof javafx.scene.layout.HBox)
                .findFirst().orElseThrow());
        Node preview = Fx.call(() -> undocked.getScene().getRoot());
        Fx.run(() -> undocked.setFullScreen(true));
        // Pressing D in the full-screen preview window docks the preview back into the builder and
        // hides that window.
        Fx.run(() -> Event.fireEvent(undocked, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.D, false, false,
                false, false)));
        assertTrue(Fx.call(() -> builder().isDocked() && !undocked.isShowing()));
        assertEquals(stage.getScene(), Fx.call(() -> builder().getOverlayView().getScene()));
        // JavaFX gives a scene's root node the "root" style class, so the class being gone shows
        // that the preview was taken out of the undocked scene.
        assertFalse(Fx.call(() -> preview.getStyleClass().contains("root")), "docked, the preview is no scene's root");
        Fx.run(() -> builder().setDocked(false));
        // Undocking again brings back the full-screen state the window had before it was docked.
        assertTrue(Fx.call(undocked::isFullScreen), "undocked again in full screen");
        // Docked again so the view is left as the other tests expect it.
        Fx.run(() -> builder().setDocked(true));

        Fx.run(builder()::showHelpDialog);
        assertTrue(Fx.call(builder().getDialogPane()::isShowingDialog));
    }

    private static KeyEvent key(KeyCode code) {
        // The second modifier flag in this constructor is controlDown, so this is Ctrl plus the
        // key, with no shift, alt or meta.
        return new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, true, false, false);
    }
}
