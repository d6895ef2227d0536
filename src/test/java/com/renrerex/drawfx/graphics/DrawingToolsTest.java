/*
 * Drives each tool's MouseHandler with hand-built MouseEvents on an editor that is never put in a
 * Scene. It then checks the graphic that ended up last in the editor's list. drag sends a press,
 * two drags and a release; click first sends a move so the editor picks the drag handle under the
 * cursor, then presses and releases with that handle as the event target. A click count of 2
 * finishes the multi-point tools. Tools are switched with setTool between gestures, and graphics
 * pile up in the same list, which last reads from the end.
 */
package com.renrerex.drawfx.graphics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrerex.drawfx.Editor;
import com.renrerex.drawfx.Tool;
import com.renrerex.drawfx.handlers.MouseHandler;

import javafx.event.EventTarget;
import javafx.event.EventType;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Path;
import javafx.scene.shape.QuadCurveTo;
import org.junit.jupiter.api.Test;
import testsupport.Fx;

/**
 * Draws with each tool's mouse handler on the editor's graphics area.
 */
class DrawingToolsTest {

    /**
     * Scene and screen coordinates are both (x, y), the primary button is reported down and
     * stillSincePress is true, and shift comes from the caller. With a target, copyFor re-targets
     * the event so the handler can tell from getTarget which handle was hit.
     */
    static MouseEvent mouse(EventType<MouseEvent> type, double x, double y, int clicks, boolean shift, EventTarget target) {
        MouseEvent event = new MouseEvent(type, x, y, x, y, MouseButton.PRIMARY, clicks, shift, false, false, false,
                true, false, false, false, false, true, null);
        return target == null ? event : event.copyFor(null, target);
    }

