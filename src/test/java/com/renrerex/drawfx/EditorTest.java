/*
 * Exercises the Editor in a real window by firing mouse events, in drawing coordinates, at its
 * graphics area and key presses that bubble up to its scene. It then checks graphics, selection,
 * clips, undo and redo, presets, the timeline and export. Most tests run their whole body inside
 * one Fx.run; the timeline-slider and export tests instead wait outside it, for Robot clicks and
 * for the export monitor's finished call. Graphics drawn by the drag helper are found again by
 * list index or as the last one added, so the order of drawing in a test matters.
 */
package com.renrerex.drawfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrerex.drawfx.graphics.EditorTimeline.AnimationStatus;
import com.renrerex.drawfx.graphics.Graphic;
import com.renrerex.drawfx.graphics.PenLineGraphic;
import com.renrerex.drawfx.model.Preset;
import com.renrerex.drawfx.toolbars.SettingsToolBarPane;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.robot.Robot;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import testsupport.Fx;

/**
 * The editor's jobs through the real Editor in a window: mouse events go to its graphics area, keys to its scene.
 */
class EditorTest {

    static Editor show(Editor editor) {
        // A 1300 by 800 scene; layout runs at once so the graphics area has its size before any
        // coordinates are mapped.
        Stage stage = new Stage();
        stage.setScene(new Scene(editor, 1300, 800));
        stage.show();
        editor.layout();
        return editor;
    }

    /** A mouse event at (x, y) in the drawing's coordinates, fired at the target (the graphics area if null). */
    static void mouse(Editor editor, EventType<MouseEvent> type, double x, double y, int clicks, Node target) {
        GraphicsArea area = editor.getGraphicsArea();
        // The drawing is the area's first child, so mapping through it turns drawing coordinates
        // into scene ones at whatever scale the drawing is shown.
        Point2D scene = area.getChildrenUnmodifiable().get(0).localToScene(x, y);
        // The event's screen coordinates stay 0, and primary-down is set on every event this
        // helper fires.
        Event.fireEvent(target == null ? area : target, new MouseEvent(type, scene.getX(), scene.getY(), 0, 0,
                MouseButton.PRIMARY, clicks, false, false, false, false, true, false, false, false, false, false, null));
    }

    static void drag(Editor editor, double x1, double y1, double x2, double y2) {
        mouse(editor, MouseEvent.MOUSE_PRESSED, x1, y1, 1, null);
        // The drag passes through the x midpoint at the start height before it reaches (x2, y2).
        mouse(editor, MouseEvent.MOUSE_DRAGGED, (x1 + x2) / 2, y1, 1, null);
        mouse(editor, MouseEvent.MOUSE_DRAGGED, x2, y2, 1, null);
        mouse(editor, MouseEvent.MOUSE_RELEASED, x2, y2, 1, null);
    }

    static void click(Editor editor, double x, double y, int clicks) {
        // Press and release only, with the click count on both; no MOUSE_CLICKED event is fired.
        mouse(editor, MouseEvent.MOUSE_PRESSED, x, y, clicks, null);
        mouse(editor, MouseEvent.MOUSE_RELEASED, x, y, clicks, null);
    }

    static void key(Editor editor, KeyCode code, boolean shift, boolean shortcut) {
        // The shortcut flag goes in as Control, and the press starts at the graphics area so it
        // bubbles through the editor to the scene.
        Event.fireEvent(editor.getGraphicsArea(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, shift, shortcut,
                false, false));
    }

    static Graphic last(Editor editor) {
        // Fails with an index error on an editor without graphics.
        return editor.getGraphics().get(editor.getGraphics().size() - 1);
    }

    @Test
    void opensEmbeddedAndInItsOwnWindowWithTheImageFittedToTheArea() {
        Fx.run(() -> {
            Editor embedded = show(new Editor());
            embedded.setImage(new WritableImage(1920, 1080));
            embedded.layout();
            GraphicsArea area = embedded.getGraphicsArea();
            assertEquals(1920, area.getAvailableWidth());
            // 1.5 matches 1920 over 1280, the available width that the standalone editor without
            // an image reports below.
            assertEquals(1.5, area.getGraphicScale());
            double shown = area.getChildrenUnmodifiable().get(0).getBoundsInParent().getWidth();
            // The shown width is whichever fits first: the area's full width, or its height times
            // 16/9 for a 1920 by 1080 image.
            assertEquals(Math.min(area.getWidth(), area.getHeight() * 16 / 9), shown, 1);

            Editor own = show(new Editor(true));
            assertTrue(own.isStandalone() && own.getScene().getWindow().isShowing());
            assertEquals(1280, own.getGraphicsArea().getAvailableWidth());
        });
    }

