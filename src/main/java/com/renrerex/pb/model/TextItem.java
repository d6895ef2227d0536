/*
 * Holds the state of a text overlay item as JavaFX properties, filled from a JsonItem when built
 * and written back to one by toJson. The constructor reads each JSON field, using a default where
 * it is null, and toJson writes every field back. A value saved and loaded again therefore keeps
 * the box, font and colours it had. The getters, setters and property accessors all work on the
 * fields, so bindings and direct calls see the same state.
 */
package com.renrerex.pb.model;

import com.lorrivia.fxapps.svaplayer.pb.json.ItemType;
import com.lorrivia.fxapps.svaplayer.pb.json.JsonItem;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

/**
 * A text shown over the frame in a box at x, y (width by height, in the 960 by 540 frame), with its font, colours,
 * border and background (JSON: tx ta fn fs fz rgba_t rgba_bo bw ebc rgba_ba efc br pad x y w h).
 */
public class TextItem extends Item {

    /**
     * Empty rather than null by default, so a text item whose JSON has no text still shows an
     * empty string.
     */
    private final StringProperty text = new SimpleStringProperty(this, "text", "");
    /**
     * Stays CENTER unless the JSON names another alignment.
     */
    private final ObjectProperty<TextAlignment> textAlignment = new SimpleObjectProperty<>(this, "textAlignment", TextAlignment.CENTER);
    /**
     * Set by the constructor from family, weight, posture and size together, so it is never left
     * at its own null default after construction.
     */
    private final ObjectProperty<Font> font = new SimpleObjectProperty<>(this, "font");
    private final ObjectProperty<Color> textColor = new SimpleObjectProperty<>(this, "textColor");
    private final ObjectProperty<Color> borderColor = new SimpleObjectProperty<>(this, "borderColor");
    private final DoubleProperty borderWidth = new TextItemPositiveDoubleProperty(this, this, "borderWidth");
    private final BooleanProperty enableBorderColor = new SimpleBooleanProperty(this, "enableBorderColor");
    private final BooleanProperty enableBackgroundColor = new SimpleBooleanProperty(this, "enableBackgroundColor");
    private final ObjectProperty<Color> backgroundColor = new SimpleObjectProperty<>(this, "backgroundColor");
    private final DoubleProperty backgroundRadius = new TextItemPositiveDoubleProperty(this, this, "backgroundRadius");
    private final DoubleProperty padding = new TextItemPositiveDoubleProperty(this, this, "padding");
    private final DoubleProperty x = new TextItemClampedDoubleProperty(this, this, "x");
    private final DoubleProperty y = new TextItemClampedDoubleProperty(this, this, "y");
    private final DoubleProperty width = new TextItemPositiveDoubleProperty(this, this, "width");
    private final DoubleProperty height = new TextItemPositiveDoubleProperty(this, this, "height");

    /**
     * Builds a new text item from fresh Text JSON; each field that JSON leaves null gets the
     * constructor's default.
     */
    public TextItem(Track track) {
        this(track, newJson(ItemType.Text));
    }

    /**
     * The base class reads the shared item fields first; each line after that sets one property,
     * from the JSON value or a fixed default.
     */
    TextItem(Track track, JsonItem json) {
        super(track, json);
        if (json.text != null) {
            text.set(json.text);
        }
        if (json.textAlignment != null) {
            // valueOf needs the exact enum name (as toJson writes it with name()); any other
            // string throws IllegalArgumentException and the item is not built.
            textAlignment.set(TextAlignment.valueOf(json.textAlignment));
        }
        // A null style is treated as an empty string, so the contains checks below never see null.
        String style = json.fontStyle == null ? "" : json.fontStyle;
        // Weight and posture come from substrings of the style: "Bold Italic" gives BOLD and
        // ITALIC, "Bold" gives BOLD and REGULAR, and an empty style gives NORMAL and REGULAR. A
        // missing family falls back to the platform default font's family, and a missing size to
        // 36.
        font.set(Font.font(json.fontName != null ? json.fontName : Font.getDefault().getFamily(),
                style.contains("Bold") ? FontWeight.BOLD : FontWeight.NORMAL,
                style.contains("Italic") ? FontPosture.ITALIC : FontPosture.REGULAR,
                json.fontSize != null ? json.fontSize : 36));
        textColor.set(ColorItem.toColor(json.rgbaText, Color.WHITE));
        borderColor.set(ColorItem.toColor(json.rgbaBorder, Color.BLACK));
        borderWidth.set(json.borderWidth != null ? json.borderWidth : 1);
        // The border colour is off unless the JSON turns it on: null and false both give false.
        enableBorderColor.set(json.enableBorderColor != null && json.enableBorderColor);
        // The opposite default to the border: null and true both give true, and only an explicit
        // false turns the background off.
        enableBackgroundColor.set(json.enableBackgroundColor == null || json.enableBackgroundColor);
        // The default background is black at half opacity.
        backgroundColor.set(ColorItem.toColor(json.rgbaBackground, Color.color(0, 0, 0, 0.5)));
        backgroundRadius.set(json.backgroundRadius != null ? json.backgroundRadius : 0);
        padding.set(json.padding != null ? json.padding : 10);
        // The default box runs from x 80 to 880 and from y 400 to 500. It spans 800 of the frame's
        // 960 width, starting 80 from its left edge, and ends 40 above its 540 bottom.
        x.set(json.xCoordinate != null ? json.xCoordinate : 80);
        y.set(json.yCoordinate != null ? json.yCoordinate : 400);
        width.set(json.width != null ? json.width : 800);
        height.set(json.height != null ? json.height : 100);
    }

