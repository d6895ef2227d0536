/*
 * Default style values are constants of nested interfaces, one per kind of graphic. Interface
 * fields are implicitly public static final, so a class that implements an interface can use these
 * names unqualified. PenLineDefaults extends LineBaseDefaults, so implementing it also brings in
 * the base line style and end type. LinkedCirclesDefaults has a line style of its own and does not
 * extend the base.
 */
package com.renrerex.drawfx;

import com.renrerex.drawfx.graphics.BeamGraphic;
import com.renrerex.drawfx.graphics.LineGraphicBase.LineEndType;
import com.renrerex.drawfx.graphics.LineGraphicBase.LineStyle;
import com.renrerex.drawfx.graphics.LinkedCirclesGraphic;

import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

/**
 * The starting style of new graphics and presets; graphics implement the interface of their kind.
 */
public class Defaults {

    public interface GraphicDefaults {
        Color defaultFillColor = Color.WHITE;
        Color defaultStrokeColor = Color.BLACK;
        /**
         * Black at half opacity, with alpha 0.5.
         */
        Color defaultShadowColor = Color.rgb(0, 0, 0, 0.5);
        double defaultStrokeWidth = 2.0;
    }

    public interface BeamDefaults {
        Color defaultBeamColor = Color.WHITE;
        BeamGraphic.BeamType defaultBeamType = BeamGraphic.BeamType.SPOTLIGHT;
    }

    public interface TextDefaults {
        TextAlignment defaultTextAlignment = TextAlignment.LEFT;
        Color defaultTextColor = Color.BLACK;
        Color defaultTextBackgroundColor = Color.WHITE;
        Color defaultTextStrokeColor = Color.BLACK;
        /**
         * Built once, when the interface is first initialised, from Editor.DEFAULT_FONT_SIZE as it
         * is at that moment. Font.font(size) picks the default family.
         */
        Font defaultTextFont = Font.font(Editor.DEFAULT_FONT_SIZE);
    }

    public interface LineBaseDefaults {
        /**
         * Shared by every interface that extends LineBaseDefaults; within this file, only
         * PenLineDefaults does.
         */
        LineStyle defaultLineStyle = LineStyle.SIMPLE;
        LineEndType defaultLineEndType = LineEndType.ARROW;
    }

    public interface LineDefaults {
        Color defaultLineColor = Color.RED;
    }

    public interface CurvedLineDefaults {
        Color defaultCurvedLineColor = Color.RED;
    }

    /**
     * A pen line's colour comes from here, and its style and end type come from LineBaseDefaults.
     */
    public interface PenLineDefaults extends LineBaseDefaults {
        Color defaultPenLineColor = Color.RED;
    }

    public interface LinkedCirclesDefaults {
        Color defaultLinkedCirclesColor = Color.YELLOW;
        LineStyle defaultLinkedCirclesLineStyle = LineStyle.SIMPLE;
        /**
         * Linked circles appear one by one by default.
         */
        LinkedCirclesGraphic.AnimationType defaultLinkedCirclesAnimationType = LinkedCirclesGraphic.AnimationType.ONE_BY_ONE;
    }

    public interface ShapeDefaults {
        Color defaultShapeFillColor = Color.YELLOW;
        Color defaultShapeStrokeColor = Color.BLACK;
    }
}
