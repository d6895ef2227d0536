package com.renrerex.pb;

import com.lorrivia.fxapps.svaplayer.PlayerFixture;
import com.lorrivia.fxapps.svaplayer.interprocess.AnswerGiver;
import com.lorrivia.fxapps.svaplayer.interprocess.ClientAndServer;
import com.renrerex.pb.conn.XpsConnection;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The host's end of pb's channel for the tests: it records what pb sends and tells every video 4 s long. */
public final class TestHost implements AnswerGiver {

    private static TestHost instance;

    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private ClientAndServer cas;
    /** What the host answers the next exports with: why it refuses them; null: it starts them. */
    public volatile String exportRefusal;

    private TestHost() {
    }

    public static synchronized TestHost get() throws Exception {
        if (instance == null) {
            instance = new TestHost();
            // a folder of this run's own for the link's port files: runs side by side do not cross
            PlayerFixture.home();
            instance.cas = new ClientAndServer(instance, XpsConnection.HOST_CHANNEL, XpsConnection.CHANNEL);
            // both ways connected: pb answers, and what pb sends arrives
            long end = System.currentTimeMillis() + 10_000;
            while (instance.send("hello") == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            XpsConnection.getInstance().pbClosing();
            instance.await("pbClosing");
        }
        return instance;
    }

    /** Sends a command to pb as the host does, and returns pb's answer. */
    public String[] send(String method, String... args) throws Exception {
        XpsConnection.getInstance();
        return cas.answer(method, args, false);
    }

    /** Waits for pb to send this method; returns it with its arguments, as "method [args]". */
    public String await(String method) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        for (String call; (call = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (call.startsWith(method + " ")) {
                return call;
            }
        }
        throw new AssertionError("the host got no " + method);
    }

    @Override
    public String[] answer(String method, String[] args, boolean retry) {
        received.add(method + " " + Arrays.toString(args));
        return method.equals("requestMediaDuration") ? new String[] {"4000"}
                : method.equals("export") && exportRefusal != null ? new String[] {exportRefusal} : new String[0];
    }

    @Override
    public void answerThreadly(String method, String[] args, boolean retry) {
        answer(method, args, retry);
    }

    @Override
    public void logErr(String mesg) {
    }

    @Override
    public void logErr(Exception e) {
    }
}
