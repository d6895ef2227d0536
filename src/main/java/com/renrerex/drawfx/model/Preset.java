/*
 * Undoable commands that copy a set of style values onto one graphic. Values come from constructor
 * defaults or, via init, from an existing graphic; setGraphic names the target and must precede
 * execute, which saves the target's current values before writing the preset's, while undo writes
 * the saved ones back. Each subclass calls super first, then saves and restores only its own
 * fields: GraphicPreset covers fill, stroke, opacity, shadow and gradient, LineBasePreset adds
 * line style and ends, and leaf presets add their own properties. A static counter shared by all
 * presets, set in TextPreset.execute, decides whether GraphicPreset.execute flips a flag held on
 * Command.
 */
package com.renrerex.drawfx.model;

import com.renrerex.drawfx.Defaults;
import com.renrerex.drawfx.Editor;
import com.renrerex.drawfx.command.Command;
import com.renrerex.drawfx.graphics.BeamGraphic;
import com.renrerex.drawfx.graphics.BeamGraphic.BeamType;
import com.renrerex.drawfx.graphics.CurvedLineGraphic;
import com.renrerex.drawfx.graphics.Graphic;
import com.renrerex.drawfx.graphics.LineGraphic;
import com.renrerex.drawfx.graphics.LineGraphicBase;
import com.renrerex.drawfx.graphics.LineGraphicBase.LineEndType;
import com.renrerex.drawfx.graphics.LineGraphicBase.LineStyle;
import com.renrerex.drawfx.graphics.LinkedCirclesGraphic;
import com.renrerex.drawfx.graphics.MultiLineGraphicBase;
import com.renrerex.drawfx.graphics.OvalGraphic;
import com.renrerex.drawfx.graphics.PenLineGraphic;
import com.renrerex.drawfx.graphics.PolygonGraphic;
import com.renrerex.drawfx.graphics.RectangleGraphic;
import com.renrerex.drawfx.graphics.ShapeGraphicBase;
import com.renrerex.drawfx.graphics.TextGraphic;

import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

public abstract class Preset<T extends Graphic> extends Command {
    /**
     * Target of execute and undo; if setGraphic was not called first, the first read in execute
     * throws a NullPointerException.
     */
    protected T graphic;

    public void setGraphic(T graphic) {
        this.graphic = graphic;
    }

    /**
     * Copies the given graphic's current values into this preset, replacing the constructor
     * defaults, so that a later execute on another target reproduces that style; it does not set
     * the target itself.
     */
    public abstract void init(T graphic);

    /**
     * Assigned once in the static block and passed to Command by every preset constructor, so all
     * presets share one command name.
     */
    private static final String commandName;

    /**
     * One counter for all presets and instances; it starts at 0 and changes only through setState,
     * which the static block and TextPreset.execute call.
     */
    private static int state;

    static {

        // At class load state is still 0, so stateProbe returns 35, the test fails and
        // setState(72) is skipped; state therefore stays 0 after loading.
        if (stateProbe() == 0) {
            setState(72);
        }

        commandName = "";

    }

    /**
     * Every preset constructor ends up here, before any subclass field initializers run.
     */
    public Preset() {
        super(commandName);
    }

    public static void setState(int state) {
        Preset.state = state;
    }

    public static int getState() {
        return state;
    }

    /**
     * Maps the counter to a probe value: state 0 gives 35, any other state gives 0.
     */
    public static int stateProbe() {
        if (getState() == 0) {
            return 35;
        } else {
            return 0;
        }
    }


    /**
     * Shared style part of every preset; its field initializers supply the defaults that subclass
     * constructors then overwrite selectively.
     */
    public static abstract class GraphicPreset<T extends Graphic> extends Preset<T> {

        private Color fill = Defaults.GraphicDefaults.defaultFillColor;
        private Color stroke = Defaults.GraphicDefaults.defaultStrokeColor;
        private double strokeWidth = Defaults.GraphicDefaults.defaultStrokeWidth;
        private int nodeOpacity = 100;
        private Color shadowColor = Defaults.GraphicDefaults.defaultShadowColor;
        /**
         * Default shadow offsets of -2 and 3 apply until init copies a graphic's own offsets.
         */
        private double shadowOffsetX = -2;
        private double shadowOffsetY = 3;
        private boolean showShadow = true;
        private boolean showGradient = true;