    /** Presses at (x1, y1), drags to (x2, y2) and releases there, with the editor's current tool. */
    static void drag(Editor editor, double x1, double y1, double x2, double y2, boolean shift, EventTarget target) {
        MouseHandler handler = editor.getGraphicsArea().getHandler();
        handler.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, x1, y1, 1, shift, target));
        // The middle drag event makes the handler see a drag in progress before the final
        // position, as real mouse input would.
        handler.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, (x1 + x2) / 2, (y1 + y2) / 2, 1, shift, target));
        handler.mouseDragged(mouse(MouseEvent.MOUSE_DRAGGED, x2, y2, 1, shift, target));
        handler.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, x2, y2, 1, shift, target));
    }

    /** Moves the mouse to (x, y) and clicks there on the handle that follows it. */
    static void click(Editor editor, double x, double y, int clicks) {
        MouseHandler handler = editor.getGraphicsArea().getHandler();
        handler.mouseMoved(mouse(MouseEvent.MOUSE_MOVED, x, y, 0, false, null));
        // Read after mouseMoved, because the move is what lets the editor select the handle that
        // follows the cursor. The handle may be null if the editor has none.
        EventTarget target = editor.getSelectedDragHandle();
        handler.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, x, y, clicks, false, target));
        handler.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, x, y, clicks, false, target));
    }

    static Graphic last(Editor editor) {
        return editor.getGraphics().get(editor.getGraphics().size() - 1);
    }

    @Test
    void drawsALineFromPressToRelease() {
        Fx.run(() -> {
            Editor editor = new Editor();
            editor.setTool(Tool.LINE);
            // Drags from (10, 10) to (110, 90); the line's start and end must be exactly the press
            // and release points.
            drag(editor, 10, 10, 110, 90, false, null);

            LineGraphic line = (LineGraphic) last(editor);
            assertEquals(10, line.getStartX());
            assertEquals(10, line.getStartY());
            assertEquals(110, line.getEndX());
            assertEquals(90, line.getEndY());
            assertTrue(line.isComplete() && line.isVisible());
        });
    }

    @Test
    void drawsACurvedLineBowedAtItsMidPoint() {
        Fx.run(() -> {
            Editor editor = new Editor();
            editor.setTool(Tool.CURVED_LINE);
            // The straight middle of this drag is (100, 100). The asserted (80, 120) shows the
            // tool places the curve's midpoint 20 to the left and 20 down, so a new curve is bowed
            // rather than straight.
            drag(editor, 0, 100, 200, 100, false, null);

            CurvedLineGraphic line = (CurvedLineGraphic) last(editor);
            assertEquals(200, line.getEndX());
            assertEquals(80, line.getMidPointX(), 1e-9);
            assertEquals(120, line.getMidPointY(), 1e-9);
        });
    }

    @Test
    void drawsTheShapesInsideTheLasso() {
        Fx.run(() -> {
            Editor editor = new Editor();
            editor.setTool(Tool.RECTANGLE);
            // Box from (10, 20) to (110, 60): x 10, y 20, width 110 - 10 = 100, height 60 - 20 =
            // 40.
            drag(editor, 10, 20, 110, 60, false, null);
            RectangleGraphic rectangle = (RectangleGraphic) last(editor);
            assertEquals(10, rectangle.getX());
            assertEquals(20, rectangle.getY());
            assertEquals(100, rectangle.getWidth());
            assertEquals(40, rectangle.getHeight());

            editor.setTool(Tool.OVAL);
            // Same box shape shifted 200 to the right: center ((210 + 310) / 2, (20 + 60) / 2) =
            // (260, 40), radii 100 / 2 = 50 and 40 / 2 = 20.
            drag(editor, 210, 20, 310, 60, false, null);
            OvalGraphic oval = (OvalGraphic) last(editor);
            assertEquals(260, oval.getCenterX());
            assertEquals(40, oval.getCenterY());
            assertEquals(50, oval.getRadiusX());
            assertEquals(20, oval.getRadiusY());

            editor.setTool(Tool.BEAM);
            drag(editor, 410, 20, 510, 60, false, null);
            assertEquals(460, ((BeamGraphic) last(editor)).getCenterX());

            editor.setTool(Tool.POLYGON);
            // The polygon's vertex lists have one entry per side, and its first vertex lies on the
            // box's top edge, y = 200.
            drag(editor, 10, 200, 110, 300, false, null);
            PolygonGraphic polygon = (PolygonGraphic) last(editor);
            assertEquals(polygon.getSides(), polygon.getXProperties().size());
            assertEquals(200, polygon.getYProperties().get(0).get(), 1e-9, "the top vertex is on the lasso's top");
            // Changing the side count rebuilds the vertex lists to 5 entries, but it adds no new
            // graphic; that is why the count below is 4.
            polygon.setSides(5);
            assertEquals(5, polygon.getXProperties().size());
            assertEquals(4, editor.getGraphics().size());
        });
    }

    @Test
    void drawsATextBoxAndStartsEditingIt() {
        Fx.run(() -> {
            Editor editor = new Editor();
            editor.setTool(Tool.TEXT);
            // A 300 by 100 box starts editing at once. Its arrow point is placed below the box.
            drag(editor, 10, 20, 310, 120, false, null);

            TextGraphic text = (TextGraphic) last(editor);
            assertEquals(300, text.getWidth());
            assertEquals(100, text.getHeight());
            assertTrue(text.isEditing());
            assertTrue(text.getArrowY() > text.getY() + text.getHeight());

            // a press with another tool only ends the edit, and the drag after it draws nothing
            for (Tool tool : new Tool[] {Tool.CURVED_LINE, Tool.RECTANGLE}) {
                editor.setTool(tool);
                // Each round selects the text again and restarts editing, because the press in the
                // round before ended it.
                editor.setSelectedGraphic(text);
                text.startEdit();
                drag(editor, 400, 300, 500, 400, false, null);
                assertFalse(text.isEditing());
            }
            // Only the text box exists, so neither the curve tool's drag nor the rectangle tool's
            // drag drew anything.
            assertEquals(1, editor.getGraphics().size());
        });
    }

    @Test
    void drawsAPenLineClickByClickAndSmoothsOrWavesIt() {
        Fx.run(() -> {
            Editor editor = new Editor();
            editor.setTool(Tool.PEN_LINE);
            click(editor, 100, 100, 1);
            click(editor, 200, 150, 1);
            click(editor, 300, 100, 1);
            // The double click on the last point ends the line. The last point stays at (300,
            // 100).
            click(editor, 300, 100, 2);

            PenLineGraphic pen = (PenLineGraphic) last(editor);
            assertTrue(pen.isComplete());
            MultiLineGraphicBase.MyPoint2D end = pen.getPoints().get(pen.getPoints().size() - 1);
            assertEquals(300, end.getX());
            assertEquals(100, end.getY());
            // The third Path child holds the drawn line; more path elements than points show the
            // line is sampled between its points.
            Path line = (Path) pen.getChildren().filtered(node -> node instanceof Path).get(2);
            assertTrue(line.getElements().size() > pen.getPoints().size(), "the smoothed line is sampled between the points");

            // The style change rebuilds the same Path in place, so the reference taken above now
            // holds QuadCurveTo segments.
            pen.setLineStyle(LineGraphicBase.LineStyle.WAVE);
            assertTrue(line.getElements().stream().anyMatch(element -> element instanceof QuadCurveTo));
        });
    }

    @Test
    void drawsLinkedCirclesThatKeepTheirPointsAndRadii() {
        Fx.run(() -> {
            Editor editor = new Editor();
            editor.setTool(Tool.LINKED_CIRCLES);
            click(editor, 400, 400, 1);
            click(editor, 500, 450, 1);
            // The double click lands on the second point, and the graphic keeps two points, not
            // three.
            click(editor, 500, 450, 2);

            LinkedCirclesGraphic circles = (LinkedCirclesGraphic) last(editor);
            assertEquals(2, circles.getPoints().size());
            // Shifts every point by (5, 5) inside a 1000 by 1000 limit that is not reached, so
            // (400, 400) becomes (405, 405) and (500, 450) becomes (505, 455).
            circles.move(5, 5, 1000, 1000);
            assertEquals(405, circles.getPoints().get(0).getX());
            assertEquals(455, circles.getPoints().get(1).getY());
            assertEquals(2, circles.retrieveEllipseStatesForSaving().size());

            // The copy has its own radii: resizing its first circle to 33 must show up in the
            // states it would save.
            LinkedCirclesGraphic copy = (LinkedCirclesGraphic) circles.duplicate();
            copy.setFirstCircleRadiusX(33);
            assertEquals(33, copy.retrieveEllipseStatesForSaving().get(0).getRadiusX(), "a resized copy saves its radii");
        });
    }
}
