/*
 * Connects two processes through two memory-mapped files: this side writes lines into one and
 * reads the other side's lines from the other. Each line starts with q for a question or a for an
 * answer. A listener thread spins on the read buffer and routes each line to a queue. Four daemon
 * threads drain the queues: they answer through the AnswerGiver, write to the out buffer, or wake
 * a caller blocked in answer. Replies are matched to callers by the guid inside each line, and a
 * test line every 3 seconds keeps isConnected true on the other side.
 */
package com.lorrivia.fxapps.svaplayer.interprocess;

import com.lorrivia.fxapps.svaplayer.utils.ApplicationLock;
import com.lorrivia.fxapps.svaplayer.utils.Vlogger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

public class ClientAndServer4 implements ClientAndServerI {

	/**
	 * Copied once when this class loads.
	 */
	private static boolean DEBUG = InterProcessConstants.DEBUG;

	private AnswerGiver _we;
	/**
	 * Set by close, kill and the shutdown hook, and checked by each thread loop; volatile so the
	 * threads see the change.
	 */
	private volatile boolean _shutdown = false;
	private boolean _pretendClosed = false;
	/**
	 * _out is written by this process and _in by the other; each maps SIZE bytes viewed as chars,
	 * so SIZE/2 = 262144 chars.
	 */
	private CharBuffer _out, _in;
	/**
	 * Four queues, one thread each. Each queue keeps arrival order.
	 */
	private LinkedBlockingQueue<Invokation> _queueQuestionsToUs = new LinkedBlockingQueue<Invokation>();
	private LinkedBlockingQueue<Invokation> _queueQuestionsFromUs = new LinkedBlockingQueue<Invokation>();
	private LinkedBlockingQueue<Invokation> _queueAnswersToUs = new LinkedBlockingQueue<Invokation>();
	private LinkedBlockingQueue<Invokation> _queueAnswersFromUs = new LinkedBlockingQueue<Invokation>();
	/**
	 * Callers blocked in answer, keyed by guid; answersToUs drops any answer whose guid is not
	 * here.
	 */
	private ConcurrentHashMap<Long, Invokation> _ourGuysWatingForAnswer = new ConcurrentHashMap<Long, Invokation>();
	/**
	 * Answers parked by answersToUs until the waiting caller takes them.
	 */
	private ConcurrentHashMap<Long, Invokation> _theirAnswers = new ConcurrentHashMap<Long, Invokation>();

	/**
	 * Mapped length in bytes, the same for both files.
	 */
	private int SIZE = 1024 * 512;

	/**
	 * Set once any char is read; isConnected also needs a message within the last 5 seconds.
	 */
	private boolean _connected = false;
	private long _lastMessageReceived;

