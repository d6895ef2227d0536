/*
 * Builds two lookup tables once, at class load, mapping enum ordinals to small case numbers: one
 * for KeyCode, where only ESCAPE gets 1, and one for ImageItem.ImageSize, with STRETCH 1, FIT 2
 * and ZOOM 3.
 */
package impl.com.renrerex.playback.view;

import com.renrerex.pb.model.ImageItem;

import javafx.scene.input.KeyCode;

class ImageSizeKeyMap {
	static final int[] imageSizeOrdinals = new int[ImageItem.ImageSize.values().length];
	/**
	 * This array has one slot per KeyCode constant, so most entries stay 0.
	 */
	static final int[] keyCodeOrdinals = new int[KeyCode.values().length];
	static {
		// Each entry has its own guard, so a constant missing at run time leaves only its slot at
		// 0.
		try {
			keyCodeOrdinals[KeyCode.ESCAPE.ordinal()] = 1;
		} catch (final NoSuchFieldError e) {}
		try {
			imageSizeOrdinals[ImageItem.ImageSize.STRETCH.ordinal()] = 1;
		} catch (final NoSuchFieldError e) {}
		try {
			imageSizeOrdinals[ImageItem.ImageSize.FIT.ordinal()] = 2;
		} catch (final NoSuchFieldError e) {}
		try {
			imageSizeOrdinals[ImageItem.ImageSize.ZOOM.ordinal()] = 3;
		} catch (final NoSuchFieldError e) {}
	}
}
