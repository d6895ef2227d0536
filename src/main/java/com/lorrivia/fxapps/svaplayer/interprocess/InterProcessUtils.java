/*
 * Computes where to place one window flush against a side of another window's rectangle and
 * applies it to either an AWT Window or a JavaFX Window. Both public overloads drop out when the
 * window is hidden, then hand over to one shared routine that measures the desktop, optionally
 * pushes the target rectangle away from the chosen screen edge, derives the new bounds, clips them
 * to the desktop and sets them. Bringing a Stage to the front is queued on the JavaFX thread, with
 * a reflective always-on-top toggle on runtimes that pass the Java version check. The file also
 * has string-array helpers, a dotted-version comparison and a random long id source.
 */
package com.lorrivia.fxapps.svaplayer.interprocess;

import com.lorrivia.fxapps.svaplayer.utils.SvaPlayerUtils;
import com.lorrivia.fxapps.svaplayer.utils.Vlogger;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.Stage;

public class InterProcessUtils {

    /**
     * Does nothing for a window that is not showing, so a hidden frame is never repositioned or
     * raised.
     */
    public static void moveFormerToLatter(Window beingMoved, Rectangle under, int hitSide, boolean clear) {
        if (!beingMoved.isShowing()) {
            return;
        }
        placeBeside(beingMoved, under, hitSide, clear);
    }

    /**
     * Same as the AWT overload, for a JavaFX window, which is handled on the JavaFX branches of
     * the shared routine.
     */
    public static void moveFormerToLatter(javafx.stage.Window beingMoved, Rectangle under, int hitSide, boolean clear) {
        if (!beingMoved.isShowing()) {
            return;
        }
        placeBeside(beingMoved, under, hitSide, clear);
    }

