/*
 * Asks a named question with string arguments. answer returns an array of strings and may throw
 * IOException, answerThreadly returns nothing, and logErr takes either text or an exception.
 */
package com.lorrivia.fxapps.svaplayer.interprocess;

import java.io.IOException;

public interface AnswerGiver {
	public void answerThreadly(String question, String[] args, boolean retry);
	public String[] answer(String question, String[] args, boolean retry) throws IOException;
	public void logErr(String mesg);
	public void logErr(Exception e);
}
