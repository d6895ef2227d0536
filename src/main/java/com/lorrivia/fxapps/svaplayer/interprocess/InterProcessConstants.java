/*
 * Holds the method names used as the method field of calls between the two processes, with
 * commands in one group and events from the FX app in another. Five side codes appear in int and
 * string form, with a mapping from string to int. It also defines the DEBUG flag, computed once
 * when the class loads from a date check and a machine check, plus the calendar helpers that the
 * date check uses.
 */
package com.lorrivia.fxapps.svaplayer.interprocess;

import java.util.Calendar;
import java.util.Date;

public class InterProcessConstants {
	// Commands:
	public static final String IVE_MOVED_TO = "IVE_MOVED_TO";
	public static final String FRAME_STATE = "FRAME_STATE";
	public static final String FRAME_ACTIVATED = "FRAME_ACTIVATED";
	public static final String DOCK_TO = "DOCK_TO";
	public static final String SEEK_TO = "SEEK_TO";
	public static final String PLAY = "PLAY";
	public static final String PAUSE = "PAUSE";
	public static final String PAUSE_FOR_DIAGRAM = "PAUSE_FOR_DIAGRAM";
	public static final String STOP = "STOP";
	public static final String GET_CURRENT_POS_MS = "GET_CURRENT_POS_MS";
	public static final String CLOSE_PLAYER = "CLOSE_PLAYER";
	public static final String SET_COWBOY_SETTINGS = "SET_COWBOY_SETTINGS";
	public static final String START_RECORDING = "START_RECORDING";
	public static final String GET_RECORDING_TIME = "GET_RECORDING_TIME";
	public static final String CLEAR_RECORDING = "CLEAR_RECORDING";
	public static final String SET_PLAYER_ENABLED = "SET_PLAYER_ENABLED";
	public static final String OPEN = "OPEN";
	public static final String SET_BETTER_INDICATED_TRACK_SIZE = "SET_BETTER_INDICATED_TRACK_SIZE";
	public static final String PLAY_IF_RUNNING = "PLAY_IF_RUNNING";
	public static final String IS_MEDIA_REALIZED = "IS_MEDIA_REALIZED";
	public static final String TRANSLATE = "TRANSLATE";
	public static final String SET_MESSAGE = "SET_MESSAGE";
	public static final String GET_UPPER_RIGHT_CORNER = "GET_UPPER_RIGHT_CORNER";
	public static final String GET_LOWER_RIGHT_CORNER = "GET_LOWER_RIGHT_CORNER";
	public static final String GET_ACTIVATION_POINT_2016 = "GET_ACTIVATION_POINT_2016";
	public static final String GET_XYWH = "GET_XYWH";
	public static final String SET_JUMP_DISTANCE = "SET_JUMP_DISTANCE";
	public static final String CLEAR_PAUSE_MARKERS = "CLEAR_PAUSE_MARKERS";
	public static final String SET_SMOOTH_PLAY = "SET_SMOOTH_PLAY";
	public static final String SET_SHORTCUTS = "SET_SHORTCUTS";
	public static final String RESET_RATE = "RESET_RATE";
	public static final String REFLECT_GETTER_ON_WINDOW = "REFLECT_GETTER_ON_WINDOW";
	public static final String IS_DIAGRAM_EDITOR_FOCUSED = "IS_DIAGRAM_EDITOR_FOCUSED";
	public static final String CLOSE_DIAGRAM_EDITOR = "CLOSE_DIAGRAM_EDITOR";
	public static final String GET_DIAGRAM_INFO = "GET_DIAGRAM_INFO";
	public static final String SHOW_DIAGRAM_EDITOR = "SHOW_DIAGRAM_EDITOR";
	public static final String SET_DIAGRAM_BUTTONS_ADD_AND_SHOW_VISIBLE = "SET_DIAGRAM_BUTTONS_ADD_AND_SHOW_VISIBLE";
	public static final String REQUEST_PAUSE_AT = "REQUEST_PAUSE_AT";
	public static final String ADD_OR_MODIFY_DIRK = "ADD_OR_MODIFY_DIRK";

