/*
 * Holds the flags that control what an event label shows, plus a visibility flag for each
 * attribute, read and written by Gson under short JSON keys. showAttribute looks up one
 * attribute's visibility in that array.
 */
package com.lorrivia.fxapps.svaplayer.pb.json;

import com.google.gson.annotations.SerializedName;

public class JsonEventLabelSettings {

  @SerializedName(value = "sgn")
  public boolean _showGameName;
  @SerializedName(value = "sei")
  public boolean _showEventId;
  @SerializedName(value = "sp")
  public boolean _showPeriod;
  @SerializedName(value = "ha")
  public boolean _hasAthlete;
  @SerializedName(value = "sa")
  public boolean _showAthlete;
  @SerializedName(value = "f")
  public long _formula;
  @SerializedName(value = "atts")
  public Attribute[] _atts;

  /**
   * Returns the flag of the first attribute whose id matches, so a later duplicate id is ignored.
   * A null array or no match gives false.
   */
  public boolean showAttribute(long attId) {
    if (_atts != null) {
      for (Attribute a : _atts)
        if (a._id == attId)
          return a._visible;
    }
    return false;
  }

  public static class Attribute {

    @SerializedName(value = "id")
    public long _id;
    @SerializedName(value = "v")
    public boolean _visible;
    @SerializedName(value = "n")
    public String _name;
  }
}
