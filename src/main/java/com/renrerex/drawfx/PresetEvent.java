package com.renrerex.drawfx;

import com.renrerex.drawfx.model.Preset;

import javafx.event.Event;
import javafx.event.EventType;

/**
 * Fired on the editor when a preset of a tool is chosen; the editor applies it as a command.
 */
public class PresetEvent extends Event {

    public static final EventType<PresetEvent> PRESET_CHOSEN = new EventType<>(Event.ANY, "PRESET_CHOSEN");

    private final Preset preset;

    public PresetEvent(Tool tool, Preset preset) {
        super(PRESET_CHOSEN);
        this.preset = preset;
    }

    public Preset getPreset() {
        return preset;
    }
}
