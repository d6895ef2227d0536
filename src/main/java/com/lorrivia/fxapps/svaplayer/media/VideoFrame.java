/*
 * Lists five video sizing modes. Each constant overrides toString to return a readable label, so
 * Stretch prints as "Stretch to Window" rather than its constant name.
 */
package com.lorrivia.fxapps.svaplayer.media;

public enum VideoFrame {
	Half{
		@Override
		public String toString() {
			return "Half Size";
		}
	},
	Normal{
		@Override
		public String toString() {
			return "Normal Size";
		}
	},
	DoubleSize{
		@Override
		public String toString() {
			return "Double Size";
		}
	},
	Stretch{
		@Override
		public String toString() {
			return "Stretch to Window";
		}
	},
	Touch{
		@Override
		public String toString() {
			return "Touch Window from Inside";
		}
	}
}