    @Test
    void drawsClipsAndErasesWithEveryTool() {
        Fx.run(() -> {
            Editor editor = show(new Editor());
            Tool[] drawing = {Tool.BEAM, Tool.TEXT, Tool.LINE, Tool.CURVED_LINE, Tool.PEN_LINE, Tool.LINKED_CIRCLES,
                    Tool.RECTANGLE, Tool.OVAL, Tool.POLYGON};
            for (int i = 0; i < drawing.length; i++) {
                editor.setTool(drawing[i]);
                // Tool i drags from (60 + 60i, 100 + 50i) to 100 right and 50 down, so each
                // graphic has its own place; the rectangle, i = 6, spans (420, 400) to (520, 450).
                drag(editor, 60 + 60 * i, 100 + 50 * i, 160 + 60 * i, 150 + 50 * i);
                assertEquals(i + 1, editor.getGraphics().size(), drawing[i].name());
                assertTrue(drawing[i].matches(last(editor)), drawing[i].name());
            }
            Graphic rectangle = editor.getGraphics().get(6);

            editor.setTool(Tool.MOVE);
            // (440, 410) lies inside the rectangle.
            click(editor, 440, 410, 1);
            assertSame(rectangle, editor.getSelectedGraphic());
            Point2D circle = editor.getGraphicsArea().getChildrenUnmodifiable().get(0).localToScene(360, 350);
            // (360, 350) is where the linked circles' drag began; the secondary press with the
            // popup-trigger flag set opens their context menu.
            Event.fireEvent(editor.getGraphicsArea(), new MouseEvent(MouseEvent.MOUSE_PRESSED, circle.getX(),
                    circle.getY(), 0, 0, MouseButton.SECONDARY, 1, false, false, false, false, false, false, true, false,
                    true, false, null));
            assertTrue(Window.getWindows().stream().anyMatch(window -> window instanceof ContextMenu && window.isShowing()),
                    "the linked circles' menu");

            editor.setTool(Tool.CLIP);
            drag(editor, 1000, 100, 1200, 300);
            // A drag with the clip tool adds one clipped path; after the switch to MANUAL, clicks
            // add points instead.
            assertEquals(1, editor.getGraphicsArea().getClippedPaths().size());
            editor.setClipType(ClipType.MANUAL);
            click(editor, 1000, 400, 1);
            click(editor, 1200, 400, 1);
            click(editor, 1100, 600, 1);
            // The double click at the third point ends the path without adding a fourth point.
            click(editor, 1100, 600, 2);
            assertEquals(List.of(new Point2D(1000, 400), new Point2D(1200, 400), new Point2D(1100, 600)),
                    editor.getGraphicsArea().getClippedPaths().get(1));
            assertEquals(2, editor.getClips().size());

            editor.setTool(Tool.ERASER);
            // (1100, 450) lies inside the manual triangle, whose width at y 450 runs from 1025 to
            // 1175, so that clip goes.
            click(editor, 1100, 450, 1);
            assertEquals(1, editor.getGraphicsArea().getClippedPaths().size());
            click(editor, 440, 410, 1);
            assertFalse(editor.getGraphics().contains(rectangle));
            editor.undo();
            assertTrue(editor.getGraphics().contains(rectangle));
        });
    }

