package impl.com.renrerex.playback.view;

import com.lorrivia.fxapps.svaplayer.comps.Cowboy;
import com.lorrivia.fxapps.svaplayer.interprocess.InterProcessUtils;
import com.lorrivia.fxapps.svaplayer.interprocess.InterProcessVeryCleanUtils;
import com.renrerex.pb.conn.CoachFXConn;
import com.renrerex.pb.conn.XpsConnection;
import com.renrerex.pb.conn.XpsUtils;
import com.renrerex.pb.media.MediaPlayerCache;
import com.renrerex.pb.media.MediaPlayerCache.MediaPlayerWrapper;
import com.renrerex.pb.model.AudioItem;
import com.renrerex.pb.model.ColorItem;
import com.renrerex.pb.model.ImageItem;
import com.renrerex.pb.model.Item;
import com.renrerex.pb.model.VideoItem;
import com.renrerex.pb.util.LoggingDomain;
import com.renrerex.pb.util.Util;
import com.renrerex.pb.view.DurationView;
import com.renrerex.pb.view.DurationView.Resolution;
import com.renrerex.pb.view.OverlayView;
import com.renrerex.pb.view.PresentationBuilder;
import com.renrerex.pb.view.TimelineEditor;
import com.renrerex.pb.view.messages.Messages;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.NumberBinding;
import javafx.beans.property.DoubleProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Separator;
import javafx.scene.control.SkinBase;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.media.MediaPlayer;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

import javax.sound.sampled.LineUnavailableException;

import org.controlsfx.control.MasterDetailPane;
import org.controlsfx.control.StatusBar;

public class PresentationBuilderSkin extends SkinBase<PresentationBuilder> implements Cowboy.CowboyVictim
{
	public static final int WIDTH = 1920/2;
	public static final int HEIGHT = 1080/2;

	private final Rectangle backdropRect;
	private final ImageView backgroundImage;
	private final StackPane mediaPane;
	private final HBox previewHolder;
	private final Slider zoomSlider;
	
	private MediaPlayerWrapper currentWrapper;

	private final TimelineEditor timelineEditor;
	
	private MasterDetailPane masterDetailPane;
	private SplitPane splitPane;
    private StackPane contentStack;
   
    private Stage undockedStage;
    private boolean undockedFullScreen;
    private double savedDividerPosition;
        
	private long lastSeekMillis;
	private VideoItem currentVideoItem;

    private ImageItem currentImageItem;
    private InvalidationListener imageListener = o-> updateImageView();
    private WeakInvalidationListener weakImageSizeListener = new WeakInvalidationListener(imageListener);
    private final TracksHeightListener tracksHeightListener = new TracksHeightListener(this);
    private DoubleProperty boundSplitter;

	private static final String[] ENCODED_STRINGS;
	private static final String[] DECODED_STRINGS;

	// Builds the encoded string table read by decodeString.
	static {
		String[] decoded = new String[48];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '9';
		int offset = -1;
		outer: while (true) {
			if (dataLength == 0) { // emptied data: no entries
				ENCODED_STRINGS = decoded;
				DECODED_STRINGS = new String[48];
				break outer;
			}
			int key = 112;
			offset++;
			String chunk = data.substring(offset, offset + chunkLength);
			int stage = -1;
			while (true) {
				int currentStage = stage;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				int limit = charCount;
				char[] buffer = chars;
				int chunkKey = key;
				int pending;
				if (charCount <= 1) {
					pending = 0;
				} else {
					pending = 1;
				}
				while (true) {
					if (pending != 0) {
						if (limit <= index) {
							String value = new String(buffer).intern();
							switch (currentStage) {
								case 0:
									decoded[count++] = value;
									if ((offset += chunkLength) < dataLength) {
										chunkLength = data.charAt(offset);
										break;
									}
									ENCODED_STRINGS = decoded;
									DECODED_STRINGS = new String[48];
									break outer;
								default:
									decoded[count++] = value;
									if ((offset += chunkLength) < dataLength) {
										chunkLength = data.charAt(offset);
										continue outer;
									}
									data = "";
									dataLength = "".length();
									chunkLength = '\u000f';
									offset = -1;
									break;
							}
							key = 76;
							offset++;
							chunk = data.substring(offset, offset + chunkLength);
							stage = 0;
							break;
						}
						pending = 0;
						continue;
					}
					int mask = chunkKey;
					char[] target = buffer;
					int position = index;
					while (true) {
						char current = target[position];
						int salt;
						switch (index % 7) {
							case 0:
								salt = 13;
								break;
							case 1:
								salt = 6;
								break;
							case 2:
								salt = 65;
								break;
							case 3:
								salt = 107;
								break;
							case 4:
								salt = 36;
								break;
							case 5:
								salt = 29;
								break;
							default:
								salt = 90;
								break;
						}
						target[position] = (char) (current ^ (mask ^ salt));
						index++;
						if (chunkKey != 0) {
							pending = 1;
							break;
						}
						mask = chunkKey;
						target = buffer;
						position = chunkKey;
					}
				}
			}
		}
	}

