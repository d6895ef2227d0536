/*
 * Holds a presentation timeline made of one main track and optional overlay tracks, and is
 * serialized with Gson under short JSON keys. Most operations fan out the same way: apply to
 * mainTrack, then to each overlay, combining results by sum or maximum. Upload callbacks,
 * audio-folder updates and item lookup are forwarded to the tracks. chop splits the timeline into
 * parts of roughly equal item count, and builds each part by deep-copying this object through a
 * JSON round trip and trimming every track. Equality needs matching non-null ids and identical
 * serialized JSON; ordering uses versionHistoryDate only.
 */
package com.lorrivia.fxapps.svaplayer.pb.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class JsonPresentation implements Comparable<JsonPresentation> {

    @SerializedName("main")
    public JsonTrack mainTrack;
    @SerializedName("over")
    public JsonTrack[] overlays;
    @SerializedName("usplit")
    public double upperSplitter = .75;
    @SerializedName("msplit")
    public double mainSplitter = .75;
    /**
     * Marked transient, so Gson neither writes nor reads it; it is left out of equals and lost in
     * the copies made by cut.
     */
    public transient Date versionHistoryDate;
    @SerializedName("msPerPx")
    public double msPerPx = 136;
    @SerializedName("id")
    public Long id;
    @SerializedName("name")
    public String name;
    @SerializedName("th")
    public Double tracksHeight;

    /**
     * A presentation whose id is null is never equal to anything, not even itself. The id check
     * runs first so the costlier JSON comparison happens only for matching ids.
     */
    public boolean equals(Object o) {
        if (!(o instanceof JsonPresentation)) {
            return false;
        }
        JsonPresentation jpo = (JsonPresentation) o;
        if (jpo.id == null || id == null) {
            return false;
        }
        if (!jpo.id.equals(id)) {
            return false;
        }
        Gson gson = new GsonBuilder().create();
        return gson.toJson(this).equals(gson.toJson(o));
    }

    /**
     * Hashes only the id, which is consistent with equals because equal objects must have equal
     * ids.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 53 * hash + (this.id == null ? 0 : this.id.hashCode());
        return hash;
    }

    public void imageUploaded(JsonItem item, boolean isPlaybookBackground) {
        mainTrack.imageUploaded(item, isPlaybookBackground);
        if (overlays != null) {
            for (JsonTrack t : overlays) {
                t.imageUploaded(item, isPlaybookBackground);
            }
        }
    }

    public void videoUploaded(JsonItem item) {
        mainTrack.videoUploaded(item);
        if (overlays != null) {
            for (JsonTrack t : overlays) {
                t.videoUploaded(item);
            }
        }
    }

    /**
     * Gathers items from the main track and then each overlay, in track order; tracks with a null
     * items array add nothing.
     */
    private ArrayList<JsonItem> getAllItems() {
        ArrayList<JsonItem> ret = new ArrayList<>();
        if (mainTrack.items != null) {
            for (JsonItem i : mainTrack.items) {
                ret.add(i);
            }
        }
        if (overlays != null) {
            for (JsonTrack t : overlays) {
                if (t.items != null) {
                    for (JsonItem i : t.items) {
                        ret.add(i);
                    }
                }
            }
        }
        return ret;
    }

    public void audioUploaded(JsonItem item) {
        mainTrack.audioUploaded(item);
        if (overlays != null) {
            for (JsonTrack t : overlays) {
                t.audioUploaded(item);
            }
        }
    }

    /**
     * The length is the latest item end across all tracks, and 0 when no track has items.
     */
    public long getLengthMs() {
        long ret = mainTrack.getMsEnd();
        if (overlays != null) {
            for (JsonTrack t : overlays) {
                ret = Math.max(ret, t.getMsEnd());
            }
        }
        return ret;
    }

    /**
     * Builds the total length followed by non-zero counts in a fixed order: clips, pictures,
     * colors, texts, voice comments. The first count follows a space and later ones a comma, so a
     * length of 125000 ms with 3 clips and 1 picture gives "0:02:05" plus the two translated
     * counts.
     */
    public String describeState(TranslationService t) {
        StringBuilder ret = new StringBuilder();
        SimpleDateFormat length = new SimpleDateFormat("H:mm:ss");
        // The length is a duration, not a time of day, so no zone offset may be added.
        length.setTimeZone(TimeZone.getTimeZone("UTC"));
        ret.append(length.format(new Date(getLengthMs())));
        // Sva events and plain videos both count as clips.
        int clips = countType(ItemType.SvaEvent) + countType(ItemType.Video);
        int texts = countType(ItemType.Text);
        int pics = countType(ItemType.Image);
        int colors = countType(ItemType.Color);
        int audios = countType(ItemType.Audio);
        boolean comma = false;
        if (clips > 0) {
            ret.append(comma ? ", " : " ").append(MessageFormat.format(t.translate("{0}_clips"), clips));
            comma = true;
        }
        if (pics > 0) {
            ret.append(comma ? ", " : " ").append(MessageFormat.format(t.translate("{0}_pictures"), pics));
            comma = true;
        }
        if (colors > 0) {
            ret.append(comma ? ", " : " ").append(MessageFormat.format(t.translate("{0}_colors"), colors));
            comma = true;
        }
        if (texts > 0) {
            ret.append(comma ? ", " : " ").append(MessageFormat.format(t.translate("{0}_texts"), texts));
            comma = true;
        }
        if (audios > 0) {
            ret.append(comma ? ", " : " ").append(MessageFormat.format(t.translate("{0}_voice_comments"), audios));
            comma = true;
        }
        return ret.toString();
    }

    /**
     * Unlike most methods here, this one tolerates a null mainTrack and null overlay entries.
     */
    public int countType(ItemType type) {
        int ret = mainTrack == null ? 0 : mainTrack.countType(type);
        if (overlays != null) {
            for (JsonTrack t : overlays) {
                if (t != null) {
                    ret += t.countType(type);
                }
            }
        }
        return ret;
    }

    /**
     * Presentations without a date sort before dated ones. Dated ones are ordered newest first
     * because the date comparison is negated.
     */
    @Override
    public int compareTo(JsonPresentation o) {
        if ((versionHistoryDate == null) != (o.versionHistoryDate == null)) {
            return versionHistoryDate == null ? -1 : 1;
        }
        if (versionHistoryDate == null) {
            return 0;
        }
        return -versionHistoryDate.compareTo(o.versionHistoryDate);
    }

    /**
     * True only when every ItemType has a count of zero across all tracks.
     */
    public boolean empty() {
        for (ItemType t : ItemType.values()) {
            if (countType(t) > 0) {
                return false;
            }
        }
        return true;
    }

    public void setLocalAudioFolder(File audioFolder) {
        if (mainTrack != null) {
            mainTrack.setLocalAudioFolder(audioFolder);
        }
        if (overlays != null) {
            for (JsonTrack playbacks : overlays) {
                playbacks.setLocalAudioFolder(audioFolder);
            }
        }
    }

    public void takeUploadLinksFrom(JsonPresentation other) {
        for (JsonItem i : getAllItems()) {
            i.takeUploadLinkIfNotExisting(other);
        }
    }

    public JsonItem findItem(long id) {
        if (mainTrack.findItem(id) != null) {
            return mainTrack.findItem(id);
        }
        if (overlays != null) {
            for (JsonTrack t : overlays) {
                if (t.findItem(id) != null) {
                    return t.findItem(id);
                }
            }
        }
        return null;
    }

    /**
     * Separation points come only from the main track's item starts. The window [begin, end] grows
     * one separation at a time until it holds at least `each` items or reaches the total length.
     * For main items 0..3000, 3000..6000 and 6000..9000 with each = 2, the parts are 0..6000 and
     * 6000..9000.
     */
    public JsonPresentation[] chop(int each) {
        ArrayList<JsonPresentation> cuts = new ArrayList<>();
        long begin = 0, end = 0, total = getLengthMs();
        while (end < total) {
            while (count(begin, end) < each && end < total) {
                long next = mainTrack.getNextSeparation(end + 1);
                if (next == end) {
                    // no further separation point; take the rest as one part
                    System.err.println("https://helpdesk.example/agent/tickets/68398 WORKAROUND");
                    // Long.MAX_VALUE makes this last part run to the end and also ends the outer
                    // loop.
                    end = Long.MAX_VALUE;
                } else {
                    end = next;
                }
            }
            cuts.add(cut(begin, end));
            begin = end;
        }
        return cuts.toArray(new JsonPresentation[0]);
    }

    /**
     * Sums countIntersectors over all tracks for the window [from, to].
     */
    private int count(long from, long to) {
        int ret = 0;
        ret += mainTrack.countIntersectors(from, to);
        if (overlays != null) {
            for (JsonTrack next : overlays) {
                ret += next.countIntersectors(from, to);
            }
        }
        return ret;
    }

    /**
     * The Gson round trip gives a deep copy, so trimming its tracks leaves this presentation
     * unchanged.
     */
    private JsonPresentation cut(long from, long to) {
        Gson gson = new GsonBuilder().create();
        JsonPresentation ret = gson.fromJson(gson.toJson(this), JsonPresentation.class);
        ret.mainTrack.cut(from, to);
        if (ret.overlays != null) {
            for (JsonTrack t : ret.overlays) {
                t.cut(from, to);
            }
        }
        return ret;
    }

    /**
     * Places the item right after the latest end on the main track, keeping its video duration.
     * With existing ends of 4000 and 7000 and an item covering video 1000..3500, it is placed at
     * 7000..9500.
     */
    public void appendToMainTrack(JsonItem ji) {
        long dur = ji.toInVideo - ji.fromInVideo;
        long start = 0;
        if (mainTrack != null && mainTrack.items != null) {
            for (JsonItem next : mainTrack.items) {
                start = Math.max(start, next.toInPresentation);
            }
        }
        ji.fromInPresentation = start;
        ji.toInPresentation = start + dur;
        mainTrack.add(ji);
    }

    public static interface TranslationService {

        public String translate(String key);
    }
    public static final int WIDTH = 960, HEIGHT = 540;

    /**
     * Scales a coordinate from the 960x540 reference frame to a w x h target. For example, x = 480
     * with w = 1920 becomes 960.
     */
    public static double mapCoordinate(double coord, boolean y, int w, int h) {
        if (y) {
            coord = coord * h / HEIGHT;
        } else {
            coord = coord * w / WIDTH;
        }
        return coord;
    }
}
