package com.renrerex.pb.model;

import com.lorrivia.fxapps.svaplayer.interprocess.InterProcessUtils;
import com.lorrivia.fxapps.svaplayer.pb.json.JsonItem;
import com.lorrivia.fxapps.svaplayer.pb.json.JsonTrack;
import com.renrerex.pb.util.Util;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

/**
 * A track of a presentation: the main (video) track, an overlay track or an audio track. Its items do not
 * overlap; the main track may have gaps, which show black.
 */
public class Track {

    private final Presentation presentation;
    private final JsonTrack json;
    private final ObservableList<Item> items = FXCollections.observableArrayList();

    Track(Presentation presentation, JsonTrack json) {
        this.presentation = presentation;
        this.json = json;
        if (json.id == null) {
            json.id = InterProcessUtils.guid();
        }
        items.addListener((ListChangeListener<Item>) c -> {
            while (c.next()) {
                for (Item item : c.getAddedSubList()) {
                    item.track = this;
                }
            }
        });
        if (json.items != null) {
            for (JsonItem item : json.items) {
                items.add(Item.fromJson(item, this));
            }
        }
    }

    JsonTrack toJson() {
        JsonTrack ret = new JsonTrack();
        ret.id = json.id;
        ret.name = json.name;
        ret.audio = json.audio;
        ret.hidden = json.hidden;
        ret.mute = json.mute;
        ret.items = new JsonItem[items.size()];
        for (int i = 0; i < items.size(); i++) {
            ret.items[i] = items.get(i).toJson();
        }
        return ret;
    }

    public Presentation getPresentation() {
        return presentation;
    }

    public ObservableList<Item> getItems() {
        return items;
    }

    /** The items playing at this time. */
    public List<Item> getItems(Duration time) {
        List<Item> ret = new ArrayList<>();
        for (Item item : items) {
            if (item.getStartTime().compareTo(time) <= 0 && item.getEndTime().compareTo(time) > 0) {
                ret.add(item);
            }
        }
        return ret;
    }

    public List<Item> getItemsThatBeginAfter(Duration time) {
        List<Item> ret = new ArrayList<>();
        for (Item item : items) {
            if (item.getStartTime().compareTo(time) > 0) {
                ret.add(item);
            }
        }
        return ret;
    }

    public boolean isAudio() {
        return json.audio;
    }

    public boolean isHidden() {
        return json.hidden;
    }

    /** The end of the last item. */
    public Duration getDuration() {
        return Util.maxEnd(items);
    }

    private List<Item> sorted() {
        List<Item> ret = new ArrayList<>(items);
        Collections.sort(ret);
        return ret;
    }

    private static void shift(Item item, long ms) {
        item.setStartTime(item.getStartTime().plusMillis(ms));
        item.setEndTime(item.getEndTime().plusMillis(ms));
    }

    /**
     * After the item was added or moved: no two items overlap. In start order, an item that begins before the one
     * ahead ends moves back to that end, keeping its length; the item itself goes ahead of others at its start.
     */
    public void fix(Item item) {
        List<Item> list = sorted();
        if (list.remove(item)) {
            int i = 0;
            while (i < list.size() && list.get(i).getStartTime().compareTo(item.getStartTime()) < 0) {
                i++;
            }
            list.add(i, item);
        }
        Duration lastEnd = Duration.ZERO;
        for (Item next : list) {
            if (next.getStartTime().compareTo(lastEnd) < 0) {
                shift(next, lastEnd.minus(next.getStartTime()).toMillis());
            }
            lastEnd = next.getEndTime();
        }
    }

    void fixAll() {
        fix(null);
        fixStartTime();
    }

    /**
     * During a limited (Shift) move of the selected items, which spanned from originalMinStart and now take
     * newStart to newMaxEnd: the other items make room instead of being overlapped. Those that began at or after
     * originalMinStart move back to begin at newMaxEnd at the earliest, those before end at newStart at the latest
     * (not before 0); each group keeps its gaps.
     */
    public void fix(List<Item> selected, Duration originalMinStart, Duration newStart, Duration newMaxEnd) {
        List<Item> before = new ArrayList<>();
        List<Item> after = new ArrayList<>();
        for (Item item : items) {
            if (!selected.contains(item)) {
                (item.getStartTime().compareTo(originalMinStart) >= 0 ? after : before).add(item);
            }
        }
        long push = 0;
        for (Item item : after) {
            push = Math.max(push, newMaxEnd.minus(item.getStartTime()).toMillis());
        }
        for (Item item : after) {
            shift(item, push);
        }
        long pull = 0;
        long room = Long.MAX_VALUE;
        for (Item item : before) {
            pull = Math.max(pull, item.getEndTime().minus(newStart).toMillis());
            room = Math.min(room, item.getStartTime().toMillis());
        }
        for (Item item : before) {
            shift(item, -Math.min(pull, room));
        }
    }

    /** No item begins before 0: if one does, all move later by as much. */
    public void fixStartTime() {
        long min = 0;
        for (Item item : items) {
            min = Math.min(min, item.getStartTime().toMillis());
        }
        for (Item item : items) {
            if (min < 0) {
                shift(item, -min);
            }
        }
    }

    /** Closes the gap at this time: the items after it move back to the end of the item before it (or to 0). */
    public void closeGap(Duration time) {
        if (!getItems(time).isEmpty()) {
            return;
        }
        Duration prevEnd = Duration.ZERO;
        Duration nextStart = null;
        for (Item item : items) {
            if (item.getEndTime().compareTo(time) <= 0 && item.getEndTime().compareTo(prevEnd) > 0) {
                prevEnd = item.getEndTime();
            }
            if (item.getStartTime().compareTo(time) >= 0 && (nextStart == null || item.getStartTime().compareTo(nextStart) < 0)) {
                nextStart = item.getStartTime();
            }
        }
        if (nextStart == null) {
            return;
        }
        long gap = nextStart.minus(prevEnd).toMillis();
        for (Item item : items) {
            if (item.getStartTime().compareTo(time) >= 0) {
                shift(item, -gap);
            }
        }
    }

    /** The items follow one another from 0, in their order. */
    public void closeAllGaps() {
        Duration lastEnd = Duration.ZERO;
        for (Item item : sorted()) {
            shift(item, lastEnd.minus(item.getStartTime()).toMillis());
            lastEnd = item.getEndTime();
        }
    }

    /** Some time before the last item's end is not covered by an item. */
    public boolean hasGap() {
        Duration lastEnd = Duration.ZERO;
        for (Item item : sorted()) {
            if (item.getStartTime().compareTo(lastEnd) > 0) {
                return true;
            }
            lastEnd = item.getEndTime().compareTo(lastEnd) > 0 ? item.getEndTime() : lastEnd;
        }
        return false;
    }

    /** The video file oldVideo has moved to newVideo: every video item playing it follows. True if one did. */
    public boolean videoClipRelocated(String oldVideo, File newVideo) {
        boolean ret = false;
        for (Item item : items) {
            if (item instanceof VideoItem && oldVideo.equals(((VideoItem) item).getVideoFile())) {
                ((VideoItem) item).setVideoFile(newVideo);
                ret = true;
            }
        }
        return ret;
    }
}
