/*
 * Builds the JavaFX drawing editor as a grid pane. The grid lays out tool bars, a timeline slider,
 * a graphic list and a central GraphicsArea, and holds the shared state these parts read through
 * properties: tool, mode, selected graphic, template graphic, image and presets. Edits go through
 * execute, which runs Command objects and keeps capped undo and redo stacks; registered properties
 * feed PropertyCommands into the same path unless ignorePropertyChanges is set. Export seeks the
 * EditorTimeline frame by frame on the FX thread, snapshots frames that changed, writes them on a
 * daemon executor, and hard-links unchanged frames once a watcher thread sees all work done.
 * Resource paths, property names and file names come from decodeString, which needs the static
 * initializer to have filled its tables first, and a process-wide static flag read at the start of
 * many methods picks between alternative branches.
 */
package com.renrerex.drawfx;

import com.dlsc.gemsfx.DialogPane;
import com.dalnodor.webapi.WebAPI;
import com.renrerex.drawfx.command.Command;
import com.renrerex.drawfx.command.PropertyCommand;
import com.renrerex.drawfx.graphics.BeamGraphic;
import com.renrerex.drawfx.graphics.CurvedLineGraphic;
import com.renrerex.drawfx.graphics.DragHandle;
import com.renrerex.drawfx.graphics.EditorTimeline;
import com.renrerex.drawfx.graphics.Graphic;
import com.renrerex.drawfx.graphics.LineGraphic;
import com.renrerex.drawfx.graphics.LinkedCirclesGraphic;
import com.renrerex.drawfx.graphics.OvalGraphic;
import com.renrerex.drawfx.graphics.PenLineGraphic;
import com.renrerex.drawfx.graphics.PolygonGraphic;
import com.renrerex.drawfx.graphics.RectangleGraphic;
import com.renrerex.drawfx.graphics.TextGraphic;
import com.renrerex.drawfx.model.Model;
import com.renrerex.drawfx.model.Preset;
import com.renrerex.drawfx.model.UserPreferences;
import com.renrerex.drawfx.toolbars.SettingsToolBarPane;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.WeakInvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.MapProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyIntegerWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleMapProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.css.PseudoClass;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.EventHandler;
import javafx.geometry.Rectangle2D;
import javafx.geometry.Side;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.FileChooser;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

import javax.imageio.ImageIO;
import javax.swing.filechooser.FileSystemView;

import org.apache.commons.lang3.SystemUtils;

/**
 * A pane for drawing animated graphics on top of an image.
 */
