/*
 * Ties a play or stop button, a seek slider, a time label and a duration spinner to the editor's
 * timeline. The slider and the spinner are each synced in both directions, and each pair uses a
 * guard so that a value pushed from the timeline does not loop back as a new edit. The duration is
 * kept at least as long as the editor reports its graphics need.
 */
package com.renrerex.drawfx;

import com.renrerex.drawfx.graphics.EditorTimeline;

import javafx.beans.binding.Bindings;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.util.Duration;

/**
 * Plays and stops the drawing, shows and seeks its current time, and sets its duration in seconds (never shorter
 * than the graphics need).
 */
class TimelineSliderBox extends HBox {

  TimelineSliderBox(Editor editor) {
    EditorTimeline timeline = editor.getEditorTimeline();
    setSpacing(4);

    Button play = new Button();
    play.setFocusTraversable(false);
    play.setMinWidth(USE_PREF_SIZE);
    // The label follows the animation status, so it reads "stop" only while playing.
    play.textProperty().bind(Bindings.when(timeline.animationStatusProperty()
        .isEqualTo(EditorTimeline.AnimationStatus.PLAYING)).then("stop").otherwise("play"));
    play.setOnAction(event -> {
      if (timeline.getAnimationStatus() == EditorTimeline.AnimationStatus.PLAYING) {
        editor.stop();
      } else {
        editor.play();
      }
    });

    Slider slider = new Slider();
    slider.setFocusTraversable(false);
    HBox.setHgrow(slider, Priority.ALWAYS);
    slider.maxProperty().bind(Bindings.createDoubleBinding(() -> timeline.getDuration().toSeconds(),
        timeline.durationProperty()));
    // While the user holds or drags the slider, playback does not move the thumb, so the user's
    // drag is not overwritten.
    timeline.currentTimeProperty().addListener((observable, oldTime, newTime) -> {
      if (!slider.isValueChanging() && !slider.isPressed()) {
        slider.setValue(newTime.toSeconds());
      }
    });
    // Only user moves seek; when the timeline listener above sets the value, the slider is neither
    // pressed nor changing, so no seek echoes back.
    slider.valueProperty().addListener((observable, oldValue, newValue) -> {
      if (slider.isValueChanging() || slider.isPressed()) {
        editor.seek(Duration.seconds(newValue.doubleValue()));
      }
    });

    Label time = new Label();
    time.setMinWidth(USE_PREF_SIZE);
    time.textProperty().bind(Bindings.createStringBinding(
        () -> String.format("%.1f", timeline.getCurrentTime().toSeconds()), timeline.currentTimeProperty()));

    // The initial value is rounded up to whole seconds, so a 12.3 second timeline shows 13.
    Spinner<Integer> duration = new Spinner<>(EditorTimeline.MIN_DURATION_IN_SECONDS, 3600,
        (int) Math.ceil(timeline.getDuration().toSeconds()));
    duration.setPrefWidth(80);
    duration.setFocusTraversable(false);
    // A picked value below the used duration is raised, so choosing 5 when graphics need 8 gives 8
    // seconds, and the duration listener below then sets the spinner back to 8.
    duration.valueProperty().addListener((observable, oldValue, newValue) ->
        timeline.setDuration(Duration.seconds(Math.max(newValue, editor.getUsedDurationInSeconds()))));
    timeline.durationProperty().addListener((observable, oldValue, newValue) ->
        duration.getValueFactory().setValue((int) Math.ceil(newValue.toSeconds())));
    // Grows the timeline when graphics need more time than it has, for example from 12 to 15
    // seconds, but never shrinks it; intValue drops any fraction.
    editor.usedDurationInSecondsProperty().addListener((observable, oldValue, newValue) -> {
      if (newValue.intValue() > timeline.getDuration().toSeconds()) {
        timeline.setDuration(Duration.seconds(newValue.intValue()));
      }
    });

    getChildren().addAll(play, slider, time, duration);
  }
}
