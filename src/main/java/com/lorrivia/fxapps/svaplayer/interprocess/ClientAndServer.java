/*
 * Connects two local processes over loopback TCP sockets so that each can call named methods in
 * the other and get string arrays back. Each side listens on a free port and writes that port as
 * text to a file named after itself in WORKING_DIR. The other side waits for that file, reads the
 * port and connects to it. A request is one line holding the method name and the arguments joined
 * by "|", and the reply comes back in the same form on the same socket. Incoming requests go to
 * the AnswerGiver, while background threads accept links, send heartbeats and run the queued calls
 * from answerThreadly, all of them checking the shared _shutdown flag.
 */
package com.lorrivia.fxapps.svaplayer.interprocess;

import com.lorrivia.fxapps.svaplayer.utils.Vlogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

/**
 * Denna klass skapar en konfigfil i WORKING_DIR.
 *
 * skicka ett parameterlöst id, sedan en pipe, och sedan argument separerade med pipe. Allokera taggning
 * "{]x[}" för att taggas in (den skapas automatiskt, på den andra sidan lagga den bort igen.
 */
public class ClientAndServer implements ClientAndServerI {
	public static File WORKING_DIR;
	/**
	 * Sent in place of a literal "|" inside a value, because "|" separates fields on the wire. It
	 * holds no "|" itself, so splitting never cuts it and encoding a value twice changes nothing.
	 */
	final static String PIPE = "{]x[}";
	private File _myConfig;
	private ServerSocket _incomingQuestions;
	private Socket _incomingReply;
	private File _theirConfig;
	private Socket _outgoing;
	private PrintWriter _outgoingWriter;
	private BufferedReader _outgoingReader;
	private AnswerGiver _we;//Hur vi svarar andra.
	/**
	 * Volatile because the shutdown hook and close set it while the background threads read it.
	 */
	private volatile boolean _shutdown=false;
	private boolean _pretendClosed=false;
	public static File IPC_SETTINGS;

	static {
		// On Windows an existing APPDATA folder is preferred, then an existing USERPROFILE folder.
		// If neither exists, the APPDATA one is created.
		if (InterProcessVeryCleanUtils.isWindows()) {
			File best=new File(System.getenv("APPDATA"), "sideline");
			File second=new File(System.getenv("USERPROFILE"), "xpsun");
			if (best.exists()) {
				WORKING_DIR=best;
			} else if (second.exists()) {
				WORKING_DIR=second;
			} else {
				//Fan ta, jag tar första alternativet.
				WORKING_DIR=best;
				WORKING_DIR.mkdirs();
				System.err.println("Ha. F\u00ef\u00bf\u00bdr\u00ef\u00bf\u00bdnlegt working dir m\u00ef\u00bf\u00bdl.");
			}
		} else {
			// This folder is not created here; the constructor creates it when it is missing.
			WORKING_DIR=new File(System.getProperty("user.home"), ".xpsun");
		}
		IPC_SETTINGS = new File(WORKING_DIR, "ipc.cfg");
	}

	/**
	 * Each name becomes name + ".cfg" in WORKING_DIR. A null array does nothing, and files that do
	 * not exist are simply not deleted.
	 */
	public static void deleteOldConfigFiles(String... s) {
		if (s != null) {
			for (String name : s) {
				File f=new File(WORKING_DIR, name+".cfg");
				f.delete();
			}
		}
	}
	/**
	 * The setting is only whether ipc.cfg exists; its content is never read here.
	 */
	public static boolean useSharedMemory() {
		return IPC_SETTINGS.exists();
	}

