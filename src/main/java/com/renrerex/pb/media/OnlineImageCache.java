package com.renrerex.pb.media;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.StringProperty;

/**
 * Local copies of images that items name by URL. An image not yet copied is downloaded in the background and each
 * property that asked for it is then set to the local file's URL. Old copies are deleted now and then.
 */
public class OnlineImageCache {
    static final File dir = new File(System.getProperty("java.io.tmpdir"), "pb-image-cache");
    static final Map<String, ImageDownloader> pending = new ConcurrentHashMap<>();
    static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "pb-image-cache");
        thread.setDaemon(true);
        return thread;
    });

    static {
        scheduler.scheduleWithFixedDelay(new CacheCleanupScheduler(), 1L, 360L, TimeUnit.MINUTES);
    }

    /**
     * The URL to load an image from: a local file's URL for an online image already copied; otherwise the given URL,
     * and an online image is then downloaded and {@code property} set to its copy's URL on the FX thread.
     */
    public static String get(String url, StringProperty property) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return url;
        }
        File file = new File(dir, UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString());
        ImageDownloader downloader = pending.get(url);
        if (downloader == null && file.exists()) {
            file.setLastModified(System.currentTimeMillis());
            return file.toURI().toString();
        }
        if (downloader == null) {
            dir.mkdirs();
            downloader = pending.computeIfAbsent(url, u -> new ImageDownloader(file, u));
        }
        downloader.bindings.add(property);
        return url;
    }

    static void cleanUp() {
        File[] stale = dir.listFiles(new StaleFileFilter());
        if (stale != null) {
            for (File file : stale) {
                file.delete();
            }
        }
    }
}
