/*
 * Checks app start-up under Robolectric: the application class is MyApp, and the launcher activity
 * loads the start page into its WebView with JavaScript on and a JSInterface bound as "Android".
 */
package com.belvabex.jtzmanager2024;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherStartsTheWebAppWithTheBridge() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApp);
        // The launcher activity is found through the package's launch intent rather than by class
        // name, so the test follows whatever the manifest declares.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("https://photo-portal.example/app/index.php", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") instanceof MainActivity.JSInterface);
    }
}
