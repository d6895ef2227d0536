/*
 * Draws a spotlight as two child shapes tied to the oval's center and radius properties. The first
 * is an ellipse whose fill follows the graphic's fill and gradient flag. The second is a polygon
 * beam behind it, shown only for the BEAM type. Listeners rebuild the polygon's points whenever
 * the center or horizontal radius changes, and the beam type is registered with the editor for
 * undo and redo.
 */
package com.renrerex.drawfx.graphics;

import com.renrerex.drawfx.Defaults.BeamDefaults;
import com.renrerex.drawfx.Editor;
import com.renrerex.drawfx.model.Preset.BeamPreset;
import com.renrerex.drawfx.toolbars.PresetView;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Polygon;

/**
 * A spotlight: a lit ellipse on the ground, with a beam of light falling onto it from the top of
 * the area for the BEAM type.
 */
public class BeamGraphic extends OvalGraphicBase<BeamGraphic, BeamPreset> implements BeamDefaults {

    public enum BeamType {
        SPOTLIGHT, BEAM
    }

    private final ObjectProperty<BeamType> beamType = new SimpleObjectProperty<>(this, "beamType", defaultBeamType);

    public BeamGraphic(Editor editor) {
        super(editor, Type.BEAM);
        setFill(defaultBeamColor);

        Ellipse ellipse = new Ellipse();
        ellipse.centerXProperty().bind(centerXProperty());
        ellipse.centerYProperty().bind(centerYProperty());
        ellipse.radiusXProperty().bind(radiusXProperty());
        ellipse.radiusYProperty().bind(radiusYProperty());
        // With the gradient on, the fill fades from the full colour in the middle to the same
        // colour at a fifth of its opacity at the rim. The proportional flag makes center 0.5, 0.5
        // and radius 0.5 relative to the ellipse's bounds.
        ellipse.fillProperty().bind(Bindings.createObjectBinding(() -> !isShowGradient() ? getFill()
                : new RadialGradient(0, 0, 0.5, 0.5, 0.5, true, CycleMethod.NO_CYCLE,
                        new Stop(0, getFill()), new Stop(1, getFill().deriveColor(0, 1, 1, 0.2))),
                fillProperty(), showGradientProperty()));
        ellipse.strokeProperty().bind(fillProperty());
        // Only the painted ellipse picks up mouse events, not the empty corners of its bounding
        // box.
        ellipse.setPickOnBounds(false);
        applyShapeStyle(ellipse);

        // the beam narrows towards the top of the area and fades out there
        Polygon beam = new Polygon();
        // The top edge lies on y = 0 and is a third of the diameter wide. With center x 100 and
        // radius x 60 it spans 80 to 120 at the top and 40 to 160 at the center's y.
        Runnable updateBeam = () -> beam.getPoints().setAll(
                getCenterX() - getRadiusX() / 3, 0d, getCenterX() + getRadiusX() / 3, 0d,
                getCenterX() + getRadiusX(), getCenterY(), getCenterX() - getRadiusX(), getCenterY());
        // The vertical radius is not watched since no point of the polygon uses it.
        for (var property : new javafx.beans.Observable[] {centerXProperty(), centerYProperty(), radiusXProperty()}) {
            property.addListener(o -> updateBeam.run());
        }
        // Sets the first points, since the listeners only run on later changes.
        updateBeam.run();
        // Vertical gradient over the polygon's own bounds, from clear at the top to the fill at
        // half its opacity at the bottom.
        beam.fillProperty().bind(Bindings.createObjectBinding(() -> new LinearGradient(0, 0, 0, 1, true, CycleMethod.NO_CYCLE,
                new Stop(0, Color.TRANSPARENT), new Stop(1, getFill().deriveColor(0, 1, 1, 0.5))), fillProperty()));
        beam.visibleProperty().bind(beamType.isEqualTo(BeamType.BEAM));
        // Clicks pass through the beam to whatever lies below it.
        beam.setMouseTransparent(true);
        registerNode(beam);

        // The beam is added first so the ellipse draws over its lower edge.
        getChildren().addAll(beam, ellipse);
        initHandles();

        getEditor().registerPropertyForUndoRedo(beamType);
    }

    @Override
    public Graphic duplicate() {
        BeamGraphic clone = new BeamGraphic(getEditor());
        copyPropertiesTo(clone);
        clone.setBeamType(getBeamType());
        // The copy is offset by 20 in each direction so it does not hide the original.
        clone.setCenterX(getCenterX() + 20);
        clone.setCenterY(getCenterY() + 20);
        clone.setRadiusX(getRadiusX());
        clone.setRadiusY(getRadiusY());
        return clone;
    }

    @Override
    protected ObservableList<BeamPreset> getPresets() {
        return getEditor().getUserPreferences().getBeamPresets();
    }

    @Override
    protected PresetView createPresetView(int index, BeamPreset preset) {
        return new PresetView.BeamPresetView(index, preset);
    }

    public BeamType getBeamType() {
        return beamType.get();
    }

    public ObjectProperty<BeamType> beamTypeProperty() {
        return beamType;
    }

    public void setBeamType(BeamType beamType) {
        this.beamType.set(beamType);
    }
}
