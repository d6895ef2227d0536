/*
 * Builds a lookup table once, at class load, from each DurationView.Resolution constant's ordinal
 * to a small case number from 1 to 5; constants not listed keep 0.
 */
package impl.com.renrerex.playback.view;

import com.renrerex.pb.view.DurationView;

class DurationResolutionMap {
	/**
	 * The table is sized by the enum's constant count, so every ordinal is a valid index.
	 */
	static final int[] ordinals = new int[DurationView.Resolution.values().length];
	static {
		// Each assignment is guarded on its own: if a constant is absent at run time,
		// NoSuchFieldError is swallowed and only that slot stays 0.
		try {
			ordinals[DurationView.Resolution.SECONDS.ordinal()] = 1;
		} catch (final NoSuchFieldError e) {}
		try {
			ordinals[DurationView.Resolution.SECONDS_5.ordinal()] = 2;
		} catch (final NoSuchFieldError e) {}
		try {
			ordinals[DurationView.Resolution.SECONDS_10.ordinal()] = 3;
		} catch (final NoSuchFieldError e) {}
		try {
			ordinals[DurationView.Resolution.SECONDS_15.ordinal()] = 4;
		} catch (final NoSuchFieldError e) {}
		try {
			ordinals[DurationView.Resolution.SECONDS_30.ordinal()] = 5;
		} catch (final NoSuchFieldError e) {}
	}
}