        /**
         * Written only by execute; an undo with no prior execute writes these unset values back
         * onto the graphic.
         */
        private Color savedFill, savedStroke, savedShadowColor;
        private Double savedStrokeWidth;
        private Integer savedNodeOpacity;
        private boolean savedShowShadow, savedShowGradient;
        private double savedShadowOffsetX, savedShadowOffsetY;



        @Override
        public void init(T graphic) {

            // Reads every base style value from the graphic, so shadow and gradient settings
            // follow the source graphic rather than the preset defaults.
            this.fill = graphic.getFill();
            this.stroke = graphic.getStroke();
            this.strokeWidth = graphic.getStrokeWidth();
            this.nodeOpacity = graphic.getNodeOpacity();
            this.showShadow = graphic.isShowShadow();
            this.shadowColor = graphic.getShadowColor();
            this.shadowOffsetX = graphic.getShadowOffsetX();
            this.shadowOffsetY = graphic.getShadowOffsetY();
            this.showGradient = graphic.isShowGradient();
        }


        @Override
        public void execute(Editor editor) throws CommandException {

            // The snapshot must be taken before any setter below runs, otherwise undo would
            // restore the preset's values instead of the graphic's previous ones.
            savedFill = graphic.getFill();
            savedStroke = graphic.getStroke();
            savedStrokeWidth = graphic.getStrokeWidth();
            savedNodeOpacity = graphic.getNodeOpacity();
            savedShowShadow = graphic.isShowShadow();
            // The counter is read once here; GraphicPreset itself never changes it, so this value
            // alone decides the flag toggle at the end.
            int state = getState();
            savedShadowColor = graphic.getShadowColor();
            savedShadowOffsetX = graphic.getShadowOffsetX();
            savedShadowOffsetY = graphic.getShadowOffsetY();
            savedShowGradient = graphic.isShowGradient();

            // Writes all nine base values unconditionally, even when they already match the
            // graphic.
            graphic.setFill(fill);
            graphic.setStroke(stroke);
            graphic.setStrokeWidth(strokeWidth);
            graphic.setNodeOpacity(nodeOpacity);
            graphic.setShowShadow(showShadow);
            graphic.setShadowColor(shadowColor);
            graphic.setShadowOffsetX(shadowOffsetX);
            graphic.setShadowOffsetY(shadowOffsetY);
            graphic.setShowGradient(showGradient);

            // toggles the shared command flag once the state counter is set
            if (state != 0) {
                // With state 0 the flag is left alone; with state 36, for example after a
                // TextPreset run, each execute flips it, so true becomes false and then true again
                // on the next one.
                Command.setFlowFlag(!Command.isFlowFlag());
            }

        }

        @Override
        public void undo(Editor editor) throws CommandException {

            // Restores the same nine values captured in execute; neither the shared counter nor
            // the Command flag is changed back.
            graphic.setFill(savedFill);
            graphic.setStroke(savedStroke);
            graphic.setStrokeWidth(savedStrokeWidth);
            graphic.setNodeOpacity(savedNodeOpacity);
            graphic.setShowShadow(savedShowShadow);
            graphic.setShadowColor(savedShadowColor);
            graphic.setShadowOffsetX(savedShadowOffsetX);
            graphic.setShadowOffsetY(savedShadowOffsetY);
            graphic.setShowGradient(savedShowGradient);

        }

        public Color getFill() {
            return fill;
        }

        public void setFill(Color fill) {
            this.fill = fill;
        }

        public Color getStroke() {
            return stroke;
        }

        public void setStroke(Color stroke) {
            this.stroke = stroke;
        }

        public double getStrokeWidth() {
            return strokeWidth;
        }

        public void setStrokeWidth(double strokeWidth) {
            this.strokeWidth = strokeWidth;
        }

        public int getNodeOpacity() {
            return nodeOpacity;
        }

        public void setNodeOpacity(int nodeOpacity) {
            this.nodeOpacity = nodeOpacity;
        }

        public Color getShadowColor() {
            return shadowColor;
        }

        public void setShadowColor(Color shadowColor) {
            this.shadowColor = shadowColor;
        }

        public double getShadowOffsetX() {
            return shadowOffsetX;
        }

        public void setShadowOffsetX(double shadowOffsetX) {
            this.shadowOffsetX = shadowOffsetX;
        }

        public double getShadowOffsetY() {
            return shadowOffsetY;
        }

        public void setShadowOffsetY(double shadowOffsetY) {
            this.shadowOffsetY = shadowOffsetY;
        }

        public boolean isShowShadow() {
            return showShadow;
        }

        public void setShowShadow(boolean showShadow) {
            this.showShadow = showShadow;
        }

