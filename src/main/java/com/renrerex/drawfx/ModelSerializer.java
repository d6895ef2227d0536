/*
 * Builds Gson instances from a shared builder of adapters for JavaFX values: colours as web
 * strings, fonts as name and size, durations in milliseconds, points as x/y objects and images as
 * Base64 PNG. Each direction then adds a Graphic adapter. Writing and reading find a graphic's
 * stored properties by reflection under the same rules, so each property is read back under the
 * name it was written with. Geometry that is not held in such properties goes into the extra
 * fields points, xs/ys and radii. Reading needs the Editor because every graphic is constructed
 * with it.
 */
package com.renrerex.drawfx;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.renrerex.drawfx.graphics.BeamGraphic;
import com.renrerex.drawfx.graphics.CurvedLineGraphic;
import com.renrerex.drawfx.graphics.Graphic;
import com.renrerex.drawfx.graphics.LineGraphic;
import com.renrerex.drawfx.graphics.LinkedCirclesGraphic;
import com.renrerex.drawfx.graphics.MultiLineGraphicBase;
import com.renrerex.drawfx.graphics.OvalGraphic;
import com.renrerex.drawfx.graphics.PenLineGraphic;
import com.renrerex.drawfx.graphics.PolygonGraphic;
import com.renrerex.drawfx.graphics.RectangleGraphic;
import com.renrerex.drawfx.graphics.TextGraphic;
import com.renrerex.drawfx.model.Model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.WritableBooleanValue;
import javafx.beans.value.WritableDoubleValue;
import javafx.beans.value.WritableIntegerValue;
import javafx.beans.value.WritableStringValue;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Point2D;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.util.Duration;

import javax.imageio.ImageIO;

/**
 * Stores a drawing (image, animation duration, graphics, clip paths) as JSON and reads it back. A graphic is
 * written as its type and the values of its own properties (those its classes declare, not the Node's), plus its
 * points, vertices or circle radii; it is read back into a new graphic of that type.
 */
class ModelSerializer {

    /**
     * Gson cannot take List<Point2D>.class, so the anonymous TypeToken subclasses keep the list
     * types' type arguments for serialize and deserialize.
     */
    private static final Type POINTS = new TypeToken<List<Point2D>>() {}.getType();
    private static final Type NUMBERS = new TypeToken<List<Double>>() {}.getType();
    /**
     * The value classes, besides enums, that a property may hold and still be stored. valueType
     * drops a property of any other value type.
     */
    private static final Set<Class<?>> VALUE_TYPES = Set.of(Boolean.class, Integer.class, Double.class, String.class,
            Color.class, Font.class, Duration.class);
    /** Properties of a graphic's view state, not of the drawing. */
    private static final Set<String> VIEW_STATE = Set.of("selected", "showHandles", "editing");

    /**
     * Registered for the type hierarchy, so the adapter handles every Graphic subclass wherever
     * the model holds graphics.
     */
    static String toJson(Model model) {
        return builder().registerTypeHierarchyAdapter(Graphic.class,
                (JsonSerializer<Graphic>) (graphic, type, context) -> write(graphic, context)).create().toJson(model);
    }

    /**
     * Bad input ends in an exception, not a partly filled model. For example, an unknown type name
     * makes Graphic.Type.valueOf throw inside read.
     */
    static Model fromJson(String json, Editor editor) {
        return builder().registerTypeHierarchyAdapter(Graphic.class,
                (JsonDeserializer<Graphic>) (element, type, context) -> read(element.getAsJsonObject(), editor, context))
                .create().fromJson(json, Model.class);
    }

    /**
     * @return a gson builder that (de)serialises the JavaFX values of drawings and presets
     */
    static GsonBuilder builder() {
        return new GsonBuilder().disableHtmlEscaping()
                .registerTypeAdapter(Color.class, new Adapter<Color>(color -> new JsonPrimitive(color.toString()),
                        json -> Color.web(json.getAsString())))
                .registerTypeAdapter(Font.class, new Adapter<Font>(font -> {
                    JsonObject json = new JsonObject();
                    // getName is the full face name, which already names the weight and posture,
                    // so name and size are enough to build the Font again.
                    json.addProperty("name", font.getName());
                    json.addProperty("size", font.getSize());
                    return json;
                }, json -> new Font(json.getAsJsonObject().get("name").getAsString(),
                        json.getAsJsonObject().get("size").getAsDouble())))
                .registerTypeAdapter(Duration.class, new Adapter<Duration>(duration -> new JsonPrimitive(duration.toMillis()),
                        json -> Duration.millis(json.getAsDouble())))
                .registerTypeAdapter(Point2D.class, new Adapter<Point2D>(point -> {
                    // A point is written as an object, for example {"x":10.0,"y":20.0}.
                    JsonObject json = new JsonObject();
                    json.addProperty("x", point.getX());
                    json.addProperty("y", point.getY());
                    return json;
                }, json -> new Point2D(json.getAsJsonObject().get("x").getAsDouble(),
                        json.getAsJsonObject().get("y").getAsDouble())))
                .registerTypeHierarchyAdapter(Image.class, new Adapter<Image>(ModelSerializer::writeImage,
                        json -> new Image(new ByteArrayInputStream(Base64.getDecoder().decode(json.getAsString())))));
    }

