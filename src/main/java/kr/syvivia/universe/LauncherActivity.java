/*
 * Launcher entry and target of the widget's open intents: hands its URL (the intent's data, else
 * the diary's home) to the browser and finishes.
 */
package kr.syvivia.universe;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class LauncherActivity extends Activity {
    @Override public void onCreate(Bundle savedInstanceState){super.onCreate(savedInstanceState);Uri url=getIntent().getData();startActivity(new Intent(Intent.ACTION_VIEW,url==null?Uri.parse("https://diary.example/"):url));finish();}
}
