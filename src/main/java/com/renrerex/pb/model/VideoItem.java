package com.renrerex.pb.model;

import com.lorrivia.fxapps.svaplayer.pb.json.ItemType;
import com.lorrivia.fxapps.svaplayer.pb.json.JsonItem;
import com.renrerex.pb.media.MediaPlayerCache;
import com.renrerex.pb.media.MediaPlayerCache.MediaPlayerWrapper;
import com.renrerex.pb.util.Util;

import java.io.File;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

/**
 * A part of a video (an SVA event of a game, or an imported video file) played from fromInVideo at its speed.
 */
public class VideoItem extends Item {

    private String videoFile;
    private long fromInVideo;
    private final DoubleProperty speed = new SimpleDoubleProperty(this, "speed", 1);
    private volatile Boolean exists;
    volatile long expiryVersion;

    VideoItem(Track track, JsonItem json) {
        super(track, json);
        videoFile = json.videoFile;
        fromInVideo = json.fromInVideo == null ? 0 : json.fromInVideo;
        speed.set(json.getSpeed());
    }

    /** The whole of an imported video file, which lasts durationMs. */
    public VideoItem(Track track, File file, long durationMs) {
        this(track, newJson(file, durationMs));
    }

    private static JsonItem newJson(File file, long durationMs) {
        JsonItem json = newJson(ItemType.Video);
        json.videoFile = file.toURI().toString();
        json.fromInVideo = 0L;
        json.toInVideo = durationMs;
        json.fromInPresentation = 0L;
        json.toInPresentation = durationMs;
        return json;
    }

    @Override
    public JsonItem toJson() {
        JsonItem ret = super.toJson();
        ret.videoFile = videoFile;
        ret.fromInVideo = fromInVideo;
        ret.toInVideo = getTimeInVideo(getEndTime().minus(getStartTime())).toMillis();
        ret.speed = getSpeed();
        return ret;
    }

    public boolean isSvaEvent() {
        return json.type == ItemType.SvaEvent;
    }

    public Long getSvaGameId() {
        return json.svaGameId;
    }

    /** The video file as the JSON holds it (a file URI). */
    public String getVideoFile() {
        return videoFile;
    }

    public void setVideoFile(File file) {
        videoFile = file.toURI().toString();
        expiryVersion++;
        expire();
    }

    /** The local path of the video, or its URL when it is online. */
    public String getVideoFilePathOrURL() {
        if (videoFile == null) {
            return json.videoUrl;
        }
        if (videoFile.startsWith("file:")) {
            return new File(URI.create(videoFile)).getPath();
        }
        return videoFile;
    }

    /** The video can be played: its file exists, or it is online. Checked at most every 5 s. */
    public boolean exists() {
        Boolean ret = exists;
        if (ret == null) {
            String video = getVideoFilePathOrURL();
            ret = video != null && (video.contains("://") || new File(video).exists());
            exists = ret;
            Util.COMMON_TIMER.schedule(new VideoItemExpiryTask(this, expiryVersion), 5, TimeUnit.SECONDS);
        }
        return ret;
    }

    /** Forgets whether the video exists. */
    void expire() {
        exists = null;
    }

    public MediaPlayerWrapper getMediaPlayer() {
        return MediaPlayerCache.getMediaPlayer(getVideoFilePathOrURL());
    }

    public DoubleProperty speedProperty() {
        return speed;
    }

    public double getSpeed() {
        return speed.get();
    }

    /** Where in the video the item starts. */
    public Duration getPlayBackStartTime() {
        return Duration.ofMillis(fromInVideo);
    }

    /** The time in the video at this time into the item. */
    public Duration getTimeInVideo(Duration timeInItem) {
        return Duration.ofMillis(fromInVideo + Math.round(timeInItem.toMillis() * getSpeed()));
    }

    /** The time in the video at this time of the presentation. */
    public Duration getVideoSeekTimeAt(Duration presentationTime) {
        return getTimeInVideo(presentationTime.minus(getStartTime()));
    }

    /** The time is within the item's last frame: starting its video then is not worth it. */
    public boolean isInTheLastMoment(Duration presentationTime) {
        return getEndTime().minus(presentationTime).toMillis() < 1000 / Util.FPS;
    }

    @Override
    public void setStartTimeAndMoveVideoPlayback(Duration value) {
        fromInVideo = Math.max(0, fromInVideo + Math.round(value.minus(getStartTime()).toMillis() * getSpeed()));
        setStartTime(value);
    }
}
