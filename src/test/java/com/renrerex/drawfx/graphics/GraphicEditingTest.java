/*
 * Edits finished graphics and checks what they draw. Dragging corner handles resizes an oval, and
 * each drag undoes on its own. Line end types switch between an arrow, a bar and nothing. Shadows
 * follow their offset and visibility settings, and graphics fade in and out as the editor seeks.
 * Catmull-Rom sampling can be cut short by a static flag, and graphics removed from the editor can
 * be garbage collected. Handles are found among a graphic's children by position, then passed as
 * event targets to the shared drag helper, so the handler treats the press as a grab of that
 * handle.
 */
package com.renrerex.drawfx.graphics;

import static com.renrerex.drawfx.graphics.DrawingToolsTest.drag;
import static com.renrerex.drawfx.graphics.DrawingToolsTest.last;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrerex.drawfx.Editor;
import com.renrerex.drawfx.Tool;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.effect.DropShadow;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Path;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;
import org.junit.jupiter.api.Test;
import testsupport.Fx;

/**
 * Handles, line ends, shadows and the animation of finished graphics.
 */
class GraphicEditingTest {

    /**
     * Takes the first DragHandle child at the given position, and throws NoSuchElementException
     * when there is none.
     */
    static DragHandle handle(Graphic graphic, DragHandle.DragHandlePosition position) {
        return (DragHandle) graphic.getChildren().stream()
                .filter(node -> node instanceof DragHandle && ((DragHandle) node).getPosition() == position)
                .findFirst().orElseThrow();
    }

    @Test
    void resizesAnOvalThroughItsCornerHandlesAndUndoes() {
        Fx.run(() -> {
            Editor editor = new Editor();
            editor.setTool(Tool.OVAL);
            // Drawn from (100, 100) to (200, 200): center (150, 150), radius 50 on both axes.
            drag(editor, 100, 100, 200, 200, false, null);
            OvalGraphic oval = (OvalGraphic) last(editor);

            // Switching to MOVE keeps the freshly drawn oval selected, which is why its handles
            // are already visible.
            editor.setTool(Tool.MOVE);
            DragHandle upperLeft = handle(oval, DragHandle.DragHandlePosition.UPPER_LEFT);
            assertTrue(upperLeft.isVisible(), "the selected graphic shows its handles");
            // The upper-left corner moves from (100, 100) to (80, 90), so the box becomes 80 to
            // 200 by 90 to 200. That gives center (140, 145) and radii 60 and 55.
            drag(editor, 100, 100, 80, 90, false, upperLeft);
            assertEquals(140, oval.getCenterX());
            assertEquals(145, oval.getCenterY());
            assertEquals(60, oval.getRadiusX());
            assertEquals(55, oval.getRadiusY());

            // shift keeps the lower-right corner on its diagonal
            drag(editor, 200, 200, 210, 230, true, handle(oval, DragHandle.DragHandlePosition.LOWER_RIGHT));
            assertEquals(65, oval.getRadiusX());
            assertEquals(60, oval.getRadiusY());

            // Two undos return to the drawn oval, so each handle drag is a separate undo step.
            editor.undo();
            editor.undo();
            assertEquals(150, oval.getCenterX());
            assertEquals(50, oval.getRadiusX());
        });
    }

    @Test
    void endsALineWithAnArrowABarOrNothing() {
        Fx.run(() -> {
            Editor editor = new Editor();
            editor.setTool(Tool.LINE);
            drag(editor, 10, 10, 110, 10, false, null);
            LineGraphic line = (LineGraphic) last(editor);

            line.setLineEndType(LineGraphicBase.LineEndType.ARROW);
            // The shadow copy of the arrow is skipped; only the visible head is checked.
            Arrow arrow = (Arrow) line.getChildren().filtered(node -> node instanceof Arrow && !((Arrow) node).isShadow()).get(0);
            Node bar = line.getChildren().filtered(node -> node instanceof OrthogonalLine).get(0);
            assertTrue(arrow.isVisible());
            assertFalse(bar.isVisible());
            // The head sits at the line's end x of 110. For a line pointing right, its rotation is
            // 90 degrees.
            assertEquals(110, arrow.getTranslateX());
            assertEquals(90, arrow.getHeadRotation().getAngle(), 1e-9, "the arrow points along the line");

            line.setLineEndType(LineGraphicBase.LineEndType.LINE);
            assertTrue(bar.isVisible());
            assertFalse(arrow.isVisible());

            line.setLineEndType(LineGraphicBase.LineEndType.NONE);
            assertFalse(bar.isVisible() || arrow.isVisible());
        });
    }

