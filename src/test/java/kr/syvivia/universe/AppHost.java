/*
 * The start (see README): runs the app in its host, Robolectric, against the fan portal's stand-in
 * on the sample data in stubs/portal/sample. It plays only the host's part: the launcher starts the
 * app, the home screen places one widget, the system runs the scheduled job 601, and then every text
 * of the widget's views is printed. Its name keeps it out of the test run.
 */
package kr.syvivia.universe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import portal.FanPortal;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test public void run() throws Exception {
        HttpsServer portal = FanPortal.start(new File("stubs/portal/sample"));
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        System.out.println("launcher → browser: " + shadowOf(launcher).getNextStartedActivity().getDataString());
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(AranWidget.class, R.layout.aran_widget);
        SyncTest.sync();
        print(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget));
        portal.stop(0);
    }

    private void print(View view) {
        if (view instanceof TextView) System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
