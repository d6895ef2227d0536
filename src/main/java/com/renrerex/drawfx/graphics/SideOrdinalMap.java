/*
 * Maps each JavaFX Side, by ordinal, to a case number from 1 to 4 for switch lookups.
 */
package com.renrerex.drawfx.graphics;

import javafx.geometry.Side;

/**
 * Switch lookup table indexed by Side ordinals.
 *
 */
class SideOrdinalMap {

	/**
	 * The array is sized from Side.values(), so every ordinal fits, and any unset entry stays 0.
	 */
	static final int sideOrdinals[] = new int[Side.values().length];
	static
	{
		// A NoSuchFieldError for one constant still lets the remaining entries fill.
		try { sideOrdinals[Side.BOTTOM.ordinal()] = 1; } catch (NoSuchFieldError e) { }
		try { sideOrdinals[Side.TOP.ordinal()] = 2; } catch (NoSuchFieldError e) { }
		try { sideOrdinals[Side.LEFT.ordinal()] = 3; } catch (NoSuchFieldError e) { }
		try { sideOrdinals[Side.RIGHT.ordinal()] = 4; } catch (NoSuchFieldError e) { }
	}

}
