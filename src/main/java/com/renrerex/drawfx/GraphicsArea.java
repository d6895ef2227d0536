package com.renrerex.drawfx;

import com.renrerex.drawfx.command.AddGraphicCommand;
import com.renrerex.drawfx.command.Command;
import com.renrerex.drawfx.command.GraphicStateCommand;
import com.renrerex.drawfx.command.MoveGraphicCommand;
import com.renrerex.drawfx.graphics.Graphic;
import com.renrerex.drawfx.handlers.BeamHandler;
import com.renrerex.drawfx.handlers.CurvedLineHandler;
import com.renrerex.drawfx.handlers.EraserHandler;
import com.renrerex.drawfx.handlers.LineHandler;
import com.renrerex.drawfx.handlers.LinkedCirclesHandler;
import com.renrerex.drawfx.handlers.MouseHandler;
import com.renrerex.drawfx.handlers.MoveHandler;
import com.renrerex.drawfx.handlers.OvalHandler;
import com.renrerex.drawfx.handlers.PenLineHandler;
import com.renrerex.drawfx.handlers.PolygonHandler;
import com.renrerex.drawfx.handlers.RectangleHandler;
import com.renrerex.drawfx.handlers.TextHandler;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.ContextMenu;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.paint.ImagePattern;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Rectangle;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Translate;

/**
 * The drawing surface: the background image with the graphics on it and the clipped parts of the image above them.
 * The drawing keeps the image's pixel coordinates and is scaled to fit the area; mouse events reach the current tool's
 * handler in those coordinates.
 */
public class GraphicsArea extends Region {

	/** The size of a drawing without an image, and the image size at which the graphic scale is 1. */
	private static final double BASE_WIDTH  = 1280;
	private static final double BASE_HEIGHT = 720;

	private final Editor                         editor;
	private final Pane                           content      = new Pane();
	private final Scale                          fitScale     = new Scale();
	private final Group                          graphicsLayer = new Group();
	private final Group                          clipLayer    = new Group();
	private final Polyline                       clipPreview  = new Polyline();
	private final Rectangle                      lasso        = new Rectangle();
	private final ObservableList<List<Point2D>>  clippedPaths = FXCollections.observableArrayList();
	private final ReadOnlyDoubleWrapper          graphicScale = new ReadOnlyDoubleWrapper(this, "graphicScale", 1);
	private final BooleanProperty                creatingNewGraphic = new SimpleBooleanProperty(this, "creatingNewGraphic");
	private       boolean                        drawingNewGraphic;
	private       MouseHandler                   handler;

	public GraphicsArea(Editor editor)
	{
		this.editor = editor;
		setPickOnBounds(true);

		ImageView imageView = new ImageView();
		imageView.imageProperty().bind(editor.imageProperty());

		Bindings.bindContent(graphicsLayer.getChildren(), editor.getGraphics());
		Bindings.bindContent(clipLayer.getChildren(), editor.getClips());
		clipLayer.setMouseTransparent(true);
		clippedPaths.addListener((ListChangeListener<List<Point2D>>) c -> {
			List<ClipPath> clips = new ArrayList<>();
			clippedPaths.forEach(path -> clips.add(new ClipPath(path)));
			editor.getClips().setAll(clips);
		});

		clipPreview.setStroke(Color.WHITE);
		clipPreview.getStrokeDashArray().setAll(6.0, 4.0);
		clipPreview.setMouseTransparent(true);
		lasso.setFill(Color.TRANSPARENT);
		lasso.setStroke(Color.WHITE);
		lasso.getStrokeDashArray().setAll(6.0, 4.0);
		lasso.setMouseTransparent(true);
		lasso.visibleProperty().bind(creatingNewGraphic.and(pressedProperty()));

		content.getChildren().setAll(imageView, graphicsLayer, clipLayer, clipPreview, lasso);
		content.getTransforms().add(fitScale);
		Rectangle contentClip = new Rectangle();
		contentClip.widthProperty().bind(content.widthProperty());
		contentClip.heightProperty().bind(content.heightProperty());
		content.setClip(contentClip);
		getChildren().add(content);

		editor.imageProperty().addListener(observable -> {
			graphicScale.set(Math.min(getAvailableWidth() / BASE_WIDTH, getAvailableHeight() / BASE_HEIGHT));
			requestLayout();
		});

		handler = createHandler(editor.getTool());
		editor.toolProperty().addListener((observable, oldTool, newTool) -> handler = createHandler(newTool));

		addEventHandler(MouseEvent.MOUSE_PRESSED, event -> route(() -> {
			handler.mousePressed(local(event));
			showMenu(event);
		}));
		addEventHandler(MouseEvent.MOUSE_DRAGGED, event -> route(() -> handler.mouseDragged(local(event))));
		addEventHandler(MouseEvent.MOUSE_RELEASED, event -> route(() -> handler.mouseReleased(local(event))));
		addEventHandler(MouseEvent.MOUSE_MOVED, event -> {
			// only a graphic or clip that is drawn point by point follows the mouse
			if (drawingNewGraphic || handler instanceof ClipHandler)
			{
				route(() -> handler.mouseMoved(local(event)));
			}
		});
	}

