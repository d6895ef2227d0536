package com.renrerex.drawfx;

import com.renrerex.drawfx.graphics.Graphic;

/**
 * Ordinal lookup table used by switches over graphic types.
 */
class GraphicTypeSwitchMapCopy {

  /**
   * Maps an ordinal to a case label, for example TEXT to 1 and POLYGON to 9. Other types keep 0
   * and hit the default branch.
   */
  static final int[] graphicTypeSwitch = new int[Graphic.Type.values().length];

  static {
    // A separate try for each constant, so a missing one leaves only its slot at 0.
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
  }
}
