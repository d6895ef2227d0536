/*
 * Tests ClientAndServer3 with two instances in one JVM that name each other as peers. Before each
 * test WORKING_DIR points at a new folder named by System.nanoTime under the fixture's home, and
 * afterwards it goes back, since the field is static and other tests read it.
 */
package com.lorrivia.fxapps.svaplayer.interprocess;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lorrivia.fxapps.svaplayer.PlayerFixture;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testsupport.Fx;

/** The second shared-memory transport, each test on a fresh folder as on a first start. */
class ClientAndServer3Test {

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

	@Test
	void emptyAndPipedValuesInCallOrder() throws Exception {
		ClientAndServer2Test.Recorder r = new ClientAndServer2Test.Recorder();
		ClientAndServer3 c = new ClientAndServer3(new ClientAndServerTest.Join(), "C3", "D3", true);
		ClientAndServer3 d = new ClientAndServer3(r, "D3", "C3", false);
		// The pipe inside x|y and the empty middle value must reach the Join side unchanged and in
		// place.
		assertArrayEquals(new String[] { "m:x|y,,z" }, c.answer("m", new String[] { "x|y", "", "z" }, false));
		for (String m : new String[] { "slow", "z", "y", "x" }) {
			c.answerThreadly(m, null, false);
		}
		// Five: the synchronous m plus four queued calls; slow sleeps 500 ms, yet z, y and x must
		// still follow it.
		Fx.waitFor("five calls", 5000, () -> r.calls.size() == 5);
		assertEquals(List.of("m", "slow", "z", "y", "x"), r.calls);
		c.close();
		d.close();
	}
}
