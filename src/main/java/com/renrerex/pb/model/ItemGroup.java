/*
 * Treats a set of items as one timed span whose start and end come from the first and last
 * boundary items. Setting the start moves every listed item's start by one shared offset, and
 * setting the end does the same for end times.
 */
package com.renrerex.pb.model;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

class ItemGroup
        implements StuffWithTimeOnIt {

    private final ArrayList<Item> boundaryItems;
    private final List<Item> items;

    /**
     * boundaryItems must be non-empty, because every getter and setter indexes its first or last
     * element.
     */
    public ItemGroup(
            ArrayList<Item> boundaryItems,
            List<Item> items) {
        this.boundaryItems = boundaryItems;
        this.items = items;
    }

    @Override
    public Duration getStartTime() {
        return boundaryItems.get(0).getStartTime();
    }

    @Override
    public Duration getEndTime() {
        return boundaryItems.get(boundaryItems.size() - 1).getEndTime();
    }

    @Override
    public long getMillisFromLastPressedRelativeToStart() {
        return boundaryItems.get(0).getMillisFromLastPressedRelativeToStart();
    }

    @Override
    public long getMillisFromLastPressedRelativeToEnd() {
        return boundaryItems.get(boundaryItems.size() - 1).getMillisFromLastPressedRelativeToEnd();
    }

    @Override
    public void setStartTime(Duration value) {
        // The offset is fixed before the loop, so moving a 2000 ms start to 2500 ms shifts each
        // item's start by 500 ms, even if a boundary item is among those moved.
        final long deltaMS = value.toMillis() - boundaryItems.get(0).getStartTime().toMillis();
        for (Item item: items) {
            item.setStartTime(item.getStartTime().plusMillis(deltaMS));
        }
    }

    @Override
    public void setEndTime(Duration value) {
        long deltaMS = value.toMillis() - boundaryItems.get(boundaryItems.size() - 1).getEndTime().toMillis();
        for (Item item: items) {
            item.setEndTime(item.getEndTime().plusMillis(deltaMS));
        }
    }

}
