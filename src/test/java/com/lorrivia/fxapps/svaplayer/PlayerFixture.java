package com.lorrivia.fxapps.svaplayer;

import com.lorrivia.fxapps.svaplayer.interprocess.AnswerGiver;
import com.lorrivia.fxapps.svaplayer.interprocess.ClientAndServer;
import com.lorrivia.fxapps.svaplayer.media.PlayerController;
import com.lorrivia.fxapps.svaplayer.xps.XPSConnection;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.media.MediaPlayer;
import javafx.stage.Stage;

import testsupport.Fx;

/**
 * The player as GameWindow builds it (PlayerController from the real Player.fxml on a stage, joined
 * by XPSConnection), once per test JVM since the controller is a singleton, and a host side on
 * ClientAndServer that records every message the player sends as "METHOD [args]".
 */
public final class PlayerFixture implements AnswerGiver {

	private static PlayerFixture INSTANCE;
	private static File HOME;

	public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	public ClientAndServer host;
	public Stage stage;
	public PlayerController ctrl;

	/** Points the transport's folder at a fresh temporary one, never the real ~/.xpsun. */
	public static synchronized File home() throws IOException {
		if (HOME == null) {
			HOME = Files.createTempDirectory("xpsun").toFile();
			ClientAndServer.WORKING_DIR = HOME;
			ClientAndServer.IPC_SETTINGS = new File(HOME, "ipc.cfg");
		}
		return HOME;
	}

	public static synchronized PlayerFixture get() throws Exception {
		if (INSTANCE == null) {
			home();
			PlayerFixture f = new PlayerFixture();
			f.host = new ClientAndServer(f, "XPS", "SvaPlayer");
			f.stage = Fx.call(() -> {
				Stage s = new Stage();
				s.setWidth(680);
				s.setHeight(400);
				PlayerController.STAGE = s;
				s.setScene(new Scene(FXMLLoader.load(PlayerController.class.getResource("Player.fxml"))));
				return s;
			});
			f.ctrl = PlayerController.GENERATED_INSTANCE;
			new XPSConnection(f.stage, f.ctrl, false);
			Fx.waitFor("the link", 10000, () -> f.host.isConnected() && XPSConnection.INSTANCE._cas.isConnected());
			INSTANCE = f;
		}
		return INSTANCE;
	}

	public static String clip() throws Exception {
		return Paths.get(PlayerFixture.class.getResource("clip.mp4").toURI()).toString();
	}

	/** Sends a command as the host does and returns the player's answer. */
	public String[] send(String method, String... params) throws IOException {
		return host.answer(method, params, false);
	}

	/** Shows the window with the clip open and paused at ms, after dropping earlier messages. */
	public PlayerFixture ready(long ms) throws Exception {
		send("CLOSE_DIAGRAM_EDITOR");
		if (!stage.isShowing() || !ctrl.isMediaRealized()) {
			send("OPEN", clip());
			Fx.waitFor("the clip", 10000, () -> stage.isShowing() && ctrl.isMediaRealized());
		}
		send("PAUSE");
		Fx.waitFor("paused", 5000, () -> ctrl.getStatus() == MediaPlayer.Status.PAUSED || ctrl.getStatus() == MediaPlayer.Status.READY);
		still();
		send("SEEK_TO", Long.toString(ms));
		waitNear(ms);
		still();
		Fx.flush();
		received.clear();
		return this;
	}

	public long pos() {
		try {
			return Long.parseLong(send("GET_CURRENT_POS_MS")[0]);
		} catch (Exception e) {
			return -1;
		}
	}

	/** Waits until the position has not changed for 200 ms: only then does a seek count as one made while paused. */
	public void still() throws InterruptedException {
		Fx.waitFor("a still picture", 3000, () -> !ctrl.isMoving());
		Thread.sleep(250);
		Fx.waitFor("a still picture", 3000, () -> !ctrl.isMoving());
	}

	/** Waits until the position the host reads and the media player's own are within a frame (40 ms) of ms. */
	public void waitNear(long ms) {
		long end = System.currentTimeMillis() + 5000;
		for (long p; Math.abs((p = pos()) - ms) >= 40 || Math.abs(ctrl.getCurrentTime(true).toMillis() - ms) >= 40; ) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("position " + p + ", not " + ms);
			}
			Fx.flush();
		}
	}

	/** Waits for a message from the player that starts with the given text and returns it. */
	public String expect(String start) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		for (String m; (m = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
			if (m.startsWith(start)) {
				return m;
			}
		}
		throw new AssertionError("no message " + start);
	}

	@SuppressWarnings("unchecked")
	public <T extends Node> T node(String fxId) {
		return (T) stage.getScene().lookup("#" + fxId);
	}

	@Override
	public String[] answer(String question, String[] args, boolean retry) {
		received.add(question + " " + Arrays.toString(args));
		return new String[0];
	}

	@Override
	public void answerThreadly(String question, String[] args, boolean retry) {
		answer(question, args, retry);
	}

	@Override
	public void logErr(String mesg) {
	}

	@Override
	public void logErr(Exception e) {
	}
}
