package com.renrerex.drawfx;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrerex.drawfx.command.Command;
import com.renrerex.drawfx.model.UserPreferences;

/**
 * Stores the user preferences as JSON and reads them back; values the JSON lacks keep their defaults.
 */
public class UserPreferencesSerializer {

    public static String toJson(UserPreferences preferences) {
        Gson gson = gson();
        JsonObject json = gson.toJsonTree(preferences).getAsJsonObject();
        new PresetLibrary(gson).write(preferences, json);
        return gson.toJson(json);
    }

    public static UserPreferences fromJson(String text) {
        Gson gson = gson();
        JsonObject json = JsonParser.parseString(text).getAsJsonObject();
        UserPreferences preferences = gson.fromJson(json, UserPreferences.class);
        new PresetLibrary(gson).read(json, preferences);
        return preferences;
    }

    private static Gson gson() {
        return ModelSerializer.builder().setPrettyPrinting().setExclusionStrategies(new ExclusionStrategy() {
            // A preset's command state, its graphic and the values it keeps for undo are no settings.
            @Override
            public boolean shouldSkipField(FieldAttributes field) {
                return field.getDeclaringClass() == Command.class || field.getName().equals("graphic")
                        || field.getName().startsWith("saved");
            }

            @Override
            public boolean shouldSkipClass(Class<?> type) {
                return false;
            }
        }).create();
    }
}
