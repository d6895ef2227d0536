/*
 * Per-shape cursor carrying position, subpath start and pattern phase between appendSegment calls.
 */
package com.renrerex.drawfx.paths;

import java.awt.geom.GeneralPath;

class SegmentState {
    float startX, startY;
    float endX, endY;
    float moveX, moveY;
    float midX, midY;
    GeneralPath path;
    boolean isMoveTo;
    boolean flipped;
    boolean midPending;
    boolean closed;
}
