/*
 * Checks the track and presentation rules on items built by hand, mostly color items placed with
 * the color helper. The tests cover how fix places an overlapping item and pushes later ones back,
 * closing gaps, moving a continuous selection as one group, a limited move that makes room while
 * anchored overlays follow, relocating a video file, and the JSON round trip. Each test builds its
 * own Presentation, so they share no model state; Fx.start runs once before all of them.
 */
package com.renrerex.pb.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivia.fxapps.svaplayer.pb.json.JsonPresentation;
import com.renrerex.pb.util.AnchoringUtility;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import testsupport.Fx;

/** The presentation model's rules: fix, gaps, group moves, limited moves, anchoring, relocation, JSON form. */
class ModelRulesTest {

    @BeforeAll
    static void fx() {
        Fx.start();
    }

    private static ColorItem color(Track track, long from, long to) {
        // Times are set before the item is added, and items are appended in call order, not sorted
        // by time.
        ColorItem item = new ColorItem(track);
        item.setStartTime(Duration.ofMillis(from));
        item.setEndTime(Duration.ofMillis(to));
        track.getItems().add(item);
        return item;
    }

    private static long start(Item item) {
        return item.getStartTime().toMillis();
    }

    @Test
    void fixPushesLaterItemsBackKeepingTheMovedOnesStart() {
        Track main = new Presentation().getMainTrack();
        ColorItem a = color(main, 0, 4000);
        ColorItem b = color(main, 4000, 6000);
        ColorItem moved = color(main, 3000, 5000);
        // moved (3000 to 5000) overlaps a (0 to 4000), so it is placed at 4000; b is then pushed
        // from 4000 to 6000 and keeps its 2000 ms length.
        main.fix(moved);
        assertEquals(4000, start(moved));
        assertEquals(6000, start(b));
        assertEquals(8000, b.getEndTime().toMillis());
        assertEquals(0, start(a));
    }

    @Test
    void gapsCloseOneAtATimeOrAll() {
        Track main = new Presentation().getMainTrack();
        ColorItem a = color(main, 1000, 2000);
        ColorItem b = color(main, 3000, 4000);
        ColorItem c = color(main, 6000, 7000);
        assertTrue(main.hasGap());
        // 2500 lies in the gap between 2000 and 3000, so b moves to 2000 and c moves back by the
        // same 1000 ms, to 5000.
        main.closeGap(Duration.ofMillis(2500));
        assertEquals(2000, start(b));
        assertEquals(5000, start(c));
        main.closeGap(Duration.ofMillis(1500)); // inside an item: nothing
        assertEquals(1000, start(a));
        // The leading gap before a counts as well: a goes to 0, b to 1000, c to 2000.
        main.closeAllGaps();
        assertEquals(Arrays.asList(0L, 1000L, 2000L), Arrays.asList(start(a), start(b), start(c)));
        assertFalse(main.hasGap());
        main.closeGap(Duration.ofMillis(9000)); // after the end: nothing
        assertEquals(2000, start(c));
    }

    @Test
    void continuousSelectionMovesAsOneGroup() {
        Presentation p = new Presentation();
        Track main = p.getMainTrack();
        ColorItem a = color(main, 1000, 2000);
        ColorItem b = color(main, 2000, 3500);
        ColorItem lone = color(main, 5000, 6000);
        p.setLastPressedItem(b);
        // Both offsets are measured from the last pressed item b (2000 to 3500): 1000 minus 2000
        // gives -1000, and 2000 minus 3500 gives -1500.
        assertEquals(-1000, a.getMillisFromLastPressedRelativeToStart());
        assertEquals(-1500, a.getMillisFromLastPressedRelativeToEnd());
        // Adjacent items make a group whatever order they are listed in, and the group starts at
        // the earliest start, 1000.
        StuffWithTimeOnIt group = Item.wrapInFakeItemIfThisIsAGroupOfContinuousItems(Arrays.asList(b, a), b);
        assertEquals(1000, group.getStartTime().toMillis());
        group.setStartTime(Duration.ofMillis(1500));
        group.setEndTime(Duration.ofMillis(4000));
        // Moving the group's start to 1500 shifts both items by 500 and keeps their lengths: a
        // becomes 1500 to 2500 and b 2500 to 4000.
        assertEquals(Arrays.asList(1500L, 2500L, 2500L, 4000L), Arrays.asList(start(a), a.getEndTime().toMillis(),
                start(b), b.getEndTime().toMillis()));
        // No group is made when the items are not continuous, or when there is only one.
        assertNull(Item.wrapInFakeItemIfThisIsAGroupOfContinuousItems(Arrays.asList(a, lone), a));
        assertNull(Item.wrapInFakeItemIfThisIsAGroupOfContinuousItems(List.of(a), a));
    }

