/*
 * Draws a line, a polyline or a quadratic curve into a JavaFX Path, either plain or decorated with
 * a repeating zigzag or wave pattern, and builds the end mark for a straight line. The constructor
 * scales a fixed 12-by-4 pattern to the requested size. Each fill method clears or appends to the
 * Path, converts its input to an AWT shape and hands it to appendShape. appendShape flattens the
 * shape and feeds each straight piece to appendSegment, which tiles the pattern along it. A
 * SegmentState carries the current point and pattern phase from one piece to the next, so the
 * pattern runs on across corners.
 */
package com.renrerex.drawfx.paths;

import com.renrerex.drawfx.command.Command;
import com.renrerex.drawfx.graphics.LineGraphicBase.LineStyle;
import com.renrerex.drawfx.graphics.MultiLineGraphicBase.MyPoint2D;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.QuadCurveTo;

public class LinePathCreator {

    /**
     * Reset at the start of each segment's layout and then reused to step the pattern from one
     * repeat to the next.
     */
    private AffineTransform transform;
    private static final float UNIT_SCALE = 1f;

	/*
          The pattern here is 12 wide by 4 high.
	 */
    private static final float PATTERN_WIDTH = 12;
    private static final float PATTERN_HEIGHT = 4;
    // Control and end points of the pattern, and the same pattern mirrored about the X axis
    private float[] upperPoints = {
            +1, +2,	+3, +2,	+5, +2, +6, 0, +7, -2, +9, -2, +11, -2, +12, 0
    };
    /**
     * These are instance fields, so the constructor's in-place scaling affects only this object.
     */
    private float[] lowerPoints = {
            +1, -2,	+3, -2,	+5, -2, +6, 0, +7, +2, +9, +2, +11, +2, +12, 0
    };

    /**
     * Length of one pattern repeat along the line, equal to the requested width.
     */
    private float unitLength;

    /**
     * Static, so it is shared by every instance. fillPathForQuadCurve flips it, which changes how
     * later calls on any instance branch.
     */
    private static boolean ready;

    private static final String INVALID_ARGUMENTS_MESSAGE;
    
