/*
 * Controls a strip of diagram controls loaded from FXML. It labels the injected widgets, passes
 * button actions on to a PlayerController, and turns the name and duration fields into strings and
 * back. Each of the close, export, delete and four step actions calls one PlayerController method
 * and has no logic of its own. getDiagramInfo reads the two text fields together with the player's
 * current time, and setDiagramInfo writes the fields back on the FX thread. The constructor stores
 * each new instance in the static INSTANCE field.
 */
package com.lorrivia.fxapps.svaplayer.media;

import com.lorrivia.fxapps.svaplayer.utils.Translation;
import com.lorrivia.fxapps.svaplayer.utils.Vlogger;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;


public class DiagramControlsController {

	@FXML
	private ResourceBundle resources; 

	@FXML
	private URL location;

	@FXML
	private AnchorPane _anchorPane;

	@FXML
	private Button _btnClose;

	@FXML
	private Button _btnRemove;

	@FXML
	private Button _btnExport;

	@FXML
	private Button _btnStepLeftBig;

	@FXML
	private Button _btnStepLeftSmall;

	@FXML
	private Button _btnStepRightBig;

	@FXML
	private Button _btnStepRightSmall;

	@FXML
	Label _lblFrame;

	@FXML
	private Label _lblName;

	@FXML
	Label _lblTime;

	@FXML
	private Label _lblSecDuration;

	@FXML
	private TextField _txtDuration;

	@FXML
	TextField _txtName;

	/**
	 * Must be assigned before any action method or getDiagramInfo runs, because they all
	 * dereference it without a null check.
	 */
	public PlayerController _mainController;

	/**
	 * FXMLLoader calls this after it injects the fields. The asserts only take effect when
	 * assertions are enabled. The name and frame labels get a trailing colon after their
	 * translated text.
	 */
	@FXML
	void initialize() {
		assert _anchorPane != null : "fx:id=\"_anchorPane\" was not injected: check your FXML file 'DiagramControls.fxml'.";
		assert _btnClose != null : "fx:id=\"_btnClose\" was not injected: check your FXML file 'DiagramControls.fxml'.";
		assert _btnRemove != null : "fx:id=\"_btnRemove\" was not injected: check your FXML file 'DiagramControls.fxml'.";
		assert _btnExport != null : "fx:id=\"_btnExport\" was not injected: check your FXML file 'DiagramControls.fxml'.";
		assert _btnStepLeftBig != null : "fx:id=\"_btnStepLeftBig\" was not injected: check your FXML file 'DiagramControls.fxml'.";
		assert _btnStepLeftSmall != null : "fx:id=\"_btnStepLeftSmall\" was not injected: check your FXML file 'DiagramControls.fxml'.";
		assert _btnStepRightBig != null : "fx:id=\"_btnStepRightBig\" was not injected: check your FXML file 'DiagramControls.fxml'.";
		assert _btnStepRightSmall != null : "fx:id=\"_btnStepRightSmall\" was not injected: check your FXML file 'DiagramControls.fxml'.";
		assert _lblFrame != null : "fx:id=\"_lblFrame\" was not injected: check your FXML file 'DiagramControls.fxml'.";
		assert _lblName != null : "fx:id=\"_lblName\" was not injected: check your FXML file 'DiagramControls.fxml'.";
		assert _lblTime != null : "fx:id=\"_lblTime\" was not injected: check your FXML file 'DiagramControls.fxml'.";
		assert _lblSecDuration != null : "fx:id=\"_lblSecDuration\" was not injected: check your FXML file 'DiagramControls.fxml'.";
		assert _txtDuration != null : "fx:id=\"_txtDuration\" was not injected: check your FXML file 'DiagramControls.fxml'.";
		assert _txtName != null : "fx:id=\"_txtName\" was not injected: check your FXML file 'DiagramControls.fxml'.";
		this._btnStepLeftBig.setCursor(Cursor.HAND);
		this._btnStepLeftSmall.setCursor(Cursor.HAND);
		this._btnStepRightBig.setCursor(Cursor.HAND);
		this._btnStepRightSmall.setCursor(Cursor.HAND);
		this._btnClose.setText(Translation.translate("Close", "Close"));
		this._btnRemove.setText(Translation.translate("Remove", "Remove"));

		this._lblName.setText(Translation.translate("Name", "Name") + ":");
		this._lblSecDuration.setText(Translation.translate("sec duration", "sec duration"));
		this._lblFrame.setText(Translation.translate("Frame", "Frame") + ":");
	}

	/**
	 * A second construction is logged at SEVERE level, but it still replaces INSTANCE, so INSTANCE
	 * always refers to the most recently built controller.
	 */
	public DiagramControlsController() {
		if (INSTANCE != null) {
			Vlogger.log(null, Level.SEVERE, "Nei, það má ekki constructa þetta aftur");
		}
		INSTANCE = this;
	}

	/**
	 * True when either text field, or the close, remove or export button, has keyboard focus. The
	 * step buttons are not checked.
	 */
	boolean isDiagramEditorFocused() {
		return this._txtDuration.isFocused() || this._txtName.isFocused() || this._txtDuration.isFocused()
				|| this._btnClose.isFocused() || this._btnRemove.isFocused() || this._btnExport.isFocused();

	}

	public void actionClose() {
		this._mainController.closeDiagram();
	}

	public void actionExport() {
		this._mainController.exportDiagram();
	}

	public void actionDelete() {
		this._mainController.deleteDiagram();
	}

	/**
	 * The first argument of step is false for the right-hand buttons and true for the left-hand
	 * ones. The second argument is true only for the big steps.
	 */
	public void actionStepRightSmall() {
		this._mainController.step(false, false);
	}

	public void actionStepRightBig() {
		this._mainController.step(false, true);
	}

	public void actionStepLeftSmall() {
		this._mainController.step(true, false);
	}

	public void actionStepLeftBig() {
		this._mainController.step(true, true);
	}

	/**
	 * The duration is parsed as a double and then truncated, and any parse failure keeps the
	 * default of 5. For example, name "" with duration "2.5" at 1500 ms gives {" ", "1500.0",
	 * "2"}, and "abc" gives a duration of "5".
	 */
	public String[] getDiagramInfo() {
		int duration = 5;
		try {
			duration = (int)Double.parseDouble(this._txtDuration.getText().trim());
		} catch (Exception e) {
		}
		String name = this._txtName.getText().trim();
		// A blank name is replaced with a single space, so the first element is never empty.
		return new String[] { name.isEmpty() ? " " : name, Double.toString(this._mainController.getCurrentTime().toMillis()),
				Integer.toString(duration) };
	}

	/**
	 * Posted with Platform.runLater, so it can be called from any thread, but the fields change
	 * only after this method has returned.
	 */
	public void setDiagramInfo(String name, String secs) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				DiagramControlsController.this._txtName.setText(name);
				DiagramControlsController.this._txtDuration.setText(secs);
			}
		});
	}

	public AnchorPane getView() {
		return this._anchorPane;
	}

	public static String TRANS_CLOSE;

	public static String TRANS_REMOVE;

	/**
	 * The last controller constructed, set in the constructor.
	 */
	public static DiagramControlsController INSTANCE;
}
