package com.renrerex.pb.view;

import com.renrerex.pb.model.Item;
import com.renrerex.pb.model.Presentation;
import com.renrerex.pb.model.StuffWithTimeOnIt;
import com.renrerex.pb.model.Track;

import impl.com.renrerex.playback.view.DurationViewSkin;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.ZoomEvent;

/**
 * The duration ruler over the tracks. It maps time to pixels (a start time at the left edge and a
 * number of milliseconds per pixel), zooms, scrolls, and snaps dragged item edges.
 */
public class DurationView extends Control {

   /** Distance in pixels within which a dragged edge snaps to another edge or the time cursor. */
   static final double SNAP_DISTANCE = 8;

   private static final double ZOOM_STEP = 1.5;

   /** The steps of the ruler's ticks. */
   public enum Resolution {
      SECONDS, SECONDS_5, SECONDS_10, SECONDS_15, SECONDS_30;

      /** The time cut down to a whole step. */
      public Duration truncate(Duration time) {
         long seconds = DurationViewSkin.seconds(this);
         return Duration.ofSeconds(time.getSeconds() / seconds * seconds);
      }
   }

   private final TimelineEditor timelineEditor;
   private final DoubleProperty millisPerPixel = new PositiveDoubleProperty(this, this, "millisPerPixel", 136);
   private final ObjectProperty<Duration> startTime;

   public DurationView(TimelineEditor timelineEditor) {
      this.timelineEditor = timelineEditor;
      startTime = new NonNegativeDurationProperty(timelineEditor, this, "startTime", Duration.ZERO);
   }

   @Override
   protected Skin<?> createDefaultSkin() {
      return new DurationViewSkin(this);
   }

   public TimelineEditor getTimelineEditor() {
      return timelineEditor;
   }

   public final DoubleProperty millisPerPixelProperty() {
      return millisPerPixel;
   }

   public final double getMillisPerPixel() {
      return millisPerPixel.get();
   }

   public final void setMillisPerPixel(double value) {
      millisPerPixel.setValue(value);
   }

   public final ObjectProperty<Duration> startTimeProperty() {
      return startTime;
   }

   public final Duration getStartTime() {
      return startTime.get();
   }

   public final void setStartTime(Duration value) {
      startTime.set(value.isNegative() ? Duration.ZERO : value);
   }

   public void zoomIn() {
      setMillisPerPixel(getMillisPerPixel() / ZOOM_STEP);
   }

   public void zoomOut() {
      setMillisPerPixel(getMillisPerPixel() * ZOOM_STEP);
   }

   public Duration calculateTimeForLocation(double x) {
      return getStartTime().plusMillis(Math.round(x * getMillisPerPixel()));
   }

   public double calculateLocationForTime(Duration time) {
      return time.minus(getStartTime()).toMillis() / getMillisPerPixel();
   }

   public double pixelsForMillis(long millis) {
      return millis / getMillisPerPixel();
   }

   /** Scrolling over the node moves the visible time span. */
   public void installScrollHandler(Node node) {
      node.addEventHandler(ScrollEvent.SCROLL, e -> {
         if (e.isShortcutDown()) {
            return;
         }
         double delta = e.getDeltaX() != 0 ? e.getDeltaX() : e.getDeltaY();
         setStartTime(getStartTime().minusMillis(Math.round(delta * getMillisPerPixel())));
         e.consume();
      });
   }

   /** Pinching, or scrolling with the shortcut key, over the node zooms. */
   public void installZoomHandler(Node node) {
      node.addEventHandler(ZoomEvent.ZOOM, e -> {
         setMillisPerPixel(getMillisPerPixel() / e.getZoomFactor());
         e.consume();
      });
      node.addEventHandler(ScrollEvent.SCROLL, e -> {
         if (!e.isShortcutDown()) {
            return;
         }
         if (e.getDeltaY() > 0) {
            zoomIn();
         } else if (e.getDeltaY() < 0) {
            zoomOut();
         }
         e.consume();
      });
   }

   /**
    * The time at {@code x}, snapped to the nearest item edge of any track or the time cursor when one
    * is within {@link #SNAP_DISTANCE}; null when nothing is that close. The control key turns snapping
    * off ({@code toggle}).
    */
   public Duration snapTime(double x, StuffWithTimeOnIt item, boolean toggle) {
      return snapTime(x, item, toggle, Collections.emptyList());
   }

   /** As above; the edges of {@code ignored} (the items moved together) are not snapped to. */
   public Duration snapTime(double x, StuffWithTimeOnIt item, boolean toggle, List<Item> ignored) {
      Presentation presentation = timelineEditor.getPresentation();
      if (toggle || presentation == null) {
         return null;
      }
      Duration best = null;
      double bestDistance = SNAP_DISTANCE;
      Duration cursor = timelineEditor.getCurrentTime();
      double d = Math.abs(calculateLocationForTime(cursor) - x);
      if (d < bestDistance) {
         best = cursor;
         bestDistance = d;
      }
      for (Track track : presentation.getTracks()) {
         for (Item other : track.getItems()) {
            if (other == item || ignored.contains(other)) {
               continue;
            }
            for (Duration edge : new Duration[] {other.getStartTime(), other.getEndTime()}) {
               d = Math.abs(calculateLocationForTime(edge) - x);
               if (d < bestDistance) {
                  best = edge;
                  bestDistance = d;
               }
            }
         }
      }
      return best;
   }
}
