/*
 * Holds one timeline track as an array of JSON items, plus flags for audio, hidden and mute. The
 * methods sort, normalize, query and trim this array in place. Several of them sort items into
 * JsonItem's natural order before working, and this reorders the stored array as a side effect.
 * JsonPresentation calls getNextSeparation, countIntersectors and cut together to split a timeline
 * into parts.
 */
package com.lorrivia.fxapps.svaplayer.pb.json;

import com.google.gson.annotations.SerializedName;
import com.lorrivia.fxapps.svaplayer.interprocess.InterProcessVeryCleanUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JsonTrack {

    @SerializedName("items")
    public JsonItem[] items;
    @SerializedName("id")
    public Long id;
    @SerializedName("name")
    public String name;
    @SerializedName("audio")
    public boolean audio;
    @SerializedName("h")
    public boolean hidden;
    @SerializedName("m")
    public boolean mute;

    /**
     * Copies into a new, larger array on every call, so the items array is replaced rather than
     * grown in place.
     */
    public void add(JsonItem ji) {
        if (items == null) {
            items = new JsonItem[]{ji};
        } else {
            List<JsonItem> list = new ArrayList<JsonItem>(Arrays.asList(items));
            list.add(ji);
            items = list.toArray(new JsonItem[list.size()]);
        }
    }

    /**
     * Sorts the items, then walks them in order. Sva events without an overridden time get a
     * presentation length equal to their video length. Any item starting before the previous end
     * is pushed right while keeping its duration: after A at 0..3000, an item B at 2000..4000
     * becomes 3000..5000.
     */
    public void fix() {
        if (items == null) {
            items = new JsonItem[0];
        }
        Arrays.sort(items);
        long lastEnd = 0;
        for (JsonItem next : items) {
            if (next.type == ItemType.SvaEvent && (next.svaTimeOverridden == null || !next.svaTimeOverridden)) {
                if (next.toInVideo - next.fromInVideo != next.toInPresentation - next.fromInPresentation) {
                    next.toInPresentation = next.fromInPresentation + next.toInVideo - next.fromInVideo;
                }
            }
            if (next.fromInPresentation < lastEnd) {
                long push = lastEnd - next.fromInPresentation;
                next.fromInPresentation = lastEnd;
                next.toInPresentation += push;
            }
            lastEnd = next.toInPresentation;
        }
    }

    void imageUploaded(JsonItem item, boolean ifPlaybookBackground) {
        if (items != null) {
            for (JsonItem next : items) {
                next.imageUploaded(item, ifPlaybookBackground);
            }
        }
    }

    void videoUploaded(JsonItem item) {
        if (items != null) {
            for (JsonItem next : items) {
                next.videoUploaded(item);
            }
        }
    }

    void audioUploaded(JsonItem item) {
        if (items != null) {
            for (JsonItem next : items) {
                next.audioUploaded(item);
            }
        }
    }

    /**
     * Fills gaps of 500 ms or more with black items; shorter gaps stay empty. A hidden track is
     * emptied first, so it ends up as a single black item from 0 to end when end exceeds 500. For
     * items 0..1000, 1400..3000 and 4000..5000 with end 8000, black is added at 3000..4000 and
     * 5000..8000.
     */
    public void insertBlackInGaps(long end) {
        if (hidden) {
            items = new JsonItem[0];
        }
        if (items == null) {
            return;
        }
        ArrayList<JsonItem> list = new ArrayList<JsonItem>();
        long t = 0;
        Arrays.sort(items);
        for (JsonItem i : items) {
            if (i.fromInPresentation > t) {
                if (i.fromInPresentation - t >= 500) {
                    JsonItem black = JsonItem.createBlack();
                    black.fromInPresentation = t;
                    black.toInPresentation = i.fromInPresentation;
                    list.add(black);
                }
            }
            list.add(i);
            t = i.toInPresentation;
        }
        if (t < end - 500) {
            JsonItem black = JsonItem.createBlack();
            black.fromInPresentation = t;
            black.toInPresentation = end;
            list.add(black);
        }
        items = list.toArray(new JsonItem[0]);
    }

    /**
     * Returns the earliest Sva event or video in sort order, or null if there is none.
     */
    public JsonItem getFirstVideo() {
        if (items == null) {
            return null;
        }
        Arrays.sort(items);
        for (JsonItem i : items) {
            if (i.type == ItemType.SvaEvent || i.type == ItemType.Video) {
                return i;
            }
        }
        return null;
    }

    /**
     * Items with a null end are skipped, and an empty or missing array gives 0.
     */
    public long getMsEnd() {
        long ret = 0;
        if (items != null) {
            for (JsonItem item : items) {
                if (item.toInPresentation != null) {
                    ret = Math.max(ret, item.toInPresentation);
                }
            }
        }
        return ret;
    }

    /**
     * A null type counts every item.
     */
    public int countType(ItemType t) {
        int ret = 0;
        if (items != null) {
            for (JsonItem item : items) {
                if (item.type == t || t == null) {
                    ret++;
                }
            }
        }
        return ret;
    }

    void setLocalAudioFolder(File audioFolder) {
        if (items != null) {
            for (JsonItem item : items) {
                if (item.type == ItemType.Audio) {
                    item.setLocalAudioFolder(audioFolder);
                }
            }
        }
    }

    JsonItem findItem(long id) {
        if (items != null) {
            for (JsonItem item : items) {
                // Compares the unboxed id numerically, so Long identity does not matter.
                if (item.id != null && item.id == id) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * After a removal the later items shift down one index, so i is stepped back to examine the
     * item that moved into slot i.
     */
    public void removeZeroLengthItems() {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length; i++) {
            if (items[i].durationInPresentation() < 1) {
                items = InterProcessVeryCleanUtils.removeFromArray(items, i);
                i--;
            }
        }
    }

    /**
     * Returns the smallest start strictly after time. When no item starts later, it falls back to
     * the track end, which the caller treats as "no further separation" when that end equals the
     * current position.
     */
    public long getNextSeparation(long time) {
        long ret = Long.MAX_VALUE;
        Arrays.sort(items);
        for (JsonItem next : items) {
            if (next.fromInPresentation > time) {
                if (ret > next.fromInPresentation) {
                    ret = next.fromInPresentation;
                }
            }
        }
        if (ret == Long.MAX_VALUE) {
            ret = getMsEnd();
        }
        return ret;
    }

    /**
     * Keeps items that start or end inside [from, to], or span it. Each one is trimmed to the window and
     * shifted so the window starts at 0. For example, item 1500..2500 in window 2000..5000 becomes
     * 0..500, and its fromInVideo grows by 500.
     */
    public void cut(long from, long to) {
        ArrayList<JsonItem> result = new ArrayList<JsonItem>();
        for (JsonItem next : items) {
            if ((next.fromInPresentation <= to && next.fromInPresentation >= from)
                    || (next.toInPresentation >= from && next.toInPresentation <= to)
                    || (next.fromInPresentation < from && next.toInPresentation > to)) {
                if (next.toInPresentation > to) {
                    long minus = next.toInPresentation - to;
                    next.toInPresentation -= minus;
                    if (next.toInVideo != null) {
                        next.toInVideo -= minus;
                    }
                }
                if (next.fromInPresentation < from) {
                    long minus = next.fromInPresentation - from;
                    next.fromInPresentation -= minus;
                    if (next.fromInVideo != null) {
                        next.fromInVideo -= minus;
                    }
                }
                next.fromInPresentation -= from;
                next.toInPresentation -= from;
                if (next.toInPresentation - next.fromInPresentation > 0) {
                    result.add(next);
                }
            }
        }
        items = result.toArray(new JsonItem[0]);
    }

    /**
     * Counts items that end inside [from, to], including those lying wholly inside it. Items that
     * start inside but end after `to` are not counted.
     */
    public int countIntersectors(long from, long to) {
        int ret = 0;
        for (JsonItem next : items) {
            if ((next.fromInPresentation >= from && next.toInPresentation <= to)
                    || (next.toInPresentation <= to && next.toInPresentation >= from)) {
                ret++;
            }
        }
        return ret;
    }
}
