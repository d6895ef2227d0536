package com.renrerex.drawfx.graphics;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

public class LinkedCirclesGraphic$EllipseState {

    public DoubleProperty radiusX = new SimpleDoubleProperty(70.0);
    public DoubleProperty radiusY = new SimpleDoubleProperty(70.0);

    public LinkedCirclesGraphic$EllipseState() {

    }

    public LinkedCirclesGraphic$EllipseState(double radiusX, double radiusY) {
        this.radiusX.set(radiusX);
        this.radiusY.set(radiusY);
    }

    public double getRadiusX() {
        return radiusX.get();
    }

    public double getRadiusY() {
        return radiusY.get();
    }

    public void setRadiusX(double radiusX) {
        this.radiusX.set(radiusX);
    }

    public void setRadiusY(double radiusY) {
        this.radiusY.set(radiusY);
    }
}
