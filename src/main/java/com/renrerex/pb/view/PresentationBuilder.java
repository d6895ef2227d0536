package com.renrerex.pb.view;

import com.dlsc.gemsfx.DialogPane;
import com.lorrivia.fxapps.svaplayer.pb.json.JsonItem;
import com.renrerex.pb.data.CollectionItem;
import com.renrerex.pb.model.DataUtils;
import com.renrerex.pb.model.Item;
import com.renrerex.pb.model.Presentation;
import com.renrerex.pb.model.TextItem;
import com.renrerex.pb.model.Track;
import com.renrerex.pb.util.UndoRedo;
import com.renrerex.pb.util.Util;
import com.renrerex.pb.view.messages.Messages;

import impl.com.renrerex.playback.view.PresentationBuilderSkin;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.stage.FileChooser;

/**
 * The control the application shows: the preview with its text overlays, the host's event list and
 * the timeline editor. It holds the presentation and the selected items.
 */
public class PresentationBuilder extends Control {

   private final ObjectProperty<Presentation> presentation = new SimpleObjectProperty<>(this, "presentation");
   private final BooleanProperty docked = new SimpleBooleanProperty(this, "docked", true);
   private final ObservableList<Item> selectedItems = FXCollections.observableArrayList();
   private final DialogPane dialogPane = new DialogPane();
   private final TimelineEditor timelineEditor;
   private final OverlayView overlayView;
   private final EventList eventList = new EventList();

   public PresentationBuilder() {
      timelineEditor = new TimelineEditor(this);
      overlayView = new OverlayView(timelineEditor);
      presentation.addListener((o, oldP, p) -> {
         selectedItems.clear();
         if (p != null) {
            UndoRedo.setPresentation(p);
         }
      });
   }

   @Override
   protected Skin<?> createDefaultSkin() {
      return new PresentationBuilderSkin(this);
   }

   public final ObjectProperty<Presentation> presentationProperty() {
      return presentation;
   }

   public final Presentation getPresentation() {
      return presentation.get();
   }

   public final void setPresentation(Presentation p) {
      presentation.set(p);
   }

   public final BooleanProperty dockedProperty() {
      return docked;
   }

   public final boolean isDocked() {
      return docked.get();
   }

   public final void setDocked(boolean d) {
      docked.set(d);
   }

   public TimelineEditor getTimelineEditor() {
      return timelineEditor;
   }

   public OverlayView getOverlayView() {
      return overlayView;
   }

   /** The host's event table beside the preview. */
   public Node getEventList() {
      return eventList;
   }

   public DialogPane getDialogPane() {
      return dialogPane;
   }

   public ObservableList<Item> getSelectedItems() {
      return selectedItems;
   }

   public Item getSelectedItem() {
      return selectedItems.isEmpty() ? null : selectedItems.get(selectedItems.size() - 1);
   }

   public void setSelectedItem(Item item) {
      selectedItems.setAll(item);
   }

   public void addSelectedItem(Item item) {
      if (!selectedItems.contains(item)) {
         selectedItems.add(item);
      }
   }

   public void clearSelectedItems() {
      selectedItems.clear();
   }

   public void showWelcomeDialog() {
      dialogPane.showInformation(Messages.getString("Presentation builder"), Messages.getString(
            "Drop videos and pictures on the tracks, or add items from the host. Double-click an item to edit it."));
   }

   public void showHelpDialog() {
      dialogPane.showInformation(Messages.getString("Help"), Messages.getString("Space: play or pause. "
            + "Ctrl+Z / Ctrl+Y: undo / redo. Delete: remove the selected items. D: undock or dock the preview. "
            + "Drag items to move them (Shift: keep the others in place, Ctrl: no snapping); drag their edges to resize. "
            + "Double-click a gap on the main track to close it."));
   }

   /** Asks for the video file and has the host export the presentation into it. */
   public void export() {
      FileChooser chooser = new FileChooser();
      File file = chooser.showSaveDialog(getScene().getWindow());
      if (file != null) {
         startExport(file);
      }
   }

   /** Exports into a temporary file that the host then shares. */
   public void share() {
      try {
         startExport(File.createTempFile("presentation", ".mp4"));
      } catch (Exception e) {
         timelineEditor.showMessage(e.getMessage(), true);
      }
   }

   private void startExport(File file) {
      timelineEditor.setPlaying(false);
      Util.exportProgress().set(0);
      Util.exporting().set(true);
      new ExportThread(timelineEditor, "export", file).start();
   }

   /** The host has finished the export: {@code export} is the exported file, or else why it failed. */
   public void exportIsDone(String export, boolean debug) {
      Util.exportProgress().set(1.0);
      Util.exporting().set(false);
      if (export != null && !export.isEmpty()) {
         timelineEditor.showMessage(export, !new File(export).exists());
      }
   }

   /** Called when the window closes: stops playback and brings the preview back. */
   public void windowClosing() {
      timelineEditor.setPlaying(false);
      setDocked(true);
      ItemPopOver.hidePopOver();
   }

   /** An item the host sends goes to the end of the main track. */
   public void addToMainTrack(JsonItem json) {
      Track main = getPresentation().getMainTrack();
      Item item = Item.fromJson(json, main);
      Duration length = item.getEndTime().minus(item.getStartTime());
      item.setStartTime(main.getDuration());
      item.setEndTime(item.getStartTime().plus(length));
      main.getItems().add(item);
      main.fix(item);
      setSelectedItem(item);
   }

   /** The items of a collection from the host go one after another to the end of the main track. */
   public void openCollection(CollectionItem[] items) {
      if (items == null) {
         return;
      }
      for (CollectionItem ci : items) {
         addToMainTrack(ci.toJsonItem());
      }
   }

   /** Writes the presentation's texts (text items, with their times) to the file the host names. */
   public void exportTexts(File file, double version) {
      List<JsonItem> texts = new ArrayList<>();
      for (Track track : getPresentation().getTracks()) {
         for (Item item : track.getItems()) {
            if (item instanceof TextItem) {
               texts.add(item.toJson());
            }
         }
      }
      DataUtils.toJson(texts, file);
   }

   /** The current items have changed outside the timeline (e.g. a relocated video): refresh the preview. */
   public void fireCurrentEventsChanged() {
      timelineEditor.refreshCurrentItems();
      ((PresentationBuilderSkin) getSkin()).currentItemsChanged();
   }
}
