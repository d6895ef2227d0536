/*
 * Handles the mouse for beam graphics by filling OvalHandlerBase's hooks, matching BeamGraphic
 * instances and building a new beam at the event point with scaled radii and spotlight animation
 * preferences.
 */
package com.renrerex.drawfx.handlers;

import com.renrerex.drawfx.GraphicsArea;
import com.renrerex.drawfx.graphics.BeamGraphic;
import com.renrerex.drawfx.graphics.Graphic;

import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

public class BeamHandler extends OvalHandlerBase {

	public BeamHandler(GraphicsArea graphicsArea) {
		super(graphicsArea);
	}

	protected BeamGraphic createBeamGraphic(MouseEvent event) {
		double scale = editor.getGraphicsArea().getGraphicScale();
		// Takes the editor's pending graphic and puts a fresh one in its place, so each call hands
		// out its own instance.
		BeamGraphic g = (BeamGraphic) editor.getNewGraphic();
		editor.setNewGraphic(new BeamGraphic(editor));
		g.setCenterX(event.getX());
		g.setCenterY(event.getY());
		// The radii follow the area scale: at scale 2 the beam is 150 by 50.
		g.setRadiusX(75.0 * scale);
		g.setRadiusY(25.0 * scale);
		g.setAnimateIn(editor.getUserPreferences().isShowSpotlightIn());
		g.setAnimateInDuration(Duration.seconds(editor.getUserPreferences().getSpotlightIn()));
		g.setAnimateOut(editor.getUserPreferences().isShowSpotlightOut());
		g.setAnimateOutDuration(Duration.seconds(editor.getUserPreferences().getSpotlightOut()));
		applyAnimationSettings(g);
		return g;
	}

	@Override
	protected boolean matchesGraphic(Graphic graphic) {
		return graphic instanceof BeamGraphic;
	}

	@Override
	protected Graphic createGraphic(MouseEvent event) {
		return createBeamGraphic(event);
	}

}
