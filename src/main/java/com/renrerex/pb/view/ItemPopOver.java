/*
 * Builds a form of label-and-editor rows for one item, with extra rows chosen by its concrete type
 * (text, colour, picture or video). Most editors are bound both ways to the item's properties, so
 * edits apply at once. One static field tracks the open pop-over: initAndShow hides any previous
 * one before creating and showing the new one, and hidePopOver clears it.
 */
package com.renrerex.pb.view;

import com.renrerex.pb.model.ColorItem;
import com.renrerex.pb.model.ImageItem;
import com.renrerex.pb.model.Item;
import com.renrerex.pb.model.TextItem;
import com.renrerex.pb.model.VideoItem;
import com.renrerex.pb.view.messages.Messages;

import impl.com.renrerex.playback.view.ItemView;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

import org.controlsfx.control.PopOver;

/** The pop-over that edits an item's settings; it opens on a double-click on the item's view. */
public class ItemPopOver extends PopOver {

   /**
    * Null when none has been opened through initAndShow, or after hidePopOver.
    */
   private static ItemPopOver showing;

   private final GridPane form = new GridPane();

   private ItemPopOver(Item item) {
      form.setHgap(8);
      form.setVgap(6);
      TextField name = new TextField(item.getName());
      // Pushed one way only: later changes to the item's name elsewhere do not reach the field.
      name.textProperty().addListener((o, a, b) -> item.setName(b));
      row(Messages.getString("Name"), name);
      if (item instanceof TextItem) {
         TextItem text = (TextItem) item;
         TextArea area = new TextArea();
         area.setPrefRowCount(3);
         area.textProperty().bindBidirectional(text.textProperty());
         row(Messages.getString("Text"), area);
         ChoiceBox<TextAlignment> alignment = new ChoiceBox<>();
         alignment.getItems().setAll(TextAlignment.values());
         alignment.valueProperty().bindBidirectional(text.textAlignmentProperty());
         row(Messages.getString("Alignment"), alignment);
         // Range 4 to 400 in steps of 1, starting at the text's current font size.
         Spinner<Double> size = new Spinner<>(4.0, 400.0, text.getFont().getSize(), 1.0);
         // The font is rebuilt from the old family and the new size alone, so the old font's
         // weight or posture is not carried over.
         size.valueProperty().addListener((o, a, b) -> text.setFont(Font.font(text.getFont().getFamily(), b)));
         row(Messages.getString("Font size"), size);
         row(Messages.getString("Text colour"), picker(text.textColorProperty()));
         CheckBox background = new CheckBox();
         background.selectedProperty().bindBidirectional(text.enableBackgroundColorProperty());
         // Checkbox and picker share one row, in columns 1 and 2.
         row(Messages.getString("Background"), background, picker(text.backgroundColorProperty()));
         CheckBox border = new CheckBox();
         border.selectedProperty().bindBidirectional(text.enableBorderColorProperty());
         row(Messages.getString("Border"), border, picker(text.borderColorProperty()));
         // The text item goes to TextItemPreferences.save once, when the pop-over hides, not on
         // each change.
         setOnHidden(e -> TextItemPreferences.save(text));
      } else if (item instanceof ColorItem) {
         row(Messages.getString("Colour"), picker(((ColorItem) item).colorProperty()));
      } else if (item instanceof ImageItem) {
         ImageItem image = (ImageItem) item;
         ChoiceBox<ImageItem.ImageSize> size = new ChoiceBox<>();
         size.getItems().setAll(ImageItem.ImageSize.values());
         size.valueProperty().bindBidirectional(image.imageSizeProperty());
         row(Messages.getString("Size"), size);
         row(Messages.getString("Background"), picker(image.backgroundColorProperty()));
         // Range 0 to 1, starting at the current opacity before the binding takes over.
         Slider opacity = new Slider(0, 1, image.opacityProperty().getValue().doubleValue());
         opacity.valueProperty().bindBidirectional(image.opacityProperty());
         row(Messages.getString("Opacity"), opacity);
      } else if (item instanceof VideoItem) {
         // Range 0.25 to 4, starting at the video's current speed.
         Slider speed = new Slider(0.25, 4, ((VideoItem) item).speedProperty().getValue().doubleValue());
         speed.valueProperty().bindBidirectional(((VideoItem) item).speedProperty());
         row(Messages.getString("Speed"), speed);
      }
      setContentNode(form);
      setDetachable(false);
   }

   /**
    * Starts at the current colour and is then bound, so a change on either side shows on both.
    */
   private ColorPicker picker(javafx.beans.property.Property<javafx.scene.paint.Color> color) {
      ColorPicker picker = new ColorPicker(color.getValue());
      picker.valueProperty().bindBidirectional(color);
      return picker;
   }

   private void row(String label, Node... editors) {
      // getRowCount counts the rows already used, so each call appends a row: label in column 0,
      // editors from column 1 on.
      int row = form.getRowCount();
      form.add(new Label(label), 0, row);
      for (int i = 0; i < editors.length; i++) {
         form.add(editors[i], i + 1, row);
      }
   }

   public static boolean isPopOverShowing() {
      // Also false once the pop-over has been hidden some other way while the field still holds
      // it.
      return showing != null && showing.isShowing();
   }

   /** Shows the pop-over of the item by its view, instead of any other one. */
   public static void initAndShow(Item item, ItemView view) {
      // Closes any other item's pop-over first, so at most one is tracked.
      hidePopOver();
      showing = new ItemPopOver(item);
      showing.show(view);
   }

   static void hidePopOver() {
      if (showing != null) {
         showing.hide();
         showing = null;
      }
   }
}
