/*
 * Drives the creation of a new graphic with the mouse for a concrete tool, which builds the
 * graphic in createGraphic and decides in matchesGraphic whether a clicked existing graphic is
 * handed to the move tool. A press does one of four things: it resumes the graphic still being
 * built, switches to the move tool, commits an open text edit, or starts a new hidden graphic. A
 * drag then either resizes the lasso rectangle or moves the selected handle, and a release shows
 * the graphic with its handles. The new graphic joins the drawing through an AddGraphicCommand
 * once a drag passes the threshold, on a double-click release, or at once for linked circles.
 */
package com.renrerex.drawfx.handlers;

import com.renrerex.drawfx.GraphicsArea;
import com.renrerex.drawfx.Tool;
import com.renrerex.drawfx.command.AddGraphicCommand;
import com.renrerex.drawfx.graphics.CurvedLineGraphic;
import com.renrerex.drawfx.graphics.DragHandle;
import com.renrerex.drawfx.graphics.Graphic;
import com.renrerex.drawfx.graphics.LineGraphic;
import com.renrerex.drawfx.graphics.LinkedCirclesGraphic;
import com.renrerex.drawfx.graphics.MultiLineGraphicBase;
import com.renrerex.drawfx.graphics.TextGraphic;

import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/**
 * Abstract class that handles the creation of new graphic object (including new graphic objects that have multiple
 * points, such as lines). If an attempt is made to create a graphic object in a location overlapping a graphic
 * object of the same type, the existing object is selected and the move tool takes over.
 */
public abstract class CreateGraphicHandler<T extends Graphic> extends ToolHandler {
    /**
     * Graphic built by the latest creating press; the release here does not clear it, so a later
     * press on it or on its handles continues editing it instead of starting another.
     */
    protected T currentGraphic;
    /**
     * Set when a press only committed an open text edit, so the drag that follows moves nothing.
     */
    private boolean textEditCommitted;
    /**
     * Passed to moveSelection on every drag; decided on press from the pressed handle, and reset
     * to false whenever a multi-line graphic reports a new last handle.
     */
    private boolean dragCompletesGraphic;
    /**
     * Becomes true once a linked-circles graphic has been added to the drawing on the press that
     * created it.
     */
    protected boolean linkedCirclesCreated;
    /**
     * Command name given to every AddGraphicCommand, produced once at class load by intern below.
     */
    private static final String addCommandName = intern("");
    /**
     * Smallest lasso width and height, in mouse coordinates, that LassoHandlerBase needs before it
     * shows and sizes its graphic; it is public and not final, so other code can change it.
     */
    public static double MIN_SIZE = 10;

    public CreateGraphicHandler(final GraphicsArea graphicsArea) {
        super(graphicsArea);
    }

