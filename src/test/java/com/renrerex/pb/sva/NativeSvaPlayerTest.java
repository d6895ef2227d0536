package com.renrerex.pb.sva;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivia.fxapps.svaplayer.PlayerFixture;
import com.lorrivia.fxapps.svaplayer.media.PlayerController;

import javafx.scene.control.Button;
import javafx.scene.media.MediaPlayer;

import org.junit.jupiter.api.Test;

import testsupport.Fx;

/** The player started with nativeplayer: the host's playback commands, rate and jumps played through vlcj. */
class NativeSvaPlayerTest {

	@Test
	void hostCommandsPlayThroughVlc() throws Exception {
		PlayerFixture fx = PlayerFixture.get();
		PlayerController.NATIVE_PLAYER = true;
		try {
			// another name for the clip, so that OPEN does not take it for the one already open
			fx.send("OPEN", "file://" + PlayerFixture.clip());
			Fx.waitFor("the clip in vlc", 10000, () -> fx.ctrl.getPlayer() instanceof NativeSvaPlayer && fx.ctrl.isMediaRealized());
			NativeSvaPlayer p = (NativeSvaPlayer) fx.ctrl.getPlayer();
			Fx.waitFor("its first picture", 5000, () -> Fx.call(() -> p.videoImageView.getImage() != null && p.videoImageView.getParent() != null
					&& p.videoImageView.getFitWidth() > 0));
			Fx.waitFor("paused at its start", 5000, () -> p.getStatus() == MediaPlayer.Status.PAUSED && fx.pos() < 40);
			fx.send("PLAY");
			Fx.waitFor("playing", 5000, () -> fx.pos() > 300);
			fx.send("PAUSE");
			Fx.waitFor("paused", 3000, () -> p.getStatus() == MediaPlayer.Status.PAUSED);
			fx.send("SEEK_TO", "3000");
			fx.waitNear(3000);
			Fx.run(() -> fx.<Button>node("_btnJump").fire());
			fx.waitNear(5000);
			Fx.run(() -> fx.<Button>node("_btnAccelerate").fire());
			assertEquals(2.0, p._rate);
			fx.send("PLAY");
			Fx.waitFor("played at twice the speed", 5000, () -> fx.pos() > 5200);
			long[] t = { fx.pos(), System.currentTimeMillis() };
			Thread.sleep(1000);
			double speed = (fx.pos() - t[0]) / (double) (System.currentTimeMillis() - t[1]);
			assertTrue(speed > 1.3 && speed < 2.7, "speed " + speed);
			// at its end vlc has stopped: a seek plays it again there, paused
			Fx.waitFor("the end", 8000, () -> fx.pos() == 10000);
			// as a host does, seek only after the controller's 100 ms status loop has seen the end
			Thread.sleep(300);
			fx.send("SEEK_TO", "4000");
			Fx.waitFor("paused again", 3000, () -> p.getStatus() == MediaPlayer.Status.PAUSED);
			fx.waitNear(4000);
			fx.send("RESET_RATE");
			assertEquals(1.0, p._rate);
			// played to its end, SEEK_TO, PLAY: it plays on from there every time
			for (int i = 0; i < 6; i++) {
				fx.send("SEEK_TO", "9500");
				fx.send("PLAY");
				Fx.waitFor("the end again", 3000, () -> fx.pos() == 10000);
				Thread.sleep(300);
				fx.send("SEEK_TO", "1000");
				fx.waitNear(1000);
				fx.send("PLAY");
				Fx.waitFor("playing on from 1000", 3000, () -> fx.pos() / 500 == 3);
			}
			// a seek past the end holds the clip's duration
			fx.send("PAUSE");
			Fx.waitFor("paused once more", 3000, () -> p.getStatus() == MediaPlayer.Status.PAUSED);
			fx.send("SEEK_TO", "20000");
			fx.waitNear(10000);
		} finally {
			PlayerController.NATIVE_PLAYER = false;
			// the JavaFX view goes back only into an empty pane
			Fx.run(() -> fx.ctrl.getPaneForDirk().getChildren().clear());
			fx.send("OPEN", PlayerFixture.clip());
			Fx.waitFor("the clip in JavaFX again", 10000, () -> fx.ctrl.getPlayer().isFx() && fx.ctrl.isMediaRealized());
		}
	}
}
