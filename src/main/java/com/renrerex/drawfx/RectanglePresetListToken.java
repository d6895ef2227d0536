package com.renrerex.drawfx;

import com.google.gson.reflect.TypeToken;
import com.renrerex.drawfx.model.Preset;

import java.util.ArrayList;

class RectanglePresetListToken extends TypeToken<ArrayList<Preset.RectanglePreset>> {

  final PresetLibrary presetLibrary;

  RectanglePresetListToken(PresetLibrary presetLibrary) {
    this.presetLibrary = presetLibrary;
  }
}
