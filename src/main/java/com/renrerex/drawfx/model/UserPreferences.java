/*
 * Holds a drawing user's settings in one mutable object: nine observable lists of five presets
 * each, one for each tool kind that has presets, plus flag-and-time pairs for five kinds of
 * graphic and the starting radii of linked circles. getPreset picks a list by tool and returns one
 * preset from it. The list getters hand out the live lists, so edits made through them change
 * these settings directly. The remaining fields are plain values with getters and setters that
 * store what they are given, unchecked.
 */
package com.renrerex.drawfx.model;

import com.renrerex.drawfx.Tool;
import com.renrerex.drawfx.model.Preset.BeamPreset;
import com.renrerex.drawfx.model.Preset.CurvedLinePreset;
import com.renrerex.drawfx.model.Preset.LinePreset;
import com.renrerex.drawfx.model.Preset.LinkedCirclesPreset;
import com.renrerex.drawfx.model.Preset.OvalPreset;
import com.renrerex.drawfx.model.Preset.PenLinePreset;
import com.renrerex.drawfx.model.Preset.PolygonPreset;
import com.renrerex.drawfx.model.Preset.RectanglePreset;
import com.renrerex.drawfx.model.Preset.TextPreset;

import java.util.function.Supplier;
import java.util.stream.Stream;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The editor user's settings: five presets for each drawing tool, the in/out animation times of each kind of
 * graphic (in seconds) and the radii of new linked circles. The preset lists are (de)serialised apart from the
 * other fields, hence transient.
 */
public class UserPreferences {

    /**
     * How many presets presets() puts in each list, so getPreset's index runs from 0 to 4 on a
     * list that has not been resized.
     */
    private static final int PRESET_COUNT = 5;

    /**
     * Each list is made once per instance and, being final, is never replaced; only its elements
     * can change, so anyone holding a list keeps seeing the current presets. Being transient keeps
     * default Java serialisation from writing them.
     */
    private final transient ObservableList<BeamPreset> beamPresets = presets(BeamPreset::new);
    private final transient ObservableList<TextPreset> textPresets = presets(TextPreset::new);
    private final transient ObservableList<LinePreset> linePresets = presets(LinePreset::new);
    private final transient ObservableList<CurvedLinePreset> curvedLinePresets = presets(CurvedLinePreset::new);
    private final transient ObservableList<PenLinePreset> penLinePresets = presets(PenLinePreset::new);
    private final transient ObservableList<LinkedCirclesPreset> linkedCirclesPresets = presets(LinkedCirclesPreset::new);
    private final transient ObservableList<RectanglePreset> rectanglePresets = presets(RectanglePreset::new);
    private final transient ObservableList<OvalPreset> ovalPresets = presets(OvalPreset::new);
    private final transient ObservableList<PolygonPreset> polygonPresets = presets(PolygonPreset::new);

    /**
     * Each graphic kind gets a flag and a time for coming in, and another pair for going out; all
     * flags start true and all times at 0.5 seconds.
     */
    private boolean showSpotlightIn = true;
    private boolean showSpotlightOut = true;
    private double spotlightIn = 0.5;
    private double spotlightOut = 0.5;
    private boolean showLinesIn = true;
    private boolean showLinesOut = true;
    private double linesIn = 0.5;
    private double linesOut = 0.5;
    private boolean showLinkedCirclesIn = true;
    private boolean showLinkedCirclesOut = true;
    private double linkedCirclesIn = 0.5;
    private double linkedCirclesOut = 0.5;
    private boolean showShapesIn = true;
    private boolean showShapesOut = true;
    private double shapesIn = 0.5;
    private double shapesOut = 0.5;
    private boolean showTextBoxIn = true;
    private boolean showTextBoxOut = true;
    private double textBoxIn = 0.5;
    private double textBoxOut = 0.5;
    /**
     * Starting radii of new linked circles: 70 horizontally and 25 vertically, a wide, flat oval.
     */
    private double linkedCirclesRadiusX = 70;
    private double linkedCirclesRadiusY = 25;

    /**
     * Stream.generate calls the supplier once for each of the five elements, so with a constructor
     * reference each slot is its own object. toList's unmodifiable result is copied into a new
     * observable array list, which can be changed.
     */
    private static <T> ObservableList<T> presets(Supplier<T> supplier) {
        return FXCollections.observableArrayList(Stream.generate(supplier).limit(PRESET_COUNT).toList());
    }

    /**
     * @return the preset with the index (0 to 4) of the drawing tool, or null for a tool without presets
     */
    public Preset getPreset(Tool tool, int index) {
        // Switching on a null tool throws NullPointerException. A tool with a list returns
        // get(index), which throws IndexOutOfBoundsException outside 0 to size - 1, so
        // getPreset(Tool.OVAL, 2) gives the third oval preset. Any other tool gets null without
        // the index being checked.
        switch (tool) {
            case BEAM:
                return beamPresets.get(index);
            case TEXT:
                return textPresets.get(index);
            case LINE:
                return linePresets.get(index);
            case CURVED_LINE:
                return curvedLinePresets.get(index);
            case PEN_LINE:
                return penLinePresets.get(index);
            case LINKED_CIRCLES:
                return linkedCirclesPresets.get(index);
            case RECTANGLE:
                return rectanglePresets.get(index);
            case OVAL:
                return ovalPresets.get(index);
            case POLYGON:
                return polygonPresets.get(index);
            default:
                return null;
        }
    }

    /**
     * Returns the list itself, not a copy: getBeamPresets().set(0, other) makes
     * getPreset(Tool.BEAM, 0) return other.
     */
    public ObservableList<BeamPreset> getBeamPresets() {
        return beamPresets;
    }

