/*
 * Operations offered by the coach component that is loaded by name. Every method except
 * warmUpOnThisThread takes a mediaCookie tying the call to one video. The two showYourselfIn
 * overloads differ only in taking either the video file or a snapshot image.
 */
package com.lorrivia.fxapps.svaplayer.coachfx;

import java.io.File;

import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Window;

public interface CoachFxI {

	/**
	 * coach fx should now go off and warm itself up 
	 */
	void warmUpOnThisThread();

	void addOrModify(Window w, File videoFile, long mediaCookie);

	void showEditor(Window owner, File videoFile, String svap, long mediaCookie);

	void showYourselfIn(Window stage, long mediaCookie, String svap, File videoFile, Pane mediaHolder);

	void showYourselfIn(Window stage, long mediaCookie, String svap, Image snapshot, Pane mediaHolder);
	
	void prepareFor(long mediaCookie, String svap, File videoFile);
}
