/*
 * Serves files on the loopback address and checks OnlineImageCache against them: a complete
 * download whose local copy is bound back to the item, a download that breaks off and must leave
 * no copy, and the clean-up that deletes old copies from the cache's folder. brokenUrl starts a
 * raw socket server whose body ends early; MediaPlayerCacheTest uses it too. The cache's static
 * pending map and dir are read directly to tell when a download has ended and where copies live.
 */
package com.renrerex.pb.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrerex.pb.model.ImageItem;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.beans.property.SimpleStringProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.WritableImage;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import testsupport.Fx;

/** An image item naming a URL (served on 127.0.0.1) gets it downloaded and its copy bound back; old copies go. */
class OnlineImageCacheTest {

    @Test
    void downloadsAnOnlineImageAndBindsItsCopy() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The served body is a blank 7 by 5 PNG, so the downloaded image can be recognised by its
        // width.
        ImageIO.write(SwingFXUtils.fromFXImage(new WritableImage(7, 5), null), "png", png);
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The exact length is declared, so the body is complete when the exchange is closed.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            // nanoTime makes the URL new to the cache, so copies left in the cache folder by
            // earlier runs cannot answer it.
            String url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/img-" + System.nanoTime() + ".png";
            ImageItem item = (ImageItem) MediaPlayerCacheTest.item(Path.of("unused"), "Image", "\"if\":\"" + url + "\"");
            // Until the download is done the item has no image.
            assertNull(Fx.call(item::getImage));
            // When the copy is saved, the item's image file switches from the URL to a file: URL.
            Fx.waitFor("download", 10_000, () -> Fx.call(item::getImageFile).startsWith("file:"));
            assertEquals(7, (int) Fx.call(item::getImage).getWidth());
            // Asking the cache for the same URL again gives the local copy at once.
            assertEquals(item.getImageFile(), OnlineImageCache.get(url, new SimpleStringProperty()));
        } finally {
            server.stop(0);
        }
    }

    /** A URL on 127.0.0.1 whose body breaks off: one chunk of {@code bytes} zeros, then the connection ends a second later. */
    static String brokenUrl(String name, int bytes) throws Exception {
        ServerSocket server = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // Connections are served one after another until accept fails; then the thread ends.
            while (true) {
                try (Socket socket = server.accept()) {
                    // Reads the request headers up to the blank line; count drives the lazy stream
                    // so they are really consumed.
                    new BufferedReader(new InputStreamReader(socket.getInputStream())).lines()
                            .takeWhile(line -> !line.isEmpty()).count();
                    // Declares chunked encoding and one chunk of the given size in hex (2000 gives
                    // "7d0"), then writes those bytes but never the chunk's end or the final
                    // zero-length chunk, so the body is incomplete when the socket closes.
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                            + Integer.toHexString(bytes) + "\r\n").getBytes());
                    socket.getOutputStream().write(new byte[bytes]);
                    // Holds the connection open for a second before try-with-resources closes it.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    return;
                }
            }
        });
        // A daemon thread does not keep the JVM alive after the tests end.
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/" + name;
    }

    @Test
    void aBrokenDownloadLeavesNoCopy() throws Exception {
        String url = brokenUrl("broken-" + System.nanoTime() + ".png", 2000);
        SimpleStringProperty property = new SimpleStringProperty();
        // While the download runs, the cache returns the URL itself.
        assertEquals(url, OnlineImageCache.get(url, property));
        // The URL leaves the pending map once its download ends, whether it succeeded or not.
        Fx.waitFor("the download's end", 10_000, () -> !OnlineImageCache.pending.containsKey(url));
        // Flushing the FX queue lets any update of the property be applied before it is checked.
        Fx.flush();
        assertNull(property.get(), "not pointed at a broken copy");
        // The broken copy was not kept, so the cache starts again from the URL.
        assertEquals(url, OnlineImageCache.get(url, property), "downloaded again, not the broken copy");
    }

    @Test
    void cleanUpDeletesOldCopiesOnly() throws Exception {
        // The folder may not exist yet on a fresh machine, and createTempFile inside it would
        // fail.
        OnlineImageCache.dir.mkdirs();
        File old = File.createTempFile("old", ".png", OnlineImageCache.dir);
        File recent = File.createTempFile("recent", ".png", OnlineImageCache.dir);
        // 400 days back; the factor is written as a long because 400 times 86,400,000 is
        // 34,560,000,000, far above the int maximum.
        old.setLastModified(System.currentTimeMillis() - 400L * 86_400_000L);
        // The recent copy gets content and keeps its current modification time.
        Files.write(recent.toPath(), new byte[10]);
        // run is called directly instead of waiting for the scheduler.
        new CacheCleanupScheduler().run();
        Fx.waitFor("clean-up", 5_000, () -> !old.exists());
        assertTrue(recent.exists());
        recent.delete();
        assertFalse(old.exists());
    }
}