    @Override
    public void mousePressed(final MouseEvent event) {
        super.mousePressed(event);

        // The hit is looked up once, before the flags are reset, so every branch below tests the
        // same graphic.
        final Graphic result = graphicsArea.findGraphic(event);

        textEditCommitted = false;
        dragCompletesGraphic = false;

        if ((currentGraphic != null && currentGraphic == result)||
                (event.getTarget() instanceof DragHandle &&
                 ((DragHandle) event.getTarget()).getGraphic() == currentGraphic)) {
            // Continuing the graphic under construction: with the creating flag off, mouseDragged
            // moves the selected handle instead of resizing the lasso.
            graphicsArea.setCreatingNewGraphic(false);

            // find out if we need to select a new drag handle
            if (event.getTarget() instanceof DragHandle) {
                final DragHandle handle = (DragHandle) event.getTarget();
                editor.setSelectedDragHandle(handle);
                // The drag counts as completing the graphic when no graphic was found under the
                // handle or the found one is already complete.
                dragCompletesGraphic = result == null || result.isComplete();
            } else {
                // select nothing
                editor.setSelectedDragHandle(null);
            }
        } else if (result != null && !event.isShortcutDown() && matchesGraphic(result)) {
            // A matching existing graphic clicked without the shortcut key is selected, the tool
            // becomes MOVE, and this same press is replayed into the handler the graphics area now
            // reports, so the following drag moves it; holding the shortcut key skips this and
            // draws a new graphic on top.
            editor.setSelectedDragHandle(null);
            editor.setSelectedGraphic(result);
            editor.setTool(Tool.MOVE);
            editor.getGraphicsArea().getHandler().mousePressed(event);
        } else {
            final Graphic selected = editor.getSelectedGraphic();
            // A text graphic that is still editing and still attached to a parent absorbs this
            // press: the edit is committed and no new graphic starts.
            if (selected instanceof TextGraphic && selected.isEditing() && selected.getParent() != null) {
                // they must have clicked outside an editing TextGraphic
                // just close the editing and eat the event
                selected.commitEdit();
                graphicsArea.setCreatingNewGraphic(false);
                textEditCommitted = true;
            } else {
                // make sure no objects appear selected when drawing new objects
                editor.setSelectedGraphic(null);

                // add a new object
                graphicsArea.setCreatingNewGraphic(true);
                // initLasso places the lasso at lastX/lastY, which super.mousePressed has just set
                // to this press point, so the lasso starts as a zero-size rectangle there.
                initLasso(event);
                currentGraphic = createGraphic(event);
                // The new graphic stays hidden and without handles until a subclass shows it
                // during a drag or mouseReleased does.
                currentGraphic.setShowHandles(false);
                currentGraphic.setVisible(false);
                // show the new graphic for the whole timeline
                currentGraphic.setShowingDuration(editor.getEditorTimeline().getDuration());
                // initialize other parts if needed
                if (currentGraphic instanceof LineGraphic) {
                    // Straight and curved lines are drawn by dragging their end handle, so that
                    // handle is selected now and the creating flag cleared, which sends drags to
                    // moveSelection instead of the lasso.
                    final LineGraphic lineGraphic = (LineGraphic) currentGraphic;
                    lineGraphic.setComplete(false);
                    editor.setSelectedDragHandle(lineGraphic.getEndHandle());
                    graphicsArea.setCreatingNewGraphic(false);
                } else if (currentGraphic instanceof CurvedLineGraphic) {
                    final CurvedLineGraphic lineGraphic = (CurvedLineGraphic) currentGraphic;
                    lineGraphic.setComplete(false);
                    editor.setSelectedDragHandle(lineGraphic.getEndHandle());
                    graphicsArea.setCreatingNewGraphic(false);
                } else if (currentGraphic instanceof MultiLineGraphicBase) {
                    // Multi-line graphics are visible at once and grow by one point per press; the
                    // callback keeps the selected handle on the newest point.
                    final MultiLineGraphicBase multiLine = (MultiLineGraphicBase) currentGraphic;
                    multiLine.setVisible(true);
                    multiLine.setComplete(false);
                    multiLine.setOnLastHandleChanged(handle -> {
                        editor.setSelectedDragHandle(handle);
                        dragCompletesGraphic = false;
                    });
                    graphicsArea.setCreatingNewGraphic(false);
                    graphicsArea.setDrawingNewGraphic(true);

                    // linked circles are added to the drawing right away
                    if (currentGraphic instanceof  LinkedCirclesGraphic && currentGraphic.getParent() == null) {
                        // Linked circles are added only while unattached, and because they are
                        // added here the threshold check in mouseDragged skips them.
                        addGraphic();
                        linkedCirclesCreated = true;
                    }
                    // The press point becomes the next point of the graphic.
                    multiLine.addPoint(event.getX(), event.getY());
                }
            }
        }
    }

    /**
     * True when a clicked existing graphic is of the kind this tool creates, which hands the press
     * to the move tool.
     */
    protected abstract boolean matchesGraphic(Graphic clickedGraphic);

    protected void addGraphic() {
        // Adding through editor.execute makes the addition a command; the new graphic is then
        // selected.
        editor.execute(new AddGraphicCommand(addCommandName, currentGraphic));
        editor.setSelectedGraphic(currentGraphic);
    }

    /**
     * Builds the new graphic at the press point; called once for each press that starts a new
     * graphic.
     */
    protected abstract T createGraphic(MouseEvent event);

