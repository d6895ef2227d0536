package com.renrerex.pb.util;

import com.renrerex.pb.model.Item;
import com.renrerex.pb.model.Presentation;
import com.renrerex.pb.model.Track;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the overlay items with the main-track items they lie on while the main track is edited (gaps closed,
 * items moved with Shift): made before the edit, it notes each overlay item's main-track item; released after,
 * it moves each overlay item by as much as its main-track item has moved.
 */
public class AnchoringUtility {

    private final Map<Item, Item> anchors = new HashMap<>();
    private final Map<Item, Duration> anchorStarts = new HashMap<>();

    public AnchoringUtility(Presentation presentation) {
        if (presentation == null) {
            return;
        }
        Track main = presentation.getMainTrack();
        for (Track track : presentation.getTracks()) {
            if (track == main) {
                continue;
            }
            for (Item item : track.getItems()) {
                List<Item> under = main.getItems(item.getStartTime());
                if (!under.isEmpty()) {
                    anchors.put(item, under.get(0));
                    anchorStarts.put(item, under.get(0).getStartTime());
                }
            }
        }
    }

    public void releaseAnchor() {
        for (Map.Entry<Item, Item> entry : anchors.entrySet()) {
            Item item = entry.getKey();
            Duration moved = entry.getValue().getStartTime().minus(anchorStarts.get(item));
            if (!moved.isZero()) {
                item.setStartTime(item.getStartTime().plus(moved));
                item.setEndTime(item.getEndTime().plus(moved));
            }
        }
        anchors.clear();
    }
}