public class Editor
		extends GridPane
{
	/**
	 * Fonts offered for text graphics. The static initializer fills this list with a subset of the
	 * fonts it loads from the classpath.
	 */
	public static final ObservableList<Font> availableFonts;
	
	public static final int           DEFAULT_FONT_SIZE           = 18;
	/**
	 * Upper bound on undo entries. Once the stack reaches 30 entries after a push, execute drops
	 * the oldest one, so it holds 29 when execute returns.
	 */
	private static final int          MAX_COMMAND_STACK_SIZE      = 30;
	/**
	 * CSS pseudo class switched on for the editor while it is in PLAYER mode. It stays null when
	 * the name returned by decodeString is empty.
	 */
	private static final PseudoClass  PLAYER_PSEUDO_CLASS;
	private final        EditorTimeline editorTimeline;
	final                GraphicsArea   graphicsArea;
	/**
	 * Overlay used for confirmations and error messages. It is added to the grid after every other
	 * child, so it is drawn above them.
	 */
	final                DialogPane     dialogPane                  = new DialogPane();
	/**
	 * Strong reference to the duration listener. Graphics receive only the weak wrapper below, so
	 * they do not keep the editor reachable, while this field keeps the listener alive for as long
	 * as the editor exists.
	 */
	private final        InvalidationListener updateMinimumDurationListener = observable -> updateMinimumDurationInSeconds();
	private final WeakInvalidationListener weakUpdateMinimumDurationListener          = new WeakInvalidationListener(
			updateMinimumDurationListener);
	private final        boolean          standalone;
	/**
	 * Kept in a field because sceneProperty receives only a weak wrapper of it. Without this
	 * strong reference the listener could be garbage-collected and would then stop running.
	 */
	private final        InvalidationListener        hardSceneInvalidationListener;
	/**
	 * Handler built in the constructor from the shortcut and single-key combinations. It is
	 * package-visible so other classes of the package can register it on a scene.
	 */
	final                EventHandler     hardSceneEventHandlerForSomeShortcuts;
	/**
	 * Handler built in the constructor from the plain and Shift arrow combinations used to nudge
	 * the selected graphic.
	 */
	final                EventHandler     hardSceneEventHandlerForArrows;
	/**
	 * Preset chosen per tool, held in an observable hash map that starts out empty.
	 */
	private final        MapProperty<Tool, Preset> selectedPreset     =
			new SimpleMapProperty<>(this, decodeString(4962, -21157), FXCollections.observableHashMap());
	/**
	 * Window size saved when the mode switches to PLAYER and restored when it switches back. Both
	 * values are 100 until the first switch.
	 */
	private              double                    lastWidth          = 100;
	private              double                    lastHeight         = 100;
	private final        ObjectProperty<Mode>      mode               =
			new SimpleObjectProperty<>(this, decodeString(4928, -18652), Mode.EDITOR);
	/**
	 * Starts at MIN_DURATION_IN_SECONDS. Only updateMinimumDurationInSeconds writes it, raising it
	 * to cover the latest end time among the graphics.
	 */
	private final        ReadOnlyIntegerWrapper    usedDurationInSeconds = new ReadOnlyIntegerWrapper(this,
			decodeString(4879, 18704), EditorTimeline.MIN_DURATION_IN_SECONDS);
	private final        ObservableList<Graphic>   graphics           = FXCollections.observableArrayList();
	private final        ObservableList<GraphicsArea.ClipPath>  clips = FXCollections.observableArrayList();
	/**
	 * Newest command on top. Stack extends Vector, so remove(0) in execute discards the oldest
	 * entry.
	 */
	private final        Stack<Command>            undoCommandStack   = new Stack<>();
	private final        Stack<Command>            redoCommandStack   = new Stack<>();
	/**
	 * Name of the command that undo would revert, or null when there is nothing to undo.
	 */
	private final        StringProperty            undoableCommandName =
			new SimpleStringProperty();
	private final        StringProperty            redoableCommandName =
			new SimpleStringProperty();
	/**
	 * While true, the listeners added by registerPropertyForUndoRedo record nothing. It is set
	 * during undo, redo, preset execution and while the tool listener builds a template graphic.
	 */
	private              boolean                   ignorePropertyChanges;
	/**
	 * Maps each registered property to its listener, so unregistering can remove the exact same
	 * instance. Weak keys let an entry disappear once its property is no longer referenced
	 * anywhere else.
	 */
	private              Map<Property<?>, ChangeListener<?>> listeners = new WeakHashMap<>();
	private final        ObjectProperty<Tool> tool               =
			new SimpleObjectProperty<>(this, decodeString(4969, -16735), Tool.MOVE);
	private final        ObjectProperty<ClipType>    clipType         =
			new SimpleObjectProperty<>(this, decodeString(4870, 14544),
			ClipType.AUTOMATIC);
	private final        ObjectProperty<Image>       image            =
			new SimpleObjectProperty<>(this, decodeString(4986, -20094));
	/**
	 * Template graphic for the current creating tool. The tool listener replaces it on each tool
	 * change and sets it to null for tools that fall to the default case.
	 */
	private final        ObjectProperty<Graphic>     newGraphic       =
			new SimpleObjectProperty<>(this, decodeString(4989, -10418));
	private final        ObjectProperty<Graphic>     selectedGraphic  =
			new SimpleObjectProperty<>(this, decodeString(4937, -2797));
	private final        ObjectProperty<DragHandle>  selectedDragHandle =
			new SimpleObjectProperty<>(this, decodeString(4982, -31513));
	private final ObjectProperty<UserPreferences> userPreferences =
			new SimpleObjectProperty<>(this, decodeString(4974, 7275), new UserPreferences());
	private              FileChooser                 imageFileChooser;
	/**
	 * Menu items for the action menu button; the constructor binds them one way into the button's
	 * items.
	 */
	private final        ListProperty<MenuItem> actions =
			new SimpleListProperty<>(this, decodeString(4975, -30146), FXCollections.observableArrayList());
	/**
	 * Defaults to a no-op rather than null, so the close button is visible from the start; setting
	 * null hides it.
	 */
	private final ObjectProperty<Runnable> onClose          =
			new SimpleObjectProperty<>(this, decodeString(4953, 25121), () -> {});
	private              FileChooser                 imageExportFileChooser;
	private              FileChooser                 dataFileChooser;
	/**
	 * Holds the export start time in epoch millis. The watcher thread replaces it with the elapsed
	 * millis once the export is complete.
	 */
	private              long                        totalTime;
	
	/**
	 * Cached pool that writes image files. It is typed as ThreadPoolExecutor so export can compare
	 * getTaskCount with getCompletedTaskCount to limit pending writes and to detect when all
	 * writes are done.
	 */
	private static final ThreadPoolExecutor EXECUTOR;
	
	static
	{
		// Splits data into chunks and XORs each character with the section key combined with a
		// mask that cycles every seven positions. It interns each result into a 76-slot table that
		// becomes encodedStrings.
		String[] strings = new String[76];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		// Clears the process-wide flag that the isActive branches across the class test.
		setActive(false);
		int chunkLength = 10;
		int position = -1;
		int sectionKey = 1;
		// The data holds length-prefixed chunks; the second section uses another section key.
		while (dataLength > 0)
		{
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do
			{
				int mask;
				switch (index % 7)
				{
					case 0:
						mask = 47;
						break;
					case 1:
						mask = 28;
						break;
					case 2:
						mask = 13;
						break;
					case 3:
						mask = 100;
						break;
					case 4:
						mask = 14;
						break;
					case 5:
						mask = 82;
						break;
					default:
						mask = 88;
						break;
				}
				// Each character is XORed with the section key combined with the mask chosen by
				// its index within the chunk.
				chars[index] = (char) (chars[index] ^ (sectionKey ^ mask));
				index++;
			}
			while (index < chars.length);
			strings[count++] = new String(chars).intern();
			position += chunkLength;
			// While data remains, the character at the current position is read as the length of
			// the next chunk.
			if (position < dataLength)
			{
				chunkLength = data.charAt(position);
				continue;
			}
			// After the first section ends, the loop switches to a second section with its own key
			// and starting chunk length. The end of that second section leaves the loop.
			if (sectionKey != 1)
			{
				break;
			}
			data = "";
			dataLength = data.length();
			chunkLength = 31;
			position = -1;
			sectionKey = 38;
		}
		encodedStrings = strings;
		// Cache parallel to encodedStrings, filled lazily by decodeString. It must exist before
		// the first decodeString call below.
		decodedStrings = new String[76];
		SETTINGS_FILE = decodeString(4869, 27695);
		
		availableFonts = FXCollections.observableArrayList();
		// Font.loadFont registers each font with JavaFX so it can be used by family name. Only the
		// fonts wrapped in availableFonts.add are offered in the list; the others are registered
		// only.
		availableFonts.add(Font.loadFont(Editor.class.getResourceAsStream(decodeString(4973, 29542)), DEFAULT_FONT_SIZE));
		Font.loadFont(Editor.class.getResourceAsStream(decodeString(4984, 5338)), DEFAULT_FONT_SIZE);
		Font.loadFont(Editor.class.getResourceAsStream(decodeString(4963, 9792)), DEFAULT_FONT_SIZE);
		Font.loadFont(Editor.class.getResourceAsStream(decodeString(4934, 4441)), DEFAULT_FONT_SIZE);
		availableFonts.add(Font.loadFont(Editor.class.getResourceAsStream(decodeString(4932, 6984)), DEFAULT_FONT_SIZE));
		Font.loadFont(Editor.class.getResourceAsStream(decodeString(4865, 2339)), DEFAULT_FONT_SIZE);
		Font.loadFont(Editor.class.getResourceAsStream(decodeString(4871, 7242)), DEFAULT_FONT_SIZE);
		Font.loadFont(Editor.class.getResourceAsStream(decodeString(4956, -25268)), DEFAULT_FONT_SIZE);
		availableFonts.add(Font.loadFont(Editor.class.getResourceAsStream(decodeString(4877, -16787)), DEFAULT_FONT_SIZE));
		Font.loadFont(Editor.class.getResourceAsStream(decodeString(4991, 10390)), DEFAULT_FONT_SIZE);
		Font.loadFont(Editor.class.getResourceAsStream(decodeString(4981, -29127)), DEFAULT_FONT_SIZE);
		Font.loadFont(Editor.class.getResourceAsStream(decodeString(4972, 25373)), DEFAULT_FONT_SIZE);
		availableFonts.add(Font.loadFont(Editor.class.getResourceAsStream(decodeString(4946, -26017)), DEFAULT_FONT_SIZE));
		availableFonts.add(Font.loadFont(Editor.class.getResourceAsStream(decodeString(4961, 23989)), DEFAULT_FONT_SIZE));
		Font.loadFont(Editor.class.getResourceAsStream(decodeString(4964, -28756)), DEFAULT_FONT_SIZE);
		availableFonts.add(Font.loadFont(Editor.class.getResourceAsStream(decodeString(4936, -3060)), DEFAULT_FONT_SIZE));
		Font.loadFont(Editor.class.getResourceAsStream(decodeString(4933, 14796)), DEFAULT_FONT_SIZE);
		
		String playerPseudoClass = decodeString(4867, 20234);
		// An empty name leaves the pseudo class null instead of creating one.
		PLAYER_PSEUDO_CLASS = playerPseudoClass.isEmpty() ? null : PseudoClass.getPseudoClass(playerPseudoClass);
		
		// Worker threads are daemons, so pending image writes do not keep the JVM running after
		// the last non-daemon thread ends.
		EXECUTOR = (ThreadPoolExecutor) Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable);
			thread.setDaemon(true);
			thread.setName(decodeString(4878, -27478));
			return thread;
		});
	}
	
	/**
	 * Frame time of the last snapshot taken during export. Export sets it to null so that the
	 * first frame is always captured.
	 */
	private Duration lastTime;
	/**
	 * Frame number whose file holds the most recent snapshot. Unchanged frames that follow are
	 * hard-linked to this file.
	 */
	private int    lastCounter = 1;
	/**
	 * Frame rate used by export. The default of 25 gives a 40 ms step between frames through
	 * getStepRate.
	 */
	private final DoubleProperty framesPerSecond =
			new SimpleDoubleProperty(this, decodeString(4977, -29259), 25.0);
	
	public Editor()
	{
		// An embedded editor neither reads nor writes the local preferences file.
		this(false);
	}
	
	public Editor(boolean standalone)
	{
		// Captures the static flag before construction. At the end of the constructor this value
		// decides whether the flag in Command is toggled.
		boolean activeOnCreate = isActive();
		this.standalone = standalone;
		getStyleClass().add(decodeString(4983, 31351));
		// Each stylesheet must exist on the classpath next to Editor. A missing one makes
		// getResource return null, and toExternalForm then throws.
		getStylesheets().add(Editor.class.getResource(decodeString(4935, -19393)).toExternalForm());
		getStylesheets().add(Editor.class.getResource(decodeString(4866, -11223)).toExternalForm());
		
		// Two more stylesheets are added only on Windows.
		if (SystemUtils.IS_OS_WINDOWS)
		{
			getStylesheets().add(Editor.class.getResource(decodeString(4987, -28361)).toExternalForm());
			getStylesheets().add(Editor.class.getResource(decodeString(4876, 14903)).toExternalForm());
		}
		
		if (standalone)
		{
			// Preferences are read before the timeline, the graphics area and the tool bars are
			// created.
			loadUserPreferencesFromLocalFile();
		}
		
		setMaxHeight(Double.MAX_VALUE);
		setMaxWidth(Double.MAX_VALUE);
		
		editorTimeline = new EditorTimeline(this);
		graphicsArea = new GraphicsArea(this);
		
		dialogPane.setShowCloseButton(false);
		dialogPane.setConverter(new ButtonTypeConverter(this));
		
		TimelineSliderBox timelineSliderBox = new TimelineSliderBox(this);
		
		GraphicListView graphicListView = new GraphicListView(this);
		// Keeps the list view's items and the editor's graphics in step in both directions, so
		// additions and removals on either side show on the other.
		Bindings.bindContentBidirectional(graphicListView.getGraphics(), getGraphics());
		VBox.setVgrow(graphicListView, Priority.ALWAYS);
		
		MenuButton actionMenuButton = new MenuButton(Messages.get(decodeString(4980, 8937)));
		// When the editor runs in a browser, the menu pops up above the button instead of below
		// it.
		if (WebAPI.isBrowser())
		{
			actionMenuButton.setPopupSide(Side.TOP);
		}
		actionMenuButton.setFocusTraversable(false);
		actionMenuButton.getStyleClass()
				.addAll(decodeString(4940, 7676), decodeString(4990, -923));
		
		// The button is hidden and takes no layout space while there are no actions.
		actionMenuButton.visibleProperty().bind(Bindings.isNotEmpty(actionMenuButton.getItems()));
		actionMenuButton.managedProperty().bind(Bindings.isNotEmpty(actionMenuButton.getItems()));
		
		// One-way content binding: changes to the actions list are copied into the menu items, but
		// changes to the menu items are not copied back.
		Bindings.bindContent(actionMenuButton.getItems(), getActions());
		
		Button buttonClose = new Button(Messages.get(decodeString(4988, -2137)));
		buttonClose.setFocusTraversable(false);
		buttonClose.getStyleClass().addAll(decodeString(4957, 3179), decodeString(4968, -26199));
		// onClose is read at click time, so a later setOnClose takes effect without rebinding the
		// button.
		buttonClose.setOnAction(event -> getOnClose().run());
		
		buttonClose.visibleProperty().bind(onCloseProperty().isNotNull());
		buttonClose.managedProperty().bind(onCloseProperty().isNotNull());
		
		HBox hBox = new HBox(actionMenuButton, buttonClose);
		hBox.getStyleClass().add(decodeString(4985, -27922));
		VBox vBar = new VBox(graphicListView, hBox);
		vBar.getStyleClass().add(decodeString(4966, 24743));
		
		SettingsToolBarPane settingsToolBarPane = new SettingsToolBarPane(this);
		// Picks the graphic that the settings bar edits. It is the selected graphic when the tool
		// creates nothing or when the selection matches the tool, and the template graphic
		// otherwise. The binding is recomputed whenever newGraphic, selectedGraphic or the tool
		// changes.
		settingsToolBarPane.graphicProperty().bind(Bindings.createObjectBinding(() -> {
			                                                                       Tool     tool     = getTool();
			                                                                       Graphic graphic = getSelectedGraphic();
			                                                                       // A null tool also falls back to the selected
			                                                                       // graphic.
			                                                                       if (tool == null || !tool.isCreatesObject())
			                                                                       {
				                                                                       return graphic;
			                                                                       }
			                                                                       if (tool.matches(graphic))
			                                                                       {
				                                                                       return graphic;
			                                                                       }
			                                                                       return getNewGraphic();
		                                                                       }, newGraphic, selectedGraphic, toolProperty()
		));
		
		EditorToolBar editorToolBarPane = new EditorToolBar(this);
		
		// Zero preferred and minimum sizes let the grid shrink the drawing area freely instead of
		// sizing the grid around the image.
		StackPane center = new StackPane(graphicsArea);
		center.setPrefSize(0, 0);
		center.setMinSize(0, 0);
		center.getStyleClass().add(decodeString(4976, 26590));
		
		// The left column takes all extra width, while the right column with the list and the
		// slider keeps its preferred width.
		ColumnConstraints columnConstraintsLeft  = new ColumnConstraints();
		ColumnConstraints columnConstraintsRight = new ColumnConstraints();
		columnConstraintsLeft.setHgrow(Priority.ALWAYS);
		columnConstraintsRight.setHgrow(Priority.NEVER);
		columnConstraintsLeft.setFillWidth(true);
		columnConstraintsRight.setFillWidth(true);
		getColumnConstraints().setAll(columnConstraintsLeft, columnConstraintsRight);
		
		// Only the third row grows vertically, so the drawing area and the graphic list absorb any
		// extra height.
		RowConstraints rowConstraintsTop    = new RowConstraints();
		RowConstraints rowConstraintsMiddle = new RowConstraints();
		RowConstraints rowConstraintsBottom = new RowConstraints();
		RowConstraints rowConstraintsButton = new RowConstraints();
		rowConstraintsTop.setVgrow(Priority.NEVER);
		rowConstraintsMiddle.setVgrow(Priority.NEVER);
		rowConstraintsBottom.setVgrow(Priority.ALWAYS);
		rowConstraintsButton.setVgrow(Priority.NEVER);
		rowConstraintsTop.setFillHeight(true);
		rowConstraintsMiddle.setFillHeight(true);
		rowConstraintsBottom.setFillHeight(true);
		rowConstraintsButton.setFillHeight(true);
		getRowConstraints().setAll(rowConstraintsTop, rowConstraintsMiddle, rowConstraintsBottom, rowConstraintsButton);
		
		// Row 0 holds the editor tool bar across both columns and row 1 holds the settings bar and
		// the timeline slider. The drawing area spans rows 2 and 3 on the left, with the list and
		// the button box on the right; the dialog pane covers the whole grid.
		add(editorToolBarPane, 0, 0);
		add(settingsToolBarPane, 0, 1);
		add(timelineSliderBox, 1, 1);
		add(center, 0, 2);
		add(graphicListView, 1, 2);
		add(hBox, 1, 3);
		// Added last so that, in GridPane child order, it lies above every other child.
		add(dialogPane, 0, 0);
		
		setColumnSpan(dialogPane, 2);
		setRowSpan(dialogPane, 4);
		setColumnSpan(editorToolBarPane, 2);
		setRowSpan(center, 2);
		
		// In PLAYER mode all tool panes are hidden. Because managed follows visible, the drawing
		// area then takes over their space.
		editorToolBarPane.visibleProperty().bind(modeProperty().isEqualTo(Mode.EDITOR));
		
		settingsToolBarPane.visibleProperty().bind(modeProperty().isEqualTo(Mode.EDITOR));
		timelineSliderBox.visibleProperty().bind(modeProperty().isEqualTo(Mode.EDITOR));
		graphicListView.visibleProperty().bind(modeProperty().isEqualTo(Mode.EDITOR));
		hBox.visibleProperty().bind(modeProperty().isEqualTo(Mode.EDITOR));
		
		editorToolBarPane.managedProperty().bind(editorToolBarPane.visibleProperty());
		settingsToolBarPane.managedProperty().bind(settingsToolBarPane.visibleProperty());
		timelineSliderBox.managedProperty().bind(timelineSliderBox.visibleProperty());
		graphicListView.managedProperty().bind(graphicListView.visibleProperty());
		hBox.managedProperty().bind(hBox.visibleProperty());
		
		// SHORTCUT_DOWN resolves to the platform's shortcut modifier, so these combinations work
		// with either Ctrl or Cmd.
		KeyCodeCombination shortcutMCombo  = new KeyCodeCombination(KeyCode.M, KeyCombination.SHORTCUT_DOWN);
		KeyCodeCombination spaceCombo      = new KeyCodeCombination(KeyCode.SPACE);
		KeyCodeCombination undoCombo       = new KeyCodeCombination(KeyCode.Z, KeyCombination.SHORTCUT_DOWN);
		KeyCodeCombination redoCombo       = new KeyCodeCombination(KeyCode.Z, KeyCombination.SHORTCUT_DOWN,
				KeyCombination.SHIFT_DOWN
		);
		KeyCodeCombination deselectKey = new KeyCodeCombination(KeyCode.ESCAPE);
		KeyCodeCombination eraseAltKey = new KeyCodeCombination(KeyCode.BACK_SPACE);
		KeyCodeCombination eraseKey = new KeyCodeCombination(KeyCode.DELETE);
		KeyCodeCombination shortcutDCombo  = new KeyCodeCombination(KeyCode.D, KeyCombination.SHORTCUT_DOWN);
		KeyCodeCombination moveToolKey = new KeyCodeCombination(KeyCode.V);
		KeyCodeCombination clipToolKey = new KeyCodeCombination(KeyCode.X);
		KeyCodeCombination beamToolKey = new KeyCodeCombination(KeyCode.S);
		KeyCodeCombination textToolKey = new KeyCodeCombination(KeyCode.T);
		KeyCodeCombination lineToolKey = new KeyCodeCombination(KeyCode.L);
		KeyCodeCombination curvedLineToolKey = new KeyCodeCombination(KeyCode.C);
		KeyCodeCombination penLineToolKey = new KeyCodeCombination(KeyCode.P);
		KeyCodeCombination linkedCirclesToolKey = new KeyCodeCombination(KeyCode.N);
		KeyCodeCombination rectangleToolKey = new KeyCodeCombination(KeyCode.R);
		KeyCodeCombination ovalToolKey = new KeyCodeCombination(KeyCode.O);
		KeyCodeCombination polygonToolKey = new KeyCodeCombination(KeyCode.G);
		KeyCodeCombination eraserToolKey = new KeyCodeCombination(KeyCode.E);
		// The digits 1 to 5 are passed to the handler as the five preset keys.
		KeyCodeCombination preset1         = new KeyCodeCombination(KeyCode.DIGIT1);
		KeyCodeCombination preset2         = new KeyCodeCombination(KeyCode.DIGIT2);
		KeyCodeCombination preset3         = new KeyCodeCombination(KeyCode.DIGIT3);
		KeyCodeCombination preset4         = new KeyCodeCombination(KeyCode.DIGIT4);
		KeyCodeCombination preset5         = new KeyCodeCombination(KeyCode.DIGIT5);
		// Seeking uses Shortcut together with the arrow keys, which keeps it apart from the plain
		// arrows used for nudging below.
		KeyCodeCombination seekForwardKey = new KeyCodeCombination(KeyCode.RIGHT, KeyCombination.SHORTCUT_DOWN);
		KeyCodeCombination seekBackwardKey =
				new KeyCodeCombination(KeyCode.LEFT, KeyCombination.SHORTCUT_DOWN);
		
		hardSceneEventHandlerForSomeShortcuts =
				new ShortcutKeyHandler(this, spaceCombo, shortcutMCombo, undoCombo, redoCombo,
						eraseKey, eraseAltKey,
						shortcutDCombo, moveToolKey, clipToolKey, beamToolKey,
						textToolKey, lineToolKey, curvedLineToolKey,
						penLineToolKey, linkedCirclesToolKey, rectangleToolKey,
						ovalToolKey, polygonToolKey, eraserToolKey, preset1,
						preset2, preset3, preset4, preset5,
						seekForwardKey, seekBackwardKey, deselectKey
				);
		
		// Plain arrows nudge the selected graphic, and the same arrows with Shift make the larger
		// jumps; both sets go to their own handler.
		KeyCodeCombination moveUpKey                = new KeyCodeCombination(KeyCode.UP);
		KeyCodeCombination moveDownKey              = new KeyCodeCombination(KeyCode.DOWN);
		KeyCodeCombination moveLeftKey              = new KeyCodeCombination(KeyCode.LEFT);
		KeyCodeCombination moveRightKey             = new KeyCodeCombination(KeyCode.RIGHT);
		KeyCodeCombination moveBigJumpUpKey         = new KeyCodeCombination(KeyCode.UP, KeyCombination.SHIFT_DOWN);
		KeyCodeCombination moveBigJumpDownKey       = new KeyCodeCombination(KeyCode.DOWN, KeyCombination.SHIFT_DOWN);
		KeyCodeCombination moveBigJumpLeftKey       = new KeyCodeCombination(KeyCode.LEFT, KeyCombination.SHIFT_DOWN);
		KeyCodeCombination moveBigJumpRightKey      = new KeyCodeCombination(KeyCode.RIGHT, KeyCombination.SHIFT_DOWN);
		hardSceneEventHandlerForArrows = new KeyNudgeHandler(this, moveUpKey, moveDownKey, moveLeftKey, moveRightKey,
				moveBigJumpUpKey, moveBigJumpDownKey, moveBigJumpLeftKey,
				moveBigJumpRightKey
		);
		
		hardSceneInvalidationListener = new SceneAttachListener(this);
		
		sceneProperty().addListener(new WeakInvalidationListener(hardSceneInvalidationListener));
		
		// Switching to PLAYER resets the tool to MOVE. That change runs the tool listener, which
		// stops playback and clears the template graphic.
		modeProperty().addListener(observable -> {
			                           if (getMode().equals(Mode.PLAYER))
			                           {
				                           setTool(Tool.MOVE);
			                           }
		                           }
		);
		
		setTool(Tool.MOVE);
		
		// Keeps each graphic's own selected flag in line with the single selection property,
		// clearing the old graphic before marking the new one.
		selectedGraphicProperty().addListener((observable, oldValue, newValue) -> {
			if (oldValue != null)
			{
				oldValue.setSelected(false);
			}
			if (newValue != null)
			{
				newValue.setSelected(true);
			}
		});
		
		// Each added graphic is wired to the timeline's animation status and to the duration
		// listener, and each removed one is unwired. The used duration is recomputed after every
		// change.
		getGraphics().addListener((ListChangeListener<Graphic>) c -> {
			boolean active = isActive();
			
			while (c.next())
			{
				if (c.wasAdded())
				{
					c.getAddedSubList().forEach(graphic -> {
						// Binding ties each graphic's status to the timeline, so it cannot be set
						// directly while the graphic is in the list; unbinding on removal releases
						// it.
						graphic.animationStatusProperty().bind(getEditorTimeline().animationStatusProperty());
						graphic.timeProperty().addListener(weakUpdateMinimumDurationListener);
						graphic.showingDurationProperty().addListener(weakUpdateMinimumDurationListener);
					});
					updateMinimumDurationInSeconds();
					if (!active)
					{
						continue;
					}
				}
				
				if (c.wasRemoved())
				{
					c.getRemoved().forEach(graphic -> {
						graphic.animationStatusProperty().unbind();
						graphic.timeProperty().removeListener(weakUpdateMinimumDurationListener);
						graphic.showingDurationProperty().removeListener(weakUpdateMinimumDurationListener);
					});
					updateMinimumDurationInSeconds();
					if (active)
					{
						break;
					}
				}
			}
		});
		
		// On each tool change, playback is stopped and the time reset to zero. The selection is
		// kept only for MOVE, and a fresh template graphic is built for tools that create shapes.
		toolProperty().addListener(observable -> {
			boolean active = isActive();
			stop();
			if (!getTool().equals(Tool.MOVE))
			{
				setSelectedGraphic(null);
			}
			
			try
			{
				// Property changes made while the template is constructed are not recorded as
				// undoable commands.
				ignorePropertyChanges = true;
				// While the active flag is set, each case falls through to the next one.
				switch (getTool())
				{
					case BEAM:
						setNewGraphic(new BeamGraphic(this));
						if (!active)
						{
							break;
						}
					case TEXT:
						setNewGraphic(new TextGraphic(this));
						if (!active)
						{
							break;
						}
					case LINE:
						setNewGraphic(new LineGraphic(this));
						if (!active)
						{
							break;
						}
					case CURVED_LINE:
						setNewGraphic(new CurvedLineGraphic(this));
						if (!active)
						{
							break;
						}
					case PEN_LINE:
						setNewGraphic(new PenLineGraphic(this));
						if (!active)
						{
							break;
						}
					case LINKED_CIRCLES:
						setNewGraphic(new LinkedCirclesGraphic(this));
						if (!active)
						{
							break;
						}
					case RECTANGLE:
						setNewGraphic(new RectangleGraphic(this));
						if (!active)
						{
							break;
						}
					case OVAL:
						setNewGraphic(new OvalGraphic(this));
						if (!active)
						{
							break;
						}
					case POLYGON:
						setNewGraphic(new PolygonGraphic(this));
						if (!active)
						{
							break;
						}
					default:
						setNewGraphic(null);
						break;
				}
			}
			finally
			{
				// Always resets the flag to false rather than to the value it had before the
				// switch.
				ignorePropertyChanges = false;
			}
		});
		updatePseudoClass();
		// Entering PLAYER saves the window size and resizes the window to the image plus 30 pixels
		// of height; an 800 x 600 image gives an 800 x 630 window. Leaving PLAYER restores the
		// saved size. The cast requires the editor's window to be a Stage, and resizing is allowed
		// only in EDITOR mode.
		modeProperty().addListener(observable -> {
			boolean active = isActive();
			updatePseudoClass();
			Scene scene = getScene();
			if (scene != null)
			{
				Window window = scene.getWindow();
				if (getMode().equals(Mode.PLAYER))
				{
					lastWidth = window.getWidth();
					lastHeight = window.getHeight();
					
					// Without an image, the window keeps its current size.
					if (getImage() != null)
					{
						window.setWidth(getImage().getWidth());
						window.setHeight(getImage().getHeight() + 30);
					}
					if (active)
					{
						window.setWidth(lastWidth);
						window.setHeight(lastHeight);
					}
				}
				else
				{
					window.setWidth(lastWidth);
					window.setHeight(lastHeight);
				}
				((Stage) window).setResizable(getMode().equals(Mode.EDITOR));
			}
		});
		
		// Registered as an event filter, so it runs in the capture phase before any handler on a
		// child node.
		addEventFilter(PresetEvent.PRESET_CHOSEN, event -> {
			Graphic selectedGraphic = getSelectedGraphic();
			boolean active          = isActive();
			Preset  preset          = event.getPreset();
			// The preset is applied to the selected graphic through execute, so the change can be
			// undone.
			if (selectedGraphic != null)
			{
				preset.setGraphic(selectedGraphic);
				execute(preset);
				if (!active)
				{
					return;
				}
			}
			// For creating tools, the preset is also applied to the template graphic when one
			// exists.
			if (getTool().isCreatesObject())
			{
				Graphic newGraphic = getNewGraphic();
				if (newGraphic != null)
				{
					preset.setGraphic(newGraphic);
					execute(preset);
				}
			}
		});
		
		if (activeOnCreate)
		{
			Command.setActive(!Command.isActive());
		}
	}
	
	final void firePresetEventForCurrentTool(int presetNumber)
	{
		// Clearing the selection first means the PRESET_CHOSEN filter affects only the template
		// graphic. The template's type is mapped to its tool, and that tool's preset with the
		// given number is fired; with no template, the current tool's preset is fired instead. For
		// example, key 2 with Tool.LINE active fires the LINE preset number 2.
		setSelectedGraphic(null);
		boolean     inactive         = isInactive();
		Tool        currentTool      = getTool();
		UserPreferences userPreferences  = getUserPreferences();
		Graphic     newGraphic       = getNewGraphic();
		if (newGraphic != null)
		{
			Tool toolForGraphic = null;
			switch (newGraphic.getType())
			{
				case LINE:
					toolForGraphic = Tool.LINE;
					break;
                case PEN_LINE:
	                toolForGraphic = Tool.PEN_LINE;
	                break;
                case BEAM:
	                toolForGraphic = Tool.BEAM;
	                break;
				case TEXT:
					toolForGraphic = Tool.TEXT;
					break;
				case CURVED_LINE:
					toolForGraphic = Tool.CURVED_LINE;
					break;
				case OVAL:
					toolForGraphic = Tool.OVAL;
					break;
				case RECTANGLE:
					toolForGraphic = Tool.RECTANGLE;
					break;
				case LINKED_CIRCLES:
					toolForGraphic = Tool.LINKED_CIRCLES;
					break;
				case POLYGON:
					toolForGraphic = Tool.POLYGON;
					break;
			}
			
			// A graphic type without a case leaves this null, so this branch fires no event.
			if (toolForGraphic != null)
			{
				fireEvent(new PresetEvent(currentTool, userPreferences.getPreset(toolForGraphic, presetNumber)));
			}
			
			// With the static flag clear, the method ends here once a template exists.
			if (inactive)
			{
				return;
			}
		}
		
		fireEvent(new PresetEvent(currentTool, userPreferences.getPreset(currentTool, presetNumber)));
	}
	
	/**
	 * Loads the saved preferences from an existing file.
	 */
	private void loadUserPreferencesFromLocalFile()
	{
		// The file lies in FileSystemView's default directory. If it does not exist, the
		// preferences stay as they are.
		File file = new File(FileSystemView.getFileSystemView()
		                                   .getDefaultDirectory(), decodeString(4954, -31179));
		if (file.exists())
		{
			try
			{
				// Read and parse failures are printed and ignored, keeping the current
				// preferences.
				UserPreferences userPreferences = UserPreferencesSerializer.fromJson(
						Files.readString(file.toPath()));
				if (userPreferences != null)
				{
					setUserPreferences(userPreferences);
				}
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
			}
		}
		// Guarantees a non-null preferences object even if null had been set earlier.
		if (getUserPreferences() == null)
		{
			setUserPreferences(new UserPreferences());
		}
	}
	
	/**
	 * Save the user preferences.
	 */
	public void saveUserPreferences()
	{
		// Only a standalone editor writes. Each call overwrites the whole file with the serialized
		// JSON, and write failures are printed.
		if (standalone)
		{
			File file = new File(FileSystemView.getFileSystemView()
			                                   .getDefaultDirectory(), decodeString(4958, 22895));
			try
			{
				Files.writeString(file.toPath(), UserPreferencesSerializer.toJson(getUserPreferences()));
			}
			catch (IOException exception)
			{
				exception.printStackTrace();
			}
		}
	}
	
	public ObservableMap<Tool, Preset> getSelectedPreset()
	{
		return selectedPreset.get();
	}
	
	public MapProperty<Tool, Preset> selectedPresetProperty()
	{
		return selectedPreset;
	}
	
	public void setSelectedPreset(ObservableMap<Tool, Preset> selectedPresets)
	{
		this.selectedPreset.set(selectedPresets);
	}
	
	public Mode getMode()
	{
		return mode.get();
	}
	
	public ObjectProperty<Mode> modeProperty()
	{
		return mode;
	}
	
	public void setMode(Mode mode)
	{
		this.mode.set(mode);
	}
	
	final void moveByKey(double diffX, double diffY)
	{
		// Delegates the offset to GraphicsArea.move. Without a selection it does nothing.
		Graphic selectedGraphic = getSelectedGraphic();
		if (selectedGraphic != null)
		{
			graphicsArea.move(selectedGraphic, diffX, diffY);
		}
	}
	
	private void updateMinimumDurationInSeconds()
	{
		// Finds the end of the latest graphic in whole seconds, never below
		// MIN_DURATION_IN_SECONDS. For example, a graphic starting at 3.2 s and shown for 4.5 s
		// ends at 7.7 s, which Math.ceil raises to 8.
		int  minimumDurationInSeconds = EditorTimeline.MIN_DURATION_IN_SECONDS;
		boolean active                      = isActive();
		for (Graphic graphic : getGraphics())
		{
			minimumDurationInSeconds = Math.max(
					(int) Math.ceil(
							graphic.getTime()
									.toSeconds() + graphic.getShowingDuration()
									.toSeconds()), minimumDurationInSeconds);
			
			if (active)
			{
				break;
			}
		}
		setUsedDurationInSeconds(minimumDurationInSeconds);
	}
	
	/**
	 * The duration that is actually being used by existing graphics.
	 *
	 * @return the used duration
	 */
	public int getUsedDurationInSeconds()
	{
		return usedDurationInSeconds.get();
	}
	
	/**
	 * Read-only view, so outside code can observe the value but not set it.
	 */
	public ReadOnlyIntegerProperty usedDurationInSecondsProperty()
	{
		return usedDurationInSeconds.getReadOnlyProperty();
	}
	
	private void setUsedDurationInSeconds(int usedDurationInSeconds)
	{
		this.usedDurationInSeconds.set(usedDurationInSeconds);
	}
	
	public ObservableList<Graphic> getGraphics()
	{
		return graphics;
	}
	
	public GraphicsArea getGraphicsArea()
	{
		return graphicsArea;
	}
	
	public ObservableList<GraphicsArea.ClipPath> getClips()
	{
		return clips;
	}
	
	public String getUndoableCommandName()
	{
		return undoableCommandName.get();
	}
	
	public StringProperty undoableCommandNameProperty()
	{
		return undoableCommandName;
	}
	
	public void setUndoableCommandName(String undoableCommandName)
	{
		this.undoableCommandName.set(undoableCommandName);
	}
	
	public String getRedoableCommandName()
	{
		return redoableCommandName.get();
	}
	
	public StringProperty redoableCommandNameProperty()
	{
		return redoableCommandName;
	}
	
	public void setRedoableCommandName(String redoableCommandName)
	{
		this.redoableCommandName.set(redoableCommandName);
	}
	
	/**
	 * Exposes the live stack, so any change a caller makes alters the undo history directly.
	 */
	public final Stack<Command> getUndoCommandStack()
	{
		return undoCommandStack;
	}
	
	public void preventCommandMerging()
	{
		// Marks the top command so the next undoable command is pushed as its own entry instead of
		// being merged into it.
		if (!getUndoCommandStack().isEmpty())
		{
			getUndoCommandStack().peek().setPreventMerge(true);
		}
	}
	
	/**
	 * Executes a command and adds it to the undo-command stack.
	 *
	 * @param command the command to execute
	 */
	public void execute(Command command)
	{
		// Any new command invalidates the redo history and its name.
		redoCommandStack.clear();
		setRedoableCommandName(null);
		execute(command, false);
	}
	
	private void execute(Command command, boolean resetTime)
	{
		// Runs the command if needed, then records it. resetTime is true only when redo replays a
		// command.
		boolean active = isActive();
		try
		{
			// A PropertyCommand created by the property listener describes a change that has
			// already happened, so it is run again only when redo replays it.
			if (resetTime || !(command instanceof PropertyCommand))
			{
				// Property changes made while a preset runs are not recorded as separate commands.
				boolean ignore = isIgnorePropertyChanges();
				// Presets run with recording switched off, so the property changes they make are
				// not recorded as separate commands.
				if (command instanceof Preset)
				{
					setIgnorePropertyChanges(true);
				}
				
				try
				{
					command.execute(this);
				}
				finally
				{
					// Restores the earlier ignore state even when the command throws.
					setIgnorePropertyChanges(ignore);
				}
			}
			
			// A command that cannot be undone empties the undo stack.
			if (command.isUndoable())
			{
				if (undoCommandStack.isEmpty())
				{
					undoCommandStack.push(command);
				}
				else
				{
					Command previousCommand = undoCommandStack.peek();
					// A mergeable command that follows an unblocked top entry is combined with it
					// into one entry, so a run of such changes is undone in one step.
					if (!previousCommand.isPreventMerge() && previousCommand.isMergeable(command))
					{
						undoCommandStack.pop();
						undoCommandStack.push(previousCommand.merge(command));
						if (active)
						{
							undoCommandStack.push(command);
						}
					}
					else
					{
						undoCommandStack.push(command);
					}
					if (active)
					{
						undoCommandStack.push(command);
					}
				}
				// The top entry's name becomes the undo label, so after a merge it shows the
				// merged command's name.
				setUndoableCommandName(undoCommandStack.peek().getName());
				if (active)
				{
					undoCommandStack.clear();
					setUndoableCommandName(null);
				}
			}
			else
			{
				undoCommandStack.clear();
				setUndoableCommandName(null);
			}
		}
		catch (Command.CommandException commandException)
		{
			commandException.printStackTrace();
		}
		
		// Trims the oldest entry; with 29 entries, a push to 30 is cut back to 29. This also runs
		// when the command threw.
		if (undoCommandStack.size() == MAX_COMMAND_STACK_SIZE)
		{
			undoCommandStack.remove(0);
		}
		
		dumpUndoStack();
	}
	
	/**
	 * Undo and remove the topmost command of the undo-command stack.
	 */
	public void undo()
	{
		// Pops the top command and undoes it with recording switched off, so the restored values
		// are not recorded as new commands. The command then goes onto the redo stack, and both
		// labels are updated.
		boolean inactive = isInactive();
		if (!undoCommandStack.isEmpty())
		{
			try
			{
				Command command = undoCommandStack.pop();
				ignorePropertyChanges = true;
				try
				{
					command.undo(this);
					redoCommandStack.push(command);
					setRedoableCommandName(command.getName());
					if (!undoCommandStack.isEmpty())
					{
						setUndoableCommandName(undoCommandStack.peek()
						                                       .getName());
						if (!inactive)
						{
							setUndoableCommandName(null);
						}
					}
					else
					{
						setUndoableCommandName(null);
					}
				}
				finally
				{
					// Like the tool listener, this resets the flag to false rather than to its
					// earlier value.
					ignorePropertyChanges = false;
				}
			}
			catch (Command.CommandException commandException)
			{
				commandException.printStackTrace();
			}
		}
		dumpUndoStack();
	}
	
	/**
	 * Redo and remove the last command of the redo-command stack.
	 */
	public void redo()
	{
		// Replays the top redo command through the private execute with resetTime true, so even a
		// PropertyCommand runs again. The command is pushed back onto the undo stack without
		// clearing the remaining redo entries.
		boolean inactive = isInactive();
		if (!redoCommandStack.isEmpty())
		{
			Command command = redoCommandStack.pop();
			ignorePropertyChanges = true;
			try
			{
				execute(command, true);
				if (!redoCommandStack.isEmpty())
				{
					setRedoableCommandName(redoCommandStack.peek()
					                                       .getName());
					if (!inactive)
					{
						setRedoableCommandName(null);
					}
				}
				else
				{
					setRedoableCommandName(null);
				}
			}
			finally
			{
				ignorePropertyChanges = false;
			}
		}
		dumpUndoStack();
	}
	
	private void dumpUndoStack()
	{
	}
	
	/**
	 * Registers a property so that changes can be undone.
	 *
	 * @param property the property to watch
	 * @param <T>      the type of the property
	 */
	public <T> void registerPropertyForUndoRedo(Property<T> property)
	{
		// Registering the same property twice is a no-op, so each property has exactly one
		// listener.
		if (listeners.containsKey(property))
		{
			return;
		}
		ChangeListener<T> listener = (observable, oldValue, newValue) -> {
			if (!ignorePropertyChanges)
			{
				// The unchecked cast holds because this listener is attached only to the property
				// it was created for.
				execute(new PropertyCommand((Property<T>) observable, oldValue, newValue));
			}
		};
		property.addListener(listener);
		listeners.put(property, listener);
	}
	
	/**
	 * Stops the undo operation on the property.
	 *
	 * @param property the property to unregister
	 * @param <T>      the type of the property
	 */
	@SuppressWarnings("unchecked")
	public <T> void unregisterPropertyFromUndoRedo(Property<T> property)
	{
		// Unregistering a property that was never registered does nothing.
		ChangeListener<?> listener = listeners.remove(property);
		if (listener != null)
		{
			property.removeListener((ChangeListener<? super T>) listener);
		}
	}
	
	public Tool getTool()
	{
		return tool.get();
	}
	
	public ObjectProperty<Tool> toolProperty()
	{
		return tool;
	}
	
	public void setTool(Tool tool)
	{
		this.tool.set(tool);
	}
	
	public boolean isClippingManually()
	{
		// True only while the CLIP tool is active together with the MANUAL clip type.
		if (!getTool().equals(Tool.CLIP))
		{
			return false;
		}
		if (!getClipType().equals(ClipType.MANUAL))
		{
			return false;
		}
		return true;
	}
	
	public ClipType getClipType()
	{
		return clipType.get();
	}
	
	public ObjectProperty<ClipType> clipTypeProperty()
	{
		return clipType;
	}
	
	public void setClipType(ClipType clipType)
	{
		this.clipType.set(clipType);
	}
	
	public ObjectProperty<Image> imageProperty()
	{
		return image;
	}
	
	public Image getImage()
	{
		return image.get();
	}
	
	public void setImage(Image image)
	{
		this.image.set(image);
	}
	
	public EditorTimeline getEditorTimeline()
	{
		return editorTimeline;
	}
	
	public Graphic getNewGraphic()
	{
		return newGraphic.get();
	}
	
	public ObjectProperty<Graphic> newGraphicProperty()
	{
		return newGraphic;
	}
	
	public void setNewGraphic(Graphic newGraphic)
	{
		this.newGraphic.set(newGraphic);
	}
	
	public Graphic getSelectedGraphic()
	{
		return selectedGraphic.get();
	}
	
	public ObjectProperty<Graphic> selectedGraphicProperty()
	{
		return selectedGraphic;
	}
	
	public void setSelectedGraphic(Graphic selectedGraphic)
	{
		this.selectedGraphic.set(selectedGraphic);
	}
	
	public DragHandle getSelectedDragHandle()
	{
		return selectedDragHandle.get();
	}
	
	public ObjectProperty<DragHandle> selectedDragHandleProperty()
	{
		return selectedDragHandle;
	}
	
	public void setSelectedDragHandle(DragHandle selectedDragHandle)
	{
		this.selectedDragHandle.set(selectedDragHandle);
	}
	
	public UserPreferences getUserPreferences()
	{
		return userPreferences.get();
	}
	
	public ObjectProperty<UserPreferences> userPreferencesProperty()
	{
		return userPreferences;
	}
	
	public void setUserPreferences(UserPreferences userPreferences)
	{
		this.userPreferences.set(userPreferences);
	}
	
	/**
	 * Opens a file dialog to select an image file, and use it as the background image.
	 */
	public void loadImage()
	{
		try
		{
			// The chooser is created once and reused, so it keeps its settings between calls. The
			// editor must be in a scene, because the dialog is owned by its window.
			if (imageFileChooser == null)
			{
				imageFileChooser = new FileChooser();
				imageFileChooser.setTitle(Messages.get(decodeString(4967, -23382)));
			}
			
			File file = imageFileChooser.showOpenDialog(getScene().getWindow());
			// A cancelled dialog leaves the image, clips and graphics unchanged.
			if (file == null)
			{
				return;
			}
			// A new background image discards the clipped paths, and after it loads, all graphics.
			getGraphicsArea().getClippedPaths().clear();
			try (FileInputStream in = new FileInputStream(file))
			{
				setImage(new Image(in));
			}
			
			// clear the graphics.
			getGraphics().clear();
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
		}
	}
	
	public void play()
	{
		playFrom(Duration.ZERO);
	}
	
	public void playFrom(Duration duration)
	{
		// Stopping first means PLAYING is set anew, so playback restarts from the given time even
		// if it was already playing.
		getEditorTimeline().setAnimationStatus(EditorTimeline.AnimationStatus.STOPPED);
		getEditorTimeline().setCurrentTime(duration);
		getEditorTimeline().setAnimationStatus(EditorTimeline.AnimationStatus.PLAYING);
	}
	
	public void seek(Duration toTime)
	{
		// SEEKING status together with the new time moves the timeline without playing it.
		getEditorTimeline().setAnimationStatus(EditorTimeline.AnimationStatus.SEEKING);
		getEditorTimeline().setCurrentTime(toTime);
	}
	
	public void seekForward(Duration durationDiff)
	{
		Duration current = getEditorTimeline().getCurrentTime()
		                                      .add(durationDiff);
		// Clamped to the timeline's length: at 9 s on a 10 s timeline, a 5 s step seeks to 10 s.
		if (current.greaterThan(getEditorTimeline().getDuration()))
		{
			current = getEditorTimeline().getDuration();
		}
		seek(current);
	}
	
	public void seekBackward(Duration durationDiff)
	{
		Duration current  = getEditorTimeline().getCurrentTime();
		boolean  inactive = isInactive();
		Duration time     = current.subtract(durationDiff);
		// At 2 s, a 5 s step gives -3 s, so it seeks to zero and stops. With the static flag
		// clear, it returns there.
		if (time.lessThan(Duration.ZERO))
		{
			seek(Duration.ZERO);
			stop();
			if (inactive)
			{
				return;
			}
		}
		seek(time);
	}
	
	public Duration stop()
	{
		// Returns the time before the reset, so a caller can resume later with playFrom.
		Duration time = getEditorTimeline().getCurrentTime();
		getEditorTimeline().setAnimationStatus(EditorTimeline.AnimationStatus.STOPPED);
		getEditorTimeline().setCurrentTime(Duration.ZERO);
		return time;
	}
	
	public ObservableList<MenuItem> getActions()
	{
		return actions.get();
	}
	
	public ListProperty<MenuItem> actionsProperty()
	{
		return actions;
	}
	
	public void setActions(ObservableList<MenuItem> actions)
	{
		this.actions.set(actions);
	}
	
	public Runnable getOnClose()
	{
		return onClose.get();
	}
	
	public ObjectProperty<Runnable> onCloseProperty()
	{
		return onClose;
	}
	
	public void setOnClose(Runnable onClose)
	{
		this.onClose.set(onClose);
	}
	
	public void clear()
	{
		// Does nothing when there are no graphics and no clips. Otherwise it asks for confirmation
		// and, on YES, runs ClearCommand through execute so the undo logic records it.
		if (getGraphics().isEmpty() && getClips().isEmpty())
		{
			return;
		}
		
		getDialogPane().showConfirmation(Messages.get(decodeString(4955, 2059)),
				Messages.get(decodeString(4979, 30504))
		)
		               .thenAccept(value -> {
			               if (value.equals(ButtonType.YES))
			               {
				               execute(new ClearCommand(this));
			               }
		               });
	}
	
	public void export()
	{
		// Each export goes to a new directory under the folder named by a system property. The
		// directory name ends in the current epoch millis, so repeated exports do not collide.
		String path = System.getProperty(decodeString(4960, -4448));
		long now
				= Instant.now()
				         .toEpochMilli();
		export(new File(path, decodeString(4951, -13073) + now), new ExportErrorLogger(this));
	}
	
	public Image saveImage()
	{
		// The selection is cleared and the snapshot taken before the dialog opens. The file is
		// encoded on the executor so the FX thread does not wait, and the snapshot is returned
		// even when the dialog is cancelled.
		setSelectedGraphic(null);
		if (imageExportFileChooser == null)
		{
			imageExportFileChooser = new FileChooser();
		}
		
		imageExportFileChooser.setTitle(Messages.get(decodeString(4948, 1883)));
		WritableImage image = graphicsArea.createSnapshot();
		File          file  = imageExportFileChooser.showSaveDialog(getScene().getWindow());
		if (file != null)
		{
			EXECUTOR.execute(() -> {
				try
				{
					// The file extension is appended unless the chosen name already ends with it,
					// ignoring case.
					File imageFile = file.getName()
					                 .toLowerCase()
					                 .endsWith(decodeString(4959, -16818)) ? file :
							new File(file.getParentFile(), file.getName() + decodeString(4965, -3418));
					saveImage(image, imageFile.toPath());
				}
				catch (IOException exception)
				{
					exception.printStackTrace();
				}
			});
		}
		return image;
	}
	
	/**
	 * Opens a file dialog and saves the current data, including the image, as JSON to the chosen file.
	 */
	public void saveViaFileChooser()
	{
		// Shares its chooser with loadViaFileChooser. Write failures are printed and shown in the
		// dialog pane under the chooser's title.
		if (dataFileChooser == null)
		{
			dataFileChooser = new FileChooser();
		}
		
		dataFileChooser.setTitle(Messages.get(decodeString(4938, -6367)));
		File dataFile = dataFileChooser.showSaveDialog(getScene().getWindow());
		if (dataFile != null)
		{
			try (FileWriter writer = new FileWriter(dataFile))
			{
				writer.write(saveToJson(true));
			}
			catch (IOException e)
			{
				e.printStackTrace();
				dialogPane.showError(dataFileChooser.getTitle(), e);
			}
		}
	}
	
	/**
	 * Stores the current data of this editor into a JSON String.
	 *
	 * @param saveImage saving the image to the JSON data too
	 * @return the JSON data holding the data
	 */
	public String saveToJson(boolean saveImage)
	{
		// Collects the timeline duration, the graphics and the clipped paths into a Model. The
		// image is added only when saveImage is true.
		Model model = new Model();
		
		model.setAnimationDuration(getEditorTimeline().getDuration());
		model.setGraphics(getGraphics());
		model.getClips()
		     .addAll(graphicsArea.getClippedPaths());
		if (saveImage)
		{
			model.setImage(getImage());
		}
		return ModelSerializer.toJson(model);
	}
	
	/**
	 * Opens a file dialog to select a data file and loads the JSON data of the chosen file.
	 */
	public void loadViaFileChooser()
	{
		if (dataFileChooser == null)
		{
			dataFileChooser = new FileChooser();
		}
		
		dataFileChooser.setTitle(Messages.get(decodeString(4942, -25901)));
		File file = dataFileChooser.showOpenDialog(getScene().getWindow());
		if (file == null)
		{
			return;
		}
		
		try
		{
			// new String uses the platform's default charset to turn the file's bytes into text.
			loadFromJson(new String(Files.readAllBytes(file.toPath())));
			
			// Show the loaded file in the window title.
			Stage stage = (Stage) getScene().getWindow();
			// The window title becomes a message, a separator and the file's absolute path; the
			// cast requires the window to be a Stage.
			stage.setTitle(Messages.get(decodeString(4931, 18447)) + decodeString(4930, -22671) + file.getAbsolutePath());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the data of this editor to the JSON String.
	 *
	 * @param json the JSON String holding the data
	 */
	public void loadFromJson(String json)
	{
		// Applies the loaded model in order: image, timeline duration, graphics, then clipped
		// paths, replacing what was there.
		Model model = ModelSerializer.fromJson(json, this);
		
		setImage(model.getImage());
		getEditorTimeline().setDuration(model.getAnimationDuration());
		getGraphics().setAll(model.getGraphics());
		getGraphicsArea().getClippedPaths()
		                 .clear();
		getGraphicsArea().getClippedPaths()
		                 .setAll(model.getClips());
	}
	
	/**
	 * Export the drawing to a sequence of image files.
	 *
	 * @param path            the base path
	 * @param exportMonitor a callback to be used by users to report any exceptions
	 */
	public void export(File path, Editor.ExportMonitor exportMonitor)
	{
		// Resetting lastTime makes the first frame always produce a snapshot. The selection is
		// cleared so no graphic is marked as selected in the snapshots.
		lastTime = null;
		totalTime = Instant.now()
		                   .toEpochMilli();
		// Deselect the current graphic.
		setSelectedGraphic(null);
		
		try
		{
			List<PathPair> pathPairs  = new ArrayList<>();
			// createDirectory fails when the directory already exists or its parent is missing.
			// The catch below logs that to the monitor and the export stops.
			Path           outputPath = Files.createDirectory(path.toPath());
			CompletableFuture<Boolean> future = new CompletableFuture<Boolean>();
			
			// Fallback pixel count for buffer sizing when no image is set: 3840 x 2160 =
			// 8,294,400.
			long   pixelCount            = 3840 * 2160;
			long   optimalBufferedFrames = 2;
			try
			{
				// Without an image, image.get() returns null and the exception is printed, so the
				// fallback is kept.
				pixelCount = (long) (image.get()
				                          .getHeight() * image.get()
				                                              .getWidth());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			long freeMemory = Runtime.getRuntime()
			                         .freeMemory();
			// Each queued frame is budgeted 16 bytes per pixel. For a 1920 x 1080 image that is
			// 2,073,600 x 16 = 33,177,600 bytes, so 524,288,000 free bytes allow 15 frames.
			long maximumBufferedFrames = freeMemory / (pixelCount * 4 * 2 * 2);
			
			long limitedBufferedFrames = Math.max(optimalBufferedFrames, maximumBufferedFrames);
			// The result lies between 2 and 12, so the example above is cut to 12 queued frames.
			long hardLimitForBufferedFrames = Math.min(12, limitedBufferedFrames);
			
			// The first frame is taken at 1 ms and numbered 1.
			export(future, Duration.ONE, outputPath, 1, exportMonitor, pathPairs,
					(int) hardLimitForBufferedFrames
			);
			
			// A watcher thread waits for the frame chain to finish, then reports completion and
			// creates the links for repeated frames.
			Thread thread = new Thread(() -> {
				boolean active = isActive();
				boolean running = true;
				while (running)
				{
					try
					{
						// The export counts as done only when the frame chain has completed the
						// future and every submitted write has finished.
						if (future.isDone() && EXECUTOR.getTaskCount() == EXECUTOR.getCompletedTaskCount())
						{
							running = false;
							
							// finished runs on this watcher thread, before the hard links below
							// are created.
							exportMonitor.finished();
							
							totalTime = Instant.now()
							                   .toEpochMilli() - totalTime;
							
							// Each pair becomes a hard link at the repeated frame's path, pointing
							// to the file of the last changed frame, so repeated frames take no
							// extra disk space. Link failures go to the monitor.
							pathPairs.forEach(pair -> {
								try
								{
									Files.createLink(pair.targetPath, pair.sourcePath);
								}
								catch (IOException e)
								{
									exportMonitor.logStorageException(e);
								}
							});
						}
						// Polls every 10 ms until the export is complete.
						Thread.sleep(10);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
						if (active)
						{
							return;
						}
					}
				}
			});
			thread.setDaemon(true);
			thread.setName(decodeString(4941, 25142));
			thread.start();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			exportMonitor.logStorageException(e);
		}
	}
	
	private void export(CompletableFuture<Boolean> future, Duration frameDuration, Path basePath, int frameNumber,
	                    ExportMonitor exportMonitor, List<PathPair> pathPairs, int hardLimitForBufferedFrames)
	{
		boolean        active            = isActive();
		EditorTimeline editorTimeline = getEditorTimeline();
		// Only frames that lie strictly before the timeline's end are captured. Later frames reset
		// the time and complete the future.
		if (frameDuration.lessThan(editorTimeline.getDuration()))
		{
			seek(frameDuration);
			
			// The snapshot runs on a later FX pulse, so the scene already shows the seeked state.
			// Each runnable schedules the next frame through another export call, so frames are
			// processed one pulse at a time instead of through deep recursion.
			Platform.runLater(() -> {
				boolean        activeNow         = isActive();
				Image          image             = null;
				// A snapshot is taken only when the frame may look different from the last stored
				// one; lastTime and lastCounter then point at the new frame.
				if (lastTime == null || isDifferent(lastTime, frameDuration))
				{
					image = graphicsArea.createSnapshot();
					
					lastTime = frameDuration;
					lastCounter = frameNumber;
				}
				
				Image finalImage = image;
				int   count      = lastCounter;
				if (finalImage != null)
				{
					// The frame is written on the executor, and failures are passed to the monitor
					// instead of stopping the chain.
					EXECUTOR.submit(() -> {
						try
						{
							saveImage(finalImage, frameNumber, basePath);
						}
						catch (Throwable e)
						{
							exportMonitor.logStorageException(e);
						}
					});
				}
				// An unchanged frame becomes a link to the last stored image.
				if (finalImage == null || activeNow)
				{
					// A frame with no snapshot is recorded as a link from the last stored frame's
					// file to this frame's file.
					Path sourcePath = getPath(count, basePath);
					Path targetPath = getPath(frameNumber, basePath);
					
					pathPairs.add(new PathPair(sourcePath, targetPath));
				}
				// Back-pressure: the FX thread sleeps in 10 ms steps while the number of pending
				// writes is at the limit, so memory use stays bounded.
				long waitStart = System.currentTimeMillis();
				while (true)
				{
					try
					{
						if (EXECUTOR.getTaskCount() - EXECUTOR.getCompletedTaskCount() >= hardLimitForBufferedFrames)
						{
							Thread.sleep(10);
						}
						else
						{
							break;
						}
					}
					catch (InterruptedException e)
					{
						exportMonitor.logStorageException(e);
						if (activeNow)
						{
							break;
						}
					}
				}
				long waited = System.currentTimeMillis() - waitStart;
				// Waits longer than 2 seconds are printed to standard error with the wait in
				// milliseconds.
				if (waited > 2000)
				{
					System.err.println(decodeString(4939, 20315) + waited);
				}
				
				// At 25 fps the frames fall at 1 ms, 41 ms, 81 ms and so on, numbered 1, 2, 3.
				Duration nextFrameDuration = frameDuration.add(getStepRate());
				// Once the next step passes the duration, the future completes. A later complete
				// call has no further effect, because a CompletableFuture keeps its first result.
				if (!nextFrameDuration.lessThanOrEqualTo(editorTimeline.getDuration()))
				{
					future.complete(true);
					if (!activeNow)
					{
						return;
					}
				}
				export(future, nextFrameDuration, basePath, frameNumber + 1, exportMonitor, pathPairs,
						hardLimitForBufferedFrames
				);
			});
			if (!active)
			{
				return;
			}
		}
		
		// Reached when frameDuration is not before the end: the timeline goes back to zero and the
		// future completes.
		editorTimeline.setCurrentTime(Duration.ZERO);
		future.complete(true);
	}
	
	private boolean isDifferent(Duration lastTime, Duration frameDuration)
	{
		// A frame differs from the last stored one when a graphic's visibility changes, when a
		// graphic is animating at the new time, or when its animating state changes. A
		// LinkedCirclesGraphic also differs when its own check reports that either time differs.
		boolean inactive = isInactive();
		
		// A last time of zero always counts as a change.
		if (lastTime.equals(Duration.ZERO))
		{
			return true;
		}
		
		for (Graphic graphic : getGraphics())
		{
			if (isVisible(graphic, lastTime) != isVisible(graphic, frameDuration))
			{
				return true;
			}
			
			if (isAnimating(graphic, frameDuration))
			{
				return true;
			}
			
			if (isAnimating(graphic, lastTime) != isAnimating(graphic, frameDuration))
			{
				return true;
			}
			
			if (graphic instanceof LinkedCirclesGraphic)
			{
				LinkedCirclesGraphic linkedCirclesGraphic = (LinkedCirclesGraphic) graphic;
				
				if (linkedCirclesGraphic.isDoingFancyStuffThatMakesAnImageDifferent(lastTime) || linkedCirclesGraphic.isDoingFancyStuffThatMakesAnImageDifferent(
						frameDuration))
				{
					return true;
				}
			}
			
			if (!inactive)
			{
				break;
			}
		}
		
		return false;
	}
	
	private boolean isVisible(Graphic graphic, Duration time)
	{
		// The window is inclusive at both ends: a graphic starting at 2 s and shown for 3 s is
		// visible from 2 s through 5 s.
		Duration graphicStartTime = graphic.getTime();
		Duration graphicEndTime = graphicStartTime.add(graphic.getShowingDuration());
		if (!graphicStartTime.lessThanOrEqualTo(time))
		{
			return false;
		}
		if (!graphicEndTime.greaterThanOrEqualTo(time))
		{
			return false;
		}
		
		return true;
	}
	
	private boolean isAnimating(Graphic graphic, Duration frameDuration)
	{
		// For a graphic visible from 2 s to 7 s with a 1 s animate-in and a 1.5 s animate-out,
		// this is true from 2 s to 3 s and from 5.5 s to 7 s.
		if (!isVisible(graphic, frameDuration))
		{
			return false;
		}
		Duration graphicStartTime = graphic.getTime();
		Duration graphicEndTime = graphicStartTime.add(graphic.getShowingDuration());
		
		if (graphic.isAnimateIn() && frameDuration.lessThanOrEqualTo(graphicStartTime.add(graphic.getAnimateInDuration())))
		{
			return true;
		}
		
		if (graphic.isAnimateOut())
		{
			// Once animate-out is enabled, its result decides the outcome.
			return frameDuration.greaterThanOrEqualTo(graphicEndTime.subtract(graphic.getAnimateOutDuration()));
		}
		
		return false;
	}
	
	public double getFramesPerSecond()
	{
		return framesPerSecond.get();
	}
	
	public DoubleProperty framesPerSecondProperty()
	{
		return framesPerSecond;
	}
	
	public void setFramesPerSecond(double framesPerSecond)
	{
		this.framesPerSecond.set(framesPerSecond);
	}
	
	private Duration getStepRate()
	{
		// 25 fps gives 1000 / 25 = 40 ms; 0 fps gives an infinite step.
		return Duration.millis(1000 / getFramesPerSecond());
	}
	
	private void saveImage(Image image, int frameNumber, Path basePath)
			throws IOException
	{
		// createFile fails if the file already exists, so a frame never overwrites an earlier
		// file.
		saveImage(image, Files.createFile(getPath(frameNumber, basePath)));
	}
	
	private Path getPath(int frameNumber, Path basePath)
	{
		// The file name is a prefix, the padded frame number and an extension, all placed inside
		// the export directory.
		String name  = fill(frameNumber);
		String fileName = decodeString(4970, -31898) + name + decodeString(4965, -3418);
		return new File(basePath.toFile(), fileName).toPath();
	}
	
	private void saveImage(Image image, Path path)
			throws IOException
	{
		// The pixels are copied into a new ARGB BufferedImage, so transparency is kept, and then
		// written by ImageIO using the format name returned by decodeString.
		ImageIO.write(SwingFXUtils.fromFXImage(image,
				new BufferedImage((int) image.getWidth(), (int) image.getHeight(), BufferedImage.TYPE_INT_ARGB)
		), decodeString(4947, -16852), path.toFile());
	}
	
	private String fill(int counter)
	{
		// Numbers below 10 and below 100 get different prefixes, numbers from 100 to 9999 are
		// written as plain digits, and 10000 or more throws. Negative numbers count as below 10.
		if (counter < 10)
		{
			return decodeString(4971, 28480) + counter;
		}
		if (counter < 100)
		{
			return decodeString(4864, -21099) + counter;
		}
		if (counter < 1000)
		{
			return "" + counter;
		}
		if (counter < 10000)
		{
			return Integer.toString(counter);
		}
		throw new IllegalArgumentException(decodeString(4952, 31732));
	}
	
	public void setIgnorePropertyChanges(boolean ignorePropertyChanges)
	{
		// Public, so commands can switch recording off while they change properties.
		this.ignorePropertyChanges = ignorePropertyChanges;
	}
	
	public boolean isIgnorePropertyChanges()
	{
		return ignorePropertyChanges;
	}
	
	private void updatePseudoClass()
	{
		// PLAYER_PSEUDO_CLASS is set only in PLAYER mode and cleared otherwise.
		pseudoClassStateChanged(PLAYER_PSEUDO_CLASS, getMode().equals(Mode.PLAYER));
	}
	
	public boolean isStandalone()
	{
		return standalone;
	}
	
	private              Stage      helpStage;
	private              Stage      settingsStage;
	private static final String     SETTINGS_FILE;
	
	public void showHelp()
	{
		// The help stage is built once and reused. It is a transparent window holding the help
		// pane inset 20 pixels with a drop shadow, and it is owned by the editor's window so it
		// stays above it.
		if (helpStage == null)
		{
			HelpPane helpPane = new HelpPane();
			helpPane.setOnClose(() -> helpStage.close());
			
			helpPane.setEffect(new DropShadow());
			AnchorPane.setTopAnchor(helpPane, 20.0);
			AnchorPane.setBottomAnchor(helpPane, 20.0);
			AnchorPane.setLeftAnchor(helpPane, 20.0);
			AnchorPane.setRightAnchor(helpPane, 20.0);
			
			AnchorPane anchorPane = new AnchorPane(helpPane);
			anchorPane.getStyleClass().add(decodeString(4868, -7190));
			anchorPane.setStyle(decodeString(4950, 12093));
			
			Scene scene = new Scene(anchorPane);
			scene.getStylesheets()
			     .add(Editor.class.getResource(decodeString(4943, 6272))
			                      .toExternalForm()
			     );
			if (SystemUtils.IS_OS_WINDOWS)
			{
				scene.getStylesheets()
				     .add(Editor.class.getResource(decodeString(4949, 4969))
				                      .toExternalForm()
				     );
			}
			scene.setFill(Color.TRANSPARENT);
			// Escape only hides the stage, so the next call shows the same stage again.
			scene.setOnKeyPressed(event -> {
				if (event.getCode()
				         .equals(KeyCode.ESCAPE))
				{
					helpStage.hide();
				}
			});
			
			helpStage = new Stage();
			helpStage.initStyle(StageStyle.TRANSPARENT);
			helpStage.setTitle(Messages.get(decodeString(4945, -32412)));
			helpStage.initOwner(getScene().getWindow());
			
			helpStage.setScene(scene);
			helpStage.sizeToScene();
		}
		
		helpStage.show();
		helpStage.centerOnScreen();
		
		// The height is capped at the visual bounds of the first screen that overlaps the editor's
		// window, so the help does not extend past that screen's usable area; the value is also
		// printed.
		Window window = getScene().getWindow();
		ObservableList<Screen> screens = Screen.getScreensForRectangle(new Rectangle2D(window.getX(), window.getY(),
				window.getWidth(), window.getHeight()));
		if (screens.isEmpty() == false)
		{
			Screen               myScreen  = screens.get(0);
			double               maxHeight = myScreen.getVisualBounds()
			                                          .getHeight();
			System.out.println(decodeString(4978, -19807) + maxHeight);
			helpStage.setMaxHeight(maxHeight);
		}
	}
	
	public void showSettings()
	{
		// Built once like the help stage, using the editor's style class and stylesheets. Here the
		// stage is centered before it is sized to its scene.
		if (settingsStage == null)
		{
			SettingsPane settingsPane = new SettingsPane(this);
			settingsPane.setEffect(new DropShadow());
			settingsPane.setOnClose(() -> settingsStage.close());
			
			AnchorPane.setTopAnchor(settingsPane, 20.0);
			AnchorPane.setBottomAnchor(settingsPane, 20.0);
			AnchorPane.setLeftAnchor(settingsPane, 20.0);
			AnchorPane.setRightAnchor(settingsPane, 20.0);
			
			AnchorPane anchorPane = new AnchorPane(settingsPane);
			anchorPane.getStyleClass().add(decodeString(4983, 31351));
			anchorPane.setStyle(decodeString(4944, -19016));
			
			Scene scene = new Scene(anchorPane);
			scene.getStylesheets()
			     .add(Editor.class.getResource(decodeString(4935, -19393))
			                      .toExternalForm()
			     );
			if (SystemUtils.IS_OS_WINDOWS)
			{
				scene.getStylesheets()
				     .add(Editor.class.getResource(decodeString(4987, -28361))
				                      .toExternalForm()
				     );
			}
			scene.setFill(Color.TRANSPARENT);
			scene.setOnKeyPressed(event -> {
				if (event.getCode()
				         .equals(KeyCode.ESCAPE))
				{
					settingsStage.hide();
				}
			});
			
			settingsStage = new Stage();
			settingsStage.initStyle(StageStyle.TRANSPARENT);
			settingsStage.setTitle(Messages.get(decodeString(4929, -20863)));
			settingsStage.initOwner(getScene().getWindow());
			
			settingsStage.setScene(scene);
			
			settingsStage.centerOnScreen();
			settingsStage.sizeToScene();
		}
		
		settingsStage.show();
	}
	
	public DialogPane getDialogPane()
	{
		return dialogPane;
	}
	
	/**
	 * The editor shows its tools (EDITOR) or only plays the drawing (PLAYER).
	 */
	public enum Mode
	{
		EDITOR, PLAYER
	}
	
	/**
	 * Told of each storage failure of an export, and when the export has finished.
	 */
	public interface ExportMonitor
	{
		/**
		 * Called from the export's calling thread, the FX thread, executor threads and the watcher
		 * thread, so an implementation must accept calls from any of them.
		 */
		void logStorageException(Throwable e);
		
		/**
		 * Called once per export from the watcher thread, not the FX thread, so an implementation
		 * must use Platform.runLater for UI updates.
		 */
		void finished();
	}
	
	/**
	 * Process-wide flag shared by all editors and cleared by the static initializer. Many methods
	 * read it once on entry to choose between branches.
	 */
	private static       boolean active;
	
	public static void setActive(boolean active) {
		Editor.active = active;
	}
	
	public static boolean isActive() {
		return Editor.active;
	}
	
	public static boolean isInactive()
	{
		return !isActive();
	}
	
	private static Throwable asThrowable(Throwable throwable)
	{
		return throwable;
	}
	
	/**
	 * Returns the string in slot key ^ 4935, limited to 16 bits. A null slot returns an empty
	 * string; otherwise the slot's text is decoded with two rolling keys derived from iv and a
	 * mask chosen by its first character, and the result is cached.
	 */
	private static String decodeString(int key, int iv) {
		int index = key ^ 4935;
		index &= 65535;
		if (encodedStrings[index] == null)
			return "";
		// Decoding happens once per slot. Later calls return the interned cached string and ignore
		// iv.
		if (decodedStrings[index] == null) {
			char[] chars = encodedStrings[index].toCharArray();
			int    mask;
			
			switch (chars[0] & 255) {
			case 0:
				mask = 200;
				break;
			case 1:
				mask = 66;
				break;
			case 2:
				mask = 234;
				break;
			case 3:
				mask = 230;
				break;
			case 4:
				mask = 75;
				break;
			case 5:
				mask = 106;
				break;
			case 6:
				mask = 101;
				break;
			case 7:
				mask = 119;
				break;
			case 8:
				mask = 73;
				break;
			case 9:
				mask = 6;
				break;
			case 10:
				mask = 172;
				break;
			case 11:
				mask = 92;
				break;
			case 12:
				mask = 143;
				break;
			case 13:
				mask = 142;
				break;
			case 14:
				mask = 228;
				break;
			case 15:
				mask = 38;
				break;
			case 16:
				mask = 115;
				break;
			case 17:
				mask = 153;
				break;
			case 18:
				mask = 219;
				break;
			case 19:
				mask = 12;
				break;
			case 20:
				mask = 54;
				break;
			case 21:
				mask = 48;
				break;
			case 22:
				mask = 174;
				break;
			case 23:
				mask = 62;
				break;
			case 24:
				mask = 220;
				break;
			case 25:
				mask = 240;
				break;
			case 26:
				mask = 204;
				break;
			case 27:
				mask = 248;
				break;
			case 28:
				mask = 45;
				break;
			case 29:
				mask = 222;
				break;
			case 30:
				mask = 134;
				break;
			case 31:
				mask = 96;
				break;
			case 32:
				mask = 84;
				break;
			case 33:
				mask = 114;
				break;
			case 34:
				mask = 32;
				break;
			case 35:
				mask = 29;
				break;
			case 36:
				mask = 188;
				break;
			case 37:
				mask = 83;
				break;
			case 38:
				mask = 196;
				break;
			case 39:
				mask = 71;
				break;
			case 40:
				mask = 223;
				break;
			case 41:
				mask = 127;
				break;
			case 42:
				mask = 80;
				break;
			case 43:
				mask = 214;
				break;
			case 44:
				mask = 162;
				break;
			case 45:
				mask = 100;
				break;
			case 46:
				mask = 111;
				break;
			case 47:
				mask = 247;
				break;
			case 48:
				mask = 1;
				break;
			case 49:
				mask = 97;
				break;
			case 50:
				mask = 232;
				break;
			case 51:
				mask = 213;
				break;
			case 52:
				mask = 123;
				break;
			case 53:
				mask = 67;
				break;
			case 54:
				mask = 103;
				break;
			case 55:
				mask = 251;
				break;
			case 56:
				mask = 159;
				break;
			case 57:
				mask = 192;
				break;
			case 58:
				mask = 27;
				break;
			case 59:
				mask = 205;
				break;
			case 60:
				mask = 18;
				break;
			case 61:
				mask = 4;
				break;
			case 62:
				mask = 77;
				break;
			case 63:
				mask = 235;
				break;
			case 64:
				mask = 140;
				break;
			case 65:
				mask = 33;
				break;
			case 66:
				mask = 244;
				break;
			case 67:
				mask = 118;
				break;
			case 68:
				mask = 104;
				break;
			case 69:
				mask = 98;
				break;
			case 70:
				mask = 163;
				break;
			case 71:
				mask = 89;
				break;
			case 72:
				mask = 124;
				break;
			case 73:
				mask = 135;
				break;
			case 74:
				mask = 30;
				break;
			case 75:
				mask = 91;
				break;
			case 76:
				mask = 7;
				break;
			case 77:
				mask = 151;
				break;
			case 78:
				mask = 255;
				break;
			case 79:
				mask = 221;
				break;
			case 80:
				mask = 25;
				break;
			case 81:
				mask = 165;
				break;
			case 82:
				mask = 128;
				break;
			case 83:
				mask = 236;
				break;
			case 84:
				mask = 94;
				break;
			case 85:
				mask = 129;
				break;
			case 86:
				mask = 237;
				break;
			case 87:
				mask = 238;
				break;
			case 88:
				mask = 108;
				break;
			case 89:
				mask = 152;
				break;
			case 90:
				mask = 82;
				break;
			case 91:
				mask = 156;
				break;
			case 92:
				mask = 241;
				break;
			case 93:
				mask = 169;
				break;
			case 94:
				mask = 173;
				break;
			case 95:
				mask = 167;
				break;
			case 96:
				mask = 250;
				break;
			case 97:
				mask = 87;
				break;
			case 98:
				mask = 178;
				break;
			case 99:
				mask = 120;
				break;
			case 100:
				mask = 125;
				break;
			case 101:
				mask = 226;
				break;
			case 102:
				mask = 42;
				break;
			case 103:
				mask = 49;
				break;
			case 104:
				mask = 63;
				break;
			case 105:
				mask = 9;
				break;
			case 106:
				mask = 131;
				break;
			case 107:
				mask = 20;
				break;
			case 108:
				mask = 194;
				break;
			case 109:
				mask = 47;
				break;
			case 110:
				mask = 246;
				break;
			case 111:
				mask = 88;
				break;
			case 112:
				mask = 254;
				break;
			case 113:
				mask = 206;
				break;
			case 114:
				mask = 190;
				break;
			case 115:
				mask = 166;
				break;
			case 116:
				mask = 112;
				break;
			case 117:
				mask = 197;
				break;
			case 118:
				mask = 136;
				break;
			case 119:
				mask = 55;
				break;
			case 120:
				mask = 14;
				break;
			case 121:
				mask = 26;
				break;
			case 122:
				mask = 13;
				break;
			case 123:
				mask = 141;
				break;
			case 124:
				mask = 231;
				break;
			case 125:
				mask = 43;
				break;
			case 126:
				mask = 78;
				break;
			case 127:
				mask = 175;
				break;
			case 128:
				mask = 160;
				break;
			case 129:
				mask = 130;
				break;
			case 130:
				mask = 107;
				break;
			case 131:
				mask = 245;
				break;
			case 132:
				mask = 50;
				break;
			case 133:
				mask = 36;
				break;
			case 134:
				mask = 90;
				break;
			case 135:
				mask = 171;
				break;
			case 136:
				mask = 46;
				break;
			case 137:
				mask = 239;
				break;
			case 138:
				mask = 3;
				break;
			case 139:
				mask = 19;
				break;
			case 140:
				mask = 99;
				break;
			case 141:
				mask = 64;
				break;
			case 142:
				mask = 22;
				break;
			case 143:
				mask = 28;
				break;
			case 144:
				mask = 217;
				break;
			case 145:
				mask = 59;
				break;
			case 146:
				mask = 184;
				break;
			case 147:
				mask = 61;
				break;
			case 148:
				mask = 113;
				break;
			case 149:
				mask = 243;
				break;
			case 150:
				mask = 105;
				break;
			case 151:
				mask = 52;
				break;
			case 152:
				mask = 57;
				break;
			case 153:
				mask = 216;
				break;
			case 154:
				mask = 158;
				break;
			case 155:
				mask = 34;
				break;
			case 156:
				mask = 252;
				break;
			case 157:
				mask = 225;
				break;
			case 158:
				mask = 148;
				break;
			case 159:
				mask = 212;
				break;
			case 160:
				mask = 70;
				break;
			case 161:
				mask = 253;
				break;
			case 162:
				mask = 211;
				break;
			case 163:
				mask = 177;
				break;
			case 164:
				mask = 121;
				break;
			case 165:
				mask = 8;
				break;
			case 166:
				mask = 51;
				break;
			case 167:
				mask = 23;
				break;
			case 168:
				mask = 202;
				break;
			case 169:
				mask = 0;
				break;
			case 170:
				mask = 37;
				break;
			case 171:
				mask = 39;
				break;
			case 172:
				mask = 35;
				break;
			case 173:
				mask = 146;
				break;
			case 174:
				mask = 191;
				break;
			case 175:
				mask = 210;
				break;
			case 176:
				mask = 224;
				break;
			case 177:
				mask = 85;
				break;
			case 178:
				mask = 122;
				break;
			case 179:
				mask = 2;
				break;
			case 180:
				mask = 68;
				break;
			case 181:
				mask = 102;
				break;
			case 182:
				mask = 53;
				break;
			case 183:
				mask = 21;
				break;
			case 184:
				mask = 95;
				break;
			case 185:
				mask = 161;
				break;
			case 186:
				mask = 182;
				break;
			case 187:
				mask = 65;
				break;
			case 188:
				mask = 147;
				break;
			case 189:
				mask = 209;
				break;
			case 190:
				mask = 198;
				break;
			case 191:
				mask = 227;
				break;
			case 192:
				mask = 164;
				break;
			case 193:
				mask = 138;
				break;
			case 194:
				mask = 233;
				break;
			case 195:
				mask = 249;
				break;
			case 196:
				mask = 10;
				break;
			case 197:
				mask = 74;
				break;
			case 198:
				mask = 133;
				break;
			case 199:
				mask = 242;
				break;
			case 200:
				mask = 44;
				break;
			case 201:
				mask = 170;
				break;
			case 202:
				mask = 132;
				break;
			case 203:
				mask = 180;
				break;
			case 204:
				mask = 145;
				break;
			case 205:
				mask = 215;
				break;
			case 206:
				mask = 179;
				break;
			case 207:
				mask = 187;
				break;
			case 208:
				mask = 144;
				break;
			case 209:
				mask = 79;
				break;
			case 210:
				mask = 186;
				break;
			case 211:
				mask = 218;
				break;
			case 212:
				mask = 16;
				break;
			case 213:
				mask = 176;
				break;
			case 214:
				mask = 189;
				break;
			case 215:
				mask = 139;
				break;
			case 216:
				mask = 109;
				break;
			case 217:
				mask = 86;
				break;
			case 218:
				mask = 203;
				break;
			case 219:
				mask = 81;
				break;
			case 220:
				mask = 17;
				break;
			case 221:
				mask = 58;
				break;
			case 222:
				mask = 60;
				break;
			case 223:
				mask = 181;
				break;
			case 224:
				mask = 208;
				break;
			case 225:
				mask = 137;
				break;
			case 226:
				mask = 110;
				break;
			case 227:
				mask = 11;
				break;
			case 228:
				mask = 116;
				break;
			case 229:
				mask = 195;
				break;
			case 230:
				mask = 126;
				break;
			case 231:
				mask = 41;
				break;
			case 232:
				mask = 5;
				break;
			case 233:
				mask = 207;
				break;
			case 234:
				mask = 185;
				break;
			case 235:
				mask = 149;
				break;
			case 236:
				mask = 201;
				break;
			case 237:
				mask = 183;
				break;
			case 238:
				mask = 155;
				break;
			case 239:
				mask = 229;
				break;
			case 240:
				mask = 31;
				break;
			case 241:
				mask = 199;
				break;
			case 242:
				mask = 15;
				break;
			case 243:
				mask = 193;
				break;
			case 244:
				mask = 168;
				break;
			case 245:
				mask = 76;
				break;
			case 246:
				mask = 40;
				break;
			case 247:
				mask = 56;
				break;
			case 248:
				mask = 157;
				break;
			case 249:
				mask = 154;
				break;
			case 250:
				mask = 150;
				break;
			case 251:
				mask = 69;
				break;
			case 252:
				mask = 117;
				break;
			case 253:
				mask = 24;
				break;
			case 254:
				mask = 93;
				break;
			default:
				mask = 72;
				break;
			}
			// The even key comes from the low byte of iv and the odd key from the next byte, each
			// reduced by the mask and wrapped back into 0 to 255.
			int evenKey = (iv & 255) - mask;
			if (evenKey < 0)
				evenKey += 256;
			int oddKey = ((iv & 65535) >>> 8) - mask;
			if (oddKey < 0)
				oddKey += 256;
			// Even and odd positions use separate keys. After each character, the key is rotated
			// right by three bits within a byte and XORed with the decoded character, so every
			// output depends on the characters before it.
			for (int position = 0; position < chars.length; position++) {
				if (position % 2 == 0) {
					chars[position] ^= evenKey;
					evenKey = ((evenKey >>> 3) | (evenKey << 5)) ^ chars[position];
					evenKey &= 255;
				} else {
					chars[position] ^= oddKey;
					oddKey = ((oddKey >>> 3) | (oddKey << 5)) ^ chars[position];
					oddKey &= 255;
				}
			}
			decodedStrings[index] = new String(chars).intern();
		}
		return decodedStrings[index];
	}

	/**
	 * Filled by the static initializer and indexed by decodeString; slots that are null yield
	 * empty strings.
	 */
	private static final String[] encodedStrings;

	private static final String[] decodedStrings;

}
