package impl.com.renrerex.playback.view;

import com.renrerex.pb.model.AudioItem;
import com.renrerex.pb.model.Presentation;
import com.renrerex.pb.util.Util;
import com.renrerex.pb.view.DurationView;
import com.renrerex.pb.view.DurationView.Resolution;
import com.renrerex.pb.view.TimelineEditor;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javafx.beans.InvalidationListener;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.SkinBase;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;

/**
 * Draws the duration ruler (ticks at the resolution that suits the zoom, and their times) with the
 * time cursor; a press or drag on it moves the time cursor. It also ends playback at the end of the
 * presentation.
 */
public class DurationViewSkin extends SkinBase<DurationView> {

	static final double HEIGHT = 24;

	/** Smallest distance in pixels between two ticks. */
	private static final double MIN_TICK_SPACING = 50;

	private final Canvas canvas = new Canvas();

	private final AtomicLong playbackGeneration = new AtomicLong();
	private final AtomicBoolean playing = new AtomicBoolean();
	private final AtomicBoolean stopRequested = new AtomicBoolean();

	public DurationViewSkin(DurationView view) {
		super(view);
		getChildren().add(canvas);
		TimelineEditor editor = view.getTimelineEditor();
		InvalidationListener redraw = o -> draw();
		view.startTimeProperty().addListener(redraw);
		view.millisPerPixelProperty().addListener(redraw);
		view.widthProperty().addListener(redraw);
		editor.currentTimeProperty().addListener(redraw);
		view.installScrollHandler(canvas);
		view.installZoomHandler(canvas);
		canvas.addEventHandler(MouseEvent.MOUSE_PRESSED, this::moveCursor);
		canvas.addEventHandler(MouseEvent.MOUSE_DRAGGED, this::moveCursor);
		editor.playingProperty().addListener((o, was, now) -> playingChanged(now));
	}

	private void moveCursor(MouseEvent e) {
		getSkinnable().getTimelineEditor().durationJump(getSkinnable().calculateTimeForLocation(Math.max(0, e.getX())));
	}

	/** Schedules the end of playback at the end of the presentation (unless audio is being recorded). */
	private void playingChanged(boolean now) {
		long generation = playbackGeneration.incrementAndGet();
		playing.set(now);
		stopRequested.set(false);
		TimelineEditor editor = getSkinnable().getTimelineEditor();
		Presentation presentation = editor.getPresentation();
		if (!now || presentation == null || AudioItem.isRecording()) {
			return;
		}
		long left = presentation.getDuration().minus(editor.getCurrentTime()).toMillis();
		Util.COMMON_TIMER.schedule(new PlaybackStopTask(this, generation, playbackGeneration, playing, stopRequested),
				Math.max(0, left), TimeUnit.MILLISECONDS);
	}

	/** The tick step for the current zoom: the smallest resolution whose ticks are far enough apart. */
	Resolution resolution() {
		for (Resolution r : Resolution.values()) {
			if (getSkinnable().pixelsForMillis(seconds(r) * 1000) >= MIN_TICK_SPACING) {
				return r;
			}
		}
		return Resolution.SECONDS_30;
	}

	/** The step of the resolution's ticks. */
	public static long seconds(Resolution r) {
		switch (DurationResolutionMap.ordinals[r.ordinal()]) {
		case 1:
			return 1;
		case 2:
			return 5;
		case 3:
			return 10;
		case 4:
			return 15;
		default:
			return 30;
		}
	}

	private void draw() {
		DurationView view = getSkinnable();
		double w = canvas.getWidth();
		GraphicsContext g = canvas.getGraphicsContext2D();
		g.clearRect(0, 0, w, HEIGHT);
		g.setFill(Color.gray(0.2));
		g.fillRect(0, 0, w, HEIGHT);
		Resolution r = resolution();
		long step = seconds(r) * 1000;
		// Label every tick when they are far apart, else every second one.
		int labelEvery = view.pixelsForMillis(step) >= 2 * MIN_TICK_SPACING ? 1 : 2;
		long first = r.truncate(view.getStartTime()).toMillis();
		g.setStroke(Color.gray(0.8));
		g.setFill(Color.gray(0.9));
		for (long t = first; ; t += step) {
			double x = view.calculateLocationForTime(Duration.ofMillis(t));
			if (x > w) {
				break;
			}
			boolean labelled = (t / step) % labelEvery == 0;
			g.strokeLine(x, labelled ? HEIGHT / 2 : HEIGHT * 3 / 4, x, HEIGHT);
			if (labelled) {
				long s = t / 1000;
				g.fillText(String.format("%d:%02d", s / 60, s % 60), x + 3, HEIGHT / 2);
			}
		}
		double cursor = view.calculateLocationForTime(view.getTimelineEditor().getCurrentTime());
		g.setStroke(Color.RED);
		g.strokeLine(cursor, 0, cursor, HEIGHT);
	}

	@Override
	protected double computePrefHeight(double width, double top, double right, double bottom, double left) {
		return HEIGHT;
	}

	@Override
	protected double computeMinHeight(double width, double top, double right, double bottom, double left) {
		return HEIGHT;
	}

	@Override
	protected void layoutChildren(double x, double y, double w, double h) {
		if (canvas.getWidth() != w || canvas.getHeight() != h) {
			canvas.setWidth(w);
			canvas.setHeight(h);
			draw();
		}
		canvas.relocate(x, y);
	}
}
