/*
 * Contract for a two-way channel to another process: blocking and queued calls, connection checks,
 * queue control and memory reset. Extending AnswerGiver lets a channel answer calls itself.
 */
package com.lorrivia.fxapps.svaplayer.interprocess;

import java.io.IOException;

public interface ClientAndServerI extends AnswerGiver{

	boolean isConnectedAndCommunicating();

	boolean isConnected();

	void connectIfNeeded();

	void clearQueue();

	void setPretendClosed(boolean pretendClosed);

	void waitForQueueAndClear();

	String[] tryToAnswer(String method, String[] params, boolean retry);

	@Override
	String[] answer(String method, String[] params, boolean retry) throws IOException;

	void close();

	@Override
	void answerThreadly(String method, String[] params, boolean retry);

	void resetSharedMemory();

}
