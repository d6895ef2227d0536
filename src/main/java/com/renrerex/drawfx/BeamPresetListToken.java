package com.renrerex.drawfx;

import com.google.gson.reflect.TypeToken;
import com.renrerex.drawfx.model.Preset;

import java.util.ArrayList;

class BeamPresetListToken extends TypeToken<ArrayList<Preset.BeamPreset>> {

  final PresetLibrary presetLibrary;

  BeamPresetListToken(PresetLibrary presetLibrary) {
    this.presetLibrary = presetLibrary;
  }
}
