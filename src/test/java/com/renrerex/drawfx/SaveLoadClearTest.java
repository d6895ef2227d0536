/*
 * Round-trips a drawing through JSON and checks the clear-and-undo path. The first test builds
 * four graphics of different types, a background image and a clipped path. It saves them with
 * saveToJson, loads the string into a fresh Editor, and compares the graphics' order and types,
 * chosen properties, the image width and the clip paths. The second test puts the editor in a
 * Scene and calls clear. It then fires the default button of the confirmation dialog and checks
 * that one undo brings back both the graphic and the clip path.
 */
package com.renrerex.drawfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrerex.drawfx.command.AddGraphicCommand;
import com.renrerex.drawfx.graphics.Graphic;
import com.renrerex.drawfx.graphics.LinkedCirclesGraphic;
import com.renrerex.drawfx.graphics.OvalGraphic;
import com.renrerex.drawfx.graphics.PenLineGraphic;
import com.renrerex.drawfx.graphics.PolygonGraphic;

import java.util.List;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Point2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.util.Duration;
import org.junit.jupiter.api.Test;
import testsupport.Fx;

class SaveLoadClearTest {

    @Test
    void savesAndLoadsTheDrawingAsJson() {
        Fx.run(() -> {
            Editor editor = new Editor();
            editor.setImage(new WritableImage(40, 30));
            OvalGraphic oval = new OvalGraphic(editor);
            oval.setCenterX(12);
            oval.setRadiusX(7);
            oval.setFill(Color.RED);
            oval.setTime(Duration.seconds(2));
            PenLineGraphic pen = new PenLineGraphic(editor);
            pen.addPoint(1, 2);
            pen.addPoint(5, 6);
            pen.addPoint(9, 3);
            PolygonGraphic polygon = new PolygonGraphic(editor);
            // Angles 0, 2 and 4 radians give three vertices on a circle of radius 20 around (50,
            // 50), so the polygon starts with three vertex properties in each list.
            for (double angle = 0; angle < 6; angle += 2) {
                polygon.getXProperties().add(new SimpleDoubleProperty(50 + 20 * Math.cos(angle)));
                polygon.getYProperties().add(new SimpleDoubleProperty(50 + 20 * Math.sin(angle)));
            }
            polygon.setSides(5);
            // Vertex 0 is edited after the side count changes, so the round trip must keep both
            // the count of 5 and a hand-moved x of 33.
            polygon.getXProperties().get(0).set(33);
            LinkedCirclesGraphic circles = new LinkedCirclesGraphic(editor);
            circles.addPoint(10, 10);
            circles.addPoint(60, 40);
            // Gives each of the two circles its own radii; the second state's radiusY of 22 is
            // what the check after loading reads back.
            circles.applyEllipseStatesAfterLoading(List.of(new LinkedCirclesGraphic.EllipseState(11, 12),
                    new LinkedCirclesGraphic.EllipseState(21, 22)));
            // setAll fixes the order oval, pen, polygon, circles, which the type list after
            // loading must match exactly.
            editor.getGraphics().setAll(oval, pen, polygon, circles);
            editor.getGraphicsArea().getClippedPaths().add(List.of(new Point2D(1, 1), new Point2D(4, 2)));

            Editor loaded = new Editor();
            // The loaded editor shares nothing with the first one except the JSON string, so every
            // later check proves that value went through the text.
            loaded.loadFromJson(editor.saveToJson(true));

            assertEquals(List.of(Graphic.Type.OVAL, Graphic.Type.PEN_LINE, Graphic.Type.POLYGON, Graphic.Type.LINKED_CIRCLES),
                    loaded.getGraphics().stream().map(Graphic::getType).toList());
            OvalGraphic loadedOval = (OvalGraphic) loaded.getGraphics().get(0);
            assertEquals(12, loadedOval.getCenterX());
            assertEquals(7, loadedOval.getRadiusX());
            assertEquals(Color.RED, loadedOval.getFill());
            assertEquals(Duration.seconds(2), loadedOval.getTime());
            PenLineGraphic loadedPen = (PenLineGraphic) loaded.getGraphics().get(1);
            assertEquals(9, loadedPen.getPoints().get(2).getX());
            PolygonGraphic loadedPolygon = (PolygonGraphic) loaded.getGraphics().get(2);
            assertEquals(5, loadedPolygon.getSides());
            assertEquals(33, loadedPolygon.getXProperties().get(0).get());
            LinkedCirclesGraphic loadedCircles = (LinkedCirclesGraphic) loaded.getGraphics().get(3);
            assertEquals(22, loadedCircles.retrieveEllipseStatesForSaving().get(1).getRadiusY());
            // Width 40 comes from the WritableImage(40, 30) set on the first editor, so the image
            // travels in the JSON too.
            assertEquals(40, loaded.getImage().getWidth());
            assertEquals(List.of(List.of(new Point2D(1, 1), new Point2D(4, 2))), loaded.getGraphicsArea().getClippedPaths());
        });
    }

    @Test
    void clearsTheDrawingOnConfirmationAndUndoes() {
        Fx.run(() -> {
            Editor editor = new Editor();
            // lookupAll on the dialog's buttons needs CSS and skins applied, and applyCss and
            // layout do that only for a node inside a Scene.
            new Scene(editor, 800, 600);
            OvalGraphic oval = new OvalGraphic(editor);
            // Added through a command rather than straight to the list, so the graphic is on the
            // undo stack.
            editor.execute(new AddGraphicCommand("", oval));
            List<Point2D> clip = List.of(new Point2D(1, 1), new Point2D(4, 2));
            // The clip is added directly to the list; the undo at the end still restores it, so
            // clear's own undo step must capture the clip paths.
            editor.getGraphicsArea().getClippedPaths().add(clip);

            editor.clear();
            editor.applyCss();
            editor.layout();
            // The default button is the confirming one; firing it is what makes clear remove the
            // graphics and clips.
            editor.getDialogPane().lookupAll(".button").stream()
                    .filter(node -> ((Button) node).isDefaultButton()).findFirst().map(Button.class::cast)
                    .orElseThrow().fire();
            assertTrue(editor.getGraphics().isEmpty() && editor.getGraphicsArea().getClippedPaths().isEmpty());

            // A single undo restores both the graphic and the clip, so clear is recorded as one
            // step.
            editor.undo();
            assertEquals(List.of(oval), editor.getGraphics());
            assertEquals(List.of(clip), editor.getGraphicsArea().getClippedPaths());
        });
    }
}