    /**
     * Takes an Object so one body serves both window kinds, and every later branch casts to AWT
     * Window or else to the JavaFX Window. Any side value other than the four known sides leaves
     * the window where it is.
     */
    private static void placeBeside(Object beingMoved, Rectangle under, int hitSide, boolean clear) {
        if (hitSide == InterProcessConstants.SIDE_NOTHING_INT) {
            return;
        }
        if (beingMoved == null || under == null) {
            return;
        }

        //------------------------------------------------------------------------------
        // Get the current world, or desktop bounds.
        //------------------------------------------------------------------------------
        int mostLeft = 0;
        // Both window kinds are brought to an AWT Rectangle, and JavaFX double coordinates are
        // truncated to int.
        Rectangle topWindow = null;
        if (beingMoved instanceof Window) {
            topWindow = ((Window) beingMoved).getBounds();
        } else {
            javafx.stage.Window fxWindow = (javafx.stage.Window) beingMoved;
            topWindow = new Rectangle((int) fxWindow.getX(), (int) fxWindow.getY(), (int) fxWindow.getWidth(), (int) fxWindow.getHeight());
        }
        // The desktop width is the sum of all screen widths. The height is the smallest height
        // among screens that touch either window.
        Rectangle bounds = new Rectangle();
        // With no AWT display, JavaFX visual bounds are used instead, and the first screen's
        // height seeds the height even if it touches neither window.
        if (GraphicsEnvironment.isHeadless()) {
            ObservableList<Screen> screens = Screen.getScreens();
            for (Screen gd : screens) {
                Rectangle2D screenBounds = gd.getVisualBounds();
                // mostLeft starts at 0, so it can only become negative, when a screen sits left of
                // the origin.
                mostLeft = (int) Math.min(mostLeft, screenBounds.getMinX());
                bounds.setSize(bounds.width += (int) screenBounds.getWidth(), bounds.height);
                if (bounds.height == 0) {
                    bounds.setSize(bounds.width, bounds.height = (int) screenBounds.getHeight());
                }
                if (screenBounds.intersects(topWindow.x, topWindow.y, topWindow.width, topWindow.height) || screenBounds.intersects(under.x, under.y, under.width, under.height)) {
                    if (bounds.height == 0) {
                        bounds.setSize(bounds.width, bounds.height = (int) screenBounds.getHeight());
                    } else {
                        bounds.setSize(bounds.width, bounds.height = Math.min(bounds.height, (int) screenBounds.getHeight()));
                    }
                }
            }
        } else {
            // On this branch the height stays 0 when no screen intersects either rectangle, and
            // every later bottom clip then works against zero.
            GraphicsDevice[] gds = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
            for (GraphicsDevice gd : gds) {
                Rectangle screenBounds = gd.getDefaultConfiguration().getBounds();
                mostLeft = Math.min(mostLeft, screenBounds.x);
                bounds.setSize(bounds.width += screenBounds.width, bounds.height);
                if (screenBounds.intersects(topWindow.x, topWindow.y, topWindow.width, topWindow.height) || screenBounds.intersects(under.x, under.y, under.width, under.height)) {
                    if (bounds.height == 0) {
                        bounds.setSize(bounds.width, bounds.height = (int) screenBounds.getHeight());
                    } else {
                        bounds.setSize(bounds.width, bounds.height = Math.min(bounds.height, (int) screenBounds.getHeight()));
                    }
                }
            }
        }

        //------------------------------------------------------------------------------
        // If asked to, keep the under window clear of the screen edges on the side
        // where the moved window will go.
        //------------------------------------------------------------------------------
        int safeWorkMinX = 0;
        int safeWorkMinY = 0;
        int safeWorkMaxX = 0;
        int safeWorkMaxY = 0;
        // Only these local copies are changed by the margin logic below. The under rectangle that
        // was passed in and its window are left as they are.
        int topWindowWidth = topWindow.width;
        int topWindowHeight = topWindow.height;
        int underX = under.x;
        int underY = under.y;
        int underW = under.width;
        int underH = under.height;
        int mainWorkingAreaWidth = bounds.width;
        int mainWorkingAreaHeight = bounds.height;
        // Keeps a 200-pixel margin between the under rectangle and the screen edge on the hit
        // side, so the moved window has room. underRunning makes sure at most one adjustment
        // applies.
        if (clear) {
            boolean underRunning = false;
            // Example: underY 50 becomes 200, and with a height of 1080 and underH 1000 the bottom
            // 1200 overflows, so underH becomes 880.
            if (hitSide == InterProcessConstants.SIDE_NORTH_INT && underY < 200) {
                underRunning = true;
                underY = 200;
                if (underY + underH > mainWorkingAreaHeight) {
                    underH = mainWorkingAreaHeight - 200;
                }
            }
            if (!underRunning) {
                // Example: width 1920, underX 1600, underW 400 gives a right edge of 2000, past
                // 1720, so underX becomes 1920 - 400 - 200 = 1320.
                if (hitSide == InterProcessConstants.SIDE_EAST_INT && underX + underW > mainWorkingAreaWidth - 200) {
                    underRunning = true;
                    if (underW < mainWorkingAreaWidth - 200) {
                        underX = mainWorkingAreaWidth - underW - 200;
                    } else {
                        // If it is wider than that, we'll just have to shrink it.
                        underX = 0;
                        underW = mainWorkingAreaWidth - 200;
                    }
                }
            }
            if (!underRunning) {
                // Example: height 1080, underY 700, underH 300 gives 1000, past 880, so underY
                // becomes 1080 - 300 - 200 = 580.
                if (hitSide == InterProcessConstants.SIDE_SOUTH_INT && underY + underH > mainWorkingAreaHeight - 200) {
                    underRunning = true;
                    if (underH < mainWorkingAreaHeight - 200) {
                        // If the window can fit within the workspace then we'll fit it there.
                        underY = mainWorkingAreaHeight - underH - 200;
                    } else {
                        // If it is taller than that, we'll just have to shrink it.
                        underY = 0;
                        underH = mainWorkingAreaHeight - 200;
                    }
                }
            }
            if (!underRunning) {
                if (hitSide == InterProcessConstants.SIDE_WEST_INT && underX < 200) {
                    underRunning = true;
                    underX = 200;
                    if (underX + underW > mainWorkingAreaWidth) {
                        underW = mainWorkingAreaWidth - 200;
                    }
                }
            }

            // A severe log entry marks each placement that needed the margin adjustment.
            if (underRunning) {
                Logger.getLogger(InterProcessUtils.class.getName()).log(Level.SEVERE, "H\u00e9r hef\u00f0i \u00feurft a\u00f0 f\u00e6ra hinn gluggann!");
            }
        }

        int preparationX = 0;
        int preparationY = 0;
        int preparationW = 0;
        int preparationH = 0;
        int correctionW = 0;
        int correctionH = 0;

        // North and south placements take the under width and keep the moved window's own height.
        // East and west take the under height and keep the moved window's own width.
        if (hitSide == InterProcessConstants.SIDE_NORTH_INT) {
            // Place the moved window above the under window.

            preparationX = underX;
            preparationY = underY - topWindowHeight;
            preparationW = underW;
            preparationH = topWindowHeight;

        } else if (hitSide == InterProcessConstants.SIDE_EAST_INT) {

            preparationX = underX + underW;
            preparationY = underY;
            preparationH = underH;
            preparationW = topWindowWidth;

        } else if (hitSide == InterProcessConstants.SIDE_SOUTH_INT) {
            preparationX = underX;
            preparationY = underY + underH;
            preparationH = topWindowHeight;
            preparationW = underW;

        } else if (hitSide == InterProcessConstants.SIDE_WEST_INT) {
            preparationX = underX - topWindowWidth;
            preparationY = underY;
            preparationW = topWindowWidth;
            preparationH = underH;

        } else {
            // An unknown side is logged and nothing is moved.
            Logger.getLogger(InterProcessUtils.class.getName()).log(Level.SEVERE, "son of a bitch: " + hitSide);
            return;
        }

        // The overhang past the leftmost edge is cut from the width. With mostLeft 0, x=-150 w=400
        // becomes x=0 w=250.
        if (preparationX < mostLeft) {
            // Clip it at the left edge.
            correctionW = preparationX - mostLeft;
            preparationX = mostLeft;
            preparationW += correctionW;
        }
        // The right edge lies the working width right of the leftmost edge. For example, a
        // working width of 3200 with mostLeft 0 and x=3000 w=400 gives w=200.
        if (preparationX + preparationW > mostLeft + mainWorkingAreaWidth) {
            // Clip it at the right edge.
            correctionW = preparationX + preparationW - mostLeft - mainWorkingAreaWidth;
            preparationW -= correctionW;
        }

        // The top clip measures against y 0, not against mostLeft's vertical counterpart. Example:
        // y -50, h 300 becomes y 0, h 250.
        if (preparationY < 0) {
            // Clip it at the top edge.
            correctionH = preparationY;
            preparationY = 0;
            preparationH += correctionH;
        }
        // Example: height 1080, y 900, h 300 overflows by 120, so h becomes 180.
        if (preparationY + preparationH > mainWorkingAreaHeight) {
            // Clip it at the bottom edge.
            correctionH = preparationY + preparationH - mainWorkingAreaHeight;
            preparationH -= correctionH;
        }

        if (beingMoved instanceof Window) {
            Window beingMovedFrame = (Window) beingMoved;
            beingMovedFrame.setBounds(preparationX, preparationY, preparationW, preparationH);
            // Toggle always-on-top to bring it up without activating it.
            if (!beingMovedFrame.isActive()) {
                beingMovedFrame.setAlwaysOnTop(true);
                beingMovedFrame.setAlwaysOnTop(false);
            }
        } else {
            // JavaFX windows get position and size through four separate setters.
            javafx.stage.Window beingMovedWindow = (javafx.stage.Window) beingMoved;
            beingMovedWindow.setX(preparationX);
            beingMovedWindow.setY(preparationY);
            beingMovedWindow.setWidth(preparationW);
            beingMovedWindow.setHeight(preparationH);
            // On Mac a Stage is also raised, through toFront, which skips a focused stage and
            // queues the rest.
            if (beingMovedWindow instanceof Stage && InterProcessVeryCleanUtils.isMac()) {
                toFront((Stage) beingMovedWindow);
            }
        }
    }

