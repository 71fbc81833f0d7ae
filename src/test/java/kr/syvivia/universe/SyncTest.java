/*
 * Runs sync job 601 end to end against the HTTPS portal served from a temporary folder, then
 * checks the widget prefs, the image cache and the redrawn widget. Before each test, goodPortal
 * places a widget and rewrites every data file with a good answer. A test then breaks only the
 * files it cares about and calls sync, which starts the job as the scheduler would and waits for
 * jobFinished. The portal and its folder are shared by the whole class, so each file a test
 * changes must be one the next goodPortal writes again.
 */
package kr.syvivia.universe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.TextView;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import portal.FanPortal;

/**
 * Native graphics make Bitmap really encode and decode PNGs, which the size checks and the
 * undecodable-file check need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncTest {
    @ClassRule public static final TemporaryFolder data = new TemporaryFolder();
    static HttpsServer portal;
    final android.app.Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = AranWidget.getPrefs(app);
    /**
     * Seoul is the zone the portal uses to put an event in a month, so near a month's edge both
     * sides agree on which month is current.
     */
    final YearMonth month = YearMonth.now(ZoneId.of("Asia/Seoul"));
    int widget;

    @AfterClass public static void stopPortal() { portal.stop(0); }

    /** Starts the portal inside the sandbox, where its TLS is Conscrypt's as the app's is; places a widget and writes a portal whose every answer is good. */
    @Before public void goodPortal() throws Exception {
        // The null check starts the server once per class; a second start would find port 443
        // already bound.
        if (portal == null) portal = FanPortal.start(data.getRoot());
        widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(AranWidget.class, R.layout.aran_widget);
        // Against these items, the good sync is expected to keep one post, s1 as the short, and
        // two photos, with p2 naming p1 as its canonicalId.
        JSONArray items = new JSONArray()
            .put(new JSONObject("{id:'n1',kind:'post',platform:'likey',title:'잠긴 글'}"))
            .put(new JSONObject("{id:'n2',kind:'post',platform:'x',title:'공지'}"))
            .put(new JSONObject("{id:'s1',kind:'video',url:'https://www.youtube.com/shorts/a',title:'쇼츠',image:'/small.png'}"))
            .put(new JSONObject("{id:'p1',kind:'photo',title:'하늘',image:'/big.png'}"))
            .put(new JSONObject("{id:'p2',kind:'photo',canonicalId:'p1',title:'같은 하늘',image:'/other.png'}"))
            .put(new JSONObject("{id:'p3',kind:'photo',title:'바다',images:['/small.png']}"));
        // Nine replays with images on another host. Eight are expected to be kept, each image
        // rewritten to the portal's thumbnail endpoint, which serves the file named by the URL's
        // last segment, here small.png.
        for (int i = 0; i < 9; i++) items.put(new JSONObject().put("id", "r" + i).put("kind", "video").put("title", "다시보기 " + i).put("image", "https://videoimg.sooplive.com/r" + i + "/small.png"));
        write("content.json", new JSONObject().put("storageAvailable", true).put("items", items).toString());
        write("live.json", "{states:[{platform:'soop',state:'offline'},{platform:'chzzk',state:'live'}]}");
        // e1 falls in this month with an offset, e2 appears twice next month under one id, and e3
        // lies three months ahead; the sync is expected to store only e1 and the first e2.
        write("events.json", "{source:{state:'ok'},items:[{id:'e1',title:'이번 달',startsAt:'" + month.atDay(1) + "T12:00:00+09:00'},"
            + "{id:'e2',title:'다음 달',startsAt:'" + month.plusMonths(1).atDay(2) + "'},{id:'e2',title:'중복',startsAt:'" + month.plusMonths(1).atDay(3) + "'},"
            + "{id:'e3',title:'먼 달',startsAt:'" + month.plusMonths(3).atDay(1) + "'}]}");
        // Entries are given smallest first; the portal ranks them by amount, so the stored board
        // should start with the larger one.
        write("board.json", "{period:'이번 주',entries:[{name:'작은별',platform:'soop',amount:10},{name:'큰별',platform:'chzzk',amount:5000}]}");
        // big.png is expected to be cached at 900 by 675, that is 2000 by 1500 scaled by 0.45 with
        // its 4:3 ratio kept; small.png only needs to exist in the cache.
        image("big.png", 2000, 1500);
        image("small.png", 40, 30);
    }

    void write(String name, String body) throws Exception { Files.write(new File(data.getRoot(), name).toPath(), body.getBytes(StandardCharsets.UTF_8)); }
    void image(String name, int width, int height) throws Exception {
        try (FileOutputStream output = new FileOutputStream(new File(data.getRoot(), name))) { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, output); }
    }

    /** Starts job 601 the way the system does: onStartJob on the service that the scheduled job names. */
    static WidgetSync startJob() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The service is read from the pending job, so job 601 must already be scheduled;
        // otherwise getPendingJob gives null and this throws.
        String service = app.getSystemService(JobScheduler.class).getPendingJob(601).getService().getClassName();
        WidgetSync sync = (WidgetSync) Robolectric.buildService(Class.forName(service).asSubclass(Service.class)).create().get();
        assertTrue(sync.onStartJob(null));
        return sync;
    }
    /** Runs job 601 to its jobFinished; the start (AppHost) runs it this way too. */
    static void sync() throws Exception {
        WidgetSync sync = startJob();
        // Polls every 50 ms, at most 400 times, so a sync has about 20 seconds to call
        // jobFinished.
        for (int i = 0; i < 400 && !shadowOf(sync).getIsJobFinished(); i++) Thread.sleep(50);
        assertTrue(shadowOf(sync).getIsJobFinished());
        // Runs what the job posted to the main thread before any view is read.
        shadowOf(Looper.getMainLooper()).idle();
    }
    String text(int view) { return ((TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(view)).getText().toString(); }
    String first(String key, String field) { return AranWidget.getJsonArray(app, key).optJSONObject(0).optString(field); }

    @Test public void goodSyncStoresEverythingAndRedraws() throws Exception {
        sync();
        assertEquals(1, AranWidget.getJsonArray(app, "posts").length());
        assertEquals("s1", first("shorts", "id"));
        assertEquals(8, AranWidget.getJsonArray(app, "replays").length());
        assertTrue(first("replays", "image").startsWith("https://fan-portal.example/api/thumbnail?url=https%3A%2F%2Fvideoimg.sooplive.com%2Fr0%2F"));
        assertNotNull(WidgetSync.loadCachedBitmap(app, first("replays", "image")));
        JSONArray photos = AranWidget.getJsonArray(app, "photos");
        assertEquals(2, photos.length());
        // The second photo is p3, whose relative path from its images array is expected to be
        // resolved against the portal host.
        assertEquals("https://fan-portal.example/small.png", photos.getJSONObject(1).getString("image"));
        assertEquals("LIVE", prefs.getString("live", ""));
        assertTrue(prefs.getString("live_url", "").startsWith("https://chzzk.naver.com/live/"));
        JSONArray events = AranWidget.getJsonArray(app, "events");
        assertEquals(2, events.length());
        assertEquals("다음 달", events.getJSONObject(1).getString("title"));
        assertEquals("큰별", new JSONObject(prefs.getString("mvp_board", "")).getJSONArray("entries").getJSONObject(0).getString("name"));
        Bitmap big = BitmapFactory.decodeFile(WidgetSync.cacheFileFor(app, "https://fan-portal.example/big.png").getPath());
        assertEquals(900, big.getWidth());
        assertEquals(675, big.getHeight());
        assertTrue(WidgetSync.cacheFileFor(app, "https://fan-portal.example/small.png").exists());
        assertTrue(prefs.getLong("updated", 0) > 0);
        assertFalse(prefs.getBoolean("failed", true));
        assertEquals("LIVE ON", text(R.id.liveText));
        assertEquals("1 / 2 · 하늘", text(R.id.photoCaption));
        assertEquals("큰별 · 치지직", text(R.id.mvpName));
    }

    @Test public void unavailableAnswersKeepWhatWasStored() throws Exception {
        // Values from an earlier sync, including updated 5, which unavailable answers must leave
        // in place.
        prefs.edit().putString("photos", "[{\"id\":\"old\",\"title\":\"예전 사진\"}]").putString("mvp_board", "{\"entries\":[{\"name\":\"예전\"}]}").putLong("updated", 5).apply();
        write("content.json", "{storageAvailable:false,items:[{id:'p9',kind:'photo',image:'/small.png'}]}");
        new File(data.getRoot(), "live.json").delete();
        // A board without entries: the old board should stay and mvp_failed should be set.
        write("board.json", "{period:'이번 주'}");
        sync();
        assertEquals("old", first("photos", "id"));
        assertEquals("상태 확인 불가", prefs.getString("live", ""));
        assertEquals("예전", new JSONObject(prefs.getString("mvp_board", "")).getJSONArray("entries").getJSONObject(0).getString("name"));
        assertTrue(prefs.getBoolean("mvp_failed", false) && prefs.getBoolean("failed", false));
        // A failed sync leaves updated at the stored 5.
        assertEquals(5, prefs.getLong("updated", 0));
        assertEquals("연결 지연 · 저장된 MVP", text(R.id.mvpPeriod));
    }

    @Test public void degradedCalendarStoresItsEventsButFails() throws Exception {
        write("events.json", "{source:{state:'stale'},items:[{id:'e1',title:'이번 달',startsAt:'" + month.atDay(1) + "'}]}");
        sync();
        assertEquals("e1", first("events", "id"));
        assertTrue(prefs.getBoolean("failed", false));
        // Expects prefs that start without updated, and a failing sync that writes none.
        assertFalse(prefs.contains("updated"));
    }

    @Test public void fileThatIsNoImageFails() throws Exception {
        // small.png's bytes no longer decode, so its cache must stay empty while big.png is still
        // cached, and the whole sync counts as failed.
        write("small.png", "not an image");
        sync();
        assertNull(WidgetSync.loadCachedBitmap(app, "https://fan-portal.example/small.png"));
        assertNotNull(WidgetSync.loadCachedBitmap(app, "https://fan-portal.example/big.png"));
        assertTrue(prefs.getBoolean("failed", false));
    }

    /** Robolectric's apply() waits for the write and clears an interrupt, so the stop comes while an image is fetched, after the last write; the image is a pipe that holds the portal until then. */
    @Test public void stopBeforeTheEndWritesNoFlags() throws Exception {
        File pipe = new File(data.getRoot(), "big.png");
        // mkfifo needs a Unix-like host; reading the FIFO blocks the portal until some writer
        // opens it, which keeps the worker inside cacheImage.
        assertTrue(pipe.delete() && new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor() == 0);
        WidgetSync sync = startJob();
        Thread worker = null;
        // Scans all threads, for up to 20 seconds, for the worker named AranWidgetSync with
        // cacheImage on its stack.
        for (long end = System.currentTimeMillis() + 20_000; worker == null && System.currentTimeMillis() < end; ) for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals("AranWidgetSync") && Arrays.toString(thread.getStackTrace()).contains("cacheImage")) worker = thread;
        assertNotNull(worker);
        // onStopJob is expected to return true, asking for the job to be retried.
        assertTrue(sync.onStopJob(null));
        // Each read-write open and close of the FIFO gives the portal's blocked read a writer and
        // then end of file, so it answers and the worker can end; this repeats until the worker
        // exits.
        while (worker.isAlive()) { new RandomAccessFile(pipe, "rw").close(); worker.join(50); }
        pipe.delete();
        // A stopped sync calls no jobFinished and writes neither flag.
        assertFalse(shadowOf(sync).getIsJobFinished());
        assertFalse(prefs.contains("failed") || prefs.contains("updated"));
    }
}
