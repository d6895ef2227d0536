package com.renrerex.drawfx.graphics;

import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.scene.shape.Ellipse;

/**
 * The shapes, handles and state of one circle of a linked-circles graphic.
 */
class CircleGroup {

    final LinkedCirclesGraphic graphic;
    Ellipse mainEllipse;
    Ellipse shadowEllipse;
    Ellipse gradientEllipse;
    List<DragHandle> handles;
    LinkedCirclesGraphic.EllipseState state;
    DoubleProperty centerX;
    DoubleProperty centerY;
    DoubleProperty radiusX;
    DoubleProperty radiusY;

    CircleGroup(LinkedCirclesGraphic graphic) {
        this.graphic = graphic;
    }
}
