/*
 * Edits presentations with synthesized mouse events on one builder and one test host, made once
 * and shared by every test. open loads a fresh presentation at 100 ms per pixel from time zero, so
 * a pixel on a track is a tenth of a second (300 px is 30 s), and the tests reckon their x
 * positions that way. Drawings and exports go to the host, whose requests the tests await. After
 * each test the pop-ups are hidden.
 */
package impl.com.renrerex.playback.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivia.fxapps.svaplayer.pb.json.JsonPresentation;
import com.renrerex.pb.TestHost;
import com.renrerex.drawfx.Editor;
import com.renrerex.pb.model.ColorItem;
import com.renrerex.pb.model.DataUtils;
import com.renrerex.pb.model.ImageItem;
import com.renrerex.pb.model.Item;
import com.renrerex.pb.model.Presentation;
import com.renrerex.pb.model.TextItem;
import com.renrerex.pb.model.Track;
import com.renrerex.pb.model.VideoItem;
import com.renrerex.pb.util.Util;
import com.renrerex.pb.view.DurationView;
import com.renrerex.pb.view.ItemPopOver;
import com.renrerex.pb.view.PresentationBuilder;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseDragEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.robot.Robot;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.Fx;

/** Adding, moving, resizing and deleting items on the tracks, zoom, drawings and export, as the user does them. */
class TimelineEditingTest {

    /**
     * Static and shared, so a test sees what the tests before it left, apart from the presentation
     * that open replaces.
     */
    static PresentationBuilder builder;
    static TestHost host;

    @BeforeAll
    static void show() throws Exception {
        host = TestHost.get();
        builder = PreviewTest.show("{}");
    }

    /** A pop-over or menu left open would take the next test's first mouse press (it hides on it). */
    @AfterEach
    void closePopups() {
        // The windows are collected first because hiding one removes it from Window.getWindows(),
        // which would change the list while it was being streamed.
        Fx.run(() -> Window.getWindows().stream().filter(w -> w instanceof PopupWindow).collect(Collectors.toList())
                .forEach(Window::hide));
        Fx.waitFor("no pop-ups", 5_000, () -> Fx.call(() -> Window.getWindows().stream()
                .noneMatch(w -> w instanceof PopupWindow)));
    }

    /** Opens a presentation: a main track of colour items and one overlay track of text items, each "from-to" in s. */
    static Presentation open(String[] main, String[] texts) {
        // Colour items get ids 0 upward and texts 10 upward, each named "i" and its id, and the
        // texts read "t0", "t1" and so on. A second, empty overlay track follows, so tracks 0, 1
        // and 2 are the main, text and empty ones.
        StringBuilder json = new StringBuilder("{\"main\":{\"items\":[");
        for (int i = 0; i < main.length; i++) {
            json.append(i > 0 ? "," : "").append(item("Color", main[i], i)).append(",\"rgba\":[1,0,0,1]}");
        }
        json.append("]},\"over\":[{\"items\":[");
        for (int i = 0; i < texts.length; i++) {
            json.append(i > 0 ? "," : "").append(item("Text", texts[i], 10 + i)).append(",\"tx\":\"t").append(i).append("\"}");
        }
        json.append("]},{\"items\":[]}]}");
        Presentation p = new Presentation(DataUtils.GSON.fromJson(json.toString(), JsonPresentation.class));
        Fx.run(() -> {
            builder.setPresentation(p);
            // Start and scale are set before layout, which must run so the track views exist and
            // have a size before the tests fire events at them.
            builder.getTimelineEditor().getDurationView().setStartTime(Duration.ZERO);
            builder.getTimelineEditor().getDurationView().setMillisPerPixel(100);
            builder.applyCss();
            builder.layout();
        });
        return p;
    }

    private static String item(String type, String fromTo, int id) {
        // A "from-to" in seconds becomes ms, so "30-35" gives "fp":30000,"tp":35000; the object is
        // left open for open to add its own fields and closing brace.
        String[] s = fromTo.split("-");
        return "{\"id\":" + id + ",\"t\":\"" + type + "\",\"n\":\"i" + id + "\",\"fp\":" + Long.parseLong(s[0]) * 1000
                + ",\"tp\":" + Long.parseLong(s[1]) * 1000;
    }

    static SingleTrackView view(Track track) {
        // The track view comes from the tracks view's skin, which must be a TracksViewSkin.
        return ((TracksViewSkin) builder.getTimelineEditor().getTracksView().getSkin()).getTrackView(track);
    }

