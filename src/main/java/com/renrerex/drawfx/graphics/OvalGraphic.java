/*
 * Draws an oval as a JavaFX Ellipse whose centre and radii are bound to the graphic's own
 * properties, so any change to those properties moves or resizes the shape. Presets come from the
 * editor's user preferences, and duplicate builds a copy shifted diagonally.
 */
package com.renrerex.drawfx.graphics;

import com.renrerex.drawfx.Editor;
import com.renrerex.drawfx.model.Preset.OvalPreset;
import com.renrerex.drawfx.toolbars.PresetView.OvalPresetView;

import javafx.collections.ObservableList;
import javafx.scene.shape.Ellipse;

public class OvalGraphic extends OvalGraphicBase<OvalGraphic, OvalPreset> {

    public OvalGraphic(Editor editor) {
        super(editor, Type.OVAL);

        Ellipse ellipse = new Ellipse();

        ellipse.centerXProperty().bind(centerXProperty());
        ellipse.centerYProperty().bind(centerYProperty());
        ellipse.radiusXProperty().bind(radiusXProperty());
        ellipse.radiusYProperty().bind(radiusYProperty());

        // With pick-on-bounds off, only the painted ellipse takes clicks, not its bounding
        // rectangle.
        ellipse.setPickOnBounds(false);

        applyShapeStyle(ellipse);

        getChildren().add(ellipse);

        initHandles();
    }
    
    @Override
    protected ObservableList<OvalPreset> getPresets() {
        return getEditor().getUserPreferences().getOvalPresets();
    }

    @Override
    protected OvalPresetView createPresetView(int index, OvalPreset preset) {
        return new OvalPresetView(index, preset);
    }

    @Override
    public Graphic duplicate() {
        OvalGraphic clone = new OvalGraphic(getEditor());

        copyPropertiesTo(clone);

        // The copy is shifted by 20 on both axes so it does not cover the original, e.g. a centre
        // of (100, 50) becomes (120, 70).
        clone.setCenterX(getCenterX() + 20);
        clone.setCenterY(getCenterY() + 20);

        clone.setRadiusX(getRadiusX());
        clone.setRadiusY(getRadiusY());

        return clone;
    }
}