    @Test
    void limitedMoveMakesRoomAndAnchoredOverlaysFollow() {
        Presentation p = new Presentation();
        Track main = p.getMainTrack();
        ColorItem before = color(main, 200, 1000);
        ColorItem moved = color(main, 1000, 2000);
        ColorItem after = color(main, 2000, 3000);
        Track overlay = p.getTracks().get(1);
        ColorItem onAfter = color(overlay, 2500, 2800);
        // The anchoring helper is created before the move, so overlay items follow the main-track
        // items they lie over.
        AnchoringUtility anchor = new AnchoringUtility(p);
        moved.setEndTime(Duration.ofMillis(2600));
        main.fix(List.of(moved), Duration.ofMillis(1000), Duration.ofMillis(1000), Duration.ofMillis(2600));
        anchor.releaseAnchor();
        // moved was stretched by 600 ms, so after moves from 2000 to 2600 and the overlay item
        // above it from 2500 to 3100; before stays put.
        assertEquals(2600, start(after));
        assertEquals(3100, start(onAfter));
        assertEquals(200, start(before));
        moved.setStartTime(Duration.ofMillis(500));
        main.fix(List.of(moved), Duration.ofMillis(1000), Duration.ofMillis(500), Duration.ofMillis(2600));
        // moved was pulled 500 ms earlier, but before can only go back 200 ms, from 200 to 0, and
        // it keeps its 800 ms length.
        assertEquals(0, start(before)); // makes room back to 0 at most
        assertEquals(800, before.getEndTime().toMillis());
    }

    @Test
    void relocatedVideoIsFollowedByEveryItemPlayingIt() {
        Track main = new Presentation().getMainTrack();
        File old = new File("/videos/old.mp4");
        VideoItem v1 = new VideoItem(main, old, 3000);
        VideoItem v2 = new VideoItem(main, new File("/videos/other.mp4"), 3000);
        main.getItems().addAll(v1, v2);
        File moved = new File("/elsewhere/new.mp4");
        // Only the item playing the old file is relocated; v2 keeps its own file.
        assertTrue(main.videoClipRelocated(v1.getVideoFile(), moved));
        assertEquals(moved.getPath(), v1.getVideoFilePathOrURL());
        assertEquals(new File("/videos/other.mp4").getPath(), v2.getVideoFilePathOrURL());
        assertFalse(main.videoClipRelocated(old.toURI().toString(), moved));
    }

    @Test
    void jsonRoundTripKeepsTheEditsAndIsStable() {
        Presentation p = new Presentation();
        VideoItem video = new VideoItem(p.getMainTrack(), new File("/videos/a.mp4"), 10000);
        p.getMainTrack().getItems().add(video);
        video.speedProperty().set(2);
        // At speed 2 the video positions double: the 1000 ms start shift becomes 2000 in the
        // video, and the 10000 ms end becomes 20000.
        video.setStartTimeAndMoveVideoPlayback(Duration.ofMillis(1000));
        TextItem text = new TextItem(p.getTracks().get(1));
        text.setText("Goal");
        text.setX(120);
        // A negative width is stored here and comes back as 0 after the round trip.
        text.setWidth(-5);
        p.getTracks().get(1).getItems().add(text);
        JsonPresentation json = p.toJson();
        assertEquals(2000L, json.mainTrack.items[0].fromInVideo);
        assertEquals(20000L, json.mainTrack.items[0].toInVideo);
        Presentation back = new Presentation(json);
        // wraps is true for the JSON object the presentation was built from, and false for a newly
        // made equal one.
        assertTrue(back.wraps(json));
        assertFalse(back.wraps(p.toJson()));
        TextItem text2 = (TextItem) back.getTracks().get(1).getItems().get(0);
        assertEquals("Goal", text2.getText());
        assertEquals(120, text2.getX());
        assertEquals(0, text2.getWidth());
        // Serialising again gives the same text, so the round trip is stable.
        assertEquals(DataUtils.GSON.toJson(json), DataUtils.GSON.toJson(back.toJson()));
        assertEquals(Duration.ofMillis(10000), back.getDuration());
    }
}