    /** A mouse event at x (pixels on the track) on the track view, as the user makes it. */
    static void mouse(Node node, EventType<? extends MouseEvent> type, double x, int clicks, boolean shift,
            boolean shortcut, boolean popup) {
        node.getScene().getRoot().layout(); // as a pulse does before the user's next event
        Point2D scene = node.localToScene(x, 10);
        MouseButton button = popup ? MouseButton.SECONDARY : MouseButton.PRIMARY;
        // With popup set, the secondary button is pressed instead of the primary, and plain events
        // also get the popup trigger. The drag-entered event has no popup trigger and no gesture
        // source. shortcut fills the control flag.
        MouseEvent e = type == MouseDragEvent.MOUSE_DRAG_ENTERED
                ? new MouseDragEvent(MouseDragEvent.MOUSE_DRAG_ENTERED, scene.getX(), scene.getY(), 0, 0, button,
                        clicks, shift, shortcut, false, false, !popup, false, popup, false, false, null, null)
                : new MouseEvent(type, scene.getX(), scene.getY(), 0, 0, button, clicks, shift, shortcut, false, false,
                        !popup, false, popup, false, popup, false, null);
        Event.fireEvent(node, e);
    }

    /** Presses at {@code from}, drags through {@code to} and releases; with ctrl held from the first drag on. */
    static void drag(SingleTrackView view, boolean ctrl, double from, double... to) {
        // The press counts one click and the drags none; ctrl is held on the drags and the release
        // only, never on the press.
        mouse(view, MouseEvent.MOUSE_MOVED, from, 0, false, false, false);
        mouse(view, MouseEvent.MOUSE_PRESSED, from, 1, false, false, false);
        for (double x : to) {
            mouse(view, MouseEvent.MOUSE_DRAGGED, x, 0, false, ctrl, false);
        }
        mouse(view, MouseEvent.MOUSE_RELEASED, to[to.length - 1], 1, false, ctrl, false);
    }

    /** Answers the dialog on the presentation builder with this button. */
    static void answer(ButtonType type) {
        Fx.waitFor(type.getText(), 5_000, () -> Fx.call(() -> button(type) != null));
        Fx.run(() -> button(type).fire());
        Fx.waitFor("the dialog gone", 5_000, () -> Fx.call(() -> button(type) == null));
    }

    private static Button button(ButtonType type) {
        // Only a visible button whose text matches counts; with none, null is returned, which
        // answer waits for before firing and after it.
        return (Button) builder.getDialogPane().lookupAll(".button").stream()
                .filter(b -> b.isVisible() && type.getText().equals(((Button) b).getText())).findFirst().orElse(null);
    }

    /**
     * The start in milliseconds.
     */
    static long startS(Item item) {
        return item.getStartTime().toMillis();
    }

    @Test
    void addsItemsOfEveryKindAtTheTimeCursor() throws Exception {
        Presentation p = open(new String[] {"0-10"}, new String[0]);
        Track main = p.getMainTrack();
        Track overlay = p.getTracks().get(1);
        Fx.run(() -> {
            // A colour at 10 s goes after the item from 0 to 10 s as index 1, and the new text
            // becomes the selected item.
            view(main).createColorItem(Duration.ofSeconds(10));
            view(overlay).createTextItem(Duration.ofSeconds(2));
        });
        assertTrue(main.getItems().get(1) instanceof ColorItem);
        assertEquals(10_000, startS(main.getItems().get(1)));
        TextItem text = (TextItem) overlay.getItems().get(0);
        assertEquals(builder.getSelectedItem(), text);
        // a text edited in its pop-over gives its style to the next new text (kept per machine)
        Fx.run(() -> {
            ItemPopOver.initAndShow(text, (ItemView) view(overlay).getChildren().get(0));
            text.setTextColor(Color.YELLOW);
            ItemPopOver.initAndShow(main.getItems().get(0), (ItemView) view(main).getChildren().get(0));
        });
        Thread.sleep(1000);
        Fx.run(() -> view(overlay).createTextItem(Duration.ofSeconds(30)));
        assertEquals(Color.YELLOW, ((TextItem) overlay.getItems().get(1)).getTextColor());

        // a video: its length is asked of the host, the clip comes once the host has answered
        File clip = File.createTempFile("clip", ".video");
        // The media duration is requested before the import is handed to the common timer with a
        // deadline 5 s from now; the test then waits until the host has received the request.
        com.renrerex.pb.conn.XpsConnection.getInstance().requestMediaDuration(clip.getAbsolutePath());
        Fx.run(() -> Util.COMMON_TIMER.execute(new DelayedFileImport(view(main), clip,
                System.currentTimeMillis() + 5000, new ArrayList<>(), Duration.ofSeconds(20))));
        host.await("requestMediaDuration");
        Fx.waitFor("the imported clip", 5_000, () -> main.getItems().stream().anyMatch(i -> i instanceof VideoItem));
        VideoItem video = (VideoItem) main.getItems().stream().filter(i -> i instanceof VideoItem).findFirst().get();
        assertEquals(4000, video.getEndTime().minus(video.getStartTime()).toMillis());
    }

