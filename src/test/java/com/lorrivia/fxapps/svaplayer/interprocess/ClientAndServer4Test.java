/*
 * Tests ClientAndServer4 against the real player from PlayerFixture and between two instances in
 * one JVM. Before each test WORKING_DIR and IPC_SETTINGS point into a new folder under the
 * fixture's temporary home, and afterwards both return to that home, because they are static
 * fields other tests read. The first test drives the player through a second XPS/SvaPlayer pair
 * built on XPSConnection.INSTANCE and gathers the messages the player sends in a concurrent set.
 */
package com.lorrivia.fxapps.svaplayer.interprocess;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivia.fxapps.svaplayer.PlayerFixture;
import com.lorrivia.fxapps.svaplayer.xps.XPSConnection;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testsupport.Fx;

/** The shared-memory transport, each test on a fresh folder as on a first start. */
class ClientAndServer4Test {

	File home;

	@BeforeEach
	void freshFolder() throws Exception {
		home = PlayerFixture.home();
		ClientAndServer.WORKING_DIR = new File(home, "fresh" + System.nanoTime());
		ClientAndServer.IPC_SETTINGS = new File(ClientAndServer.WORKING_DIR, "ipc.cfg");
	}

	@AfterEach
	void back() {
		ClientAndServer.WORKING_DIR = home;
		ClientAndServer.IPC_SETTINGS = new File(home, "ipc.cfg");
	}

	@Test
	void sharedMemoryCarriesTheHostCommandsAndEveryMessage() throws Exception {
		// Opens the clip paused at 1000 ms and clears earlier messages, so the position asked
		// below is known.
		PlayerFixture fx = PlayerFixture.get().ready(1000);
		Set<String> got = ConcurrentHashMap.newKeySet();
		ClientAndServer4 xps = new ClientAndServer4(new ClientAndServerTest.Join() {
			@Override
			public String[] answer(String question, String[] args, boolean retry) {
				// Method plus first value makes each of the 50 volume messages a distinct entry,
				// so a dropped or merged message keeps the count below 50.
				got.add(question + args[0]);
				return new String[0];
			}
		}, "XPS", "SvaPlayer", true);
		ClientAndServer4 player = new ClientAndServer4(XPSConnection.INSTANCE, "SvaPlayer", "XPS", false);
		assertTrue(new File(ClientAndServer.WORKING_DIR, "sva/SvaPlayer.lock").exists());
		// Only the setter and getter are checked; the flag is left false afterwards.
		ClientAndServer.setUseSharedMemory(true);
		assertTrue(ClientAndServer.useSharedMemory());
		ClientAndServer.setUseSharedMemory(false);

		assertArrayEquals(new String[] { "1000" }, xps.answer("GET_CURRENT_POS_MS", null, false));
		xps.answer("SEEK_TO", new String[] { "3000" }, false);
		// Both the position the host reads and the player's own must come within 40 ms of 3000.
		fx.waitNear(3000);
		// queued messages of one method with other values are all sent
		for (int i = 0; i < 50; i++) {
			player.answerThreadly("volumeChanged", new String[] { Integer.toString(i) }, false);
		}
		Fx.waitFor("50 messages", 5000, () -> got.size() == 50);
		xps.close();
		player.close();
	}

	@Test
	void pipesAndHashesInValuesSurvive() throws Exception {
		ClientAndServer4 c = new ClientAndServer4(new ClientAndServerTest.Join(), "C4", "D4", true);
		ClientAndServer4 d = new ClientAndServer4(new ClientAndServerTest.Join(), "D4", "C4", false);
		// A # in the method name and | and # inside values must come back unchanged in the joined
		// answer.
		assertArrayEquals(new String[] { "m#:x|y,a#b" }, c.answer("m#", new String[] { "x|y", "a#b" }, false));
		// empty values stay in their place both ways
		assertArrayEquals(new String[] { "", "x", "" }, c.answer("echo", new String[] { "", "x", "" }, false));
		c.close();
		d.close();
	}

	@Test
	void queuedCallsLeaveInCallOrder() throws Exception {
		ClientAndServerTest.Join d = new ClientAndServerTest.Join();
		ClientAndServer4 e = new ClientAndServer4(new ClientAndServerTest.Join(), "E4", "F4", true);
		new ClientAndServer4(d, "F4", "E4", false);
		// Gets the E4 side as caller and the Join behind F4 as the one whose calls are checked.
		ClientAndServerTest.inCallOrder(e, d);
	}
}
