/*
 * Builds a grid that edits the user preferences' show-in and show-out settings in place, one row
 * per graphic kind. The constructor fills rows in order, with a header at row 0, the five kinds at
 * rows 1 to 5 and the close button at row 6, using the row counter that each row advances. Every
 * check box and spinner writes its change straight into the editor's current preferences, while
 * saving waits for the close button, which then runs the callback given to setOnClose.
 */
package com.renrerex.drawfx;

import com.renrerex.drawfx.model.UserPreferences;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.ObjDoubleConsumer;
import java.util.function.ToDoubleFunction;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.Background;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;

/**
 * The settings window's content: for each kind of graphic, whether new ones animate in and out and for how many
 * seconds. Closing saves the preferences.
 */
class SettingsPane extends GridPane {

  /**
   * The source of the preferences object, looked up again on each change instead of being held
   * here.
   */
  private final Editor editor;
  /**
   * Must be set before the close button is pressed, because the button runs it without a null
   * check.
   */
  private Runnable onClose;
  /**
   * Next free grid row; both the header and kind increment it after use, which keeps the rows
   * stacked.
   */
  private int row;

  SettingsPane(Editor editor) {
    this.editor = editor;
    setHgap(8);
    setVgap(4);
    setStyle("-fx-padding: 16");
    setBackground(Background.fill(Color.WHITE));
    // The first label is empty so that the headings line up over the columns to the right of the
    // name column.
    addRow(row++, new Label(), new Label("in"), new Label("seconds"), new Label("out"), new Label("seconds"));
    kind("spotlight", UserPreferences::isShowSpotlightIn, UserPreferences::setShowSpotlightIn,
        UserPreferences::getSpotlightIn, UserPreferences::setSpotlightIn,
        UserPreferences::isShowSpotlightOut, UserPreferences::setShowSpotlightOut,
        UserPreferences::getSpotlightOut, UserPreferences::setSpotlightOut);
    kind("lines", UserPreferences::isShowLinesIn, UserPreferences::setShowLinesIn,
        UserPreferences::getLinesIn, UserPreferences::setLinesIn,
        UserPreferences::isShowLinesOut, UserPreferences::setShowLinesOut,
        UserPreferences::getLinesOut, UserPreferences::setLinesOut);
    kind("linked circles", UserPreferences::isShowLinkedCirclesIn, UserPreferences::setShowLinkedCirclesIn,
        UserPreferences::getLinkedCirclesIn, UserPreferences::setLinkedCirclesIn,
        UserPreferences::isShowLinkedCirclesOut, UserPreferences::setShowLinkedCirclesOut,
        UserPreferences::getLinkedCirclesOut, UserPreferences::setLinkedCirclesOut);
    kind("shapes", UserPreferences::isShowShapesIn, UserPreferences::setShowShapesIn,
        UserPreferences::getShapesIn, UserPreferences::setShapesIn,
        UserPreferences::isShowShapesOut, UserPreferences::setShowShapesOut,
        UserPreferences::getShapesOut, UserPreferences::setShapesOut);
    kind("text box", UserPreferences::isShowTextBoxIn, UserPreferences::setShowTextBoxIn,
        UserPreferences::getTextBoxIn, UserPreferences::setTextBoxIn,
        UserPreferences::isShowTextBoxOut, UserPreferences::setShowTextBoxOut,
        UserPreferences::getTextBoxOut, UserPreferences::setTextBoxOut);
    // Saving comes before onClose, so the preferences are written even if the callback removes or
    // hides this pane.
    Button close = new Button("close");
    close.setOnAction(event -> {
      editor.saveUserPreferences();
      onClose.run();
    });
    add(close, 0, row);
  }

  /**
   * Puts one row of name, in check box, in seconds, out check box and out seconds into the next
   * grid row, pairing each getter with the setter for the same preference.
   */
  private void kind(String name, Function<UserPreferences, Boolean> showIn, BiConsumer<UserPreferences, Boolean> setShowIn,
      ToDoubleFunction<UserPreferences> in, ObjDoubleConsumer<UserPreferences> setIn,
      Function<UserPreferences, Boolean> showOut, BiConsumer<UserPreferences, Boolean> setShowOut,
      ToDoubleFunction<UserPreferences> out, ObjDoubleConsumer<UserPreferences> setOut) {
    addRow(row++, new Label(name), check(showIn, setShowIn), seconds(in, setIn), check(showOut, setShowOut),
        seconds(out, setOut));
  }

  private CheckBox check(Function<UserPreferences, Boolean> get, BiConsumer<UserPreferences, Boolean> set) {
    CheckBox box = new CheckBox();
    // The box starts from the stored value, and setting it before the listener is added means this
    // first value is not written back.
    box.setSelected(get.apply(editor.getUserPreferences()));
    box.selectedProperty().addListener((observable, oldValue, newValue) -> set.accept(editor.getUserPreferences(), newValue));
    return box;
  }

  /**
   * Spinner from 0 to 10 seconds in steps of 0.25, so three arrow clicks from 1.0 give 1.75;
   * editable text lets values between steps be typed in.
   */
  private Spinner<Double> seconds(ToDoubleFunction<UserPreferences> get, ObjDoubleConsumer<UserPreferences> set) {
    Spinner<Double> spinner = new Spinner<>(0.0, 10.0, get.applyAsDouble(editor.getUserPreferences()), 0.25);
    spinner.setEditable(true);
    spinner.setPrefWidth(90);
    // The boxed Double is unboxed into the double setter on every value change, including each
    // arrow step.
    spinner.valueProperty().addListener((observable, oldValue, newValue) -> set.accept(editor.getUserPreferences(), newValue));
    return spinner;
  }

  void setOnClose(Runnable onClose) {
    this.onClose = onClose;
  }
}
