package com.renrerex.drawfx;

import com.google.gson.reflect.TypeToken;
import com.renrerex.drawfx.model.Preset;

import java.util.ArrayList;

class CurvedLinePresetListToken extends TypeToken<ArrayList<Preset.CurvedLinePreset>> {

  final PresetLibrary presetLibrary;

  CurvedLinePresetListToken(PresetLibrary presetLibrary) {
    this.presetLibrary = presetLibrary;
  }
}
