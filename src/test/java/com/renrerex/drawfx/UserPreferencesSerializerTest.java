/*
 * Checks UserPreferencesSerializer's JSON round trip. Edited times, flags and single preset fields
 * survive toJson then fromJson, and an untouched field such as the text preset font compares
 * equal. A partial document sets only the keys it has, while everything else keeps the defaults of
 * a new UserPreferences.
 */
package com.renrerex.drawfx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renrerex.drawfx.model.Preset;
import com.renrerex.drawfx.model.UserPreferences;

import javafx.scene.paint.Color;
import org.junit.jupiter.api.Test;
import testsupport.Fx;

class UserPreferencesSerializerTest {

    @Test
    void savesAndLoadsTimesAndPresets() {
        UserPreferences preferences = Fx.call(UserPreferences::new);
        preferences.setLinesIn(1.5);
        preferences.setShowShapesOut(false);
        // Presets are changed in place by index inside the lists, so the serializer must write
        // each preset's fields, not just the list length.
        preferences.getTextPresets().get(1).setTextColor(Color.BLUE);
        preferences.getPolygonPresets().get(4).setSides(7);

        UserPreferences loaded = UserPreferencesSerializer.fromJson(UserPreferencesSerializer.toJson(preferences));

        assertEquals(1.5, loaded.getLinesIn());
        assertEquals(false, loaded.isShowShapesOut());
        assertEquals(Color.BLUE, loaded.getTextPresets().get(1).getTextColor());
        assertEquals(preferences.getTextPresets().get(1).getFont(), loaded.getTextPresets().get(1).getFont());
        // getPreset with Tool.POLYGON and index 4 must return the same object type and values as
        // getPolygonPresets().get(4).
        assertEquals(7, ((Preset.PolygonPreset) loaded.getPreset(Tool.POLYGON, 4)).getSides());
    }

    @Test
    void keepsDefaultsForWhatTheFileLacks() {
        UserPreferences loaded = Fx.call(() -> UserPreferencesSerializer.fromJson("{\"linesIn\": 2}"));

        assertEquals(2, loaded.getLinesIn());
        // shapesIn is absent from the JSON, so its default of 0.5 must survive loading.
        assertEquals(0.5, loaded.getShapesIn());
        assertEquals(5, loaded.getOvalPresets().size());
        // MOVE has no presets, and getPreset returns null for it rather than throwing.
        assertNull(loaded.getPreset(Tool.MOVE, 0));
    }
}
