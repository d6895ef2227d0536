/*
 * Shows a TextItemOverlayView for each text item among the editor's current items whose track is
 * not hidden, rebuilding all children whenever that list changes. layoutChildren places each view
 * at its item's x, y, width and height in this pane's coordinates. The two guide lines are bound
 * to the pane's centre and added last, so they draw above the text views.
 */
package com.renrerex.pb.view;

import com.renrerex.pb.model.Item;
import com.renrerex.pb.model.TextItem;

import javafx.beans.InvalidationListener;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;

/**
 * Lies over the preview and shows the text items under the time cursor, each where its item says;
 * while one is dragged, guide lines mark the centre.
 */
public class OverlayView extends Pane {

   private final TimelineEditor timelineEditor;
   private final DoubleProperty scaleFactor = new SimpleDoubleProperty(this, "scaleFactor", 1);
   private final Line horizontalGuide = new Line();
   private final Line verticalGuide = new Line();

   public OverlayView(TimelineEditor timelineEditor) {
      this.timelineEditor = timelineEditor;
      for (Line guide : new Line[] {horizontalGuide, verticalGuide}) {
         guide.setStroke(Color.CYAN);
         // Unmanaged, so the pane's layout and size computations ignore the guides; their geometry
         // comes from the bindings alone.
         guide.setManaged(false);
         guide.setMouseTransparent(true);
         guide.setVisible(false);
      }
      horizontalGuide.startYProperty().bind(heightProperty().divide(2));
      horizontalGuide.endYProperty().bind(heightProperty().divide(2));
      horizontalGuide.endXProperty().bind(widthProperty());
      verticalGuide.startXProperty().bind(widthProperty().divide(2));
      verticalGuide.endXProperty().bind(widthProperty().divide(2));
      verticalGuide.endYProperty().bind(heightProperty());
      // The cast picks the InvalidationListener overload; any change to the list rebuilds every
      // child.
      timelineEditor.getCurrentItems().addListener((InvalidationListener) o -> rebuild());
      rebuild();
   }

   private void rebuild() {
      getChildren().clear();
      for (Item item : timelineEditor.getCurrentItems()) {
         if (item instanceof TextItem && !item.getTrack().isHidden()) {
            getChildren().add(new TextItemOverlayView((TextItem) item, this));
         }
      }
      // Re-added after each clear, and last, so they stay on top of the text views.
      getChildren().addAll(horizontalGuide, verticalGuide);
   }

   @Override
   protected void layoutChildren() {
      for (Node child : getChildren()) {
         // Only text views are placed here; the guides follow their bindings.
         if (child instanceof TextItemOverlayView) {
            TextItem item = ((TextItemOverlayView) child).getItem();
            child.resizeRelocate(item.getX(), item.getY(), item.getWidth(), item.getHeight());
         }
      }
   }

   public final DoubleProperty scaleFactorProperty() {
      return scaleFactor;
   }

   public final double getScaleFactor() {
      return scaleFactor.get();
   }

   public void setShowGuideLines(boolean show) {
      horizontalGuide.setVisible(show);
      verticalGuide.setVisible(show);
   }
}