	public PresentationBuilderSkin(PresentationBuilder view) {
		super(view);
		
		this.timelineEditor = view.getTimelineEditor();
		final OverlayView overlay = view.getOverlayView();

		overlay.setMaxSize(WIDTH, HEIGHT);
		overlay.setMinSize(WIDTH, HEIGHT);

		this.timelineEditor.presentationProperty().bind(view.presentationProperty());
		view.presentationProperty().addListener((o, oldV, p) -> showPlayer(null));
		        
		backdropRect = new Rectangle(0, 0, WIDTH, HEIGHT);
					
		backgroundImage = new ImageView();
		backgroundImage.setPreserveRatio(false);
		mediaPane = new StackPane();
		StackPane.setAlignment(mediaPane, Pos.CENTER);
		
		StackPane.setAlignment(overlay, Pos.CENTER);
		Cowboy.install(overlay, this);
		
		contentStack = new StackPane(backdropRect, backgroundImage, mediaPane, overlay);
		contentStack.setMinSize(WIDTH, HEIGHT);
		contentStack.setMaxSize(WIDTH, HEIGHT);
		contentStack.getStyleClass().add(decodeString(-27060, 2828));

		final Rectangle rectangle = new Rectangle();
		rectangle.setWidth(WIDTH);
		rectangle.setHeight(HEIGHT);
		contentStack.setClip(rectangle);

		final StackPane scalePane = new StackPane(contentStack);
		scalePane.getStyleClass().add(decodeString(-27072, 13841));
		scalePane.setMinSize(WIDTH, HEIGHT);
		scalePane.setMaxSize(WIDTH, HEIGHT);
		
		StackPane wrapper = new StackPane(scalePane);
		wrapper.setMinSize(0, 0);
		final NumberBinding minRatio = Bindings.min(wrapper.widthProperty().divide(WIDTH), wrapper.heightProperty().divide(HEIGHT));
		overlay.scaleFactorProperty().bind(minRatio);
		scalePane.scaleXProperty().bind(minRatio);
		scalePane.scaleYProperty().bind(minRatio);
		
		HBox.setHgrow(wrapper, Priority.ALWAYS);		
		
		previewHolder = new HBox(wrapper);
		previewHolder.setFillHeight(true);
		previewHolder.getStyleClass().add(decodeString(-27023, -838));

		SplitPane.setResizableWithParent(view.getEventList(), false);
		splitPane = new SplitPane(previewHolder, view.getEventList());
		splitPane.setOrientation(Orientation.HORIZONTAL);
		
		masterDetailPane = new MasterDetailPane();
		masterDetailPane.setMasterNode(splitPane);
		masterDetailPane.setDetailNode(timelineEditor);
		masterDetailPane.setDetailSide(Side.BOTTOM);

		Platform.runLater(this::resetDividers);
		view.presentationProperty().addListener(o -> resetDividers());

		Button welcomeButton = new Button();
		welcomeButton.setMaxHeight(Double.MAX_VALUE);
		welcomeButton.setFocusTraversable(false);
		welcomeButton.getStyleClass().add(decodeString(-27020, 17751));
		welcomeButton.setText(Messages.getString(decodeString(-27015, -17397)));
		welcomeButton.setOnAction(e -> {
			
			Platform.runLater(() -> {
				view.showWelcomeDialog();
			});
			
		});

		ExportButton shareToSocialButton = new ExportButton();
		shareToSocialButton.setFocusTraversable(false);
		shareToSocialButton.setText(Messages.getString(decodeString(-27040, -15269)));
		shareToSocialButton.setExportText(Messages.getString(decodeString(-27064, -20795)) + decodeString(-27070, 17666));
		shareToSocialButton.setOnCancel(() -> {
			view.getDialogPane().showConfirmation(Messages.getString(decodeString(-27019, -20652)), Messages.getString(decodeString(-27058, 28604))).thenAccept(btnType-> {
				if(btnType.equals(ButtonType.YES)) {
					XpsConnection.getInstance().abortExport();
				}
			});
		});
		shareToSocialButton.progressProperty().bind(Util.exportProgress());
		shareToSocialButton.exportingProperty().bind(Util.exporting());
		shareToSocialButton.setOnAction(e -> {
			Platform.runLater(() -> {
				view.export();
			});
		});
		shareToSocialButton.setTooltip(new Tooltip(Messages.getString(decodeString(-27012, 13632))));

		ExportButton shareButton = new ExportButton();
		shareButton.setFocusTraversable(false);
		shareButton.getStyleClass().add(decodeString(-27027, -15992));
		shareButton.setText(Messages.getString(decodeString(-27063, -18633)));
		shareButton.setExportText(Messages.getString(decodeString(-27071, -26457)) + decodeString(-27062, -20244));
		shareButton.setOnCancel(() -> {
			view.getDialogPane().showConfirmation(Messages.getString(decodeString(-27057, -15981)), Messages.getString(decodeString(-27061, -1695))).thenAccept(btnType-> {
				if(btnType.equals(ButtonType.YES)) {
					XpsConnection.getInstance().abortExport();
				}
			});
		});
		shareButton.progressProperty().bind(Util.exportProgress());
		shareButton.exportingProperty().bind(Util.exporting());
		shareButton.setOnAction(e -> {
			Platform.runLater(() -> {
				view.share();
			});
		});


		if(view.presentationProperty().getValue() != null) {
			Platform.runLater(() -> currentItemsChanged());
		}

		Button helpButton = new Button();
		helpButton.setFocusTraversable(false);
		HBox.setMargin(helpButton, new Insets(0, 0, 0, 10));
		helpButton.setMaxHeight(Double.MAX_VALUE);
		helpButton.setAlignment(Pos.CENTER);
		helpButton.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		helpButton.getStyleClass().add(decodeString(-27026, 31474));
		helpButton.setOnAction(e -> {
			getSkinnable().showHelpDialog();
		});

		// Hide buttons while exporting.
		welcomeButton.visibleProperty().bind(Util.exporting().not());
		welcomeButton.managedProperty().bind(Util.exporting().not());
		shareButton.visibleProperty().bind(Util.exporting().not());
		shareButton.managedProperty().bind(Util.exporting().not());
		helpButton.visibleProperty().bind(Util.exporting().not());
		helpButton.managedProperty().bind(Util.exporting().not());


		ExportButtonBox exportBox = new ExportButtonBox(this, 10, shareButton, shareToSocialButton);

		StatusBar statusBar = new StatusBar();
		statusBar.textProperty().bind(Util.progressMessage());
		statusBar.getRightItems().setAll(welcomeButton, exportBox, helpButton);

		Button fitTime = new Button();
		fitTime.setTooltip(new Tooltip(Messages.getString(decodeString(-27035, -3790))));
		fitTime.getStyleClass().add(decodeString(-27030, -12225));
		fitTime.setFocusTraversable(false);
		fitTime.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
		fitTime.setOnAction(e -> timelineEditor.fitTime());

		zoomSlider = new Slider();
		zoomSlider.setFocusTraversable(false);
		zoomSlider.addEventFilter(KeyEvent.ANY, e -> {
			if (e.getTarget() == zoomSlider) {
				e.consume();
			}
		});
		zoomSlider.valueProperty().bindBidirectional(timelineEditor.getDurationView().millisPerPixelProperty());
		zoomSlider.setRotate(180);
		timelineEditor.getDurationView().millisPerPixelProperty().addListener(o -> {
			if (timelineEditor.getDurationView().getMillisPerPixel() > zoomSlider.getMax()) {
				zoomSlider.setValue(zoomSlider.getMax());
			} else if (timelineEditor.getDurationView().getMillisPerPixel() < zoomSlider.getMin()) {
				zoomSlider.setValue(zoomSlider.getMin());
			}
		});

		DurationView durationView = timelineEditor.getDurationView();
		
		Button plus = new Button();
		plus.setFocusTraversable(false);
		plus.setTooltip(new Tooltip(Messages.getString(decodeString(-27009, -1100))));
		plus.getStyleClass().add(decodeString(-27037, 20493));
		plus.setOnAction(e -> durationView.zoomIn());
		plus.setMaxHeight(Double.MAX_VALUE);

		Button minus = new Button();
		minus.setFocusTraversable(false);
		minus.setTooltip(new Tooltip(Messages.getString(decodeString(-27038, 12636))));
		minus.getStyleClass().add(decodeString(-27013, -31190));
		minus.setOnAction(e -> durationView.zoomOut());
		minus.setMaxHeight(Double.MAX_VALUE);

		Separator separator = new Separator(Orientation.VERTICAL);

		statusBar.getLeftItems().addAll(fitTime, separator, minus, zoomSlider, plus);

		BorderPane border = new BorderPane();
		border.setCenter(masterDetailPane);
		border.setBottom(statusBar);

		this.getChildren().add(new StackPane(border, view.getDialogPane()));

		timelineEditor.currentTimeProperty().addListener(o -> onCurrentTimeChanged());
		timelineEditor.getCurrentItems().addListener((InvalidationListener) o -> Platform.runLater(() -> currentItemsChanged()));
		timelineEditor.playingProperty().addListener(o -> onPlayingChanged());

		previewHolder.setOnDragOver(this::onDragOver);
		previewHolder.setOnDragDropped(this::onDragDropped);

		view.dockedProperty().addListener(o -> {
			if(view.isDocked()) {
				dock();
			} else {
				undock();
			}
		});
		
		updateZoomLimits();
		
		XpsUtils.TIMER.scheduleAtFixedRate(new SkinRefreshScheduler(this), 1, 1, TimeUnit.SECONDS);
	}

