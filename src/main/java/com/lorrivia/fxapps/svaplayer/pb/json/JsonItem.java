/*
 * Describes one timed item of a presentation (video clip, color, image, text, audio or event) and
 * is read and written by Gson under short keys. Times are milliseconds, kept as from/to pairs both
 * in the presentation and in the source video; the duration methods, cut and toString work on
 * these pairs. Local media are file URI strings that the private file helper turns into File
 * objects. The needsUpload checks, the *Uploaded methods and takeUploadLinkIfNotExisting track
 * which media still lack a remote URL. The audio format fields feed the FFmpeg argument builders,
 * and jsonClone copies an item through a JSON round trip.
 */
package com.lorrivia.fxapps.svaplayer.pb.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.lorrivia.fxapps.svaplayer.interprocess.InterProcessUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.Random;
import java.util.TimeZone;

public class JsonItem implements Comparable<JsonItem> {
  /**
   * Evaluates to 49152. The audio fields below start from these defaults, and because field
   * initializers run in the no-argument constructor, Gson keeps a default when the JSON lacks its
   * key.
   */
  public static float AUDIO_FORMAT_DEFAULT_SAMPLE_RATE = 48*1024;
  public static int AUDIO_FORMAT_DEFAULT_SAMPLE_SIZE_IN_BITS = 8;
  public static int AUDIO_FORMAT_DEFAULT_CHANNELS = 1;
  public static boolean AUDIO_FORMAT_DEFAULT_SIGNED = true;
  public static boolean AUDIO_FORMAT_DEFAULT_BIG_ENDIAN = true;

  /**
   * needsUploadVideo counts a video file as uploadable only when its path contains this folder
   * name.
   */
  public static String PLAYBOOK_STORAGE_FOLDER = "pb_playbook";
//<editor-fold defaultstate="collapsed" desc="Fields">

  @SerializedName(value = "id")
  public Long id;
  @SerializedName(value = "sve")
  public Long svaEventId;
  @SerializedName(value = "svg")
  public Long svaGameId;
  @SerializedName(value = "svf")
  public Long svaFormulaId;
  @SerializedName(value = "t")
  public ItemType type;
  @SerializedName(value = "n")
  public String name;
  @SerializedName(value = "fp")
  public Long fromInPresentation;
  @SerializedName(value = "tp")
  public Long toInPresentation;
  @SerializedName(value = "fv")
  public Long fromInVideo;
  @SerializedName(value = "tv")
  public Long toInVideo;
  @SerializedName(value = "spd")
  public double speed;
  @SerializedName(value = "if")
  public String imageFile; // Local file URI
  @SerializedName(value = "iu")
  public String imageUrl; // Uploaded url
  @SerializedName(value = "lhi")
  public String localImageHash;
  @SerializedName(value = "o")
  public Double opacity;
  @SerializedName(value = "vf")
  public String videoFile;
  @SerializedName(value = "au")
  public String audioUrl;
  @SerializedName(value = "ah")
  public String audioHash;
  @SerializedName(value = "vu")
  public String videoUrl;
  /**
   * Red, green, blue and alpha, as createBlack fills it with {0, 0, 0, 1}.
   */
  @SerializedName(value = "rgba")
  public double[] rgba;
  @SerializedName(value = "rgba_s")
  public double[] rgbaStroke;
  @SerializedName(value = "rgba_f")
  public double[] rgbaFill;
  @SerializedName(value = "rgba_bo")
  public double[] rgbaBorder;
  @SerializedName(value = "rgba_ba")
  public double[] rgbaBackground;
  @SerializedName(value = "br")
  public Double backgroundRadius;
  @SerializedName(value = "rgba_t")
  public double[] rgbaText;
  @SerializedName(value = "x")
  public Double xCoordinate;
  @SerializedName(value = "y")
  public Double yCoordinate;
  @SerializedName(value = "w")
  public Double width;
  @SerializedName(value = "pad")
  public Double padding;
  @SerializedName(value = "h")
  public Double height;
  @SerializedName(value = "esc")
  public Boolean enableStrokeColor;
  @SerializedName(value = "ebc")
  public Boolean enableBorderColor;
  @SerializedName(value = "efc")
  public Boolean enableBackgroundColor;
  @SerializedName(value = "tx")
  public String text;
  @SerializedName(value = "ta")
  public String textAlignment;
  @SerializedName(value = "bw")
  public Double borderWidth;
  @SerializedName(value = "fn")
  public String fontName;
  @SerializedName(value = "fs")
  public String fontStyle;
  @SerializedName(value = "fz")
  public Double fontSize;

