/*
 * Drives scanning without a camera feed: tests call onBarcodes directly with Barcode objects built
 * over a proxy BarcodeSource, then hand the scanner's result back to MainActivity with deliver.
 * That covers the page's two scan calls, a cancelled scan, touch on a URL barcode, and
 * QrCodeViewModel's VIN checks and license JSON. Camera permission is granted in start so the
 * scanner opens its camera on setup, unless a test denies it.
 */
package com.belvabex.jtzmanager2024;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;
import java.util.List;

/**
 * Scanning as the app joins it: the page asks MainActivity, which starts BarcodeScannerActivity;
 * the scanner gets what ML Kit's detector would hand it, and its result goes back to MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * Passes every VIN check below; the failing cases change one character of it or drop the last.
     */
    private static final String VIN = "1M8GDM9AXKP042788";
    /**
     * Raw license text: CRLF-separated lines, each a three-letter code followed by its value.
     */
    private static final String LICENSE = "DAQD1234567\r\nDCSO'NEIL\r\nDCTJOHN\r\nDADQUINCY\r\nDAG1 MAIN ST\r\n"
            + "DAISACRAMENTO\r\nDAJCA\r\nDAK95814\r\nDBB01151980\r\nDBC1\r\nDAYBRO\r\nDAU070 IN\r\nDBA01152030\r\nDCGUSA";

    private MainActivity main;
    private WebView webView;
    private MainActivity.JSInterface page;

    @Before
    public void start() {
        // Android starts ML Kit through its manifest provider; Robolectric starts no providers.
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = main.findViewById(R.id.webView);
        page = (MainActivity.JSInterface) shadowOf(webView).getJavascriptInterface("Android");
    }

    /**
     * Only the listed getters answer; every other BarcodeSource method returns null. getUrl and
     * getDriverLicense both return detail, so one helper serves text, URL and license barcodes.
     */
    static Barcode barcode(int type, String raw, Object detail) {
        BarcodeSource source = (BarcodeSource) Proxy.newProxyInstance(BarcodeSource.class.getClassLoader(),
                new Class<?>[]{BarcodeSource.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getValueType": return type;
                        case "getFormat": return Barcode.FORMAT_UNKNOWN;
                        // A box from (100,100) to (300,200): onBarcodes keeps the barcode, and the
                        // touch test hits it at (150,150) and misses at (10,10).
                        case "getBoundingBox": return new Rect(100, 100, 300, 200);
                        case "getRawValue": return raw;
                        case "getUrl": case "getDriverLicense": return detail;
                        default: return null;
                    }
                });
        return new Barcode(source);
    }

    static Barcode license(String raw) {
        // Parsed fields that agree with the raw text, as ML Kit would report them.
        return barcode(Barcode.TYPE_DRIVER_LICENSE, raw, new Barcode.DriverLicense("DL", "JOHN", "QUINCY", "O'NEIL",
                "1", "1 MAIN ST", "SACRAMENTO", "CA", "95814", "D1234567", "01152020", "01152030", "01151980", "USA"));
    }

    /** Starts the scanner with the intent MainActivity started, checking the format it asks for. */
    private ActivityController<BarcodeScannerActivity> scanner(ShadowActivity.IntentForResult started, String format) {
        assertEquals(BarcodeScannerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(format, started.intent.getStringExtra("barcodeFormat"));
        // Builds the scanner from the very intent MainActivity sent, so the format extra is read
        // as in the app.
        return Robolectric.buildActivity(BarcodeScannerActivity.class, started.intent).setup();
    }

    private void deliver(ShadowActivity.IntentForResult started, Activity scanner) {
        // Replays the scanner's result code and intent into MainActivity as the result for the
        // intent it started.
        shadowOf(main).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /**
     * A VIN with a wrong ninth character fails the checksum and leaves the scanner open; the valid
     * VIN finishes it, and MainActivity passes the text to read_barcode_result.
     */
    @Test
    public void vinScanAnswersReadBarcodeResultAndSkipsFailingVins() {
        page.scanBarcode();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        BarcodeScannerActivity scanner = scanner(started, "CODE_39").get();

        scanner.onBarcodes(List.of(barcode(Barcode.TYPE_TEXT, "1M8GDM9A1KP042788", null)));
        assertFalse(scanner.isFinishing());

        scanner.onBarcodes(List.of(barcode(Barcode.TYPE_TEXT, VIN, null)));
        assertTrue(scanner.isFinishing());
        deliver(started, scanner);
        assertEquals("javascript:read_barcode_result('" + VIN + "')", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * The license JSON reaches scan_license_result with each apostrophe escaped, since the
     * apostrophe in the last name would otherwise end the single-quoted JavaScript string.
     */
    @Test
    public void licenseScanAnswersTheEscapedLicenseJson() {
        page.scanPDF417Barcode();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        BarcodeScannerActivity scanner = scanner(started, "PDF417").get();

        scanner.onBarcodes(List.of(license(LICENSE)));
        deliver(started, scanner);
        // The expected JSON comes from QrCodeViewModel itself, so this checks the passing and
        // escaping, not the JSON.
        String json = new QrCodeViewModel(license(LICENSE)).getDecoded();
        assertEquals("javascript:scan_license_result('" + json.replace("'", "\\'") + "')", shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * Denying the camera permission cancels the scanner, and a cancelled result makes MainActivity
     * load nothing.
     */
    @Test
    public void cancelledScanCallsNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        page.scanBarcode();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        BarcodeScannerActivity scanner = scanner(started, "CODE_39").get();
        ShadowActivity.PermissionsRequest request = shadowOf(scanner).getLastRequestedPermission();
        scanner.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(scanner.isFinishing());

        String before = shadowOf(webView).getLastLoadedUrl();
        deliver(started, scanner);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        assertEquals(before, shadowOf(webView).getLastLoadedUrl());
    }

    /**
     * A URL barcode yields no decoded text, so the scan goes on, but its touch listener opens the
     * URL when a touch lands inside the box.
     */
    @Test
    public void touchInsideAUrlBarcodeOpensIt() {
        Intent intent = new Intent(main, BarcodeScannerActivity.class).putExtra("barcodeFormat", "CODE_39");
        BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, intent).setup().get();
        scanner.onBarcodes(List.of(barcode(Barcode.TYPE_URL, "https://dealer.example/car",
                new Barcode.UrlBookmark("Car", "https://dealer.example/car"))));
        assertFalse(scanner.isFinishing());

        long now = SystemClock.uptimeMillis();
        scanner.findViewById(R.id.previewView).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertNull(shadowOf(scanner).getNextStartedActivity());
        scanner.findViewById(R.id.previewView).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 150, 0));
        Intent view = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://dealer.example/car", view.getDataString());
    }

    @Test
    public void vinRulesKeepOnlyValidVins() {
        assertEquals(VIN, new QrCodeViewModel(barcode(Barcode.TYPE_TEXT, VIN, null)).getDecoded());
        assertEquals(VIN, new QrCodeViewModel(barcode(Barcode.TYPE_TEXT, "I" + VIN, null)).getDecoded());
        // Cases in order: 16 characters, an O where the VIN has P, 1 in place of the ninth
        // character X, a letter in the last place, and a lowercase d.
        String[][] failing = {
                {"1M8GDM9AXKP04278", "FAIL: Length"},
                {"1M8GDM9AXKO042788", "FAIL: O test"},
                {"1M8GDM9A1KP042788", "FAIL: checksum test"},
                {"1M8GDM9AXKP04278A", "FAIL: last number test"},
                {"1M8GdM9AXKP042788", "FAIL: alphanumeric 1M8GdM9AXKP042788"},
        };
        for (String[] vin : failing) {
            QrCodeViewModel model = new QrCodeViewModel(barcode(Barcode.TYPE_TEXT, vin[0], null));
            assertEquals(vin[0], vin[1], model.getQrContent());
            assertNull(vin[0], model.getDecoded());
        }
    }

    @Test
    public void licenseJsonTakesKnownFieldsAndKeepsTheRestAsExtraFields() throws JSONException {
        // Known codes become named fields, as DCS gives DriverLastName, DAY Eyes and DAU Height;
        // codes with no named field, such as DCG and DAD, go under ExtraFields, and mapped ones
        // are kept out of it.
        JSONObject license = new JSONObject(new QrCodeViewModel(license(LICENSE)).getDecoded());
        assertEquals("O'NEIL", license.getString("DriverLastName"));
        assertEquals("BRO", license.getString("Eyes"));
        assertEquals("070 IN", license.getString("Height"));
        JSONObject extra = license.getJSONObject("ExtraFields");
        assertEquals("USA", extra.getString("DCG"));
        assertEquals("QUINCY", extra.getString("DAD"));
        assertFalse(extra.has("DCS") || extra.has("DAY") || extra.has("DAQ"));

        // A license with no middle name and no eye colour still decodes, with those fields empty.
        license = new JSONObject(new QrCodeViewModel(barcode(Barcode.TYPE_DRIVER_LICENSE, LICENSE.replace("DAYBRO\r\n", ""),
                new Barcode.DriverLicense("DL", "JOHN", null, "O'NEIL", "1", "1 MAIN ST", "SACRAMENTO", "CA", "95814",
                        "D1234567", "01152020", "01152030", "01151980", "USA"))).getDecoded());
        assertEquals("", license.getString("DriverMiddleName"));
        assertEquals("", license.getString("Eyes"));
    }
}
