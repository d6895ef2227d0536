package com.renrerex.pb.media;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import uk.co.caprica.vlcj.factory.MediaPlayerFactory;

/** Render check of vlcj into JavaFX: shows the videos named on the command line one after another, each for a second. */
public class VlcTest extends Application {
    static String[] mediaFiles;
    final MediaPlayerFactory factory = new MediaPlayerFactory();

    @Override
    public void start(Stage stage) {
        ImageView view = new ImageView();
        view.setPreserveRatio(true);
        view.setFitWidth(960);
        view.setFitHeight(540);
        stage.setScene(new Scene(new StackPane(view), 960, 540));
        stage.show();
        MediaPlaybackLoop loop = new MediaPlaybackLoop(this, view);
        loop.setDaemon(true);
        loop.start();
    }

    public static void main(String[] args) {
        mediaFiles = args;
        launch(args);
    }
}
