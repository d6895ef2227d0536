/*
 * Lookup table from a Tool constant's ordinal to a fixed case number from 1 to 12 for twelve named
 * tools; any other Tool constant keeps the default 0. Each assignment has its own try block, so if
 * Tool lacks one of these constants at run time, the resulting NoSuchFieldError skips only that
 * entry and the others are still filled.
 */
package com.renrerex.drawfx.model;

import com.renrerex.drawfx.Tool;

/**
 * Maps each tool's ordinal to a fixed switch case index.
 */

class ToolOrdinalMap {
    /**
     * Sized from Tool.values(), so every ordinal is a valid index; for example, the slot at
     * Tool.TEXT.ordinal() holds 5 once the static block has run.
     */
    static final int[] toolOrdinals = new int[Tool.values().length];

    static {
        try {
            toolOrdinals[Tool.MOVE.ordinal()] = 1;
        } catch (java.lang.NoSuchFieldError ignored) {
        }
        try {
            toolOrdinals[Tool.CLIP.ordinal()] = 2;
        } catch (java.lang.NoSuchFieldError ignored) {
        }
        try {
            toolOrdinals[Tool.ERASER.ordinal()] = 3;
        } catch (java.lang.NoSuchFieldError ignored) {
        }
        try {
            toolOrdinals[Tool.BEAM.ordinal()] = 4;
        } catch (java.lang.NoSuchFieldError ignored) {
        }
        try {
            toolOrdinals[Tool.TEXT.ordinal()] = 5;
        } catch (java.lang.NoSuchFieldError ignored) {
        }
        try {
            toolOrdinals[Tool.LINE.ordinal()] = 6;
        } catch (java.lang.NoSuchFieldError ignored) {
        }
        try {
            toolOrdinals[Tool.CURVED_LINE.ordinal()] = 7;
        } catch (java.lang.NoSuchFieldError ignored) {
        }
        try {
            toolOrdinals[Tool.PEN_LINE.ordinal()] = 8;
        } catch (java.lang.NoSuchFieldError ignored) {
        }
        try {
            toolOrdinals[Tool.LINKED_CIRCLES.ordinal()] = 9;
        } catch (java.lang.NoSuchFieldError ignored) {
        }
        try {
            toolOrdinals[Tool.RECTANGLE.ordinal()] = 10;
        } catch (java.lang.NoSuchFieldError ignored) {
        }
        try {
            toolOrdinals[Tool.OVAL.ordinal()] = 11;
        } catch (java.lang.NoSuchFieldError ignored) {
        }
        try {
            toolOrdinals[Tool.POLYGON.ordinal()] = 12;
        } catch (java.lang.NoSuchFieldError ignored) {
        }
    }
}
