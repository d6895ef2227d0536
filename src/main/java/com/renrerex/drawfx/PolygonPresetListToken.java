package com.renrerex.drawfx;

import com.google.gson.reflect.TypeToken;
import com.renrerex.drawfx.model.Preset;

import java.util.ArrayList;

class PolygonPresetListToken extends TypeToken<ArrayList<Preset.PolygonPreset>> {

  final PresetLibrary presetLibrary;

  PolygonPresetListToken(PresetLibrary presetLibrary) {
    this.presetLibrary = presetLibrary;
  }
}
