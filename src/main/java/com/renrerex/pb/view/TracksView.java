package com.renrerex.pb.view;

import com.renrerex.pb.model.Presentation;
import com.renrerex.pb.model.Track;

import impl.com.renrerex.playback.view.SingleTrackView;
import impl.com.renrerex.playback.view.TracksViewSkin;

import javafx.scene.control.Control;
import javafx.scene.control.Skin;

/** The tracks of the presentation, one row each, main track first. */
public class TracksView extends Control {

   private final TimelineEditor timelineEditor;

   public TracksView(TimelineEditor timelineEditor) {
      this.timelineEditor = timelineEditor;
   }

   @Override
   protected Skin<?> createDefaultSkin() {
      return new TracksViewSkin(this);
   }

   public TimelineEditor getTimelineEditor() {
      return timelineEditor;
   }

   public Presentation getPresentation() {
      return timelineEditor.getPresentation();
   }

   public PresentationBuilder getPresentationBuilder() {
      return timelineEditor.getPresentationBuilder();
   }

   private TracksViewSkin skin() {
      if (getSkin() == null) {
         setSkin(createDefaultSkin());
      }
      return (TracksViewSkin) getSkin();
   }

   public SingleTrackView getMainTrack() {
      return skin().getTrackView(getPresentation().getMainTrack());
   }

   /** The first overlay track that is not an audio track (where texts and drawings go). */
   public SingleTrackView getFirstNonAudioOverlayTrack() {
      for (Track track : getPresentation().getTracks()) {
         if (track != getPresentation().getMainTrack() && !track.isAudio()) {
            return skin().getTrackView(track);
         }
      }
      return getMainTrack();
   }

   /** After a drag: no item of any track starts before zero; each moved item's view renews the items under the cursor. */
   public void fixStartTime() {
      for (Track track : getPresentation().getTracks()) {
         track.fixStartTime();
      }
   }
}
