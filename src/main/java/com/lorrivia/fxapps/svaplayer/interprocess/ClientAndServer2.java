/*
 * Links two processes through a pair of memory-mapped files in ClientAndServer.WORKING_DIR: each
 * side writes newline-terminated messages into its own file and polls the other side's file. The
 * constructor maps both files and starts a reader thread that sorts incoming lines into question
 * or answer queues, a keep-alive writer, and daemon threads that drain each queue. Outgoing calls
 * go through answer(), which registers the call by guid, queues it and blocks up to 5 s until the
 * matching reply is handed over, or through answerThreadly(), which sends without waiting.
 * Incoming questions are answered by the AnswerGiver and written back under the same guid, and
 * every write passes through writeThem, which serializes on the out buffer.
 */
package com.lorrivia.fxapps.svaplayer.interprocess;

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
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class ClientAndServer2 implements ClientAndServerI {
    private AnswerGiver _we;
    /**
     * Set by close() or the shutdown hook; each worker loop polls with a 1 s timeout, so it sees
     * the flag within about a second and exits.
     */
    private volatile boolean _shutdown = false;
    private boolean _pretendClosed = false;
    private CharBuffer _out;
    private CharBuffer _in;
    private LinkedBlockingQueue<Invokation> _queueQuestionsToUs = new LinkedBlockingQueue<>();
    private LinkedBlockingQueue<Invokation> _queueQuestionsFromUs = new LinkedBlockingQueue<>();
    private LinkedBlockingQueue<Invokation> _queueAnswersToUs = new LinkedBlockingQueue<>();
    private LinkedBlockingQueue<Invokation> _queueAnswersFromUs = new LinkedBlockingQueue<>();
    /**
     * Holds outgoing calls from answer() by guid while their caller waits; the answer thread
     * matches incoming answers against it.
     */
    private ConcurrentHashMap<Long, Invokation> _ourGuysWatingForAnswer = new ConcurrentHashMap<>();
    /**
     * Passes a reply from the answer thread to the waiting caller, which removes it after waking.
     */
    private ConcurrentHashMap<Long, Invokation> _theirAnswers = new ConcurrentHashMap<>();

    /**
     * Size in bytes of each mapping; asCharBuffer views it as 2-byte chars, so each buffer holds
     * 5120 chars.
     */
    private int SIZE = 1024 * 10;
    private boolean _connected = false;
    /**
     * System.nanoTime() of the last complete line read, used by isConnected().
     */
    private long _lastMessageReceived;

    public ClientAndServer2(AnswerGiver we, String myName, String theirName, boolean clear) throws Exception {
        _we = we;

        File out = new File(ClientAndServer.WORKING_DIR, myName + ".ipc");
        File in = new File(ClientAndServer.WORKING_DIR, theirName + ".ipc");

        // Deleting both files before mapping gives fresh files, which the fill below then covers
        // with "#\n".
        if (clear) {
            if (out.exists()) out.delete();
            if (in.exists()) in.delete();
        }

        ClientAndServer.WORKING_DIR.mkdirs();
        RandomAccessFile memoryMappedFileOut = new RandomAccessFile(out, "rw");
        _out = memoryMappedFileOut.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, SIZE).asCharBuffer();

        RandomAccessFile memoryMappedFileIn = new RandomAccessFile(in, "rw");
        _in = memoryMappedFileIn.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, SIZE).asCharBuffer();

        // 5120 is even, so the "#\n" pairs cover every slot and each line ends in '\n'.
        if (clear) {
            while (_in.remaining() > 2) _in.put("#\n");
            while (_out.remaining() > 2) _out.put("#\n");
        }
        // clear() sets position 0, and mark() records 0 as the spot that reset() returns to in
        // resetSharedMemory and in the reader's "reset" handling.
        _in.clear();
        _in.mark();
        _out.clear();
        _out.mark();

        startListeningAndReconnectWhenNeeded();

        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                _shutdown = true;
            }
        });

        Thread questionsToUs = new Thread("_queueQuestionsToUs") {
            public void run() {
                while (!_shutdown) {
                    try {
                        Invokation nsi = _queueQuestionsToUs.poll(1, TimeUnit.SECONDS);
                        if (nsi != null) {
                            try {
                                answerQuestionFromOtherProgram(nsi);
                                // The answer keeps the question's guid, so the asking side's
                                // answer thread can find its waiter.
                                writeThem(nsi.toAnswerString());
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    } catch (Throwable e) {
                    }
                }
            }
        };
        questionsToUs.setDaemon(true);
        questionsToUs.start();

        Thread questionsFromUs = new Thread("_queueQuestionsFromUs") {
            public void run() {
                while (!_shutdown) {
                    try {
                        Invokation nsi = _queueQuestionsFromUs.poll(1, TimeUnit.SECONDS);
                        if (nsi != null) {
                            try {
                                writeThem(nsi.toQuestionString());
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    } catch (Throwable e) {
                    }
                }
            }
        };
        questionsFromUs.setDaemon(true);
        questionsFromUs.start();


        Thread answersFromUs = new Thread("_queueAnswersFromUs") {
            public void run() {
                while (!_shutdown) {
                    try {
                        Invokation nsi = _queueAnswersFromUs.poll(1, TimeUnit.SECONDS);
                        if (nsi != null) {
                            try {
                                writeThem(nsi.toAnswerString());
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    } catch (Throwable e) {
                    }
                }
            }
        };
        answersFromUs.setDaemon(true);
        answersFromUs.start();


        Thread answersToUs = new Thread("_queueAnswersToUs") {
            public void run() {
                while (!_shutdown) {
                    try {
                        Invokation nsi = _queueAnswersToUs.poll(1, TimeUnit.SECONDS);
                        if (nsi != null) {
                            try {
                                // Answers with no waiter are dropped, whether the call was
                                // fire-and-forget or its caller already timed out.
                                Invokation waiter = _ourGuysWatingForAnswer.get(nsi._guid);
                                if (waiter != null) {
                                    // Stored before the notify so the woken caller finds it in
                                    // _theirAnswers.
                                    _theirAnswers.put(nsi._guid, nsi);
                                    // answer() holds this monitor from registering the call until
                                    // wait() releases it, so this notify cannot fire before the
                                    // caller is waiting.
                                    synchronized (waiter._monitor) {
                                        waiter._monitor.notify();
                                    }
                                }
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    } catch (Throwable e) {
                    }
                }
            }
        };
        answersToUs.setDaemon(true);
        answersToUs.start();
    }

    private void writeThem(String s) {
        synchronized (_out) {
            // Step back onto the '#' left by the previous write so the new message overwrites it.
            // The reader polls that slot, and its first char goes in last, so the reader sees
            // nothing until the whole line is in place.
            if (_out.position() > 0) _out.position(_out.position() - 1);
            // The char view holds SIZE/2 = 5120 chars. When fewer than 1024 chars would be left
            // after the message, the writer rewinds to the start before writing.
            if (_out.remaining() - s.length() < SIZE / 10) resetSharedMemory();

            // After the message, a '#' marks the slot the reader polls next, and the position
            // stays on it for the next call to step back onto.
            InterProcessVeryCleanUtils.putFirstCharLast(_out, s + "\n#");
        }
    }

    /**
     * Starts the reader thread and the keep-alive thread; the constructor calls it once, before
     * the queue threads start.
     */
    private synchronized void startListeningAndReconnectWhenNeeded() throws Exception {
        Thread incoming = new Thread("Incoming") {
            @Override
            public void run() {
                while (!_shutdown) {
                    try {
                        StringBuilder sb = new StringBuilder();

                        // poll the shared buffer until the other side writes something; a zero
                        // char is a slot of a new file that was never written either
                        char c;
                        while ((c = _in.get()) == '#' || c == 0) {
                            sleep(0, 250_000);
                            // get() moved the position forward, so stepping back makes the next
                            // poll read the same slot again.
                            if (_in.position() > 0) _in.position(_in.position()-1);
                        }

                        // The poll consumed the message's first char; stepping back lets the loop
                        // below read it into the line.
                        if (_in.position() > 0) _in.position(_in.position()-1);

                        boolean again = true;
                        while (again) {
                            char next = _in.get();
                            _connected = true;
                            // After the '\n' the position sits on the writer's trailing '#', which
                            // the next poll waits on.
                            if (next == '\n') {
                                again = false;
                            } else {
                                sb.append(next);
                            }
                        }

                        _lastMessageReceived = System.nanoTime();

                        String line = sb.toString();

                        // The writer put '#' into slot 0 before sending "reset", so after
                        // rewinding to the mark the reader waits there for the next message.
                        if (line.equals("reset")) {
                            _in.reset();
                            sleep(3);
                        } else if (line.equals("test")) {
                            // keep-alive message, nothing to do
                        } else if (line.length() > 0) {
                            // The first char routes the line: 'q' is a question for us, 'a' is an
                            // answer to one of our calls, and the rest is parsed by
                            // Invokation(String).
                            char first = line.charAt(0);
                            if (first == 'q') {
                                String question = line.substring(1);
                                Invokation i = new Invokation(question);
                                _queueQuestionsToUs.put(i);
                            } else if (first == 'a') {
                                String answer = line.substring(1);
                                Invokation i = new Invokation(answer);
                                _queueAnswersToUs.put(i);
                            } else {
                                System.err.println("WTF í ClientAndServer2: " + line);
                            }
                        }
                    } catch (Throwable e) {
                        // Errors in the read loop are logged only when this check holds; otherwise
                        // they are dropped and the loop goes on reading.
                        if (InterProcessVeryCleanUtils.isVladsComputer()) {
                            Vlogger.log(getClass(), Level.SEVERE, null, e);
                        }
                    }
                }
            }
        };
        incoming.setDaemon(true);
        incoming.start();

        Thread tester = new Thread("InterProcessConnTester") {
            @Override
            public void run() {
                // Loops for the life of the process but stops writing after shutdown; the 3 s
                // keep-alive stays under the 5 s window checked by isConnected().
                while (true) {
                    try {
                        sleep(3000);
                        if (!_shutdown) {
                            writeThem("test");
                        }
                    } catch (Throwable t) {
                    }
                }
            }
        };
        tester.setDaemon(true);
        tester.start();
    }

    private void answerQuestionFromOtherProgram(Invokation question) throws IOException {
            // Overwrites the params with the result, so the same Invokation, with the same guid
            // and method, is serialized back as the answer.
            question._params = _we.answer(question._method, question._params, false);

    }

    @Override
    public boolean isConnectedAndCommunicating() {
        // A side can report itself as not communicating via setPretendClosed while the link is
        // still live.
        return isConnected() && !_pretendClosed;
    }

    @Override
    public boolean isConnected() {
        // The connection counts only if a line arrived in the last 5 s. The other side's
        // keep-alive every 3 s is what keeps this true.
        return _connected && _lastMessageReceived > System.nanoTime() - (5_000_000_000L);
    }

    @Override
    public void connectIfNeeded() {
    }

    @Override
    public void resetSharedMemory() {
        synchronized (_out) {
            // With position 0 or 1 nothing has been written since the last rewind, so there is
            // nothing to clear.
            if (_out.position() > 1) {
                int pos = _out.position();
                // Rounds down to even so the 2-char "#\n" fill lines up with the pairs; e.g. pos 7
                // becomes 6 and the loop writes three pairs over slots 0 to 5.
                if (pos % 2 == 1) pos--;
                // Tell the reader to rewind, 'r' last as in writeThem. A '#' goes into slot 0 first,
                // so the reader waits there while this side waits 2 ms and then refills the used
                // region with '#'.
                _out.put(0, '#');
                InterProcessVeryCleanUtils.putFirstCharLast(_out, "reset\n");
                _out.reset();
                InterProcessVeryCleanUtils.tryToSleep(2);
                while (_out.position() < pos) {
                    _out.put("#\n");
                }
                // Leaves the position at 0 so the next writeThem starts at the beginning without
                // stepping back.
                _out.reset();

            }
        }
    }


    /**
     * One call in either direction: a guid, a method name and string params, serialized as
     * "guid|method|p1|p2...".
     */
    private static class Invokation implements Comparable<Invokation> {
        long _guid;

        String _method;
        String[] _params;
        boolean _willWaitForReply = true;
        /**
         * Lock the waiting caller waits on and the answer thread notifies.
         */
        final Object _monitor = new Object(); // synchro per threads waiting for their outside call back

        public Invokation() {
            // A new guid per outgoing call, which the reply carries back.
            _guid = InterProcessUtils.guid();
        }

        private Invokation(String str) {
            // Parses "guid|method|p1|p2...". Empty params are kept, and "{]x[}" turns back into
            // the '|' that toString escaped.
            String[] st = str.split("\\|", -1);
            _guid = Long.parseLong(st[0]);
            _method = st[1];
            _params = new String[st.length - 2];
            // A message with only "guid|method" gives an empty params array.
            for (int i = 0; i < _params.length; i++) _params[i] = st[i + 2].replace(ClientAndServer.PIPE, "|");
        }

        @Override
        public int compareTo(Invokation o) {
            // Ordered by method name only, so calls with different guids or params can compare as
            // equal.
            return _method.compareTo(o._method);
        }

        public String toQuestionString() {
            return "q" + toString();
        }

        public String toAnswerString() {
            return "a" + toString();
        }

        public String toString() {
            StringBuilder ret = new StringBuilder();

            ret.append(Long.toString(_guid));
            ret.append("|");

            ret.append(_method);
            if (_params != null) {
                for (String p : _params) {
                    ret.append("|");
                    // A null param is written as the text "null". E.g. guid 42, method "seek",
                    // params {"1|2"} gives "42|seek|1" + PIPE + "2".
                    ret.append(String.valueOf(p).replace("|", ClientAndServer.PIPE));
                }
            }

            return ret.toString();
        }
    }

    @Override
    public String[] tryToAnswer(String method, String[] params, boolean retry) {
        try {
            return answer(method, params, retry);
        } catch (Throwable t) {
            // Any failure, including an I/O error from answer(), is logged and reported as null.
            Vlogger.log(getClass(), Level.SEVERE, null, t);
            return null;
        }
    }


    @Override
    public void logErr(String err) {
    }

    @Override
    public void logErr(Exception err) {
    }


    @Override
    public void answerThreadly(String method, String[] params, boolean retry) {
        if (_shutdown) return;

        // Marked as not waiting, so its answer finds no entry in _ourGuysWatingForAnswer and is
        // dropped.
        Invokation nsi = new Invokation();
        nsi._method = method;
        nsi._params = params;
        nsi._willWaitForReply = false;

        // The lock keeps this scan-and-add atomic against clearQueue and waitForQueueAndClear,
        // which take the same lock; answer() adds without it.
        synchronized (_queueQuestionsFromUs) {
            Iterator<Invokation> iter = _queueQuestionsFromUs.iterator();
            while (iter.hasNext()) {
                // A queued fire-and-forget copy of the same call is dropped, so only the newest
                // one is written.
                Invokation next = iter.next();
                if (!next._willWaitForReply && next._method.equals(nsi._method) && Arrays.equals(next._params, nsi._params)) iter.remove();
            }
            _queueQuestionsFromUs.add(nsi);
        }
    }

    private long _lastQueueClearing = 0;

    @Override
    public void clearQueue() {
        // Also removes calls queued by answer(); their callers stay blocked until the 5 s wait
        // ends and then get null.
        _lastQueueClearing = System.currentTimeMillis();
        synchronized (_queueQuestionsFromUs) {
            _queueQuestionsFromUs.clear();
        }
    }

    @Override
    public void setPretendClosed(boolean b) {
        _pretendClosed = b;
    }

    @Override
    public void waitForQueueAndClear() {
        long t = System.currentTimeMillis();
        synchronized (_queueQuestionsFromUs) {
            // Waits at most about 1 s in 50 ms steps, and only while connected; the writer thread
            // keeps draining because its poll does not take this lock. Whatever is still queued is
            // then dropped.
            while (isConnected() && !_queueQuestionsFromUs.isEmpty() && t > System.currentTimeMillis() - 1000) {
                InterProcessVeryCleanUtils.tryToSleep(50);
            }
            _queueQuestionsFromUs.clear();
        }
    }

    private Object _syncObject = new Object();

    @Override
    public String[] answer(String method, String[] params, boolean retry) throws IOException {
        Invokation i = new Invokation();
        i._method = method;
        // A null params is sent as an empty list, so the message carries just guid and method.
        i._params = params == null ? new String[0] : params;


        // Registering and queueing inside the monitor means the answer thread cannot notify before
        // wait() releases it.
        synchronized (i._monitor) {
            _ourGuysWatingForAnswer.put(i._guid, i);
            _queueQuestionsFromUs.add(i);

            try {
                // Returns after 5 s even without a reply; then _theirAnswers has no entry and the
                // method returns null.
                i._monitor.wait(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                _ourGuysWatingForAnswer.remove(i._guid);
                return null;
            }
            // Without a waiter, an answer that comes later is dropped.
            _ourGuysWatingForAnswer.remove(i._guid);
            Invokation ret = _theirAnswers.remove(i._guid);
            return ret == null ? null : ret._params;
        }
    }

    @Override
    public void close() {
        // Only sets the flag: the worker threads stop within about a second, and the keep-alive
        // thread stops writing.
        _shutdown = true;
    }
}