    @Test
    void selectsMovesNudgesDuplicatesAndErasesWithUndoAndRedo() {
        Fx.run(() -> {
            Editor editor = show(new Editor());
            editor.setTool(Tool.RECTANGLE);
            drag(editor, 100, 100, 200, 200);
            Graphic rectangle = last(editor);
            double x = rectangle.getBoundsInParent().getMinX();

            key(editor, KeyCode.V, false, false);
            drag(editor, 150, 150, 180, 170);
            assertSame(rectangle, editor.getSelectedGraphic());
            // The drag moves the rectangle 30 in x; Control+Z and Control+Shift+Z then take it
            // back and redo it.
            assertEquals(x + 30, rectangle.getBoundsInParent().getMinX(), 1e-6);
            key(editor, KeyCode.Z, false, true);
            assertEquals(x, rectangle.getBoundsInParent().getMinX(), 1e-6);
            key(editor, KeyCode.Z, true, true);
            assertEquals(x + 30, rectangle.getBoundsInParent().getMinX(), 1e-6);

            // Keeps the nudges below apart from the earlier move, so the undo after them stops at
            // x + 30.
            editor.preventCommandMerging();
            // taken out of its scene and put back, the editor still moves once a key
            Scene scene = editor.getScene();
            scene.setRoot(new Pane());
            scene.setRoot(editor);
            key(editor, KeyCode.RIGHT, false, false);
            key(editor, KeyCode.RIGHT, true, false);
            // RIGHT moves 1 and Shift+RIGHT moves 10: x + 30 + 11 = x + 41.
            assertEquals(x + 41, rectangle.getBoundsInParent().getMinX(), 1e-6);
            editor.undo();
            // One undo takes back both nudges, so they count as one command.
            assertEquals(x + 30, rectangle.getBoundsInParent().getMinX(), 1e-6);

            // Control+D duplicates the selected rectangle and selects the copy.
            key(editor, KeyCode.D, false, true);
            assertEquals(2, editor.getGraphics().size());
            assertSame(last(editor), editor.getSelectedGraphic());
            editor.undo();
            assertEquals(List.of(rectangle), editor.getGraphics());
            editor.redo();
            assertEquals(2, editor.getGraphics().size());

            editor.setSelectedGraphic(rectangle);
            key(editor, KeyCode.DELETE, false, false);
            assertFalse(editor.getGraphics().contains(rectangle));
            editor.undo();
            assertTrue(editor.getGraphics().contains(rectangle));
        });
    }

    @Test
    void appliesThePresetOfANumberKeyAndUndoesIt() {
        Fx.run(() -> {
            Editor editor = show(new Editor());
            // O picks the oval tool; the graphic from getNewGraphic is the one the preset key acts
            // on.
            key(editor, KeyCode.O, false, false);
            Graphic oval = editor.getNewGraphic();
            Color before = oval.getFill();
            // Index 2 is the preset of DIGIT3: the number keys count from 1, the list from 0.
            Preset.OvalPreset preset = editor.getUserPreferences().getOvalPresets().get(2);
            preset.setFill(Color.BLUE);
            preset.setStrokeWidth(7);

            key(editor, KeyCode.DIGIT3, false, false);
            assertEquals(Color.BLUE, oval.getFill());
            assertEquals(7, oval.getStrokeWidth());
            // The first color picker in the editor shows the preset's fill.
            assertEquals(Color.BLUE, editor.lookupAll(".color-picker").stream().findFirst()
                    .map(node -> ((javafx.scene.control.ColorPicker) node).getValue()).orElseThrow());
            key(editor, KeyCode.Z, false, true);
            assertEquals(before, oval.getFill());

            PenLineGraphic pen = new PenLineGraphic(editor);
            pen.setSmoothLine(false);
            Preset.PenLinePreset penPreset = new Preset.PenLinePreset();
            penPreset.init(pen);
            penPreset.setGraphic(pen);
            // The preset is taken from a pen line with smoothing off and is applied back to it.
            editor.execute(penPreset);
            assertFalse(pen.isSmoothLine(), "a preset taken from a line without smoothing keeps it off");
        });
    }