    @Test
    void castsShadowsThatFollowTheShadowSettings() {
        Fx.run(() -> {
            Editor editor = new Editor();
            RectangleGraphic rectangle = new RectangleGraphic(editor);
            rectangle.setShadowOffsetX(4);
            rectangle.setShadowOffsetY(6);
            // The first non-handle child is the drawn Rectangle, and its shadow is a DropShadow
            // effect carrying the offsets.
            Rectangle shape = (Rectangle) rectangle.getChildren().filtered(node -> !(node instanceof DragHandle)).get(0);
            DropShadow shadow = (DropShadow) shape.getEffect();
            assertEquals(4, shadow.getOffsetX());
            assertEquals(6, shadow.getOffsetY());
            // Hiding the shadow removes the effect entirely rather than zeroing its offsets.
            rectangle.setShowShadow(false);
            assertNull(shape.getEffect());

            PenLineGraphic pen = new PenLineGraphic(editor);
            pen.addPoint(0, 0);
            pen.addPoint(100, 0);
            pen.setShadowOffsetX(3);
            // A pen line's shadow is instead its own Path, child 0, shifted with translateX and
            // hidden through visibility.
            Path shadowPath = (Path) pen.getChildren().get(0);
            assertEquals(3, shadowPath.getTranslateX());
            assertTrue(shadowPath.isVisible());
            pen.setShowShadow(false);
            assertFalse(shadowPath.isVisible());

            LinkedCirclesGraphic circles = new LinkedCirclesGraphic(editor);
            circles.addPoint(50, 50);
            circles.setShadowOffsetX(3);
            // The ellipses come in the order shadow, main, gradient. The shadow's center is 50 + 3
            // = 53.
            List<Node> ellipses = circles.getChildren().filtered(node -> node instanceof Ellipse);
            assertEquals(53, ((Ellipse) ellipses.get(0)).getCenterX(), "the circle's shadow moves as the line's");
            Ellipse main = (Ellipse) ellipses.get(1);
            Ellipse gradient = (Ellipse) ellipses.get(2);
            assertEquals(main.getRadiusY() - 1, gradient.getRadiusY());
            circles.setStrokeWidth(4);
            // A stroke width of 4 widens the gap to 2, half the stroke width, so the gradient
            // stays inside the outline.
            assertEquals(main.getRadiusY() - 2, gradient.getRadiusY(), "the gradient keeps inside the outline");
        });
    }