    @Override
    public void mouseDragged(final MouseEvent event) {
        super.mouseDragged(event);

        // Deltas are taken against the previous event before lastX/lastY are updated at the end of
        // this method.
        final double dragDeltaX = event.getX() - lastX;
        final double dragDeltaY = event.getY() - lastY;

        // An unattached graphic is added once the pointer is more than 10 from the press point:
        // from a press at (0,0), a drag to (6,8) is exactly 10 and adds nothing, while (6,9) adds
        // it.
        if (currentGraphic != null && currentGraphic.getParent() == null) {
            if (!(currentGraphic instanceof LinkedCirclesGraphic) && exceedsDragThreshold(event)) {
                addGraphic();
            }
        }

        if (graphicsArea.isCreatingNewGraphic()) {
            final Rectangle lasso = graphicsArea.getLassoRectangle();
            double width = event.getX() - startX;
            double height = event.getY() - startY;
            // Shift gives both sides the larger magnitude and keeps each side's sign, except for
            // text: width -30 and height 12 become width -30 and height 30; a zero side counts as
            // positive.
            if (event.isShiftDown() && !(currentGraphic instanceof TextGraphic)) {
                // make it a square or circle
                if (Math.abs(width) > Math.abs(height)) {
                    height = (Math.signum(height) < 0 ? -1 : 1) * Math.abs(width);
                } else if (Math.abs(width) < Math.abs(height)) {
                    width = (Math.signum(width) < 0 ? -1 : 1) * Math.abs(height);
                }
            }

            // Width and height may be negative here; the lasso helpers in MouseHandler turn them
            // into a left, top and positive size.
            lasso.setWidth(width);
            lasso.setHeight(height);
        } else if (!textEditCommitted) { // ignore the drag after a text edit was committed on press
            // Consuming the event tells LassoHandlerBase that this drag moved a handle, so it does
            // not apply the lasso.
            moveSelection(dragDeltaX, dragDeltaY, dragCompletesGraphic, event);
            event.consume();
        }

        // Updated after both branches so the next delta is measured from this event.
        lastX = event.getX();
        lastY = event.getY();
    }

    @Override
    public void mouseReleased(final MouseEvent event) {
        super.mouseReleased(event);

        if (currentGraphic != null) {
            // A double-click release adds an unattached graphic, covering short clicks that never
            // passed the drag threshold.
            if (event.getClickCount() == 2 && currentGraphic.getParent() == null) {
                addGraphic();
            }

            // Shown on every release, whether or not the graphic has been added to the drawing.
            currentGraphic.setVisible(true);
            currentGraphic.setShowHandles(true);
        }
    }

    // move for less time than the graphic appears
    protected void fitAnimationToDuration(final Graphic newGraphic) {
        // The showing time is first capped at the timeline length; if the enabled in and out
        // animations then add up to more than it, both become 0.25 s. With a 2 s timeline, 5 s
        // showing, 1.5 s in and 1 s out: showing becomes 2 s, and 2.5 s exceeds it, so both
        // animations become 0.25 s.
        if (newGraphic.getShowingDuration().greaterThan(editor.getEditorTimeline().getDuration())) {
            newGraphic.setShowingDuration(editor.getEditorTimeline().getDuration());
        }
        Duration showing = Duration.ZERO;
        if (newGraphic.isAnimateIn()) {
            showing = showing.add(newGraphic.getAnimateInDuration());
        }
        if (newGraphic.isAnimateOut()) {
            showing = showing.add(newGraphic.getAnimateOutDuration());
        }
        if (showing.greaterThan(newGraphic.getShowingDuration())) {
            newGraphic.setAnimateInDuration(Duration.seconds(0.25));
            newGraphic.setAnimateOutDuration(Duration.seconds(0.25));
        }
    }

    // XOR-decodes a string constant and interns it
    private static String intern(final String value) {
        // Each character is XORed with 121 combined with a key chosen by its index modulo 7, so
        // the keys repeat every seven characters; the result is interned.
        final char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            final int key;
            switch (index % 7) {
                case 0:
                    key = 116;
                    break;
                case 1:
                    key = 52;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 46;
                    break;
                case 4:
                    key = 73;
                    break;
                case 5:
                    key = 34;
                    break;
                default:
                    key = 18;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (121 ^ key));
        }
        return new String(chars).intern();
    }
}
