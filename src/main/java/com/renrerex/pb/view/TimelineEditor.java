/*
 * Holds the timeline's state: the presentation, the time cursor, the playing flag and the items
 * under the cursor, and builds the ruler and the tracks view beneath it. Setting a presentation
 * moves the item-list listener from the old tracks to the new ones, stops playback, puts the
 * cursor back at zero and recomputes the current items. The playing flag restarts or cancels the
 * PlaybackService. Key presses reach keyPressed through an event filter on whichever scene holds
 * the editor.
 */
package com.renrerex.pb.view;

import com.renrerex.pb.model.AudioItem;
import com.renrerex.pb.model.Item;
import com.renrerex.pb.model.Presentation;
import com.renrerex.pb.model.Track;
import com.renrerex.pb.model.VideoItem;
import com.renrerex.pb.util.UndoRedo;
import com.renrerex.pb.util.Util;
import com.renrerex.pb.view.messages.Messages;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Control;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Skin;
import javafx.scene.control.SkinBase;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.scene.layout.Priority;

/**
 * The timeline: the duration ruler over the tracks, the time cursor, the items under it, and playback.
 */
public class TimelineEditor extends Control {

   /**
    * Weak, so that a discarded editor can still be collected; each constructor call replaces it,
    * so setCurrentInstancePlaying reaches the editor made most recently.
    */
   private static WeakReference<TimelineEditor> currentInstance = new WeakReference<>(null);

   private static final KeyCombination UNDO = new KeyCodeCombination(KeyCode.Z, KeyCombination.SHORTCUT_DOWN);
   /**
    * Redo has two bindings, Shortcut+Y and Shortcut+Shift+Z; Shift+Shortcut+Z does not match UNDO
    * because modifiers left out of a KeyCodeCombination must be up.
    */
   private static final KeyCombination REDO = new KeyCodeCombination(KeyCode.Y, KeyCombination.SHORTCUT_DOWN);
   private static final KeyCombination REDO2 = new KeyCodeCombination(KeyCode.Z, KeyCombination.SHORTCUT_DOWN,
         KeyCombination.SHIFT_DOWN);

   private final PresentationBuilder presentationBuilder;
   private final ObjectProperty<Presentation> presentation = new SimpleObjectProperty<>(this, "presentation");
   private final ObjectProperty<Duration> currentTime = new NonNegativeDurationProperty(this, this, "currentTime",
         Duration.ZERO);
   private final BooleanProperty playing = new SimpleBooleanProperty(this, "playing");
   private final ObservableList<Item> currentItems = FXCollections.observableArrayList();
   private final DurationView durationView;
   private final TracksView tracksView;
   private final PlaybackService playbackService = new PlaybackService(this);

   /**
    * These handler fields are registered only through weak wrappers, so they are what keeps them
    * alive while the editor exists.
    */
   private final InvalidationListener itemsListener = o -> refreshCurrentItems();
   private final WeakInvalidationListener weakItemsListener = new WeakInvalidationListener(itemsListener);
   private final EventHandler<KeyEvent> keyHandler = this::keyPressed;

   /** The key handler (play, undo, redo, delete, undock) for the windows that show this editor. */
   public final EventHandler<KeyEvent> weakKeyHandler = new javafx.event.WeakEventHandler<>(keyHandler);

   public TimelineEditor(PresentationBuilder presentationBuilder) {
      this.presentationBuilder = presentationBuilder;
      currentInstance = new WeakReference<>(this);
      durationView = new DurationView(this);
      tracksView = new TracksView(this);
      currentTime.addListener(o -> refreshCurrentItems());
      presentation.addListener((o, oldP, p) -> {
         if (oldP != null) {
            // Detaching from the old presentation's tracks keeps their item changes from
            // refreshing this editor.
            listenToItems(oldP, false);
         }
         if (p != null) {
            listenToItems(p, true);
         }
         setPlaying(false);
         // Playback is stopped before the cursor moves, and the explicit refresh below covers the
         // case where the time was already zero, because then the currentTime listener does not
         // fire.
         setCurrentTime(Duration.ZERO);
         refreshCurrentItems();
      });
      playing.addListener((o, was, now) -> {
         if (now) {
            playbackService.restart();
         } else {
            playbackService.cancel();
         }
      });
      // A filter on the scene sees key presses before the focused control can consume them; moving
      // to another scene takes the filter off the old one.
      sceneProperty().addListener((o, oldS, s) -> {
         if (oldS != null) {
            oldS.removeEventFilter(KeyEvent.KEY_PRESSED, weakKeyHandler);
         }
         if (s != null) {
            s.addEventFilter(KeyEvent.KEY_PRESSED, weakKeyHandler);
         }
      });
   }

   private void listenToItems(Presentation p, boolean add) {
      for (Track track : p.getTracks()) {
         if (add) {
            track.getItems().addListener(weakItemsListener);
         } else {
            track.getItems().removeListener(weakItemsListener);
         }
      }
   }