	/**
	 * With resetFiles both files are deleted and refilled; without it a lock file in the sva
	 * folder is taken, and failing to get it is only logged, so construction goes on. For the two
	 * sides to talk, one side's nameWriteOurs must be the other's nameReadTheirs.
	 */
	public ClientAndServer4(AnswerGiver answerGiver, String nameWriteOurs, String nameReadTheirs, boolean resetFiles)
			throws Exception {
		_we = answerGiver;

		File fileOut = new File(ClientAndServer.WORKING_DIR, nameWriteOurs + ".ipc");
		File fileIn = new File(ClientAndServer.WORKING_DIR, nameReadTheirs + ".ipc");
		if (!resetFiles) {
			File dir = new File(ClientAndServer.WORKING_DIR, "sva");
			dir.mkdirs();
			if (!ApplicationLock.lock(dir, nameWriteOurs + ".lock")) {
				Vlogger.log(getClass(), Level.SEVERE, "SOMETHING ELSE IS RUNNING IN " + fileOut.getAbsolutePath());
			}
		}

		if (resetFiles) {
			if (fileOut.exists()) {
				fileOut.delete();
			}
			if (fileIn.exists()) {
				fileIn.delete();
			}
		}

		ClientAndServer.WORKING_DIR.mkdirs();
		// A mapping stays valid after its file is closed, so both files are closed once mapped.
		try (RandomAccessFile out = new RandomAccessFile(fileOut, "rw"); RandomAccessFile in = new RandomAccessFile(fileIn, "rw")) {
			_out = out.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, SIZE).asCharBuffer();
			_in = in.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, SIZE).asCharBuffer();
		}

		if (resetFiles) {
			// Refill with "#\n" pairs so the reader, starting at 0, finds '#' and waits.
			while (_in.remaining() > 2) {
				_in.put("#\n");
			} // Clear the _in buffer in case of reset.
			while (_out.remaining() > 2) {
				_out.put("#\n");
			} // Clear the _out buffer in case of reset
		}

		// Both buffers start at 0 with the mark at 0, where reset() returns when a reset line is
		// exchanged.
		_in.clear();
		_in.mark();

		_out.clear();
		_out.mark();

		startListeningAndReconnectWhenNeeded();

		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				_shutdown = true;
			}
		});

		// Answers each question in arrival order and writes the reply with the question's guid, so
		// the asker can match it; a failure is printed and the loop goes on.
		Thread toUs = new Thread("_queueQuestionsToUs") {
			@Override
			public void run() {
				while (!_shutdown) {
					try {
						Invokation take = _queueQuestionsToUs.take();
						if (null != take) {
							try {
								answerQuestionFromOtherProgram(take);
								writeThem(take.toAnswerString());
							} catch (Throwable e1) {
								e1.printStackTrace();
							}
						}
					} catch (Throwable e) {
						;
					}
				}
			}
		};
		toUs.setDaemon(true);
		toUs.start();

		// Sends questions queued by answer and answerThreadly, one at a time.
		Thread fromUs = new Thread("_queueQuestionsFromUs") {
			@Override
			public void run() {
				while (!_shutdown) {
					try {
						Invokation take = _queueQuestionsFromUs.take();
						if (null != take) {
							try {
								writeThem(take.toQuestionString());
							} catch (Throwable e1) {
								e1.printStackTrace();
							}
						}
					} catch (Throwable e) {
						;
					}
				}
			}
		};
		fromUs.setDaemon(true);
		fromUs.start();

		Thread answersFromUs = new Thread("_queueAnswersFromUs") {
			@Override
			public void run() {
				while (!_shutdown) {
					try {
						Invokation take = _queueAnswersFromUs.take();
						if (null != take) {
							try {
								writeThem(take.toAnswerString());
							} catch (Throwable e1) {
								e1.printStackTrace();
							}
						}
					} catch (Throwable e) {
						;
					}
				}
			}
		};
		answersFromUs.setDaemon(true);
		answersFromUs.start();

		// Stores the answer before notifying, so the woken caller finds it in _theirAnswers.
		Thread answersToUs = new Thread("_queueAnswersToUs") {
			@Override
			public void run() {
				while (!_shutdown) {
					try {
						Invokation take = _queueAnswersToUs.take();
						if (null != take) {
							try {
								Invokation get = _ourGuysWatingForAnswer.get(take._guid);
								if (null != get) {
									_theirAnswers.put(take._guid, take);
									synchronized (get._monitor) {
										get._monitor.notify();
									}
								}
							} catch (Throwable e1) {
								e1.printStackTrace();
							}
						}
					} catch (Throwable e) {
						;
					}
				}
			}
		};
		answersToUs.setDaemon(true);
		answersToUs.start();
	}

	/**
	 * Appends message plus "\n#" to _out. Example: writing test at position p puts "est\n#" at p+1
	 * to p+5, then 't' at p, and leaves position p+6; the next call starts at p+5.
	 */
	private void writeThem(String message) {
		if (DEBUG) {
			System.err.println("write them " + message);
		}
		synchronized (_out) {
			// '#' marks empty cells, so any '#' in the text is escaped as MYLLA and restored by
			// the reader.
			message = message.replace("#", MYLLA);
			// Step back onto the trailing '#' of the previous message, the cell the reader is
			// spinning on.
			if (_out.position() > 0) {
				_out.position(_out.position() - 1);
			}
			int remaining = _out.remaining();
			// When room runs low, resetSharedMemory moves writing back to 0 and tells the reader
			// to follow.
			if (remaining < SIZE / 10 || remaining < message.length() * 2) {
				resetSharedMemory();
			}
			// Write everything but the first char, then the first char last, so the
			// reader only sees the message once it is complete.
			int position = _out.position();
			_out.position(position + 1);
			String in = message + "\n#";
			_out.put(in.substring(1));
			int position2 = _out.position();
			_out.position(position);
			_out.put(in.substring(0, 1));
			_out.position(position2);
		}
		if (DEBUG) {
			System.err.println("writeThem(" + message + ") done");
		}
	}

	private static String MYLLA = "|)(|";

	/**
	 * Starts the reader thread and the keep-alive writer; the constructor calls it once.
	 */
	private synchronized void startListeningAndReconnectWhenNeeded() throws Exception {
		Thread thread = new Thread("Incoming") {
			@Override
			public void run() {
				while (!_shutdown) {
					try {
						StringBuilder sb = new StringBuilder();
						// Each get advances one cell; on '#' the position steps back, so the same
						// cell is read again until the writer replaces it.
						while (_in.get() == '#') {
							sleep(0, 1000);
							if (_in.position() > 0) {
								_in.position(_in.position() - 1);
							}
						}
						// Step back over the first char just read so the loop below keeps it.
						if (_in.position() > 0) {
							_in.position(_in.position() - 1);
						}
						while (true) {
							char c = _in.get();
							_connected = true;
							if (c == '\n') {
								break;
							}
							sb.append(c);
						}
						_lastMessageReceived = System.nanoTime();
						String line = sb.toString().replace(MYLLA, "#");
						if (DEBUG) {
							System.err.println("line=" + line);
						}
						// The writer has restarted at 0 and left a '#' there, so jumping to the
						// mark parks the reader until the next message.
						if (line.equals("reset")) {
							_in.reset();
						} else if (line.equals("test")) {
							;
						} else if (line != null && line.length() > 0) {
							if (line.charAt(0) == 'q') {
								_queueQuestionsToUs.put(new Invokation(line.substring(1)));
							} else if (line.charAt(0) == 'a') {
								_queueAnswersToUs.put(new Invokation(line.substring(1)));
							} else {
								System.err.println("WTF í ClientAndServer4: " + line);
							}
						}
					} catch (Throwable e) {
						if (InterProcessVeryCleanUtils.isDeveloper()) {
							Vlogger.log(getClass(), Level.SEVERE, null, e);
						}
						InterProcessVeryCleanUtils.tryToSleep(1000);
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();

		// Sends test every 3 s, inside the other side's 5 s window for isConnected.
		Thread connTesterTh = new Thread("InterProcessConnTester") {
			@Override
			public void run() {
				while (true) {
					try {
						sleep(3000);
						if (!_shutdown) {
							writeThem("test");
						}
					} catch (Throwable e) {
						;
					}
				}
			}
		};
		connTesterTh.setDaemon(true);
		connTesterTh.start();
	}

	/**
	 * Replaces the params with the answer and keeps the guid and method for the reply; retry is
	 * passed as false.
	 */
	private void answerQuestionFromOtherProgram(Invokation o) throws IOException {
		o._params = _we.answer(o._method, o._params, false);
	}

	@Override
	public boolean isConnectedAndCommunicating() {
		return isConnected() && !_pretendClosed;
	}

	@Override
	public boolean isConnected() {
		// A message must have arrived within the last 5,000,000,000 ns, that is 5 s.
		return _connected && _lastMessageReceived > (System.nanoTime() - 5000000000L);
	}

	@Override
	public void connectIfNeeded() {
		return;
	}

	@Override
	public void resetSharedMemory() {
		if (DEBUG) {
			System.err.println("resetSharedMemory()");
		}
		synchronized (_out) {
			if (_out.position() > 1) {
				int position = _out.position();

				_out.position(0);
				_out.put("#\n");

				String reset = "reset\n";
				_out.position(position + 1);
				_out.put(reset.substring(1));
				_out.position(position);
				_out.put(reset.substring(0, 1));

				_out.reset();
			}
		}
	}

	@Override
	public void answerThreadly(final String method, final String[] params, boolean retry) {
		if (_shutdown) {
			return;
		}
		Invokation invokation = new Invokation();
		invokation._method = method;
		invokation._params = params;
		invokation._willWaitForReply = false;
		// Example: if PLAY with no params is still queued, a new identical call removes it and
		// goes to the tail.
		synchronized (_queueQuestionsFromUs) {
			Iterator<Invokation> iter = _queueQuestionsFromUs.iterator();
			// Removes queued questions with the same method and params, so only the newest
			// of equal calls is sent.
			while (iter.hasNext()) {
				Invokation next = iter.next();
				if (next._method.equals(invokation._method) && Arrays.equals(next._params, invokation._params)) {
					iter.remove();
				}
			}
			_queueQuestionsFromUs.add(invokation);
		}
	}

	@Override
	public void clearQueue() {
		// Drops questions not yet written; those already in _out stay.
		_lastQueueClearing = System.currentTimeMillis();
		synchronized (_queueQuestionsFromUs) {
			_queueQuestionsFromUs.clear();
		}
	}

	@Override
	public void setPretendClosed(boolean pretendClosed) {
		_pretendClosed = pretendClosed;
	}

	@Override
	public void waitForQueueAndClear() {
		long start = System.currentTimeMillis();
		synchronized (_queueQuestionsFromUs) {
			while (isConnected() && !_queueQuestionsFromUs.isEmpty()) {
				if (start > System.currentTimeMillis() - 1000) {
					InterProcessVeryCleanUtils.tryToSleep(50);
				} else {
					break;
				}
			}
			_queueQuestionsFromUs.clear();
		}
	}

	/**
	 * One call or reply: the guid pairs a question with its answer, and answer waits on _monitor.
	 */
	private static class Invokation implements Comparable<Invokation> {
		long _guid;
		String _method;
		String[] _params;
		boolean _willWaitForReply = true;
		final Object _monitor = new Object();

		public Invokation() {
			_guid = InterProcessUtils.guid();
		}

		private Invokation(String string) {
			// A limit of -1 keeps trailing empty fields, so 7|M| gives one empty param and 7|M
			// gives none.
			String[] st = string.split("\\|", -1);
			_guid = Long.parseLong(st[0]);
			_method = st[1];
			_params = new String[st.length - 2];
			for (int i = 0; i < _params.length; i++) {
				_params[i] = st[i + 2];
				if (_params[i] != null) {
					_params[i] = _params[i].replace(ClientAndServer.PIPE, "|");
				}
			}
		}

		@Override
		public int compareTo(Invokation o) {
			return _method.compareTo(o._method);
		}

		public String toQuestionString() {
			return "q" + toString();
		}

		public String toAnswerString() {
			return "a" + toString();
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(Long.toString(_guid));
			sb.append("|");
			sb.append(_method);
			if (null != _params) {
				for (String param : _params) {
					sb.append("|");
					param = String.valueOf(param);
					sb.append(param.replace("|", ClientAndServer.PIPE));
				}
			}
			return sb.toString();
		}
	}

	@Override
	public void logErr(String message) {
	}

	@Override
	public void logErr(Exception e) {
	}

	@Override
	public String[] tryToAnswer(String method, String[] params, boolean retry) {
		try {
			return answer(method, params, retry);
		} catch (Throwable e) {
			Vlogger.log(getClass(), Level.SEVERE, null, e);
			return null;
		}
	}

	private long _lastQueueClearing = 0;

	private Object _syncObject = new Object();

	@Override
	public String[] answer(final String method, String[] params, boolean retry) throws IOException {
		Invokation o = new Invokation();
		o._method = method;
		o._params = params == null ? new String[0] : params;

		synchronized (o._monitor) {
			_ourGuysWatingForAnswer.put(o._guid, o);
			_queueQuestionsFromUs.add(o);

			try {
				o._monitor.wait(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				_ourGuysWatingForAnswer.remove(o._guid);
				return null;
			}
			// From here on, answersToUs drops replies with this guid.
			_ourGuysWatingForAnswer.remove(o._guid);
			Invokation remove = _theirAnswers.remove(o._guid);
			return remove == null ? null : remove._params;
		}
	}

	@Override
	public void close() {
		// Stops the loops and makes answerThreadly return at once; the mapped buffers stay as they
		// are.
		_shutdown = true;
	}

	/**
	 * Also drops the AnswerGiver and makes isConnectedAndCommunicating return false.
	 */
	public void kill() {
		_shutdown = true;
		_we = null;
		_pretendClosed = true;
	}

}
