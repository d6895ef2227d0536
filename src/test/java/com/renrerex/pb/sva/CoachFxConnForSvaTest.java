/*
 * Drives the player fixture with host commands and checks both sides of a drawing's life. One side
 * is what the connector's _player node shows over the video and in the editor window the player
 * opens. The other is the messages the player sends back when that editor closes. drawing builds
 * the JSON the host sends, editorWindow finds the opened editor, and messages gathers the replies
 * by how they start. The steps rely on their order: the preferences go out before the first
 * MODIFY_DIRK, so its editor already shows spotlight-in 0.75.
 */
package com.renrerex.pb.sva;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivia.fxapps.svaplayer.PlayerFixture;
import com.lorrivia.fxapps.svaplayer.coachfx.CoachFxFactory;
import com.renrerex.drawfx.Editor;
import com.renrerex.drawfx.UserPreferencesSerializer;
import com.renrerex.drawfx.graphics.EditorTimeline.AnimationStatus;
import com.renrerex.drawfx.graphics.RectangleGraphic;
import com.renrerex.drawfx.model.UserPreferences;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javafx.scene.media.MediaPlayer;
import javafx.stage.Window;
import javafx.util.Duration;

import org.junit.jupiter.api.Test;

import testsupport.Fx;

/** The host's drawing commands: drawings played over the paused video, and edited in the editor's window. */
class CoachFxConnForSvaTest {

	/**
	 * Made on the FX thread with a fresh editor; the number of default rectangles is what the
	 * later checks count, as the two of the prepared drawing.
	 */
	static String drawing(int rectangles) {
		return Fx.call(() -> {
			Editor e = new Editor();
			for (int i = 0; i < rectangles; i++) {
				e.getGraphics().add(new RectangleGraphic(e));
			}
			return e.saveToJson(false);
		});
	}

	/**
	 * Polls for up to 5 s, then returns the root of the first window whose scene root is an
	 * Editor, so with several editors open the order of Window.getWindows() decides which one.
	 */
	static Editor editorWindow() {
		Fx.waitFor("the editor's window", 5000, () -> Fx.call(() -> Window.getWindows().stream()
				.anyMatch(w -> w.getScene() != null && w.getScene().getRoot() instanceof Editor)));
		return Fx.call(() -> (Editor) Window.getWindows().stream().filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof Editor)
				.findFirst().get().getScene().getRoot());
	}

	/** The player's messages up to the last of those starting so (they may come in any order), by their start. */
	static Map<String, String> messages(PlayerFixture fx, String... starts) throws InterruptedException {
		Map<String, String> got = new HashMap<>();
		// One deadline serves all starts: each poll waits only for the time left, and once it has
		// passed poll returns null at once and the error lists what did come.
		long end = System.currentTimeMillis() + 5000;
		while (got.size() < starts.length) {
			String m = fx.received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			if (m == null) {
				throw new AssertionError("only " + got);
			}
			// A message is kept under every start it begins with, and one matching none is
			// dropped; the start "saveDirk [" carries its bracket because "saveDirksPreferences"
			// also begins with "saveDirk".
			Arrays.stream(starts).filter(m::startsWith).forEach(start -> got.put(start, m));
		}
		return got;
	}

	@Test
	void drawingsOverTheVideo() throws Exception {
		PlayerFixture fx = PlayerFixture.get().ready(1000);
		String file = new File(PlayerFixture.home(), "none.png").getPath();
		// Made on the FX thread; 0.75 is the value the editor must show later and the saved
		// preferences must contain, and the JSON's line breaks are taken out before it is sent.
		String prefs = Fx.call(() -> {
			UserPreferences p = new UserPreferences();
			p.setSpotlightIn(0.75);
			return UserPreferencesSerializer.toJson(p).replace("\n", "");
		});
		// as a host does first (a closing drawing sets them again): the player's own defaults
		fx.send("SET_SHORTCUTS", "38", "40", "39", "37", "44", "46", "88", "87", "69");
		fx.send("SET_DIRKS_PREFERENCES", prefs);
		CoachFxConnForSva cfx = (CoachFxConnForSva) CoachFxFactory.getCoachFx();

		fx.send("PREPARE_FOR_DIRK", "7", drawing(2), file);
		Fx.waitFor("the prepared drawing", 5000, () -> Fx.call(() -> cfx._player != null && cfx._player.getGraphics().size() == 2));
		fx.send("SHOW_EMBEDDED_DIRK", "7", drawing(2), file);
		Fx.waitFor("the drawing over the video", 5000, () -> Fx.call(() -> fx.ctrl.getPaneForDirk().getChildren().contains(cfx._player)
				&& cfx._player.getEditorTimeline().getAnimationStatus() == AnimationStatus.PLAYING && cfx._player.getImage() != null));

		// changed and closed: saved, then played over the picture when the user presses play
		fx.send("MODIFY_DIRK", "7", drawing(2), file, "1000");
		Editor editor = editorWindow();
		assertEquals(0.75, Fx.call(() -> editor.getUserPreferences().getSpotlightIn()));
		Fx.run(() -> {
			editor.getGraphics().add(new RectangleGraphic(editor));
			// a short drawing, so that the video goes on soon
			editor.getGraphics().forEach(g -> g.setShowingDuration(Duration.seconds(1)));
			editor.getEditorTimeline().setDuration(Duration.seconds(1));
			editor.getOnClose().run();
		});
		// Closing a changed drawing sends the save, the preferences and the close; the save ends
		// with the time given to MODIFY_DIRK and the drawing's id 7.
		Map<String, String> m = messages(fx, "saveDirk [", "saveDirksPreferences", "dirkClosed");
		assertTrue(m.get("saveDirk [").endsWith(", 1000, 1, 7]"), m.get("saveDirk ["));
		assertTrue(m.get("saveDirksPreferences").contains("0.75"));
		assertEquals("dirkClosed [7]", m.get("dirkClosed"));
		fx.send("PLAY");
		Fx.waitFor("the saved drawing played", 5000, () -> Fx.call(() -> fx.ctrl.getPaneForDirk().getChildren().contains(cfx._player)
				&& cfx._player.getGraphics().size() == 3));
		Fx.waitFor("the video after it", 5000, () -> fx.ctrl.getStatus() == MediaPlayer.Status.PLAYING
				&& Fx.call(() -> !fx.ctrl.getPaneForDirk().getChildren().contains(cfx._player)));

		// emptied: deleted
		fx.ready(2000);
		fx.send("MODIFY_DIRK", "7", drawing(1), file, "2000");
		Editor emptied = editorWindow();
		Fx.run(() -> {
			emptied.getGraphics().clear();
			emptied.getOnClose().run();
		});
		// With every graphic removed, the close reports deleteDirk for id 7 instead of a save.
		assertEquals("deleteDirk [7]", messages(fx, "deleteDirk", "dirkClosed").get("deleteDirk"));

		// a new one at the position given
		fx.send("ADD_OR_MODIFY_DIRK", "3000", file);
		Editor added = editorWindow();
		Fx.run(() -> {
			added.getGraphics().add(new RectangleGraphic(added));
			added.getOnClose().run();
		});
		m = messages(fx, "saveDirk [", "dirkClosed");
		// ADD_OR_MODIFY_DIRK passes no id, so the save carries null for it and the close reports
		// 0.
		assertTrue(m.get("saveDirk [").endsWith(", 3000, 10, null]"), m.get("saveDirk ["));
		assertEquals("dirkClosed [0]", m.get("dirkClosed"));
	}
}
