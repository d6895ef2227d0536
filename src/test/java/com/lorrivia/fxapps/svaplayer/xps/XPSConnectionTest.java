/*
 * Sends host commands through fx.send to the shared player and checks the answers, the position,
 * status and controls, and the messages sent back through fx.expect. Answers are string arrays,
 * empty when there is nothing to report. A test that changes a shared setting, such as the jump
 * distance, sets it back before it ends.
 */
package com.lorrivia.fxapps.svaplayer.xps;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivia.fxapps.svaplayer.PlayerFixture;
import com.lorrivia.fxapps.svaplayer.utils.Translation;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.media.MediaPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.Fx;

/** The host's commands, sent over the socket transport to the player built from Player.fxml. */
class XPSConnectionTest {

	static PlayerFixture fx;

	@BeforeAll
	static void player() throws Exception {
		fx = PlayerFixture.get();
	}

	@Test
	void openShowsTheWindowAtTheGivenPosition() throws Exception {
		// The nanoTime in the name gives a file path not yet opened in this run.
		File copy = new File(PlayerFixture.home(), "copy" + System.nanoTime() + ".mp4");
		Files.copy(new File(PlayerFixture.clip()).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		assertArrayEquals(new String[0], fx.send("OPEN", copy.getPath(), "500"));
		Fx.waitFor("window", 5000, () -> fx.stage.isShowing());
		// A floor of 460 lets the reported position sit up to 40 ms short of the requested 500.
		Fx.waitFor("the clip at 500", 5000, () -> fx.pos() >= 460);
	}

	@Test
	void playbackCommands() throws Exception {
		fx.ready(0);
		assertArrayEquals(new String[] { "true" }, fx.send("IS_MEDIA_REALIZED"));
		fx.send("SEEK_TO", "700");
		fx.waitNear(700);
		fx.send("PLAY");
		Fx.waitFor("playing", 3000, () -> fx.pos() > 800);
		fx.send("PAUSE");
		Fx.waitFor("paused", 3000, () -> fx.ctrl.getStatus() == MediaPlayer.Status.PAUSED);
		long at = fx.pos();
		Thread.sleep(200);
		// An unchanged position after 200 ms shows the pause holds; PLAY_IF_RUNNING then has to
		// move it past that point.
		assertEquals(at, fx.pos());
		fx.send("PLAY_IF_RUNNING");
		Fx.waitFor("playing again", 3000, () -> fx.pos() > at);
		fx.send("STOP");
		Fx.waitFor("stopped", 3000, () -> fx.ctrl.getStatus() == MediaPlayer.Status.STOPPED);
		fx.waitNear(0);

		fx.ready(1000);
		fx.send("SET_JUMP_DISTANCE", "300");
		Fx.run(() -> fx.<Button>node("_btnJumpBack").fire());
		// With a jump of 300, jumping back from 1000 lands near 700.
		fx.waitNear(700);
		fx.send("SET_JUMP_DISTANCE", "2000");

		Fx.run(() -> fx.<Button>node("_btnAccelerate").fire());
		// One press from the normal rate gives x2.0, and after RESET_RATE the label is empty.
		assertEquals("Speed: x2.0", Fx.call(() -> fx.<Label>node("_lblSpeed").getText()));
		fx.send("RESET_RATE");
		Fx.flush();
		assertEquals("", Fx.call(() -> fx.<Label>node("_lblSpeed").getText()));

		fx.send("setVolume", "0.25");
		fx.expect("volumeChanged [0.25]");
		assertEquals(25, Fx.call(() -> fx.<Slider>node("_volumeSlider").getValue()));
	}

	@Test
	void pauseMarkers() throws Exception {
		fx.ready(200);
		fx.send("REQUEST_PAUSE_AT", "900");
		fx.send("PLAY");
		fx.expect("FROM_FX_NOTIFY_DIAGRAM_PAUSE [true]");
		long at = fx.pos();
		// Asked to pause at 900 from a start of 200, the clip stops between 850 and 999.
		assertTrue(at >= 850 && at < 1000, "paused at " + at);

		fx.ready(200);
		fx.send("REQUEST_PAUSE_AT", "900");
		Thread.sleep(100); // pauseAt adds the marker on the worker pool
		fx.send("CLEAR_PAUSE_MARKERS");
		fx.send("PLAY");
		// Getting past 1200 shows the cleared marker at 900 no longer stops playback.
		Fx.waitFor("playing past the cleared marker", 3000, () -> fx.pos() > 1200);
	}

	@Test
	void diagramBar() throws Exception {
		fx.ready(1000);
		fx.send("SET_JUMP_DISTANCE", "500");
		fx.send("SHOW_DIAGRAM_EDITOR", "/tmp/diagram.png", "1", "5");
		Fx.flush();
		assertNotNull(fx.node("_btnStepRightSmall"));
		String[] info = fx.send("GET_DIAGRAM_INFO");
		// The second field of the info is the position, 1000 from fx.ready, and the third is the
		// last argument given to SHOW_DIAGRAM_EDITOR.
		assertEquals(1000, (long) Double.parseDouble(info[1]));
		assertEquals("5", info[2]);
		assertArrayEquals(new String[] { "false" }, fx.send("IS_DIAGRAM_EDITOR_FOCUSED"));

		Fx.run(() -> fx.<Button>node("_btnStepRightSmall").fire());
		fx.waitNear(1040);
		fx.still();
		Fx.run(() -> fx.<Button>node("_btnStepLeftBig").fire());
		// The small step moves 1000 to 1040, and with a jump distance of 500 the big step back
		// moves 1040 to 540.
		fx.waitNear(540);
		fx.send("SET_JUMP_DISTANCE", "2000");
		Fx.run(() -> fx.<Button>node("_btnExport").fire());
		fx.expect("FROM_FX_EXPORT_DIAGRAM");
		Fx.run(() -> fx.<Button>node("_btnRemove").fire());
		fx.expect("FROM_FX_DELETE_DIAGRAM");
		Fx.run(() -> fx.<Button>node("_btnClose").fire());
		fx.expect("FROM_FX_CLOSE_DIAGRAM");

		fx.send("CLOSE_DIAGRAM_EDITOR");
		Fx.flush();
		assertNull(fx.node("_btnStepRightSmall"));
		assertNotNull(fx.node("_timeSlider"));
	}

	@Test
	void dockingBesideTheHost() throws Exception {
		fx.ready(0);
		fx.send("DOCK_TO", "SIDE_EAST");
		fx.send("IVE_MOVED_TO", "100", "100", "300", "200");
		// Docked east of a host at (100, 100) that is 300 wide, the window goes to x 100 + 300 =
		// 400 at the host's y, and tells the host so.
		Fx.waitFor("docked east", 3000, () -> fx.stage.getX() == 400 && fx.stage.getY() == 100);
		fx.expect("IVE_MOVED_TO [400, 100,");
		fx.send("DOCK_TO", "SIDE_NOTHING");

		int x = (int) fx.stage.getX(), y = (int) fx.stage.getY(), w = (int) fx.stage.getWidth(), h = (int) fx.stage.getHeight();
		assertArrayEquals(new String[] { "" + (x + w), "" + (y + h), "" + x, "" + y, "" + w, "" + h, "false" },
				fx.send("GET_LOWER_RIGHT_CORNER"));
		assertArrayEquals(new String[] { "" + (x + w), "" + y }, fx.send("GET_UPPER_RIGHT_CORNER"));
		// The activation point is the middle of the window's width, 70 pixels above its bottom
		// edge.
		assertArrayEquals(new String[] { "" + (x + w / 2), "" + (y + h - 70) }, fx.send("GET_ACTIVATION_POINT_2016"));
		assertArrayEquals(new String[] { "true" }, fx.send("REFLECT_GETTER_ON_WINDOW", "isShowing"));
		// A getter that does not exist answers with the name of the exception class instead of a
		// value.
		assertEquals("java.lang.NoSuchMethodException", fx.send("REFLECT_GETTER_ON_WINDOW", "noSuchGetter")[0]);
		assertEquals(1, fx.send("FRAME_ACTIVATED").length);

		// Cleared so the check below cannot match the earlier IVE_MOVED_TO message.
		fx.received.clear();
		Fx.run(() -> fx.stage.setX(x + 20));
		fx.expect("IVE_MOVED_TO [" + (x + 20) + ", " + y + ",");
	}

	@Test
	void recordingMarker() throws Exception {
		fx.ready(1200);
		fx.send("START_RECORDING");
		assertArrayEquals(new String[] { "1200" }, fx.send("GET_RECORDING_TIME"));
		fx.send("CLEAR_RECORDING");
		assertArrayEquals(new String[0], fx.send("GET_RECORDING_TIME"));
	}

	@Test
	void messagesAndState() throws Exception {
		fx.ready(0);
		fx.send("SET_MESSAGE", "hello");
		Fx.flush();
		assertEquals("hello", Fx.call(() -> fx.<Label>node("_lblMessage").getText()));
		fx.send("TRANSLATE", "Close", "Schliessen");
		assertEquals("Schliessen", Translation.translate("Close", "Close"));

		fx.send("SET_PLAYER_ENABLED", "false");
		Fx.flush();
		assertTrue(fx.node("_borderPane").isDisabled());
		fx.send("SET_PLAYER_ENABLED", "true");
		Fx.flush();
		assertFalse(fx.node("_borderPane").isDisabled());

		fx.send("CLOSE_PLAYER");
		Fx.flush();
		assertFalse(fx.stage.isShowing());
		// Once closed, the player answers the position query with nothing.
		assertArrayEquals(new String[0], fx.send("GET_CURRENT_POS_MS"));
	}
}