   private void keyPressed(KeyEvent e) {
      if (UNDO.match(e)) {
         UndoRedo.undo();
      } else if (REDO.match(e) || REDO2.match(e)) {
         UndoRedo.redo();
      } else if (e.getCode() == KeyCode.SPACE) {
         setPlaying(!isPlaying());
      } else if ((e.getCode() == KeyCode.DELETE || e.getCode() == KeyCode.BACK_SPACE) && !isPlaying()) {
         for (Item item : new ArrayList<>(presentationBuilder.getSelectedItems())) {
            item.getTrack().getItems().remove(item);
         }
         presentationBuilder.clearSelectedItems();
      } else if (e.getCode() == KeyCode.D && e.getSource() instanceof Scene && presentationBuilder.isDocked()) {
         presentationBuilder.setDocked(false);
      } else {
         // Unmatched keys are left unconsumed, so they still reach the focused control.
         return;
      }
      e.consume();
   }

   @Override
   protected Skin<?> createDefaultSkin() {
      return new SkinBase<TimelineEditor>(this) {
         {
            // Only the tracks scroll, so the ruler stays in view; fitToWidth makes them as wide as
            // the viewport, and Vgrow gives the scroll pane the height the ruler leaves.
            ScrollPane scroll = new ScrollPane(tracksView);
            scroll.setFitToWidth(true);
            VBox.setVgrow(scroll, Priority.ALWAYS);
            getChildren().add(new VBox(durationView, scroll));
         }
      };
   }

   /** Recomputes the items under the time cursor (after items have moved). */
   public void refreshCurrentItems() {
      // Items are collected track by track in track order; the list is replaced only when the
      // content or order differs, so listeners are not notified needlessly.
      List<Item> items = new ArrayList<>();
      Presentation p = getPresentation();
      if (p != null) {
         for (Track track : p.getTracks()) {
            items.addAll(track.getItems(getCurrentTime()));
         }
      }
      if (!items.equals(currentItems)) {
         currentItems.setAll(items);
      }
   }

   public PresentationBuilder getPresentationBuilder() {
      return presentationBuilder;
   }

   public DurationView getDurationView() {
      return durationView;
   }

   public TracksView getTracksView() {
      return tracksView;
   }

   public final ObjectProperty<Presentation> presentationProperty() {
      return presentation;
   }

   public final Presentation getPresentation() {
      return presentation.get();
   }

   public final ObjectProperty<Duration> currentTimeProperty() {
      return currentTime;
   }

   public final Duration getCurrentTime() {
      return currentTime.get();
   }

   public final void setCurrentTime(Duration time) {
      currentTime.set(time);
   }

   /** Jumps to the time; while playing, playback goes on from there. */
   public void durationJump(Duration time) {
      setCurrentTime(time);
      if (isPlaying()) {
         playbackService.restart();
      }
   }

   public ObservableList<Item> getCurrentItems() {
      return currentItems;
   }

   /** The first video item of the main track that starts after the time cursor. */
   public VideoItem getNextVideoItem() {
      Presentation p = getPresentation();
      if (p == null) {
         return null;
      }
      // Items that start after the cursor but are not video are skipped, and null results when
      // there is none.
      for (Item item : p.getMainTrack().getItemsThatBeginAfter(getCurrentTime())) {
         if (item instanceof VideoItem) {
            return (VideoItem) item;
         }
      }
      return null;
   }

   public final BooleanProperty playingProperty() {
      return playing;
   }

   public final boolean isPlaying() {
      return playing.get();
   }

   public final void setPlaying(boolean value) {
      playing.set(value);
   }

   public boolean isRecording() {
      return AudioItem.isRecording();
   }

   /** Starts or stops the editor made last (the one the window shows). */
   public static void setCurrentInstancePlaying(boolean value) {
      TimelineEditor editor = currentInstance.get();
      if (editor != null) {
         editor.setPlaying(value);
      }
   }

   /** Zooms so that the whole presentation fits the width of the timeline. */
   public void fitTime() {
      Presentation p = getPresentation();
      // Before the first layout the ruler is 0 wide, so 800 pixels is assumed; with no
      // presentation or an empty one, two minutes are fitted, e.g. 120000 ms / 800 px = 150 ms per
      // pixel.
      double width = durationView.getWidth() > 0 ? durationView.getWidth() : 800;
      long millis = p == null || p.getDuration().isZero() ? Duration.ofMinutes(2).toMillis() : p.getDuration().toMillis();
      durationView.setStartTime(Duration.ZERO);
      durationView.setMillisPerPixel(millis / width);
   }

   /** Shows a message in the status bar, or an error in a dialog; may be called from any thread. */
   public void showMessage(String message, boolean error) {
      // Calls from other threads are reposted to the FX thread and return at once, so the UI is
      // touched only there.
      if (!Platform.isFxApplicationThread()) {
         Platform.runLater(() -> showMessage(message, error));
         return;
      }
      if (error) {
         presentationBuilder.getDialogPane().showError(Messages.getString("Error"), message);
      } else {
         Util.setProgressMessage(message, 5000);
      }
   }
}
