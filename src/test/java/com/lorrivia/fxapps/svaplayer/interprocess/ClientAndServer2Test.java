package com.lorrivia.fxapps.svaplayer.interprocess;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorrivia.fxapps.svaplayer.PlayerFixture;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testsupport.Fx;

/** The first shared-memory transport, each test on a fresh folder as on a first start. */
class ClientAndServer2Test {

	File home;

	@BeforeEach
	void freshFolder() throws Exception {
		home = PlayerFixture.home();
		ClientAndServer.WORKING_DIR = new File(home, "fresh" + System.nanoTime());
	}

	@AfterEach
	void back() {
		ClientAndServer.WORKING_DIR = home;
	}

	/** Records the methods it is asked in the order it handles them; "slow" takes half a second. */
	static class Recorder extends ClientAndServerTest.Join {
		final List<String> calls = new CopyOnWriteArrayList<>();

		@Override
		public String[] answer(String question, String[] args, boolean retry) throws IOException {
			calls.add(question);
			if (question.equals("slow")) {
				InterProcessVeryCleanUtils.tryToSleep(500);
			}
			return super.answer(question, args, retry);
		}
	}

	@Test
	void newFilesEmptyAndPipedValuesAndLongLines() throws Exception {
		// neither side clears, so both read files that are new and hold only zeros
		ClientAndServer2 c = new ClientAndServer2(new ClientAndServerTest.Join(), "C2", "D2", false);
		ClientAndServer2 d = new ClientAndServer2(new ClientAndServerTest.Join(), "D2", "C2", false);
		assertArrayEquals(new String[] { "m:x|y,,z" }, c.answer("m", new String[] { "x|y", "", "z" }, false));
		// the second line no longer fits behind the first, the third fits behind the rewind
		String x = "x".repeat(3000);
		for (int i = 0; i < 3; i++) {
			assertArrayEquals(new String[] { "m:" + x }, c.answer("m", new String[] { x }, false));
		}
		c.close();
		d.close();
	}

	@Test
	void callsAreHandledInCallOrder() throws Exception {
		Recorder r = new Recorder();
		ClientAndServer2 c = new ClientAndServer2(new ClientAndServerTest.Join(), "C2", "D2", true);
		ClientAndServer2 d = new ClientAndServer2(r, "D2", "C2", false);
		for (String m : new String[] { "slow", "z", "y", "x" }) {
			c.answerThreadly(m, null, false);
		}
		Fx.waitFor("four calls", 5000, () -> r.calls.size() == 4);
		assertEquals(List.of("slow", "z", "y", "x"), r.calls);
		c.close();
		d.close();
	}
}
