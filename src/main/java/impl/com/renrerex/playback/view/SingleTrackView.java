package impl.com.renrerex.playback.view;

import com.renrerex.pb.conn.CoachFXConn;
import com.renrerex.pb.conn.XpsConnection;
import com.renrerex.pb.model.AudioItem;
import com.renrerex.pb.model.ColorItem;
import com.renrerex.pb.model.DrawingItem;
import com.renrerex.pb.model.ImageItem;
import com.renrerex.pb.model.ImageItem.ImageSize;
import com.renrerex.pb.model.Item;
import com.renrerex.pb.model.StuffWithTimeOnIt;
import com.renrerex.pb.model.TextItem;
import com.renrerex.pb.model.Track;
import com.renrerex.pb.model.VideoItem;
import com.renrerex.pb.util.AnchoringUtility;
import com.renrerex.pb.util.FileUtils;
import com.renrerex.pb.util.LoggingDomain;
import com.renrerex.pb.util.Preferences;
import com.renrerex.pb.util.PreferencesForComputer;
import com.renrerex.pb.util.Util;
import com.renrerex.pb.view.DurationView;
import com.renrerex.pb.view.DurationView.Resolution;
import com.renrerex.pb.view.ItemPopOver;
import com.renrerex.pb.view.PresentationBuilder;
import com.renrerex.pb.view.TextItemPreferences;
import com.renrerex.pb.view.TimelineEditor;
import com.renrerex.pb.view.TracksView;
import com.renrerex.pb.view.messages.Messages;

import java.io.File;
import java.net.MalformedURLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseDragEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

public class SingleTrackView extends Pane {
	static final PseudoClass trackPseudoClass;

	static final double prefHeight = 60;

	final TracksView tracksView;
	private TracksViewSkin skin;
	final Track track;

	final DurationView durationView;

	private double lastX;

	private double grabOffsetStart, grabOffsetEnd;

	private static ItemView draggedView;
	private static Track draggedTrack;

	private final ChangeListener<Object> layoutListener = this::layoutListener;

	private void layoutListener(ObservableValue<?> observable, Object oldValue, Object newValue) {
		requestLayout();
	}

	private AnchoringUtility anchor;

	private FileChooser imageChooser;
	private static FileChooser videoChooser;

	final ViewHelper helper = new ViewHelper(this);

	SingleTrackView(TracksViewSkin skin, Track track) {
		this.skin = Objects.requireNonNull(skin);
		this.track = Objects.requireNonNull(track);
		this.tracksView = skin.getSkinnable();
		setPrefHeight(prefHeight);
		getStyleClass().add(decode(-11558, -26157));

		this.durationView = tracksView.getTimelineEditor().getDurationView();
		durationView.installScrollHandler(this);
		durationView.installZoomHandler(this);

		Platform.runLater(() -> {
			durationView.startTimeProperty().addListener(new WeakChangeListener<>(layoutListener));
			durationView.millisPerPixelProperty().addListener(new WeakChangeListener<>(layoutListener));
		});

		Rectangle clipRect = new Rectangle();
		clipRect.widthProperty().bind(widthProperty());
		clipRect.heightProperty().bind(heightProperty());
		setClip(clipRect);

		track.getItems().addListener((InvalidationListener) this::itemsChanged);
		rebuildItemViews();

		addEventFilter(MouseEvent.MOUSE_CLICKED, this::onMouseClicked);
		addEventFilter(MouseEvent.MOUSE_PRESSED, this::onMousePressed);
		addEventFilter(MouseEvent.MOUSE_MOVED, this::onMouseMoved);
		addEventFilter(MouseEvent.MOUSE_DRAGGED, this::onMouseDragged);
		addEventFilter(MouseEvent.DRAG_DETECTED, this::onDragDetected);
		addEventFilter(MouseEvent.MOUSE_RELEASED, this::onMouseReleased);
		addEventFilter(MouseDragEvent.MOUSE_DRAG_ENTERED, this::onDragEntered);
		setOnDragOver(this::onDragOver);
		setOnDragDropped(this::onDragDropped);
	}

	private void onDragDropped(DragEvent event) {
		final Duration streamTime = durationView.calculateTimeForLocation(event.getX());
		final Duration truncatedTime = Resolution.SECONDS.truncate(streamTime);
		drop(event, truncatedTime);
	}



	public void drop(DragEvent event, final Duration streamTime) {
		if (tracksView.getTimelineEditor().isPlaying()) {
			return;
		}
		Dragboard dragboard = event.getDragboard();
		if (dragboard.hasString()) {
			String dbString = dragboard.getString();
			SingleTrackView targetView = this;
			if (decode(-11534, 281).equals(dbString)) {
				if (isMainTrack() || isAudioTrack()) {
					targetView = tracksView.getFirstNonAudioOverlayTrack();
					if (tag == null && !isMainTrack()) {
						targetView = tracksView.getMainTrack();
					}
				}
			} else if (!isMainTrack()) {
				targetView  = tracksView.getMainTrack();
			}

			if (decode(-11551, 29178).equals(dbString)) {
				targetView.createVideoItem(streamTime);
			} else if (decode(-11526, -1353).equals(dbString)) {
				targetView.createImageItem(streamTime);
			} else if (decode(-11539, -32581).equals(dbString)) {
				targetView.createOrEditDrawingAt(streamTime, false);
			} else if (decode(-11546, -5860).equals(dbString)) {
				targetView.createColorItem(streamTime);
			} else if (decode(-11541, -1594).equals(dbString)) {
				targetView.createTextItem(streamTime);
			}

			if(tag!=null) {
				event.setDropCompleted(true);
				event.consume();
				return;
			}

		}
		List<File> files = dragboard.getFiles();
		if(files!=null && !files.isEmpty()) {
			File firstFile = files.get(0);
			files.remove(firstFile);
			tracksView.getMainTrack().importFile(firstFile, files, streamTime);
		}
		event.setDropCompleted(true);
		event.consume();
	}

	public boolean isMainTrack() {
		return tracksView.getPresentation().getMainTrack() == track;
	}

	public boolean isAudioTrack() {
		return track.isAudio();
	}

	private void onDragOver(DragEvent event) {
		if (tracksView.getTimelineEditor().isPlaying()) {
			return;
		}

		Dragboard dragboard = event.getDragboard();
		if(dragboard.getFiles()!=null) {
			event.acceptTransferModes(TransferMode.COPY);
			return;
		}

		if (event.getGestureSource() != this) {
			String dbString = event.getDragboard().getString();
			if (decode(-11552, -22912).equals(dbString)
					|| decode(-11564, 2692).equals(dbString)
					|| decode(-11536, 32469).equals(dbString)
					|| decode(-11543, 15088).equals(dbString)
					|| decode(-11541, -1594).equals(dbString)) {
				event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
			}
		}
	}

