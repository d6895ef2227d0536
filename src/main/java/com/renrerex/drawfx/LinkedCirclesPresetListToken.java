package com.renrerex.drawfx;

import com.google.gson.reflect.TypeToken;
import com.renrerex.drawfx.model.Preset;

import java.util.ArrayList;

class LinkedCirclesPresetListToken extends TypeToken<ArrayList<Preset.LinkedCirclesPreset>> {

  final PresetLibrary presetLibrary;

  LinkedCirclesPresetListToken(PresetLibrary presetLibrary) {
    this.presetLibrary = presetLibrary;
  }
}