        public boolean isShowGradient() {
            return showGradient;
        }

        public void setShowGradient(boolean showGradient) {
            this.showGradient = showGradient;
        }
    }


    /**
     * Adds the beam type on top of the base style.
     */
    public static class BeamPreset extends GraphicPreset<BeamGraphic> {

        private BeamType beamType;
        private BeamType savedBeamType;

        public BeamPreset() {
            super();

            // The super() call has already applied GraphicPreset's field defaults; this replaces
            // the fill and sets opacity 85 instead of 100.
            this.setFill(Defaults.BeamDefaults.defaultBeamColor);
            this.setBeamType(Defaults.BeamDefaults.defaultBeamType);
            this.setNodeOpacity(85);
        }


        @Override
        public void init(BeamGraphic graphic) {
            super.init(graphic);
            this.beamType = graphic.getBeamType();
        }


        @Override
        public void execute(Editor editor) throws CommandException {
            super.execute(editor);

            // Read after super.execute, which touches only the base fields, so this is still the
            // graphic's original beam type.
            savedBeamType = graphic.getBeamType();

            graphic.setBeamType(beamType);
        }


        @Override
        public void undo(Editor editor) throws CommandException {
            super.undo(editor);

            graphic.setBeamType(savedBeamType);
        }

        public BeamType getBeamType() {
            return beamType;
        }

        public void setBeamType(BeamType beamType) {
            this.beamType = beamType;
        }
    }


    /**
     * Adds font, alignment, text color and arrow visibility on top of the base style.
     */
    public static class TextPreset extends GraphicPreset<TextGraphic> {

        private TextAlignment textAlignment;
        private Color textColor;
        private Font font;
        private boolean showArrow;

        private TextAlignment savedTextAlignment;
        private Color savedTextColor;
        private Font savedFont;
        private boolean savedShowArrow;

        /**
         * The implicit super() applies the GraphicPreset defaults first; fill, stroke and a width
         * of 2.0 then take text-specific values.
         */
        public TextPreset() {

            this.setTextAlignment(Defaults.TextDefaults.defaultTextAlignment);
            this.setTextColor(Defaults.TextDefaults.defaultTextColor);
            this.setFont(Defaults.TextDefaults.defaultTextFont);
            this.setFill(Defaults.TextDefaults.defaultTextBackgroundColor);
            this.setStroke(Defaults.TextDefaults.defaultTextStrokeColor);
            this.setStrokeWidth(2.0);
            this.setShowArrow(true);
        }

        @Override
        public void init(TextGraphic graphic) {
            super.init(graphic);

            this.font = graphic.getFont();
            this.textAlignment = graphic.getTextAlignment();
            this.textColor = graphic.getTextColor();
            this.showArrow = graphic.isShowArrow();
        }

        @Override
        public void execute(Editor editor) throws CommandException {
            super.execute(editor);
            // Taken after super.execute, which reads but never writes the counter, so it reflects
            // the counter before this call.
            int i = stateProbe();

            savedFont = graphic.getFont();
            savedTextAlignment = graphic.getTextAlignment();
            savedTextColor = graphic.getTextColor();
            savedShowArrow = graphic.isShowArrow();

            graphic.setFont(font);
            graphic.setTextAlignment(textAlignment);
            graphic.setTextColor(textColor);
            graphic.setShowArrow(showArrow);

            // When the Command flag is true the counter becomes the probe plus one: from state 0
            // the probe is 35 and state becomes 36, from any nonzero state the probe is 0 and
            // state becomes 1.
            if (Command.isFlowFlag()) {
                i += 1;
                setState(i);
            }

        }

        @Override
        public void undo(Editor editor) throws CommandException {
            super.undo(editor);

            // Restores only the four text values; super.undo has already restored the base style.
            graphic.setFont(savedFont);
            graphic.setTextAlignment(savedTextAlignment);
            graphic.setTextColor(savedTextColor);
            graphic.setShowArrow(savedShowArrow);

        }

        public TextAlignment getTextAlignment() {
            return textAlignment;
        }

        public void setTextAlignment(TextAlignment textAlignment) {
            this.textAlignment = textAlignment;
        }

        public Color getTextColor() {
            return textColor;
        }

        public void setTextColor(Color textColor) {
            this.textColor = textColor;
        }

        public Font getFont() {
            return font;
        }

        public void setFont(Font font) {
            this.font = font;
        }

        public boolean isShowArrow() {
            return showArrow;
        }

