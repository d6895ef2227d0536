/*
 * An empty BorderPane subclass that adds no fields or behaviour of its own.
 */
package com.lorrivia.fxapps.svaplayer.media;

import javafx.scene.layout.BorderPane;


public class MediaControl extends BorderPane {

}
