/*
 * Drives AranWidget through the broadcasts a home screen sends, with two widgets placed and no job
 * pending at the start. It checks the prefs, the redrawn views, the intents that taps start, and
 * whether sync job 601 is pending. State is seeded by writing the widget prefs directly, so no
 * test touches the network. send always idles the main looper, so each assertion sees the
 * receiver's finished work.
 */
package kr.syvivia.universe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.OffsetDateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    final android.app.Application app = RuntimeEnvironment.getApplication();
    final JobScheduler jobs = app.getSystemService(JobScheduler.class);
    final SharedPreferences prefs = AranWidget.getPrefs(app);
    int[] ids;

    @Before public void placeWidgets() {
        ids = shadowOf(AppWidgetManager.getInstance(app)).createWidgets(AranWidget.class, R.layout.aran_widget, 2);
        // Cancelling all jobs means a pending 601 later comes only from the step under test.
        jobs.cancelAll();
    }

    void send(String action, int id) { send(new Intent(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)); }
    /**
     * setClass makes the broadcast explicit to AranWidget.
     */
    void send(Intent intent) { app.sendBroadcast(intent.setClass(app, AranWidget.class)); shadowOf(Looper.getMainLooper()).idle(); }
    void update() { send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)); }
    View view(int widget, int view) { return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById(view); }
    String text(int widget, int view) { return ((TextView) view(widget, view)).getText().toString(); }
    /**
     * The checked view's background must be a ColorDrawable, else the cast throws.
     */
    int background(int widget, int view) { return ((ColorDrawable) view(widget, view).getBackground()).getColor(); }
    void click(int view) { view(ids[0], view).performClick(); shadowOf(Looper.getMainLooper()).idle(); }
    Intent clickedActivity(int view) { click(view); return shadowOf(app).getNextStartedActivity(); }
    boolean syncScheduled() { return jobs.getPendingJob(601) != null; }
    /**
     * Writes count photos with ids p0, p1 and so on, titles t0, t1 and so on, and images on the
     * portal host; for 2 this is [{"id":"p0",…},{"id":"p1",…}].
     */
    void photos(int count) {
        StringBuilder list = new StringBuilder("[");
        for (int i = 0; i < count; i++) list.append(i == 0 ? "" : ",").append("{\"id\":\"p").append(i).append("\",\"title\":\"t").append(i).append("\",\"image\":\"https://fan-portal.example/p").append(i).append(".jpg\"}");
        prefs.edit().putString("photos", list + "]").apply();
    }

    @Test public void updateDrawsEachWidgetAndSchedulesTheSync() {
        // This stored live text is expected to draw as LIVE OFF on both widgets.
        prefs.edit().putString("live", "방송 준비 중").apply();
        update();
        for (int id : ids) assertEquals("LIVE OFF", text(id, R.id.liveText));
        JobInfo job = jobs.getPendingJob(601);
        assertEquals(WidgetSync.class.getName(), job.getService().getClassName());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        assertEquals(1000, job.getMaxExecutionDelayMillis());
    }

    @Test public void resizeRedrawsWithoutSync() {
        prefs.edit().putString("live", "LIVE").apply();
        // Options changed for one widget redraw it from prefs but must not schedule a sync.
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, new Bundle()));
        assertEquals("LIVE ON", text(ids[0], R.id.liveText));
        assertFalse(syncScheduled());
    }

    @Test public void restoreCarriesThemesByPosition() {
        prefs.edit().putInt("theme_7", 3).putInt("theme_8", 1).apply();
        // Old ids 7 and 8 map by position to the new ids, so theme_7 becomes ids[0]'s and theme_8
        // becomes ids[1]'s; the restore also schedules a sync.
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_RESTORED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OLD_IDS, new int[]{7, 8}).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        assertEquals(3, prefs.getInt("theme_" + ids[0], 0));
        assertEquals(1, prefs.getInt("theme_" + ids[1], 0));
        // Theme 3's root background colour, checked again after the settings apply.
        assertEquals(0xFF1A2D48, background(ids[0], R.id.widgetRoot));
        assertTrue(syncScheduled());
    }

    @Test public void deleteRemovesOnlyThatWidgetsKeys() {
        photos(3);
        // Keys for ids[0] plus another widget's theme: deletion must drop only the first widget's
        // keys and keep the shared photos.
        prefs.edit().putInt("theme_" + ids[0], 2).putInt("index_" + ids[0], 2).putInt("theme_" + ids[1], 4).apply();
        send(AppWidgetManager.ACTION_APPWIDGET_DELETED, ids[0]);
        assertFalse(prefs.contains("theme_" + ids[0]) || prefs.contains("index_" + ids[0]));
        assertEquals(4, prefs.getInt("theme_" + ids[1], 0));
        assertTrue(prefs.contains("photos"));
    }

    @Test public void disablingCancelsTheSync() {
        AranWidget.scheduleSync(app);
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertFalse(syncScheduled());
    }

    @Test public void pagingMovesByTwoAndSyncsOnlyForMissingImages() throws Exception {
        photos(5);
        // With five photos and index 0, previous steps back two with wrap-around: (0 − 2) mod 5 =
        // 3, so the page shows the fourth and fifth photos, numbered from 1 in the captions.
        click(R.id.prevButton);
        assertEquals(3, prefs.getInt("index_" + ids[0], 0));
        assertEquals("4 / 5 · t3", text(ids[0], R.id.photoCaption));
        assertEquals("5 / 5 · t4", text(ids[0], R.id.nextPhotoCaption));
        // p3 and p4 have no cached files, so paging schedules a sync.
        assertTrue(syncScheduled());
        jobs.cancelAll();
        // Empty cache files for p0 and p1 are enough for the next page to count its images as
        // present.
        for (int i = 0; i < 2; i++) assertTrue(WidgetSync.cacheFileFor(app, "https://fan-portal.example/p" + i + ".jpg").createNewFile());
        // Next from 3: (3 + 2) mod 5 = 0, showing p0 and p1, both cached, so no sync is scheduled.
        click(R.id.nextButton);
        assertEquals("1 / 5 · t0", text(ids[0], R.id.photoCaption));
        assertFalse(syncScheduled());
    }

    @Test public void refreshSyncsOnlyForACurrentWidget() {
        // 99 is not a placed widget id, so the refresh schedules nothing.
        send("kr.syvivia.universe.WIDGET_REFRESH", 99);
        assertFalse(syncScheduled());
        click(R.id.refreshButton);
        assertTrue(syncScheduled());
    }

    @Test public void settingsApplyStoresTheThemeAndRedraws() {
        prefs.edit().putInt("theme_" + ids[0], 1).apply();
        Intent open = clickedActivity(R.id.settingsButton);
        WidgetSettings activity = Robolectric.buildActivity(WidgetSettings.class, open).setup().get();
        // Radio ids here are 100 plus the theme: the stored theme 1 shows as 101 checked, and
        // clicking 103 selects theme 3.
        assertTrue(((android.widget.RadioButton) activity.findViewById(101)).isChecked());
        activity.findViewById(103).performClick();
        // The apply button is reached by position: the content view's first child, that child's
        // first child as the column, and the column's last child.
        ViewGroup column = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        column.getChildAt(column.getChildCount() - 1).performClick();
        assertEquals(3, prefs.getInt("theme_" + ids[0], 0));
        assertEquals(0xFF1A2D48, background(ids[0], R.id.widgetRoot));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(ids[0], shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing() && syncScheduled());
    }

    @Test public void settingsWithoutAnIdCancel() {
        // Without a widget id extra, the activity cancels and finishes at once.
        WidgetSettings activity = Robolectric.buildActivity(WidgetSettings.class).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test public void faceShowsLiveEventMvpAndDelays() {
        update();
        assertEquals("LIVE 확인 중", text(ids[0], R.id.liveText));
        assertEquals("일정을 불러오는 중", text(ids[0], R.id.eventTitle));
        assertEquals("후원 순위 확인 중", text(ids[0], R.id.mvpName));
        assertEquals("최신 소식을 불러와요", text(ids[0], R.id.updatedText));
        // A past event, a LIVE state and a board whose amount has a fraction.
        prefs.edit().putString("live", "LIVE").putString("events", "[{\"id\":\"e1\",\"title\":\"지난 방송\",\"startsAt\":\"2020-01-01T20:00:00+09:00\"}]")
            .putString("mvp_board", "{\"period\":\"12월\",\"entries\":[{\"name\":\"별빛\",\"platform\":\"chzzk\",\"amount\":1234567.4}]}").apply();
        update();
        assertEquals("LIVE ON", text(ids[0], R.id.liveText));
        assertEquals(0xFFE0203C, background(ids[0], R.id.liveBadge));
        // An event that has already started is not shown; the waiting text appears instead.
        assertEquals("새 일정을 기다리는 중", text(ids[0], R.id.eventTitle));
        assertEquals("별빛 · 치지직", text(ids[0], R.id.mvpName));
        // 1234567.4 rounds to 1234567 and is grouped by thousands before the unit and caption are
        // added.
        assertEquals("1,234,567개\n별풍선 환산", text(ids[0], R.id.mvpAmount));
        assertEquals("12월", text(ids[0], R.id.mvpPeriod));
        // Two days ahead at 20:00 in the local offset, so the event is still to come.
        String soon = OffsetDateTime.now().plusDays(2).withHour(20).withMinute(0).toString();
        prefs.edit().putString("events", "[{\"id\":\"e2\",\"title\":\"노래 방송\",\"startsAt\":\"" + soon + "\"}]")
            .putBoolean("failed", true).putBoolean("mvp_failed", true).putLong("updated", 1).apply();
        update();
        assertEquals("노래 방송", text(ids[0], R.id.eventTitle));
        // The date is drawn as two two-digit numbers split by a slash.
        assertTrue(text(ids[0], R.id.eventDate).matches("\\d\\d/\\d\\d"));
        assertEquals("연결 지연 · 저장된 MVP", text(ids[0], R.id.mvpPeriod));
        assertTrue(text(ids[0], R.id.updatedText).startsWith("연결 지연 · 저장된 소식 / "));
    }

    @Test public void tapsOpenTheDiaryOrTheWeb() {
        prefs.edit().putString("shorts", "[{\"id\":\"s1\",\"title\":\"짧은 영상\",\"image\":\"\"}]").apply();
        update();
        // Header and shorts taps go through LauncherActivity, so AppEntryTest.launch follows each
        // one to the URL handed to the browser.
        Intent header = clickedActivity(R.id.header);
        assertEquals("https://diary.example/?source=widget&section=all#meet", AppEntryTest.launch(header).getDataString());
        Intent shorts = clickedActivity(R.id.shortsCard);
        assertEquals("https://diary.example/?source=widget&section=short&item=s1#contents", AppEntryTest.launch(shorts).getDataString());
        // The event, channel and MVP taps are expected to carry their URL directly in the started
        // intent.
        assertEquals("https://diary.example/?source=widget&section=event#contents", clickedActivity(R.id.eventCard).getDataString());
        assertEquals("https://www.youtube.com/channel/UCexamplechannel000000000", clickedActivity(R.id.youtubeButton).getDataString());
        assertEquals("https://ranking.example", clickedActivity(R.id.mvpCard).getDataString());
    }
}
