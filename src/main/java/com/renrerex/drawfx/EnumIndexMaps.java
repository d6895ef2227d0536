/*
 * Builds three lookup tables, one per enum, that turn a constant's ordinal into a fixed case
 * number so a switch can branch on an int. Each table is sized by its enum's values() length and
 * filled once when the class is initialized. Constants not listed keep the default 0. Callers must
 * index each table with ordinal() of a constant from the matching enum.
 */
package com.renrerex.drawfx;

import com.renrerex.drawfx.graphics.EditorTimeline;
import com.renrerex.drawfx.graphics.Graphic;

/**
 * Ordinal lookup tables used by switches over enums.
 */
class EnumIndexMaps {

  static final int[] animationStatusSwitch;

  static final int[] graphicTypeSwitch;

  static final int[] toolSwitch = new int[Tool.values().length];

  static {
    // Each entry has its own try, so a constant absent from the enum at run time raises
    // NoSuchFieldError for that entry alone. That entry stays 0 and class initialization still
    // completes.
    try {
      toolSwitch[Tool.BEAM.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      toolSwitch[Tool.TEXT.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      toolSwitch[Tool.LINE.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      toolSwitch[Tool.CURVED_LINE.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    try {
      toolSwitch[Tool.PEN_LINE.ordinal()] = 5;
    } catch (NoSuchFieldError e) {}
    try {
      toolSwitch[Tool.LINKED_CIRCLES.ordinal()] = 6;
    } catch (NoSuchFieldError e) {}
    try {
      toolSwitch[Tool.RECTANGLE.ordinal()] = 7;
    } catch (NoSuchFieldError e) {}
    try {
      toolSwitch[Tool.OVAL.ordinal()] = 8;
    } catch (NoSuchFieldError e) {}
    try {
      toolSwitch[Tool.POLYGON.ordinal()] = 9;
    } catch (NoSuchFieldError e) {}
    graphicTypeSwitch = new int[Graphic.Type.values().length];
    try {
      graphicTypeSwitch[Graphic.Type.TEXT.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      graphicTypeSwitch[Graphic.Type.BEAM.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      graphicTypeSwitch[Graphic.Type.LINE.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      graphicTypeSwitch[Graphic.Type.CURVED_LINE.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    try {
      graphicTypeSwitch[Graphic.Type.PEN_LINE.ordinal()] = 5;
    } catch (NoSuchFieldError e) {}
    try {
      graphicTypeSwitch[Graphic.Type.LINKED_CIRCLES.ordinal()] = 6;
    } catch (NoSuchFieldError e) {}
    try {
      graphicTypeSwitch[Graphic.Type.RECTANGLE.ordinal()] = 7;
    } catch (NoSuchFieldError e) {}
    try {
      graphicTypeSwitch[Graphic.Type.OVAL.ordinal()] = 8;
    } catch (NoSuchFieldError e) {}
    try {
      graphicTypeSwitch[Graphic.Type.POLYGON.ordinal()] = 9;
    } catch (NoSuchFieldError e) {}
    // Statuses map to STOPPED 1, SEEKING 2 and PLAYING 3, and any other status reads 0.
    animationStatusSwitch = new int[EditorTimeline.AnimationStatus.values().length];
    try {
      animationStatusSwitch[EditorTimeline.AnimationStatus.STOPPED.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      animationStatusSwitch[EditorTimeline.AnimationStatus.SEEKING.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      animationStatusSwitch[EditorTimeline.AnimationStatus.PLAYING.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
  }
}
