/*
 * Checks the app's entry points under Robolectric: LauncherActivity must finish and pass on a view
 * intent, both for the launcher intent and for a widget URL, and the delegation service must
 * create and bind. WidgetTest reuses launch to follow widget taps through to the browser.
 */
package kr.syvivia.universe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppEntryTest {
    /** Runs LauncherActivity with the given launching intent and returns what it handed to the browser. */
    static Intent launch(Intent intent) {
        // setup() runs the lifecycle through resume, so onCreate has already started the browser
        // and called finish.
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        // Returns null when nothing was started, so a caller reading its action would throw.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test public void launcherOpensTheDiaryAndFinishes() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        // The launch intent carries no data, so the diary's home URL is expected.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("kr.syvivia.universe");
        Intent browser = launch(launcher);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://diary.example/", browser.getDataString());
    }

    @Test public void widgetUrlIsHandedOnExactly() {
        // Query and fragment are compared as one string, so any re-encoding would fail.
        String url = "https://diary.example/?source=widget&section=photo&item=p1#contents";
        Intent browser = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
    }

    @Test public void delegationServiceIsCreatedAndBound() {
        DelegationService service = Robolectric.buildService(DelegationService.class).create().bind().get();
        assertNotNull(service.onBind(new Intent()));
    }
}
