/*
 * Builds a row of style controls and a preset area, and ties the controls to whichever graphic the
 * graphic property holds. Changing that property unbinds the controls from the old graphic and
 * clears the presets. It then binds the controls to the new graphic and fills in its preset
 * buttons. With no graphic the whole row is disabled.
 */
package com.renrerex.drawfx.toolbars;

import com.renrerex.drawfx.Editor;
import com.renrerex.drawfx.graphics.Graphic;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.layout.HBox;

/**
 * Edits the style of the selected graphic, or of the next one the current tool draws: fill and stroke colours, stroke
 * width, opacity, shadow and gradient, and offers the tool's presets.
 */
public class SettingsToolBarPane extends HBox {

  private final ObjectProperty<Graphic> graphic = new SimpleObjectProperty<>(this, "graphic");

  @SuppressWarnings({"unchecked", "rawtypes"})
  public SettingsToolBarPane(Editor editor) {
    setSpacing(6);
    ColorPicker fill = new ColorPicker();
    ColorPicker stroke = new ColorPicker();
    // Width runs 0 to 100 starting at 1, opacity 0 to 100 starting at 100; the first binding
    // replaces both start values.
    Slider strokeWidth = new Slider(0, 100, 1);
    Slider opacity = new Slider(0, 100, 100);
    CheckBox shadow = new CheckBox("shadow");
    CheckBox gradient = new CheckBox("gradient");
    HBox presets = new HBox(2);
    getChildren().addAll(fill, stroke, new Label("width"), strokeWidth, new Label("opacity"), opacity, shadow,
        gradient, presets);
    getChildren().forEach(node -> node.setFocusTraversable(false));
    disableProperty().bind(graphic.isNull());

    // Order matters: control i binds to properties(graphic)[i], so this array and the one in
    // properties must list the same six values in the same order.
    Property[] controls = {fill.valueProperty(), stroke.valueProperty(), strokeWidth.valueProperty(),
        opacity.valueProperty(), shadow.selectedProperty(), gradient.selectedProperty()};
    graphic.addListener((observable, oldGraphic, newGraphic) -> {
      // Unbinding first stops the old graphic's style from following later control changes.
      if (oldGraphic != null) {
        Property[] properties = properties(oldGraphic);
        for (int i = 0; i < controls.length; i++) {
          controls[i].unbindBidirectional(properties[i]);
        }
      }
      presets.getChildren().clear();
      if (newGraphic != null) {
        Property[] properties = properties(newGraphic);
        for (int i = 0; i < controls.length; i++) {
          // bindBidirectional first copies the graphic's value into the control, so the controls
          // show the new graphic's style rather than pushing theirs onto it.
          controls[i].bindBidirectional(properties[i]);
        }
        presets.getChildren().setAll(newGraphic.createPresetViews());
      }
    });
  }

  private static Property<?>[] properties(Graphic graphic) {
    return new Property<?>[] {graphic.fillProperty(), graphic.strokeProperty(), graphic.strokeWidthProperty(),
        graphic.nodeOpacityProperty(), graphic.showShadowProperty(), graphic.showGradientProperty()};
  }

  public ObjectProperty<Graphic> graphicProperty() {
    return graphic;
  }
}
