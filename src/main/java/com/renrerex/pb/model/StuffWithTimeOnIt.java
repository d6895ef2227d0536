package com.renrerex.pb.model;

import java.time.Duration;

/**
 * Something that lies on a track from a start to an end time: an item, or a group of items moved as one.
 */
public interface StuffWithTimeOnIt {

    Duration getStartTime();

    Duration getEndTime();

    void setStartTime(Duration value);

    void setEndTime(Duration value);

    /** This start less the start of the item pressed last, in ms. */
    long getMillisFromLastPressedRelativeToStart();

    /** This end less the end of the item pressed last, in ms. */
    long getMillisFromLastPressedRelativeToEnd();
}
