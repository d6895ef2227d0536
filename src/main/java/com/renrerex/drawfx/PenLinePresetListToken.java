package com.renrerex.drawfx;

import com.google.gson.reflect.TypeToken;
import com.renrerex.drawfx.model.Preset;

import java.util.ArrayList;

class PenLinePresetListToken extends TypeToken<ArrayList<Preset.PenLinePreset>> {

  final PresetLibrary presetLibrary;

  PenLinePresetListToken(PresetLibrary presetLibrary) {
    this.presetLibrary = presetLibrary;
  }
}
