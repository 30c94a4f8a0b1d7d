/*
 * Runs AudioCacheService under Robolectric against a local HTTP server and checks what it
 * broadcasts and records for downloads, HTTP and content-type failures, deletions, bound-client
 * updates, saving and reopening an index, merging another index, and a download filed under an
 * index that is no longer current. Tests call onStartCommand directly, then runStartedServices
 * plays the system's part by running each started service in turn and idling the main looper.
 * ReceivedBroadcasts collects the service's broadcasts, which each test awaits by action; clearing
 * its intents between steps keeps an earlier broadcast from answering a later wait.
 */
package did.chicapps.violetta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
    /**
     * Served as the body of every path not starting with /missing; downloaded files are compared
     * to these bytes.
     */
    private static final byte[] SONG = "ID3 not really an mp3".getBytes();

    @Rule
    public ResetSingletonsRule resetSingletons = new ResetSingletonsRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private ReceivedBroadcasts broadcasts;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html are served as an HTML page, which the tests expect the service
            // to treat as an error rather than audio.
            boolean page = path.endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            assertEquals("audio/*", exchange.getRequestHeaders().getFirst("Accept"));
            if (!path.startsWith("/missing")) {
                exchange.sendResponseHeaders(200, SONG.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(SONG);
                }
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        // Registered before the service is built, so broadcasts from then on are kept for later
        // awaits.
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
        // The URL goes in EXTRA_FROM_URI; any service this starts is then run to completion by
        // runStartedServices.
        service.onStartCommand(new Intent(action).putExtra(AudioCacheService.EXTRA_FROM_URI, url), 0, 1);
        runStartedServices();
    }

    /**
     * Plays Android's part: runs each service that the app started, as an IntentService's worker
     * would, and delivers the broadcasts, until no service is left to start.
     */
    private void runStartedServices() throws Exception {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // The queue is read afresh each turn, so services started by a handled intent are run too.
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            // The class comes from the intent's component, so each started intent must be
            // explicit.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service started = Robolectric.buildService(type, intent).create().get();
            // getDeclaredMethod sees only methods declared on that exact class, and setAccessible
            // lets a protected onHandleIntent be called from here.
            Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(started, intent);
            // Idling the main looper delivers broadcasts and posted work before the next intent is
            // handled.
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void downloadsIntoTheCacheAndAnswersACachedUrlFromThere() throws Exception {
        String song = url("/song.mp3");
        // The service is expected to send this PendingIntent once the download ends, checked below
        // as the first broadcast the application records.
        PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, song)
                .putExtra("did.chicapps.violetta.extra.AUTOPLAY", true)
                .putExtra("did.chicapps.violetta.extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        runStartedServices();

        // The DOWNLOADED broadcast gives the file's path, which must lie directly in the cache
        // directory and hold the served bytes.
        Intent downloaded = broadcasts.await(AudioCacheService.ACTION_DOWNLOADED);
        File file = new File(downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(song).status);
        assertTrue(service.hasItemFile(song));
        assertEquals("play", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

        // A second request for the same URL is answered from the cache with the same path instead
        // of a new download.
        start(AudioCacheService.ACTION_DOWNLOAD, song);
        assertEquals(file.getPath(), broadcasts.await(AudioCacheService.ACTION_ALREADY_IN_CACHE)
                .getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // After both requests no foreground notification is recorded for the service.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void anHttpErrorOrAPageEndsInError() throws Exception {
        // A 404 and a page served as text/html must both end with an ERROR status, an ERROR
        // broadcast naming the file, and no file kept.
        for (String path : new String[] {"/missing.mp3", "/page.html"}) {
            start(AudioCacheService.ACTION_DOWNLOAD, url(path));
            assertNotNull(broadcasts.await(AudioCacheService.ACTION_ERROR).getStringExtra(AudioCacheService.EXTRA_FILE));
            assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(url(path)).status);
            assertFalse(service.hasItemFile(url(path)));
            // Cleared so the next path's wait cannot be met by this error.
            broadcasts.intents.clear();
        }
    }

    @Test
    public void deletesACachedFileAndReportsOneThatCannotBeDeleted() throws Exception {
        // The cached file is placed by hand and registered by filename and flag, so DELETE has
        // something to remove.
        File file = new File(service.getCacheDirectory(), "cached.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SONG);
        service.cache.setFilename(url("/song.mp3"), file.getName());
        service.setItemFlag(url("/song.mp3"), true);

        start(AudioCacheService.ACTION_DELETE, url("/song.mp3"));
        assertEquals(file.getPath(), broadcasts.await(AudioCacheService.ACTION_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(service.hasItemFile(url("/song.mp3")));
        // Deleting the file puts the item back to READY rather than removing it.
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(url("/song.mp3")).status);

        // A non-empty directory under the item's filename is expected to resist deletion, giving
        // an ERROR with the unable_to_delete_file message and leaving the item's file flag set.
        File full = new File(service.getCacheDirectory(), "not-empty");
        new File(full, "inside").mkdirs();
        service.cache.setFilename(url("/full.mp3"), full.getName());
        service.setItemFlag(url("/full.mp3"), true);
        start(AudioCacheService.ACTION_DELETE, url("/full.mp3"));
        assertEquals(context.getString(R.string.unable_to_delete_file, full.getPath()),
                broadcasts.await(AudioCacheService.ACTION_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertTrue(service.hasItemFile(url("/full.mp3")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aBoundClientSetsAndReadsAnItem() throws Exception {
        // onBind hands back the service as an AudioCacheListener inside a ServiceBinder; the calls
        // below go straight to it.
        AudioCacheListener client = ((ServiceBinder<AudioCacheListener>) service.onBind(new Intent())).getService();
        String song = url("/song.mp3");
        client.setItemSize(song, 1000);
        // Setting progress with a status broadcasts STATUS_CHANGE carrying the URL and the
        // status's enum name.
        client.setItemProgress(song, 250, CacheItem.CacheStatus.DOWNLOADING);
        client.setItemFlag(song, true);

        assertTrue(client.isItemPresent(song));
        assertTrue(client.hasItemFile(song));
        CacheItem item = client.getCacheItem(song);
        assertEquals(1000, item.size);
        assertEquals(250, item.downloaded);
        Intent change = broadcasts.await(AudioCacheService.ACTION_STATUS_CHANGE);
        assertEquals(song, change.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals("DOWNLOADING", change.getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertFalse(client.isItemPresent(url("/other.mp3")));
    }

    @Test
    public void aSavedIndexOpensAgainAndKeepsChangesMadeWhileLoading() throws Exception {
        // Setting the current file starts a load, which ends in ERROR because nothing has been
        // saved under this name yet.
        service.setCurrentFile("saved-index", false);
        runStartedServices();
        broadcasts.await(AudioCacheService.ACTION_ERROR); // no such file yet
        service.setItemSize(url("/song.mp3"), 42);
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 1);
        Thread.sleep(5);
        service.setItemStatus(url("/song.mp3"), CacheItem.CacheStatus.READY); // while saving
        runStartedServices();
        assertEquals("saved-index", broadcasts.await(AudioCacheService.ACTION_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        broadcasts.intents.clear();
        // A second save restricted to changes is still expected to end in SAVED.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true), 0, 1);
        runStartedServices();
        broadcasts.await(AudioCacheService.ACTION_SAVED);

        // Putting null for this name leaves no map in memory, so the index has to come back from
        // storage, as after a restart.
        AudioCacheService.putCache("saved-index", null); // as in a new process
        AudioCacheService reopened = Robolectric.buildService(AudioCacheService.class).create().get();
        reopened.setCurrentFile("saved-index", false);
        // This size is set before the load runs; both it and the saved size of song.mp3 must
        // survive the load.
        reopened.setItemSize(url("/new.mp3"), 7);
        runStartedServices();
        assertEquals("saved-index", broadcasts.await(AudioCacheService.ACTION_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals(42, reopened.getCacheItem(url("/song.mp3")).size);
        assertEquals(7, reopened.getCacheItem(url("/new.mp3")).size);
    }

    @Test
    public void mergesAnotherIndexIntoTheCurrentOneAndDeletesIt() throws Exception {
        service.setCurrentFile("merge-current", false);
        runStartedServices();
        service.setItemSize(url("/both.mp3"), 1);
        // A second index is built and saved under merge-other, sharing both.mp3 with the current
        // one at a different size.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setSize(url("/both.mp3"), 2);
        other.setSize(url("/other.mp3"), 3);
        AudioCacheSaver.save(context, "merge-other", other);

        // MERGE_AND_DELETE asks the loader to fold merge-other into the current index and then
        // delete its file.
        context.startService(new Intent(context, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "merge-other")
                .putExtra("did.chicapps.violetta.extra.MERGE_AND_DELETE", true));
        runStartedServices();
        assertEquals("merge-other", broadcasts.await(AudioCacheService.ACTION_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // The current index keeps its own value where both hold an item, gains items only the
        // other has, and stays the same map object.
        assertEquals(1, service.getCacheItem(url("/both.mp3")).size);
        assertEquals(3, service.getCacheItem(url("/other.mp3")).size);
        assertTrue(AudioCacheService.getCache("merge-current") == service.cache);
        File otherFile = context.getFileStreamPath("merge-other");
        // The file's deletion may finish after LOADED arrives, so it is polled for up to 10
        // seconds.
        for (long end = System.currentTimeMillis() + 10000; otherFile.exists() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertFalse(otherFile.exists());
    }

    @Test
    public void aDownloadForAnIndexNoLongerCurrentIsFiledThere() throws Exception {
        // The download starts while index-old is current, and the index switches to index-new
        // before the last runStartedServices.
        service.setCurrentFile("index-old", false);
        runStartedServices();
        String song = url("/song.mp3");
        start(AudioCacheService.ACTION_DOWNLOAD, song);
        service.setCurrentFile("index-new", false);
        runStartedServices();

        Intent downloaded = broadcasts.await(AudioCacheService.ACTION_DOWNLOADED);
        assertEquals(song, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // Read back from storage, index-old holds the downloaded file at the broadcast path, while
        // the now-current index has no entry for the URL.
        AudioCacheMap old = AudioCacheLoader.load(context, "index-old");
        assertTrue(old.hasFile(song));
        assertEquals(downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH), old.getPath(song));
        assertFalse(service.isItemPresent(song));
    }
}
