/*
 * Opens presentations parsed from JSON in a PresentationBuilder on its own stage and checks the
 * preview. It covers items played in turn under overlay tracks, a drawfx drawing over its picture,
 * old presentations let go, picture redraws, a text view released by its item, and a text moved
 * and resized with the mouse. TimelineEditingTest also uses show and picture. Tests find nodes by
 * position in the StackPane holding the overlay view: child 0 is the backdrop rectangle, 1 the
 * background picture, 2 the media pane.
 */
package impl.com.renrerex.playback.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivia.fxapps.svaplayer.pb.json.JsonPresentation;
import com.renrerex.drawfx.Editor;
import com.renrerex.pb.model.DataUtils;
import com.renrerex.pb.model.ImageItem;
import com.renrerex.pb.model.Presentation;
import com.renrerex.pb.model.TextItem;
import com.renrerex.pb.model.VideoItem;
import com.renrerex.pb.view.OverlayView;
import com.renrerex.pb.view.PresentationBuilder;
import com.renrerex.pb.view.TextItemOverlayView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.media.MediaPlayer.Status;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import testsupport.Fx;

/** The preview: the presentation played as a whole, and a text moved and resized on it. */
class PreviewTest {

    /**
     * The JSON becomes the model off the FX thread; only the builder and its 1200 by 800 stage are
     * made on it, and the stage is left showing after the test.
     */
    static PresentationBuilder show(String json) {
        Presentation p = new Presentation(DataUtils.GSON.fromJson(json, JsonPresentation.class));
        return Fx.call(() -> {
            PresentationBuilder pb = new PresentationBuilder();
            pb.setPresentation(p);
            Stage stage = new Stage();
            stage.setScene(new Scene(pb, 1200, 800));
            stage.show();
            return pb;
        });
    }

    /** A black 64 by 36 PNG. */
    static File picture() throws java.io.IOException {
        File picture = File.createTempFile("picture", ".png");
        picture.deleteOnExit();
        // A new TYPE_INT_RGB image starts with every pixel at zero; its width of 64 is how the
        // first test tells that this picture has loaded.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 36, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "png", picture);
        return picture;
    }