    @Test
    void playsSeeksAndStopsAndATimeBarStretchesItsGraphicsTimes() {
        Fx.run(() -> {
            Editor editor = show(new Editor());
            editor.setTool(Tool.OVAL);
            drag(editor, 100, 100, 200, 200);
            Graphic oval = last(editor);
            // The oval shows from 2 s for 4 s, so it is hidden at 1 s and visible at 4 s.
            oval.setTime(Duration.seconds(2));
            oval.setShowingDuration(Duration.seconds(4));

            editor.seek(Duration.seconds(1));
            assertEquals(AnimationStatus.SEEKING, editor.getEditorTimeline().getAnimationStatus());
            assertFalse(oval.isVisible());
            editor.seek(Duration.seconds(4));
            assertTrue(oval.isVisible());
            editor.play();
            assertEquals(AnimationStatus.PLAYING, editor.getEditorTimeline().getAnimationStatus());
            editor.stop();
            assertEquals(AnimationStatus.STOPPED, editor.getEditorTimeline().getAnimationStatus());

            editor.applyCss();
            editor.layout();
            TimelineEditor bar = (TimelineEditor) editor.lookupAll("*").stream()
                    .filter(node -> node instanceof TimelineEditor).findFirst().orElseThrow();
            // The bar's pressable region serves as the handle that the drag is fired at.
            Node handle = bar.getChildrenUnmodifiable().stream()
                    .filter(node -> node instanceof PressableTimelineRegion).findFirst().orElseThrow();
            // The x of 6 s on the bar, where the oval's showing ends: 2 + 4.
            double end = bar.getWidth() * 6 / editor.getEditorTimeline().getDuration().toSeconds();
            Point2D from = bar.localToScene(end, 5);
            Point2D to = bar.localToScene(end / 2, 5);
            // Press at 6 s, then drag and release at 3 s: the oval's times scale by half, 2 to 1
            // and 4 to 2.
            for (EventType<MouseEvent> type : List.of(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED,
                    MouseEvent.MOUSE_RELEASED)) {
                Point2D at = type == MouseEvent.MOUSE_PRESSED ? from : to;
                Event.fireEvent(handle, new MouseEvent(type, at.getX(), at.getY(), 0, 0, MouseButton.PRIMARY, 1,
                        false, false, false, false, true, false, false, false, false, false, null));
            }
            assertEquals(1, oval.getTime().toSeconds(), 1e-6);
            assertEquals(2, oval.getShowingDuration().toSeconds(), 1e-6);
        });
    }

    @Test
    void pressesOnTheTimelineSlidersTrackSeekTheDrawing() {
        // Errors are collected by the uncaught exception handler set on the thread that runs the
        // Fx.call body.
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        Editor editor = Fx.call(() -> {
            Thread.currentThread().setUncaughtExceptionHandler((thread, error) -> errors.add(error));
            Editor shown = show(new Editor());
            shown.setTool(Tool.OVAL);
            drag(shown, 100, 100, 200, 200);
            shown.play();
            shown.applyCss();
            Node track = shown.lookupAll("*").stream().filter(node -> node instanceof TimelineSliderBox).findFirst()
                    .orElseThrow().lookup(".slider .track");
            // a press at each pixel: the recursion came for a few of the values a press gives
            Robot robot = new Robot();
            for (double x = 1; x < track.getLayoutBounds().getWidth() * 0.69; x++) {
                robot.mouseMove(track.localToScreen(x, track.getLayoutBounds().getHeight() / 2));
                robot.mouseClick(MouseButton.PRIMARY);
            }
            return shown;
        });
        try {
            Fx.waitFor("the seeks", 10_000,
                    () -> Fx.call(() -> editor.getEditorTimeline().getCurrentTime().toSeconds() > 6.8));
            // (other tests' media players may report errors on the FX thread meanwhile)
            assertTrue(errors.stream().noneMatch(error -> error instanceof StackOverflowError), errors.toString());
            // The presses leave the timeline seeking even though play was called before them.
            assertEquals(AnimationStatus.SEEKING, editor.getEditorTimeline().getAnimationStatus());
        } finally {
            // The handler is taken off again so that later tests' errors are not collected.
            Fx.run(() -> Thread.currentThread().setUncaughtExceptionHandler(null));
        }
    }