	final void updateZoomLimits() {

		final Duration presentationDuration = getSkinnable().getPresentation() == null ? Duration.ZERO : getSkinnable().getPresentation().getDuration();
		double millisPerPixel = presentationDuration.toMillis() / 800.0;
		if (presentationDuration.equals(Duration.ZERO)) {
			millisPerPixel = Duration.ofMinutes(2).toMillis() / 800.0;
		}
		double min = millisPerPixel / 4;
		double max = millisPerPixel * 4;
		zoomSlider.setMin(min);
		zoomSlider.setMax(max);
		final double value = zoomSlider.getValue();
		zoomSlider.setValue(Math.max(min, Math.min(max, value)));
	}

	private void dock() {
		if(undockedStage != null) {
			undockedFullScreen = undockedStage.isFullScreen();
			if(undockedFullScreen) {
				undockedStage.setFullScreen(false);
			}
			undockedStage.hide();
			undockedStage.getScene().setRoot(new StackPane());
		}
		splitPane.getItems().add(0, previewHolder);
		splitPane.setDividerPosition(0, savedDividerPosition);
	}

	@SuppressWarnings("unchecked")
	private void undock() {
		boolean undockedStageCreated = false;
		if(undockedStage == null) {
			undockedStageCreated = true;
			undockedStage = new Stage();
			undockedStage.setTitle(Messages.getString(decodeString(-27016, -24093)));
			undockedStage.centerOnScreen();
			undockedStage.setOnCloseRequest(e -> {
				getSkinnable().setDocked(true);
			});
			undockedStage.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
				switch(e.getCode()) {
				case D:
					getSkinnable().setDocked(true);
					break;
				default:
					break;
				}
			});
			undockedStage.addEventFilter(KeyEvent.KEY_PRESSED, getSkinnable().getTimelineEditor().weakKeyHandler);
		}

		// Remember the stage state so it can be restored after showing it again.
		boolean undockedStageIsFullscreen = undockedFullScreen;
		boolean undockedStageIsMaximized = (undockedStage != null && undockedStage.isMaximized());

		savedDividerPosition = splitPane.getDividerPositions()[0];
		StackPane contentHolder = (StackPane) previewHolder.getParent();
		splitPane.getItems().remove(previewHolder);
		contentHolder.getChildren().remove(previewHolder);
		Scene scene = new Scene(previewHolder);
		scene.getStylesheets().add(PresentationBuilder.class.getResource(decodeString(-27069, 5537)).toExternalForm());
		scene.getStylesheets().add(PresentationBuilder.class.getResource(decodeString(-27028, 8759)).toExternalForm());
		undockedStage.setScene(scene);	
		
		double x = -1,y = -1, w = -1, h = -1;
		
		if(undockedStageCreated) {
			undockedStage.sizeToScene();
		} else {
			x = undockedStage.getX();
			y = undockedStage.getY();
			w = undockedStage.getWidth();
			h = undockedStage.getHeight();
		}
		
		splitPane.setDividerPosition(0, 0);
		undockedStage.show();
		if (!undockedStageCreated) {
			if (undockedStageIsFullscreen) {
				undockedStage.setFullScreen(true);
			} else if (undockedStageIsMaximized) {
				undockedStage.setMaximized(true);
			} else {
				undockedStage.setX(x);
				undockedStage.setY(y);
				undockedStage.setWidth(w);
				undockedStage.setHeight(h);
			}
		}
	}

	private void onDragOver(DragEvent e) {
		if(timelineEditor.isPlaying()) {
			return;
		}
		if(e.getGestureSource() != this && findDropTrack(e) != null ) {
			e.acceptTransferModes(TransferMode.COPY_OR_MOVE);
		}
	}

	private SingleTrackView findDropTrack(DragEvent e) {
		
		if(timelineEditor.isPlaying()) {
			return null;
		}
		
		final Dragboard dragboard = e.getDragboard();
		if(!dragboard.hasString()) {
			return null;
		}
				
		String appName = e.getDragboard().getString();
		if(decodeString(-27018, 31798).equals(appName)) {
			return timelineEditor.getTracksView().getFirstNonAudioOverlayTrack();
		}
		if(decodeString(-27011, 6463).equals(appName) || decodeString(-27033, -2904).equals(appName) || decodeString(-27036, 22752).equals(appName) || decodeString(-27017, -20004).equals(appName)) { 	
			return timelineEditor.getTracksView().getMainTrack();
		}
		return null;
	}

	private void onDragDropped(DragEvent e) {
		SingleTrackView track = findDropTrack(e);
		if(track != null) {
			track.drop(e, timelineEditor.getCurrentTime());
		}
	}

	private void onPlayingChanged() {

		TimelineEditor timelineEditor = getSkinnable().getTimelineEditor();

		ObservableList<Item> currentItems = timelineEditor.getCurrentItems();
		Optional<ImageItem> imageItem = currentItems.stream().filter(i -> i instanceof ImageItem).map(i -> (ImageItem) i).filter(i -> !i.getTrack().isHidden()).findFirst();
		Optional<VideoItem> videoOption = currentItems.stream().filter(i -> i instanceof VideoItem).map(i -> (VideoItem) i).filter(i -> !i.getTrack().isHidden()).findFirst();

		//play audio file
		Optional<AudioItem> audioItem = currentItems.stream().filter(i -> i instanceof AudioItem).map(i -> (AudioItem) i).filter(a -> !a.getTrack().isHidden()).findFirst();
		if(audioItem.isPresent()) {
			if (timelineEditor.isPlaying()) {
				// Offset of the current time into the audio item.
				Duration offset = timelineEditor.getCurrentTime().minus(audioItem.get().getStartTime());
				try {
					audioItem.get().play(offset.toMillis());
				} catch (LineUnavailableException e) {
		        	System.err.println(e.toString());
				}
		    } else {
				AudioItem.stopCurrentPlaying();
		    }
		}

		if(videoOption.isPresent() && timelineEditor.isPlaying() && !videoOption.get().isInTheLastMoment(timelineEditor.getCurrentTime())) {
			startVideo(videoOption.get(), true);
		} else {
			MediaPlayerCache.pauseCurrent();
		}
		
		if (imageItem.isPresent() && imageItem.get().isDirk()) {

			Duration offset = timelineEditor.getCurrentTime().minus(imageItem.get().getStartTime());
			if (timelineEditor.isPlaying()) {
				CoachFXConn.playFrom(offset);
			} else {
				CoachFXConn.pause();
			}
		}
	}

	private void showPlayer(MediaPlayerWrapper player) {
		if(player == null) {
			MediaPlayerWrapper.removeOldPlayers(mediaPane);
			return;
		}
		player.putMediaViewInto(contentStack, mediaPane);
	}

	/**
	 * @param seekThenPlay whether to start playing after seeking
	 */
	private void startVideo(VideoItem videoItem, boolean seekThenPlay) {	
		
		LoggingDomain.PLAYBACK.fine(decodeString(-27032, 32437));
		
		final Duration presentationTime = getSkinnable().getTimelineEditor().getCurrentTime();
		Duration mediaPlayerTime = videoItem.getVideoSeekTimeAt(presentationTime);
		
		if(InterProcessVeryCleanUtils.isMac() && !InterProcessUtils.isJavaEqualToOrLater("", "", "", decodeString(-27024, 13897))) {
			mediaPlayerTime = Resolution.SECONDS.truncate(mediaPlayerTime);
		}
		
		LoggingDomain.PLAYBACK.finer(decodeString(-27031, 25559) + presentationTime);
		LoggingDomain.PLAYBACK.finer(decodeString(-27010, -17614) + mediaPlayerTime);
		
		if(mediaPlayerTime.isNegative()) {
			return;
		}
		
		final javafx.util.Duration mpDuration = javafx.util.Duration.millis(mediaPlayerTime.toMillis());
		
		this.currentWrapper = videoItem.getMediaPlayer();
				
		showPlayer(currentWrapper);
		MediaPlayerCache.setCurrent(currentWrapper);
		
		LoggingDomain.PLAYBACK.finer(decodeString(-27029, -746) + this.currentWrapper.getStatus());
		LoggingDomain.PLAYBACK.finer(decodeString(-27068, 26601));
		LoggingDomain.PLAYBACK.finer(decodeString(-27065, -22169) + mpDuration);		
		
		MediaPlayerCache.setCurrentVideoItem(videoItem);
		
		this.currentWrapper.seek(mpDuration);
		if (seekThenPlay) {
			this.currentWrapper.play(videoItem.speedProperty().doubleValue());
		}
	}

	private void onCurrentTimeChanged() {
		TimelineEditor timelineEditor = getSkinnable().getTimelineEditor();
		if(timelineEditor.isPlaying()) {
			long millis = timelineEditor.getCurrentTime().toMillis();
			if(lastSeekMillis == 0 || Math.abs(millis - lastSeekMillis) < 100) {
				lastSeekMillis = millis;
				return;
			}
		}
		lastSeekMillis = 0;
		Duration duration = timelineEditor.getCurrentTime();
		
		ObservableList<Item> currentItems = timelineEditor.getCurrentItems();
		Optional<VideoItem> videoItem = currentItems.stream().filter(i -> i instanceof VideoItem).map(i -> (VideoItem) i).filter(i -> !i.getTrack().isHidden()).findFirst();
		
		//seekMoving audio on timeline change
		Optional<AudioItem> audioItem = currentItems.stream().filter(i -> i instanceof AudioItem).map(i -> (AudioItem) i).filter(a -> !a.getTrack().isHidden()).findFirst();
		if(audioItem.isPresent() && timelineEditor.isPlaying() && !timelineEditor.isRecording()) {
			AudioItem audio = audioItem.get();
			Duration offset = duration.minus(audio.getStartTime());
			if (timelineEditor.isPlaying() && !timelineEditor.isRecording()) {
				try {
					audio.play(offset.toMillis());
				} catch (LineUnavailableException e) {
		        	System.err.println(e.toString());
				}
			}
		}
		
		Optional<ImageItem> imageItem = currentItems.stream().filter(i -> i instanceof ImageItem).map(i -> (ImageItem) i).filter(i -> !i.getTrack().isHidden()).findFirst();
		if (imageItem.isPresent() && imageItem.get().isDirk()) {
			Duration offset = duration.minus(imageItem.get().getStartTime());
			CoachFXConn.seekTo(offset);
		}
		
		if (videoItem.isPresent()) {
			VideoItem video = videoItem.get();
			Duration mediaPlayerTime = video.getVideoSeekTimeAt(duration);
			if (mediaPlayerTime.isNegative()) {
				return;
			}
			if(InterProcessVeryCleanUtils.isMac() && !InterProcessUtils.isJavaEqualToOrLater("", "", "", decodeString(-27059, -544))) {
				mediaPlayerTime = Resolution.SECONDS.truncate(mediaPlayerTime);
			}
			final javafx.util.Duration mpDuration = javafx.util.Duration.millis(mediaPlayerTime.toMillis());
			
			final MediaPlayerWrapper mediaPlayer = video.getMediaPlayer();
			showPlayer(mediaPlayer);
			MediaPlayerCache.setCurrent(mediaPlayer);
			
			LoggingDomain.PLAYBACK.fine(decodeString(-27014, -11513));		
			
			MediaPlayerCache.setCurrentVideoItem(video);
			mediaPlayer.seek(mpDuration);
		}
	}

	public void currentItemsChanged() {

		TimelineEditor timelineEditor = getSkinnable().getTimelineEditor();
		ObservableList<Item> currentItems = timelineEditor.getCurrentItems();
		
		Optional<VideoItem> videoOption = currentItems.stream().filter(i -> i instanceof VideoItem).map(i -> (VideoItem) i).filter(i -> !i.getTrack().isHidden()).findFirst();
		Optional<AudioItem> audioItem = currentItems.stream().filter(i -> i instanceof AudioItem).map(i -> (AudioItem) i).filter(a -> !a.getTrack().isHidden()).findFirst();
		Optional<ImageItem> imageItem = currentItems.stream().filter(i -> i instanceof ImageItem).map(i -> (ImageItem) i).filter(i -> !i.getTrack().isHidden()).findFirst();

		//play audio file
		if(audioItem.isPresent() && timelineEditor.isPlaying()) {
			AudioItem audio = audioItem.get();
			Duration offset = timelineEditor.getCurrentTime().minus(audio.getStartTime());
			if (timelineEditor.isPlaying() && !timelineEditor.isRecording()) {
				try {
					audio.play(offset.toMillis());
				} catch (LineUnavailableException e) {
		        	System.err.println(e.toString());
				}
			}
		} else {
			AudioItem.stopCurrentPlaying();
		}

		mediaPane.setVisible(videoOption.isPresent() || (imageItem.isPresent() && imageItem.get().isDirk()));
		
		if(videoOption.isPresent()) {
			backgroundImage.setImage(null);
			if(videoOption.get().exists() && videoOption.get() != currentVideoItem) {
				LoggingDomain.PLAYBACK.fine(decodeString(-27039, 26728));
				VideoItem videoItem = videoOption.get();
				currentVideoItem = videoItem;
				if(currentWrapper == null) {	
					if(timelineEditor.isPlaying()) {
						LoggingDomain.PLAYBACK.fine(decodeString(-27022, -1050));
						startVideo(videoItem, true);
					} else {
						LoggingDomain.PLAYBACK.fine(decodeString(-27067, -20249));
						startVideo(videoItem, false);
					}
				} else if(videoItem.getMediaPlayer().equals(currentWrapper)) {
					LoggingDomain.PLAYBACK.fine(decodeString(-27025, -4011));
					startVideo(videoItem, timelineEditor.playingProperty().get());
				} else {
					LoggingDomain.PLAYBACK.fine(decodeString(-27021, 29970));
					if(currentWrapper.getStatus().equals(MediaPlayer.Status.PLAYING)) {
						currentWrapper.pause();
					}
					if(timelineEditor.isPlaying()) {
						LoggingDomain.PLAYBACK.fine(decodeString(-27066, -29673));
						startVideo(videoItem, true);
					}
				}
			}
		} else {
			currentVideoItem = null;
			if(currentWrapper != null && currentWrapper.getStatus().equals(MediaPlayer.Status.PLAYING)) {
				LoggingDomain.PLAYBACK.fine(decodeString(-27034, 3002));
				currentWrapper.pause();
			}
			showPlayer(null);
			MediaPlayerCache.setCurrent(null);
			if(imageItem.isPresent() && imageItem.get().isDirk()) {
				Duration offset = timelineEditor.getCurrentTime().minus(imageItem.get().startTimeProperty().get());
				if(offset.isNegative()) {
					offset = Duration.ZERO;
				}
				currentVideoItem = null;
				backgroundImage.setImage(null);
				CoachFXConn.showYourselfIn(imageItem.get(), mediaPane, offset, timelineEditor.isPlaying());

			} else if(imageItem.isPresent()) {
				if(currentImageItem != null) {
					currentImageItem.backgroundColorProperty().unbind();
					currentImageItem.imageSizeProperty().unbind();
					currentImageItem.imageFileProperty().removeListener(weakImageSizeListener);
					currentImageItem.imageSizeProperty().removeListener(weakImageSizeListener);
				}
				currentImageItem = imageItem.get();
				updateImageView();
				
				currentImageItem.imageFileProperty().addListener(weakImageSizeListener);
				currentImageItem.imageSizeProperty().addListener(weakImageSizeListener);
				backdropRect.fillProperty().bind(currentImageItem.backgroundColorProperty());
			} else {

				backgroundImage.setImage(null);

				Optional<ColorItem> colorOption = currentItems.stream().filter(i -> i instanceof ColorItem).map(i -> (ColorItem) i).filter(i -> !i.getTrack().isHidden()).findFirst();
				if(colorOption.isPresent()) {
					ColorItem colorItem = colorOption.get();
					backdropRect.fillProperty().bind(colorItem.colorProperty());
				} else {
					backdropRect.fillProperty().unbind();
					backdropRect.setFill(Color.TRANSPARENT);
				}
			}	
		}

		VideoItem nextVideoItem = timelineEditor.getNextVideoItem();

		// Prepare the upcoming video item.
		if (nextVideoItem != null) {
			MediaPlayerCache.upcoming(nextVideoItem);
		}
	}

	private void updateImageView() {
		final Image image = currentImageItem.getImage();
		backgroundImage.setImage(image);
		backgroundImage.opacityProperty().bind(currentImageItem.opacityProperty());
		if(image == null) {
			return;
		}
		final double scaleX = PresentationBuilderSkin.WIDTH / image.getWidth();
		final double scaleY = PresentationBuilderSkin.HEIGHT / image.getHeight();

		switch(currentImageItem.getImageSize()) {
		case STRETCH:
			backgroundImage.setFitHeight(image.getHeight() * scaleY);
			backgroundImage.setFitWidth(image.getWidth() * scaleX);
			break;
		case FILL:
			backgroundImage.setFitHeight(image.getHeight() * Math.max(scaleX, scaleY));
			backgroundImage.setFitWidth(image.getWidth() * Math.max(scaleX, scaleY));
			break;
		case FIT:
		default:
			backgroundImage.setFitHeight(image.getHeight() * Math.min(scaleX, scaleY));
			backgroundImage.setFitWidth(image.getWidth() * Math.min(scaleX, scaleY));
			break;
		}
	}

	private void resetDividers() {
				
		if (super.getSkinnable().getPresentation() == null) {
			Platform.runLater(() -> masterDetailPane
					.setDividerPosition(Math.max(0.1, (masterDetailPane.getHeight() - 238) / masterDetailPane.getHeight())));
			Platform.runLater(() -> splitPane.setDividerPositions(0.75));
			return;
		}
		Platform.runLater(() -> masterDetailPane
				.setDividerPosition(Math
						.max(0.1, (masterDetailPane.getHeight()
								- super.getSkinnable().getPresentation().getTracksHeight()) / masterDetailPane.getHeight())));

		Platform.runLater(() -> {
			timelineEditor.heightProperty().removeListener(tracksHeightListener);
			timelineEditor.heightProperty().addListener(tracksHeightListener);
		});

		Platform.runLater(() -> {			
			if (boundSplitter != null) {
				splitPane.getDividers().get(0).positionProperty().unbindBidirectional(boundSplitter);
			}
			boundSplitter = super.getSkinnable().getPresentation().upperSplitter;
			splitPane.getDividers().get(0).positionProperty().bindBidirectional(boundSplitter);
		});
	}


	@Override
	public boolean isMediaRealized() {
		return true;
	}
	
	@Override
	public int getCowboySensitivity() {
		return 200;
	}
	
	@Override
	public int getCowboySpeed() {
		return 50000;
	}
	
	
	@Override
	public void pause() {
		if(Platform.isFxApplicationThread()) {
			timelineEditor.playingProperty().set(false);
		} else {
			Platform.runLater(this::pause);
		}
	}
	
	
	@Override
	public void setCowboyCursor(Cursor cursor) {
		//NO-OP
	}

	@Override
	public javafx.util.Duration getCurrentTime() {
		return javafx.util.Duration.millis(timelineEditor.getCurrentTime().toMillis());
	}


	@Override
	public void seek(javafx.util.Duration cowboyDuration) {
		Platform.runLater(() -> timelineEditor.durationJump(Duration.ofMillis((long) cowboyDuration.toMillis())));
	}


	@Override
	public void updateValuesOrWhateverYouDowWhenCowboyHasBeenTriggered() {
		//NO-OP
	}

	private static String decodeString(int id, int key) {
		int index = (id ^ 0xffff9666) & 0xffff;
		if (ENCODED_STRINGS[index] == null) return "";
		if (DECODED_STRINGS[index] == null) {
			char[] chars = ENCODED_STRINGS[index].toCharArray();
			int seed;
			switch (chars[0] & 0xff) {
				case 0: seed = 36; break;
				case 1: seed = 153; break;
				case 2: seed = 97; break;
				case 3: seed = 255; break;
				case 4: seed = 215; break;
				case 5: seed = 60; break;
				case 6: seed = 116; break;
				case 7: seed = 120; break;
				case 8: seed = 190; break;
				case 9: seed = 59; break;
				case 10: seed = 192; break;
				case 11: seed = 198; break;
				case 12: seed = 167; break;
				case 13: seed = 6; break;
				case 14: seed = 105; break;
				case 15: seed = 139; break;
				case 16: seed = 211; break;
				case 17: seed = 106; break;
				case 18: seed = 49; break;
				case 19: seed = 1; break;
				case 20: seed = 147; break;
				case 21: seed = 220; break;
				case 22: seed = 242; break;
				case 23: seed = 13; break;
				case 24: seed = 127; break;
				case 25: seed = 39; break;
				case 26: seed = 228; break;
				case 27: seed = 85; break;
				case 28: seed = 119; break;
				case 29: seed = 177; break;
				case 30: seed = 203; break;
				case 31: seed = 200; break;
				case 32: seed = 189; break;
				case 33: seed = 217; break;
				case 34: seed = 221; break;
				case 35: seed = 111; break;
				case 36: seed = 8; break;
				case 37: seed = 27; break;
				case 38: seed = 145; break;
				case 39: seed = 183; break;
				case 40: seed = 206; break;
				case 41: seed = 156; break;
				case 42: seed = 175; break;
				case 43: seed = 17; break;
				case 44: seed = 73; break;
				case 45: seed = 93; break;
				case 46: seed = 42; break;
				case 47: seed = 29; break;
				case 48: seed = 179; break;
				case 49: seed = 231; break;
				case 50: seed = 133; break;
				case 51: seed = 154; break;
				case 52: seed = 216; break;
				case 53: seed = 161; break;
				case 54: seed = 193; break;
				case 55: seed = 214; break;
				case 56: seed = 164; break;
				case 57: seed = 233; break;
				case 58: seed = 150; break;
				case 59: seed = 110; break;
				case 60: seed = 210; break;
				case 61: seed = 61; break;
				case 62: seed = 163; break;
				case 63: seed = 250; break;
				case 64: seed = 52; break;
				case 65: seed = 72; break;
				case 66: seed = 47; break;
				case 67: seed = 186; break;
				case 68: seed = 132; break;
				case 69: seed = 66; break;
				case 70: seed = 182; break;
				case 71: seed = 41; break;
				case 72: seed = 148; break;
				case 73: seed = 176; break;
				case 74: seed = 103; break;
				case 75: seed = 102; break;
				case 76: seed = 212; break;
				case 77: seed = 178; break;
				case 78: seed = 135; break;
				case 79: seed = 235; break;
				case 80: seed = 0; break;
				case 81: seed = 25; break;
				case 82: seed = 240; break;
				case 83: seed = 142; break;
				case 84: seed = 74; break;
				case 85: seed = 69; break;
				case 86: seed = 191; break;
				case 87: seed = 100; break;
				case 88: seed = 23; break;
				case 89: seed = 152; break;
				case 90: seed = 160; break;
				case 91: seed = 44; break;
				case 92: seed = 45; break;
				case 93: seed = 63; break;
				case 94: seed = 181; break;
				case 95: seed = 219; break;
				case 96: seed = 37; break;
				case 97: seed = 230; break;
				case 98: seed = 64; break;
				case 99: seed = 98; break;
				case 100: seed = 83; break;
				case 101: seed = 67; break;
				case 102: seed = 70; break;
				case 103: seed = 101; break;
				case 104: seed = 76; break;
				case 105: seed = 245; break;
				case 106: seed = 196; break;
				case 107: seed = 171; break;
				case 108: seed = 249; break;
				case 109: seed = 81; break;
				case 110: seed = 229; break;
				case 111: seed = 201; break;
				case 112: seed = 226; break;
				case 113: seed = 238; break;
				case 114: seed = 34; break;
				case 115: seed = 78; break;
				case 116: seed = 15; break;
				case 117: seed = 151; break;
				case 118: seed = 109; break;
				case 119: seed = 208; break;
				case 120: seed = 79; break;
				case 121: seed = 131; break;
				case 122: seed = 213; break;
				case 123: seed = 155; break;
				case 124: seed = 84; break;
				case 125: seed = 173; break;
				case 126: seed = 115; break;
				case 127: seed = 54; break;
				case 128: seed = 48; break;
				case 129: seed = 3; break;
				case 130: seed = 225; break;
				case 131: seed = 180; break;
				case 132: seed = 46; break;
				case 133: seed = 172; break;
				case 134: seed = 19; break;
				case 135: seed = 75; break;
				case 136: seed = 118; break;
				case 137: seed = 197; break;
				case 138: seed = 113; break;
				case 139: seed = 114; break;
				case 140: seed = 9; break;
				case 141: seed = 121; break;
				case 142: seed = 104; break;
				case 143: seed = 55; break;
				case 144: seed = 236; break;
				case 145: seed = 58; break;
				case 146: seed = 77; break;
				case 147: seed = 68; break;
				case 148: seed = 82; break;
				case 149: seed = 141; break;
				case 150: seed = 207; break;
				case 151: seed = 87; break;
				case 152: seed = 43; break;
				case 153: seed = 239; break;
				case 154: seed = 244; break;
				case 155: seed = 254; break;
				case 156: seed = 40; break;
				case 157: seed = 162; break;
				case 158: seed = 246; break;
				case 159: seed = 11; break;
				case 160: seed = 205; break;
				case 161: seed = 18; break;
				case 162: seed = 89; break;
				case 163: seed = 57; break;
				case 164: seed = 112; break;
				case 165: seed = 4; break;
				case 166: seed = 252; break;
				case 167: seed = 224; break;
				case 168: seed = 149; break;
				case 169: seed = 31; break;
				case 170: seed = 12; break;
				case 171: seed = 195; break;
				case 172: seed = 35; break;
				case 173: seed = 243; break;
				case 174: seed = 232; break;
				case 175: seed = 241; break;
				case 176: seed = 62; break;
				case 177: seed = 56; break;
				case 178: seed = 53; break;
				case 179: seed = 137; break;
				case 180: seed = 199; break;
				case 181: seed = 107; break;
				case 182: seed = 123; break;
				case 183: seed = 51; break;
				case 184: seed = 209; break;
				case 185: seed = 88; break;
				case 186: seed = 125; break;
				case 187: seed = 184; break;
				case 188: seed = 234; break;
				case 189: seed = 227; break;
				case 190: seed = 33; break;
				case 191: seed = 140; break;
				case 192: seed = 2; break;
				case 193: seed = 166; break;
				case 194: seed = 222; break;
				case 195: seed = 169; break;
				case 196: seed = 143; break;
				case 197: seed = 247; break;
				case 198: seed = 10; break;
				case 199: seed = 7; break;
				case 200: seed = 159; break;
				case 201: seed = 204; break;
				case 202: seed = 5; break;
				case 203: seed = 248; break;
				case 204: seed = 14; break;
				case 205: seed = 24; break;
				case 206: seed = 122; break;
				case 207: seed = 251; break;
				case 208: seed = 108; break;
				case 209: seed = 65; break;
				case 210: seed = 170; break;
				case 211: seed = 157; break;
				case 212: seed = 32; break;
				case 213: seed = 144; break;
				case 214: seed = 117; break;
				case 215: seed = 202; break;
				case 216: seed = 92; break;
				case 217: seed = 21; break;
				case 218: seed = 90; break;
				case 219: seed = 38; break;
				case 220: seed = 218; break;
				case 221: seed = 96; break;
				case 222: seed = 165; break;
				case 223: seed = 30; break;
				case 224: seed = 128; break;
				case 225: seed = 26; break;
				case 226: seed = 94; break;
				case 227: seed = 80; break;
				case 228: seed = 71; break;
				case 229: seed = 253; break;
				case 230: seed = 187; break;
				case 231: seed = 20; break;
				case 232: seed = 124; break;
				case 233: seed = 168; break;
				case 234: seed = 16; break;
				case 235: seed = 99; break;
				case 236: seed = 86; break;
				case 237: seed = 237; break;
				case 238: seed = 50; break;
				case 239: seed = 129; break;
				case 240: seed = 185; break;
				case 241: seed = 174; break;
				case 242: seed = 158; break;
				case 243: seed = 223; break;
				case 244: seed = 188; break;
				case 245: seed = 28; break;
				case 246: seed = 130; break;
				case 247: seed = 91; break;
				case 248: seed = 126; break;
				case 249: seed = 136; break;
				case 250: seed = 138; break;
				case 251: seed = 146; break;
				case 252: seed = 95; break;
				case 253: seed = 194; break;
				case 254: seed = 22; break;
				default: seed = 134; break;
			}
			int evenKey = (key & 0xff) - seed;
			if (evenKey < 0) {
				evenKey += 256;
			}
			int oddKey = ((key & 0xffff) >>> 8) - seed;
			if (oddKey < 0) {
				oddKey += 256;
			}
			for (int position = 0; position < chars.length; position++) {
				char current = chars[position];
				if (position % 2 == 0) {
					chars[position] = (char) (current ^ evenKey);
					evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[position]) & 0xff;
				} else {
					chars[position] = (char) (current ^ oddKey);
					oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[position]) & 0xff;
				}
			}
			DECODED_STRINGS[index] = new String(chars).intern();
		}
		return DECODED_STRINGS[index];
	}

}
