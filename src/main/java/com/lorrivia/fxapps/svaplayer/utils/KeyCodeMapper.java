/*
 * Translates an AWT virtual-key int into the matching JavaFX KeyCode through one long if-else
 * chain over KeyEvent constants. Codes the chain does not name print a message to standard error
 * and yield null, and 0 also yields null. A main method prints every JavaFX KeyCode name, which
 * lets the chain be compared against the constants JavaFX offers.
 */
package com.lorrivia.fxapps.svaplayer.utils;

import java.awt.event.KeyEvent;

import javafx.scene.input.KeyCode;

public class KeyCodeMapper {
	
	/**
	 * Returns null rather than throwing for any unmapped code, so callers must check the result;
	 * e.g. toCode(KeyEvent.VK_A) gives KeyCode.A, while a code absent from the chain gives null
	 * after the log line.
	 */
	public static KeyCode toCode(int vk) {
		// 0 is AWT's VK_UNDEFINED, so it returns null at once and, unlike other unmapped codes, is
		// not logged.
		if(vk == 0) {
			return null;
		} else if(vk == KeyEvent.VK_PAGE_UP) {
			return KeyCode.PAGE_UP;
		} else if(vk == KeyEvent.VK_PAGE_DOWN) {
			return KeyCode.PAGE_DOWN;
		} else if(vk == KeyEvent.VK_END) {
			return KeyCode.END;
		} else if(vk == KeyEvent.VK_HOME) {
			return KeyCode.HOME;
		} else if(vk == KeyEvent.VK_LEFT) {
			return KeyCode.LEFT;
		} else if(vk == KeyEvent.VK_UP) {
			return KeyCode.UP;
		} else if(vk == KeyEvent.VK_RIGHT) {
			return KeyCode.RIGHT;
		} else if(vk == KeyEvent.VK_DOWN) {
			return KeyCode.DOWN;
		} else if(vk == KeyEvent.VK_COMMA) {
			return KeyCode.COMMA;
		} else if(vk == KeyEvent.VK_MINUS) {
			return KeyCode.MINUS;
		} else if(vk == KeyEvent.VK_PERIOD) {
			return KeyCode.PERIOD;
		} else if(vk == KeyEvent.VK_SLASH) {
			return KeyCode.SLASH;
		} else if(vk == KeyEvent.VK_0) {
			return KeyCode.DIGIT0;
		} else if(vk == KeyEvent.VK_1) {
			return KeyCode.DIGIT1;
		} else if(vk == KeyEvent.VK_2) {
			return KeyCode.DIGIT2;
		} else if(vk == KeyEvent.VK_3) {
			return KeyCode.DIGIT3;
		} else if(vk == KeyEvent.VK_4) {
			return KeyCode.DIGIT4;
		} else if(vk == KeyEvent.VK_5) {
			return KeyCode.DIGIT5;
		} else if(vk == KeyEvent.VK_6) {
			return KeyCode.DIGIT6;
		} else if(vk == KeyEvent.VK_7) {
			return KeyCode.DIGIT7;
		} else if(vk == KeyEvent.VK_8) {
			return KeyCode.DIGIT8;
		} else if(vk == KeyEvent.VK_9) {
			return KeyCode.DIGIT9;
		} else if(vk == KeyEvent.VK_SEMICOLON) {
			return KeyCode.SEMICOLON;
		} else if(vk == KeyEvent.VK_EQUALS) {
			return KeyCode.EQUALS;
		} else if(vk == KeyEvent.VK_A) {
			return KeyCode.A;
		} else if(vk == KeyEvent.VK_B) {
			return KeyCode.B;
		} else if(vk == KeyEvent.VK_C) {
			return KeyCode.C;
		} else if(vk == KeyEvent.VK_D) {
			return KeyCode.D;
		} else if(vk == KeyEvent.VK_E) {
			return KeyCode.E;
		} else if(vk == KeyEvent.VK_F) {
			return KeyCode.F;
		} else if(vk == KeyEvent.VK_G) {
			return KeyCode.G;
		} else if(vk == KeyEvent.VK_H) {
			return KeyCode.H;
		} else if(vk == KeyEvent.VK_I) {
			return KeyCode.I;
		} else if(vk == KeyEvent.VK_J) {
			return KeyCode.J;
		} else if(vk == KeyEvent.VK_K) {
			return KeyCode.K;
		} else if(vk == KeyEvent.VK_L) {
			return KeyCode.L;
		} else if(vk == KeyEvent.VK_M) {
			return KeyCode.M;
		} else if(vk == KeyEvent.VK_N) {
			return KeyCode.N;
		} else if(vk == KeyEvent.VK_O) {
			return KeyCode.O;
		} else if(vk == KeyEvent.VK_P) {
			return KeyCode.P;
		} else if(vk == KeyEvent.VK_Q) {
			return KeyCode.Q;
		} else if(vk == KeyEvent.VK_R) {
			return KeyCode.R;
		} else if(vk == KeyEvent.VK_S) {
			return KeyCode.S;
		} else if(vk == KeyEvent.VK_T) {
			return KeyCode.T;
		} else if(vk == KeyEvent.VK_U) {
			return KeyCode.U;
		} else if(vk == KeyEvent.VK_V) {
			return KeyCode.V;
		} else if(vk == KeyEvent.VK_W) {
			return KeyCode.W;
		} else if(vk == KeyEvent.VK_X) {
			return KeyCode.X;
		} else if(vk == KeyEvent.VK_Y) {
			return KeyCode.Y;
		} else if(vk == KeyEvent.VK_Z) {
			return KeyCode.Z;
		} else if(vk == KeyEvent.VK_OPEN_BRACKET) {
			return KeyCode.OPEN_BRACKET;
		} else if(vk == KeyEvent.VK_BACK_SLASH) {
			return KeyCode.BACK_SLASH;
		} else if(vk == KeyEvent.VK_CLOSE_BRACKET) {
			return KeyCode.CLOSE_BRACKET;
		} else if(vk == KeyEvent.VK_NUMPAD0) {
			return KeyCode.NUMPAD0;
		} else if(vk == KeyEvent.VK_NUMPAD1) {
			return KeyCode.NUMPAD1;
		} else if(vk == KeyEvent.VK_NUMPAD2) {
			return KeyCode.NUMPAD2;
		} else if(vk == KeyEvent.VK_NUMPAD3) {
			return KeyCode.NUMPAD3;
		} else if(vk == KeyEvent.VK_NUMPAD4) {
			return KeyCode.NUMPAD4;
		} else if(vk == KeyEvent.VK_NUMPAD5) {
			return KeyCode.NUMPAD5;
		} else if(vk == KeyEvent.VK_NUMPAD6) {
			return KeyCode.NUMPAD6;
		} else if(vk == KeyEvent.VK_NUMPAD7) {
			return KeyCode.NUMPAD7;
		} else if(vk == KeyEvent.VK_NUMPAD8) {
			return KeyCode.NUMPAD8;
		} else if(vk == KeyEvent.VK_NUMPAD9) {
			return KeyCode.NUMPAD9;
		} else if(vk == KeyEvent.VK_MULTIPLY) {
			return KeyCode.MULTIPLY;
		} else if(vk == KeyEvent.VK_ADD) {
			return KeyCode.ADD;
		} else if(vk == KeyEvent.VK_SEPARATOR) {
			return KeyCode.SEPARATOR;
		} else if(vk == KeyEvent.VK_SUBTRACT) {
			return KeyCode.SUBTRACT;
		} else if(vk == KeyEvent.VK_DECIMAL) {
			return KeyCode.DECIMAL;
		} else if(vk == KeyEvent.VK_DIVIDE) {
			return KeyCode.DIVIDE;
		} else if(vk == KeyEvent.VK_NUM_LOCK) {
			return KeyCode.NUM_LOCK;
		} else if(vk == KeyEvent.VK_SCROLL_LOCK) {
			return KeyCode.SCROLL_LOCK;
		} else if(vk == KeyEvent.VK_F1) {
			return KeyCode.F1;
		} else if(vk == KeyEvent.VK_F2) {
			return KeyCode.F2;
		} else if(vk == KeyEvent.VK_F3) {
			return KeyCode.F3;
		} else if(vk == KeyEvent.VK_F4) {
			return KeyCode.F4;
		} else if(vk == KeyEvent.VK_F5) {
			return KeyCode.F5;
		} else if(vk == KeyEvent.VK_F6) {
			return KeyCode.F6;
		} else if(vk == KeyEvent.VK_F7) {
			return KeyCode.F7;
		} else if(vk == KeyEvent.VK_F8) {
			return KeyCode.F8;
		} else if(vk == KeyEvent.VK_F9) {
			return KeyCode.F9;
		} else if(vk == KeyEvent.VK_F10) {
			return KeyCode.F10;
		} else if(vk == KeyEvent.VK_F11) {
			return KeyCode.F11;
		} else if(vk == KeyEvent.VK_F12) {
			return KeyCode.F12;
		} else if(vk == KeyEvent.VK_F13) {
			return KeyCode.F13;
		} else if(vk == KeyEvent.VK_F14) {
			return KeyCode.F14;
		} else if(vk == KeyEvent.VK_F15) {
			return KeyCode.F15;
		} else if(vk == KeyEvent.VK_F16) {
			return KeyCode.F16;
		} else if(vk == KeyEvent.VK_F17) {
			return KeyCode.F17;
		} else if(vk == KeyEvent.VK_F18) {
			return KeyCode.F18;
		} else if(vk == KeyEvent.VK_F19) {
			return KeyCode.F19;
		} else if(vk == KeyEvent.VK_F20) {
			return KeyCode.F20;
		} else if(vk == KeyEvent.VK_F21) {
			return KeyCode.F21;
		} else if(vk == KeyEvent.VK_F22) {
			return KeyCode.F22;
		} else if(vk == KeyEvent.VK_F23) {
			return KeyCode.F23;
		} else if(vk == KeyEvent.VK_F24) {
			return KeyCode.F24;
		} else if(vk == KeyEvent.VK_PRINTSCREEN) {
			return KeyCode.PRINTSCREEN;
		} else if(vk == KeyEvent.VK_INSERT) {
			return KeyCode.INSERT;
		} else if(vk == KeyEvent.VK_HELP) {
			return KeyCode.HELP;
		} else if(vk == KeyEvent.VK_META) {
			return KeyCode.META;
		} else if(vk == KeyEvent.VK_BACK_QUOTE) {
			return KeyCode.BACK_QUOTE;
		} else if(vk == KeyEvent.VK_QUOTE) {
			return KeyCode.QUOTE;
		} else if(vk == KeyEvent.VK_KP_UP) {
			return KeyCode.KP_UP;
		} else if(vk == KeyEvent.VK_KP_DOWN) {
			return KeyCode.KP_DOWN;
		} else if(vk == KeyEvent.VK_KP_LEFT) {
			return KeyCode.KP_LEFT;
		} else if(vk == KeyEvent.VK_KP_RIGHT) {
			return KeyCode.KP_RIGHT;
		} else if(vk == KeyEvent.VK_COLON) {
			return KeyCode.COLON;
		} else if(vk == KeyEvent.VK_CIRCUMFLEX) {
			return KeyCode.CIRCUMFLEX;
		} else if(vk == KeyEvent.VK_DOLLAR) {
			return KeyCode.DOLLAR;
		} else if(vk == KeyEvent.VK_EURO_SIGN) {
			return KeyCode.EURO_SIGN;
		} else if(vk == KeyEvent.VK_EXCLAMATION_MARK) {
			return KeyCode.EXCLAMATION_MARK;
		} else if(vk == KeyEvent.VK_INVERTED_EXCLAMATION_MARK) {
			return KeyCode.INVERTED_EXCLAMATION_MARK;
		} else if(vk == KeyEvent.VK_LEFT_PARENTHESIS) {
			return KeyCode.LEFT_PARENTHESIS;
		} else if(vk == KeyEvent.VK_NUMBER_SIGN) {
			return KeyCode.NUMBER_SIGN;
		} else if(vk == KeyEvent.VK_PLUS) {
			return KeyCode.PLUS;
		} else if(vk == KeyEvent.VK_RIGHT_PARENTHESIS) {
			return KeyCode.RIGHT_PARENTHESIS;
		} else if(vk == KeyEvent.VK_UNDERSCORE) {
			return KeyCode.UNDERSCORE;
		} else {
			System.err.println("Unknown key: " + vk);
		}
		// Reached only from the logging branch, since every matched branch returns earlier.
		return null;
	}
	
	/**
	 * Prints the name of each JavaFX KeyCode, one per line; it does not call toCode.
	 */
	public static void main(String[] args) {
		for(final KeyCode k: KeyCode.values()) {
			System.out.println(k.name());
		}
	}

}
