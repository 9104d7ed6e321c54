/*
 * Runs saveImage end to end against a MockWebServer on loopback and checks both the multipart
 * request it sends and the answer it gives the page. Each test starts from the same state: three
 * server images, then three appended picks served by the Pictures provider, after which the third
 * pick and server image 1 are deleted. Native graphics mode makes Bitmap compress and decode real,
 * so the uploaded images can be measured.
 */
package com.belvabex.jtzmanager2024;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * saveImage through the bridge, with the upload setting pointing at a server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveTest {
    /** Serves the app's files as picked content, typed by their names. */
    public static class Pictures extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) {
            // Only the extension decides the type: .png gives image/png, anything else image/jpeg.
            return uri.getLastPathSegment().endsWith(".png") ? "image/png" : "image/jpeg";
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Reads the same-named file in the app's files folder; dropped.jpg is never written,
            // so opening it throws FileNotFoundException.
            return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * The remaining operations are not used by these tests and do nothing.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    // One port for every test, since the app keeps the upload service it made first. MockWebServer
    // lets a port that it is given be bound again at once.
    private static int port;
    private static final String PICTURES = "content://pictures.test/";
    private final MockWebServer server = new MockWebServer();
    private MainActivity activity;
    private WebView webView;
    private MainActivity.JSInterface page;

    @Before
    public void start() throws IOException {
        // Binding port 0 asks the system for a free port; the probe socket is closed before the
        // server takes it.
        if (port == 0) {
            try (ServerSocket probe = new ServerSocket(0)) {
                port = probe.getLocalPort();
            }
        }
        server.start(port);
        // The base URL ends in /app/, so the upload goes to /app/upload.php as the first test
        // asserts.
        System.setProperty("jtzmanager.baseUrl", server.url("/app/").toString());
        Robolectric.setupContentProvider(Pictures.class, "pictures.test");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 2400×1800 is larger than the 1200×900 bound checked on upload; 640×480 is within it.
        writePicture("big.png", 2400, 1800, Bitmap.CompressFormat.PNG);
        writePicture("small.jpg", 640, 480, Bitmap.CompressFormat.JPEG);
        webView = activity.findViewById(R.id.webView);
        page = (MainActivity.JSInterface) shadowOf(webView).getJavascriptInterface("Android");

        // 3 server images and a limit of 10, so the three picks get ids 4, 5 and 6.
        page.init("u-0", "1M8GDM9AXKP042788", "3", "10", "https://pick.example/", "7");
        page.appendImage();
        BridgeTest.pick(activity, PICTURES + "big.png", PICTURES + "small.jpg", PICTURES + "dropped.jpg");
        // 6 is dropped.jpg, whose file is missing, and 1 is a server image, which is then reported
        // as changed on save.
        page.deleteImage("6");
        page.deleteImage("1");
    }

    @After
    public void stop() throws IOException {
        server.shutdown();
    }

    private void writePicture(String name, int width, int height, Bitmap.CompressFormat format) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), name))) {
            bitmap.compress(format, 90, out);
        }
    }

    private String save() throws InterruptedException {
        // Clearing the URL keeps an earlier save's answer from ending the wait at once.
        webView.loadUrl("about:blank");
        page.saveImage("u-1");
        await(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:saveImage_result"));
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times, 50 ms apart, about 10 seconds, idling the main looper each round
        // so posted answers run; on time-out it returns and the caller's assertion fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Each part's content by its name, and each file part's file name under "NAME.filename". */
    private static Map<String, String> parts(RecordedRequest request) {
        String type = request.getHeader("Content-Type");
        // "boundary=" is 9 characters, so the value starts after it; parts are delimited by "--"
        // plus that value.
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        Map<String, String> parts = new HashMap<>();
        // ISO-8859-1 maps each byte to one char and back, so binary image bytes survive the String
        // round trip used by assertJpegWithin1200x900.
        for (String chunk : request.getBody().readString(ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = chunk.indexOf("\r\n\r\n");
            Matcher header = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(chunk);
            // The preamble and the closing "--" chunk have no header block and are skipped.
            if (split < 0 || !header.find()) {
                continue;
            }
            // The content starts after the blank line and drops the CRLF that precedes the next
            // boundary.
            parts.put(header.group(1), chunk.substring(split + 4, chunk.length() - 2));
            // Plain fields store a null file name, so every part adds two entries.
            parts.put(header.group(1) + ".filename", header.group(3));
        }
        return parts;
    }

    private static void assertJpegWithin1200x900(String content) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, which gives the MIME type and the size without decoding pixels.
        options.inJustDecodeBounds = true;
        byte[] bytes = content.getBytes(ISO_8859_1);
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        assertEquals("image/jpeg", options.outMimeType);
        // A width of 0 or less means the bytes did not decode; for big.png, 2400×1800, the upper
        // bounds mean it must arrive scaled down and re-encoded as JPEG.
        assertTrue(options.outWidth > 0 && options.outWidth <= 1200 && options.outHeight <= 900);
    }

    /**
     * The edits leave picks 4 (big.png) and 5 (small.jpg) as the only files, and put server images
     * 1 and 2 in changedImagesOnServer.
     */
    @Test
    public void savePostsThePicksInOneMultipartRequest() throws Exception {
        // A pick edited again is sent once, and a replaced server image that is then deleted
        // sends no picture.
        page.editImage("5");
        BridgeTest.pick(activity, PICTURES + "small.jpg");
        page.editImage("2");
        BridgeTest.pick(activity, PICTURES + "big.png");
        page.deleteImage("2");
        server.enqueue(new MockResponse().setBody("{\"status\":true}"));
        assertEquals("javascript:saveImage_result('{\"status\":true}')", save());

        assertEquals(1, server.getRequestCount());
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/app/upload.php", request.getPath());
        Map<String, String> parts = parts(request);
        assertEquals("u-1", parts.get("uniqueID"));
        assertEquals("1M8GDM9AXKP042788", parts.get("vinCode"));
        assertEquals("[1,2]", parts.get("changedImagesOnServer"));
        assertEquals("https://pick.example/", parts.get("pickUrl"));
        assertEquals("7", parts.get("configDealerID"));
        assertEquals("big.png", parts.get("image0.filename"));
        assertEquals("small.jpg", parts.get("image1.filename"));
        assertJpegWithin1200x900(parts.get("image0"));
        assertJpegWithin1200x900(parts.get("image1"));
        assertEquals(7 * 2, parts.size()); // the five fields and two images, and no third image
    }

    /**
     * A false body, an HTTP 500 even with a true body, and a refused connection all answer false;
     * with no network a toast shows and no request is made.
     */
    @Test
    public void saveReportsEveryFailureAsFalse() throws Exception {
        String failed = "javascript:saveImage_result('{\"status\":false}')";
        server.enqueue(new MockResponse().setBody("{\"status\":false}"));
        assertEquals(failed, save());
        server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"status\":true}"));
        assertEquals(failed, save());
        server.shutdown();
        assertEquals(failed, save());

        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        page.saveImage("u-1");
        await(() -> "Error, No internet connection!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Error, No internet connection!", ShadowToast.getTextOfLatestToast());
        // Only the first two saves reached the server: the third could not connect and the offline
        // one never sent.
        assertEquals(2, server.getRequestCount());
    }
}
