package com.renrerex.drawfx;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.RotateTransition;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.util.Duration;

/**
 * A ring that fills with the progress (0 to 1); a negative progress makes it turn as an indeterminate indicator.
 */
class CircularProgressIndicator extends Region {

  private static final double RADIUS = 16;

  final Arc arcOne = new Arc(0, 0, RADIUS, RADIUS, 90, 0);
  final Arc arcTwo = new Arc(0, 0, RADIUS, RADIUS, 270, 0);
  private final RotateTransition rotation = new RotateTransition(Duration.seconds(1), this);
  private final ProgressProperty progress = new ProgressProperty(this, 0);
  private final RoundCapProperty roundCap = new RoundCapProperty(this, false);

  CircularProgressIndicator() {
    for (Arc arc : new Arc[] {arcOne, arcTwo}) {
      arc.setFill(null);
      arc.setStroke(Color.DODGERBLUE);
      arc.setStrokeWidth(4);
      arc.setCenterX(RADIUS + 2);
      arc.setCenterY(RADIUS + 2);
    }
    getChildren().addAll(arcOne, arcTwo);
    setPrefSize(2 * RADIUS + 4, 2 * RADIUS + 4);
    rotation.setByAngle(360);
    rotation.setInterpolator(Interpolator.LINEAR);
    rotation.setCycleCount(Animation.INDEFINITE);
    arcTwo.setVisible(false);
  }

  /** Goes indeterminate: two opposite quarter arcs that turn. */
  void resetProgress() {
    arcOne.setLength(90);
    arcTwo.setLength(90);
    arcTwo.setVisible(true);
    rotation.play();
  }

  /** Leaves the indeterminate state. */
  void showProgress() {
    rotation.stop();
    setRotate(0);
    arcTwo.setVisible(false);
  }

  /** Draws the progress as the share of the ring, clockwise from the top. */
  void refreshProgress() {
    arcOne.setLength(-360 * progress.get());
  }

  DoubleProperty progressProperty() {
    return progress;
  }

  BooleanProperty roundCapProperty() {
    return roundCap;
  }
}
