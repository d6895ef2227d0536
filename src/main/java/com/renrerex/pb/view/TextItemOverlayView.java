/*
 * Wraps a text item in a control drawn by TextItemOverlayViewSkin. Whenever the item's x, y, width
 * or height changes, the view asks the overlay it belongs to for a new layout, so the overlay
 * places the text where the model says.
 */
package com.renrerex.pb.view;

import com.renrerex.pb.model.TextItem;

import impl.com.renrerex.playback.view.TextItemOverlayViewSkin;

import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;

/** A text item on the preview; its skin moves and resizes it with the mouse. */
public class TextItemOverlayView extends Control {

   private final TextItem item;
   private final OverlayView overlayView;
   /**
    * This field is the only strong reference to the listener, since the item's properties hold it
    * only through a weak wrapper, so it lives as long as this view does.
    */
   private final InvalidationListener relayout;

   public TextItemOverlayView(TextItem item, OverlayView overlayView) {
      this.item = item;
      this.overlayView = overlayView;
      relayout = o -> overlayView.requestLayout();
      // One weak wrapper serves all four properties; once this view and its listener are
      // collected, the wrapper stops forwarding.
      WeakInvalidationListener weak = new WeakInvalidationListener(relayout);
      item.xProperty().addListener(weak);
      item.yProperty().addListener(weak);
      item.widthProperty().addListener(weak);
      item.heightProperty().addListener(weak);
   }

   @Override
   protected Skin<?> createDefaultSkin() {
      return new TextItemOverlayViewSkin(this);
   }

   public TextItem getItem() {
      return item;
   }

   public OverlayView getOverlayView() {
      return overlayView;
   }
}
