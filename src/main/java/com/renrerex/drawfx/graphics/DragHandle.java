package com.renrerex.drawfx.graphics;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableNumberValue;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * A small square on a point of a graphic. The mouse handlers drag it and pass the movement to its
 * modifier, which changes the graphic.
 */
public class DragHandle extends Rectangle {

    private static final double SIZE = 10;

    public enum DragHandleType {
        PRIMARY, SECONDARY
    }

    /**
     * The corner of the graphic a handle sits on; NONE for other handles.
     */
    public enum DragHandlePosition {
        NONE, UPPER_LEFT, UPPER_RIGHT, LOWER_RIGHT, LOWER_LEFT
    }

    /**
     * Changes the graphic when the handle is dragged by deltaX, deltaY.
     */
    @FunctionalInterface
    public interface Modifier {
        void accept(double deltaX, double deltaY, MouseEvent event);
    }

    private final Graphic graphic;
    private final Modifier modifier;
    private final DragHandlePosition position;

    DragHandle(Graphic graphic, ObservableNumberValue x, ObservableNumberValue y, Modifier modifier,
            DragHandlePosition position, DragHandleType type) {
        super(SIZE, SIZE);
        this.graphic = graphic;
        this.modifier = modifier;
        this.position = position;
        xProperty().bind(Bindings.createDoubleBinding(() -> x.doubleValue() - SIZE / 2, x));
        yProperty().bind(Bindings.createDoubleBinding(() -> y.doubleValue() - SIZE / 2, y));
        setFill(type == DragHandleType.PRIMARY ? Color.WHITE : Color.LIGHTGRAY);
        setStroke(Color.BLACK);
        setStrokeWidth(1);
    }

    public Graphic getGraphic() {
        return graphic;
    }

    public DragHandlePosition getPosition() {
        return position;
    }

    public Modifier getModifier() {
        return modifier;
    }
}
