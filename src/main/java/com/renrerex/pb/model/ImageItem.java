package com.renrerex.pb.model;

import com.lorrivia.fxapps.svaplayer.pb.json.ItemType;
import com.lorrivia.fxapps.svaplayer.pb.json.JsonItem;
import com.renrerex.pb.media.OnlineImageCache;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;

/**
 * A picture filling the frame in one of the four sizes, over a background colour (JSON: if, iu, is, o, rgba_ba).
 * A picture with a drawfx drawing on it (pbc, over its background file pbbf) is a "dirk".
 */
public class ImageItem extends Item {

    /** How the picture fills the frame. */
    public enum ImageSize {
        STRETCH, FIT, FILL, ZOOM
    }

    private final StringProperty imageFile = new SimpleStringProperty(this, "imageFile");
    private final String imageUrl;
    private final ObjectProperty<ImageSize> imageSize = new SimpleObjectProperty<>(this, "imageSize", ImageSize.FIT);
    private final DoubleProperty opacity = new SimpleDoubleProperty(this, "opacity", 1);
    private final ObjectProperty<Color> backgroundColor = new SimpleObjectProperty<>(this, "backgroundColor");
    private String playbookBackgroundFile;
    private Image image;
    private String imageSource;

    public ImageItem(Track track) {
        this(track, newJson(ItemType.Image));
    }

    ImageItem(Track track, JsonItem json) {
        super(track, json);
        imageFile.set(json.imageFile);
        imageUrl = json.imageUrl;
        if (json.imageSize != null) {
            imageSize.set(ImageSize.valueOf(json.imageSize));
        }
        if (json.opacity != null) {
            opacity.set(json.opacity);
        }
        backgroundColor.set(ColorItem.toColor(json.rgbaBackground, Color.BLACK));
        playbookBackgroundFile = json.playbookBackgroundFile;
    }

    @Override
    public JsonItem toJson() {
        JsonItem ret = super.toJson();
        ret.imageFile = getImageFile();
        ret.imageSize = getImageSize() == null ? null : getImageSize().name();
        ret.opacity = opacity.get();
        ret.rgbaBackground = ColorItem.toRgba(backgroundColor.get());
        ret.playbookBackgroundFile = playbookBackgroundFile;
        return ret;
    }

    /** A drawfx drawing made on a background picture. */
    public boolean isDirk() {
        return hasPlayBookDrawing() && playbookBackgroundFile != null;
    }

    /** The drawfx drawing (its JSON). */
    public String getPlaybookClob() {
        return playbookClob;
    }

    /** The background file (URL) of the drawfx drawing. */
    public String getPlaybookBackgroundFile() {
        return playbookBackgroundFile;
    }

    /** Makes this picture a dirk: the drawing (its JSON) over the background file. */
    public void setDirk(String drawing, String backgroundFile) {
        playbookClob = drawing;
        playbookBackgroundFile = backgroundFile;
    }

    /**
     * The picture, or null while it is not there yet: an online picture is downloaded first, and the image file
     * then becomes the local copy's URL.
     */
    public Image getImage() {
        String file = getImageFile() != null && !getImageFile().isEmpty() ? getImageFile() : imageUrl;
        String source = OnlineImageCache.get(file, imageFile);
        if (source == null || source.startsWith("http://") || source.startsWith("https://")) {
            return null;
        }
        if (!source.equals(imageSource)) {
            image = new Image(source);
            imageSource = source;
        }
        return image;
    }

    public StringProperty imageFileProperty() {
        return imageFile;
    }

    /** The picture's URL (a local file's, or an online picture's). */
    public String getImageFile() {
        return imageFile.get();
    }

    public void setImageFile(String url) {
        imageFile.set(url);
    }

    public ObjectProperty<ImageSize> imageSizeProperty() {
        return imageSize;
    }

    public ImageSize getImageSize() {
        return imageSize.get();
    }

    public void setImageSize(ImageSize value) {
        imageSize.set(value);
    }

    public DoubleProperty opacityProperty() {
        return opacity;
    }

    public ObjectProperty<Color> backgroundColorProperty() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color value) {
        backgroundColor.set(value);
    }
}
