package com.renrerex.drawfx;

import com.google.gson.reflect.TypeToken;
import com.renrerex.drawfx.model.Preset;

import java.util.ArrayList;

class LinePresetListToken extends TypeToken<ArrayList<Preset.LinePreset>> {

  final PresetLibrary presetLibrary;

  LinePresetListToken(PresetLibrary presetLibrary) {
    this.presetLibrary = presetLibrary;
  }
}
