package com.renrerex.pb.model;

import com.lorrivia.fxapps.svaplayer.pb.json.JsonItem;

/**
 * An item of no known kind (its JSON has no type), kept as it came: it has its times, its name and its drawing.
 */
public class DrawingItem extends Item {

    DrawingItem(Track track, JsonItem json) {
        super(track, json);
    }
}
