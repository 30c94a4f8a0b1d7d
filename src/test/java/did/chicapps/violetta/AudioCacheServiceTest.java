package did.chicapps.violetta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final byte[] SONG = "ID3 not really an mp3".getBytes();

    @Rule
    public ResetSingletonsRule resetSingletons = new ResetSingletonsRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private ReceivedBroadcasts broadcasts;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean page = path.endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            assertEquals("audio/*", exchange.getRequestHeaders().getFirst("Accept"));
            if (path.endsWith(".mp3") || page) {
                exchange.sendResponseHeaders(200, SONG.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(SONG);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        broadcasts = new ReceivedBroadcasts(context, AudioCacheService.ACTION_DOWNLOADED,
                AudioCacheService.ACTION_ALREADY_IN_CACHE, AudioCacheService.ACTION_ERROR,
                AudioCacheService.ACTION_DELETED, AudioCacheService.ACTION_STATUS_CHANGE,
                AudioCacheService.ACTION_SAVED, AudioCacheService.ACTION_LOADED);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(String action, String url) throws Exception {
        service.onStartCommand(new Intent(action).putExtra(AudioCacheService.EXTRA_FROM_URI, url), 0, 1);
        runStartedServices();
    }

    /**
     * Plays Android's part: runs each service that the app started, as an IntentService's worker
     * would, and delivers the broadcasts, until no service is left to start.
     */
    private void runStartedServices() throws Exception {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service started = Robolectric.buildService(type, intent).create().get();
            Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(started, intent);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void downloadsIntoTheCacheAndAnswersACachedUrlFromThere() throws Exception {
        String song = url("/song.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, song)
                .putExtra("did.chicapps.violetta.extra.AUTOPLAY", true)
                .putExtra("did.chicapps.violetta.extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        runStartedServices();

        Intent downloaded = broadcasts.await(AudioCacheService.ACTION_DOWNLOADED);
        File file = new File(downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(song).status);
        assertTrue(service.hasItemFile(song));
        assertEquals("play", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

        start(AudioCacheService.ACTION_DOWNLOAD, song);
        assertEquals(file.getPath(), broadcasts.await(AudioCacheService.ACTION_ALREADY_IN_CACHE)
                .getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }
}
