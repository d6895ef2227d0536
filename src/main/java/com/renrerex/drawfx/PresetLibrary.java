/*
 * Saves the user preferences' nine preset lists into a preferences JSON object under fixed keys
 * and loads them back. write and read walk the same key and token pairs in the same order, so a
 * key renamed in one must be renamed in the other. Each list goes through the shared Gson with a
 * token that names its full generic type, so the stored elements come back as the right preset
 * class rather than as untyped maps.
 */
package com.renrerex.drawfx;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.renrerex.drawfx.model.Preset;
import com.renrerex.drawfx.model.UserPreferences;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;

/**
 * Writes the preset lists of the user preferences into their JSON object and reads them back, each list by the
 * gson type of its token.
 */
class PresetLibrary {

  /**
   * The Gson instance that does all conversion, including whatever exclusions and adapters the
   * caller built into it.
   */
  private final Gson gson;

  PresetLibrary(Gson gson) {
    this.gson = gson;
  }

  /**
   * Adds or replaces one member per preset list in the given object, which already holds the other
   * preference values.
   */
  void write(UserPreferences preferences, JsonObject json) {
    put(json, "beamPresets", preferences.getBeamPresets(), new BeamPresetListToken(this));
    put(json, "textPresets", preferences.getTextPresets(), new TextPresetListToken(this));
    put(json, "linePresets", preferences.getLinePresets(), new LinePresetListToken(this));
    put(json, "curvedLinePresets", preferences.getCurvedLinePresets(), new CurvedLinePresetListToken(this));
    put(json, "penLinePresets", preferences.getPenLinePresets(), new PenLinePresetListToken(this));
    put(json, "linkedCirclesPresets", preferences.getLinkedCirclesPresets(), new LinkedCirclesPresetListToken(this));
    put(json, "rectanglePresets", preferences.getRectanglePresets(), new RectanglePresetListToken(this));
    put(json, "ovalPresets", preferences.getOvalPresets(), new OvalPresetListToken(this));
    put(json, "polygonPresets", preferences.getPolygonPresets(), new PolygonPresetListToken(this));
  }

  /**
   * Replaces each preset list that has a member in the object; a list whose key is absent keeps
   * its current contents.
   */
  void read(JsonObject json, UserPreferences preferences) {
    take(json, "beamPresets", preferences.getBeamPresets(), new BeamPresetListToken(this));
    take(json, "textPresets", preferences.getTextPresets(), new TextPresetListToken(this));
    take(json, "linePresets", preferences.getLinePresets(), new LinePresetListToken(this));
    take(json, "curvedLinePresets", preferences.getCurvedLinePresets(), new CurvedLinePresetListToken(this));
    take(json, "penLinePresets", preferences.getPenLinePresets(), new PenLinePresetListToken(this));
    take(json, "linkedCirclesPresets", preferences.getLinkedCirclesPresets(), new LinkedCirclesPresetListToken(this));
    take(json, "rectanglePresets", preferences.getRectanglePresets(), new RectanglePresetListToken(this));
    take(json, "ovalPresets", preferences.getOvalPresets(), new OvalPresetListToken(this));
    take(json, "polygonPresets", preferences.getPolygonPresets(), new PolygonPresetListToken(this));
  }

  /**
   * The live list is copied into a plain ArrayList so that the object passed to Gson matches the
   * ArrayList type the token declares; the token then supplies the element class that erasure
   * drops.
   */
  private <T> void put(JsonObject json, String key, List<T> presets, TypeToken<ArrayList<T>> token) {
    json.add(key, gson.toJsonTree(new ArrayList<>(presets), token.getType()));
  }

  /**
   * The key check leaves defaults alone for older or partial JSON, and setAll swaps the contents
   * inside the existing ObservableList rather than replacing the list, so anything bound to it
   * sees one change.
   */
  private <T> void take(JsonObject json, String key, ObservableList<T> presets, TypeToken<ArrayList<T>> token) {
    if (json.has(key)) {
      presets.setAll(gson.<ArrayList<T>>fromJson(json.get(key), token.getType()));
    }
  }

  /**
   * A TypeToken subclass with a concrete type argument lets Gson read ArrayList<BeamPreset> from
   * the superclass at run time; the same pattern repeats for the eight other preset kinds below.
   */
  static class BeamPresetListToken extends TypeToken<ArrayList<Preset.BeamPreset>> {

    final PresetLibrary presetLibrary;

    BeamPresetListToken(PresetLibrary presetLibrary) {
      this.presetLibrary = presetLibrary;
    }
  }

  static class TextPresetListToken extends TypeToken<ArrayList<Preset.TextPreset>> {

    final PresetLibrary presetLibrary;

    TextPresetListToken(PresetLibrary presetLibrary) {
      this.presetLibrary = presetLibrary;
    }
  }

  static class LinePresetListToken extends TypeToken<ArrayList<Preset.LinePreset>> {

    final PresetLibrary presetLibrary;

    LinePresetListToken(PresetLibrary presetLibrary) {
      this.presetLibrary = presetLibrary;
    }
  }

  static class CurvedLinePresetListToken extends TypeToken<ArrayList<Preset.CurvedLinePreset>> {

    final PresetLibrary presetLibrary;

    CurvedLinePresetListToken(PresetLibrary presetLibrary) {
      this.presetLibrary = presetLibrary;
    }
  }

  static class PenLinePresetListToken extends TypeToken<ArrayList<Preset.PenLinePreset>> {

    final PresetLibrary presetLibrary;

    PenLinePresetListToken(PresetLibrary presetLibrary) {
      this.presetLibrary = presetLibrary;
    }
  }

  static class LinkedCirclesPresetListToken extends TypeToken<ArrayList<Preset.LinkedCirclesPreset>> {

    final PresetLibrary presetLibrary;

    LinkedCirclesPresetListToken(PresetLibrary presetLibrary) {
      this.presetLibrary = presetLibrary;
    }
  }

  static class RectanglePresetListToken extends TypeToken<ArrayList<Preset.RectanglePreset>> {

    final PresetLibrary presetLibrary;

    RectanglePresetListToken(PresetLibrary presetLibrary) {
      this.presetLibrary = presetLibrary;
    }
  }

  static class OvalPresetListToken extends TypeToken<ArrayList<Preset.OvalPreset>> {

    final PresetLibrary presetLibrary;

    OvalPresetListToken(PresetLibrary presetLibrary) {
      this.presetLibrary = presetLibrary;
    }
  }

  static class PolygonPresetListToken extends TypeToken<ArrayList<Preset.PolygonPreset>> {

    final PresetLibrary presetLibrary;

    PolygonPresetListToken(PresetLibrary presetLibrary) {
      this.presetLibrary = presetLibrary;
    }
  }
}