	private void route(Runnable call)
	{
		if (editor.getMode() == Editor.Mode.EDITOR)
		{
			call.run();
		}
	}

	/** A right click with the move tool opens the menu of the graphic under the mouse, if it has one. */
	private void showMenu(MouseEvent event)
	{
		Graphic graphic = editor.getTool() == Tool.MOVE && event.getButton() == MouseButton.SECONDARY
				? findGraphic(local(event)) : null;
		ContextMenu menu = graphic == null ? null : graphic.getMenu();
		if (menu != null && !menu.getItems().isEmpty())
		{
			menu.show(graphic, event.getScreenX(), event.getScreenY());
		}
	}

	/** The event with its coordinates in the drawing's (the image's) coordinates. */
	private MouseEvent local(MouseEvent event)
	{
		return event.copyFor(content, event.getTarget());
	}

	private MouseHandler createHandler(Tool tool)
	{
		switch (tool)
		{
			case CLIP:
				return new ClipHandler();
			case ERASER:
				return new EraserHandler(this);
			case BEAM:
				return new BeamHandler(this);
			case TEXT:
				return new TextHandler(this);
			case LINE:
				return new LineHandler(this);
			case CURVED_LINE:
				return new CurvedLineHandler(this);
			case PEN_LINE:
				return new PenLineHandler(this);
			case LINKED_CIRCLES:
				return new LinkedCirclesHandler(this);
			case RECTANGLE:
				return new RectangleHandler(this);
			case OVAL:
				return new OvalHandler(this);
			case POLYGON:
				return new PolygonHandler(this);
			default:
				return new MoveHandler(this);
		}
	}

	@Override
	protected void layoutChildren()
	{
		double width  = getAvailableWidth();
		double height = getAvailableHeight();
		double scale  = Math.min(getWidth() / width, getHeight() / height);
		content.resize(width, height);
		fitScale.setX(scale);
		fitScale.setY(scale);
		content.relocate((getWidth() - width * scale) / 2, (getHeight() - height * scale) / 2);
	}

	public Editor getEditor()
	{
		return editor;
	}

	public MouseHandler getHandler()
	{
		return handler;
	}

	/** The drawing's width: the image's, or the base width without an image. */
	public double getAvailableWidth()
	{
		Image image = editor.getImage();
		return image == null ? BASE_WIDTH : image.getWidth();
	}

	public double getAvailableHeight()
	{
		Image image = editor.getImage();
		return image == null ? BASE_HEIGHT : image.getHeight();
	}

