package com.lorrivia.fxapps.svaplayer.utils;

import javafx.scene.input.KeyCode;

public class KeyCodeMapper {
	
	/**
	 * Maps an int key code to a JavaFX KeyCode. Returns null for 0 and for any value not listed;
	 * unknown values are also printed to stderr.
	 */
	public static KeyCode toCode(int vk) {
		if(vk == 0) {
			return null;
		} else if(vk == 33) {
			return KeyCode.PAGE_UP;
		} else if(vk == 34) {
			return KeyCode.PAGE_DOWN;
		} else if(vk == 35) {
			return KeyCode.END;
		} else if(vk == 36) {
			return KeyCode.HOME;
		} else if(vk == 37) {
			return KeyCode.LEFT;
		} else if(vk == 38) {
			return KeyCode.UP;
		} else if(vk == 39) {
			return KeyCode.RIGHT;
		} else if(vk == 40) {
			return KeyCode.DOWN;
		} else if(vk == 44) {
			return KeyCode.COMMA;
		} else if(vk == 45) {
			return KeyCode.MINUS;
		} else if(vk == 46) {
			return KeyCode.PERIOD;
		} else if(vk == 47) {
			return KeyCode.SLASH;
		} else if(vk == 48) {
			return KeyCode.DIGIT0;
		} else if(vk == 49) {
			return KeyCode.DIGIT1;
		} else if(vk == 50) {
			return KeyCode.DIGIT2;
		} else if(vk == 51) {
			return KeyCode.DIGIT3;
		} else if(vk == 52) {
			return KeyCode.DIGIT4;
		} else if(vk == 53) {
			return KeyCode.DIGIT5;
		} else if(vk == 54) {
			return KeyCode.DIGIT6;
		} else if(vk == 55) {
			return KeyCode.DIGIT7;
		} else if(vk == 56) {
			return KeyCode.DIGIT8;
		} else if(vk == 57) {
			return KeyCode.DIGIT9;
		} else if(vk == 59) {
			return KeyCode.SEMICOLON;
		} else if(vk == 61) {
			return KeyCode.EQUALS;
		} else if(vk == 65) {
			return KeyCode.A;
		} else if(vk == 66) {
			return KeyCode.B;
		} else if(vk == 67) {
			return KeyCode.C;
		} else if(vk == 68) {
			return KeyCode.D;
		} else if(vk == 69) {
			return KeyCode.E;
		} else if(vk == 70) {
			return KeyCode.F;
		} else if(vk == 71) {
			return KeyCode.G;
		} else if(vk == 72) {
			return KeyCode.H;
		} else if(vk == 73) {
			return KeyCode.I;
		} else if(vk == 74) {
			return KeyCode.J;
		} else if(vk == 75) {
			return KeyCode.K;
		} else if(vk == 76) {
			return KeyCode.L;
		} else if(vk == 77) {
			return KeyCode.M;
		} else if(vk == 78) {
			return KeyCode.N;
		} else if(vk == 79) {
			return KeyCode.O;
		} else if(vk == 80) {
			return KeyCode.P;
		} else if(vk == 81) {
			return KeyCode.Q;
		} else if(vk == 82) {
			return KeyCode.R;
		} else if(vk == 83) {
			return KeyCode.S;
		} else if(vk == 84) {
			return KeyCode.T;
		} else if(vk == 85) {
			return KeyCode.U;
		} else if(vk == 86) {
			return KeyCode.V;
		} else if(vk == 87) {
			return KeyCode.W;
		} else if(vk == 88) {
			return KeyCode.X;
		} else if(vk == 89) {
			return KeyCode.Y;
		} else if(vk == 90) {
			return KeyCode.Z;
		} else if(vk == 91) {
			return KeyCode.OPEN_BRACKET;
		} else if(vk == 92) {
			return KeyCode.BACK_SLASH;
		} else if(vk == 93) {
			return KeyCode.CLOSE_BRACKET;
		} else if(vk == 96) {
			return KeyCode.NUMPAD0;
		} else if(vk == 97) {
			return KeyCode.NUMPAD1;
		} else if(vk == 98) {
			return KeyCode.NUMPAD2;
		} else if(vk == 99) {
			return KeyCode.NUMPAD3;
		} else if(vk == 100) {
			return KeyCode.NUMPAD4;
		} else if(vk == 101) {
			return KeyCode.NUMPAD5;
		} else if(vk == 102) {
			return KeyCode.NUMPAD6;
		} else if(vk == 103) {
			return KeyCode.NUMPAD7;
		} else if(vk == 104) {
			return KeyCode.NUMPAD8;
		} else if(vk == 105) {
			return KeyCode.NUMPAD9;
		} else if(vk == 106) {
			return KeyCode.MULTIPLY;
		} else if(vk == 107) {
			return KeyCode.ADD;
		} else if(vk == 108) {
			return KeyCode.SEPARATOR;
		} else if(vk == 109) {
			return KeyCode.SUBTRACT;
		} else if(vk == 110) {
			return KeyCode.DECIMAL;
		} else if(vk == 111) {
			return KeyCode.DIVIDE;
		} else if(vk == 144) {
			return KeyCode.NUM_LOCK;
		} else if(vk == 145) {
			return KeyCode.SCROLL_LOCK;
		} else if(vk == 112) {
			return KeyCode.F1;
		} else if(vk == 113) {
			return KeyCode.F2;
		} else if(vk == 114) {
			return KeyCode.F3;
		} else if(vk == 115) {
			return KeyCode.F4;
		} else if(vk == 116) {
			return KeyCode.F5;
		} else if(vk == 117) {
			return KeyCode.F6;
		} else if(vk == 118) {
			return KeyCode.F7;
		} else if(vk == 119) {
			return KeyCode.F8;
		} else if(vk == 120) {
			return KeyCode.F9;
		} else if(vk == 121) {
			return KeyCode.F10;
		} else if(vk == 122) {
			return KeyCode.F11;
		} else if(vk == 123) {
			return KeyCode.F12;
		} else if(vk == 61440) {
			return KeyCode.F13;
		} else if(vk == 61441) {
			return KeyCode.F14;
		} else if(vk == 61442) {
			return KeyCode.F15;
		} else if(vk == 61443) {
			return KeyCode.F16;
		} else if(vk == 61444) {
			return KeyCode.F17;
		} else if(vk == 61445) {
			return KeyCode.F18;
		} else if(vk == 61446) {
			return KeyCode.F19;
		} else if(vk == 61447) {
			return KeyCode.F20;
		} else if(vk == 61448) {
			return KeyCode.F21;
		} else if(vk == 61449) {
			return KeyCode.F22;
		} else if(vk == 61450) {
			return KeyCode.F23;
		} else if(vk == 61451) {
			return KeyCode.F24;
		} else if(vk == 154) {
			return KeyCode.PRINTSCREEN;
		} else if(vk == 155) {
			return KeyCode.INSERT;
		} else if(vk == 156) {
			return KeyCode.HELP;
		} else if(vk == 157) {
			return KeyCode.META;
		} else if(vk == 192) {
			return KeyCode.BACK_QUOTE;
		} else if(vk == 222) {
			return KeyCode.QUOTE;
		} else if(vk == 224) {
			return KeyCode.KP_UP;
		} else if(vk == 225) {
			return KeyCode.KP_DOWN;
		} else if(vk == 226) {
			return KeyCode.KP_LEFT;
		} else if(vk == 227) {
			return KeyCode.KP_RIGHT;
		} else if(vk == 513) {
			return KeyCode.COLON;
		} else if(vk == 514) {
			return KeyCode.CIRCUMFLEX;
		} else if(vk == 515) {
			return KeyCode.DOLLAR;
		} else if(vk == 516) {
			return KeyCode.EURO_SIGN;
		} else if(vk == 517) {
			return KeyCode.EXCLAMATION_MARK;
		} else if(vk == 518) {
			return KeyCode.INVERTED_EXCLAMATION_MARK;
		} else if(vk == 519) {
			return KeyCode.LEFT_PARENTHESIS;
		} else if(vk == 520) {
			return KeyCode.NUMBER_SIGN;
		} else if(vk == 521) {
			return KeyCode.PLUS;
		} else if(vk == 522) {
			return KeyCode.RIGHT_PARENTHESIS;
		} else if(vk == 523) {
			return KeyCode.UNDERSCORE;
		} else {
			System.err.println("Unknown key: " + vk);
		}
		return null;
	}
	
	/**
	 * Prints every KeyCode name so the table above can be checked against the enum.
	 */
	public static void main(String[] args) {
		for(final KeyCode k: KeyCode.values()) {
			System.out.println(k.name());
		}
	}

}