    @Test
    void showsAndFadesGraphicsAtTheirTimesOnTheTimeline() {
        Editor editor = Fx.call(() -> {
            Editor e = new Editor();
            e.getEditorTimeline().setDuration(Duration.seconds(4));
            e.setTool(Tool.LINE);
            drag(e, 10, 10, 110, 90, false, null);
            LineGraphic line = (LineGraphic) last(e);
            line.setTime(Duration.seconds(1));
            line.setShowingDuration(Duration.seconds(2));
            line.setAnimateIn(true);
            line.setAnimateInDuration(Duration.seconds(0.5));
            line.setAnimateOut(true);
            line.setAnimateOutDuration(Duration.seconds(0.5));
            // Trace: the fade-in runs from 1000 to 1000 + 500 = 1500 ms. The showing time of 2000
            // ms ends at 3000, and the fade-out takes its last 500 ms, from 2500 to 3000.
            assertArrayEquals(new double[] {1000, 1500, 2500, 3000}, new double[] {line.getAnimateInStartTime().toMillis(),
                    line.getAnimateInEndTime().toMillis(), line.getAnimateOutStartTime().toMillis(), line.getAnimateOutEndTime().toMillis()});

            e.seek(Duration.seconds(0.5));
            assertFalse(line.isVisible());
            // 1.25 s is halfway through the 1.0 to 1.5 s fade-in, so the opacity is 0.5.
            e.seek(Duration.seconds(1.25));
            assertTrue(line.isVisible());
            assertEquals(0.5, line.getOpacity(), 1e-6);
            e.seek(Duration.seconds(3.5));
            assertFalse(line.isVisible());
            // Stopping leaves seek mode: the line is shown again at full opacity even though the
            // last seek had hidden it.
            e.stop();
            assertTrue(line.isVisible());
            assertEquals(1, line.getOpacity());

            LinkedCirclesGraphic circles = new LinkedCirclesGraphic(e);
            circles.setAnimationType(LinkedCirclesGraphic.AnimationType.ONE_BY_ONE);
            // The status is set directly on the graphic, without seeking, so only the animation
            // type decides the opacity.
            circles.animationStatusProperty().set(EditorTimeline.AnimationStatus.SEEKING);
            assertEquals(1, circles.getOpacity());
            circles.setAnimationType(LinkedCirclesGraphic.AnimationType.ALL_AT_ONCE);
            assertEquals(0, circles.getOpacity(), "all at once, the circles fade with the timeline");

            // A 300 ms timeline is played here and the editor is returned, so the wait below can
            // check that the status reaches STOPPED on its own.
            e.getEditorTimeline().setDuration(Duration.millis(300));
            e.play();
            return e;
        });
        Fx.waitFor("the end of the animation", 5000, () -> Fx.call(() ->
                editor.getEditorTimeline().getAnimationStatus() == EditorTimeline.AnimationStatus.STOPPED));
    }

    @Test
    void samplesACatmullRomSplineThroughItsPoints() {
        // Three points of three coordinates each (x, y, z). With 4 steps per span over 2 spans,
        // this gives 8 + 1 = 9 samples, or 27 values.
        double[] points = {0, 0, 0, 10, 20, 0, 30, 0, 0};
        double[] curve = SplineFactory.createCatmullRom(points, 4);
        assertEquals(3 * 9, curve.length);
        for (int i = 0; i < 3; i++) {
            // Sample 4 * i starts at value index 12 * i, so samples 0, 4 and 8 must equal the
            // three input points.
            assertEquals(points[3 * i], curve[12 * i], 1e-9);
            assertEquals(points[3 * i + 1], curve[12 * i + 1], 1e-9);
        }
        // The flag is static and shared, so it is reset in finally to keep other tests from
        // sampling with it set.
        Graphic.setFlag("stop");
        try {
            double[] stopped = SplineFactory.createCatmullRom(points, 4);
            // Only the first two samples, six values, are compared, and they must match the full
            // run's.
            assertArrayEquals(Arrays.copyOf(curve, 6), Arrays.copyOf(stopped, 6), 1e-9, "the points sampled before stopping");
        } finally {
            Graphic.setFlag(null);
        }
    }

    @Test
    void dropsDeletedGraphicsThatNothingElseHolds() throws InterruptedException {
        Editor editor = Fx.call(Editor::new);
        // Five graphic types are built through constructor references that take the editor, each
        // added to and then removed from the graphics list.
        List<WeakReference<Graphic>> deleted = Fx.call(() -> Stream.<Function<Editor, Graphic>>of(PenLineGraphic::new,
                LinkedCirclesGraphic::new, TextGraphic::new, LineGraphic::new, CurvedLineGraphic::new).map(make -> {
            Graphic graphic = make.apply(editor);
            editor.getGraphics().add(graphic);
            editor.getGraphics().remove(graphic);
            return new WeakReference<>(graphic);
        }).toList());
        // Up to 20 rounds of gc and a 20 ms sleep, stopping early once every reference has
        // cleared.
        for (int i = 0; i < 20 && deleted.stream().anyMatch(ref -> ref.get() != null); i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertEquals(List.of(), deleted.stream().map(Reference::get).filter(Objects::nonNull).toList());
        // Keeps the editor reachable until after the check, so the graphics can only be collected
        // because removal released them, not because the editor itself went away.
        Reference.reachabilityFence(editor);
    }
}
