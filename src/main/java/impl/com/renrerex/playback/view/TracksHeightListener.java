/*
 * Writes each new value of an observed number into the presentation's tracks height, reached
 * through the builder skin's skinnable; the old value is ignored.
 */
package impl.com.renrerex.playback.view;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

class TracksHeightListener implements ChangeListener<Number> {
	final PresentationBuilderSkin skin;

	TracksHeightListener(final PresentationBuilderSkin skin) {
		this.skin = skin;
	}
	
	@Override
	public void changed(final ObservableValue<? extends Number> ob, final Number oldValue, final Number newValue) {
		skin.getSkinnable().getPresentation().setTracksHeight(newValue.doubleValue());
	}
}