	private void onMouseReleased(MouseEvent event) {
		if (tracksView.getTimelineEditor().isPlaying()) {
			return;
		}

		if (anchor != null) {
			anchor.releaseAnchor();
			anchor = null;
		}

		if (event.isPopupTrigger()) {
			showPopupMenu(event);
			return;
		} else if (event.getButton() != MouseButton.PRIMARY) {
			return;
		}
		if (draggedView != null) {
			draggedTrack.fix(draggedView.getItem());
			draggedTrack.fixStartTime();
			if (tracksView.getPresentationBuilder().getSelectedItems().size() > 1) {
				draggedTrack.getPresentation().fixAllAfterMultiDrag();
			}
			draggedView = null;
			tracksView.fixStartTime();
		}
		if(Util.RUN_ME_WHEN_DRAGGING_STOPS_ON_TIMELINE!=null) {
			Util.RUN_ME_WHEN_DRAGGING_STOPS_ON_TIMELINE.run();
		}
	}

	private void onDragEntered(MouseEvent event) {
		if (tracksView.getTimelineEditor().isPlaying()) {
			return;
		}
		if(draggedTrack!=track && draggedView!=null && draggedView.getItem().isOverlayItem() && track!=tracksView.getPresentation().getMainTrack()) {
			draggedTrack.getItems().remove(draggedView.getItem());
			draggedTrack = track;
			draggedTrack.getItems().add(draggedView.getItem());
		}
	}


	private void onDragDetected(MouseEvent event) {
		if (tracksView.getTimelineEditor().isPlaying()) {
			return;
		}
		if (draggedView != null) {
			if(event.isShiftDown()) {
				anchor = new AnchoringUtility(tracksView.getPresentation());
			}
			startFullDrag();
		}
	}

	private void onMouseDragged(MouseEvent event) {
		if (event.getButton() != MouseButton.PRIMARY) {
			return;
		}
		final TimelineEditor timelineEditor = tracksView.getTimelineEditor();
		if (timelineEditor.isPlaying()) {
			return;
		}
		final boolean limited = event.isShiftDown();
		final Duration before = durationView.calculateTimeForLocation(lastX);
		final Duration newTime = durationView.calculateTimeForLocation(event.getX()) ;
		Duration delta = newTime.minus(before);
		if (draggedView != null) {
			Item item = draggedView.getItem();
			draggedView.toFront();


			final List<Item> selectedItems = tracksView.getPresentationBuilder().getSelectedItems();

			final Duration originalMinStart = Util.minStart(selectedItems);
			final Duration originalMaxEnd = Util.maxEnd(selectedItems);

			Duration snappedStartTime = durationView.snapTime(lastX - grabOffsetStart, item, event.isControlDown()
					|| event.isMetaDown());
			Duration snappedEndTime = durationView.snapTime(lastX + grabOffsetEnd, item, event.isControlDown()
					|| event.isMetaDown());

			if (getCursor().equals(Cursor.MOVE)) {
				StuffWithTimeOnIt fakeItemIfThisIsAGroupOfContinuousItems = Item
						.wrapInFakeItemIfThisIsAGroupOfContinuousItems(selectedItems, item);
				List<StuffWithTimeOnIt> items;
				if (fakeItemIfThisIsAGroupOfContinuousItems != null) {
					items = Arrays.asList(fakeItemIfThisIsAGroupOfContinuousItems);
				} else {
					items = new ArrayList<>(selectedItems);
				}

				for (StuffWithTimeOnIt selectedItem : items) {
					final Duration startTime = selectedItem.getStartTime().plus(delta);
					final Duration endTime = selectedItem.getEndTime();
					final Duration duration = endTime.minus(selectedItem.getStartTime());
					final double msBeforeLastPressed = durationView.pixelsForMillis(selectedItem
							.getMillisFromLastPressedRelativeToStart());
					final double msAfterLastPressed = durationView.pixelsForMillis(selectedItem
							.getMillisFromLastPressedRelativeToEnd());

					snappedStartTime = durationView.snapTime(lastX - grabOffsetStart + msBeforeLastPressed,
							selectedItem, event.isControlDown() || event.isMetaDown(), selectedItems);
					snappedEndTime = durationView.snapTime(lastX + grabOffsetEnd + msAfterLastPressed, selectedItem,
							event.isControlDown() || event.isMetaDown(), selectedItems);

					if (!startTime.isZero() && !startTime.isNegative()) {
						snap: {
							if (snappedStartTime != null && snappedEndTime != null) {
								if (snappedStartTime.compareTo(snappedEndTime) <= 0) {
									selectedItem.setStartTime(snappedStartTime);
									selectedItem.setEndTime(snappedStartTime.plus(duration));
									break snap;
								}
								selectedItem.setEndTime(snappedEndTime);
								selectedItem.setStartTime(snappedEndTime.minus(duration));
								if(tag!=null) {
									break snap;
								}
							}
							if (snappedStartTime != null) {
								selectedItem.setStartTime(snappedStartTime);
								selectedItem.setEndTime(snappedStartTime.plus(duration));
								if(tag!=null) {
									break snap;
								}
							}
							if (snappedEndTime != null) {
								selectedItem.setEndTime(snappedEndTime);
								selectedItem.setStartTime(snappedEndTime.minus(duration));
								if(tag!=null) {
									break snap;
								}
							}
							selectedItem.setStartTime(startTime);
							selectedItem.setEndTime(selectedItem.getEndTime().plus(delta));
						}
					}
					if(tag==null) {
						break;
					}
				}


			}
			if (getCursor().equals(Cursor.E_RESIZE)) {
				if (snappedEndTime != null) {
					item.setEndTime(snappedEndTime);
					if(tag==null) {
						item.setEndTime(item.getEndTime().plus(delta));
					}
				}else {
					item.setEndTime(item.getEndTime().plus(delta));
					
				}
				timelineEditor.setCurrentTime(item.getEndTime().minusMillis(1));
				Duration duration = item.getEndTime().minus(item.getStartTime());

				if (duration.isZero() || duration.isNegative()) {
					item.setStartTime(item.getEndTime().minus(Duration.ofSeconds(1)));
				}
			}
			if (getCursor().equals(Cursor.W_RESIZE)) {
				if (snappedStartTime != null) {
					item.setStartTimeAndMoveVideoPlayback(snappedStartTime);
					if(tag==null) {
						item.setStartTimeAndMoveVideoPlayback(item.getStartTime().plus(delta));
					}
				}else {
					item.setStartTimeAndMoveVideoPlayback(item.getStartTime().plus(delta));
				}
				timelineEditor.setCurrentTime(item.getStartTime());
				Duration duration = item.getEndTime().minus(item.getStartTime());

				if (duration.isZero() || duration.isNegative()) {
					item.setEndTime(item.getStartTime().plus(Duration.ofSeconds(1)));
				}
			}

			if (limited) {
				Duration newStartTime;
				if (originalMinStart.minus(item.getStartTime()).isNegative()) {
					newStartTime= originalMinStart;
					if(tag==null) {
						newStartTime = Util.minStart(selectedItems);
					}
				} else {
					newStartTime = Util.minStart(selectedItems);
				}
				Duration newMaxEnd;
				if (originalMaxEnd.minus(item.getEndTime()).isNegative()) {
					newMaxEnd = Util.maxEnd(selectedItems);
					if(tag==null) {
						newMaxEnd=originalMaxEnd;
					}
				} else {
					newMaxEnd = originalMaxEnd;
				}
				track.fix(selectedItems, originalMinStart, newStartTime, newMaxEnd);
			}

			layoutItemView(draggedView);
			if (tag==null) {
				durationView.setStartTime(durationView.getStartTime().minus(delta));
				layoutChildren();
			}
		} else {
			durationView.setStartTime(durationView.getStartTime().minus(delta));
			layoutChildren();
		}
		lastX = event.getX();
	}

