/*
 * Drives the shared player window with synthetic key and mouse events and button fires. It then
 * checks the clip's position and status, the speed label, and the messages the host gets through
 * fx.expect. Each test first puts the clip at a known position with fx.ready, and closing fx.send
 * calls set shared settings back to the values the other tests use.
 */
package com.lorrivia.fxapps.svaplayer.media;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorrivia.fxapps.svaplayer.PlayerFixture;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javafx.beans.value.ChangeListener;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.Fx;

/** The window's own controls and the events it tags for the host. */
class PlayerControllerTest {

	static PlayerFixture fx;

	@BeforeAll
	static void player() throws Exception {
		fx = PlayerFixture.get();
	}

	static void key(KeyCode code, String text, boolean shift) {
		// Fired at the stage; of the modifier flags, this helper sets only shift.
		Fx.run(() -> Event.fireEvent(fx.stage, new KeyEvent(KeyEvent.KEY_PRESSED, text, text, code, shift, false, false, false)));
	}

	static void mouse(String fxId, javafx.event.EventType<MouseEvent> type, MouseButton button, double x) {
		// The primary-down or secondary-down flag follows the button, as on a real press.
		Fx.run(() -> Event.fireEvent(fx.node(fxId), new MouseEvent(type, x, 50, x, 50, button, 1,
				false, false, false, false, button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY,
				false, false, false, null)));
	}

	static void fire(String fxId) {
		Fx.run(() -> fx.<Button>node(fxId).fire());
	}

	static String speed() {
		return Fx.call(() -> fx.<Label>node("_lblSpeed").getText());
	}

	@Test
	void windowControlsAndKeys() throws Exception {
		fx.ready(1000);
		fire("_btnPlay");
		Fx.waitFor("playing", 3000, () -> fx.ctrl.getStatus() == MediaPlayer.Status.PLAYING);
		fire("_btnPlay");
		Fx.waitFor("paused", 3000, () -> fx.ctrl.getStatus() == MediaPlayer.Status.PAUSED);

		fx.ready(1000);
		// From 1000 the jump lands near 3000, and LEFT brings it back near 1000: 2000 ms each way.
		fire("_btnJump");
		fx.waitNear(3000);
		fx.still();
		key(KeyCode.LEFT, "", false);
		fx.waitNear(1000);
		fx.still();
		Fx.run(() -> fx.<Slider>node("_timeSlider").setValue(50));
		fx.waitNear(5000);

		for (int i = 0; i < 4; i++) {
			key(KeyCode.UP, "", false);
		}
		fire("_btnAccelerate");
		assertEquals("Speed: x8.0", speed());
		for (int i = 0; i < 7; i++) {
			fire("_btnDecelerate");
		}
		assertEquals("Speed: x0.125", speed());
		// Resetting keeps the changed rate from reaching later tests on the same player.
		fx.send("RESET_RATE");

		fire("_btnVolumeMin");
		fx.expect("volumeChanged [0.0]");
		fire("_btnVolumeMax");
		fx.expect("volumeChanged [1.0]");
		// The slider counts in percent, so 40 reaches the host as 0.4.
		Fx.run(() -> fx.<Slider>node("_volumeSlider").setValue(40));
		fx.expect("volumeChanged [0.4]");
	}

	@Test
	void dragOnTheVideoScrubs() throws Exception {
		fx.send("SET_COWBOY_SETTINGS", "20", "100000");
		fx.ready(1000);
		mouse("_overlayPane", MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, 100);
		mouse("_overlayPane", MouseEvent.MOUSE_DRAGGED, MouseButton.PRIMARY, 200);
		// Dragging from x 100 to x 200 moves the clip from 1000 to about 2000.
		fx.waitNear(2000);
		mouse("_overlayPane", MouseEvent.MOUSE_CLICKED, MouseButton.PRIMARY, 200);
		fx.send("SET_COWBOY_SETTINGS", "100", "75000");
	}

