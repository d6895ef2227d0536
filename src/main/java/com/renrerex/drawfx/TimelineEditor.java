package com.renrerex.drawfx;

import com.renrerex.drawfx.graphics.EditorTimeline;
import com.renrerex.drawfx.graphics.Graphic;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.util.Duration;

/**
 * A graphic's time bar on the drawing's timeline: the bar shows when the graphic is on screen, a line marks the
 * current time. Dragging the handle at the bar's end stretches or shrinks the graphic's times (start, showing, in and
 * out) in proportion; they change when the mouse is released.
 */
class TimelineEditor extends Region {

  private static final double HANDLE_WIDTH = 6;

  private final Graphic graphic;
  private final EditorTimeline timeline;
  private final TimelineDecoration bar;
  private final TimelineOverlay currentTime;
  private final EndHandle handle;
  private final InvalidationListener relayout = observable -> requestLayout();
  private double factor = 1;

  TimelineEditor(Graphic graphic, Editor editor) {
    this.graphic = graphic;
    this.timeline = editor.getEditorTimeline();
    bar = new TimelineDecoration(this, editor);
    bar.setBackground(Background.fill(Color.STEELBLUE));
    currentTime = new TimelineOverlay(this, editor);
    currentTime.setBackground(Background.fill(Color.RED));
    handle = new EndHandle(editor);
    handle.setBackground(Background.fill(Color.DIMGRAY));
    getChildren().addAll(bar, currentTime, handle);
    setPrefHeight(12);
    setMinHeight(12);

    WeakInvalidationListener weakRelayout = new WeakInvalidationListener(relayout);
    graphic.timeProperty().addListener(weakRelayout);
    graphic.showingDurationProperty().addListener(weakRelayout);
    timeline.durationProperty().addListener(weakRelayout);
    timeline.currentTimeProperty().addListener(weakRelayout);
  }

  Graphic getGraphic() {
    return graphic;
  }

  /**
   * @return the duration stretched by the handle's drag (unchanged when nothing is dragged)
   */
  Duration scaleTime(Duration duration) {
    return duration.multiply(factor);
  }

  private double toX(Duration time) {
    return getWidth() * time.toMillis() / timeline.getDuration().toMillis();
  }

  @Override
  protected void layoutChildren() {
    double start = toX(scaleTime(graphic.getTime()));
    double end = Math.max(start, toX(scaleTime(graphic.getTime().add(graphic.getShowingDuration()))));
    bar.resizeRelocate(start, 0, end - start, getHeight());
    currentTime.resizeRelocate(toX(timeline.getCurrentTime()), 0, 1, getHeight());
    handle.resizeRelocate(end - HANDLE_WIDTH, 0, HANDLE_WIDTH, getHeight());
  }

  /** The handle at the end of the bar. */
  private class EndHandle extends PressableTimelineRegion {

    EndHandle(Editor editor) {
      super(TimelineEditor.this, editor);
      addEventHandler(MouseEvent.MOUSE_DRAGGED, event -> {
        Duration end = graphic.getTime().add(graphic.getShowingDuration());
        double x = Math.max(HANDLE_WIDTH, Math.min(TimelineEditor.this.getWidth(), localToParent(event.getX(), 0).getX()));
        factor = x / toX(end);
        TimelineEditor.this.requestLayout();
      });
      // after TimelineHandleRegion has applied the times
      addEventHandler(MouseEvent.MOUSE_RELEASED, event -> {
        factor = 1;
        TimelineEditor.this.requestLayout();
      });
    }
  }
}
