/*
 * Mutable holder for one drawing: a background image, an animation duration, a list of graphics
 * and a list of clip outlines. The getters return the stored lists themselves, so callers that add
 * to them change the model directly, while the setters replace a whole list reference.
 */
package com.renrerex.drawfx.model;

import com.renrerex.drawfx.graphics.Graphic;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.image.Image;
import javafx.util.Duration;

/**
 * Holds the image, animation duration, graphics and clip paths of a drawing.
 */

public class Model {
    private Image image;
    private Duration animationDuration;
    private List<Graphic> graphics = new ArrayList<>();
    /**
     * Each inner list is one clip outline given as a sequence of points; the outer list starts
     * empty rather than null.
     */
    private List<List<Point2D>> clips = new ArrayList<>();

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public Duration getAnimationDuration() {
        return animationDuration;
    }

    public void setAnimationDuration(Duration animationDuration) {
        this.animationDuration = animationDuration;
    }

    public List<Graphic> getGraphics() {
        return graphics;
    }

    public void setGraphics(List<Graphic> graphics) {
        this.graphics = graphics;
    }

    public List<List<Point2D>> getClips() {
        return clips;
    }

    public void setClips(List<List<Point2D>> clips) {
        this.clips = clips;
    }
}