    @Override
    public JsonItem toJson() {
        // Starts from the base item's JSON and adds the text fields. Each field is written, even
        // when it equals a default, so reloading never relies on those defaults.
        JsonItem ret = super.toJson();
        ret.text = getText();
        // The enum's name is written so the constructor's valueOf can read it back.
        ret.textAlignment = getTextAlignment().name();
        ret.fontName = getFont().getFamily();
        // The font's own style string is stored, and the constructor reads Bold and Italic back
        // out of it by substring.
        ret.fontStyle = getFont().getStyle();
        // The size is read back as fontSize, replacing the default of 36 on the next load.
        ret.fontSize = getFont().getSize();
        ret.rgbaText = ColorItem.toRgba(getTextColor());
        ret.rgbaBorder = ColorItem.toRgba(getBorderColor());
        ret.borderWidth = getBorderWidth();
        ret.enableBorderColor = isEnableBorderColor();
        ret.enableBackgroundColor = isEnableBackgroundColor();
        ret.rgbaBackground = ColorItem.toRgba(getBackgroundColor());
        ret.backgroundRadius = getBackgroundRadius();
        ret.padding = getPadding();
        ret.xCoordinate = getX();
        ret.yCoordinate = getY();
        ret.width = getWidth();
        ret.height = getHeight();
        return ret;
    }

    public StringProperty textProperty() {
        return text;
    }

    public String getText() {
        return text.get();
    }

    public void setText(String value) {
        text.set(value);
    }

    public ObjectProperty<TextAlignment> textAlignmentProperty() {
        return textAlignment;
    }

    public TextAlignment getTextAlignment() {
        return textAlignment.get();
    }

    public void setTextAlignment(TextAlignment value) {
        textAlignment.set(value);
    }

    public ObjectProperty<Font> fontProperty() {
        return font;
    }

    public Font getFont() {
        return font.get();
    }

    /**
     * The constructor always sets a font, and toJson reads its family, style and size.
     */
    public void setFont(Font value) {
        font.set(value);
    }

    public ObjectProperty<Color> textColorProperty() {
        return textColor;
    }

    public Color getTextColor() {
        return textColor.get();
    }

    public void setTextColor(Color value) {
        textColor.set(value);
    }

    public ObjectProperty<Color> borderColorProperty() {
        return borderColor;
    }

    public Color getBorderColor() {
        return borderColor.get();
    }

    public void setBorderColor(Color value) {
        borderColor.set(value);
    }

    public DoubleProperty borderWidthProperty() {
        return borderWidth;
    }

    public double getBorderWidth() {
        return borderWidth.get();
    }

    public void setBorderWidth(double value) {
        borderWidth.set(value);
    }

    public BooleanProperty enableBorderColorProperty() {
        return enableBorderColor;
    }

    public boolean isEnableBorderColor() {
        return enableBorderColor.get();
    }

    public void setEnableBorderColor(boolean value) {
        enableBorderColor.set(value);
    }

    public BooleanProperty enableBackgroundColorProperty() {
        return enableBackgroundColor;
    }

    public boolean isEnableBackgroundColor() {
        return enableBackgroundColor.get();
    }

    public void setEnableBackgroundColor(boolean value) {
        enableBackgroundColor.set(value);
    }

    public ObjectProperty<Color> backgroundColorProperty() {
        return backgroundColor;
    }

    public Color getBackgroundColor() {
        return backgroundColor.get();
    }

    public void setBackgroundColor(Color value) {
        backgroundColor.set(value);
    }

    public DoubleProperty backgroundRadiusProperty() {
        return backgroundRadius;
    }

    public double getBackgroundRadius() {
        return backgroundRadius.get();
    }

    public void setBackgroundRadius(double value) {
        backgroundRadius.set(value);
    }

    public DoubleProperty paddingProperty() {
        return padding;
    }

    public double getPadding() {
        return padding.get();
    }

    public void setPadding(double value) {
        padding.set(value);
    }

    public DoubleProperty xProperty() {
        return x;
    }

    public double getX() {
        return x.get();
    }

    public void setX(double value) {
        x.set(value);
    }

    public DoubleProperty yProperty() {
        return y;
    }

    public double getY() {
        return y.get();
    }

    public void setY(double value) {
        y.set(value);
    }

    public DoubleProperty widthProperty() {
        return width;
    }

    public double getWidth() {
        return width.get();
    }

    public void setWidth(double value) {
        width.set(value);
    }

    public DoubleProperty heightProperty() {
        return height;
    }

    public double getHeight() {
        return height.get();
    }

    public void setHeight(double value) {
        height.set(value);
    }
}
