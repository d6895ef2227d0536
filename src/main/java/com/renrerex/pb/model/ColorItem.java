package com.renrerex.pb.model;

import com.lorrivia.fxapps.svaplayer.pb.json.ItemType;
import com.lorrivia.fxapps.svaplayer.pb.json.JsonItem;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.paint.Color;

/**
 * A plain colour filling the frame (JSON: rgba).
 */
public class ColorItem extends Item {

    private final ObjectProperty<Color> color = new SimpleObjectProperty<>(this, "color");

    public ColorItem(Track track) {
        this(track, newJson(ItemType.Color));
    }

    ColorItem(Track track, JsonItem json) {
        super(track, json);
        color.set(toColor(json.rgba, Color.BLACK));
    }

    @Override
    public JsonItem toJson() {
        JsonItem ret = super.toJson();
        ret.rgba = toRgba(getColor());
        return ret;
    }

    static Color toColor(double[] rgba, Color defaultColor) {
        return rgba == null || rgba.length < 4 ? defaultColor : new Color(rgba[0], rgba[1], rgba[2], rgba[3]);
    }

    static double[] toRgba(Color color) {
        return color == null ? null : new double[] {color.getRed(), color.getGreen(), color.getBlue(), color.getOpacity()};
    }

    public ObjectProperty<Color> colorProperty() {
        return color;
    }

    public Color getColor() {
        return color.get();
    }

    public void setColor(Color value) {
        color.set(value);
    }
}
