/*
 * Creates polygon graphics for the polygon tool and computes their vertices on the ellipse
 * inscribed in a box, both for the default placement on a press and when a lasso box resizes the
 * polygon.
 */
package com.renrerex.drawfx.handlers;

import com.renrerex.drawfx.GraphicsArea;
import com.renrerex.drawfx.graphics.Graphic;
import com.renrerex.drawfx.graphics.PolygonGraphic;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.input.MouseEvent;

public class PolygonHandler extends ShapeHandler<PolygonGraphic> {
    public PolygonHandler(GraphicsArea graphicsArea) {
        super(graphicsArea);
    }

    @Override
    protected void applyLasso(double x, double y, double width, double height) {
        updateVertices(currentGraphic, x, y, width, height);
    }

    @Override
    protected boolean matchesGraphic(Graphic clickedGraphic) {
        return clickedGraphic instanceof PolygonGraphic;
    }

    @Override
    protected PolygonGraphic createGraphic(MouseEvent event) {
        final PolygonGraphic prototypeGraphic = (PolygonGraphic) editor.getNewGraphic();
        editor.setNewGraphic(new PolygonGraphic(editor));
        double scale = editor.getGraphicsArea().getGraphicScale();

        // The default box is 100 units times the graphic scale; at scale 1 it is centered on the
        // click.
        updateVertices(prototypeGraphic, event.getX() - 50, event.getY() - 50, 100 * scale, 100 * scale);
        applyAnimationSettings(prototypeGraphic);
        return prototypeGraphic;
    }

    /**
     * Rebuilds both vertex lists from the box and the graphic's side count, replacing any previous
     * vertices.
     */
    private void updateVertices(PolygonGraphic prototypeGraphic, double x, double y, double width, double height) {
        int[] controlState = MouseHandler.getControlState();
        int sides = prototypeGraphic.getSides();

        // Vertices are spaced evenly by angle: six sides give a 60-degree step. With zero sides
        // the loop does not run and the lists stay empty.
        double angleStep = 360d / sides;

        // replace existing vertices
        prototypeGraphic.getXProperties().clear();
        prototypeGraphic.getYProperties().clear();

        for (int i = 0; i < sides; i++) {
            // offset by 180 degrees so the first vertex lies straight above the center
            double angle = i * angleStep + 180;
            // Vertices lie on the ellipse inscribed in the box. For box (0, 0, 100, 100) the first
            // vertex is (50, 0).
            double vertexX = x + width / 2 + width / 2 * Math.sin(Math.toRadians(angle));
            double vertexY = y + height / 2 + height / 2 * Math.cos(Math.toRadians(angle));
            // Each vertex adds one property to each list, so the X and Y lists stay index-aligned.
            prototypeGraphic.getXProperties().add(new SimpleDoubleProperty(vertexX));
            prototypeGraphic.getYProperties().add(new SimpleDoubleProperty(vertexY));
            if (controlState == null) {
                break;
            }
        }
    }
}
