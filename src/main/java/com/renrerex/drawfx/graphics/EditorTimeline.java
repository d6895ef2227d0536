package com.renrerex.drawfx.graphics;

import com.renrerex.drawfx.Editor;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.util.Duration;

/**
 * Plays the editor's graphics over the drawing's duration. Playing or seeking builds a timeline
 * from every graphic's key frames; stopping drops it, so the graphics show in full again.
 */
public class EditorTimeline {

    public static final int MIN_DURATION_IN_SECONDS = 1;

    public enum AnimationStatus {
        STOPPED, SEEKING, PLAYING
    }

    private final Editor editor;
    private final ObjectProperty<AnimationStatus> animationStatus =
            new SimpleObjectProperty<>(this, "animationStatus", AnimationStatus.STOPPED);
    private final ObjectProperty<Duration> duration = new SimpleObjectProperty<>(this, "duration", Duration.seconds(10));
    private final ObjectProperty<Duration> currentTime = new SimpleObjectProperty<>(this, "currentTime", Duration.ZERO);

    private Timeline timeline;
    private boolean followingTimeline;

    public EditorTimeline(Editor editor) {
        this.editor = editor;
    }

    public AnimationStatus getAnimationStatus() {
        return animationStatus.get();
    }

    public ObjectProperty<AnimationStatus> animationStatusProperty() {
        return animationStatus;
    }

    /**
     * Sets the status, then plays, pauses at the current time or stops. The status is set first
     * so that the graphics can prepare their animation before they add it to the timeline.
     */
    public void setAnimationStatus(AnimationStatus status) {
        animationStatus.set(status);
        switch (status) {
            case PLAYING -> buildTimeline().playFrom(getCurrentTime());
            case SEEKING -> {
                Timeline t = buildTimeline();
                if (t.getStatus() != javafx.animation.Animation.Status.PAUSED) {
                    // a stopped timeline does not apply its values when it jumps
                    t.play();
                    t.pause();
                }
                t.jumpTo(getCurrentTime());
            }
            default -> {
                if (timeline != null) {
                    timeline.stop();
                    timeline = null;
                }
            }
        }
    }

    private Timeline buildTimeline() {
        if (timeline == null) {
            timeline = new Timeline(new KeyFrame(getDuration()));
            editor.getGraphics().forEach(graphic -> graphic.addToTimeline(timeline));
            timeline.currentTimeProperty().addListener(o -> {
                followingTimeline = true;
                setCurrentTime(timeline.getCurrentTime());
                followingTimeline = false;
            });
            Timeline finished = timeline;
            timeline.setOnFinished(e -> {
                if (timeline == finished && getAnimationStatus() == AnimationStatus.PLAYING) {
                    setAnimationStatus(AnimationStatus.STOPPED);
                }
            });
        }
        return timeline;
    }

    public Duration getDuration() {
        return duration.get();
    }

    public ObjectProperty<Duration> durationProperty() {
        return duration;
    }

    public void setDuration(Duration duration) {
        this.duration.set(duration);
    }

    public Duration getCurrentTime() {
        return currentTime.get();
    }

    public ObjectProperty<Duration> currentTimeProperty() {
        return currentTime;
    }

    /**
     * Sets the time; while seeking or playing the timeline jumps there.
     */
    public void setCurrentTime(Duration time) {
        currentTime.set(time);
        if (timeline != null && !followingTimeline) {
            timeline.jumpTo(time);
        }
    }
}
