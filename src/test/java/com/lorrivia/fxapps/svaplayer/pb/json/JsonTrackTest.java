/*
 * Checks JsonTrack's repair and editing of item arrays, JsonItem's cut and equality, and
 * JsonPresentation's JSON round trip, chop and descriptions. All of these run on hand-built items
 * whose video span starts at 0 and is as long as their presentation span.
 */
package com.lorrivia.fxapps.svaplayer.pb.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import java.util.TimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The track operations that the presentation builder's undo and the host hand-over rest on. */
class JsonTrackTest {

    /**
     * Read when the class loads, before zone() changes the default, so restoreZone() can put it
     * back for other test classes.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    /** A zone 5:30 from UTC for the whole class, so that even JsonItem's formatters are made in it. */
    @BeforeAll
    static void zone() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
    }

    @AfterAll
    static void restoreZone() {
        TimeZone.setDefault(ZONE);
    }

    private static JsonItem item(ItemType type, long from, long to) {
        JsonItem ji = JsonItem.createBlack();
        ji.type = type;
        ji.fromInPresentation = from;
        ji.toInPresentation = to;
        ji.fromInVideo = 0L;
        ji.toInVideo = to - from;
        return ji;
    }

    private static JsonTrack track(JsonItem... items) {
        JsonTrack t = new JsonTrack();
        t.items = items;
        return t;
    }

    @Test
    void fixSortsAndPushesOverlapsForwardKeepingLength() {
        JsonTrack t = track(item(ItemType.Image, 2000, 4000), item(ItemType.Image, 0, 5000));
        // Sorted, the 0–5000 item comes first; the 2000–4000 item overlaps it, so it moves to
        // start at 5000 and keeps its 2000 ms, ending at 7000.
        t.fix();
        assertEquals(0L, t.items[0].fromInPresentation);
        assertEquals(5000L, t.items[1].fromInPresentation);
        assertEquals(7000L, t.items[1].toInPresentation);
    }

    @Test
    void fixForcesAnEventToItsVideoLengthUnlessOverridden() {
        JsonItem event = item(ItemType.SvaEvent, 0, 1000);
        event.toInVideo = 3000L;
        JsonItem overridden = item(ItemType.SvaEvent, 5000, 6000);
        overridden.toInVideo = 3000L;
        overridden.svaTimeOverridden = true;
        JsonTrack t = track(event, overridden);
        t.fix();
        // The first event's presentation span becomes its video length of 3000; the overridden one
        // keeps its 5000–6000.
        assertEquals(3000L, event.toInPresentation);
        assertEquals(6000L, overridden.toInPresentation);
    }

    @Test
    void insertBlackInGapsFillsOnlyGapsOfHalfASecondOrMore() {
        JsonTrack t = track(item(ItemType.Video, 400, 1000), item(ItemType.Video, 2000, 3000));
        t.insertBlackInGaps(3400);
        // 0..400 is too short, 1000..2000 gets a filler, the 400 ms tail stays empty
        assertEquals(3, t.items.length);
        // The filler sits at index 1, between the two videos, so the array stays ordered by start.
        assertEquals(ItemType.Color, t.items[1].type);
        assertEquals(1000L, t.items[1].fromInPresentation);
        assertEquals(2000L, t.items[1].toInPresentation);
    }

    @Test
    void cutTrimsToTheWindowAndKeepsItemsSpanningIt() {
        JsonItem before = item(ItemType.Video, 1500, 2500);
        JsonItem spanning = item(ItemType.Image, 1000, 9000);
        JsonItem outside = item(ItemType.Video, 6000, 7000);
        JsonTrack t = track(before, spanning, outside);
        t.cut(2000, 5000);
        assertEquals(2, t.items.length);
        // In the window 2000–5000, the first item's 2000–2500 part moves to 0–500, and its video
        // start moves on by the 500 ms cut off. The spanning item keeps 2000–5000 as 0–3000, and
        // the item from 6000 is dropped.
        assertEquals(0L, before.fromInPresentation);
        assertEquals(500L, before.toInPresentation);
        assertEquals(500L, before.fromInVideo);
        assertEquals(0L, spanning.fromInPresentation);
        assertEquals(3000L, spanning.toInPresentation);
    }

    @Test
    void removeZeroLengthItemsChecksTheShiftedSlotAgain() {
        JsonTrack t = track(item(ItemType.Video, 0, 0), item(ItemType.Video, 0, 0), item(ItemType.Video, 0, 10));
        // Removing the first zero item shifts the second into its slot; that slot has to be
        // checked again, or one zero item would stay.
        t.removeZeroLengthItems();
        assertEquals(1, t.items.length);
    }

    @Test
    void presentationSurvivesAJsonRoundTripAndChopsAtMainTrackStarts() {
        JsonPresentation p = new JsonPresentation();
        p.id = 7L;
        p.mainTrack = track(item(ItemType.Video, 0, 1000), item(ItemType.Video, 1000, 2000), item(ItemType.Video, 2000, 3000));
        p.overlays = new JsonTrack[]{track(item(ItemType.Text, 500, 1500))};
        Gson gson = new Gson();
        JsonPresentation copy = gson.fromJson(gson.toJson(p), JsonPresentation.class);
        assertEquals(p, copy);

        JsonPresentation[] parts = p.chop(2);
        // The first part ends at 2000, where the third clip starts, and the second holds the last
        // 1000 ms.
        assertEquals(2, parts.length);
        assertEquals(2000L, parts[0].getLengthMs());
        assertEquals(1000L, parts[1].getLengthMs());
        assertTrue(p.mainTrack.items.length == 3, "chop leaves the original untouched");
    }

    @Test
    void itemCutsAtThePointAndComparesWithoutAnId() {
        JsonItem first = item(ItemType.Video, 0, 10000);
        first.fromInVideo = 10000L;
        first.toInVideo = 20000L;
        JsonItem second = first.cut(14000);
        // The cut point is video time: 14000 is 4000 ms into a video span starting at 10000, so
        // the split falls at presentation 4000.
        assertEquals(4000L, first.toInPresentation);
        assertEquals(4000L, second.fromInPresentation);
        assertEquals(10000L, second.toInPresentation);

        second.id = null;
        assertFalse(first.equals(second));
        assertTrue(second.equals(second));
    }

    @Test
    void durationsIgnoreTheTimeZone() {
        JsonPresentation p = new JsonPresentation();
        p.mainTrack = track(item(ItemType.Video, 0, 300000));
        // 300000 ms reads as five minutes in both forms, with no 5:30 from the zone; the identity
        // lambda leaves the translation keys as they are.
        assertEquals("0:05:00 1_clips", p.describeState(key -> key));
        assertEquals("00:00->05:00", p.mainTrack.items[0].describe());
    }
}
