package com.renrerex.pb.conn;

import com.lorrivia.fxapps.svaplayer.interprocess.AnswerGiver;
import com.lorrivia.fxapps.svaplayer.interprocess.ClientAndServer;
import com.lorrivia.fxapps.svaplayer.interprocess.ClientAndServer4;
import com.lorrivia.fxapps.svaplayer.interprocess.ClientAndServerI;
import com.lorrivia.fxapps.svaplayer.interprocess.InterProcessUtils;
import com.lorrivia.fxapps.svaplayer.pb.json.JsonEventTable;
import com.lorrivia.fxapps.svaplayer.pb.json.JsonItem;
import com.lorrivia.fxapps.svaplayer.pb.json.JsonPresentation;
import com.renrerex.pb.data.CollectionItem;
import com.renrerex.pb.model.DataUtils;
import com.renrerex.pb.model.Presentation;
import com.renrerex.pb.util.LoggingDomain;
import com.renrerex.pb.util.Util;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The presentation builder's side of the link to the host, over the transport the SVA player uses (sockets, or
 * shared memory when ipc.cfg exists). pb is "PresentationBuilder" on it, the host "XPS4PB". The host's commands go
 * to {@link #APP} and {@link #EVENT_TABLE}; the instance methods send what pb asks of the host. The README lists
 * the commands.
 */
public class XpsConnection implements AnswerGiver {

  public static final String CHANNEL = "PresentationBuilder";
  public static final String HOST_CHANNEL = "XPS4PB";

  public static TheApp APP;
  public static EventTable EVENT_TABLE;
  /** The presentation opened last, and the hash of its JSON text: the same JSON is not made into a new one. */
  public static int _lastOpenHash;
  public static Presentation _lastOpened;
  /** No presentation has come from the host yet. */
  public static boolean IN_START_OR_RESTART_MODE = true;

  private static XpsConnection instance;
  private final ClientAndServerI cas;
  private final Map<String, Long> mediaDurations = new ConcurrentHashMap<>();

  private XpsConnection() {
    ClientAndServerI link = null;
    try {
      link = ClientAndServer.useSharedMemory()
          ? new ClientAndServer4(this, CHANNEL, HOST_CHANNEL, false)
          : new ClientAndServer(this, CHANNEL, HOST_CHANNEL);
    } catch (Exception e) {
      LoggingDomain.CONN.log(Level.SEVERE, CHANNEL, e);
    }
    cas = link;
  }

  public static synchronized XpsConnection getInstance() {
    if (instance == null) {
      instance = new XpsConnection();
    }
    return instance;
  }

  /** Connects to the host in the background. */
  public static void startSoon() {
    XpsUtils.TIMER.schedule(() -> {
      getInstance();
    }, 100, TimeUnit.MILLISECONDS);
  }

  @Override
  public String[] answer(String method, String[] p, boolean retry) throws IOException {
    switch (method) {
      case "xpsSaysOpen":
        APP.xpsSaysOpen(presentation(DataUtils.GSON.fromJson(p[0], JsonPresentation.class), p[0].hashCode()));
        break;
      case "xpsSaysOpenCollection":
        APP.xpsSaysOpenCollection(DataUtils.GSON.fromJson(p[0], CollectionItem[].class));
        break;
      case "xpsSaysAdd":
        APP.xpsSaysAdd(DataUtils.GSON.fromJson(p[0], JsonItem.class));
        break;
      case "xpsSaysShow":
        APP.xpsSaysShow();
        break;
      case "xpsSaysHide":
        APP.xpsSaysHide();
        break;
      case "xpsSaysClose":
        Platform.runLater(new StageCloser((Stage) APP.getParent()));
        break;
      case "xpsSaysSetEnabled":
        APP.xpsSaysSetEnabled(Boolean.parseBoolean(p[0]));
        break;
      case "xpsSaysVideoIsChanged":
        APP.xpsSaysVideoIsChanged(Long.parseLong(p[0]), new File(p[1]));
        break;
      case "xpsSaysExportTexts":
        APP.xpsSaysExportTexts(new File(p[0]), Double.parseDouble(p[1]));
        break;
      case "xpsSaysExportProgress":
        double progress = Double.parseDouble(p[0]);
        Platform.runLater(() -> Util.exportProgress().set(progress));
        break;
      case "xpsSaysExportIsDone":
        APP.xpsSaysExportIsDone(arg(p, 0), Boolean.parseBoolean(arg(p, 1)));
        break;
      case "exportDirksFrames":
        APP.exportDirksFrames(p[0], new Image(new File(p[1]).toURI().toString()),
            arg(p, 2) == null ? null : new File(p[2]), Double.parseDouble(p[3]),
            Integer.parseInt(p[4]), Integer.parseInt(p[5]), arg(p, 6));
        break;
      case "refresh":
        EVENT_TABLE.refresh(new ArrayList<>(Arrays.asList(DataUtils.GSON.fromJson(p[0], JsonEventTable[].class))));
        break;
      case "xpsSent":
        EVENT_TABLE.xpsSent(DataUtils.GSON.fromJson(p[0], JsonEventTable.class));
        break;
      case "getPresentation":
        JsonPresentation json = onFx(() -> APP.getPresentation() == null ? null : APP.getPresentation().toJson());
        return json == null ? new String[0] : new String[] {DataUtils.GSON.toJson(json)};
      case "getCoordinates":
        Util.Coordinates c = onFx(APP::getCoordinates);
        return c == null ? new String[0] : c.toArray();
      default:
        LoggingDomain.CONN.warning("Unknown method: " + method);
    }
    return new String[0];
  }

  /** The value, or null when it is missing or sent as null. */
  private static String arg(String[] p, int i) {
    return p.length <= i || "null".equals(p[i]) ? null : p[i];
  }

  private static <T> T onFx(Callable<T> call) throws IOException {
    FutureTask<T> task = new FutureTask<>(call);
    Platform.runLater(task);
    try {
      return task.get(5, TimeUnit.SECONDS);
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  /** The presentation of this JSON; the one opened last if its JSON text (hash) is the same. */
  private static Presentation presentation(JsonPresentation json, int hash) {
    if (hash != _lastOpenHash || _lastOpened == null) {
      _lastOpened = new Presentation(json);
      _lastOpenHash = hash;
    }
    return _lastOpened;
  }

  /** Shows this state of the presentation (undo and redo). */
  public void open(JsonPresentation json) {
    APP.xpsSaysOpen(presentation(json, DataUtils.GSON.toJson(json).hashCode()));
  }

  private void send(String method, Object... params) {
    if (cas != null) {
      cas.answerThreadly(method, InterProcessUtils.toStringParams(params), false);
    }
  }

  public void pbClosing() {
    send("pbClosing");
  }

  /** Has the host export the presentation into the file; the host answers with xpsSaysExportIsDone. */
  public void export(File file) throws Exception {
    String[] reply = cas == null ? null : cas.answer("export", new String[] {file.getAbsolutePath()}, false);
    if (reply == null) {
      throw new IOException(HOST_CHANNEL + ": " + file);
    }
    if (reply.length > 0) {
      throw new Exception(reply[0]);
    }
  }

  public void abortExport() {
    send("abortExport");
  }

  /** The frames of a drawfx drawing are exported (err is null) or not (err tells why). */
  public void dirkHasFinished(String exportId, String err) {
    send("dirkHasFinished", exportId, err);
  }

  /** Asks the host how long the video is; {@link #getMediaDuration(String)} has the answer when it comes. */
  public void requestMediaDuration(String path) {
    mediaDurations.remove(path);
    Util.COMMON_EXECUTORS.submit(() -> {
      try {
        String[] reply = cas == null ? null : cas.answer("requestMediaDuration", new String[] {path}, false);
        if (reply != null && reply.length > 0) {
          mediaDurations.put(path, Long.parseLong(reply[0]));
        }
      } catch (IOException | NumberFormatException e) {
        LoggingDomain.CONN.log(Level.WARNING, path, e);
      }
    });
  }

  /** The video's length in ms, once the host has told it; else null. */
  public Long getMediaDuration(String path) {
    return mediaDurations.get(path);
  }

  /** The host edits the drawing of this item. */
  public void editDrawing(JsonItem item) {
    send("editDrawing", DataUtils.GSON.toJson(item));
  }

  /** The host makes a drawing at this time of the presentation, on nothing. */
  public void createFreeDrawing(long millis) {
    send("createFreeDrawing", millis);
  }

  /** The host makes a drawing on the colour item, at this time into it. */
  public void createDrawingOnColor(Long id, Duration timeInItem, double red, double green, double blue, boolean dirk) {
    send("createDrawingOnColor", id, timeInItem.toMillis(), red, green, blue, dirk);
  }

  /** The host makes a drawing on the video item, at this time into it (msInVideo into its video). */
  public void createDrawingOnVideo(Long id, Duration timeInItem, String video, long msInVideo, boolean dirk) {
    send("createDrawingOnVideo", id, timeInItem.toMillis(), video, msInVideo, dirk);
  }

  /** The host makes a drawing on the picture item, at this time into it. */
  public void createDrawingOnImage(Long id, Duration timeInItem, String imageFile) {
    send("createDrawingOnImage", id, timeInItem.toMillis(), imageFile);
  }

  @Override
  public void answerThreadly(String method, String[] params, boolean retry) {
    Util.COMMON_EXECUTORS.submit(() -> {
      try {
        answer(method, params, retry);
      } catch (Exception e) {
        LoggingDomain.CONN.log(Level.SEVERE, method, e);
      }
    });
  }

  @Override
  public void logErr(String mesg) {
    LoggingDomain.CONN.severe(mesg);
  }

  @Override
  public void logErr(Exception e) {
    LoggingDomain.CONN.log(Level.SEVERE, CHANNEL, e);
  }

  /** What the host asks of the application. */
  public interface TheApp
  {
    public abstract void exportDirksFrames(String frameName, Image image, File file, double time, int width, int height, String format);
  
    public abstract Window getParent();
  
    public abstract void xpsSaysOpenCollection(CollectionItem[] items);
  
    public abstract void xpsSaysOpen(Presentation presentation);
  
    public abstract void xpsSaysAdd(JsonItem item);
  
    public abstract void xpsSaysShow();
  
    public abstract void xpsSaysHide();
  
    public abstract void xpsSaysSetEnabled(boolean enabled);
  
    public abstract void xpsSaysVideoIsChanged(long gameId, File videoFile);

    public abstract void xpsSaysExportTexts(File file, double time);
  
    public abstract void xpsSaysExportIsDone(String exportError, boolean hasTexts);
  
    public abstract Util.Coordinates getCoordinates();
  
    public abstract Presentation getPresentation();
  }

  /** The host's event table, shown beside the preview. */
  public interface EventTable {

	public abstract void refresh(ArrayList<JsonEventTable> events);

	public abstract void xpsSent(JsonEventTable evento);

  }
}
