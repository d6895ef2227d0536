package impl.com.renrerex.playback.view;

import javafx.scene.layout.HBox;

/** The export buttons in the status bar; they are off while the presentation plays (an export goes on). */
class ExportButtonBox extends HBox {

	ExportButtonBox(PresentationBuilderSkin skin, double spacing, ExportButton... buttons) {
		super(spacing, buttons);
		for (ExportButton button : buttons) {
			button.disableProperty().bind(skin.getSkinnable().getTimelineEditor().playingProperty()
					.and(button.exportingProperty().not()));
		}
	}
}
