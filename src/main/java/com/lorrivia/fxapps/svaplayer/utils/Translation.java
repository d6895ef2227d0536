/*
 * Holds a shared map filled from alternating key and value strings; translate returns the mapped
 * text or the given default.
 */
package com.lorrivia.fxapps.svaplayer.utils;

import java.util.HashMap;

public class Translation {
	public final static HashMap<String, String> _map = new HashMap<String, String>();

	public static void setData(final String[] keyValues) {
		int index = 0;
		// An odd last key has no value and is skipped.
		while(index + 1 < keyValues.length) {
			_map.put(keyValues[index++], keyValues[index++]);
		}
	}
	
	public static String translate(final String what, final String def) {
		final String ret = _map.get(what);
		return ret != null ? ret : def;
	}
}
