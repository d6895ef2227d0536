package impl.com.renrerex.playback.view;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ProgressBar;

/**
 * A button that starts an export; while the export runs it shows the progress and the export text,
 * and a click on it asks to cancel instead.
 */
public class ExportButton extends Button {

	private final DoubleProperty progress = new SimpleDoubleProperty(this, "progress");
	private final BooleanProperty exporting = new SimpleBooleanProperty(this, "exporting");
	private final ProgressBar bar = new ProgressBar();
	private String text;
	private String exportText;
	private Runnable onCancel;

	public ExportButton() {
		bar.progressProperty().bind(progress);
		bar.setMaxWidth(Double.MAX_VALUE);
		// a click on the bar is one on the button
		bar.setMouseTransparent(true);
		exporting.addListener((o, was, now) -> {
			if (now) {
				text = getText();
				setText(exportText);
				setGraphic(bar);
				setContentDisplay(ContentDisplay.BOTTOM);
			} else {
				setText(text);
				setGraphic(null);
			}
		});
		// While exporting, a click cancels rather than starting another export.
		addEventFilter(javafx.event.ActionEvent.ACTION, e -> {
			if (isExporting()) {
				e.consume();
				if (onCancel != null) {
					onCancel.run();
				}
			}
		});
	}

	public void setExportText(String exportText) {
		this.exportText = exportText;
	}

	public void setOnCancel(Runnable onCancel) {
		this.onCancel = onCancel;
	}

	public DoubleProperty progressProperty() {
		return progress;
	}

	public BooleanProperty exportingProperty() {
		return exporting;
	}

	public boolean isExporting() {
		return exporting.get();
	}
}
