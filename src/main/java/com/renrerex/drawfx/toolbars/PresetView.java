/*
 * Makes the small buttons that show and apply a tool's presets. Each subclass picks the tool, a
 * sample shape and whether that shape is drawn as a line. The shared constructor labels the
 * button, colours and sizes the sample from the preset, and wires pressing to a PresetEvent
 * carrying the tool and the preset.
 */
package com.renrerex.drawfx.toolbars;

import com.renrerex.drawfx.PresetEvent;
import com.renrerex.drawfx.Tool;
import com.renrerex.drawfx.model.Preset;

import javafx.scene.control.Button;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.QuadCurve;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;

/**
 * A button for one of a tool's five presets: its number and a small sample in the preset's colours. Pressing it
 * applies the preset (a {@link PresetEvent} that the editor turns into an undoable command).
 */
public class PresetView extends Button {

  protected PresetView(int index, Preset.GraphicPreset<?> preset, Tool tool, Shape sample, boolean line) {
    // The label counts from one: index 0 shows "1", index 4 shows "5".
    super(String.valueOf(index + 1), sample);
    if (line) {
      // A line sample has only a stroke, so the preset's fill colour becomes its stroke, at a
      // fixed width of 3.
      sample.setStroke(preset.getFill());
      sample.setStrokeWidth(3);
    } else {
      sample.setFill(preset.getFill());
      sample.setStroke(preset.getStroke());
      // Stroke width is capped at 2: a preset width of 5 gives 2, and one of 1 stays 1.
      sample.setStrokeWidth(Math.min(2, preset.getStrokeWidth()));
    }
    // Opacity on 0 to 100 becomes 0 to 1 with a floor of 0.3, so preset 50 gives 0.5 and preset 10
    // gives 0.3 instead of 0.1.
    sample.setOpacity(Math.max(0.3, preset.getNodeOpacity() / 100.0));
    setFocusTraversable(false);
    // The event is fired on the button itself, so it travels the usual JavaFX dispatch chain from
    // here.
    setOnAction(event -> fireEvent(new PresetEvent(tool, preset)));
  }

  public static class BeamPresetView extends PresetView {
    public BeamPresetView(int index, Preset.BeamPreset preset) {
      super(index, preset, Tool.BEAM, new Ellipse(9, 4), false);
    }
  }

  public static class TextPresetView extends PresetView {
    public TextPresetView(int index, Preset.TextPreset preset) {
      super(index, preset, Tool.TEXT, new Rectangle(18, 10), false);
    }
  }

  public static class LinePresetView extends PresetView {
    public LinePresetView(int index, Preset.LinePreset preset) {
      super(index, preset, Tool.LINE, new Line(0, 10, 16, 0), true);
    }
  }

  public static class CurvedLinePresetView extends PresetView {
    public CurvedLinePresetView(int index, Preset.CurvedLinePreset preset) {
      // The curve sample's fill is cleared after the shared constructor has run, leaving only the
      // stroke.
      super(index, preset, Tool.CURVED_LINE, new QuadCurve(0, 10, 8, -4, 16, 10), true);
      ((Shape) getGraphic()).setFill(null);
    }
  }

  public static class PenLinePresetView extends PresetView {
    public PenLinePresetView(int index, Preset.PenLinePreset preset) {
      super(index, preset, Tool.PEN_LINE, new Line(0, 0, 16, 10), true);
    }
  }

  public static class LinkedCirclesPresetView extends PresetView {
    public LinkedCirclesPresetView(int index, Preset.LinkedCirclesPreset preset) {
      super(index, preset, Tool.LINKED_CIRCLES, new Circle(6), false);
    }
  }

  public static class RectanglePresetView extends PresetView {
    public RectanglePresetView(int index, Preset.RectanglePreset preset) {
      super(index, preset, Tool.RECTANGLE, new Rectangle(16, 10), false);
    }
  }

  public static class OvalPresetView extends PresetView {
    public OvalPresetView(int index, Preset.OvalPreset preset) {
      super(index, preset, Tool.OVAL, new Ellipse(8, 5), false);
    }
  }

  public static class PolygonPresetView extends PresetView {
    public PolygonPresetView(int index, Preset.PolygonPreset preset) {
      super(index, preset, Tool.POLYGON, new Polygon(8, 0, 16, 12, 0, 12), false);
    }
  }
}
