/*
 * Holds a table of event rows as column names, column class names and string cells, read and
 * written by Gson. getClass resolves column classes from their names on first use and keeps them
 * in a transient array. setColumnClasses can set that array directly, and it rewrites the names to
 * match. Row.getValue converts a cell to its column's class. removeFirstColumn and removeBrackets
 * change the names and cells in place.
 */
package com.lorrivia.fxapps.svaplayer.pb.json;

import com.google.gson.annotations.SerializedName;
import com.lorrivia.fxapps.svaplayer.interprocess.InterProcessVeryCleanUtils;

public class JsonEventTable {

  @SerializedName(value = "_columnNames")
  public String[] _columnNames;
  @SerializedName(value = "_columnClassNames")
  public String[] _columnClassNames;
  /**
   * Not serialized. It is filled from _columnClassNames on the first getClass call and kept until
   * setColumnClasses replaces it.
   */
  public transient Class[] _columnClasses;
  @SerializedName(value = "_rows")
  public Row[] _rows;

  public static class Row {

    @SerializedName(value = "_id")
    public long _id;
    @SerializedName(value = "_formula")
    public long _formula;
    @SerializedName(value = "_name")
    public String _name;
    @SerializedName(value = "_desc")
    public String[][] _desc;
    @SerializedName(value = "_cells")
    public String[] _cells;
    @SerializedName(value = "_athlete")
    public String _athlete;

    /**
     * A row built for another formula gives null. With a null class, String, or a null cell, the
     * raw text comes back. Double and Boolean parse the text, and an empty cell gives null: "2.5"
     * with Double.class gives 2.5, and text that is not a number throws NumberFormatException. Any
     * other class returns the raw text.
     */
    public Object getValue(int i, Class c, long formula) {
      if (formula != _formula)
        return null;
      if (c == null || c == String.class || _cells[i] == null) {
        return _cells[i];
      }
      if (c == Double.class) {
        return _cells[i].isEmpty() ? null : new Double(_cells[i]);
      } else if (c == Boolean.class) {
        return _cells[i].isEmpty() ? null : Boolean.valueOf(_cells[i]);
      }
      return _cells[i];
    }

    /**
     * Each bracket becomes a space and the ends are trimmed, so "[12]" becomes "12" and "a[b]c"
     * becomes "a b c".
     */
    private void removeBrackets() {
      if (_cells != null) {
        for (int i = 0; i < _cells.length; i++) {
          if (_cells[i] != null) {
            _cells[i] = _cells[i].replace("[", " ").replace("]", " ").trim();
          }
        }
      }
      if (_desc != null) {
        for (int i = 0; i < _desc.length; i++) {
          if (_desc[i] != null) {
            for (int j = 0; j < _desc[i].length; j++) {
              _desc[i][j] = _desc[i][j].replace("[", " ").replace("]", " ").trim();
            }
          }
        }
      }
    }
  }

  /**
   * Drops index 0 from the names, the class names and each row's cells together, so the three stay
   * aligned by index.
   */
  public void removeFirstColumn() {
    _columnNames = InterProcessVeryCleanUtils.removeFromArray(_columnNames, 0);
    _columnClassNames = InterProcessVeryCleanUtils.removeFromArray(_columnClassNames, 0);
    if (_rows != null) {
      for (Row r : _rows) {
        r._cells = InterProcessVeryCleanUtils.removeFromArray(r._cells, 0);
      }
    }

  }

  /**
   * A name that Class.forName cannot load falls back to String.class, so getValue returns raw text
   * for that column.
   */
  public Class getClass(int i) {
    if (_columnClasses == null) {
      _columnClasses = new Class[_columnClassNames.length];
      for (int j = 0; j < _columnClassNames.length; j++) {
        try {
          _columnClasses[j] = Class.forName(_columnClassNames[j]);
        } catch (Exception ex) {
          ex.printStackTrace();
          _columnClasses[j] = String.class;
        }
      }
    }
    return _columnClasses[i];
  }

  /**
   * A Number column is recorded under Double's name, so after a JSON round trip getClass gives
   * Double and getValue parses those cells. A null array clears the cache and keeps the old names.
   */
  public void setColumnClasses(Class[] columnClasses) {
    _columnClasses = columnClasses;
    if (columnClasses != null) {
      _columnClassNames = new String[_columnClasses.length];
      for (int i = 0; i < _columnClassNames.length; i++) {
        _columnClassNames[i] = _columnClasses[i] == Number.class ? Double.class.getName() : _columnClasses[i].getName();
      }
    }
  }

  /**
   * The first exception stops the loop at that row: earlier rows stay cleaned, later rows are left
   * as they are, and the exception is printed, not rethrown.
   */
  public void removeBrackets() {
    if (_rows != null) {
      try {
        for (Row r : _rows) {
          r.removeBrackets();
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }

}
