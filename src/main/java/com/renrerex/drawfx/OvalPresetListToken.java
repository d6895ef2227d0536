package com.renrerex.drawfx;

import com.google.gson.reflect.TypeToken;
import com.renrerex.drawfx.model.Preset;

import java.util.ArrayList;

class OvalPresetListToken extends TypeToken<ArrayList<Preset.OvalPreset>> {

  final PresetLibrary presetLibrary;

  OvalPresetListToken(PresetLibrary presetLibrary) {
    this.presetLibrary = presetLibrary;
  }
}