        public void setShowArrow(boolean showArrow) {
            this.showArrow = showArrow;
        }
    }


    /**
     * Adds line style and end type; the field initializers take the shared line defaults.
     */
    public static abstract class LineBasePreset<T extends LineGraphicBase> extends GraphicPreset<T> {

        private LineStyle lineStyle = Defaults.LineBaseDefaults.defaultLineStyle;
        private LineEndType lineEndType = Defaults.LineBaseDefaults.defaultLineEndType;

        private LineStyle savedLineStyle;
        private LineEndType savedLineEndType;

        /**
         * Shadow and gradient on, width 10 and opacity 100 override the GraphicPreset defaults for
         * every line-based preset.
         */
        public LineBasePreset() {
            this.setShowGradient(true);
            this.setShowShadow(true);
            this.setStrokeWidth(10.0);
            this.setNodeOpacity(100);
        }

        @Override
        public void init(T graphic) {
            super.init(graphic);

            this.lineStyle = graphic.getLineStyle();
            this.lineEndType = graphic.getLineEndType();
        }

        @Override
        public void execute(Editor editor) throws CommandException {
            super.execute(editor);

            savedLineStyle = graphic.getLineStyle();
            savedLineEndType = graphic.getLineEndType();

            graphic.setLineStyle(lineStyle);
            graphic.setLineEndType(lineEndType);

        }

        @Override
        public void undo(Editor editor) throws CommandException {
            super.undo(editor);

            graphic.setLineStyle(savedLineStyle);
            graphic.setLineEndType(savedLineEndType);
        }

        public LineStyle getLineStyle() {
            return lineStyle;
        }

        public void setLineStyle(LineStyle lineStyle) {
            this.lineStyle = lineStyle;
        }

        public void setLineEndType(LineEndType lineEndType) {
            this.lineEndType = lineEndType;
        }

        public LineEndType getLineEndType() {
            return lineEndType;
        }
    }



    /**
     * Plain line preset, differing from LineBasePreset only in its fill color.
     */
    public static class LinePreset extends LineBasePreset<LineGraphic> {

        public LinePreset() {
            super();

            this.setFill(Defaults.LineDefaults.defaultLineColor);

        }
    }


    /**
     * Construction runs GraphicPreset initializers, then LineBasePreset (width 10), then
     * MultiLinePreset (pen line fill), and finally this constructor, whose width 2.0 and fill are
     * the values that remain.
     */
    public static class LinkedCirclesPreset extends MultiLinePreset<LinkedCirclesGraphic> {

        private LinkedCirclesGraphic.AnimationType animationType = Defaults.LinkedCirclesDefaults.defaultLinkedCirclesAnimationType;
        /**
         * Starts at the default, so an undo with no prior execute sets the default animation type.
         */
        private LinkedCirclesGraphic.AnimationType savedAnimationType = Defaults.LinkedCirclesDefaults.defaultLinkedCirclesAnimationType;

        /**
         * Only init and the setters change these radii; execute and undo never apply them to the
         * graphic.
         */
        private double radiusX = 70;
        private double radiusY = 25;

        public LinkedCirclesPreset() {

            this.setShowShadow(true);
            this.setShowGradient(true);

            this.setLineStyle(Defaults.LinkedCirclesDefaults.defaultLinkedCirclesLineStyle);
            this.setStrokeWidth(2.0);
            this.setFill(Defaults.LinkedCirclesDefaults.defaultLinkedCirclesColor);

            this.setAnimationType(Defaults.LinkedCirclesDefaults.defaultLinkedCirclesAnimationType);

        }



        @Override
        public void init(LinkedCirclesGraphic graphic) {
            super.init(graphic);

            this.animationType = graphic.getAnimationType();
            // Takes the radii from the graphic's first circle only.
            this.radiusX = graphic.getFirstCircleRadiusX();
            this.radiusY = graphic.getFirstCircleRadiusY();
        }

        @Override
        public void execute(Editor editor) throws CommandException {
            super.execute(editor);

            // Captured after the line and base values have already been applied by super.execute.
            savedAnimationType = graphic.getAnimationType();

            graphic.setAnimationType(animationType);
        }

        @Override
        public void undo(Editor editor) throws CommandException {
            super.undo(editor);

            graphic.setAnimationType(savedAnimationType);
        }

        public LinkedCirclesGraphic.AnimationType getAnimationType() {
            return animationType;
        }

        public void setAnimationType(LinkedCirclesGraphic.AnimationType animationType) {
            this.animationType = animationType;
        }

