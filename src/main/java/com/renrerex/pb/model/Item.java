package com.renrerex.pb.model;

import com.lorrivia.fxapps.svaplayer.interprocess.InterProcessUtils;
import com.lorrivia.fxapps.svaplayer.pb.json.ItemType;
import com.lorrivia.fxapps.svaplayer.pb.json.JsonItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * An item on a track, lasting from its start to its end time in the presentation. It is made from, and turned back
 * into, a {@link JsonItem}; the JSON fields an item kind does not edit go back unchanged.
 */
public abstract class Item implements StuffWithTimeOnIt, Comparable<Item> {

    final JsonItem json;
    private final Long id;
    Track track;
    String playbookClob;
    private final StringProperty name = new SimpleStringProperty(this, "name");
    private final ObjectProperty<Duration> startTime = new SimpleObjectProperty<>(this, "startTime", Duration.ZERO);
    private final ObjectProperty<Duration> endTime = new SimpleObjectProperty<>(this, "endTime", Duration.ZERO);

    Item(Track track, JsonItem json) {
        this.track = track;
        this.json = json;
        this.id = json.id != null ? json.id : InterProcessUtils.guid();
        this.playbookClob = json.playbookClob;
        name.set(json.name);
        startTime.set(Duration.ofMillis(json.fromInPresentation == null ? 0 : json.fromInPresentation));
        endTime.set(Duration.ofMillis(json.toInPresentation == null ? 0 : json.toInPresentation));
    }

    /** A new item's JSON: a fresh id and the kind. */
    static JsonItem newJson(ItemType type) {
        JsonItem json = new JsonItem();
        json.id = InterProcessUtils.guid();
        json.type = type;
        return json;
    }

    /** The item of the JSON's kind; an item without a kind is a drawing. */
    public static Item fromJson(JsonItem json, Track track) {
        if (json.type == null) {
            return new DrawingItem(track, json);
        }
        switch (json.type) {
            case SvaEvent:
            case Video:
                return new VideoItem(track, json);
            case Image:
                return new ImageItem(track, json);
            case Color:
                return new ColorItem(track, json);
            case Text:
                return new TextItem(track, json);
            default:
                return new AudioItem(track, json);
        }
    }

    public JsonItem toJson() {
        JsonItem ret = json.jsonClone(true);
        ret.id = id;
        ret.name = getName();
        ret.fromInPresentation = getStartTime().toMillis();
        ret.toInPresentation = getEndTime().toMillis();
        ret.playbookClob = playbookClob;
        return ret;
    }

    /**
     * The selected items as one block, if they lie one right after the other on the pressed item's track: a move
     * then keeps them together. Else null.
     */
    public static StuffWithTimeOnIt wrapInFakeItemIfThisIsAGroupOfContinuousItems(List<Item> selected, Item pressed) {
        if (selected.size() < 2 || !selected.contains(pressed)) {
            return null;
        }
        ArrayList<Item> sorted = new ArrayList<>(selected);
        Collections.sort(sorted);
        for (int i = 0; i < sorted.size(); i++) {
            if (sorted.get(i).getTrack() != pressed.getTrack()
                    || (i > 0 && !sorted.get(i).getStartTime().equals(sorted.get(i - 1).getEndTime()))) {
                return null;
            }
        }
        return new ItemGroup(sorted, sorted);
    }

    public Track getTrack() {
        return track;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name.get();
    }

    public void setName(String value) {
        name.set(value);
    }

    public StringProperty nameProperty() {
        return name;
    }

    public ObjectProperty<Duration> startTimeProperty() {
        return startTime;
    }

    public ObjectProperty<Duration> endTimeProperty() {
        return endTime;
    }

    @Override
    public Duration getStartTime() {
        return startTime.get();
    }

    /** Moves the start only; the end stays. */
    @Override
    public void setStartTime(Duration value) {
        startTime.set(value);
    }

    @Override
    public Duration getEndTime() {
        return endTime.get();
    }

    @Override
    public void setEndTime(Duration value) {
        endTime.set(value);
    }

    /** Moves the start; a video also starts that much later (or earlier) in its file. */
    public void setStartTimeAndMoveVideoPlayback(Duration value) {
        setStartTime(value);
    }

    @Override
    public long getMillisFromLastPressedRelativeToStart() {
        Item pressed = lastPressed();
        return pressed == null ? 0 : getStartTime().minus(pressed.getStartTime()).toMillis();
    }

    @Override
    public long getMillisFromLastPressedRelativeToEnd() {
        Item pressed = lastPressed();
        return pressed == null ? 0 : getEndTime().minus(pressed.getEndTime()).toMillis();
    }

    private Item lastPressed() {
        return track == null || track.getPresentation() == null ? null : track.getPresentation().getLastPressedItem();
    }

    /** A drawing made by the host (or a drawfx drawing, for a picture) belongs to this item. */
    public boolean hasPlayBookDrawing() {
        return playbookClob != null && !playbookClob.isEmpty();
    }

    /** Lies on an overlay track (not the main track), and may move to another overlay track. */
    public boolean isOverlayItem() {
        return !(this instanceof AudioItem) && track != null && track.getPresentation() != null
                && track != track.getPresentation().getMainTrack();
    }

    /** The timeline shows the item's pop-over on a double-click; the item itself keeps no state for it. */
    public void doubleClicked() {
    }

    @Override
    public int compareTo(Item o) {
        return getStartTime().compareTo(o.getStartTime());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + getName() + " " + getStartTime() + "-" + getEndTime();
    }
}