	/** Sizes of new graphics and line widths grow with the image: 1 at 1280 x 720, 1.5 at 1920 x 1080. */
	public double getGraphicScale()
	{
		return graphicScale.get();
	}

	public ReadOnlyDoubleProperty graphicScaleProperty()
	{
		return graphicScale.getReadOnlyProperty();
	}

	public Rectangle getLassoRectangle()
	{
		return lasso;
	}

	public boolean isCreatingNewGraphic()
	{
		return creatingNewGraphic.get();
	}

	public void setCreatingNewGraphic(boolean creatingNewGraphic)
	{
		this.creatingNewGraphic.set(creatingNewGraphic);
	}

	public void setDrawingNewGraphic(boolean drawingNewGraphic)
	{
		this.drawingNewGraphic = drawingNewGraphic;
	}

	/** The point lists of the parts of the image that are shown above the graphics. */
	public ObservableList<List<Point2D>> getClippedPaths()
	{
		return clippedPaths;
	}

	/**
	 * @return the topmost graphic under the mouse, or null
	 */
	public Graphic findGraphic(MouseEvent event)
	{
		for (Object target = event.getTarget(); target instanceof Node; target = ((Node) target).getParent())
		{
			if (target instanceof Graphic && editor.getGraphics().contains(target))
			{
				return (Graphic) target;
			}
		}
		List<Graphic> graphics = editor.getGraphics();
		for (int i = graphics.size() - 1; i >= 0; i--)
		{
			Graphic graphic = graphics.get(i);
			if (graphic.isVisible() && graphic.contains(graphic.parentToLocal(event.getX(), event.getY())))
			{
				return graphic;
			}
		}
		return null;
	}

	/**
	 * @return the topmost clipped part under the mouse, or null
	 */
	public ClipPath findClip(MouseEvent event)
	{
		List<ClipPath> clips = editor.getClips();
		for (int i = clips.size() - 1; i >= 0; i--)
		{
			if (clips.get(i).contains(event.getX(), event.getY()))
			{
				return clips.get(i);
			}
		}
		return null;
	}

	public void move(Graphic graphic, double diffX, double diffY)
	{
		editor.execute(new MoveGraphicCommand(graphic, diffX, diffY, getAvailableWidth(), getAvailableHeight()));
	}

	public void erase(Graphic graphic)
	{
		editor.execute(new Command("Erase")
		{
			private GraphicStateCommand state;

			@Override
			public void execute(Editor editor)
			{
				if (editor.getSelectedGraphic() == graphic)
				{
					editor.setSelectedGraphic(null);
				}
				state = new GraphicStateCommand(graphic);
				state.setRemoved(true);
				editor.getGraphics().remove(graphic);
			}

			@Override
			public void undo(Editor editor)
			{
				state.undo();
			}
		});
	}

	public void erase(ClipPath clip)
	{
		int index = clippedPaths.indexOf(clip.path);
		editor.execute(new Command("Erase")
		{
			@Override
			public void execute(Editor editor)
			{
				clippedPaths.remove(clip.path);
			}

			@Override
			public void undo(Editor editor)
			{
				clippedPaths.add(Math.min(index, clippedPaths.size()), clip.path);
			}
		});
	}

	public void eraseSelectedGraphics()
	{
		Graphic selected = editor.getSelectedGraphic();
		if (selected != null)
		{
			erase(selected);
		}
	}

	public void duplicateSelectedGraphics()
	{
		Graphic selected = editor.getSelectedGraphic();
		if (selected != null)
		{
			// the copy's properties are set as it is made: that is part of the one command, not commands of their own
			Command.runUnrecorded(editor, () ->
			{
				Graphic copy = selected.duplicate();
				editor.execute(new AddGraphicCommand("Duplicate", copy));
				editor.setSelectedGraphic(copy);
			});
		}
	}

