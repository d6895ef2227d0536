/*
 * Tests three parts of WebAPI: getURLQueryParams on a server URL, getWebAPI(Node, callback) for a
 * node whose scene is already in a window, and a StageView inside its own stage. The second test
 * registers this class through setWebAPIImpl so that the static getWebAPI(Window) here supplies
 * API, and clears the registration afterwards. Stub's only state is the URL given to its
 * constructor; its other methods do nothing or return null, zero or false.
 */
package com.dalnodor.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.net.URL;
import java.util.List;
import java.util.Map;

import javafx.collections.ObservableMap;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import testsupport.Fx;

/** The query parameters of the server URL, the WebAPI of a node already in a window, and a StageView in its own window. */
class WebAPITest {

    /** A WebAPI of the given server URL; its other methods do nothing. */
    static class Stub extends WebAPI {
        /**
         * Returned by getServerName, the only method of the stub that hands back the URL given to
         * the constructor.
         */
        final String url;
        Stub(String url) { this.url = url; }
        public String getServerName() { return url; }
        public void setCookie(String k, String v) {} public void deleteCookie(String k) {}
        public ObservableMap<String, String> getCookies() { return null; }
        public Map<String, String> getWebsocketCookies() { return null; }
        public boolean isMobile() { return false; } public String getLanguage() { return null; }
        public List<String> getLanguages() { return null; } public Map<String, List<String>> getHeaders() { return null; }
        public Rectangle2D getBrowserSize() { return null; } public int getInstanceID() { return 0; }
        public String getServer() { return null; } public void addInstanceCloseListener(InstanceCloseListener l) {}
        public void removeInstanceCloseListener(InstanceCloseListener l) {} public void loadJSFile(URL u) {}
        public void executeScript(String s) {} public String executeScriptWithReturn(String s) { return null; }
        public void executeScriptWithListener(String s, ScriptResultListener l) {}
        public String createPublicFile(URL u) { return null; } public void downloadURL(URL u) {}
        public void downloadResource(String r) {} public void openLocalURL(URL u) {} public void openLocalResource(String r) {}
        public void registerValue(String n, Node node) {} public void registerValue(String n, String v) {}
        public void registerJavaFunction(String n, WebCallback c) {} public void layoutRoot(Scene s) {}
        public void requestLayout(Scene s) {} public void openURL(String u) {} public void openURLAsTab(String u) {}
        public void openURLAsPopup(String u) {} public void openStageAsTab(Stage s) {} public void openStageAsPopup(Stage s) {}
        public FileUploader makeFileUploadNode(Node n) { return null; } public void setLossless(Image i, boolean c) {}
    }

    /**
     * One shared instance, so assertSame can check that the lookup hands back exactly this object.
     */
    static final WebAPI API = new Stub("http://host/");

    /** The implementation looked up by WebAPI.getWebAPI(Window) while the test runs as the browser. */
    public static WebAPI getWebAPI(Window w) {
        return API;
    }

    @Test
    void queryValuesKeepEncodedSeparatorsAndEqualsSigns() {
        // Expected: %26 and %3D decode to & and = inside q's value instead of splitting it, the =
        // inside YWI= stays because only the first = splits key from value, + stays a plus, not a
        // space, and e with no = maps to an empty string.
        assertEquals(Map.of("q", "a&b=c", "k", "YWI=", "p", "1+2", "e", ""),
                new Stub("http://host/app?q=a%26b%3Dc&k=YWI=&p=1+2&e").getURLQueryParams());
    }

    @Test
    void nodeAlreadyInAWindowGetsItsWebAPI() {
        // A one-element array lets the lambda on the FX thread store the callback's result for the
        // check after Fx.run.
        WebAPI[] got = new WebAPI[1];
        WebAPI.setWebAPIImpl(WebAPITest.class);
        try {
            Fx.run(() -> {
                Region node = new Region();
                // The scene goes onto a stage before the lookup, so the node already has a window;
                // the stage is never shown.
                new Stage().setScene(new Scene(node));
                WebAPI.getWebAPI(node, api -> got[0] = api);
            });
        } finally {
            // Reset in finally so that a failing lookup still leaves no implementation registered
            // for other tests.
            WebAPI.setWebAPIImpl(null);
        }
        // Checked after Fx.run returns, so the callback must have run during it, not later.
        assertSame(API, got[0]);
    }

    @Test
    void stageViewBelowABarInItsOwnWindowKeepsTheWindowSize() throws InterruptedException {
        Stage stage = Fx.call(() -> {
            Stage s = new Stage();
            Region bar = new Region();
            bar.setMinHeight(40);
            // BorderPane's second argument is the top, so the 40-pixel bar sits above the
            // StageView in a 400 by 300 scene.
            s.setScene(new Scene(new BorderPane(new StageView(s), bar, null, null, null), 400, 300));
            s.show();
            return s;
        });
        // Gives the StageView a second to lay out; the window must then still be 300 high, within
        // one pixel.
        Thread.sleep(1000);
        assertEquals(300, Fx.call(stage::getHeight), 1);
        Fx.run(stage::close);
    }
}