    @Test
    void playsPicturesColoursTextsAndVideosInTurnAndStopsAtTheEnd() throws Exception {
        File clip = File.createTempFile("clip", ".mp4");
        clip.deleteOnExit();
        Files.copy(PreviewTest.class.getResourceAsStream("/com/lorrivia/fxapps/svaplayer/clip.mp4"), clip.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        File picture = picture();
        // Times are in ms: the picture from 0 to 1200, the red colour to 2400, then 1500 ms of the
        // clip from its start at speed 1, up to 3900. Over them sit a text from 1200 to 2400 and,
        // on a track marked "h", a second picture at the same time, which must not reach the
        // background.
        PresentationBuilder pb = show("{\"main\":{\"items\":[{\"id\":4,\"t\":\"Image\",\"fp\":0,\"tp\":1200,"
                + "\"if\":\"" + picture.toURI() + "\"},{\"id\":1,\"t\":\"Color\",\"fp\":1200,\"tp\":2400,"
                + "\"rgba\":[1,0,0,1]},{\"id\":2,\"t\":\"Video\",\"fp\":2400,\"tp\":3900,\"fv\":0,\"tv\":1500,\"spd\":1,"
                + "\"vf\":\"" + clip.toURI() + "\"}]},\"over\":[{\"items\":[{\"id\":3,\"t\":\"Text\",\"tx\":\"Hi\","
                + "\"fp\":1200,\"tp\":2400}]},{\"h\":true,\"items\":[{\"id\":6,\"t\":\"Image\",\"fp\":1200,\"tp\":2400,"
                + "\"if\":\"" + picture.toURI() + "\"}]}]}");
        OverlayView overlay = pb.getOverlayView();
        Rectangle backdrop = Fx.call(() -> (Rectangle) ((StackPane) overlay.getParent()).getChildren().get(0));
        VideoItem video = (VideoItem) pb.getPresentation().getMainTrack().getItems().get(2);
        javafx.scene.image.ImageView background = Fx.call(() ->
                (javafx.scene.image.ImageView) ((StackPane) overlay.getParent()).getChildren().get(1));
        Fx.run(() -> pb.getTimelineEditor().setPlaying(true));
        Fx.waitFor("the picture", 5_000, () -> background.getImage() != null && background.getImage().getWidth() == 64);
        // While the colour shows, the background's image must be null even though the "h" track's
        // picture covers the same span.
        Fx.waitFor("the colour (not the hidden track's picture) and the text", 5_000, () -> Color.RED.equals(
                backdrop.getFill()) && background.getImage() == null
                && overlay.getChildrenUnmodifiable().stream().anyMatch(n -> n instanceof TextItemOverlayView));
        Fx.waitFor("the video playing", 10_000, () -> pb.getTimelineEditor().getCurrentTime().toMillis() > 2500
                && video.getMediaPlayer().getStatus() == Status.PLAYING);
        assertTrue(Fx.call(() -> overlay.getChildrenUnmodifiable().stream()
                .noneMatch(n -> n instanceof TextItemOverlayView)));
        // The editor stops on its own at the end; 3700 leaves room below the last item's end at
        // 3900 for timing.
        Fx.waitFor("the end", 10_000, () -> !pb.getTimelineEditor().isPlaying());
        assertTrue(pb.getTimelineEditor().getCurrentTime().toMillis() > 3700);
    }

    @Test
    void showsADrawfxDrawingOverItsPicture() throws Exception {
        File picture = picture();
        String drawing = Fx.call(() -> new Editor().saveToJson(false));
        // GSON.toJson quotes and escapes the empty drawing's JSON, so it nests as the string value
        // of "pbc" beside the picture in "if" and "pbbf".
        PresentationBuilder pb = show("{\"main\":{\"items\":[{\"id\":5,\"t\":\"Image\",\"fp\":0,\"tp\":2000,"
                + "\"if\":\"" + picture.toURI() + "\",\"pbbf\":\"" + picture.toURI() + "\",\"pbc\":"
                + DataUtils.GSON.toJson(drawing) + "}]}}");
        StackPane mediaPane = Fx.call(() -> (StackPane) ((StackPane) pb.getOverlayView().getParent()).getChildren().get(2));
        Fx.waitFor("the drawing in the preview", 5_000, () -> Fx.call(() -> mediaPane.isVisible()
                && mediaPane.getChildren().stream().anyMatch(n -> n instanceof Editor)));
    }

    /** Built before it has a presentation; then two in turn: only the one shown follows the divider. */
    @Test
    void buildsWithoutAPresentationAndLetsGoOfTheOldOnes() {
        PresentationBuilder pb = Fx.call(() -> {
            PresentationBuilder b = new PresentationBuilder();
            Stage stage = new Stage();
            stage.setScene(new Scene(b, 1200, 800));
            stage.show();
            return b;
        });
        assertTrue(Fx.call(() -> pb.getSkin() instanceof PresentationBuilderSkin));
        Presentation first = new Presentation();
        Presentation second = new Presentation();
        Fx.run(() -> pb.setPresentation(first));
        Fx.flush();
        Fx.run(() -> pb.setPresentation(second));
        Fx.flush();
        // The first presentation's divider value is read before the second's is changed; if the
        // old presentation were still tied to the builder's divider, it would follow the 0.3.
        double before = first.upperSplitter.get();
        Fx.run(() -> second.upperSplitter.set(0.3));
        assertEquals(before, first.upperSplitter.get());
    }

    /** A picture that stays current while other items come and go is drawn once for each change of its size. */
    @Test
    void aCurrentPictureIsDrawnOnceForEachChange() throws Exception {
        File picture = picture();
        PresentationBuilder pb = show("{\"main\":{\"items\":[]},\"over\":[{\"items\":[{\"id\":3,\"t\":\"Text\","
                + "\"tx\":\"Hi\",\"fp\":1000,\"tp\":2000}]}]}");
        AtomicInteger draws = new AtomicInteger();
        // The anonymous subclass counts each getImage call as one draw.
        ImageItem image = new ImageItem(pb.getPresentation().getMainTrack()) {
            @Override
            public javafx.scene.image.Image getImage() {
                draws.incrementAndGet();
                return super.getImage();
            }
        };
        image.setImageFile(picture.toURI().toString());
        // Ending at 10 s, the picture stays current at every time set below, while the text (1000
        // to 2000 ms) comes at 1500 and goes at 500, twice.
        image.setEndTime(Duration.ofSeconds(10));
        Fx.run(() -> pb.getPresentation().getMainTrack().getItems().add(image));
        for (int ms : new int[] {500, 1500, 500, 1500}) {
            Fx.run(() -> pb.getTimelineEditor().setCurrentTime(Duration.ofMillis(ms)));
            Fx.flush();
        }
        // Counting starts only after those comings and goings, so the single draw expected is the
        // one for the new image size.
        draws.set(0);
        Fx.run(() -> image.setImageSize(ImageItem.ImageSize.FILL));
        assertEquals(1, draws.get());
    }

    /** A text's view that is discarded, or whose skin is replaced, no longer hangs on its item. */
    @Test
    void aTextViewLetsGoOfItsItem() throws Exception {
        // The item belongs to a presentation that is not shown; the view is made by hand and its
        // skin replaced once, so two skins have seen the item.
        TextItem text = new TextItem(new Presentation().getMainTrack());
        OverlayView overlay = show("{\"main\":{\"items\":[]}}").getOverlayView();
        WeakReference<TextItemOverlayView> view = Fx.call(() -> {
            TextItemOverlayView v = new TextItemOverlayView(text, overlay);
            v.setSkin(new TextItemOverlayViewSkin(v));
            v.setSkin(new TextItemOverlayViewSkin(v));
            return new WeakReference<>(v);
        });
        Throwable[] thrown = new Throwable[1];
        Fx.run(() -> {
            // An exception thrown by a JavaFX listener goes to the FX thread's uncaught exception
            // handler rather than out of the change, so it is recorded here and the old handler is
            // put back.
            Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
            Thread.currentThread().setUncaughtExceptionHandler((t, e) -> thrown[0] = e);
            // Changing the padding notifies whatever still listens to the item, the replaced skin
            // included if it has not let go.
            text.setPadding(text.getPadding() + 7);
            Thread.currentThread().setUncaughtExceptionHandler(handler);
        });
        assertNull(thrown[0], "the replaced skin no longer follows the item");
        // Up to 50 collections 20 ms apart, about a second, for the weak reference to clear; a
        // view still reachable from the item keeps it set and fails the check.
        for (int i = 0; i < 50 && view.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(view.get());
    }

    static void mouse(Node node, EventType<MouseEvent> type, double x, double y) {
        Point2D p = node.localToScene(x, y);
        // Scene coordinates come from the node's local ones, screen coordinates are 0, and the
        // primary button counts as down on every type, moves included.
        Event.fireEvent(node, new MouseEvent(type, p.getX(), p.getY(), 0, 0, MouseButton.PRIMARY, 1, false, false,
                false, false, true, false, false, false, false, false, null));
    }

    @Test
    void movesATextSnappingToTheCentreAndResizesIt() {
        PresentationBuilder pb = show("{\"main\":{\"items\":[]},\"over\":[{\"items\":[{\"id\":3,\"t\":\"Text\","
                + "\"tx\":\"Hi\",\"fp\":0,\"tp\":10000,\"x\":100,\"y\":100,\"w\":200,\"h\":100,\"br\":12}]}]}");
        TextItem text = (TextItem) pb.getPresentation().getTracks().get(1).getItems().get(0);
        // At 1 s the text is current; CSS and layout run so its view and label exist before the
        // label, the view's first child, is taken.
        Node label = Fx.call(() -> {
            pb.getTimelineEditor().setCurrentTime(Duration.ofSeconds(1));
            pb.applyCss();
            pb.layout();
            TextItemOverlayView view = (TextItemOverlayView) pb.getOverlayView().getChildrenUnmodifiable().get(0);
            return view.getChildrenUnmodifiable().get(0);
        });
        // the centre of the text is at 200,150: dragged by 262 (overlay units) it is 18 from the centre (480): it snaps
        Fx.run(() -> {
            mouse(label, MouseEvent.MOUSE_MOVED, 100, 50);
            mouse(label, MouseEvent.MOUSE_PRESSED, 100, 50);
            mouse(label, MouseEvent.MOUSE_DRAGGED, 100 + 262, 50);
            mouse(label, MouseEvent.MOUSE_RELEASED, 100 + 262, 50);
        });
        // The "br" of 12 becomes the corner radius of the label's background.
        assertEquals(12, ((javafx.scene.control.Label) label).getBackground().getFills().get(0).getRadii()
                .getTopLeftHorizontalRadius(), "the background's corner radius");
        // Without snapping, the drag would leave x at 100 + 262 = 362 and the centre at 462; the
        // snap puts the centre on 480, so x is 480 - 100 = 380.
        assertEquals(380, text.getX(), 0.01);
        assertEquals(100, text.getY(), 0.01);
        // the right edge widens it
        Fx.run(() -> {
            // 195 lies 5 inside the right edge of the 200-wide label, so the press takes the edge,
            // and dragging 40 more widens 200 to 240.
            mouse(label, MouseEvent.MOUSE_MOVED, 195, 50);
            mouse(label, MouseEvent.MOUSE_PRESSED, 195, 50);
            mouse(label, MouseEvent.MOUSE_DRAGGED, 195 + 40, 50);
        });
        assertEquals(240, text.getWidth(), 0.5);
    }
}
