package com.renrerex.pb.view;

import com.lorrivia.fxapps.svaplayer.pb.json.JsonItem;
import com.renrerex.pb.model.DataUtils;
import com.renrerex.pb.model.Item;
import com.renrerex.pb.model.TextItem;
import com.renrerex.pb.util.PreferencesForComputer;

/**
 * The style of the text item edited last, kept in this machine's preferences: a new text item takes
 * it over (font, colours, border, background, padding, alignment, place and size; not the text).
 */
public final class TextItemPreferences {

   static final String KEY = "pb.textItemStyle";

   private TextItemPreferences() {
   }

   static void save(TextItem item) {
      PreferencesForComputer.getInstance().put(KEY, DataUtils.GSON.toJson(item.toJson()));
   }

   public static void load(TextItem item) {
      String saved = PreferencesForComputer.getInstance().get(KEY);
      if (saved == null) {
         return;
      }
      TextItem style = (TextItem) Item.fromJson(DataUtils.GSON.fromJson(saved, JsonItem.class), item.getTrack());
      item.setFont(style.getFont());
      item.setTextColor(style.getTextColor());
      item.setTextAlignment(style.getTextAlignment());
      item.setBorderColor(style.getBorderColor());
      item.setBorderWidth(style.getBorderWidth());
      item.setEnableBorderColor(style.isEnableBorderColor());
      item.setBackgroundColor(style.getBackgroundColor());
      item.setEnableBackgroundColor(style.isEnableBackgroundColor());
      item.setBackgroundRadius(style.getBackgroundRadius());
      item.setPadding(style.getPadding());
      item.setX(style.getX());
      item.setY(style.getY());
      item.setWidth(style.getWidth());
      item.setHeight(style.getHeight());
   }
}