    /**
     * Yields x, y, width, height as decimal strings, in that order.
     */
    public static String[] toParams(Rectangle rectangle) {
        return toStringParams(String.valueOf(rectangle.x), String.valueOf(rectangle.y), String.valueOf(rectangle.width), String.valueOf(rectangle.height));
    }

    /**
     * A null array yields an empty array, and a null element becomes the string "null".
     */
    public static String[] toStringParams(Object... par) {
        if (par == null) {
            return new String[0];
        }
        String[] ret = new String[par.length];
        for (int cntr = 0; cntr < par.length; cntr++) {
            ret[cntr] = String.valueOf(par[cntr]);
        }
        return ret;
    }

    /**
     * Skips a stage that is already focused and never starts the extra thread.
     */
    public static boolean toFront(Stage stage) {
        return toFront(stage, true, false);
    }

    /**
     * Returns false only when the stage is focused and skipping was asked for. Otherwise it
     * returns true at once, before any of the raising has run, because that work is queued for the
     * JavaFX application thread.
     */
    public static boolean toFront(final Stage stage, boolean skipIfFocused, final boolean andRobitize) {
        if (skipIfFocused && stage.isFocused()) {
            return false;
        }
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Example: "1.8.0_20" compares equal and "11.0.2" is later, because 11 beats 1.
                // Both take the fuller path, while "1.8.0_05" only calls toFront.
                if (!InterProcessUtils.isJavaEqualToOrLater("1", "8", "0", "20")) {
                    stage.toFront();
                } else {
                    try {
                        // The stage is restored and shown first, because toFront has nothing to
                        // raise while the stage is iconified or hidden.
                        if (stage.isIconified()) {
                            stage.setIconified(false);
                        }
                        if (!stage.isShowing()) {
                            stage.show();
                        }
                        stage.toFront();
                        // setAlwaysOnTop is found by reflection. Setting it true and then false
                        // lifts the stage above other windows without leaving it pinned.
                        Method javafx_8_setAlwaysOnTop = stage.getClass().getMethod("setAlwaysOnTop", boolean.class);
                        javafx_8_setAlwaysOnTop.invoke(stage, true);
                        javafx_8_setAlwaysOnTop.invoke(stage, false);

                        if (andRobitize) {
                            // A separate thread runs robotizeActive, so that call happens off the
                            // JavaFX application thread.
                            Thread robotizer = new Thread() {
                                @Override
                                public void run() {
                                    SvaPlayerUtils.robotizeActive(stage);
                                }
                            };
                            robotizer.start();
                        }
                    } catch (Throwable e) {
                        Vlogger.log(this.getClass(), Level.SEVERE, null, e);
                    }
                }
            }
        });
        return true;
    }

    public static boolean isJavaEqualToOrLater(String... strings) {
        // An "-ea" suffix is removed before comparing.
        return isVersionEqualToOrLater(System.getProperty("java.version").replace("-ea", ""), strings);
    }

    /**
     * Compares part by part and stops at the first part that differs. Target parts that are
     * missing count as 0. It returns true when all compared parts are equal, including when the
     * running version has fewer parts than the target.
     */
    private static boolean isVersionEqualToOrLater(String version, String... strings) {
        if (strings.length == 0) {
            // This'll be a development problem. It can't be dynamic.
            throw new IllegalArgumentException("incomprehensible version");
        }

        // Each non-digit becomes a space, so "1.7.0_04" tokenizes as 1, 7, 0, 04, and 04 parses as
        // 4.
        for (char c : version.toCharArray()) {
            if (!Character.isDigit(c)) {
                version = version.replace(c, ' ');
            }
        }
        StringTokenizer versionToks = new StringTokenizer(version);
        String[] against = strings;
        int p = 0;
        while (versionToks.hasMoreElements()) {
            // Example: version 1.7.0_04 against ("1","8"): 1 equals 1, then 8 > 7 returns false.
            int a = p < against.length ? Integer.parseInt(against[p]) : 0;
            p++;
            int v = Integer.parseInt(versionToks.nextToken());
            if (a > v) {
                return false;
            }
            if (a < v) {
                return true;
            }
        }
        return true;
    }

    private static final SecureRandom RAND = new SecureRandom();

    /**
     * Each call draws a fresh random long from one shared SecureRandom. It can be negative and is
     * not checked against earlier values.
     */
    public static long guid() {
        return RAND.nextLong();
    }

}
