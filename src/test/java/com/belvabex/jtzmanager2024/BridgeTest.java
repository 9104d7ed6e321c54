/*
 * Exercises MainActivity's JavaScript bridge and WebView handling under Robolectric. Each test
 * builds a fresh activity, plays the page by calling JSInterface methods, answers any image picker
 * through pick, and switches connectivity through setOnline. The picker answers show the id rules:
 * picks are numbered after init's server image count, numbers are not reused after a delete, an
 * edit keeps its id, and init's limit caps server images plus picks.
 */
package com.belvabex.jtzmanager2024;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The page's calls on the bridge: the test plays the page by calling the "Android" object that the
 * WebView holds, and reads the answer from the URL that the WebView was last told to load.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * The page MainActivity loads on start and again when a tap finds a connection.
     */
    private static final String START = "https://photo-portal.example/app/index.php";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private MainActivity.JSInterface page;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        // The interface is fetched by the name the page uses, "Android", so the calls below take
        // the same path as page script.
        page = (MainActivity.JSInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    /**
     * Bridge answers arrive as javascript: URLs, so the last loaded URL is the latest answer.
     */
    private String answer() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Answers the picker that the activity opened last with these Uris, or cancels it with none. */
    static void pick(Activity activity, String... uris) {
        // Consumes the picker intent, so a later pick cannot answer the same one twice.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        Intent data = new Intent();
        for (String uri : uris) {
            ClipData.Item item = new ClipData.Item(Uri.parse(uri));
            // Several Uris go into one ClipData, the way a multi-select picker returns them.
            if (data.getClipData() == null) {
                data.setClipData(new ClipData("picked", new String[]{"image/*"}, item));
            } else {
                data.getClipData().addItem(item);
            }
        }
        data.setData(uris.length > 0 ? Uri.parse(uris[0]) : null);
        // With no Uris the result is RESULT_CANCELED with a null data Uri, which the bridge
        // answers as unprocessed.
        shadowOf(activity).receiveResult(picker.intent, uris.length > 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    private void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what ConnectionUtils reads as offline; the online case is a
        // connected Wi-Fi network.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * The offline screen appears on resume with no network and ignores taps until a connection
     * exists, then reloads START; a page load that starts offline brings the screen back.
     */
    @Test
    public void offlineScreenShowsUntilATapFindsAConnection() {
        View noConnection = activity.findViewById(R.id.layout_no_connection);
        setOnline(false);
        controller.pause().resume();
        assertEquals(View.VISIBLE, noConnection.getVisibility());
        assertEquals(View.GONE, webView.getVisibility());

        // about:blank marks the URL so the assertion can show the offline tap loaded nothing.
        webView.loadUrl("about:blank");
        noConnection.performClick();
        assertEquals(View.VISIBLE, noConnection.getVisibility());
        assertEquals("about:blank", answer());

        setOnline(true);
        noConnection.performClick();
        assertEquals(View.GONE, noConnection.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(START, answer());

        setOnline(false);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, START, null);
        assertEquals(View.VISIBLE, noConnection.getVisibility());
    }

    /**
     * mailto links go to an external view intent, links whose host matches the app's host in any
     * letter case load in the WebView, and other hosts open outside.
     */
    @Test
    public void linksRouteByScheme() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.shouldOverrideUrlLoading(webView, "mailto:dealer@example.com");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:dealer@example.com", mail.getDataString());

        client.shouldOverrideUrlLoading(webView, "https://PHOTO-PORTAL.example/app/list.php");
        assertEquals("https://PHOTO-PORTAL.example/app/list.php", answer());
        assertNull(shadowOf(activity).getNextStartedActivity());

        client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/");
        assertEquals("https://elsewhere.example/", shadowOf(activity).getNextStartedActivity().getDataString());

        // From here startActivity throws when no activity can handle the intent; the client must
        // still report both links as handled rather than crash.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:dealer@example.com"));
    }

    /**
     * Back goes back in the WebView while it has history; with none, the key falls through to the
     * default handling and the activity finishes.
     */
    @Test
    public void backWalksTheHistoryThenLeaves() {
        shadowOf(webView).setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    /**
     * Opening a second chooser answers the first with null and leaves the second unanswered, so
     * answers holds one null.
     */
    @Test
    public void aNewFileChooserCancelsTheUnansweredOne() {
        List<Object> answers = new ArrayList<>();
        ValueCallback<Uri[]> first = answers::add;
        ValueCallback<Uri[]> second = answers::add;
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        assertTrue(chrome.onShowFileChooser(webView, first, null));
        chrome.onShowFileChooser(webView, second, null);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    @Test
    public void showToastShowsTheText() {
        page.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    /**
     * init's third argument, 3, is the server image count, so the first picks get 4 and 5, then 6;
     * after deleting 4 the next pick gets 7, not 4.
     */
    @Test
    public void appendNumbersPicksAfterServerImagesAndEarlierPicks() {
        page.init("u-1", "1M8GDM9AXKP042788", "3", "10", "https://pick.example/", "7");
        page.appendImage();
        // The picker asks for any image type.
        assertEquals("image/*", shadowOf(activity).peekNextStartedActivityForResult().intent.getType());
        pick(activity, "content://media/picker/a.jpg", "content://media/picker/b.jpg");
        assertEquals("javascript:appendImage_result('{\"processed\":true,\"results\":["
                + "{\"id\":4,\"name\":\"a.jpg\"},{\"id\":5,\"name\":\"b.jpg\"}]}')", answer());

        page.appendImage();
        pick(activity, "content://media/picker/c.jpg");
        assertEquals("javascript:appendImage_result('{\"processed\":true,\"results\":[{\"id\":6,\"name\":\"c.jpg\"}]}')", answer());

        page.deleteImage("4");
        page.appendImage();
        pick(activity, "content://media/picker/d.jpg");
        assertEquals("javascript:appendImage_result('{\"processed\":true,\"results\":[{\"id\":7,\"name\":\"d.jpg\"}]}')", answer());
    }

    /**
     * An edit keeps the id it was given, a cancelled picker answers processed false with no
     * results, and a non-numeric id gets the same answer at once.
     */
    @Test
    public void editTakesTheEditedIdOrAnswersUnprocessed() {
        page.init("u-1", "", "3", "10", "", "");
        page.editImage("2");
        pick(activity, "content://media/picker/d.jpg");
        assertEquals("javascript:editImage_result('{\"processed\":true,\"results\":[{\"id\":2,\"name\":\"d.jpg\"}]}')", answer());

        page.editImage("2");
        pick(activity);
        assertEquals("javascript:editImage_result('{\"processed\":false,\"results\":[]}')", answer());

        // Clearing the URL first shows that the answer for "x" comes straight away, with no pick
        // in between.
        webView.loadUrl("about:blank");
        page.editImage("x");
        assertEquals("javascript:editImage_result('{\"processed\":false,\"results\":[]}')", answer());
    }

    /**
     * With 3 server images and a limit of 3 the append is refused with a toast and no picker;
     * deleting image 1 frees one slot, so of two picks only a.jpg is kept, as id 4.
     */
    @Test
    public void deleteAnswersStatusAndFreesASlotUnderTheLimit() {
        page.init("u-1", "", "3", "3", "", "");
        page.appendImage();
        assertEquals("Reached maximum image amount (3)!", ShadowToast.getTextOfLatestToast());
        assertEquals("javascript:appendImage_result('{\"processed\":false,\"results\":[]}')", answer());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        page.deleteImage("1");
        assertEquals("javascript:deleteImage_result('{\"status\":true}')", answer());
        page.appendImage();
        pick(activity, "content://media/picker/a.jpg", "content://media/picker/b.jpg");
        assertEquals("javascript:appendImage_result('{\"processed\":true,\"results\":[{\"id\":4,\"name\":\"a.jpg\"}]}')", answer());

        // A non-numeric id answers status false.
        page.deleteImage("x");
        assertEquals("javascript:deleteImage_result('{\"status\":false}')", answer());
    }

    /**
     * Below API 33 the pickers need storage permission: a denial opens nothing, a grant opens the
     * waiting picker, and with the permission already held the picker opens at once.
     */
    @Test
    public void belowApi33PickersWaitForTheStoragePermissions() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 32 for this test only; the finally block restores it even when an
        // assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            page.init("u-1", "", "3", "10", "", "");
            page.editImage("2");
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertTrue(List.of(request.requestedPermissions).contains(Manifest.permission.READ_EXTERNAL_STORAGE));
            // The one activity started is the permission request, not a picker.
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                    shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

            int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
            assertNull(shadowOf(activity).getNextStartedActivityForResult());

            int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
            // Granting answers the waiting edit of id 2, so the next pick goes to it.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            pick(activity, "content://media/picker/e.jpg");
            assertEquals("javascript:editImage_result('{\"processed\":true,\"results\":[{\"id\":2,\"name\":\"e.jpg\"}]}')", answer());

            // Granting the permissions to the app makes the next picker open without a request.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            page.appendImage();
            pick(activity, "content://media/picker/f.jpg");
            assertEquals("javascript:appendImage_result('{\"processed\":true,\"results\":[{\"id\":5,\"name\":\"f.jpg\"}]}')", answer());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * After reset the next pick is numbered 4 again, so reset forgets the earlier pick while the
     * server count from init stays.
     */
    @Test
    public void resetDropsTheRecordsPicks() {
        page.init("u-1", "", "3", "10", "", "");
        page.appendImage();
        pick(activity, "content://media/picker/a.jpg");
        page.reset();
        page.appendImage();
        pick(activity, "content://media/picker/b.jpg");
        assertEquals("javascript:appendImage_result('{\"processed\":true,\"results\":[{\"id\":4,\"name\":\"b.jpg\"}]}')", answer());
    }
}
