/*
 * Launches whatever activity the package's launch intent names, rather than a fixed class. It then
 * prints the back control's text and visibility, the title bar text and the URL the web view
 * loaded. Nothing is asserted, so it passes whenever the launch succeeds, and all results go to
 * standard output.
 */
package com.fentavex.elugg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, the Android host here, as the launcher does, and prints what the screen shows.
 * Run: mvn -B test -Dtest=ELuggStart
 */
@RunWith(RobolectricTestRunner.class)
public class ELuggStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the named launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start and resume, so the views exist and a URL has been loaded
        // before they are read.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        TextView back = activity.findViewById(R.id.elugg_title_back);
        TextView title = activity.findViewById(R.id.elugg_title_content);
        WebView webView = activity.findViewById(R.id.elugg_webview);
        System.out.println("back control: " + back.getText() + (back.getVisibility() == View.VISIBLE ? " (shown)" : " (hidden)"));
        System.out.println("title bar: \"" + title.getText() + "\"");
        System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
    }
}