    @Test
    void movesWithSnappingResizesSelectsRangesAndMovesGroups() {
        Presentation p = open(new String[] {"0-10"}, new String[] {"30-35", "40-45", "50-55"});
        List<Item> texts = p.getTracks().get(1).getItems();
        SingleTrackView overlay = Fx.call(() -> view(p.getTracks().get(1)));
        // 30 s is at 300 px; the second step of the drag brings the start near the colour's end (100 px): it snaps
        Fx.run(() -> drag(overlay, false, 320, 125, 124));
        assertEquals(10_000, startS(texts.get(0)));
        // Ctrl switches snapping off
        Fx.run(() -> drag(overlay, true, 120, 123, 125));
        assertEquals(10_500, startS(texts.get(0)));
        // the right edge resizes
        Fx.run(() -> drag(overlay, false, 448, 468));
        assertEquals(47_000, texts.get(1).getEndTime().toMillis());
        // shift-click selects the range, and the group moves together
        Fx.run(() -> {
            // 120 hits the first text (105 to 155 px) and 520 the third (500 to 550), so the
            // shift-click takes all three.
            mouse(overlay, MouseEvent.MOUSE_PRESSED, 120, 1, false, false, false);
            mouse(overlay, MouseEvent.MOUSE_RELEASED, 120, 1, false, false, false);
            mouse(overlay, MouseEvent.MOUSE_PRESSED, 520, 1, true, false, false);
            mouse(overlay, MouseEvent.MOUSE_RELEASED, 520, 1, true, false, false);
        });
        assertEquals(3, builder.getSelectedItems().size());
        // 420 lies on the second text; 40 px with ctrl, so without snapping, adds 4 s to each
        // start: 10.5, 40 and 50 s become 14.5, 44 and 54.
        Fx.run(() -> drag(overlay, true, 420, 440, 460));
        assertEquals(List.of(14_500L, 44_000L, 54_000L), List.of(startS(texts.get(0)), startS(texts.get(1)),
                startS(texts.get(2))));
        // dragged onto the other overlay track, an item moves there
        Track second = p.getTracks().get(2);
        Fx.run(() -> {
            // The first text now spans 145 to 195 px, so the press at 160 takes it; entering the
            // second track's view during the drag and releasing there moves it across.
            mouse(overlay, MouseEvent.MOUSE_PRESSED, 160, 1, false, false, false);
            mouse(view(second), MouseDragEvent.MOUSE_DRAG_ENTERED, 160, 0, false, false, false);
            mouse(view(second), MouseEvent.MOUSE_RELEASED, 160, 1, false, false, false);
        });
        assertEquals(List.of(2, 1), List.of(texts.size(), second.getItems().size()));
    }

    @Test
    void closesGapsAndHasAContextMenuAndAPopOver() {
        Presentation p = open(new String[] {"0-10", "20-30", "40-50"}, new String[0]);
        Track main = p.getMainTrack();
        SingleTrackView view = Fx.call(() -> view(main));
        // At 15 s the cursor sits in the gap between the items at 0 to 10 and 20 to 30 s. The
        // double click at 150 px, also in that gap, closes it by moving the second item to 10 s,
        // which puts it under the cursor.
        Fx.run(() -> builder.getTimelineEditor().setCurrentTime(Duration.ofSeconds(15)));
        Fx.run(() -> mouse(view, MouseEvent.MOUSE_CLICKED, 150, 2, false, false, false));
        assertEquals(10_000, startS(main.getItems().get(1)));
        assertEquals(List.of(main.getItems().get(1)), builder.getTimelineEditor().getCurrentItems(),
                "the item now under the cursor");

        Fx.run(() -> {
            // A secondary press at 150 px opens the menu for the item now at 10 to 20 s; its
            // Delete leaves two items, and the menu is hidden here.
            mouse(view, MouseEvent.MOUSE_PRESSED, 150, 1, false, false, true);
            ContextMenu menu = (ContextMenu) Window.getWindows().stream()
                    .filter(w -> w instanceof ContextMenu && w.isShowing()).findFirst().orElseThrow();
            menu.getItems().stream().filter(i -> i.getText().equals("Delete")).findFirst().orElseThrow().fire();
            menu.hide();
        });
        assertEquals(2, main.getItems().size());

        // At 50 px, which is 5 s, the double click falls on an item rather than a gap and opens
        // its pop-over.
        Fx.run(() -> mouse(view, MouseEvent.MOUSE_CLICKED, 50, 2, false, false, false));
        assertTrue(Fx.call(ItemPopOver::isPopOverShowing));
    }