    @Test
    void switchesToPlayerModeOpensHelpAndSettingsAndAnswersEveryShortcut() {
        Fx.run(() -> {
            Editor editor = show(new Editor(true));
            key(editor, KeyCode.M, false, true);
            // Control+M without an image still makes the window not resizable; the next Control+M
            // switches back before an image is set.
            assertFalse(((Stage) editor.getScene().getWindow()).isResizable(), "player mode without an image");
            key(editor, KeyCode.M, false, true);
            editor.setImage(new WritableImage(640, 360));
            key(editor, KeyCode.M, false, true);
            assertEquals(Editor.Mode.PLAYER, editor.getMode());
            assertFalse(editor.lookupAll("*").stream().anyMatch(node -> node instanceof EditorToolBar && node.isVisible()));
            // With a 640 by 360 image, player mode sizes the window to the image's width of 640
            // and hides every editor toolbar.
            assertEquals(640, editor.getScene().getWindow().getWidth(), 1);
            key(editor, KeyCode.M, false, true);
            assertEquals(Editor.Mode.EDITOR, editor.getMode());

            int windows = Window.getWindows().size();
            editor.showHelp();
            editor.showSettings();
            // Help and settings each open one more window.
            assertEquals(windows + 2, Window.getWindows().size());

            KeyCode[] keys = {KeyCode.V, KeyCode.X, KeyCode.S, KeyCode.T, KeyCode.L, KeyCode.C, KeyCode.P, KeyCode.N,
                    KeyCode.R, KeyCode.O, KeyCode.G, KeyCode.E};
            Tool[] tools = {Tool.MOVE, Tool.CLIP, Tool.BEAM, Tool.TEXT, Tool.LINE, Tool.CURVED_LINE, Tool.PEN_LINE,
                    Tool.LINKED_CIRCLES, Tool.RECTANGLE, Tool.OVAL, Tool.POLYGON, Tool.ERASER};
            // Each letter key picks the tool at the same index.
            for (int i = 0; i < keys.length; i++) {
                key(editor, keys[i], false, false);
                assertEquals(tools[i], editor.getTool());
            }
            key(editor, KeyCode.SPACE, false, false);
            // SPACE toggles: the first press plays, the second stops.
            assertEquals(AnimationStatus.PLAYING, editor.getEditorTimeline().getAnimationStatus());
            key(editor, KeyCode.SPACE, false, false);
            assertEquals(AnimationStatus.STOPPED, editor.getEditorTimeline().getAnimationStatus());
            key(editor, KeyCode.RIGHT, false, true);
            key(editor, KeyCode.RIGHT, false, true);
            key(editor, KeyCode.LEFT, false, true);
            assertEquals(100, editor.getEditorTimeline().getCurrentTime().toMillis(), 1e-6);

            key(editor, KeyCode.V, false, false);
            editor.setTool(Tool.OVAL);
            drag(editor, 100, 100, 200, 200);
            key(editor, KeyCode.V, false, false);
            editor.setSelectedGraphic(last(editor));
            key(editor, KeyCode.ESCAPE, false, false);
            assertNull(editor.getSelectedGraphic());
        });
    }

    @Test
    void exportsTheAnimationFrameByFrameToTheMonitorsEnd(@TempDir Path directory) throws Exception {
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        List<Boolean> finished = new CopyOnWriteArrayList<>();
        File frames = directory.resolve("frames").toFile();
        Fx.run(() -> {
            Editor editor = show(new Editor());
            editor.setImage(new WritableImage(64, 36));
            editor.setTool(Tool.RECTANGLE);
            drag(editor, 10, 10, 40, 30);
            last(editor).setShowingDuration(Duration.seconds(1));
            // The snapshot has the image's width of 64, not the area's size on screen.
            assertEquals(64, editor.getGraphicsArea().createSnapshot().getWidth());
            editor.getEditorTimeline().setDuration(Duration.seconds(1));
            // One second at 5 frames per second gives the 5 files counted below.
            editor.setFramesPerSecond(5);
            // The monitor's finished call, waited for after Fx.run, marks the export's end, and
            // any storage error is kept for the check after it.
            editor.export(frames, new Editor.ExportMonitor() {
                @Override
                public void logStorageException(Throwable e) {
                    errors.add(e);
                }

                @Override
                public void finished() {
                    finished.add(true);
                }
            });
        });
        Fx.waitFor("the export's end", 10_000, () -> !finished.isEmpty());
        assertEquals(List.of(), errors);
        // try-with-resources closes the directory stream that Files.list opens.
        try (var files = Files.list(frames.toPath())) {
            assertEquals(5, files.count());
        }
    }
}