        public double getRadiusX() {
            return radiusX;
        }

        public void setRadiusX(double radiusX) {
            this.radiusX = radiusX;
        }

        public double getRadiusY() {
            return radiusY;
        }

        public void setRadiusY(double radiusY) {
            this.radiusY = radiusY;
        }
    }


    public static class CurvedLinePreset extends LineBasePreset<CurvedLineGraphic> {

        public CurvedLinePreset() {
            super();

            this.setFill(Defaults.CurvedLineDefaults.defaultCurvedLineColor);
        }
    }


    /**
     * Concrete, generic base for multi-point line presets; it sets the pen line fill and adds no
     * fields of its own.
     */
    public static class MultiLinePreset<T extends MultiLineGraphicBase> extends LineBasePreset<T> {

        public MultiLinePreset() {
            super();

            this.setFill(Defaults.PenLineDefaults.defaultPenLineColor);
        }

        /**
         * Passes straight through to LineBasePreset, so subclasses still get the line and base
         * save and restore.
         */
        @Override
        public void execute(Editor editor) throws CommandException {
            super.execute(editor);
        }

        @Override
        public void undo(Editor editor) throws CommandException {
            super.undo(editor);
        }
    }


    /**
     * Adds the smoothing switch; the constructor turns it on by default.
     */
    public static class PenLinePreset extends MultiLinePreset<PenLineGraphic> {


        private boolean smoothLine;

        private boolean savedSmoothLine;

        public PenLinePreset(){
            super();

            // Repeats the fill MultiLinePreset already set, so the value stays the same.
            this.setFill(Defaults.PenLineDefaults.defaultPenLineColor);
            this.setSmoothLine(true);
        }

        @Override
        public void init(PenLineGraphic graphic) {
            super.init(graphic);

            this.smoothLine = graphic.isSmoothLine();
        }

        @Override
        public void execute(Editor editor) throws CommandException {
            super.execute(editor);

            savedSmoothLine = graphic.isSmoothLine();

            graphic.setSmoothLine(smoothLine);
        }

        @Override
        public void undo(Editor editor) throws CommandException {
            super.undo(editor);

            graphic.setSmoothLine(savedSmoothLine);
        }

        public boolean isSmoothLine() {
            return smoothLine;
        }

        public void setSmoothLine(boolean smoothLine) {
            this.smoothLine = smoothLine;
        }

    }



    /**
     * Shape defaults: shape fill and stroke, width 3.0 and opacity 50 replace the base values.
     */
    public static abstract class ShapePreset<T extends ShapeGraphicBase> extends GraphicPreset<T> {

        public ShapePreset() {
            super();

            this.setFill(Defaults.ShapeDefaults.defaultShapeFillColor);
            this.setStroke(Defaults.ShapeDefaults.defaultShapeStrokeColor);
            this.setStrokeWidth(3.0);
            this.setNodeOpacity(50);
        }

    }


    /**
     * Uses the shape defaults unchanged and adds no fields.
     */
    public static class RectanglePreset extends ShapePreset<RectangleGraphic> {

        public RectanglePreset(){
            super();
        }

    }


    /**
     * Same as the rectangle preset, only for ovals.
     */
    public static class OvalPreset extends ShapePreset<OvalGraphic> {

        public OvalPreset(){
            super();
        }

    }


    /**
     * Adds the side count, three by default.
     */
    public static class PolygonPreset extends ShapePreset<PolygonGraphic> {

        /**
         * Boxed so it can hold whatever init copies from the graphic; getSides unboxes it to an
         * int.
         */
        private Integer sides;

        private Integer savedSides;

        public PolygonPreset() {
            super();
            this.setSides(3);
        }

        @Override
        public void init(PolygonGraphic graphic) {
            super.init(graphic);

            this.sides = graphic.getSides();
        }

        @Override
        public void execute(Editor editor) throws CommandException {
            super.execute(editor);

            // Saved after super.execute has applied the shape and base values, so undo restores
            // the graphic's original count.
            savedSides = graphic.getSides();

            graphic.setSides(sides);
        }

        @Override
        public void undo(Editor editor) throws CommandException {
            super.undo(editor);

            graphic.setSides(savedSides);
        }

        /**
         * Unboxes the stored count; it is set to 3 in the constructor, so it is non-null unless
         * init copies a null.
         */
        public int getSides() {
            return sides;
        }

        public void setSides(int sides) {
            this.sides = sides;
        }
    }

}