	private void onMouseMoved(MouseEvent event) {
		if (tracksView.getTimelineEditor().isPlaying()) {
			return;
		}
		ItemView itemView = findItemViewAt(event.getX());
		if (itemView != null) {
			double distanceFromStartEdge = event.getX() - itemView.getLayoutX();
			edges: {
				if (distanceFromStartEdge < 5.0) {
					if (itemView.isDirk()) {
						break edges;
					}
					setCursor(Cursor.W_RESIZE);
					if(tag!=null) {
						break edges;
					}
				}
				if (distanceFromStartEdge > itemView.getWidth() - 5) {
					if (!itemView.isDirk()) {
						setCursor(Cursor.E_RESIZE);
						if(tag==null) {
							setCursor(Cursor.MOVE);
						}
					}
				} else {
					setCursor(Cursor.MOVE);
				}
			}
			if(tag!=null) {
				return;
			}
		}
		setCursor(Cursor.DEFAULT);
	}

	private void showPopupMenu(MouseEvent event) {
		ItemView itemView = findItemViewAt(event.getX());
		if (itemView != null) {
			itemView.showContextMenu(event.getX(), event.getScreenX(),event.getScreenY());
			if(tag!=null) {
				return;
			}
		} 
		if (isMainTrack()) {
			final Duration time = durationView.calculateTimeForLocation(event.getX());
			final List<Item> itemsThatBeginAfter = track.getItemsThatBeginAfter(time);
			final ContextMenu contextMenu = new ContextMenu();
			if (!itemsThatBeginAfter.isEmpty()) {
				Collections.sort(itemsThatBeginAfter);
				MenuItem closeGap = new MenuItem(Messages.getString(decode(-11544, 22776)));
				closeGap.setOnAction(new CloseGapHandler(this, time));
				contextMenu.getItems().add(closeGap);
			}
			if (track.hasGap()) {
				MenuItem closeAllGaps = new MenuItem(Messages.getString(decode(-11563, 22938)));
				closeAllGaps.setOnAction(e -> {
					AnchoringUtility anchor = new AnchoringUtility(tracksView.getPresentation());

					try {
						track.closeAllGaps();
					} finally {
						anchor.releaseAnchor();
					}
				});
				contextMenu.getItems().add(closeAllGaps);
			}

			if (!contextMenu.getItems().isEmpty()) {
				contextMenu.show(getScene().getWindow(), event.getScreenX(), event.getScreenY());
			}
		}
	}

	private void onMousePressed(MouseEvent event) {
		if (tracksView.getTimelineEditor().isPlaying()) {
			return;
		} else if (event.isPopupTrigger()) {
			showPopupMenu(event);
			return;
		} else if (event.getButton() != MouseButton.PRIMARY) {
			return;
		}

		ItemView itemView = findItemViewAt(event.getX());
		if (itemView != null) {
			draggedView = itemView;
			draggedTrack = track;
			Item oldSelectedItem = skin.getSkinnable().getPresentationBuilder().getSelectedItem();

			if (!((event.isShortcutDown() || event.isControlDown())
					| tracksView.getPresentationBuilder().getSelectedItems().contains(itemView.getItem()))) {
				clearSelection();
			}
			Item item = itemView.getItem();
			skin.getSkinnable().getPresentationBuilder().addSelectedItem(item);
			if (event.isShiftDown() && oldSelectedItem != null && oldSelectedItem.getTrack() == item.getTrack()) {

				System.out.println(decode(-11567, 30903));
				Track track = item.getTrack();
				long startMillis = Math.min(item.getStartTime().toMillis(), oldSelectedItem.getStartTime().toMillis());
				long endMillis = Math.max(item.getEndTime().toMillis(), oldSelectedItem.getEndTime().toMillis());

				Consumer<? super Item> selectIfInRange = trackItem -> {
					long trackEndTime = trackItem.getEndTime().toMillis();
					long trackStartTime = trackItem.getStartTime().toMillis();
					if (trackEndTime > startMillis && trackStartTime < endMillis) {
						skin.getSkinnable().getPresentationBuilder().addSelectedItem(trackItem);
					}
				};
				track.getItems().forEach(selectIfInRange);
			}

			double startLocation = durationView.calculateLocationForTime(draggedView.getItem().getStartTime());
			double endLocation = durationView.calculateLocationForTime(draggedView.getItem().getEndTime());
			grabOffsetStart = event.getX() - startLocation;
			grabOffsetEnd = endLocation - event.getX();

			tracksView.getPresentation().setLastPressedItem(itemView.getItem());

			if(tag==null) {
				clearSelection();
				setCursor(Cursor.CLOSED_HAND);
			}

		} else {
			clearSelection();
			setCursor(Cursor.CLOSED_HAND);
		}
		lastX = event.getX();
	}

