package impl.com.renrerex.playback.view;

import com.renrerex.pb.conn.XpsConnection;
import com.renrerex.pb.model.VideoItem;
import com.renrerex.pb.util.Util;
import com.renrerex.pb.view.messages.Messages;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Imports a video file once the host has answered how long it is: it asks again every 250 ms until
 * the answer is there or the deadline has passed, then adds the clip to the track and goes on with
 * the next file.
 */
class DelayedFileImport implements Runnable {

	final SingleTrackView view;
	final File file;
	final long deadline;
	final List<File> nextFiles;
	final Duration time;

	DelayedFileImport(SingleTrackView view, File file, long deadline, List<File> nextFiles, Duration time) {
		this.view = view;
		this.file = file;
		this.deadline = deadline;
		this.nextFiles = nextFiles;
		this.time = time;
	}

	@Override
	public void run() {
		Long millis = XpsConnection.getInstance().getMediaDuration(file.getAbsolutePath());
		if (millis == null) {
			if (System.currentTimeMillis() < deadline) {
				Util.COMMON_TIMER.schedule(this, 250, TimeUnit.MILLISECONDS);
			} else {
				view.tracksView.getTimelineEditor().showMessage(Messages.getString("The host did not tell the length of") + " " + file, true);
			}
			return;
		}
		Platform.runLater(() -> {
			VideoItem item = new VideoItem(view.track, file, millis);
			item.setName(file.getName());
			item.setStartTime(time);
			item.setEndTime(time.plusMillis(millis));
			view.track.getItems().add(item);
			view.track.fix(item);
			view.tracksView.getPresentationBuilder().setSelectedItem(item);
			if (nextFiles != null && !nextFiles.isEmpty()) {
				File next = nextFiles.remove(0);
				view.importFile(next, nextFiles, item.getEndTime());
			}
		});
	}
}