	public static void setUseSharedMemory(boolean b) {
		if (b) {
			try {
				WORKING_DIR.mkdirs();
				IPC_SETTINGS.createNewFile();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			IPC_SETTINGS.delete();
		}
	}

	public ClientAndServer(final AnswerGiver a, String myName, String theirName) throws Exception {
		if (!WORKING_DIR.exists()) {
			WORKING_DIR.mkdirs();
 		}
		this._we=a;
		_myConfig=new File(WORKING_DIR, myName+".cfg");
		_theirConfig=new File(WORKING_DIR, theirName+".cfg");
		// The old port file is deleted first, so the other side cannot read a port from an earlier
		// run before the listener writes the new one.
		if (_myConfig.exists()) {
			_myConfig.delete();
		}
		startListeningAndReconnectWhenNeeded();
		startAskingAndReconnectWhenNeeded();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				_shutdown = true;
			}
		});
		// Calls queued by answerThreadly run one at a time, in queue order, on this single daemon
		// thread.
		Thread worker = new Thread() {
			@Override
			public void run() {
				while (!_shutdown) {
					try {
						NonSynInvokation call = _queue.take();
						if (call != null) {
							try {
								// With _retry, answer reconnects and tries again until the call gets through.
								answer(call._method, call._params, call._retry);
							}catch(Throwable e){
								if (call._retry) {
									_queue.add(call);
								}
							}
						}
					}
					catch(Throwable e){}
				}
			}
		};
		worker.setDaemon(true);
		worker.start();
	}
	private synchronized void startListeningAndReconnectWhenNeeded() throws Exception {
		{
			Thread q = new Thread("Incoming") {
				@Override
				public void run() {
					while (!_shutdown) {
						try {
							// One listening socket for the whole run, so the port in the file stays valid.
							if (_incomingQuestions == null) {
								// Port 0 lets the system pick a free port, and binding to loopback
								// keeps the socket reachable only from this machine.
								_incomingQuestions = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
								// Accept gives up after one second. The exception is caught below, and
								// the loop accepts again on the same socket.
								_incomingQuestions.setSoTimeout(1000);
								InterProcessVeryCleanUtils.writeStringToFile(Integer.toString(_incomingQuestions.getLocalPort()), _myConfig);
							}

							// The port file is removed when the JVM exits, so a peer will not
							// connect to a port from a dead run.
							_myConfig.deleteOnExit();
							_incomingReply = _incomingQuestions.accept();//blockar.
							if (InterProcessVeryCleanUtils.isDeveloper())
								Vlogger.log(getClass(), Level.SEVERE, "Socket accepted incoming question");
							BufferedReader incoming = new BufferedReader(new InputStreamReader(_incomingReply.getInputStream(), "UTF-8"));
							PrintWriter w = new PrintWriter(new OutputStreamWriter(_incomingReply.getOutputStream(), "UTF-8"), true);
							// Questions are read and answered one per line until the peer closes
							// its end (readLine gives null) or a read fails.
							while ((!_incomingQuestions.isClosed() && !_incomingReply.isClosed())) {
								try {
									String question = incoming.readLine();
									// The peer gets "error" when the handler throws, and its
									// answer method treats that reply as a failure.
									String answer="error";
									if (question!=null) {
										try {
											answer = answerQuestionFromOtherProgram(question);
										} catch (Exception e) {
											Vlogger.log(getClass(), Level.WARNING, null, e);
										}
										w.println(answer);
									} else {
										break;
									}
								} catch (IOException aa) {
									if (InterProcessVeryCleanUtils.isDeveloper()) {
										_we.logErr("Read/write failed");//Läsning/skrivning misslyckades.
									}
									InterProcessVeryCleanUtils.tryToSleep(1000);
									break;
								}
							}
							// When the incoming link ends, calls still waiting in the queue are
							// dropped before the next peer is accepted.
							_incomingReply.close();
							synchronized (_queue) {
								_queue.clear();
							}
							//Connection fail
						} catch (Throwable w) {
							if (InterProcessVeryCleanUtils.isVladsComputer()) {
								//Vi vill alltid ha koll på om något går sönder!
								Vlogger.log(getClass(), Level.SEVERE, null, w);
							}
						}
					}
				}
			};
			q.setDaemon(true);
			q.start();
		}
		// This loop never ends, but after shutdown it only sleeps and sends nothing.
		Thread q = new Thread("InterProcessConnTester") {
			@Override
			public void run() {
				while (true) {
					try {
						// This sends a heartbeat every second (five for developers). It asks with
						// retry set, so a broken link makes it reconnect and retry.
						sleep(InterProcessVeryCleanUtils.isDeveloper() ? 5000 : 1000);
						if (!_shutdown) {
							answer("test", new String[0], true);
						}
					}
					catch(Throwable w) {
					}
				}
			}
		};
		q.setDaemon(true);
		q.start();
	}

	/**
	 * Example: "play|a{]x[}b|null" splits into "play", "a{]x[}b" and "null", so the handler gets
	 * method "play" with params "a|b" and "null". The -1 limit keeps trailing empty fields, so
	 * "m||" gives two empty params.
	 */
	private String answerQuestionFromOtherProgram(String question) throws IOException {
		String[] k=question.split("\\|", -1);
		// The first field is the method name, so it is not counted.
		String[] ts = new String[k.length-1];
		String method=k[0];
		// Heartbeats get an empty reply without reaching the handler, and the sender reads that
		// reply as an empty array.
		if (method.equals("test")) {
			return "";
		}
		for (int a=0; a<ts.length; ++a) {
			ts[a]=k[a+1];
			if (ts[a]!=null)
				ts[a]=ts[a].replace(PIPE, "|");
		}
		return toMsg(_we.answer(method, ts, false));
	}

	/**
	 * A null result gives an empty line, which is read as an empty array. A "|" inside a value is
	 * sent as PIPE, as in questions.
	 */
	private static String toMsg(String[] dd) {
		StringBuilder a=new StringBuilder();
		if (dd!=null) {
			for (int i=0; i<dd.length; ++i) {
				if (i!=0)
					a.append("|");
				a.append(String.valueOf(dd[i]).replace("|", PIPE));
			}
		}
		return a.toString();
	}
	/**
	 * This runs on the calling thread and blocks until the other side's port file exists and a
	 * socket opens. The old socket is closed first, so the other side stops reading it and accepts
	 * the new one.
	 */
	private void reconnect() {
		try {
			if (_outgoing != null)
				_outgoing.close();
		} catch (IOException e) {
		}
		_outgoingWriter = null;
		_outgoingReader = null;
		_outgoing = null;
		_askRunnable.run();
	}

	/**
	 * Synchronized on the runnable, so the first connection thread and any reconnect from answer
	 * never build the socket at the same time. It does nothing when a reader already exists, which
	 * is why reconnect clears the reader first.
	 */
	private Runnable _askRunnable =new Runnable() {
		@Override
		public synchronized void run() {
			if (!_shutdown) {
				if (_outgoingReader==null) {
						while (_outgoing==null) {
							try {
								// A file that exists but is empty may not have its port written
								// yet, so the loop keeps waiting.
								while (!_theirConfig.exists() || _theirConfig.length()==0) {
									InterProcessVeryCleanUtils.tryToSleep(100);
								}
								// A bad number or a refused connection is caught below, and the
								// loop sleeps 555 ms before trying again.
								int theirPort=Integer.parseInt(InterProcessVeryCleanUtils.readStringFromFile(_theirConfig));
								_outgoing = new Socket(InetAddress.getLoopbackAddress(), theirPort);
							} catch (Throwable t) {
								InterProcessVeryCleanUtils.tryToSleep(555);
								if (InterProcessVeryCleanUtils.isDeveloper()) {
									if (!_shutdown) {
										Vlogger.log(getClass(), Level.SEVERE, null, t);
									}
								}
							}
						}
						try {
							// If the streams cannot be made, _outgoing stays set but the reader
							// stays null, so the next answer call reconnects.
							_outgoingWriter = new PrintWriter(new OutputStreamWriter(_outgoing.getOutputStream(), "UTF-8"), true);
							_outgoingReader = new BufferedReader(new InputStreamReader(_outgoing.getInputStream(), "UTF-8"));
						}catch(Throwable a){
							InterProcessVeryCleanUtils.tryToSleep(1000);
							Vlogger.log(getClass(), Level.SEVERE, null, a);
						}
				}
			}
		}
	};

	@Override
	public boolean isConnectedAndCommunicating() {
		return isConnected() && !_pretendClosed;
	}
	@Override
	public boolean isConnected() {
		// Only checks that an outgoing socket object exists, not that the peer still answers.
		return _outgoing!=null;
	}
	@Override
	public void connectIfNeeded() {
		if (!isConnected()) {
			reconnect();
		}
	}
	private synchronized void startAskingAndReconnectWhenNeeded() throws Exception {
		if (_outgoingReader==null) {
			Thread q=new Thread(_askRunnable);
			q.setDaemon(true);
			q.start();
		}
	}
	@Override
	public void resetSharedMemory() {
	}
	private static class NonSynInvokation implements Comparable<NonSynInvokation> {
		String _method;
		String[] _params;
		boolean _retry;
		@Override
		public int compareTo(NonSynInvokation nonSynInvokation) {
			return this._method.compareTo(nonSynInvokation._method);
		}
	}
	@Override
	public String[] tryToAnswer(String METHOD, String[] PARAMS, boolean retry) {
		try {
			return answer(METHOD, PARAMS, retry);
		}catch(Throwable w){
			Vlogger.log(getClass(), Level.SEVERE, null, w);
		}
		return null;
	}

	@Override
	public void answerThreadly(String METHOD, String[] PARAMS, boolean retry) {
		if (_shutdown)
			return;
		// The caller's array is changed in place, with each "|" replaced by PIPE.
		if (PARAMS!=null) {
			for (int i=0; i<PARAMS.length; ++i) {
				if (PARAMS[i]!=null)
					PARAMS[i]=PARAMS[i].replace("|", PIPE);
			}
		}
		NonSynInvokation k = new NonSynInvokation();
		k._method=METHOD;
		k._params=PARAMS;
		k._retry=retry;
		synchronized(_queue) {
			// An earlier queued call with the same method and equal params is removed, so only the
			// newest copy runs, from the tail.
			for (Iterator<NonSynInvokation> it = _queue.iterator(); it.hasNext(); ) {
				NonSynInvokation n =it.next();
				if (n._method.equals(k._method) && Arrays.equals(n._params, k._params)) {
					it.remove();
				}
			}
			_queue.add(k);
		}
	}
	private LinkedBlockingQueue<NonSynInvokation> _queue=new LinkedBlockingQueue<NonSynInvokation>();
	@Override
	public void logErr(String e) {}
	@Override
	public void logErr(Exception e) {}
	private long _lastQueueClearing=0;
	@Override
	public void clearQueue() {
		// Any answer call that started before this time returns null once it gets the lock. A call
		// that starts in the same millisecond still runs.
		_lastQueueClearing=System.currentTimeMillis();
		synchronized(_queue) {
			_queue.clear();
		}
	}

	@Override
	public void setPretendClosed(boolean b) {
		_pretendClosed=b;
	}
	@Override
	public void waitForQueueAndClear() {
		long c = System.currentTimeMillis();
		synchronized (_queue) {
			// Waits at most about one second while connected and calls remain queued, then clears
			// the queue either way. The worker takes from the queue without this lock, so it keeps
			// draining during the wait.
			while (isConnected() && !_queue.isEmpty() && c > System.currentTimeMillis() - 1000) {
				InterProcessVeryCleanUtils.tryToSleep(50);
			}
			_queue.clear();
		}
	}

	private Object _syncObject = new Object();
	@Override
	public String[] answer(String METHOD, String[] PARAMS, boolean retry) throws IOException {
		long c = System.currentTimeMillis();
		synchronized(_syncObject) {
			// The start time is taken before the lock, so a call that was blocked behind another
			// and was started before clearQueue is dropped.
			if (c < _lastQueueClearing) {
				return null;
			}
			try {
				String requested=METHOD;
				// Example: answer("play", {"a|b", null}) sends "play|a{]x[}b|null".
				if (PARAMS != null) {
					for (String a : PARAMS) {
						if (a!=null)
							a=a.replace("|", PIPE);
						// A null argument goes out as the text "null".
						requested += "|" + String.valueOf(a);
					}
				}

				// With retry, every failure reconnects, waits a second and tries again with no
				// limit. Without it, null is returned.
				if (_outgoingReader==null || _outgoingWriter==null) {
					if (retry) {
						reconnect();
						InterProcessVeryCleanUtils.tryToSleep(1000);
						return answer(METHOD, PARAMS, retry);
					} else {
						return null;
					}
				}
				_outgoingWriter.println(requested);

				String answer = _outgoingReader.readLine();
				if (answer == null || answer.equals("error")) {
					if (answer != null)
						_we.logErr("The other program errored on " + requested + ": " + answer);
					if (retry) {
						reconnect();
						InterProcessVeryCleanUtils.tryToSleep(1000);
						return answer(METHOD, PARAMS, retry);
					} else {
						return null;
					}
				}
				// An empty line comes from a null or empty result on the other side, or from a
				// heartbeat.
				if (answer.isEmpty())
					return new String[0];
				// The reply is split and decoded the same way as questions, so "x|null" gives the
				// two strings "x" and "null".
				String[] rr = answer.split("\\|", -1);
				for (int i = 0; i < rr.length; ++i) {
					if (rr[i] != null)
						rr[i] = rr[i].replace(PIPE, "|");
				}
				return rr;
			} catch (Throwable ex) {
				if (InterProcessVeryCleanUtils.isDeveloper()) {
					Vlogger.log(getClass(), Level.SEVERE, null, ex);
				}
				if (retry && !_shutdown) {
					reconnect();
					InterProcessVeryCleanUtils.tryToSleep(1000);
					return answer(METHOD, PARAMS, retry);
				} else {
					return null;
				}
			}
		}
	}
	@Override
	public void close() {
		_shutdown=true;
	}
}
