package com.renrerex.drawfx;

import com.renrerex.drawfx.graphics.Graphic;

/**
 * The editor's tools; the drawing tools each create one type of graphic.
 */
public enum Tool {
    MOVE(null),
    CLIP(null),
    ERASER(null),
    BEAM(Graphic.Type.BEAM),
    TEXT(Graphic.Type.TEXT),
    LINE(Graphic.Type.LINE),
    CURVED_LINE(Graphic.Type.CURVED_LINE),
    PEN_LINE(Graphic.Type.PEN_LINE),
    LINKED_CIRCLES(Graphic.Type.LINKED_CIRCLES),
    RECTANGLE(Graphic.Type.RECTANGLE),
    OVAL(Graphic.Type.OVAL),
    POLYGON(Graphic.Type.POLYGON);

    private final Graphic.Type type;

    Tool(Graphic.Type type) {
        this.type = type;
    }

    public boolean isCreatesObject() {
        return type != null;
    }

    /**
     * @return whether the graphic is of the type this tool creates
     */
    public boolean matches(Graphic graphic) {
        return graphic != null && type != null && graphic.getType() == type;
    }
}
