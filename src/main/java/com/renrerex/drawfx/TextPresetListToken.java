package com.renrerex.drawfx;

import com.google.gson.reflect.TypeToken;
import com.renrerex.drawfx.model.Preset;

import java.util.ArrayList;

class TextPresetListToken extends TypeToken<ArrayList<Preset.TextPreset>> {

  final PresetLibrary presetLibrary;

  TextPresetListToken(PresetLibrary presetLibrary) {
    this.presetLibrary = presetLibrary;
  }
}
