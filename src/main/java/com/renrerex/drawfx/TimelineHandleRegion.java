/*
 * Base region for timeline handles. It requires a non-null editor and, on each mouse release over
 * the region, passes the timing values of the graphic held by the timeline editor through
 * scaleTime and writes them back.
 */
package com.renrerex.drawfx;

import com.renrerex.drawfx.graphics.Graphic;

import java.util.Objects;

import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;

abstract class TimelineHandleRegion extends Region {

  protected double zoom;
  protected Editor editor;

  final TimelineEditor timelineEditor;

  public TimelineHandleRegion(TimelineEditor timelineEditor, Editor editor) {
    this.timelineEditor = timelineEditor;
    // A null editor fails here at construction, while timelineEditor is stored unchecked.
    this.editor = Objects.requireNonNull(editor);

    addEventHandler(MouseEvent.MOUSE_RELEASED, e -> {
      scaleGraphicTimes();
    });
  }

  /**
   * Time and the animate-in, animate-out and showing durations each go through
   * TimelineEditor.scaleTime and are set back; a null graphic throws NullPointerException.
   */
  private void scaleGraphicTimes() {
    Graphic graphic = timelineEditor.getGraphic();
    graphic.setTime(timelineEditor.scaleTime(graphic.getTime()));
    graphic.setAnimateInDuration(timelineEditor.scaleTime(graphic.getAnimateInDuration()));
    graphic.setAnimateOutDuration(timelineEditor.scaleTime(graphic.getAnimateOutDuration()));
    graphic.setShowingDuration(timelineEditor.scaleTime(graphic.getShowingDuration()));
  }
}
