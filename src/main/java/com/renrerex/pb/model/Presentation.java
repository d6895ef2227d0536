package com.renrerex.pb.model;

import com.lorrivia.fxapps.svaplayer.interprocess.InterProcessUtils;
import com.lorrivia.fxapps.svaplayer.pb.json.JsonPresentation;
import com.lorrivia.fxapps.svaplayer.pb.json.JsonTrack;

import java.time.Duration;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * A presentation: the main track, then its overlay tracks (pictures, colours, texts) and audio tracks. It wraps
 * the {@link JsonPresentation} it was made from; {@link #toJson()} gives its current state in that form.
 */
public class Presentation {

    private final JsonPresentation json;
    private final ObservableList<Track> tracks = FXCollections.observableArrayList();
    private double tracksHeight;
    private Item lastPressedItem;
    public final DoubleProperty upperSplitter = new SimpleDoubleProperty(this, "upperSplitter");

    /** An empty presentation: a main track, an overlay track and an audio track. */
    public Presentation() {
        this(new JsonPresentation());
    }

    public Presentation(JsonPresentation json) {
        this.json = json;
        tracks.add(new Track(this, json.mainTrack != null ? json.mainTrack : new JsonTrack()));
        boolean overlay = false;
        boolean audio = false;
        if (json.overlays != null) {
            for (JsonTrack track : json.overlays) {
                tracks.add(new Track(this, track));
                overlay |= !track.audio;
                audio |= track.audio;
            }
        }
        if (!overlay) {
            tracks.add(new Track(this, new JsonTrack()));
        }
        if (!audio) {
            JsonTrack track = new JsonTrack();
            track.audio = true;
            tracks.add(new Track(this, track));
        }
        upperSplitter.set(json.upperSplitter);
        tracksHeight = json.tracksHeight != null ? json.tracksHeight : 238;
    }

    public JsonPresentation toJson() {
        JsonPresentation ret = new JsonPresentation();
        ret.id = json.id != null ? json.id : (json.id = InterProcessUtils.guid());
        ret.name = json.name;
        ret.mainSplitter = json.mainSplitter;
        ret.msPerPx = json.msPerPx;
        ret.upperSplitter = upperSplitter.get();
        ret.tracksHeight = tracksHeight;
        ret.mainTrack = getMainTrack().toJson();
        ret.overlays = new JsonTrack[tracks.size() - 1];
        for (int i = 1; i < tracks.size(); i++) {
            ret.overlays[i - 1] = tracks.get(i).toJson();
        }
        return ret;
    }

    /** This presentation was made from exactly this JSON object (false for null). */
    public boolean wraps(JsonPresentation other) {
        return other != null && other == json;
    }

    public String getName() {
        return json.name;
    }

    public Track getMainTrack() {
        return tracks.get(0);
    }

    /** The main track first, then the overlay and audio tracks. */
    public ObservableList<Track> getTracks() {
        return tracks;
    }

    /** The end of the last item on any track. */
    public Duration getDuration() {
        Duration ret = Duration.ZERO;
        for (Track track : tracks) {
            if (track.getDuration().compareTo(ret) > 0) {
                ret = track.getDuration();
            }
        }
        return ret;
    }

    public double getTracksHeight() {
        return tracksHeight;
    }

    public void setTracksHeight(double value) {
        tracksHeight = value;
    }

    Item getLastPressedItem() {
        return lastPressedItem;
    }

    /** The item the user pressed last; the other selected items move relative to it. */
    public void setLastPressedItem(Item item) {
        lastPressedItem = item;
    }

    /** After a drag of items on several tracks: each track is fixed (no overlaps, nothing before 0). */
    public void fixAllAfterMultiDrag() {
        for (Track track : tracks) {
            track.fixAll();
        }
    }

    /** This presentation is no longer shown: an audio item of it that still plays stops, and lets go of it. */
    public void disposeMemoryLeakingProperties() {
        for (Track track : tracks) {
            for (Item item : track.getItems()) {
                if (item instanceof AudioItem) {
                    ((AudioItem) item).stop();
                }
            }
        }
    }
}
