package com.renrerex.pb.sva;

import com.lorrivia.fxapps.svaplayer.coachfx.CoachFxI;
import com.lorrivia.fxapps.svaplayer.coachfx.GameWindowI;
import com.lorrivia.fxapps.svaplayer.media.PlayerController;
import com.renrerex.drawfx.Editor;
import com.renrerex.drawfx.UserPreferencesSerializer;

import java.io.File;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * The player window's drawings ("dirks") through the drawfx editor: played over the paused video in the player's
 * media pane, and edited in a window of their own. Saving, deleting and closing a drawing, and the editor's
 * preferences, go to the host through GameWindowI. Loaded by CoachFxFactory through reflection.
 */
public class CoachFxConnForSva implements CoachFxI
{
  private final GameWindowI _gw;
  /** Plays the drawings over the video; holds the drawing _playerId. */
  Editor _player;
  private long _playerId;
  private String _playerSvap;

  public CoachFxConnForSva(GameWindowI gw)
  {
    _gw = gw;
  }

  /** Called by the presentation builder so that this class, otherwise only loaded by name, is built with it. */
  public static void compileBecauseWeWillBeCalledWithReflection()
  {
  }

  /** Loads the editor classes here and makes the player on the FX thread, so that the first drawing shows at once. */
  @Override
  public void warmUpOnThisThread()
  {
    try
      {
        Class.forName(Editor.class.getName());
      }
    catch (ClassNotFoundException e)
      {
        throw new IllegalStateException(e);
      }
    Platform.runLater(this::player);
  }

  private Editor player()
  {
    if (_player == null)
      {
        _player = new Editor();
        _player.setMode(Editor.Mode.PLAYER);
      }
    return _player;
  }

  /** Loads the drawing into the player ahead of showing it. */
  @Override
  public void prepareFor(long mediaCookie, String svap, File videoFile)
  {
    Platform.runLater(() -> load(mediaCookie, svap));
  }

  private Editor load(long id, String svap)
  {
    Editor editor = player();
    if (id != _playerId || !svap.equals(_playerSvap))
      {
        editor.loadFromJson(svap);
        _playerId = id;
        _playerSvap = svap;
      }
    return editor;
  }

  @Override
  public void showYourselfIn(Window stage, long mediaCookie, String svap, File videoFile, Pane mediaHolder)
  {
    showYourselfIn(stage, mediaCookie, svap, picture(videoFile), mediaHolder);
  }

  /** Plays the drawing from its start over the picture, in place of the video. */
  @Override
  public void showYourselfIn(Window stage, long mediaCookie, String svap, Image snapshot, Pane mediaHolder)
  {
    Editor editor = load(mediaCookie, svap);
    editor.setImage(snapshot);
    editor.prefWidthProperty().bind(mediaHolder.widthProperty());
    editor.prefHeightProperty().bind(mediaHolder.heightProperty());
    mediaHolder.getChildren().setAll(editor);
    editor.play();
  }

  /** Opens the drawing of this id in the editor, over the video's picture; it keeps the video's position. */
  @Override
  public void showEditor(Window owner, File videoFile, String svap, long mediaCookie)
  {
    edit(owner, picture(videoFile), svap, mediaCookie, null);
  }

  /** Opens a new drawing at this position (ms) in the editor; the host adds it, or changes the one there. */
  @Override
  public void addOrModify(Window w, File videoFile, long mediaCookie)
  {
    edit(w, picture(videoFile), null, null, mediaCookie);
  }

  /** The picture the host saved of the video, or else the player's own. */
  private static Image picture(File videoFile)
  {
    if (videoFile.isFile())
      return new Image(videoFile.toURI().toString());
    return PlayerController.GENERATED_INSTANCE.getPaneForDirk().snapshot(null, null);
  }

  /**
   * In the editor's own window. On closing, a changed drawing is saved (and played over the picture when the user
   * presses play), an existing one left empty is deleted; the preferences are saved in any case.
   */
  private void edit(Window owner, Image picture, String svap, Long id, Long posMs)
  {
    Editor editor = new Editor();
    String prefs = _gw.getPrefs();
    if (prefs != null)
      editor.setUserPreferences(UserPreferencesSerializer.fromJson(prefs));
    if (svap != null)
      editor.loadFromJson(svap);
    editor.setImage(picture);
    String loaded = editor.saveToJson(false);
    Stage stage = new Stage();
    stage.initOwner(owner);
    stage.setScene(new Scene(editor, owner.getWidth(), owner.getHeight()));
    editor.setOnClose(stage::close);
    stage.setOnHidden(e -> {
        String json = editor.saveToJson(false);
        Duration length = editor.getEditorTimeline().getDuration();
        if (id != null && editor.getGraphics().isEmpty())
          {
            _gw.delete(id);
          }
        else if (!json.equals(loaded))
          {
            Duration at = posMs != null ? Duration.millis(posMs)
                                        : PlayerController.GENERATED_INSTANCE.getCurrentTime();
            _gw.saveAnimation(json, (long) length.toSeconds(), id, at == null ? 0 : (long) at.toMillis());
            _gw.ifTheUserPressesPlayThenPlayMe(id, json, picture, (long) length.toMillis());
          }
        _gw.setPrefs(UserPreferencesSerializer.toJson(editor.getUserPreferences()));
        _gw.dirkClosed(id == null ? 0 : id);
      });
    stage.show();
  }
}