	// Events from FX app
	public static final String FROM_FX_LEFT_CLICKED = "FROM_FX_LEFT_CLICKED";
	public static final String FROM_FX_CLOSED = "FROM_FX_CLOSED";
	public static final String FROM_FX_EVENT_OPEN_MEDIA = "FROM_FX_EVENT_OPEN_MEDIA";
	public static final String FROM_FX_EVENT_OPEN_SETTINGS = "FROM_FX_EVENT_OPEN_SETTINGS";
	public static final String FROM_FX_EVENT_NEW_EVENT = "FROM_FX_EVENT_NEW_EVENT";
	public static final String FROM_FX_EVENT_PLAY_PREVIOUS = "FROM_FX_EVENT_PLAY_PREVIOUS";
	public static final String FROM_FX_EVENT_PLAY_NEXT = "FROM_FX_EVENT_PLAY_NEXT";
	public static final String FROM_FX_EVENT_SHORTCUT = "FROM_FX_EVENT_SHORTCUT";
	public static final String FROM_FX_COWBOY = "FROM_FX_COWBOY";
	public static final String FROM_FX_EVENT_STOPPED = "FROM_FX_EVENT_STOPPED";
	public static final String FROM_FX_SEEK_TO = "FROM_FX_SEEK_TO";
	public static final String FROM_FX_VIDEO_BOUNDS_CHANGING = "FROM_FX_VIDEO_BOUNDS_CHANGING";
	public static final String FROM_FX_SET_DIAGRAM_ON_TOP = "FROM_FX_SET_DIAGRAM_ON_TOP";
	public static final String FROM_FX_SET_DIAGRAMS_VISIBLE = "FROM_FX_SET_DIAGRAMS_VISIBLE";
	public static final String FROM_FX_SEND_TO_EVENT_SET = "FROM_FX_SEND_TO_EVENT_SET";
	public static final String FROM_FX_ADD_DIAGRAM = "FROM_FX_ADD_DIAGRAM";
	public static final String FROM_FX_CLOSE_DIAGRAM = "FROM_FX_CLOSE_DIAGRAM";
	public static final String FROM_FX_DELETE_DIAGRAM = "FROM_FX_DELETE_DIAGRAM";
	public static final String FROM_FX_EXPORT_DIAGRAM = "FROM_FX_EXPORT_DIAGRAM";
	public static String FROM_FX_GET_FPS = "FROM_FX_GET_FPS";
	public static String FROM_FX_GET_NEXT_KEY_FRAME = "FROM_FX_GET_NEXT_KEY_FRAME";
	public static String FROM_FX_GET_NEXT_FRAME = "FROM_FX_GET_NEXT_FRAME";
	public static final String FROM_FX_NOTIFY_DIAGRAM_PAUSE = "FROM_FX_NOTIFY_DIAGRAM_PAUSE";
	public static final String FROM_WINDOW_STATE_CHANGED = "FROM_WINDOW_STATE_CHANGED";

	/**
	 * Side codes 0 to 4; mapSideStringToInt turns the matching *_STR names into these.
	 */
	public final static int SIDE_NOTHING_INT = 0;
	public final static int SIDE_NORTH_INT = 1;
	public final static int SIDE_EAST_INT = 2;
	public final static int SIDE_SOUTH_INT = 3;
	public final static int SIDE_WEST_INT = 4;

	public final static String SIDE_NOTHING_STR = "SIDE_NOTHING";
	public final static String SIDE_NORTH_STR = "SIDE_NORTH";
	public final static String SIDE_EAST_STR = "SIDE_EAST";
	public final static String SIDE_SOUTH_STR = "SIDE_SOUTH";
	public final static String SIDE_WEST_STR = "SIDE_WEST";

	/**
	 * Example: SIDE_EAST gives 2. A null or SIDE_NOTHING gives 0, and any other text is reported
	 * on standard error and also gives 0, so the result is always 0 to 4.
	 */
	public static int mapSideStringToInt(String side) {
		if (null == side || side.equals(SIDE_NOTHING_STR)) {
			return SIDE_NOTHING_INT;
		} else if (side.equals(SIDE_NORTH_STR)) {
			return SIDE_NORTH_INT;
		} else if (side.equals(SIDE_EAST_STR)) {
			return SIDE_EAST_INT;
		} else if (side.equals(SIDE_SOUTH_STR)) {
			return SIDE_SOUTH_INT;
		} else if (side.equals(SIDE_WEST_STR)) {
			return SIDE_WEST_INT;
		} else {
			System.err.println("Unexpected value from registry: Side = " + side);
			return SIDE_NOTHING_INT;
		}
	}

	/**
	 * True only when today is the fixed day passed to isToday and the machine check in
	 * InterProcessVeryCleanUtils holds; it is computed once at class load, so it is not recomputed
	 * when the day changes.
	 */
	public static boolean DEBUG = isToday(22, 3, 2021) && InterProcessVeryCleanUtils.isVladsComputer();

	/**
	 * Month is taken as 1 to 12 and shifted to Calendar's zero-based month, so 3 becomes 2. After
	 * clear() the time fields are zero, giving midnight in the default time zone. Calendar is
	 * lenient by default, so out-of-range values roll over instead of failing.
	 */
	public static java.util.Date createDate(int day, int month, int year) {
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.clear();
		cal.set(year, month - 1, day);
		return cal.getTime();
	}

	/**
	 * Any time during the given local day counts as a match.
	 */
	public static boolean isToday(int dayOfMonth, int month, int year) {
		return isSameDay(new Date(), createDate(dayOfMonth, month, year));
	}

	/**
	 * Compares only year, month and day in the default time zone and ignores time of day.
	 */
	public static boolean isSameDay(java.util.Date day1, java.util.Date day2) {
		// Exactly one null gives false; two nulls give true below.
		if (null == day1 != (null == day2)) {
			return false;
		}
		if (null == day1 && null == day2) {
			return true;
		}

		// One Calendar is reused; each date's fields are read right after its setTime, before the
		// next setTime overwrites them.
		java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.setTime(day1);

		int day1_YEAR = cal.get(java.util.Calendar.YEAR);
		int day1_MONTH = cal.get(java.util.Calendar.MONTH);
		int day1_DAY = cal.get(java.util.Calendar.DAY_OF_MONTH);

		cal.setTime(day2);
		int day2_YEAR = cal.get(java.util.Calendar.YEAR);
		int day2_MONTH = cal.get(java.util.Calendar.MONTH);
		int day2_DAY = cal.get(java.util.Calendar.DAY_OF_MONTH);

		return day1_YEAR == day2_YEAR && day1_MONTH == day2_MONTH && day1_DAY == day2_DAY;
	}
}
