package com.renrerex.drawfx;

/**
 * How the clip tool cuts: along the graphics under the mouse (AUTOMATIC) or along a drawn path (MANUAL).
 */
public enum ClipType {
    AUTOMATIC,
    MANUAL
}