    @Test
    void zoomsFitsTheTimeAndMovesTheCursorOnTheRuler() {
        open(new String[] {"0-60"}, new String[0]);
        DurationView durationView = builder.getTimelineEditor().getDurationView();
        Fx.run(durationView::zoomIn);
        assertTrue(durationView.getMillisPerPixel() < 100);
        Fx.run(() -> {
            durationView.zoomOut();
            durationView.zoomOut();
        });
        assertTrue(durationView.getMillisPerPixel() > 100);
        Fx.run(builder.getTimelineEditor()::fitTime);
        // fitTime spreads the 60 s over the view's width, so a 1200 px wide view would give 50 ms
        // per pixel.
        assertEquals(60_000 / durationView.getWidth(), durationView.getMillisPerPixel(), 0.01);
        Node ruler = Fx.call(() -> durationView.getChildrenUnmodifiable().get(0));
        // Pressing the ruler at half its width moves the cursor to half of 60 s, within 100 ms.
        Fx.run(() -> mouse(ruler, MouseEvent.MOUSE_PRESSED, durationView.getWidth() / 2, 1, false, false, false));
        assertEquals(30_000, builder.getTimelineEditor().getCurrentTime().toMillis(), 100);
    }

    @Test
    void drawingsAreMadeByTheHost() throws Exception {
        Presentation p = open(new String[] {"0-10"}, new String[0]);
        Fx.run(() -> view(p.getMainTrack()).createOrEditDrawingAt(Duration.ofSeconds(4), true));
        // On the colour item, id 0, the host is asked for a drawing at 4000 ms with the item's red
        // 1, 0, 0. At 40 s no item lies under the time, so a free drawing is asked for.
        assertTrue(host.await("createDrawingOnColor").startsWith("createDrawingOnColor [0, 4000, 1.0, 0.0, 0.0"));
        Fx.run(() -> view(p.getMainTrack()).createOrEditDrawingAt(Duration.ofSeconds(40), true));
        assertEquals("createFreeDrawing [40000]", host.await("createFreeDrawing"));

        // with drawfx drawings on, a picture is drawn on in the drawfx editor, in its own window
        File picture = PreviewTest.picture();
        Fx.run(() -> {
            ImageItem i = new ImageItem(p.getMainTrack());
            i.setImageFile(picture.toURI().toString());
            i.setStartTime(Duration.ofSeconds(10));
            i.setEndTime(Duration.ofSeconds(20));
            p.getMainTrack().getItems().add(i);
        });
        // The flag is static, so it is set only around the call and put back even if the call
        // throws; with it on, the picture at 12 s opens a drawfx editor stage, which is then found
        // and closed.
        Util.DIRK_ENABLED = true;
        try {
            Fx.run(() -> view(p.getMainTrack()).createOrEditDrawingAt(Duration.ofSeconds(12), false));
        } finally {
            Util.DIRK_ENABLED = false;
        }
        Stage editor = Fx.call(() -> (Stage) Window.getWindows().stream().filter(w -> w instanceof Stage
                && w.isShowing() && w.getScene().getRoot() instanceof Editor).findFirst().orElseThrow());
        Fx.run(editor::close);
    }

    @Test
    void exportsThroughTheHostAndCancels() throws Exception {
        open(new String[] {"0-10"}, new String[0]);
        // A refusal set on the test host comes back as a dialog showing its text, and the export
        // is then not running.
        host.exportRefusal = "disk full";
        Fx.run(builder::share);
        host.await("export");
        Fx.waitFor("the host's refusal", 5_000, () -> builder.getDialogPane().isShowingDialog()
                && builder.getDialogPane().lookupAll(".label").stream().anyMatch(l -> "disk full".equals(
                        ((javafx.scene.control.Label) l).getText())));
        assertTrue(Fx.call(() -> !Util.exporting().get()));
        answer(ButtonType.OK);
        host.exportRefusal = null;
        Fx.run(builder::share);
        assertTrue(host.await("export").endsWith(".mp4]"));
        assertTrue(Fx.call(() -> Util.exporting().get()));
        // The cancel is clicked with a real Robot at the centre of the export button's graphic,
        // with the window brought to the front so the click reaches it. YES confirms, the host is
        // told to abort, and exportIsDone stands for the host finishing.
        Fx.run(() -> {
            ExportButton button = (ExportButton) builder.lookupAll(".button").stream()
                    .filter(b -> b instanceof ExportButton && b.isVisible()).findFirst().orElseThrow();
            ((Stage) builder.getScene().getWindow()).toFront();
            builder.layout();
            Node bar = button.getGraphic();
            Robot robot = new Robot();
            robot.mouseMove(bar.localToScreen(bar.getLayoutBounds().getCenterX(), bar.getLayoutBounds().getCenterY()));
            robot.mouseClick(MouseButton.PRIMARY);
        });
        answer(ButtonType.YES);
        host.await("abortExport");
        Fx.run(() -> builder.exportIsDone(null, false));
        assertTrue(Fx.call(() -> !Util.exporting().get()));
    }
}