	private void addClip(List<Point2D> path)
	{
		editor.execute(new Command("Clip")
		{
			@Override
			public void execute(Editor editor)
			{
				clippedPaths.add(path);
			}

			@Override
			public void undo(Editor editor)
			{
				clippedPaths.remove(path);
			}
		});
	}

	/**
	 * @return the drawing at the image's size, as it is shown now
	 */
	public WritableImage createSnapshot()
	{
		SnapshotParameters parameters = new SnapshotParameters();
		parameters.setFill(Color.TRANSPARENT);
		// undoes the fitting to the area, which the snapshot of the content includes
		parameters.setTransform(new Scale(1 / fitScale.getX(), 1 / fitScale.getY())
				.createConcatenation(new Translate(-content.getLayoutX(), -content.getLayoutY())));
		parameters.setViewport(new Rectangle2D(0, 0, getAvailableWidth(), getAvailableHeight()));
		return content.snapshot(parameters, null);
	}

	/**
	 * A clipped part of the image: the image inside the path, shown above the graphics so that they seem to pass
	 * behind it. Its outline shows while the clip or eraser tool is chosen.
	 */
	public class ClipPath extends Polygon
	{
		private final List<Point2D> path;

		ClipPath(List<Point2D> path)
		{
			this.path = path;
			path.forEach(point -> getPoints().addAll(point.getX(), point.getY()));
			fillProperty().bind(Bindings.createObjectBinding(() -> {
				Image image = editor.getImage();
				// transparent rather than none, so that the eraser finds the clip inside its outline
				return image == null ? Color.TRANSPARENT
						: new ImagePattern(image, 0, 0, image.getWidth(), image.getHeight(), false);
			}, editor.imageProperty()));
			strokeProperty().bind(Bindings.createObjectBinding(
					() -> editor.getTool() == Tool.CLIP || editor.getTool() == Tool.ERASER ? Color.WHITE : (Paint) null,
					editor.toolProperty()));
			getStrokeDashArray().setAll(6.0, 4.0);
		}
	}

	/**
	 * The clip tool. Automatic: the path follows the mouse while it is dragged and closes on release. Manual: each
	 * click adds a corner; a double or right click closes the path.
	 */
	private final class ClipHandler extends MouseHandler
	{
		private final List<Point2D> points = new ArrayList<>();

		ClipHandler()
		{
			super(GraphicsArea.this);
		}

		@Override
		public void mousePressed(MouseEvent event)
		{
			super.mousePressed(event);
			if (!editor.isClippingManually())
			{
				points.clear();
			}
			else if (event.getClickCount() == 2 || event.getButton() == MouseButton.SECONDARY)
			{
				finishHandler(false);
				return;
			}
			points.add(new Point2D(event.getX(), event.getY()));
			showPreview(null);
		}

		@Override
		public void mouseDragged(MouseEvent event)
		{
			if (!editor.isClippingManually())
			{
				points.add(new Point2D(event.getX(), event.getY()));
				showPreview(null);
			}
		}

		@Override
		public void mouseMoved(MouseEvent event)
		{
			if (editor.isClippingManually() && !points.isEmpty())
			{
				showPreview(new Point2D(event.getX(), event.getY()));
			}
		}

		@Override
		public void mouseReleased(MouseEvent event)
		{
			super.mouseReleased(event);
			if (!editor.isClippingManually())
			{
				finishHandler(false);
			}
		}

		@Override
		public void finishHandler(boolean cancel)
		{
			if (!cancel && points.size() >= 3)
			{
				addClip(new ArrayList<>(points));
			}
			points.clear();
			showPreview(null);
		}

		private void showPreview(Point2D next)
		{
			List<Double> coordinates = new ArrayList<>();
			points.forEach(point -> coordinates.addAll(List.of(point.getX(), point.getY())));
			if (next != null)
			{
				coordinates.addAll(List.of(next.getX(), next.getY()));
			}
			clipPreview.getPoints().setAll(coordinates);
		}
	}
}