	@Test
	void clicksAndKeysTagEvents() throws Exception {
		fx.ready(1000);
		mouse("_overlayPane", MouseEvent.MOUSE_CLICKED, MouseButton.PRIMARY, 100);
		fx.expect("FROM_FX_LEFT_CLICKED [1, 1000]");
		mouse("_overlayPane", MouseEvent.MOUSE_CLICKED, MouseButton.SECONDARY, 100);
		fx.expect("FROM_FX_EVENT_NEW_EVENT [1000]");

		// Comma and period give the tags of a left and a right click, and the 1000 in them is the
		// position set by fx.ready.
		key(KeyCode.COMMA, ",", false);
		fx.expect("FROM_FX_LEFT_CLICKED [1, 1000]");
		key(KeyCode.PERIOD, ".", false);
		fx.expect("FROM_FX_EVENT_NEW_EVENT [1000]");
		key(KeyCode.W, "w", false);
		fx.expect("FROM_FX_EVENT_PLAY_PREVIOUS");
		key(KeyCode.E, "e", false);
		fx.expect("FROM_FX_EVENT_PLAY_NEXT");
		key(KeyCode.D, "d", false);
		fx.expect("hideOrShowDiagrams");
		key(KeyCode.A, "a", true);
		fx.expect("FROM_FX_EVENT_SHORTCUT [97]");
		key(KeyCode.X, "x", false);
		fx.expect("FROM_FX_ADD_DIAGRAM [1000.");

		// AWT key codes: the arrows, comma, period, then A to add a diagram
		fx.send("SET_SHORTCUTS", "38", "40", "39", "37", "44", "46", "65");
		fx.ready(1000);
		// A now adds a diagram while W still plays the previous clip, so keys past the shorter
		// list keep their binding.
		key(KeyCode.A, "a", false);
		fx.expect("FROM_FX_ADD_DIAGRAM [1000.");
		key(KeyCode.W, "w", false);
		fx.expect("FROM_FX_EVENT_PLAY_PREVIOUS");
		// Here 88, 87, 69 and 68 are the AWT codes of X, W, E and D, the keys that gave
		// add-diagram, previous, next and diagrams above.
		fx.send("SET_SHORTCUTS", "38", "40", "39", "37", "44", "46", "88", "87", "69", "true", "68");
	}

	@Test
	void reloadAndKeysWithoutMedia() throws Exception {
		fx.ready(1000);
		Object before = fx.ctrl.getPlayer();
		Fx.run(() -> Event.fireEvent(fx.stage, new KeyEvent(KeyEvent.KEY_PRESSED, "r", "r", KeyCode.R, false, true, false, false)));
		// Only a different player object with realized media counts as reloaded; the position then
		// stays near 1000.
		Fx.waitFor("a new player", 10000, () -> fx.ctrl.getPlayer() != before && fx.ctrl.isMediaRealized());
		fx.waitNear(1000);

		fx.send("OPEN", new File(PlayerFixture.home(), "missing.mp4").getPath());
		// No assertion follows: the key press with a missing media file only has to go through.
		key(KeyCode.COMMA, ",", false);
	}

	@Test
	void aClipThatFailsIsTriedTenTimesMore() throws Exception {
		File bad = new File(PlayerFixture.home(), "bad.mp4");
		Files.write(bad.toPath(), new byte[5000]);
		Set<Object> players = ConcurrentHashMap.newKeySet();
		// A set, so each player object counts once.
		ChangeListener<MediaPlayer> l = (o, was, now) -> players.add(now);
		MediaView view = Fx.call(() -> (MediaView) FxPlayerForSva.getMediaComponentStatic());
		Fx.run(() -> view.mediaPlayerProperty().addListener(l));
		fx.send("OPEN", bad.getPath());
		// Eleven players are the first try plus ten more.
		Fx.waitFor("11 players", 10000, () -> players.size() == 11);
		Fx.run(() -> view.mediaPlayerProperty().removeListener(l));
	}
}
