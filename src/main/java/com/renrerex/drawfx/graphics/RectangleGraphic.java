/*
 * Keeps a rectangle as x, y, width and height properties that the drawn Rectangle node is bound
 * to, all registered for undo. Four corner handles resize it; their positions are bindings on the
 * same properties, and each drag changes only the edges on the dragged side. Moving shifts the
 * corner without touching the size. Duplicating copies the shared properties and the size and
 * offsets the copy by 20.
 */
package com.renrerex.drawfx.graphics;

import com.renrerex.drawfx.Editor;
import com.renrerex.drawfx.model.Preset.RectanglePreset;
import com.renrerex.drawfx.toolbars.PresetView;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.ObservableList;
import javafx.scene.Cursor;
import javafx.scene.shape.Rectangle;

/**
 * A rectangle given by its upper-left corner and size; width and height stay at least 10.
 */
public class RectangleGraphic extends ShapeGraphicBase<RectangleGraphic, RectanglePreset> {

    private final DoubleProperty x = new SimpleDoubleProperty(this, "x");
    private final DoubleProperty y = new SimpleDoubleProperty(this, "y");
    private final DoubleProperty width = new RectangleMinValueProperty(this, this, "width", 100);
    private final DoubleProperty height = new RectangleMinSizeProperty(this, this, "height", 100);

    public RectangleGraphic(Editor editor) {
        super(editor, Type.RECTANGLE);

        Rectangle rectangle = new Rectangle();
        // Bound rather than copied, so every setter on this graphic updates the node at once.
        rectangle.xProperty().bind(x);
        rectangle.yProperty().bind(y);
        rectangle.widthProperty().bind(width);
        rectangle.heightProperty().bind(height);
        rectangle.setPickOnBounds(false);
        applyShapeStyle(rectangle);
        getChildren().add(rectangle);

        // Dragging the upper-left corner moves x and y and shrinks the size by the same amount,
        // keeping the right and bottom edges fixed: with x 0 and width 100, a drag of 5 gives x 5
        // and width 95, so the right edge stays at 100.
        createResizeHandle(x, y, (dx, dy, e) -> {
            setX(getX() + dx);
            setY(getY() + dy);
            setWidth(getWidth() - dx);
            setHeight(getHeight() - dy);
        }, DragHandle.DragHandlePosition.UPPER_LEFT, DragHandle.DragHandleType.PRIMARY).setCursor(Cursor.NW_RESIZE);
        // This handle sits at x + width; its drag leaves x alone, grows the width by dx and, like
        // the upper-left one, moves the top while the bottom edge stays.
        createResizeHandle(x.add(width), y, (dx, dy, e) -> {
            setY(getY() + dy);
            setWidth(getWidth() + dx);
            setHeight(getHeight() - dy);
        }, DragHandle.DragHandlePosition.UPPER_RIGHT, DragHandle.DragHandleType.PRIMARY).setCursor(Cursor.NE_RESIZE);
        createResizeHandle(x.add(width), y.add(height), (dx, dy, e) -> {
            setWidth(getWidth() + dx);
            setHeight(getHeight() + dy);
        }, DragHandle.DragHandlePosition.LOWER_RIGHT, DragHandle.DragHandleType.PRIMARY).setCursor(Cursor.SE_RESIZE);
        // The left and bottom edges move here, while the right edge (x + width) and the top stay.
        createResizeHandle(x, y.add(height), (dx, dy, e) -> {
            setX(getX() + dx);
            setWidth(getWidth() - dx);
            setHeight(getHeight() + dy);
        }, DragHandle.DragHandlePosition.LOWER_LEFT, DragHandle.DragHandleType.PRIMARY).setCursor(Cursor.SW_RESIZE);

        registerUndoable();
    }

    @Override
    protected void registerUndoable() {
        super.registerUndoable();
        getEditor().registerPropertyForUndoRedo(x);
        getEditor().registerPropertyForUndoRedo(y);
        getEditor().registerPropertyForUndoRedo(width);
        getEditor().registerPropertyForUndoRedo(height);
    }

    @Override
    public void move(double deltaX, double deltaY, double areaWidth, double areaHeight) {
        // Only the corner moves; width and height are unchanged.
        setX(getX() + deltaX);
        setY(getY() + deltaY);
    }

    @Override
    public Graphic duplicate() {
        RectangleGraphic clone = new RectangleGraphic(getEditor());
        copyPropertiesTo(clone);
        clone.setX(getX() + 20);
        clone.setY(getY() + 20);
        // Size is set on the clone explicitly, next to the 20-unit offset of its corner.
        clone.setWidth(getWidth());
        clone.setHeight(getHeight());
        return clone;
    }

    @Override
    protected ObservableList<RectanglePreset> getPresets() {
        return getEditor().getUserPreferences().getRectanglePresets();
    }

    @Override
    protected PresetView createPresetView(int index, RectanglePreset preset) {
        return new PresetView.RectanglePresetView(index, preset);
    }

    public double getX() {
        return x.get();
    }

    public DoubleProperty xProperty() {
        return x;
    }

    public void setX(double x) {
        this.x.set(x);
    }

    public double getY() {
        return y.get();
    }

    public DoubleProperty yProperty() {
        return y;
    }

    public void setY(double y) {
        this.y.set(y);
    }

    public double getWidth() {
        return width.get();
    }

    public DoubleProperty widthProperty() {
        return width;
    }

    public void setWidth(double width) {
        this.width.set(width);
    }

    public double getHeight() {
        return height.get();
    }

    public DoubleProperty heightProperty() {
        return height;
    }

    public void setHeight(double height) {
        this.height.set(height);
    }
}