  @SerializedName(value = "sto")
  public Boolean svaTimeOverridden;
  @SerializedName(value = "m")
  public boolean mute;

  @SerializedName(value = "is")
  public String imageSize;

  @SerializedName(value = "af_sr")
  public float sampleRate = AUDIO_FORMAT_DEFAULT_SAMPLE_RATE;
  @SerializedName(value = "af_ssib")
  public int sampleSizeInBits = AUDIO_FORMAT_DEFAULT_SAMPLE_SIZE_IN_BITS;
  @SerializedName(value = "af_c")
  public int channels = AUDIO_FORMAT_DEFAULT_CHANNELS;
  @SerializedName(value = "af_s")
  public boolean signed = AUDIO_FORMAT_DEFAULT_SIGNED;
  @SerializedName(value = "af_be")
  public boolean bigEndian = AUDIO_FORMAT_DEFAULT_BIG_ENDIAN;

  @SerializedName(value = "ti")
  public String title;

  @SerializedName(value = "pbc")
  public String playbookClob;

  @SerializedName(value = "pbbf")
  public String playbookBackgroundFile;
  @SerializedName(value = "pbbu")
  public String playbookBackgroundUrl;
//</editor-fold>

  public File imageFile() throws URISyntaxException {
    return file(imageFile);
  }

  public File playbookBackgroundFile() throws URISyntaxException {
    return file(playbookBackgroundFile);
  }

  public File videoThumbFile(File imagesFolder) throws URISyntaxException {
    return videoThumbFile(imagesFolder, videoFile());
  }
  /**
   * Cached size of the video file, -1 until read.
   */
  private transient long _fileSize = -1;

  /**
   * Thumbnail file named after the video's size, the start time in the video and the video's name.
   */
  public File videoThumbFile(File imagesFolder, File videoFile) throws URISyntaxException {
    if (imagesFolder == null) {
      throw new IllegalArgumentException("directory == null");
    }
    if (fromInVideo == null) {
      return null;
    }
    // The size is read once per object, and later calls reuse it whatever videoFile they pass. A
    // missing file returns null and caches nothing.
    if (_fileSize == -1) {
      if (!videoFile.exists()) {
        return null;
      }
      _fileSize = videoFile.length();
    }
    // For a 1048576-byte clip.mp4 starting at 5000 ms, the name is 1048576.5000.clip.mp4.jpg.
    String fn = String.valueOf(_fileSize) + "." + String.valueOf(fromInVideo) + "." + videoFile.getName() + ".jpg";
    return new File(imagesFolder, fn);
  }

  /**
   * Builds an FFmpeg sample format name: s or u, then the bit size, then be or le only above 8
   * bits. Signed 16-bit little-endian gives s16le, and the defaults give s8.
   */
  public String toFFMpegFormat() {
    String format = "";
    if (this.signed) {
      format += "s";
    } else {
      format += "u";
    }
    format += String.valueOf(this.sampleSizeInBits);
    if (this.sampleSizeInBits > 8) {
      if (this.bigEndian) {
        format += "be";
      } else {
        format += "le";
      }
    }
    return format;
  }

  /**
   * With the default fields this gives pcm_s8.
   */
  public String toFFMpegRawFormatAudioCodec() {
    return "pcm_" + toFFMpegFormat();
  }

  /**
   * With the defaults the arguments are -f s8 -ar 49152.0 -ac 1. The rate goes through float's
   * String.valueOf, so it carries a ".0" part.
   */
  public ArrayList<String> toFFMpegRawFormat() {
    ArrayList<String> ret = new ArrayList<>();
    ret.add("-f");
    ret.add(this.toFFMpegFormat());
    ret.add("-ar");
    ret.add(String.valueOf(this.sampleRate));
    ret.add("-ac");
    ret.add(String.valueOf(this.channels));
    return ret;
  }

  public File videoFile() throws URISyntaxException {
    return file(videoFile);
  }

