/*
 * Links two processes through a pair of memory-mapped files. Each side writes text lines into its
 * own file, and a reader thread polls the other side's file for them. A line starts with 'q' for a
 * question or 'a' for an answer, followed by guid, method and params joined by '|'. The line
 * "test" is a heartbeat, and "reset" tells the reader to rewind to the start. Outgoing lines pass
 * through queues drained by daemon threads into writeThem, which every writer enters under the
 * lock on _out; a blocking answer() call parks on its own monitor until the incoming-answers
 * thread matches its guid or 5 s pass.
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
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class ClientAndServer3 implements ClientAndServerI {

    private AnswerGiver answerGiver;
    /**
     * Set by close() or the shutdown hook. Each worker loop checks it at least once a second,
     * since every queue poll times out after 1 s.
     */
    private volatile boolean _shutdown = false;
    /**
     * Only narrows isConnectedAndCommunicating; isConnected ignores it.
     */
    private boolean _pretendClosed = false;
    /**
     * Write view over this side's own file. Its mark is slot 0, so reset() in resetSharedMemory
     * rewinds there.
     */
    private CharBuffer _out;
    private CharBuffer inBuffer;
    private File _inFile;
    private LinkedBlockingQueue<Invokation> _queueQuestionsToUs = new LinkedBlockingQueue<>();
    private LinkedBlockingQueue<Invokation> _queueQuestionsFromUs = new LinkedBlockingQueue<>();
    private LinkedBlockingQueue<Invokation> _queueAnswersToUs = new LinkedBlockingQueue<>();
    private LinkedBlockingQueue<Invokation> _queueAnswersFromUs = new LinkedBlockingQueue<>();
    /**
     * A question's guid sits here while answer() waits. The answers thread stores a matching reply
     * in _theirAnswers before waking that waiter, and answer() removes both entries.
     */
    private ConcurrentHashMap<Long, Invokation> _ourGuysWatingForAnswer = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Long, Invokation> _theirAnswers = new ConcurrentHashMap<>();
    /**
     * Counted in bytes, so the char views over the mapping hold half as many slots: 51200 chars.
     */
    private int SIZE = 100 * 1024;//bytes; 
    
    /**
     * Turns true on the first char read and is never cleared; isConnected also needs
     * _lastMessageReceived, a System.nanoTime stamp, to be under 5 s old.
     */
    private boolean _connected = false;
    private long _lastMessageReceived;
    private String _myName;
    private static String CLEAN;

    static {
        // 1024 repeats of "#\n" give 2048 chars, used to paint the write buffer so empty slots
        // hold '#' or a newline.
        StringBuilder sb = new StringBuilder(2048);
        for (int i = 0; i < 1024; i++) {
            sb.append("#\n");
        }
        CLEAN = sb.toString();
    }

    @Override
    public void connectIfNeeded() {
        //Immediately return;
    }

    /**
     * Maps and paints this side's file, starts the reader and heartbeat, then starts four queue
     * workers; the other side's file is mapped later, on the reader's first getIn call.
     */
    public ClientAndServer3(AnswerGiver we, String myName, String theirName, boolean isMainProgram) throws Exception {
        this.answerGiver = we;
        this._myName = myName;
        this._inFile = new File(ClientAndServer.WORKING_DIR, theirName + ".ipc");
        File out = new File(ClientAndServer.WORKING_DIR, myName + ".ipc");
        // The main program deletes both files so that text already in them is not read as new
        // messages.
        if (isMainProgram) {
            this._inFile.delete();
            out.delete();
        }
        ClientAndServer.WORKING_DIR.mkdirs();
        RandomAccessFile memoryMappedFile = new RandomAccessFile(out, "rw");
        // Mapping READ_WRITE past the end of the file grows the file to SIZE bytes.
        this._out = memoryMappedFile.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, SIZE).asCharBuffer();
        // With 51200 slots this appends 25 full copies of CLEAN and stops at 0 remaining; a
        // shorter tail would get a prefix of CLEAN.
        while (this._out.remaining() > 2) {
            this._out.append(this._out.remaining()>=this.CLEAN.length()?this.CLEAN:this.CLEAN.substring(0, _out.remaining()));
        }
        // Back to slot 0 with the mark there, so the first write lands where the reader first
        // polls.
        this._out.clear();
        this._out.mark();
        startListeningAndReconnectWhenNeeded();


        // The hook only raises the flag; the daemon workers then leave their loops within about a
        // second.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                _shutdown = true;
            }
        });
        // Answers each incoming question through answerGiver and writes a reply even for
        // fire-and-forget questions; the other side drops replies nobody waits for.
        Thread questionsToUs = new Thread("_queueQuestionsToUs") {
            @Override
            public void run() {
                while (!_shutdown) {
                    try {
                        Invokation nsi = _queueQuestionsToUs.poll(1, TimeUnit.SECONDS);
                        if (nsi != null) {
                            try {
                                answerQuestionFromOtherProgram(nsi);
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
        // Sends blocking and fire-and-forget questions alike, in queue order.
        Thread questionsFromUs = new Thread("_queueQuestionsFromUs") {
            @Override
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
            @Override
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
        // Matches each incoming answer to a waiting answer() call by guid.
        Thread answersToUs = new Thread("_queueAnswersToUs") {
            @Override
            public void run() {
                while (!_shutdown) {
                    try {
                        Invokation nsi = _queueAnswersToUs.poll(1, TimeUnit.SECONDS);
                        if (nsi != null) {
                            try {
                                Invokation waiter = _ourGuysWatingForAnswer.get(nsi._guid);
                                if (waiter != null) {
                                    // The reply is stored before notify so the woken caller finds
                                    // it. Notify needs the waiter's monitor, which answer() holds
                                    // until its wait begins, so a reply cannot be handed over
                                    // before the caller waits.
                                    _theirAnswers.put(nsi._guid, nsi);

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

    /**
     * Maps the other side's file on first use, polling every 25 ms until it exists, with the mark
     * at slot 0 for "reset". If mapping throws, null is returned, the reader's loop fails and it
     * calls again on its next pass.
     */
    private synchronized CharBuffer getIn() {
        if (inBuffer == null) {
            try {
                while (!_inFile.exists()) {
                    InterProcessVeryCleanUtils.tryToSleep(25);
                }

                RandomAccessFile memoryMappedFile = new RandomAccessFile(_inFile, "r");
                inBuffer = memoryMappedFile.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, SIZE).asCharBuffer();
                inBuffer.clear();
                inBuffer.mark();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return inBuffer;
    }

    private void writeThem(String s) {
        synchronized (_out) {
            // Every write ends with a '#' end marker; stepping back one slot overwrites it, so the
            // reader, parked on that '#', sees the new message start there. The first char goes
            // in last, so the reader sees it only once the whole line is in place.
            if (_out.position() > 0) {
                _out.position(_out.position() - 1);//Overwrite the trailing # symbol
            }
            // Cleanup starts when fewer than 100 slots would be left after the message. Example:
            // at position 51000 with a 200-char message, 200 remain and 200 minus 200 is 0, so the
            // buffer is reset and the message goes to slot 0.
            if (_out.remaining() - s.length() < 100) {
                //Clean up first
                resetSharedMemory();
            }
            InterProcessVeryCleanUtils.putFirstCharLast(_out, s + "\n#");
        }
    }
    private static long _lastReset;

    /**
     * The reader is the only consumer of the other side's buffer, so its position is the read
     * cursor.
     */
    private synchronized void startListeningAndReconnectWhenNeeded() throws Exception {
        Thread incoming = new Thread("Incoming") {
            @Override
            public void run() {
                while (!_shutdown) {
                    try {
                        StringBuilder sb = new StringBuilder();

                        // get() advances the position, so while the slot still holds '#', or the
                        // zero of a new file not yet filled, step back and poll the same slot again
                        // about every microsecond.
                        char c;
                        while ((c = getIn().get()) == '#' || c == 0) {
                            sleep(0, 1000);
                            //Step back to read this position again
                            if (getIn().position() > 0) {
                                getIn().position(getIn().position() - 1);
                            }
                        }

                        if (getIn().position() > 0) {
                            getIn().position(getIn().position() - 1);
                            //Step back to include the first character already read
                        }
                        boolean again = true;

                        // The newline is consumed, leaving the position on the '#' the writer put
                        // after it, where the next wait starts.
                        while (again) {
                            char next = getIn().get();
                            _connected = true;
                            if (next == '\n') {
                                again = false;
                            } else {
                                sb.append(next);
                            }
                        }
                        _lastMessageReceived = System.nanoTime();
                        String line = sb.toString();
                        // Rewinds the read view to its mark at slot 0 and pauses 3 ms, longer than
                        // the writer's 2 ms pause before it repaints with '#'.
                        if (line.equals("reset")) {
                            getIn().reset();
                            sleep(3);
                            _lastReset = System.currentTimeMillis();


                        } else if (line.equals("test")) {
                        } else if (line.length() == 0) {
                        } else {
                            // A line that does not parse, such as one with a non-numeric guid,
                            // throws in the Invokation constructor and lands in the catch below,
                            // so that message is lost.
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
                                System.err.println("WTF í " + ClientAndServer3.class.getSimpleName() + " " + _myName + ": " + line + " last reset var fyrir ms " + (System.currentTimeMillis() - _lastReset));
                            }
                        }
                    } catch (Throwable e) {
                        // Errors are logged only for developers; the loop then resumes from the
                        // current position.
                        if (InterProcessVeryCleanUtils.isDeveloper()) {
                            Vlogger.log(this.getClass(), Level.SEVERE, _myName, e);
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
                // A heartbeat every 3 s keeps the other side's isConnected, whose window is 5 s,
                // true.
                while (true) {
                    try {
                        sleep(3000);
                        if (!_shutdown) {
                            writeThem("test");
                        }
                    } catch (Throwable e) {
                    }
                }
            }
        };
        tester.setDaemon(true);
        tester.start();

    }
    
    /**
     * Replaces the question's params with the reply, so toAnswerString sends back the same guid
     * and method with the result; a null reply puts no params in the line.
     */
    private void answerQuestionFromOtherProgram(Invokation question) throws IOException {

        question._params = answerGiver.answer(question._method, question._params, false);

    }

    /**
     * Queues a question without waiting and does nothing after shutdown. Holding the queue's lock
     * keeps the scan and add apart from clearQueue and waitForQueueAndClear, which take the same
     * lock.
     */
    @Override
    public void answerThreadly(String method, String[] params, boolean retry) {
        if (_shutdown) {
            return;
        }
        Invokation nsi = new Invokation();
        nsi._method = method;
        nsi._params = params;
        nsi._willWaitForReply = false;
        synchronized (_queueQuestionsFromUs) {
            Iterator<Invokation> iter = _queueQuestionsFromUs.iterator();
            while (iter.hasNext()) {
                Invokation next = iter.next();
                // Any queued fire-and-forget copy of the same call is dropped so only the latest one
                // is sent; a blocking answer() question stays.
                if (!next._willWaitForReply && next._method.equals(nsi._method) && Arrays.equals(next._params, nsi._params)) {
                    iter.remove();
                }
            }
            _queueQuestionsFromUs.add(nsi);
        }
    }

    @Override
    public boolean isConnectedAndCommunicating() {
        return isConnected() && !_pretendClosed;
    }

    @Override
    public boolean isConnected() {
        // Example: a message read 4 s ago passes and one read 6 s ago fails, even though
        // _connected stays true.
        return _connected && _lastMessageReceived > System.nanoTime() - (5000L * 1000 * 1000);
    }

    @Override
    public void clearQueue() {
        this._lastQueueClearing = System.currentTimeMillis();
        synchronized (_queueQuestionsFromUs) {
            this._queueQuestionsFromUs.clear();
        }
    }

    @Override
    public void setPretendClosed(boolean b) {
        this._pretendClosed = b;
    }

    @Override
    public void waitForQueueAndClear() {
        // Waits up to about 1 s in 50 ms steps for the sender thread to drain the queue while
        // connected, then drops what is left. The sender's poll does not take this lock, so it can
        // still drain meanwhile; answerThreadly and clearQueue block for that time.
        long t = System.currentTimeMillis();
        synchronized (_queueQuestionsFromUs) {
            while (isConnected() && !_queueQuestionsFromUs.isEmpty() && t > System.currentTimeMillis() - 1000) {
                InterProcessVeryCleanUtils.tryToSleep(50);
            }
            _queueQuestionsFromUs.clear();
        }
    }

    @Override
    public String[] tryToAnswer(String method, String[] params, boolean retry) {
        try {
            return answer(method, params, retry);
        } catch (Throwable t) {
            Vlogger.log(this.getClass(), Level.SEVERE, null, t);
            return null;
        }
    }

    @Override
    public void logErr(String err) {
    }

    @Override
    public void logErr(Exception err) {
    }

    /**
     * One call in flight: the guid pairs a question with its answer, and _monitor is what a
     * blocking answer() waits on.
     */
    private static class Invokation implements Comparable<Invokation> {

        long _guid;
        String _method;
        String[] _params;
        boolean _willWaitForReply = true;
        final Object _monitor = new Object();

        /**
         * A fresh guid for outgoing calls; parsed lines keep the guid from their text.
         */
        public Invokation() {
            this._guid = InterProcessUtils.guid();
        }

        private Invokation(String str) {
            // Empty params are kept, and "{]x[}" turns back into the '|' that toString escaped. A
            // newline in a param would still split the line.
            String[] st = str.split("\\|", -1);
            // Example: "42|play|x|" splits into four parts, giving guid 42, method play and params
            // {"x", ""}. Text without a '|' throws ArrayIndexOutOfBoundsException.
            this._guid = Long.parseLong(st[0]);
            this._method = st[1];
            this._params = new String[st.length - 2];
            try {
                for (int i = 0; i < _params.length; i++) {
                    _params[i] = st[i + 2].replace(ClientAndServer.PIPE, "|");
                }
            } catch (NoSuchElementException nse) {
                throw nse;
            }
        }

        @Override
        public int compareTo(Invokation o) {
            // Orders by method name only, so two calls of one method compare equal whatever their
            // params.
            return _method.compareTo(o._method);
        }

        public String toQuestionString() {
            return "q" + this.toString();
        }

        public String toAnswerString() {
            return "a" + this.toString();
        }

        @Override
        public String toString() {
            // A null param becomes the text "null" through String.valueOf, and a null array adds
            // nothing after the method.
            StringBuilder ret = new StringBuilder();
            ret.append(Long.toString(_guid));
            ret.append("|").append(_method);
            if (_params != null) {
                for (String p : _params) {
                    ret.append("|").append(String.valueOf(p).replace("|", ClientAndServer.PIPE));
                }
            }
            return ret.toString();
        }
    }
    private long _lastQueueClearing = 0;
    private Object _syncObject = new Object();

    @Override
    public String[] answer(String method, String[] params, boolean retry) throws IOException {

        // Registers the waiter and queues the question while holding its monitor, then waits up to
        // 5 s. It returns the reply's params, or null on timeout or interrupt.
        Invokation i = new Invokation();
        i._method = method;
        // A null params array is sent as none, which the other side parses back as an empty array.
        i._params = (params == null) ? new String[0] : params;

        synchronized (i._monitor) {
            _ourGuysWatingForAnswer.put(i._guid, i);
            _queueQuestionsFromUs.add(i);


            try {
                i._monitor.wait(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                _ourGuysWatingForAnswer.remove(i._guid);
                return null;
            }
            // Without a waiter, an answer that comes later is dropped.
            _ourGuysWatingForAnswer.remove(i._guid);

            Invokation ret = _theirAnswers.remove(i._guid);
            return (ret == null) ? null : ret._params;
        }
    }

    @Override
    public void close() {
        // Only stops the worker loops; the mappings stay, and the heartbeat thread keeps sleeping
        // without writing.
        this._shutdown = true;
    }

    @Override
    public void resetSharedMemory() {
        synchronized (_out) {
            // Called from writeThem with _out already held, which is fine because the lock is
            // reentrant. Nothing happens at position 0 or 1.
            if (_out.position() > 1) {
                int pos = _out.position();
                if (pos % 2 == 1) {
                    pos--;
                }
                // Written where the end marker was, 'r' last as in writeThem, this tells the reader
                // to rewind; a '#' goes into slot 0 first, so the reader waits there, and the
                // refill with '#' only starts after a 2 ms pause.
                _out.put(0, '#');
                InterProcessVeryCleanUtils.putFirstCharLast(_out, "reset\n");
                _out.reset();
                InterProcessVeryCleanUtils.tryToSleep(2);
                // The repaint covers the whole buffer from slot 0 again, and the second reset()
                // returns to slot 0 for the next write.
                while (_out.remaining() > 2) {
                    this._out.append(this._out.remaining()>=this.CLEAN.length()?this.CLEAN:this.CLEAN.substring(0, _out.remaining()));
                }
                this._out.reset();

            }
        }
    }
}
