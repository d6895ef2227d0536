package com.renrerex.pb.data;

import com.google.gson.annotations.SerializedName;
import com.lorrivia.fxapps.svaplayer.interprocess.InterProcessUtils;
import com.lorrivia.fxapps.svaplayer.pb.json.ItemType;
import com.lorrivia.fxapps.svaplayer.pb.json.JsonItem;

/**
 * One clip of a collection the host opens ("xpsSaysOpenCollection"): a part of a video, an SVA event when it has an
 * event id. The JSON keys are those of {@link JsonItem}.
 */
public class CollectionItem {

    @SerializedName("n")
    public String name;
    @SerializedName("vf")
    public String videoFile;
    @SerializedName("fv")
    public long fromInVideo;
    @SerializedName("tv")
    public long toInVideo;
    @SerializedName("sve")
    public Long svaEventId;
    @SerializedName("svg")
    public Long svaGameId;

    /** The clip as an item lasting as long as its part of the video. */
    public JsonItem toJsonItem() {
        JsonItem item = new JsonItem();
        item.id = InterProcessUtils.guid();
        item.type = svaEventId != null ? ItemType.SvaEvent : ItemType.Video;
        item.name = name;
        item.videoFile = videoFile;
        item.fromInVideo = fromInVideo;
        item.toInVideo = toInVideo;
        item.fromInPresentation = 0L;
        item.toInPresentation = toInVideo - fromInVideo;
        item.svaEventId = svaEventId;
        item.svaGameId = svaGameId;
        return item;
    }
}