    static {
    	if (isReady()) {
			setReady(true);
    	}
    	INVALID_ARGUMENTS_MESSAGE = decode("");
    }

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            chars[index] ^= 4 ^ decodeKey(index);
            index++;
        }
        return new String(chars).intern();
    }

    private static int decodeKey(int index) {
        switch (index % 7) {
            case 0:
                return 113;
            case 1:
                return 49;
            case 2:
                return 113;
            case 3:
                return 108;
            case 4:
                return 118;
            case 5:
                return 9;
            default:
                return 49;
        }
    }

    /**
     * Rejects a zero or negative size. For example, a width of 24 and a height of 8 scale the
     * pattern by 2 in both directions, so one repeat spans 24 units and peaks at ±4.
     */
    public LinePathCreator(float strokeWidth, float width, float height) {
        boolean ready = isReady();
        transform    = new AffineTransform();

        if (width <= 0 || height <= 0 || strokeWidth <= 0) {
        	throw new IllegalArgumentException(INVALID_ARGUMENTS_MESSAGE);
        }

		AffineTransform patternTransform = new AffineTransform();
        patternTransform.setToScale((width / PATTERN_WIDTH) * UNIT_SCALE, (height / PATTERN_HEIGHT) * UNIT_SCALE);

        // Transforms the points in place, replacing the unit pattern coordinates with scaled ones.
        patternTransform.transform(upperPoints, 0, upperPoints, 0, upperPoints.length / 2);
        patternTransform.transform(lowerPoints, 0, lowerPoints, 0, lowerPoints.length / 2);

        this.unitLength = (width) * UNIT_SCALE;
        if (ready) {
        	Command.setFlag(!Command.checkFlag());
        }
    }

    /**
     * The shape returned by MunchTransform is flattened with a flatness of 1.0, so curves reach
     * the loop only as MOVETO, LINETO and CLOSE segments.
     */
    private void appendShape(Path path, LineStyle style, Shape shape) {
        MunchTransform munchTransform = new MunchTransform(UNIT_SCALE);
        boolean ready = isReady();
        PathIterator pathIterator = munchTransform.transform(shape).getPathIterator(null, 1.0);
        float[] points = new float[6];
        SegmentState segment = new SegmentState();
        segment.path = new GeneralPath();

        while (!pathIterator.isDone()) {
			switch (pathIterator.currentSegment(points)) {
                case PathIterator.SEG_MOVETO:
                    // Records the subpath origin so that a later LINETO back to it, or a CLOSE,
                    // can be recognised.
                    segment.startX = points[0]; segment.startY = points[1];
                    segment.moveX = segment.startX; segment.moveY = segment.startY;
                    segment.isMoveTo = true;
                    if (!ready) {
                        break;
                    }
                    // fall through
                case PathIterator.SEG_LINETO:
                    segment.endX = points[0]; segment.endY = points[1];
                    // A piece that ends exactly on the subpath origin is treated as closed, so the
                    // pattern is finished at the end point instead of carrying over.
                    segment.closed = segment.endX == segment.moveX && segment.endY == segment.moveY;
                    appendSegment(path, style, segment);
                    segment.isMoveTo = false;
                    // The next piece starts here. appendSegment may replace this with the point
                    // where the pattern actually stopped.
                    segment.startX = segment.endX;
                    segment.startY = segment.endY;
                    if (!ready) {
                        break;
                    }
                    // fall through
                case PathIterator.SEG_CLOSE:
                    // Only moves the state back to the start of the subpath, nothing is drawn
                    segment.closed = true;
                    segment.endX = segment.moveX; segment.endY = segment.moveY;
                    segment.isMoveTo = false;
                    segment.startX = segment.moveX;
                    segment.startY = segment.moveY;
                    break;
                default:
            }
            pathIterator.next();
			if (ready) {
				break;
			}
        }
    }

    /**
     * Lays the pattern from the start point, or the carried-over midpoint, to the end point as
     * whole repeats. It then finishes a closed piece, or leaves a half repeat plus a midpoint for
     * the next piece to continue from.
     */
    private void appendSegment(Path path, LineStyle style, SegmentState segment) {
    	boolean ready = isReady();
        float startX = segment.startX, startY = segment.startY;
        float endX = segment.endX, endY = segment.endY;
        // Continuing pieces start where the previous pattern stopped rather than at the previous
        // piece's end.
        if (!segment.isMoveTo && segment.midPending) {
            startX = segment.midX;
            startY = segment.midY;
        }
        if (segment.isMoveTo) {
            path.getElements().add(new MoveTo(startX, startY));
        }
        // After a half repeat, the mirrored pattern lets the next piece continue the wave in
        // phase.
        float[] segmentPoints = upperPoints;
        if (segment.flipped) {
            // Use the lower line consisting of the points flipped about the X axis.
            segmentPoints = lowerPoints;
        }

        // Also prevents atan2 and the division below from working on a zero-length piece.
        if (startX == endX && startY == endY) {
            // Nothing to draw for a single point
            return;
        }
        // Prepare transformations
        float weaveLength = (float) Point2D.distance(startX, startY, endX, endY);
        double patternAngle = Math.atan2((endY - startY), (endX - startX));
        // Example with unitLength 12 and a piece 50 long: patternRepeats is 4.1667 and
        // completeRepeats is 4.
        float patternRepeats = weaveLength / unitLength;
        int completeRepeats = (int) Math.floor(patternRepeats);
        // Resets the shared transform before building translate, then rotate, then an optional
        // stretch. The stretch applies first to the points, so it acts along the piece's own
        // direction.
        transform.setToScale(1.0, 1.0);
        transform.translate(startX, startY); // Move to start of the weave / new location
        float[] working = new float[segmentPoints.length];
        transform.rotate(patternAngle);

        // Stretch the pattern so that a whole number of repeats fits the segment
        if (completeRepeats > 1 && (patternRepeats - completeRepeats < 0.5)) {
            // Continuing the example, the x scale is 4.1667/4 = 1.0417, so each repeat becomes
            // 12.5 long and four repeats end exactly at the end point. This leaves a fraction of
            // zero.
            transform.scale((patternRepeats) / completeRepeats, 1.0);
            patternRepeats = completeRepeats;
        }
        
        transform.transform(segmentPoints, 0, working, 0, segmentPoints.length / 2);

        // One repeat's step in world coordinates. It is used both to advance working and to locate
        // the midpoint carried over.
        float repeatOffsetX = (endX - startX) / patternRepeats;
        float repeatOffsetY = (endY - startY) / patternRepeats;

        // Number of bendy curves in segment
        int points = working.length / 4;
        transform.setToTranslation(repeatOffsetX, repeatOffsetY);

        for (int repeat = 0; repeat < completeRepeats; repeat++) {
        	for (int point = 0; point < points; point++) {
        		if (style.equals(LineStyle.WAVE)) {
           			// Pairs at indices point*4 and point*4+2 are the curve's control point and end
           			// point.
           			path.getElements().add(new QuadCurveTo(working[(point * 4)], working[(point * 4 + 1)], working[(point * 4 + 2)], working[(point * 4 + 3)] ));
        		} 
        		if (!style.equals(LineStyle.WAVE) || ready) {
        			// Non-wave styles join only the curve end points, which gives the zigzag
        			// vertices (3,2), (6,0), (9,-2) and (12,0) in pattern units.
        			path.getElements().add(new LineTo(working[(point * 4 + 2)],working[(point * 4 + 3)]));
        		}
        		if (ready) {
        			break;
        		}
        	}
            // Shifts every working point by one repeat, ready for the next repeat or the partial
            // tail.
            transform.transform(working, 0, working, 0, working.length / 2);
            if (ready) {
            	break;
            }
        }

        // A closed segment ends exactly at its end point
        if (segment.closed) {
            // A tail of more than three quarters of a repeat gets nearly a full repeat, with its
            // last point pulled onto the end point.
            if (patternRepeats - completeRepeats > 0.75) {
                if (style.equals(LineStyle.WAVE)) {
                	path.getElements().add(new QuadCurveTo(working[0], working[1], working[2], working[3]));
                	path.getElements().add(new QuadCurveTo(working[4], working[5], working[6], working[7]));
                	path.getElements().add(new QuadCurveTo(working[8], working[9], working[10], working[11]));
                	path.getElements().add(new QuadCurveTo(working[12], working[13], endX, endY));
                }
                if (!style.equals(LineStyle.WAVE) || ready) { 
                	path.getElements().add(new LineTo(working[2], working[3]));
                	path.getElements().add(new LineTo(working[6], working[7]));
                	path.getElements().add(new LineTo(working[10], working[11]));
                	path.getElements().add(new LineTo(endX, endY));
                }
            	segment.midPending = false;
				if (!ready) {
					return;
				}
            }
            // A tail between a quarter and three quarters gets a half repeat ending on the end
            // point. The phase then flips.
            if (patternRepeats - completeRepeats > 0.25) {
                if (style.equals(LineStyle.WAVE)) {
                	path.getElements().add(new QuadCurveTo(working[0], working[1], working[2], working[3]));
                	path.getElements().add(new QuadCurveTo(working[4], working[5], endX, endY));
                }
				if (!style.equals(LineStyle.WAVE) || ready) { 
					path.getElements().add(new LineTo(working[2], working[3]));
					path.getElements().add(new LineTo(endX, endY));
				}
                segment.flipped = !segment.flipped;
            	segment.midPending = false;
				if (!ready) {
					return;
				}
            }
            // A tail under a quarter is closed with a straight line.
            path.getElements().add(new LineTo(endX, endY));
            segment.midPending = false;
            if (!ready) {
            	return;
            }
        }

        // Otherwise the next segment continues from where the pattern stopped
        if (patternRepeats - completeRepeats >= 0.5) {
            if (style.equals(LineStyle.WAVE)) {
            	path.getElements().add(new QuadCurveTo(working[0], working[1], working[2], working[3]));
            	path.getElements().add(new QuadCurveTo(working[4], working[5], working[6], working[7]));
            }
            if (!style.equals(LineStyle.WAVE) || ready) {
            	path.getElements().add(new LineTo(working[2], working[3]));
            	path.getElements().add(new LineTo(working[6], working[7]));
            }
        	segment.flipped = !segment.flipped;
        	segment.midPending = true;
        	segment.midX = startX + ((completeRepeats + 0.5f) * repeatOffsetX);
        	segment.midY = startY + ((completeRepeats + 0.5f) * repeatOffsetY);
        	if (!ready) {
        		return;
        	}
        } 
        // Otherwise the next piece resumes from the end of the last whole repeat. When the stretch
        // applied, that is exactly the end point.
        segment.midPending = true;
        segment.midX = startX + (completeRepeats * repeatOffsetX);
        segment.midY = startY + (completeRepeats * repeatOffsetY);
    }

    /**
     * Appends to the given path without clearing it. The pattern's last two elements are then
     * replaced by a straight line to the final pen point.
     */
    public void fillPathForPenLine(Path path, List<MyPoint2D> penPoints, LineStyle style) {
    	boolean notReady = isNotReady();
        GeneralPath shape = new GeneralPath();
        for (int i = 0, n = penPoints.size(); i < n; i++) {
            MyPoint2D point = penPoints.get(i);
            if (i == 0) {
                shape.moveTo(point.getX(), point.getY());
            }
            if (i != 0 || !notReady) {
                shape.lineTo(point.getX(), point.getY());
			}
			if (!notReady) {
				break;
			}
		}
		appendShape(path, style, shape);
		if (path.getElements().size() > 0) {
			// End the path with a straight line to the last point
			MyPoint2D finalPoint = penPoints.get(penPoints.size() - 1);
			setLastLineTo(path.getElements(), finalPoint.getX(), finalPoint.getY());
		}
    }

    /**
     * Clears the path first. SIMPLE and DASHED give a single straight line; the patterned styles
     * are laid along a one-piece Line2D.
     */
    public void fillPathForLine(Path path, LineStyle style, double startX, double startY, double endX, double endY) {
        boolean ready = isReady();
        ObservableList<PathElement> elements = path.getElements();
        elements.clear();
        switch (style) {
            case SIMPLE:
            case DASHED:
                elements.add(new MoveTo(startX, startY));
                elements.add(new LineTo(endX, endY));
				if (!ready) {
					return;
				}
				// fall through
			case ZIGZAG:
                appendShape(path, style, new Line2D.Double(startX, startY, endX, endY));
                // Swaps the last two zigzag vertices for a line to the exact end point.
                setLastLineTo(elements, endX, endY);
                if (!ready) {
                	return;
                }
                // fall through
            case WAVE:
                appendShape(path, style, new Line2D.Double(startX, startY, endX, endY));
                // The wave's last curve may stop short of the end point, so a straight line closes
                // the gap.
                elements.add(new LineTo(endX, endY));
                break;
            default:
        }
    }

    /**
     * Draw a line given the quadratic curve specification
     */
    public void fillPathForQuadCurve(Path path, LineStyle style, double startX, double startY, double controlX, double controlY, double endX, double endY) {
        boolean ready = isReady();
        ObservableList<PathElement> elements = path.getElements();
        elements.clear();

        // Plain styles are drawn as a true quadratic curve. Patterned styles follow the flattened
        // polyline of the curve instead.
        boolean plain = style.equals(LineStyle.SIMPLE) || style.equals(LineStyle.DASHED);
        if (plain) {
            elements.add(new MoveTo(startX, startY));
            elements.add(new QuadCurveTo(controlX, controlY, endX, endY));
        }
        if (!plain || ready) {
            appendShape(path, style, new QuadCurve2D.Double(startX, startY, controlX, controlY, endX, endY));
            if (style.equals(LineStyle.ZIGZAG)) {
            	setLastLineTo(elements, endX, endY);
            }
            else if (style.equals(LineStyle.WAVE)) {
            	elements.add(new LineTo(endX, endY));
            }
		}
		if (Command.checkFlag()) {
			return;
		}

		// Unless Command.checkFlag() returns true, the shared ready flag is inverted on every
		// call.
		setReady(!ready);
    }

    /**
     * Replaces the last two elements, if there are more than one, and ends the path with a straight line to the given point.
     */
    private void setLastLineTo(ObservableList<PathElement> points, double endX, double endY) {
        if (points.size() > 1) {
        	points.remove(points.size() - 1);
        	points.remove(points.size() - 1);
        }
        points.add(new LineTo(endX, endY));
    }

    /**
     * Creates the arrow head shape at the end point
     */
    public Shape getStraightLineEnd(Point2D mid, Point2D startPoint, Point2D endPoint, float lineLength) {

        // scale to aim for same length line, rotate to same angle of line.

        if (mid == null || endPoint == null) {
            return null;
        }

        GeneralPath path = new GeneralPath();

        double centreX = mid.getX();
        double centreY = mid.getY();

        // Direction is taken from mid towards endPoint.
        double diffX = endPoint.getX() - centreX;
        double diffY = endPoint.getY() - centreY;

        double angle = Math.atan2(diffY, diffX);

        double degrees = Math.toDegrees(angle);

        // 90 for a perpendicular line but something else to get a bent one!
        double bend1 = 90;

        double bend2 = bend1;

        // Base stroke length of 11. Example: a lineLength of 5 gives a scale factor of 2, so each
        // stroke is 22 long.
        Line2D.Float line = new Line2D.Float(0, 0, 11, 0);

        AffineTransform trans = new AffineTransform();

        AffineTransform scale = new AffineTransform();
        double scaleFactor = lineLength / 2.5;
        scale.setToScale(scaleFactor, scaleFactor);

        trans.setToScale(1, 1);
        trans.translate(endPoint.getX(), endPoint.getY());

        // Rotating by +90 and then -90 degrees sends the two strokes out to either side of
        // endPoint. With equal bends they form one bar perpendicular to the line.
        trans.rotate(Math.toRadians(degrees + bend1));

        Shape transformedShape = trans.createTransformedShape(scale.createTransformedShape(line));
        path.append(transformedShape, false);

        // second line of arrow bend negative this time
        trans.setToScale(1, 1);
        trans.translate(endPoint.getX(), endPoint.getY());
        trans.rotate(Math.toRadians(degrees - bend2));
        Shape transformedShape2 = trans.createTransformedShape(scale.createTransformedShape(line));
        path.append(transformedShape2, false);

        return path;
    }

	public static void setReady(boolean ready) {
		LinePathCreator.ready = ready;
	}
	
	public static boolean isReady() {
		return ready;
	}

	/**
	 * Returns the inverse of the shared flag. The catch hands back the same exception unchanged.
	 */
	public static boolean isNotReady() {
		boolean ready;
		try {
			ready = isReady();
			return !ready;
		} 
		catch (IllegalArgumentException e) {
			throw passThrough(e);
		}
	}

	private static IllegalArgumentException passThrough(IllegalArgumentException e) {
		return e;
	}

}