    /**
     * ImageIO writes AWT images, so the JavaFX image goes through a BufferedImage first. The PNG
     * bytes then become one Base64 string, which the reader decodes into a new Image.
     */
    private static JsonElement writeImage(Image image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", out);
        } catch (IOException e) {
            // The adapter's Function cannot throw a checked exception, so the failure is rethrown
            // as Gson's unchecked JsonIOException.
            throw new JsonIOException(e);
        }
        return new JsonPrimitive(Base64.getEncoder().encodeToString(out.toByteArray()));
    }

    private static JsonObject write(Graphic graphic, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        // The type is written first so that read can construct the matching graphic before it sets
        // any property.
        json.addProperty("type", graphic.getType().name());
        properties(graphic).forEach((name, method) -> {
            Property<Object> property = property(graphic, method);
            // Bound properties are skipped because their value follows another property, and
            // setValue on them would throw on read. Null values are left out, so on read the new
            // graphic keeps its own value for them.
            if (!property.isBound() && property.getValue() != null) {
                // The value class comes from valueType, not from the value itself. For example, a
                // DoubleProperty gives Double and is written as a plain JSON number.
                json.add(name, context.serialize(property.getValue(), valueType(method)));
            }
        });
        if (graphic instanceof MultiLineGraphicBase) {
            // Each point is copied into a new Point2D, so the list goes through the Point2D
            // adapter whatever type getPoints holds.
            json.add("points", context.serialize(((MultiLineGraphicBase<?, ?>) graphic).getPoints().stream()
                    .map(point -> new Point2D(point.getX(), point.getY())).toList(), POINTS));
        }
        if (graphic instanceof PolygonGraphic) {
            PolygonGraphic polygon = (PolygonGraphic) graphic;
            // Vertices are stored as two parallel number lists. For example, vertices (0,0),
            // (10,0), (5,8) give xs [0,10,5] and ys [0,0,8].
            json.add("xs", context.serialize(polygon.getXProperties().stream().map(DoubleProperty::get).toList(), NUMBERS));
            json.add("ys", context.serialize(polygon.getYProperties().stream().map(DoubleProperty::get).toList(), NUMBERS));
        }
        if (graphic instanceof LinkedCirclesGraphic) {
            // Each circle's x and y radius is packed into a Point2D only to reuse the point
            // format. read unpacks them into EllipseState objects.
            json.add("radii", context.serialize(((LinkedCirclesGraphic) graphic).retrieveEllipseStatesForSaving().stream()
                    .map(state -> new Point2D(state.getRadiusX(), state.getRadiusY())).toList(), POINTS));
        }
        return json;
    }

    private static Graphic read(JsonObject json, Editor editor, JsonDeserializationContext context) {
        // A fresh graphic of the stored type is made first, so any property missing from the JSON
        // keeps that constructor's value.
        Graphic graphic = create(Graphic.Type.valueOf(json.get("type").getAsString()), editor);
        properties(graphic).forEach((name, method) -> {
            Property<Object> property = property(graphic, method);
            // Bound properties are left alone here too, since setValue on a bound property throws.
            if (json.has(name) && !property.isBound()) {
                property.setValue(context.deserialize(json.get(name), valueType(method)));
            }
        });
        // These steps follow which fields are present, not the graphic's class. A points field on
        // a graphic that is not a MultiLineGraphicBase fails with a ClassCastException.
        if (json.has("points")) {
            List<Point2D> points = context.deserialize(json.get("points"), POINTS);
            // Points are appended one at a time through addPoint, in their saved order.
            points.forEach(point -> ((MultiLineGraphicBase<?, ?>) graphic).addPoint(point.getX(), point.getY()));
        }
        if (json.has("xs")) {
            PolygonGraphic polygon = (PolygonGraphic) graphic;
            List<Double> xs = context.deserialize(json.get("xs"), NUMBERS);
            List<Double> ys = context.deserialize(json.get("ys"), NUMBERS);
            // Both coordinate lists are replaced with fresh properties. write always produces xs
            // and ys of equal length, one entry per vertex.
            polygon.getXProperties().setAll(xs.stream().map(SimpleDoubleProperty::new).toList());
            polygon.getYProperties().setAll(ys.stream().map(SimpleDoubleProperty::new).toList());
        }
        if (json.has("radii")) {
            List<Point2D> radii = context.deserialize(json.get("radii"), POINTS);
            ((LinkedCirclesGraphic) graphic).applyEllipseStatesAfterLoading(radii.stream()
                    .map(radius -> new LinkedCirclesGraphic.EllipseState(radius.getX(), radius.getY())).toList());
        }
        return graphic;
    }

    /**
     * POLYGON, and any type not listed here, falls to the default and becomes a PolygonGraphic.
     */
    private static Graphic create(Graphic.Type type, Editor editor) {
        switch (type) {
            case TEXT:
                return new TextGraphic(editor);
            case BEAM:
                return new BeamGraphic(editor);
            case LINE:
                return new LineGraphic(editor);
            case CURVED_LINE:
                return new CurvedLineGraphic(editor);
            case PEN_LINE:
                return new PenLineGraphic(editor);
            case LINKED_CIRCLES:
                return new LinkedCirclesGraphic(editor);
            case RECTANGLE:
                return new RectangleGraphic(editor);
            case OVAL:
                return new OvalGraphic(editor);
            default:
                return new PolygonGraphic(editor);
        }
    }

    /**
     * @return the writable properties, by name, that the graphic's own classes declare and whose values are stored
     */
    private static Map<String, Method> properties(Graphic graphic) {
        // A TreeMap keeps the names sorted, so the JSON lists properties in alphabetical order.
        Map<String, Method> properties = new TreeMap<>();
        // getMethods returns public methods, inherited ones included. The declaring-class test
        // then drops Node's own property methods and keeps those that Graphic or its subclasses
        // declare.
        for (Method method : graphic.getClass().getMethods()) {
            // For example, colorProperty gives color. A method without the suffix keeps its full
            // name, which fails the first test below.
            String name = method.getName().replaceFirst("Property$", "");
            // Bridge methods are excluded so that a covariant override is counted once. Names
            // starting with "animated" and the view-state names are never stored.
            if (!name.equals(method.getName()) && method.getParameterCount() == 0 && !method.isBridge()
                    && Property.class.isAssignableFrom(method.getReturnType())
                    && Graphic.class.isAssignableFrom(method.getDeclaringClass()) && !VIEW_STATE.contains(name)
                    && !name.startsWith("animated") && valueType(method) != null) {
                properties.put(name, method);
            }
        }
        return properties;
    }

    @SuppressWarnings("unchecked")
    private static Property<Object> property(Graphic graphic, Method method) {
        try {
            // Lets a public method whose declaring class is not public be invoked reflectively,
            // which would otherwise throw IllegalAccessException.
            method.setAccessible(true);
            return (Property<Object>) method.invoke(graphic);
        } catch (ReflectiveOperationException e) {
            throw new JsonIOException(e);
        }
    }

    /**
     * @return the class of the property's value if it is stored, else null
     */
    private static Class<?> valueType(Method method) {
        // Properties holding primitives are recognised by their Writable interface, so a
        // DoubleProperty maps to Double. Otherwise the first type argument of the declared return
        // type is used: ObjectProperty<Color> gives Color, while a raw, wildcard or type-variable
        // argument gives null.
        Class<?> type = method.getReturnType();
        Class<?> valueType = WritableDoubleValue.class.isAssignableFrom(type) ? Double.class
                : WritableIntegerValue.class.isAssignableFrom(type) ? Integer.class
                : WritableBooleanValue.class.isAssignableFrom(type) ? Boolean.class
                : WritableStringValue.class.isAssignableFrom(type) ? String.class
                : method.getGenericReturnType() instanceof ParameterizedType parameterized
                        && parameterized.getActualTypeArguments()[0] instanceof Class<?> argument ? argument : null;
        // The class is kept only if it is an enum or in VALUE_TYPES. For example,
        // ObjectProperty<Paint> gives null, so that property is neither written nor read.
        return valueType != null && (valueType.isEnum() || VALUE_TYPES.contains(valueType)) ? valueType : null;
    }

    /**
     * Pairs a writing function and a reading function in one object, so each value type registers
     * both together. The declared type and the context are ignored.
     */
    private static class Adapter<T> implements JsonSerializer<T>, JsonDeserializer<T> {

        private final Function<T, JsonElement> writer;
        private final Function<JsonElement, T> reader;

        Adapter(Function<T, JsonElement> writer, Function<JsonElement, T> reader) {
            this.writer = writer;
            this.reader = reader;
        }

        @Override
        public JsonElement serialize(T value, Type type, JsonSerializationContext context) {
            return writer.apply(value);
        }

        @Override
        public T deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            return reader.apply(json);
        }
    }
}
