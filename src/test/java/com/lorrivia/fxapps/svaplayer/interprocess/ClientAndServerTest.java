package com.lorrivia.fxapps.svaplayer.interprocess;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lorrivia.fxapps.svaplayer.PlayerFixture;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import testsupport.Fx;

/** The socket transport: how a call is framed, and the port the peer finds. */
class ClientAndServerTest {

	/** Answers with its arguments joined by commas; "fail" throws. */
	static class Join implements AnswerGiver {
		@Override
		public String[] answer(String question, String[] args, boolean retry) throws IOException {
			if (question.equals("fail")) {
				throw new IOException("fail");
			}
			return new String[] { question + ":" + String.join(",", args) };
		}

		@Override
		public void answerThreadly(String question, String[] args, boolean retry) {
		}

		@Override
		public void logErr(String mesg) {
		}

		@Override
		public void logErr(Exception e) {
		}
	}

	static ClientAndServer[] pair(String a, String b) throws Exception {
		PlayerFixture.home();
		ClientAndServer[] p = { new ClientAndServer(new Join(), a, b), new ClientAndServer(new Join(), b, a) };
		Fx.waitFor("the link", 10000, () -> p[0].isConnected() && p[1].isConnected());
		return p;
	}

	@Test
	void framingAndEscaping() throws Exception {
		ClientAndServer a = pair("JoinA", "JoinB")[0];
		// "|" inside a value survives, empty values vanish, null goes as "null"
		assertArrayEquals(new String[] { "m:x|y,null,z" }, a.answer("m", new String[] { "x|y", "", null, "z" }, false));
		assertArrayEquals(new String[] { "m:" }, a.answer("m", null, false));
		// a handler that throws answers "error", which the asker gets as null
		assertNull(a.answer("fail", new String[0], false));
		assertArrayEquals(new String[] { "m:1" }, a.answer("m", new String[] { "1" }, false));
	}

	@Test
	void theListeningPortInThePortFileStaysWhileNoPeerComes() throws Exception {
		PlayerFixture.home();
		new ClientAndServer(new Join(), "Alone", "Nobody");
		File cfg = new File(ClientAndServer.WORKING_DIR, "Alone.cfg");
		Fx.waitFor("the port file", 5000, () -> cfg.length() > 0);
		String port = Files.readString(cfg.toPath());
		Thread.sleep(1500);
		assertEquals(port, Files.readString(cfg.toPath()));
	}
}
