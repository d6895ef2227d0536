package com.renrerex.pb.conn;

import com.lorrivia.fxapps.svaplayer.pb.json.JsonItem;
import com.renrerex.pb.data.CollectionItem;
import com.renrerex.pb.model.Presentation;
import com.renrerex.pb.util.Util$Coordinates;

import java.io.File;

import javafx.scene.image.Image;
import javafx.stage.Window;

public abstract interface XpsConnection$TheApp
{
  public abstract void exportDirksFrames(String frameName, Image image, File file, double time, int width, int height, String format);
  
  public abstract Window getParent();
  
  public abstract void xpsSaysOpenCollection(CollectionItem[] items);
  
  public abstract void xpsSaysOpen(Presentation presentation);
  
  public abstract void xpsSaysAdd(JsonItem item);
  
  public abstract void xpsSaysShow();
  
  public abstract void xpsSaysHide();
  
  public abstract void xpsSaysSetEnabled(boolean enabled);
  
  public abstract void xpsSaysVideoIsChanged(long videoId, File videoFile);

  public abstract void xpsSaysExportTexts(File file, double time);
  
  public abstract void xpsSaysExportIsDone(String exportError, boolean hasTexts);
  
  public abstract Util$Coordinates getCoordinates();
  
  public abstract Presentation getPresentation();
}