    public ObservableList<TextPreset> getTextPresets() {
        return textPresets;
    }

    public ObservableList<LinePreset> getLinePresets() {
        return linePresets;
    }

    public ObservableList<CurvedLinePreset> getCurvedLinePresets() {
        return curvedLinePresets;
    }

    public ObservableList<PenLinePreset> getPenLinePresets() {
        return penLinePresets;
    }

    public ObservableList<LinkedCirclesPreset> getLinkedCirclesPresets() {
        return linkedCirclesPresets;
    }

    public ObservableList<RectanglePreset> getRectanglePresets() {
        return rectanglePresets;
    }

    public ObservableList<OvalPreset> getOvalPresets() {
        return ovalPresets;
    }

    public ObservableList<PolygonPreset> getPolygonPresets() {
        return polygonPresets;
    }

    /**
     * The spotlight pair is a flag and a time for coming in, then for going out; the other four
     * kinds repeat this pattern of accessors.
     */
    public boolean isShowSpotlightIn() {
        return showSpotlightIn;
    }

    public void setShowSpotlightIn(boolean showSpotlightIn) {
        this.showSpotlightIn = showSpotlightIn;
    }

    public boolean isShowSpotlightOut() {
        return showSpotlightOut;
    }

    public void setShowSpotlightOut(boolean showSpotlightOut) {
        this.showSpotlightOut = showSpotlightOut;
    }

    public double getSpotlightIn() {
        return spotlightIn;
    }

    /**
     * Times are stored as given, without a range check, so zero or negative values are kept.
     */
    public void setSpotlightIn(double spotlightIn) {
        this.spotlightIn = spotlightIn;
    }

    public double getSpotlightOut() {
        return spotlightOut;
    }

    public void setSpotlightOut(double spotlightOut) {
        this.spotlightOut = spotlightOut;
    }

    public boolean isShowLinesIn() {
        return showLinesIn;
    }

    public void setShowLinesIn(boolean showLinesIn) {
        this.showLinesIn = showLinesIn;
    }

    public boolean isShowLinesOut() {
        return showLinesOut;
    }

    public void setShowLinesOut(boolean showLinesOut) {
        this.showLinesOut = showLinesOut;
    }

    public double getLinesIn() {
        return linesIn;
    }

    public void setLinesIn(double linesIn) {
        this.linesIn = linesIn;
    }

    public double getLinesOut() {
        return linesOut;
    }

    public void setLinesOut(double linesOut) {
        this.linesOut = linesOut;
    }

    public boolean isShowLinkedCirclesIn() {
        return showLinkedCirclesIn;
    }

    public void setShowLinkedCirclesIn(boolean showLinkedCirclesIn) {
        this.showLinkedCirclesIn = showLinkedCirclesIn;
    }

    public boolean isShowLinkedCirclesOut() {
        return showLinkedCirclesOut;
    }

    public void setShowLinkedCirclesOut(boolean showLinkedCirclesOut) {
        this.showLinkedCirclesOut = showLinkedCirclesOut;
    }

    /**
     * In and out times are independent: setting one leaves the other and both flags unchanged.
     */
    public double getLinkedCirclesIn() {
        return linkedCirclesIn;
    }

    public void setLinkedCirclesIn(double linkedCirclesIn) {
        this.linkedCirclesIn = linkedCirclesIn;
    }

    public double getLinkedCirclesOut() {
        return linkedCirclesOut;
    }

    public void setLinkedCirclesOut(double linkedCirclesOut) {
        this.linkedCirclesOut = linkedCirclesOut;
    }

    public boolean isShowShapesIn() {
        return showShapesIn;
    }

    public void setShowShapesIn(boolean showShapesIn) {
        this.showShapesIn = showShapesIn;
    }

    public boolean isShowShapesOut() {
        return showShapesOut;
    }

    public void setShowShapesOut(boolean showShapesOut) {
        this.showShapesOut = showShapesOut;
    }

    public double getShapesIn() {
        return shapesIn;
    }

    public void setShapesIn(double shapesIn) {
        this.shapesIn = shapesIn;
    }

    public double getShapesOut() {
        return shapesOut;
    }

    public void setShapesOut(double shapesOut) {
        this.shapesOut = shapesOut;
    }

    /**
     * Text box flags and times follow the same in/out pattern as the spotlight's.
     */
    public boolean isShowTextBoxIn() {
        return showTextBoxIn;
    }

    public void setShowTextBoxIn(boolean showTextBoxIn) {
        this.showTextBoxIn = showTextBoxIn;
    }

    public boolean isShowTextBoxOut() {
        return showTextBoxOut;
    }

    public void setShowTextBoxOut(boolean showTextBoxOut) {
        this.showTextBoxOut = showTextBoxOut;
    }

    public double getTextBoxIn() {
        return textBoxIn;
    }

    public void setTextBoxIn(double textBoxIn) {
        this.textBoxIn = textBoxIn;
    }

    public double getTextBoxOut() {
        return textBoxOut;
    }

    public void setTextBoxOut(double textBoxOut) {
        this.textBoxOut = textBoxOut;
    }

    /**
     * Stored and returned unchanged; a radius of zero or less is kept as given.
     */
    public double getLinkedCirclesRadiusX() {
        return linkedCirclesRadiusX;
    }

    public void setLinkedCirclesRadiusX(double linkedCirclesRadiusX) {
        this.linkedCirclesRadiusX = linkedCirclesRadiusX;
    }

    public double getLinkedCirclesRadiusY() {
        return linkedCirclesRadiusY;
    }

    public void setLinkedCirclesRadiusY(double linkedCirclesRadiusY) {
        this.linkedCirclesRadiusY = linkedCirclesRadiusY;
    }
}