  /**
   * Any failure while resolving the URI counts as no local image.
   */
  public boolean existsLocalImage() {
    try {
      return imageFile != null && imageFile().exists();
    } catch (Exception ex) {
      ex.printStackTrace();
      return false;
    }
  }

  /**
   * Parses a URI string such as file:/tmp/a.png. A malformed or non-file URI is printed and gives
   * null, so the declared URISyntaxException never leaves this method, and callers must allow for
   * null.
   */
  private static File file(String imageFile) throws URISyntaxException {
    if (imageFile == null) {
      return null;
    }
    try {
      return new File(new URI(imageFile));
    } catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * Zero when either end is unset; from 2000 to 7500 gives 5500.
   */
  public long durationInVideo() {
    if (toInVideo == null || fromInVideo == null) {
      return 0;
    }
    return toInVideo - fromInVideo;
  }

  public long durationInPresentation() {
    if (toInPresentation == null || fromInPresentation == null) {
      return 0;
    }
    return toInPresentation - fromInPresentation;
  }

  public boolean needsUpload() {
    return needsUploadAudio() || needsUploadImage() || needsUploadVideo() || needsUploadPlaybookBackground();
  }

  /**
   * Only Video items with no URL yet whose local path lies under the playbook storage folder
   * qualify.
   */
  public boolean needsUploadVideo() {
    try {
      return this.type == ItemType.Video && videoUrl == null && videoFile != null && videoFile.contains(PLAYBOOK_STORAGE_FOLDER);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return false;
  }

  public boolean needsUploadAudio() {
    try {
      // Any Audio item without a URL qualifies; no local file is checked.
      return this.type == ItemType.Audio && audioUrl == null;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return false;
  }

  public boolean needsUploadImage() {
    try {
      return this.type == ItemType.Image && imageUrl == null && imageFile != null && !imageFile.isEmpty() && imageFile().exists();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return false;
  }

  /**
   * Also limited to Image items, so a background on an item of another type is never reported.
   */
  public boolean needsUploadPlaybookBackground() {
    try {
      return this.type == ItemType.Image && playbookBackgroundUrl == null && playbookBackgroundFile != null && !playbookBackgroundFile.isEmpty() && playbookBackgroundFile().exists();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return false;
  }

  void audioUploaded(final JsonItem uploaded) {
    // Copies the URL only when both ids are set and equal, so a result meant for another item is
    // ignored. The same guard holds in imageUploaded and videoUploaded.
    if ((this.id != null) && (uploaded.id != null) && this.id.longValue() == uploaded.id.longValue()) {
      this.audioUrl = uploaded.audioUrl;
    }
  }

  void imageUploaded(final JsonItem uploaded, boolean background) {
    if ((this.id != null) && (uploaded.id != null) && this.id.longValue() == uploaded.id.longValue()) {
      if (background) {
        this.playbookBackgroundUrl = uploaded.playbookBackgroundUrl;
      } else {
        this.imageUrl = uploaded.imageUrl;
      }
    }
  }

  void videoUploaded(final JsonItem uploaded) {
    if ((this.id != null) && (uploaded.id != null) && this.id.longValue() == uploaded.id.longValue()) {
      this.videoUrl = uploaded.videoUrl;
    }
  }

  /**
   * Equality and hashCode depend on id alone; an item without an id equals only itself.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof JsonItem)) {
      return false;
    }
    if (((JsonItem) obj).id == null || this.id == null) {
      return obj == this;
    }

    return ((JsonItem) obj).id.equals(this.id);
  }

  /**
   * Matches equals: equal ids hash alike. Items without an id all get 485, and equals still tells
   * them apart by identity.
   */
  @Override
  public int hashCode() {
    int hash = 5;
    hash = 97 * hash + Objects.hashCode(this.id);
    return hash;
  }

  /**
   * Orders by presentation start, with the long difference cast to int; 1000 against 4000 gives
   * -3000. Both starts must be set, or unboxing throws NullPointerException.
   */
  @Override
  public int compareTo(JsonItem t) {
    return (int) (fromInPresentation - t.fromInPresentation);
  }

  /**
   * Not serialized, so jsonClone copies it by hand after the JSON round trip.
   */
  public transient File exported;

  @Override
  public String toString() {
    return String.valueOf(type) + ": " + toTime(fromInPresentation) + " -> " + toTime(toInPresentation) + " (|" + toTime(fromInVideo) + " -> " + toTime(toInVideo) + "|)";
  }

  private static String toTime(Long ms) {
    if (ms == null) {
      return "?";
    }
    // Over one hour uses H:mm:ss, otherwise mm:ss: 3723000 gives 1:02:03 and 83000 gives 01:23.
    SimpleDateFormat sdf = ms > 3600000 ? SDF_H : SDF;
    return sdf.format(new Date(ms));
  }

  /**
   * Makes a deep copy through Gson, which drops transient fields, so the copy's _fileSize starts
   * again at -1. Without idToo the copy gets a new id from guid, as cut needs for its second part.
   */
  public JsonItem jsonClone(boolean idToo) {
    Gson g = new GsonBuilder().create();
    JsonItem ret = g.fromJson(g.toJson(this), JsonItem.class);
    if (!idToo) {
      ret.id = InterProcessUtils.guid();
    }
    ret.exported = this.exported;
    return ret;
  }

  private static SimpleDateFormat SDF_H = new SimpleDateFormat("H:mm:ss");
  private static SimpleDateFormat SDF = new SimpleDateFormat("mm:ss");

  static {
    // Durations, not times of day: formatted in UTC so that no zone offset is added.
    SDF_H.setTimeZone(TimeZone.getTimeZone("UTC"));
    SDF.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  /**
   * Unlike toString, this needs both presentation ends and leaves out the type and the video
   * times.
   */
  public String describe() {
    if (toInPresentation == null || fromInPresentation == null) {
      return "? -> ?";
    }
    return toTime(fromInPresentation) + "->" + toTime(toInPresentation);
  }

  /**
   * Cuts this item at a point in the video. This item keeps the first part.
   *
   * @param milliseconds Time in the video to cut at.
   * @return The second part with a new id, or null if the time is not strictly inside the item.
   */
  public JsonItem cut(final long milliseconds) {
    if (fromInVideo == null || toInVideo == null) {
      // Both video ends are required; an unset end throws.
      throw new RuntimeException();
    }
    // A cut point at or outside either end gives no split.
    if (toInVideo <= milliseconds) {
      return null;
    }
    if (fromInVideo >= milliseconds) {
      return null;
    }
    // Example: video 10000-30000 shown at 0-20000, cut at 18000. msInClip is 8000, the copy
    // becomes video 18000-30000 at 8000-20000, and this item becomes video 10000-18000 at 0-8000.
    long msInClip = milliseconds - fromInVideo;

    // The clone is taken before toInVideo is shortened, so ret.toInVideo below still holds the
    // original end.
    JsonItem ret = this.jsonClone(false);
    ret.fromInVideo = milliseconds;
    this.toInVideo = milliseconds;
    if (ret.fromInPresentation != null) {
      ret.fromInPresentation = ret.fromInPresentation + msInClip;
    }
    if (this.toInPresentation != null) {
      this.toInPresentation = this.toInPresentation - (ret.toInVideo - milliseconds);
    }
    return ret;
  }

  void setLocalAudioFolder(File exportAudioDir) {
  }

  /**
   * Zero, which includes a missing JSON key, reads as normal speed 1.
   */
  public double getSpeed() {
    return this.speed == 0 ? 1 : this.speed;
  }

  /**
   * Fills only missing audio and image URLs from the item with the same id in an earlier
   * presentation. Video and background URLs are not carried over, and a null id prints a message
   * and changes nothing.
   */
  void takeUploadLinkIfNotExisting(JsonPresentation oldPres) {
    if (oldPres == null) {
      return;
    }
    if (this.id == null) {
      System.err.println("How can a JsonItem have no ID?");
      return;
    }
    JsonItem oldItem = oldPres.findItem(this.id);
    if (oldItem != null) {
      if (this.audioUrl == null && oldItem.audioUrl != null) {
        this.audioUrl = oldItem.audioUrl;
      }
      if (this.imageUrl == null && oldItem.imageUrl != null) {
        this.imageUrl = oldItem.imageUrl;
      }
    }
  }

  /**
   * Creates an opaque black color item with a random id.
   */
  public static JsonItem createBlack() {
    JsonItem black = new JsonItem();
    black.type = ItemType.Color;
    black.id = new Random().nextLong();
    black.rgba = new double[]{0, 0, 0, 1};
    return black;
  }
}
