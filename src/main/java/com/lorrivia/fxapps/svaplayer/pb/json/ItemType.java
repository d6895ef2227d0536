/*
 * Lists the six kinds of item that a JsonItem stores in its type field.
 */
package com.lorrivia.fxapps.svaplayer.pb.json;

public enum ItemType {
  SvaEvent,
  Video,
  Color,
  Image,
  Text,
  Audio
}
