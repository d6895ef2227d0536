/*
 * Keeps the last length timestamped values in a ring buffer and asks whether those sampled within
 * a time window changed: at least two distinct values, or every one distinct with at least one
 * present. E.g. values 5, 5, 7 in the window give true for the first check and false for the
 * second.
 */
package com.lorrivia.fxapps.svaplayer.utils;

import java.util.HashSet;

public class ValueChangeEstimator {
	private Struct[] _values;
	private volatile int _index = 0;
	
	public ValueChangeEstimator(final int length) {
		_values = new Struct[length];
		for(int i = 0; i < _values.length; i++) {
			_values[i] = new Struct();
		}
	}

	public void tick(final long value) {
		_index = (_index + 1) % _values.length;
		_values[_index]._time  = System.currentTimeMillis();
		_values[_index]._value = value;
	}
	
	public boolean hasAnyMovingLast(final long ms) {
		final long since = System.currentTimeMillis() - ms;
		final HashSet<Long> set = new HashSet<Long>();
		for(Struct s : _values) {
			if(s._time > since) {
				set.add(s._value);
			}
		}
		return set.size() > 1;
	}
	
	public boolean hasConstantMovingLastMs(final long ms) {
		final long since = System.currentTimeMillis() - ms;
		final HashSet<Long> set = new HashSet<Long>();
		for(Struct s : _values) {
			if(s._time > since) {
				if(!set.add(s._value)) {
					return false;
				}
			}
		}
		return !set.isEmpty();
	}

	private class Struct {
		private long _time;
		private long _value;
	}
	
}