	private void onMouseClicked(MouseEvent event) {
		ItemView itemView = findItemViewAt(event.getX());
		if (itemView != null) {
			if (event.getButton() != MouseButton.PRIMARY) {
				return;
			}

			if (event.getClickCount() != 1 || !ItemPopOver.isPopOverShowing()) {
				if (event.getClickCount() != 2) {
					return;
				}
			}
			ItemPopOver.initAndShow(itemView.item, itemView);
			itemView.item.doubleClicked();
			if(tag!=null) {
				return;
			}
		}
		if (event.getButton() == MouseButton.PRIMARY && !tracksView.getTimelineEditor().isPlaying()) {
			if (isMainTrack()) {
				if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2) {
					AnchoringUtility anchor = new AnchoringUtility(tracksView.getPresentation());
					try {
						track.closeGap(tracksView.getTimelineEditor().getDurationView()
								.calculateTimeForLocation(event.getX()));
					} finally {
						anchor.releaseAnchor();
					}
				}
			}
		}

	}

	final void importFile(final File f, final List<File> fs, Duration time) {
		try {
			if (f != null) {
				if (isVideoFile(f)) {
					XpsConnection.getInstance().requestMediaDuration(f.getAbsolutePath());
					long timeLimit = System.currentTimeMillis() + 5000;

					Util.COMMON_TIMER.schedule(new DelayedFileImport(this, f, timeLimit, fs, time), 250, TimeUnit.MILLISECONDS);
					if(tag!=null) {
						return;
					}
				} else if (isImageFile(f)) {
					File imageFile = FileUtils.tryCopyToTmpDir(f);
					ImageItem ii = new ImageItem(track);
					ii.setName(Messages.getString(decode(-11537, 7597)));
					ii.setImageFile(imageFile.toURI().toURL().toExternalForm());
					ii.setStartTime(time);
					try {
						ii.setBackgroundColor(Color.web(Preferences.getInstance().getString(decode(-11562, -6647), decode(-11522, 32152))));
					} catch (IllegalArgumentException hiddenColour) { // not a colour: the item keeps its own
					}
					ii.setImageSize(ImageSize.valueOf(Preferences.getInstance().getString(decode(-11553, -16135), ImageSize.FIT.name())));
					Preferences.getInstance().setPictureDefaultLength(ii);
					track.getItems().add(ii);
					track.fix(ii);
					selectItem(ii);
					if (!fs.isEmpty()) {
						File first = fs.get(0);
						fs.remove(first);
						importFile(first, fs, ii.getEndTime());
					}

				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	final Item getSelectedItem() {
		return tracksView.getPresentationBuilder().getSelectedItem();
	}

	private void selectItem(Item e) {
		tracksView.getPresentationBuilder().setSelectedItem(e);
	}

	private boolean isVideoFile(File file) {
		return file.getName().toLowerCase().endsWith(decode(-11540, -12087));
	}

	private boolean isImageFile(File file) {
		String name = file.getName().toLowerCase();
		return name.endsWith(decode(-11524, -30807)) ||
				name.endsWith(decode(-11538, -20233)) ||
				name.endsWith(decode(-11531, -25707));
	}

	Track getTrack() {
		return track;
	}

	private ItemView findItemViewAt(double x) {

		return getChildren().stream()
				.filter(iv -> iv instanceof ItemView)
				.map(iv -> (ItemView) iv)
				.filter(iv -> iv.getLayoutX() <= x)
				.filter(iv -> iv.getLayoutX() + iv.getWidth() >= x)
				.findFirst()
				.orElse(null);
	}


	public void createColorItem(final Duration streamTime) {
		ColorItem item = new ColorItem(track);
		try {
			item.setColor(Color.web(Preferences.getInstance().getString(decode(-11529, 13040), decode(-11528, 387))));
		} catch (IllegalArgumentException hiddenColour) { // not a colour: the item keeps its own
		}
		item.setStartTime(streamTime);
		item.setEndTime(
				item.getStartTime().plusSeconds(Preferences.getInstance().getInt(decode(-11565, -6558), 10)));
		item.setName(Messages.getString(decode(-11545, -676)));
		track.getItems().add(item);
		track.fix(item);
		clearSelection();
		selectItem(item);

	}

	public void createTextItem(final Duration streamTime) {
		TextItem item = new TextItem(track);
		item.setStartTime(streamTime);
		item.setEndTime(item.getStartTime().plusSeconds(10));
		item.setText(Messages.getString(decode(-11548, 3639)));
		item.setName(Messages.getString(decode(-11527, -21857)));
		track.getItems().add(item);
		track.fix(item);
		clearSelection();
		selectItem(item);
		TextItemPreferences.load(item);

	}

	public void createImageItem(final Duration streamTime) {
		if (imageChooser == null) {
			imageChooser = new FileChooser();
			imageChooser.getExtensionFilters().addAll(
					new ExtensionFilter(Messages.getString(decode(-11525, -1942)), decode(-11559, 28865), decode(-11535, 4122), decode(-11560, 17857)),
					new ExtensionFilter(decode(-11542, -8348), decode(-11566, 23263)),
					new ExtensionFilter(decode(-11555, 16185), decode(-11549, -7672)),
					new ExtensionFilter(decode(-11523, 30987), decode(-11550, 4417)));
		}
		clearSelection();
		PreferencesForComputer.getInstance().prepareFileChooser(decode(-11554, 807),
				imageChooser);
		List<File> files = imageChooser.showOpenMultipleDialog(getScene().getWindow());
		if (files != null && !files.isEmpty()) {
			importNextFile(streamTime, new ArrayList<>(files));
			PreferencesForComputer.getInstance().saveFileChooserPreferences(decode(-11556, -27729), files.get(0));
		}
	}

	public static FileChooser getVideoFileChooser() {
		if (videoChooser == null) {
			videoChooser = new FileChooser();
			videoChooser.getExtensionFilters()
					.add(new ExtensionFilter(decode(-11547, -11195), decode(-11530, -24147)));
		}
		return videoChooser;
	}

	public void createVideoItem(final Duration streamTime) {
		clearSelection();
		FileChooser fileChooser = getVideoFileChooser();
		String extension = decode(-11533, -24078);
		PreferencesForComputer.getInstance().prepareFileChooser(extension,
				fileChooser);

		List<File> files = fileChooser.showOpenMultipleDialog(getScene().getWindow());
		if (files != null && !files.isEmpty()) {
			importNextFile(streamTime, new ArrayList<>(files));
			PreferencesForComputer.getInstance().saveFileChooserPreferences(extension, files.get(0));
		}

	}

	private void clearSelection() {
		skin.getSkinnable().getPresentationBuilder().clearSelectedItems();
	}

	private void importNextFile(Duration streamTime, List<File> files) {
		if (files != null && !files.isEmpty()) {
			File first = files.get(0);
			files.remove(first);
			importFile(first, files, streamTime);
		}
	}

	private void itemsChanged(Observable observable) {
		rebuildItemViews();
	}

	private void rebuildItemViews() {
		getChildren().clear();
		PresentationBuilder presentationBuilder = tracksView.getPresentationBuilder();
		for (Item item : track.getItems()) {
			views: {
				if(item instanceof VideoItem) {
					getChildren().add(new VideoItemView(this,(VideoItem)item, presentationBuilder));
					if(tag!=null) {
						break views;
					}
				}
				if(item instanceof DrawingItem) {
					getChildren().add(new DrawingItemView(this,(DrawingItem)item, presentationBuilder));
					if(tag!=null) {
						break views;
					}
				}
				if(item instanceof TextItem) {
					getChildren().add(new TextItemView(this,(TextItem)item, presentationBuilder));
					if(tag!=null) {
						break views;
					}
				}
				if(item instanceof ImageItem) {
					getChildren().add(new ImageItemView(this,(ImageItem)item, presentationBuilder));
					if(tag!=null) {
						break views;
					}
				}
				if(item instanceof ColorItem) {
					getChildren().add(new ColorItemView(this,(ColorItem)item, presentationBuilder));
					if(tag!=null) {
						break views;
					}
				}
				if(item instanceof AudioItem) {
					getChildren().add(new AudioItemView(this,(AudioItem)item, presentationBuilder));
					if(tag!=null) {
						break views;
					}
				}
				LoggingDomain.PLAYBACK.log(Level.SEVERE, decode(-11532, 22298) + item.getClass());
			}
			if(tag==null) {
				break;
			}
        }
	}

	@Override
	protected void layoutChildren() {
		Iterator<Node> children = getChildren().iterator();
		while(children.hasNext()) {
			Node child = children.next();
			if(child instanceof ItemView) {
				layoutItemView((ItemView)child);
			}
			if(tag==null) {
				break;
			}
		}
	}


	private void layoutItemView(ItemView itemView) {

		Insets inset = getInsets();

		double h = getHeight() - inset.getTop() - inset.getBottom();
		Item item = itemView.getItem();
		Duration startTime = item.getStartTime();
		Duration endTime = item.getEndTime();
		double leftEdge = durationView.calculateLocationForTime(startTime);
		double rightEdge = durationView.calculateLocationForTime(endTime);
		itemView.resizeRelocate(leftEdge, (this.getHeight() - h) / 2.0,
				Math.min(rightEdge - leftEdge, getWidth() - leftEdge + 200d), h);

	}

	public List<ItemView> getItemViews(double pixelMinX, double pixelMaxX) {
		return getChildren().stream().filter(it -> it instanceof ItemView)
				.map(it -> (ItemView) it)
				.filter(it -> it.localToParent(it.getLayoutBounds()).getMinX() <= pixelMaxX)
				.filter(it -> it.localToParent(it.getLayoutBounds()).getMaxX() >= pixelMinX)
				.collect(Collectors.toList());
	}

	public void createOrEditDrawingAt(Duration streamTime, boolean drawingOnToTheItem) {
		List<Item> itemList = getTrack().getItems(streamTime);
		Item item = itemList.isEmpty() ? null : itemList.get(0);
		long millis = streamTime.toMillis();
		
		if (item != null && item.hasPlayBookDrawing()) {
			if(item instanceof ImageItem && ((ImageItem)item).isDirk()) {
				CoachFXConn.edit(tracksView.getScene().getWindow(), (ImageItem) item);
				if(tag!=null) {
					return;
				}
			}
			XpsConnection.getInstance().editDrawing(item.toJson());
			return;
		}
		if (drawingOnToTheItem || !Util.DIRK_ENABLED) {
			if (item == null) {
				XpsConnection.getInstance().createFreeDrawing(millis);
				if(tag!=null) {
					return;
				}
			}
			Duration timeInItem = streamTime.minus(item.getStartTime());

			if (item instanceof ColorItem) {
				Color color = item == null ? Color.BLACK : ((ColorItem) item).getColor();
				XpsConnection.getInstance().createDrawingOnColor(item.getId(), timeInItem, color.getRed(),
						color.getGreen(), color.getBlue(), false);
				if(tag!=null) {
					return;
				}
			}
			if (item instanceof VideoItem) {
				XpsConnection.getInstance().createDrawingOnVideo(item.getId(), timeInItem,
						((VideoItem) item).getVideoFilePathOrURL(),
						((VideoItem) item).getTimeInVideo(timeInItem).toMillis(), false);
				if(tag!=null) {
					return;
				}
			}
			if (item instanceof ImageItem) {
				String imageFile = ((ImageItem) item).getImageFile();
				XpsConnection.getInstance().createDrawingOnImage(item.getId(), timeInItem, imageFile);
				if(tag!=null) {
					return;
				}
			}
			System.err.println(decode(-11557, 30291) + item.getClass());
			if(tag!=null) {
				return;
			}
		}
		if(item==null) {
			showInfoDialog();
			if(tag!=null) {
				return;
			}
		}
		Duration timeInItem = streamTime.minus(item.getStartTime());
		if(item instanceof ImageItem) {
			CoachFXConn.edit(tracksView.getScene().getWindow(), (ImageItem) item);
			if(tag!=null) {
				return;
			}
		}
		if(item instanceof VideoItem) {
			XpsConnection.getInstance().createDrawingOnVideo(item.getId(), timeInItem,
					((VideoItem) item).getVideoFilePathOrURL(),
					((VideoItem) item).getTimeInVideo(timeInItem).toMillis(), true);
			if(tag!=null) {
				return;
			}
		}
		showInfoDialog();
	}

	private void showInfoDialog() {
		skin.getSkinnable().getTimelineEditor().getPresentationBuilder()
				.getDialogPane()
				.showInformation(Messages.getString(decode(-11568, -16042)),
						Messages.getString(decode(-11561, 7756)));

	}

	public static void setTag(String aTag) {
		tag = aTag;
	}

	public static String getTag() {
		return tag;
	}

	private static String tag;
	private static final String[] encodedStrings = { "\u00bb\u0017(\u00b5\u0019S\u00b4+\u001d\u00bb\"\u00181\u0097h\u00a5z\u00df`\u00a4\u0011\u00df\u00cdP\u00c6\u00d8[", "\u00c6\u0083",
			"\u0000\u0095\u0081\u0010\u00b7\u0006~*i\u00f9\u0012\"\u0012\u000b\u00f1\u0005]U\u0004\u00c1\u0005?E\u0003h&4UY\u00fb!", "\u00cf\u001c\u0088\"",
			"<\u001b\u00f2\\&\u008f\u00ff\u0092&k\u00c7l\u0016Y\u0085\u000bz\u009cV\u0002\u00a1\u0097d)\u00f1bV\u0094\u0085_Bn<", "\u00bd\u0086\u0003r#",
			"y`\u00f9\u001b?\u00b9\u001f\u00b7N\u00a7\u00c6F\u00dbj1\u0003\u0011\u00197Z~[\u001f3f\u00fbV\u009c\u00c2u", "!#\u0086\u008c",
			"\\\u0087\u001f\u00d1\u009bl\u00cfuX5O\u00a1\u00b1\u001af\u008d\u00b6\u00d9(|D\u009b/\u00c4k\u009aZ\u0094\u0019\u0014\u00ee(h\u00e8",
			"\u00daL\u00eaK\u00da\u00b15\u00a7\u0006\u00bc\u00d68}\u00b9!\u0000m\u00b9\u008f \u0011\u00f0\u0010=nh=\u00fd\u0005C\u0017U\u001b\u00b3",
			"|\\\n\u00ad\u00d4\u00fa1\u00bb&~_\u00da\u00de\u00e0K\u008bX\u001eO\u0002\u001d", "\u001b\u00054\u00ad",
			"\u0005p\u00b1\"^/-\u009a.\u0016\u0089AI\u00a1\u00f3\r\u00ab\u007f;q\u0090p:\tw", "5\u00ed/?",
			"\u0096<W\u0000<\u0010\u0007Vf4z[gZP|#_dYj\u00d7\u0005\u00b7+\u001e\u00d8\u0093", "P!\u00e7\u00de",
			"\t/\u00c7m+i\u00cb\u00ac\u00c0p\u0097?)\u008b;\u008a\n9\u0001\u00ab\u0089\u0091\u00b5P", "N\u00c0\\M",
			"[5~\u00df\u00fe\u0098\u0010:t\u0094\u001a+%\u001f\u00f0 (b8", "<m>\u0019\u00a9\u00bcM\u001aj#(\u00b9H-",
			"\u0017,\u0098\u00fb{\np\u009d\u00c8K\u00fa\u00a9w~+\u008eW", "?\u001bP'", "48u\u0084\u0095\u00f5\u0095\u0080\u00e2m<Z",
			"\u00ef\u0091\b`\f\u0011\"\u001a* &\u0091X<\u0095), \u001d4\u00a1*\u0097\u0098^#\u00a7", "Ej.\u00c0\u00c7k",
			"i\u007f\u0015pbF\u008e\u009f\u0018\u008bC R\u0017\u0016\u0019zx,.V\u0007c\u00895s\u0094\u00ba\u0087,\u000eQ\u00fd", "w\u00f9\u00fa\u00a8",
			"\u0097TFf\u0089\u00a0\u00ad\u00aa\u00bcS\\><mo\u0007\u00f3pv\u0095\\.y:\u0099", "_\t1\u001e",
			"V\u00b369-\u00b2$\u00ba#\u007fQ&-m\u00ab`=\u00a4\\\u00d4S", "@N@$", "\u00ec\u0006\u00098*\u00e7\u00cd\u00ae#\u0082\u0097'\u0004\u00ea ",
			"%-u\u0019\u0087\u00b6\u0085'\u0010\u000fX\u0010,3\u00ca\u00b0D\n\u00a6[\u0099Z\u00e1T", "^~=\u00af",
			"\u0003Pw-\u000fx`\u00c5*\u00caWr\u008fn\u001e\u00efVyW\n\u007f\u00f2\u00ddO\u00fe.\u0011A", "7*t[",
			"\u00dbjb=\u00a3\u00cb/\u00dcdG\u00af\u00d6F\u00aa\u009fI\u001b\u00ca\u0011oJ\u0017[\u001b\u00e5t\u00cb\u000b", "\u0015\u0018\u0013\u001d",
			"\u0006I\u0090\f;M-\u001c\u00a3\u00b6=p\u00d4Vc\b\u0005\u00c8\u0018\nX\u0097k\u0096&d<", "\u008b\u00ab\"\u00c0",
			"0\u00cf\u000bvb\u00160\u00c6\u000e\u0084H/\u0018\u00e5\u0005de^\u0003\u001e\u00f9\u0003\u007f\u00c8\u00ba\u00e9\u00c9B\n\u007f", "=d$'",
			"l\u007f\u007f\u0093^g\u00b6\u00c8$$I\u00e4\u0011\u0082C\u0007\u0018C3s\u00b5:u\u00d0/\u00de\u000fu,", "\u0012.E~",
			"w\u0091\u0096%\u00d6-\u0083\u00ad\u0097\u0006F\u008c.,\u00a7@\u00c43H\u009c\u0097\u00aa6", "d_\u0018L",
			"\u008b6$zU\u008aD\u00cb@.\u00e9{\u00bcgq\u008eX\u00fa;\u0083Y\\ \u009d\u007fv", "<O.\u00a8",
			"-\u0003s\u00a8B\u0080\u00d9\u00ce#\u00eb\u001f\u00c6y\u00ca\u00be\n\u009d>Y\u00a9]\u00ca\u00986" };
	private static final String[] stringCache = new String[encodedStrings.length];

	static {
		setTag("");
		trackPseudoClass = PseudoClass.getPseudoClass(decode(-11521, 17337));
	}

	// Decodes the table entry picked by seed0 and caches the result.
	private static String decode(final int seed0, final int seed1) {
		final int index = ((seed0 ^ 0xFFFFD2F1) & 0xFF__FF);
		if (stringCache[index] == null) {
			final char[] cs = encodedStrings[index].toCharArray();
			final int xor0;
			switch (cs[0] & 0xFF) {
			case 0:
				xor0 = 0x10;
				break;
			case 1:
				xor0 = 0xB4;
				break;
			case 2:
				xor0 = 0x43;
				break;
			case 3:
				xor0 = 0x9B;
				break;
			case 4:
				xor0 = 0xAC;
				break;
			case 5:
				xor0 = 0x1E;
				break;
			case 6:
				xor0 = 0x45;
				break;
			case 7:
				xor0 = 0xB5;
				break;
			case 8:
				xor0 = 0x14;
				break;
			case 9:
				xor0 = 0x7A;
				break;
			case 10:
				xor0 = 0xB1;
				break;
			case 11:
				xor0 = 0x0A;
				break;
			case 12:
				xor0 = 0x05;
				break;
			case 13:
				xor0 = 0x6B;
				break;
			case 14:
				xor0 = 0xF4;
				break;
			case 15:
				xor0 = 0xB0;
				break;
			case 16:
				xor0 = 0xAA;
				break;
			case 17:
				xor0 = 0x0B;
				break;
			case 18:
				xor0 = 0xA7;
				break;
			case 19:
				xor0 = 0x16;
				break;
			case 20:
				xor0 = 0x32;
				break;
			case 21:
				xor0 = 0xED;
				break;
			case 22:
				xor0 = 0x03;
				break;
			case 23:
				xor0 = 0xA4;
				break;
			case 24:
				xor0 = 0x9D;
				break;
			case 25:
				xor0 = 0xD5;
				break;
			case 26:
				xor0 = 0x5F;
				break;
			case 27:
				xor0 = 0x12;
				break;
			case 28:
				xor0 = 0x4B;
				break;
			case 29:
				xor0 = 0xFA;
				break;
			case 30:
				xor0 = 0x40;
				break;
			case 31:
				xor0 = 0x9F;
				break;
			case 32:
				xor0 = 0xAD;
				break;
			case 33:
				xor0 = 0x66;
				break;
			case 34:
				xor0 = 0x04;
				break;
			case 35:
				xor0 = 0x96;
				break;
			case 36:
				xor0 = 0x26;
				break;
			case 37:
				xor0 = 0x70;
				break;
			case 38:
				xor0 = 0xC0;
				break;
			case 39:
				xor0 = 0x06;
				break;
			case 40:
				xor0 = 0x13;
				break;
			case 41:
				xor0 = 0xE7;
				break;
			case 42:
				xor0 = 0x5D;
				break;
			case 43:
				xor0 = 0xFC;
				break;
			case 44:
				xor0 = 0xB3;
				break;
			case 45:
				xor0 = 0xA0;
				break;
			case 46:
				xor0 = 0x79;
				break;
			case 47:
				xor0 = 0x8D;
				break;
			case 48:
				xor0 = 0x2B;
				break;
			case 49:
				xor0 = 0xDE;
				break;
			case 50:
				xor0 = 0x11;
				break;
			case 51:
				xor0 = 0xCC;
				break;
			case 52:
				xor0 = 0xD3;
				break;
			case 53:
				xor0 = 0xE1;
				break;
			case 54:
				xor0 = 0x90;
				break;
			case 55:
				xor0 = 0x17;
				break;
			case 56:
				xor0 = 0x0F;
				break;
			case 57:
				xor0 = 0xD0;
				break;
			case 58:
				xor0 = 0xC9;
				break;
			case 59:
				xor0 = 0x08;
				break;
			case 60:
				xor0 = 0x51;
				break;
			case 61:
				xor0 = 0x36;
				break;
			case 62:
				xor0 = 0x09;
				break;
			case 63:
				xor0 = 0x31;
				break;
			case 64:
				xor0 = 0x0E;
				break;
			case 65:
				xor0 = 0xD6;
				break;
			case 66:
				xor0 = 0x3D;
				break;
			case 67:
				xor0 = 0x58;
				break;
			case 68:
				xor0 = 0xF9;
				break;
			case 69:
				xor0 = 0x95;
				break;
			case 70:
				xor0 = 0x6A;
				break;
			case 71:
				xor0 = 0xA1;
				break;
			case 72:
				xor0 = 0xCF;
				break;
			case 73:
				xor0 = 0xA3;
				break;
			case 74:
				xor0 = 0xCB;
				break;
			case 75:
				xor0 = 0x5C;
				break;
			case 76:
				xor0 = 0xD8;
				break;
			case 77:
				xor0 = 0x92;
				break;
			case 78:
				xor0 = 0xFE;
				break;
			case 79:
				xor0 = 0x8B;
				break;
			case 80:
				xor0 = 0xAE;
				break;
			case 81:
				xor0 = 0x46;
				break;
			case 82:
				xor0 = 0x71;
				break;
			case 83:
				xor0 = 0x83;
				break;
			case 84:
				xor0 = 0x55;
				break;
			case 85:
				xor0 = 0xBA;
				break;
			case 86:
				xor0 = 0x9E;
				break;
			case 87:
				xor0 = 0x97;
				break;
			case 88:
				xor0 = 0xA2;
				break;
			case 89:
				xor0 = 0x34;
				break;
			case 90:
				xor0 = 0xBC;
				break;
			case 91:
				xor0 = 0x87;
				break;
			case 92:
				xor0 = 0x84;
				break;
			case 93:
				xor0 = 0x7E;
				break;
			case 94:
				xor0 = 0x7C;
				break;
			case 95:
				xor0 = 0xCA;
				break;
			case 96:
				xor0 = 0xF7;
				break;
			case 97:
				xor0 = 0x5E;
				break;
			case 98:
				xor0 = 0x94;
				break;
			case 99:
				xor0 = 0xF0;
				break;
			case 100:
				xor0 = 0x63;
				break;
			case 101:
				xor0 = 0x6D;
				break;
			case 102:
				xor0 = 0x8C;
				break;
			case 103:
				xor0 = 0xA8;
				break;
			case 104:
				xor0 = 0xE6;
				break;
			case 105:
				xor0 = 0xC5;
				break;
			case 106:
				xor0 = 0x76;
				break;
			case 107:
				xor0 = 0x6F;
				break;
			case 108:
				xor0 = 0x1A;
				break;
			case 109:
				xor0 = 0x86;
				break;
			case 110:
				xor0 = 0x89;
				break;
			case 111:
				xor0 = 0x91;
				break;
			case 112:
				xor0 = 0x5B;
				break;
			case 113:
				xor0 = 0x23;
				break;
			case 114:
				xor0 = 0xE9;
				break;
			case 115:
				xor0 = 0xBE;
				break;
			case 116:
				xor0 = 0x02;
				break;
			case 117:
				xor0 = 0x27;
				break;
			case 118:
				xor0 = 0xE0;
				break;
			case 119:
				xor0 = 0x42;
				break;
			case 120:
				xor0 = 0xA5;
				break;
			case 121:
				xor0 = 0x21;
				break;
			case 122:
				xor0 = 0x3C;
				break;
			case 123:
				xor0 = 0xC7;
				break;
			case 124:
				xor0 = 0xEF;
				break;
			case 125:
				xor0 = 0x2D;
				break;
			case 126:
				xor0 = 0xDB;
				break;
			case 127:
				xor0 = 0x68;
				break;
			case 128:
				xor0 = 0xC6;
				break;
			case 129:
				xor0 = 0x7D;
				break;
			case 130:
				xor0 = 0x80;
				break;
			case 131:
				xor0 = 0xD4;
				break;
			case 132:
				xor0 = 0x29;
				break;
			case 133:
				xor0 = 0x25;
				break;
			case 134:
				xor0 = 0x22;
				break;
			case 135:
				xor0 = 0x4E;
				break;
			case 136:
				xor0 = 0xE8;
				break;
			case 137:
				xor0 = 0xCE;
				break;
			case 138:
				xor0 = 0xC2;
				break;
			case 139:
				xor0 = 0xF2;
				break;
			case 140:
				xor0 = 0x07;
				break;
			case 141:
				xor0 = 0xDA;
				break;
			case 142:
				xor0 = 0x4D;
				break;
			case 143:
				xor0 = 0xE4;
				break;
			case 144:
				xor0 = 0x8E;
				break;
			case 145:
				xor0 = 0x9A;
				break;
			case 146:
				xor0 = 0xBD;
				break;
			case 147:
				xor0 = 0x59;
				break;
			case 148:
				xor0 = 0x61;
				break;
			case 149:
				xor0 = 0xFD;
				break;
			case 150:
				xor0 = 0xFB;
				break;
			case 151:
				xor0 = 0x6E;
				break;
			case 152:
				xor0 = 0x3A;
				break;
			case 153:
				xor0 = 0xCD;
				break;
			case 154:
				xor0 = 0xC4;
				break;
			case 155:
				xor0 = 0x50;
				break;
			case 156:
				xor0 = 0x67;
				break;
			case 157:
				xor0 = 0xE2;
				break;
			case 158:
				xor0 = 0xEB;
				break;
			case 159:
				xor0 = 0x73;
				break;
			case 160:
				xor0 = 0x15;
				break;
			case 161:
				xor0 = 0x2E;
				break;
			case 162:
				xor0 = 0x49;
				break;
			case 163:
				xor0 = 0x54;
				break;
			case 164:
				xor0 = 0x56;
				break;
			case 165:
				xor0 = 0x99;
				break;
			case 166:
				xor0 = 0x33;
				break;
			case 167:
				xor0 = 0xAF;
				break;
			case 168:
				xor0 = 0xAB;
				break;
			case 169:
				xor0 = 0x47;
				break;
			case 170:
				xor0 = 0xBF;
				break;
			case 171:
				xor0 = 0x3B;
				break;
			case 172:
				xor0 = 0x1F;
				break;
			case 173:
				xor0 = 0xEA;
				break;
			case 174:
				xor0 = 0x1B;
				break;
			case 175:
				xor0 = 0x3F;
				break;
			case 176:
				xor0 = 0x4F;
				break;
			case 177:
				xor0 = 0xC3;
				break;
			case 178:
				xor0 = 0xB2;
				break;
			case 179:
				xor0 = 0x69;
				break;
			case 180:
				xor0 = 0x41;
				break;
			case 181:
				xor0 = 0x75;
				break;
			case 182:
				xor0 = 0x35;
				break;
			case 183:
				xor0 = 0x1D;
				break;
			case 184:
				xor0 = 0x0D;
				break;
			case 185:
				xor0 = 0xF5;
				break;
			case 186:
				xor0 = 0x38;
				break;
			case 187:
				xor0 = 0x82;
				break;
			case 188:
				xor0 = 0xBB;
				break;
			case 189:
				xor0 = 0xF3;
				break;
			case 190:
				xor0 = 0x00;
				break;
			case 191:
				xor0 = 0xF1;
				break;
			case 192:
				xor0 = 0x44;
				break;
			case 193:
				xor0 = 0x8F;
				break;
			case 194:
				xor0 = 0x19;
				break;
			case 195:
				xor0 = 0xC1;
				break;
			case 196:
				xor0 = 0x28;
				break;
			case 197:
				xor0 = 0xC8;
				break;
			case 198:
				xor0 = 0x01;
				break;
			case 199:
				xor0 = 0xDD;
				break;
			case 200:
				xor0 = 0x2F;
				break;
			case 201:
				xor0 = 0x65;
				break;
			case 202:
				xor0 = 0x7F;
				break;
			case 203:
				xor0 = 0x39;
				break;
			case 204:
				xor0 = 0x78;
				break;
			case 205:
				xor0 = 0x52;
				break;
			case 206:
				xor0 = 0x62;
				break;
			case 207:
				xor0 = 0x30;
				break;
			case 208:
				xor0 = 0xD1;
				break;
			case 209:
				xor0 = 0xF8;
				break;
			case 210:
				xor0 = 0x74;
				break;
			case 211:
				xor0 = 0x64;
				break;
			case 212:
				xor0 = 0x0C;
				break;
			case 213:
				xor0 = 0x60;
				break;
			case 214:
				xor0 = 0xDC;
				break;
			case 215:
				xor0 = 0xD2;
				break;
			case 216:
				xor0 = 0x4C;
				break;
			case 217:
				xor0 = 0x18;
				break;
			case 218:
				xor0 = 0x8A;
				break;
			case 219:
				xor0 = 0xE3;
				break;
			case 220:
				xor0 = 0xB9;
				break;
			case 221:
				xor0 = 0xB6;
				break;
			case 222:
				xor0 = 0x4A;
				break;
			case 223:
				xor0 = 0x48;
				break;
			case 224:
				xor0 = 0xDF;
				break;
			case 225:
				xor0 = 0x9C;
				break;
			case 226:
				xor0 = 0xB7;
				break;
			case 227:
				xor0 = 0x2C;
				break;
			case 228:
				xor0 = 0x57;
				break;
			case 229:
				xor0 = 0x6C;
				break;
			case 230:
				xor0 = 0x98;
				break;
			case 231:
				xor0 = 0xF6;
				break;
			case 232:
				xor0 = 0x7B;
				break;
			case 233:
				xor0 = 0x24;
				break;
			case 234:
				xor0 = 0x1C;
				break;
			case 235:
				xor0 = 0x3E;
				break;
			case 236:
				xor0 = 0x81;
				break;
			case 237:
				xor0 = 0xEE;
				break;
			case 238:
				xor0 = 0xD9;
				break;
			case 239:
				xor0 = 0xFF;
				break;
			case 240:
				xor0 = 0x88;
				break;
			case 241:
				xor0 = 0xEC;
				break;
			case 242:
				xor0 = 0x93;
				break;
			case 243:
				xor0 = 0xB8;
				break;
			case 244:
				xor0 = 0x72;
				break;
			case 245:
				xor0 = 0xA6;
				break;
			case 246:
				xor0 = 0xE5;
				break;
			case 247:
				xor0 = 0x2A;
				break;
			case 248:
				xor0 = 0x53;
				break;
			case 249:
				xor0 = 0x5A;
				break;
			case 250:
				xor0 = 0xA9;
				break;
			case 251:
				xor0 = 0x77;
				break;
			case 252:
				xor0 = 0x37;
				break;
			case 253:
				xor0 = 0x85;
				break;
			case 254:
				xor0 = 0x20;
				break;
			default:
				xor0 = 0xD7;
				break;
			}
			final int xor1 = xor0;
			int prng = (seed1 & 0xFF) - xor1;
			if (prng < 0) {
				prng = 0x100 + prng;
			}
			int char1 = (((seed1 & 0xFF__FF) >>> 8)) - xor1;
			if (char1 < 0) {
				char1 = 0x100 + char1;
			}
			for (int i = 0; i < cs.length; ++i) {
				if (((i) % (2)) == 0) {
					cs[i] ^= prng;
					prng = (((prng >>> 3) | (prng << 5)) ^ cs[i]) & 0xFF;
				} else {
					cs[i] ^= char1;
					char1 = (((char1 >>> 3) | (char1 << 5)) ^ cs[i]) & 0xFF;
				}
			}
			stringCache[index] = new String(cs).intern();
		}
		return stringCache[index];
	}
}
