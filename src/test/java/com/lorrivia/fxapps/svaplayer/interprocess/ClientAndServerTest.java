package com.lorrivia.fxapps.svaplayer.interprocess;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivia.fxapps.svaplayer.PlayerFixture;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import testsupport.Fx;

/** The socket transport: how a call is framed, the order and retry of queued calls, the port the peer finds, and its threads. */
class ClientAndServerTest {

	/**
	 * Answers with its arguments joined by commas, "echo" with the arguments themselves; "fail" throws, "flaky" throws
	 * the first time, "slow" takes 300 ms. Records each method as it comes.
	 */
	static class Join implements AnswerGiver {
		final List<String> calls = Collections.synchronizedList(new ArrayList<>());

		@Override
		public String[] answer(String question, String[] args, boolean retry) throws IOException {
			calls.add(question);
			if (question.equals("fail") || question.equals("flaky") && Collections.frequency(calls, "flaky") == 1) {
				throw new IOException("fail");
			}
			if (question.equals("slow")) {
				InterProcessVeryCleanUtils.tryToSleep(300);
			}
			return question.equals("echo") ? args : new String[] { question + ":" + String.join(",", args) };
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

	/** The asking side of a link to b, which answers with atB. */
	static ClientAndServer pair(String a, String b, Join atB) throws Exception {
		PlayerFixture.home();
		ClientAndServer[] p = { new ClientAndServer(new Join(), a, b), new ClientAndServer(atB, b, a) };
		// connected counts from the socket on, before its streams are there: a "test" round trip shows a's side ready
		Fx.waitFor("the link", 10000, () -> p[1].isConnected() && p[0].tryToAnswer("test", null, false) != null);
		return p[0];
	}

	/** Calls queued while the peer is busy with the first reach it in the order they were made. */
	static void inCallOrder(ClientAndServerI from, Join to) {
		List<String> sent = List.of("slow", "m3", "m2", "m1");
		for (String m : sent) {
			from.answerThreadly(m, new String[0], false);
		}
		Fx.waitFor("the calls", 5000, () -> to.calls.size() == sent.size());
		assertEquals(sent, to.calls);
	}

	@Test
	void framingAndEscaping() throws Exception {
		ClientAndServer a = pair("JoinA", "JoinB", new Join());
		// "|" inside a value survives, empty values stay in their place both ways, null goes as "null"
		assertArrayEquals(new String[] { "m:x|y,,null,z" }, a.answer("m", new String[] { "x|y", "", null, "z" }, false));
		assertArrayEquals(new String[] { "", "x", "" }, a.answer("echo", new String[] { "", "x", "" }, false));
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

	@Test
	void queuedCallsLeaveInCallOrder() throws Exception {
		Join b = new Join();
		inCallOrder(pair("OrderA", "OrderB", b), b);
	}

	@Test
	void aCallToRetryIsRetriedUntilAnswered() throws Exception {
		PlayerFixture.home();
		// queued while the peer is not there yet
		ClientAndServer a = new ClientAndServer(new Join(), "RetryA", "RetryB");
		a.answerThreadly("m", new String[0], true);
		Thread.sleep(300);
		Join b = new Join();
		new ClientAndServer(b, "RetryB", "RetryA");
		Fx.waitFor("the queued call", 10000, () -> b.calls.contains("m"));
		// asked again on a new link after the peer's handler failed once
		assertArrayEquals(new String[] { "flaky:" },
				assertTimeoutPreemptively(Duration.ofSeconds(5), () -> a.answer("flaky", new String[0], true)));
	}

	/** A program that makes both transports and is then done. */
	public static void main(String[] args) throws Exception {
		new ClientAndServer(new Join(), "DoneA", "DoneB");
		new ClientAndServer4(new Join(), "DoneC", "DoneD", true);
	}

	@Test
	void aProgramThatIsDoneEnds() throws Exception {
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + PlayerFixture.home(), "-cp", System.getProperty("java.class.path"), getClass().getName())
				.inheritIO().start();
		boolean ended = p.waitFor(10, TimeUnit.SECONDS);
		p.destroyForcibly();
		assertTrue(ended);
	}
}
