/*
 * Runnable that calls SvaPlayerUtils.robotizeActiveWhenShown on its stage with one retry fewer,
 * printing any exception instead of letting it escape.
 */
package com.lorrivia.fxapps.svaplayer.utils;

import javafx.stage.Stage;

final class RobotizeRetryTask implements Runnable {
	final Stage stage;
	final int retries;
	RobotizeRetryTask(Stage stage, int retries) {
		this.stage = stage;
		this.retries = retries;
	}
	@Override
	public void run() {
		try{
			SvaPlayerUtils.robotizeActiveWhenShown(stage, retries - 1);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
