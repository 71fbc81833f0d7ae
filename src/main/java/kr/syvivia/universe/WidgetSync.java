/*
 * Runs as a scheduled background job that pulls content, live status, calendar and board JSON from
 * the portal API. It reduces each to compact JSON stored in AranWidget's shared preferences,
 * prefetches downsized images into the app cache, then records the overall outcome and refreshes
 * every widget. All work runs on one worker thread so onStartJob can return at once; onStopJob
 * interrupts that thread, and downloadBytes checks for the interrupt between chunks. Each source
 * has its own try block, so one failure only sets the shared failed flag and leaves that source's
 * previously stored values untouched.
 */
package kr.syvivia.universe;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetSync extends JobService {
    /**
     * Volatile so that onStopJob, called on another thread, sees the thread assigned in
     * onStartJob.
     */
    private volatile Thread worker;

    /**
     * Returning true tells the scheduler the work continues asynchronously; jobFinished is called
     * at the end of the worker only when it was not interrupted.
     */
    @Override public boolean onStartJob(JobParameters params) {
        worker = new Thread(() -> {
            // Accumulates across every section below; any single failure keeps the "updated"
            // timestamp from being written.
            boolean failed = false;
            try {
                byte[] contentBytes = downloadBytes("https://fan-portal.example/api/content", 4_000_000);
                JSONObject content = new JSONObject(new String(contentBytes, StandardCharsets.UTF_8));
                JSONArray items = content.getJSONArray("items");
                JSONArray photos = new JSONArray(), shorts = new JSONArray(), replays = new JSONArray(), posts = new JSONArray();
                Set<String> images = new HashSet<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    // Posts keep feed order, skip one excluded platform and stop at 8; later posts
                    // are ignored.
                    if (item.optString("kind").equals("post") && !item.optString("platform").equals("likey") && posts.length() < 8) posts.put(toWidgetItem(item));
                    if (item.optString("kind").equals("video")) {
                        // A video counts as short by type or by a /shorts/ path; when its list
                        // already holds 8, the video is dropped rather than moved to the other
                        // list.
                        boolean isShort = item.optString("videoType").equals("short") || item.optString("url").contains("/shorts/");
                        if (isShort && shorts.length() < 8) shorts.put(toWidgetItem(item));
                        else if (!isShort && replays.length() < 8) replays.put(toWidgetItem(item));
                    }
                }
                // Holds canonical ids, item ids and variant ids of taken photos, so a later item
                // that is a variant or duplicate of a chosen photo is skipped.
                Set<String> takenPhotoKeys = new HashSet<>();
                for (int i = 0; i < items.length() && photos.length() < 60; i++) {
                    JSONObject item = items.getJSONObject(i);
                    // Photos come only from items that are neither videos nor events and carry no
                    // video field.
                    if (item.optString("kind").equals("video") || item.optString("kind").equals("event") || !item.optString("video").isEmpty()) continue;
                    // Falls back to the item id when canonicalId is absent; an empty key disables
                    // the duplicate check for that item.
                    String key = item.optString("canonicalId", item.optString("id"));
                    if (!key.isEmpty() && takenPhotoKeys.contains(key)) continue;
                    String image = resolveImageUrl(item);
                    // When no usable image resolves, the first entry of the item's own images
                    // array is tried, with root-relative paths made absolute against the portal
                    // host.
                    if (image.isEmpty()) {
                        JSONArray localImages = item.optJSONArray("images");
                        if (localImages != null && localImages.length() > 0) {
                            image = localImages.optString(0);
                            if (image.startsWith("/")) image = "https://fan-portal.example" + image;
                        }
                    }
                    // images.add also rejects a URL already used by an earlier photo, and anything
                    // not HTTPS is skipped.
                    if (image.startsWith("https://") && images.add(image)) {
                        if (!key.isEmpty()) takenPhotoKeys.add(key);
                        takenPhotoKeys.add(item.optString("id"));
                        JSONArray variants = item.optJSONArray("variants");
                        if (variants != null) for (int v = 0; v < variants.length(); v++) { JSONObject variant = variants.optJSONObject(v); if (variant != null) takenPhotoKeys.add(variant.optString("id")); }
                        photos.put(new JSONObject().put("id", item.optString("id")).put("image", image).put("title", item.optString("title")).put("url", item.optString("url", "https://fan-portal.example")));
                    }
                }
                // A reported storage outage throws before the write below, so the previously
                // stored lists survive instead of being replaced by partial ones; a missing flag
                // counts as available.
                if (!content.optBoolean("storageAvailable", true)) throw new IOException("photo source unavailable");
                // apply updates the in-memory preferences immediately, so the getJsonArray reads
                // later in this thread see these new lists.
                AranWidget.getPrefs(this).edit()
                    .putString("photos", photos.toString())
                    .putString("shorts", shorts.toString())
                    .putString("replays", replays.toString())
                    .putString("posts", posts.toString())
                    .apply();
            } catch (Exception error) { failed = true; }
            try {
                byte[] liveBytes = downloadBytes("https://fan-portal.example/api/live", 100_000);
                JSONArray states = new JSONObject(new String(liveBytes, StandardCharsets.UTF_8)).getJSONArray("states");
                boolean live = false, unavailable = false; String url = "https://play.sooplive.com/examplechannel";
                // The first live state wins and stops the scan, switching the URL by platform; an
                // unavailable state only matters if no live state precedes it.
                for (int i = 0; i < states.length(); i++) { String state = states.getJSONObject(i).optString("state"); if (state.equals("live")) { live = true; url = states.getJSONObject(i).optString("platform").equals("chzzk") ? "https://chzzk.naver.com/live/00000000000000000000000000000000" : url; break; } if (state.equals("unavailable")) unavailable = true; }
                // Result is LIVE, else the same unavailable label the catch writes if any source
                // reported unavailable, else the idle label; on failure live_url keeps its old
                // value.
                AranWidget.getPrefs(this).edit().putString("live", live ? "LIVE" : unavailable ? "상태 확인 불가" : "방송 준비 중").putString("live_url", url).apply();
            } catch (Exception error) { AranWidget.getPrefs(this).edit().putString("live", "상태 확인 불가").apply(); failed = true; }
            try {
                // The month is taken in Seoul time; the loop fetches it and the following month,
                // sent as YearMonth's year-month text.
                JSONArray events = new JSONArray(); Set<String> eventIds = new HashSet<>(); YearMonth currentMonth = YearMonth.now(ZoneId.of("Asia/Seoul"));
                for (int month = 0; month < 2; month++) {
                    byte[] calendarBytes = downloadBytes("https://fan-portal.example/api/calendar?month=" + currentMonth.plusMonths(month), 2_000_000);
                    JSONObject calendar = new JSONObject(new String(calendarBytes, StandardCharsets.UTF_8));
                    // A stale or disconnected calendar source marks the sync failed but its events
                    // are still stored.
                    JSONObject source = calendar.optJSONObject("source"); if (source != null && Arrays.asList("unavailable", "stale", "needs_connection").contains(source.optString("state"))) failed = true;
                    JSONArray calendarEvents = calendar.getJSONArray("items");
                    // Dedupes by id across both months; events without an id share the empty id,
                    // so only the first of them is kept.
                    for (int i = 0; i < calendarEvents.length(); i++) { JSONObject event = calendarEvents.getJSONObject(i); if (eventIds.add(event.optString("id"))) events.put(event); }
                }
                AranWidget.getPrefs(this).edit().putString("events", events.toString()).apply();
            } catch (Exception error) { failed = true; }
            try {
                byte[] boardBytes = downloadBytes("https://fan-portal.example/api/board", 200_000);
                JSONObject board = new JSONObject(new String(boardBytes, StandardCharsets.UTF_8)).getJSONObject("board");
                // Called only to throw when the entries array is missing, so a malformed board
                // sets mvp_failed instead of being stored.
                board.getJSONArray("entries");
                AranWidget.getPrefs(this).edit().putString("mvp_board", board.toString()).putBoolean("mvp_failed", false).apply();
            } catch (Exception error) { AranWidget.getPrefs(this).edit().putBoolean("mvp_failed", true).apply(); failed = true; }
            Set<String> cacheableImages = new HashSet<>();
            // Prefetches the first short, the first replay and the first two posts; empty image
            // strings are collected but cacheImage returns early for them.
            for (String key : new String[]{"shorts", "replays", "posts"}) { JSONArray array = AranWidget.getJsonArray(this, key); for (int i = 0; i < (key.equals("posts") ? 2 : 1); i++) { JSONObject item = array.optJSONObject(i); if (item != null) cacheableImages.add(item.optString("image")); } }
            // Prefetch the photos around each widget's current index
            for (int id : AranWidget.getWidgetIds(this)) { JSONArray photos = AranWidget.getJsonArray(this, "photos"); for (int slot = -2; slot <= 3; slot++) { JSONObject photo = photos.optJSONObject(Math.floorMod(AranWidget.getPrefs(this).getInt("index_" + id, 0) + slot, Math.max(1, photos.length()))); if (photo != null) cacheableImages.add(photo.optString("image")); } }
            // Each image failure only marks the sync failed; the remaining images are still
            // attempted.
            for (String url : cacheableImages) { try { cacheImage(url); } catch (Exception error) { failed = true; } }
            // Keep only the 120 most recently modified cached images
            File cacheDir = getCacheDir(); File[] cachedImages = cacheDir.listFiles((dir, name) -> name.startsWith("widget_") && name.endsWith(".jpg")); if (cachedImages != null && cachedImages.length > 120) { Arrays.sort(cachedImages, (a, b) -> Long.compare(b.lastModified(), a.lastModified())); for (int i = 120; i < cachedImages.length; i++) cachedImages[i].delete(); }
            // After an interrupt, no status is written and jobFinished is not called; onStopJob
            // already asked for a reschedule.
            if (Thread.currentThread().isInterrupted()) return;
            SharedPreferences.Editor editor = AranWidget.getPrefs(this).edit().putBoolean("failed", failed);
            // "updated" therefore records the last fully successful sync, while "failed" is
            // written every time.
            if (!failed) editor.putLong("updated", System.currentTimeMillis());
            editor.apply();
            for (int id : AranWidget.getWidgetIds(this)) AranWidget.refreshWidget(this, id);
            jobFinished(params, false);
        }, "AranWidgetSync");
        worker.start();
        return true;
    }

    /**
     * Example: a 4000×3000 image doubles inSampleSize to 4 (1000×750 fits 1200), then scale =
     * min(1, 900/1000, 700/750) = 0.9 gives 900×675, saved as JPEG at quality 88.
     */
    private void cacheImage(String url) throws IOException {
        // The file name derives only from the URL, so an image already cached is never downloaded
        // again.
        if (url.isEmpty() || cacheFileFor(this, url).exists()) return;
        byte[] bytes = downloadBytes(url, 12_000_000);
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        // A bounds-only decode of unreadable data leaves non-positive dimensions, which are
        // rejected before the full decode.
        if (bounds.outWidth < 1 || bounds.outHeight < 1) throw new IOException("Invalid image");
        bounds.inJustDecodeBounds = false; bounds.inSampleSize = 1;
        // Double the sample size until the decoded image fits within 1200 px on both sides
        while (bounds.outWidth / bounds.inSampleSize > 1200 || bounds.outHeight / bounds.inSampleSize > 1200) bounds.inSampleSize *= 2;
        Bitmap source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (source == null) throw new IOException("Image decode");
        // Fits within 900×700 and never enlarges, since the factor is capped at 1.
        float scale = Math.min(1f, Math.min(900f / source.getWidth(), 700f / source.getHeight()));
        Bitmap resized = Bitmap.createScaledBitmap(source, Math.max(1, (int)(source.getWidth() * scale)), Math.max(1, (int)(source.getHeight() * scale)), true);
        // Writing to a temporary file first means a half-written JPEG never sits under the final
        // name that the exists check treats as cached; if the rename fails, the image is retried
        // on a later sync.
        File temporaryFile = new File(cacheFileFor(this, url).getPath() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporaryFile)) { resized.compress(Bitmap.CompressFormat.JPEG, 88, output); }
        if (!temporaryFile.renameTo(cacheFileFor(this, url))) temporaryFile.delete();
        // createScaledBitmap can return the source itself when the size is unchanged, so it is
        // recycled only once.
        if (resized != source) resized.recycle(); source.recycle();
    }

    /**
     * The interrupt is seen between download chunks and at the final check in the worker;
     * returning true asks the scheduler to run the job again.
     */
    @Override public boolean onStopJob(JobParameters params) { if (worker != null) worker.interrupt(); return true; }

    /**
     * Returns null for an empty URL or when the cache file does not exist or cannot be decoded.
     */
    static Bitmap loadCachedBitmap(Context context, String url) { if (url.isEmpty()) return null; return BitmapFactory.decodeFile(cacheFileFor(context, url).getPath()); }

    /**
     * Uses the item's own image, else the first variant with an image; root-relative paths get the
     * portal host, images from one video-thumbnail host are routed through the portal thumbnail
     * endpoint with the URL encoded, and any remaining non-HTTPS value becomes "".
     */
    static String resolveImageUrl(JSONObject item) { String image = item.optString("image"); JSONArray variants = item.optJSONArray("variants"); if (image.isEmpty() && variants != null) for (int v = 0; v < variants.length(); v++) { JSONObject variant=variants.optJSONObject(v); if (variant!=null && !variant.optString("image").isEmpty()) { image=variant.optString("image"); break; } } if (image.startsWith("/")) image="https://fan-portal.example"+image; if (image.startsWith("https://videoimg.sooplive.com/")) { try { return "https://fan-portal.example/api/thumbnail?url="+URLEncoder.encode(image,"UTF-8"); } catch (Exception error) { } } return image.startsWith("https://") ? image : ""; }

    /**
     * Accepts only HTTPS and status 200, with 7 s connect and 18 s read timeouts; the size check
     * runs before each write, so with a 100000 limit, 98304 bytes read plus a full 8192-byte chunk
     * gives 106496 and throws.
     */
    private static byte[] downloadBytes(String address, int limit) throws IOException { URL url=new URL(address); if (!url.getProtocol().equals("https")) throw new IOException("HTTPS required"); HttpURLConnection connection=(HttpURLConnection)url.openConnection(); connection.setConnectTimeout(7000); connection.setReadTimeout(18000); try { if (connection.getResponseCode()!=200) throw new IOException("HTTP "+connection.getResponseCode()); try(InputStream input=connection.getInputStream(); ByteArrayOutputStream output=new ByteArrayOutputStream()) { byte[] chunk=new byte[8192]; int count; while ((count=input.read(chunk))!=-1) { if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException(); if (output.size()+count>limit) throw new IOException("too large"); output.write(chunk,0,count); } return output.toByteArray(); } } finally { connection.disconnect(); } }

    /**
     * The widget_ prefix and .jpg suffix match the pruning filter in onStartJob, so every file
     * created here is subject to the 120-file limit.
     */
    static File cacheFileFor(Context context, String url) { return new File(context.getCacheDir(), "widget_v14_" + Integer.toHexString(url.hashCode()) + ".jpg"); }

    /**
     * Formats in Seoul time with Korean locale; an unparseable start is formatted as the epoch.
     */
    static String formatStartTime(JSONObject event, String pattern) { return DateTimeFormatter.ofPattern(pattern, Locale.KOREAN).withZone(ZoneId.of("Asia/Seoul")).format(parseInstant(event.optString("startsAt"))); }

    /**
     * An event is kept while its end is not before now; the end defaults to the start, and an
     * all-day event lasts until the following Seoul midnight. Survivors are sorted by start
     * ascending; null entries are skipped.
     */
    static JSONArray filterUpcoming(JSONArray events) { ArrayList<JSONObject> valid = new ArrayList<>(); Instant now = Instant.now(); for (int i = 0; i < events.length(); i++) { JSONObject event = events.optJSONObject(i); if (event == null) continue; Instant start = parseInstant(event.optString("startsAt")); Instant end = event.optString("endsAt").isEmpty() ? start : parseInstant(event.optString("endsAt")); if (event.optBoolean("allDay")) end = start.atZone(ZoneId.of("Asia/Seoul")).toLocalDate().plusDays(1).atStartOfDay(ZoneId.of("Asia/Seoul")).toInstant(); if (!end.isBefore(now)) valid.add(event); } valid.sort((a,b)->parseInstant(a.optString("startsAt")).compareTo(parseInstant(b.optString("startsAt")))); JSONArray upcoming = new JSONArray(); for (JSONObject event : valid) upcoming.put(event); return upcoming; }

    /**
     * The URL defaults to the portal home, and the image is already resolved to HTTPS or empty.
     */
    static JSONObject toWidgetItem(JSONObject source) throws JSONException { return new JSONObject().put("id",source.optString("id")).put("title",source.optString("title")).put("url",source.optString("url","https://fan-portal.example")).put("image",resolveImageUrl(source)); }

    /**
     * Tries an offset timestamp, then a local date-time read as Seoul time, then a bare date at
     * Seoul midnight; anything else becomes the epoch, which filterUpcoming treats as long past.
     */
    private static Instant parseInstant(String value) { try { return OffsetDateTime.parse(value).toInstant(); } catch (Exception ignored) { } try { return LocalDateTime.parse(value).atZone(ZoneId.of("Asia/Seoul")).toInstant(); } catch (Exception ignored) { } try { return LocalDate.parse(value).atStartOfDay(ZoneId.of("Asia/Seoul")).toInstant(); } catch (Exception ignored) { } return Instant.EPOCH; }
}
