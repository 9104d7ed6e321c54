/*
 * Shows the photo portal page in a WebView and acts as its native side. The page calls methods on
 * the object exposed as "Android" to scan barcodes, pick, edit or delete images and save, and the
 * activity answers by running named JavaScript callbacks such as editImage_result with a JSON
 * result. Between init and saveImage the activity keeps the record's state: the ids of server
 * images that were replaced or deleted, and the list of new picks, each tied to an id. Saving
 * uploads each pick as a compressed JPEG part in id order, with the record fields and the
 * changed-id list. A no-connection panel replaces the WebView whenever a connectivity check fails.
 */
package com.belvabex.jtzmanager2024;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.belvabex.jtzmanager2024.model.BaseResult;
import com.belvabex.jtzmanager2024.model.SimpleImageName;
import com.belvabex.jtzmanager2024.model.SimpleImageResult;
import com.belvabex.jtzmanager2024.network.ApiClient;
import com.belvabex.jtzmanager2024.network.UploadResponse;
import com.belvabex.jtzmanager2024.utils.ConnectionUtils;
import com.belvabex.jtzmanager2024.utils.FileUtils;
import com.kaopiz.kprogresshud.KProgressHUD;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {
    private static final String URL = "https://photo-portal.example/app/index.php";

    /**
     * Pending callback from the page's file input; onShowFileChooser stores it and first hands
     * null to any earlier one still held, so that earlier request is answered before being
     * replaced.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private WebView webView;

    private RelativeLayout layoutNoConnection;

    protected KProgressHUD progressHUD;
    /**
     * Ids of server images the page replaced or deleted. They are sent as a JSON array on save and
     * subtracted in totalImageCount, and the checks in pickMedia and deleteImage keep duplicates
     * out.
     */
    private ArrayList<Integer> changedImagesOnServer = new ArrayList<>();
    /**
     * Id the page asked to edit. editImage sets it and the pickMedia callback reads it; -1 means
     * no edit is pending, and each picker callback resets it.
     */
    private int imageEditingOnServer = -1;
    /**
     * New pictures picked for this record, each with the id it fills. An id not above
     * imageCountOnServer replaces a server image; a higher id is an appended image.
     */
    private ArrayList<SaveResult> resultList = new ArrayList<>();

    /**
     * Record fields from init (uniqueID is set again by saveImage), sent as plain form parts on
     * upload.
     */
    String uniqueID = "";
    String vinCode = "";
    String pickUrl = "";
    String configDealerID = "";

    /**
     * Image count and limit the page passed to init; ids not above imageCountOnServer are treated
     * as server images.
     */
    int imageCountOnServer = 0;
    int imageLimitOnServer = 0;
    /**
     * One pick: the id it fills and the content Uri the photo picker returned.
     */
    private static class SaveResult {
        int id;
        Uri uri;
        public SaveResult(int id, Uri uri) {
            this.id = id;
            this.uri = uri;
        }
    }

    /**
     * Orders picks by ascending id, so the upload parts image0, image1 and so on follow id order.
     */
    private static class ResultComparator implements Comparator<SaveResult> {
        @Override
        public int compare(SaveResult a, SaveResult b) {
            return Integer.compare(a.id, b.id);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        progressHUD = KProgressHUD.create(this);
        progressHUD.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
        progressHUD.setLabel("");
        progressHUD.setDetailsLabel("");
        progressHUD.setCancellable(false);
        progressHUD.setAnimationSpeed(2);
        progressHUD.setDimAmount(0.5f);

        webView = findViewById(R.id.webView);
        layoutNoConnection = findViewById(R.id.layout_no_connection);

        final WebSettings webSettings = webView.getSettings();
        // The page drives the app through JavaScript and reaches the Android interface added below
        // from it.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);

        webView.setWebViewClient(new Client());
        webView.setWebChromeClient(new ChromeClient());

        // Exposes JSInterface to the page as window.Android; only its @JavascriptInterface methods
        // can be called from the page.
        webView.addJavascriptInterface(new JSInterface(this), "Android");

        try {
            // Tapping the no-connection panel checks the connection again and reloads the start
            // URL only when it is back.
            layoutNoConnection.setOnClickListener(v -> {
                if (ConnectionUtils.checkInternetConnection(MainActivity.this)) {
                    layoutNoConnection.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);

                    webView.loadUrl(URL);
                } else {
                    layoutNoConnection.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                }
            });
        } catch (Exception ex) {
            Log.e("MainActivity", "onCreate error",  ex);
        }

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.loadUrl(URL);
    }


    @Override
    public void onResume() {
        // Only hides the WebView when offline; it is shown again by a panel tap or by the next
        // page start.
        super.onResume();
        try {
            if (!ConnectionUtils.checkInternetConnection(MainActivity.this)) {
                layoutNoConnection.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            Log.e("MainActivity", "onResume error", ex);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to the dispatcher, which opens the picker that matches the request
        // code if every permission was granted.
        MainActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first; with no history left the activity handles
        // it as usual.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // mailto: links, like links off the app's site, go to an outside app.
            if (!url.contains("mailto:") && isAppUrl(url)) {
                view.loadUrl(url);
            } else {
                // The system chooses the outside app; if no app handles the URL, the error is only
                // logged.
                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(browse);
                } catch (ActivityNotFoundException ex) {
                    Log.e("MainActivity", "shouldOverrideUrlLoading error", ex);
                }
            }
            // Returns true in both branches, so the WebView never loads the URL on its own: this
            // code either loads it or hands it off.
            return true;
        }

        private boolean isAppUrl(String url) {
            Uri target = Uri.parse(url);
            Uri base = Uri.parse(URL);
            return base.getScheme() != null
                    && base.getScheme().equalsIgnoreCase(target.getScheme())
                    && base.getHost() != null
                    && base.getHost().equalsIgnoreCase(target.getHost());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Checked again on every page start, so a page that starts loading while offline shows
            // the panel instead of the WebView.
            if(!ConnectionUtils.checkInternetConnection(MainActivity.this)){
                layoutNoConnection.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            } else {
                layoutNoConnection.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }
        }
    }

    public class ChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            if(mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;
            // Returning true claims the request for the app; here the callback is only stored.
            return true;
        }
    }

    /**
     * Receives the PDF417 scan started by scanPDF417Barcode and passes the decoded text to
     * scan_license_result; a cancelled scan or missing data sends nothing back.
     */
    ActivityResultLauncher<Intent> getLicenseResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                int resultCode = result.getResultCode();
                Intent data = result.getData();
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        runJavascript("javascript:scan_license_result('" + escapeForJs(data.getStringExtra("Decoded")) + "')");
                    }
                }
            });

    /**
     * Receives the CODE_39 scan started by scanBarcode and answers through read_barcode_result.
     */
    ActivityResultLauncher<Intent> getVinResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // There are no request codes
                int resultCode = result.getResultCode();
                Intent data = result.getData();
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        runJavascript("javascript:read_barcode_result('" + escapeForJs(data.getStringExtra("Decoded")) + "')");
                    }
                }
            });

    /**
     * Single-image picker used on the permission path for older Android versions; the result
     * arrives in pickMedia, just as it does for a direct launch.
     */
    protected void showSinglePhotoPicker() {
        PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build();

        pickMedia.launch(request);
    }

    /**
     * Picks images, at most 5 per pick, as set on pickMultipleMedia.
     */
    protected void showMultiPhotoPicker() {
        PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build();

        pickMultipleMedia.launch(request);
    }

    /**
     * Ends an edit started by editImage. A null uri means the picker was closed, and
     * editImage_result still gets an answer with processed false and an empty list.
     */
    ActivityResultLauncher<PickVisualMediaRequest> pickMedia =
            registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
                // Callback is invoked after the user selects a media item or closes the photo picker
                ArrayList<SimpleImageName> results = new ArrayList<>();
                boolean processed = false;
                if (uri != null) {
                    processed = true;
                    // The new picture takes the id being edited, so on upload it stands in for
                    // that image, and an earlier pick with that id is dropped.
                    results.add(new SimpleImageName(this.imageEditingOnServer, uri.getLastPathSegment()));
                    removePick(this.imageEditingOnServer);
                    this.resultList.add(new SaveResult(this.imageEditingOnServer, uri));
                    // Only ids in the server range count as changed server images. Replacing a
                    // pick with a higher id just swaps the pick, and with no edit pending the id
                    // is -1 and fails this test. Duplicates are skipped, so the list sent on
                    // upload holds each id once.
                    if (imageEditingOnServer >= 0 && imageEditingOnServer <= imageCountOnServer) {
                        boolean existed = false;
                        for (Integer item : changedImagesOnServer) {
                            if (item == imageEditingOnServer) {
                                existed = true;
                                break;
                            }
                        }

                        if (!existed) {
                            changedImagesOnServer.add(imageEditingOnServer);
                        }
                    }
                }

                // Cleared after every result, picked or not, so a later pick is not tied to an old
                // id.
                imageEditingOnServer = -1;

                Gson gson = new Gson();
                // The answer is the Gson form of SimpleImageResult, and each file name is the last
                // path segment of the picked Uri.
                String json = gson.toJson(new SimpleImageResult(processed, results));
                runJavascript("javascript:editImage_result('" + json + "')");
            });

    ActivityResultLauncher<PickVisualMediaRequest> pickMultipleMedia =
            registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(5), uris -> {
                // Callback is invoked after the user selects media items or closes the photo picker
                ArrayList<SimpleImageName> results = new ArrayList<>();
                boolean processed = false;
                if (!uris.isEmpty()) {
                    processed = true;
                    // New items are numbered after server images and earlier picks. With 3 on the
                    // server and 2 already picked, count starts at 5 and three new items get 6, 7
                    // and 8. It never starts below a pick's id, so no two picks share an id.
                    int count = imageCountOnServer + resultList.size();
                    for (SaveResult item : resultList) {
                        count = Math.max(count, item.id);
                    }
                    // Items beyond what the image limit leaves are not taken.
                    int free = imageLimitOnServer - totalImageCount();

                    // Example: a limit of 10 with 8 images held leaves free at 2, so of five
                    // picked items only the first two are numbered and kept.
                    for (int i = 0; i < uris.size() && i < free; i++) {
                        Uri uri =  uris.get(i);
                        count++;
                        results.add(new SimpleImageName(count, uri.getLastPathSegment()));
                        this.resultList.add(new SaveResult(count, uri));
                    }
                }

                // Cleared here too, so an edit id left from an earlier editImage call does not
                // carry past this pick.
                imageEditingOnServer = -1;

                Gson gson = new Gson();
                String json = gson.toJson(new SimpleImageResult(processed, results));
                runJavascript("javascript:appendImage_result('" + json + "')");
            });

    /**
     * Methods the page calls through window.Android. WebView runs them on its own background
     * thread, not the UI thread, and they read and write the activity's state directly.
     */
    public class JSInterface {
        Context mContext;
        JSInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void reset() {
            // Drops what is held for the current record, as init does.
            imageEditingOnServer = -1;
            // Unlike init, this keeps uniqueID, vinCode, pickUrl, configDealerID, the count and
            // the limit.
            resultList = new ArrayList<>();
            changedImagesOnServer = new ArrayList<>();
        }
        @JavascriptInterface
        public void scanBarcode() {
            // The scanner activity reads barcodeFormat to choose the code type; each format has
            // its own launcher, so the result goes to the matching JS callback.
            Intent intent = new Intent(MainActivity.this, BarcodeScannerActivity.class);
            intent.putExtra("barcodeFormat", "CODE_39");
            getVinResult.launch(intent);
        }

        @JavascriptInterface
        public void scanPDF417Barcode() {
            Intent intent = new Intent(MainActivity.this, BarcodeScannerActivity.class);
            intent.putExtra("barcodeFormat", "PDF417");
            getLicenseResult.launch(intent);
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void init(String uniqueID, String vinCode, String imageCount, String imageLimit,
                         String pickUrl, String configDealerID) {
            MainActivity.this.uniqueID = uniqueID;
            MainActivity.this.vinCode = vinCode;
            MainActivity.this.pickUrl = pickUrl;
            MainActivity.this.configDealerID = configDealerID;
            // The count and limit arrive as strings. A non-number throws NumberFormatException,
            // which is not caught here, after the four text fields have already been set.
            imageCountOnServer = Integer.parseInt(imageCount);
            imageLimitOnServer = Integer.parseInt(imageLimit);
            imageEditingOnServer = -1;

            // Starts a fresh record, dropping earlier picks and changed ids.
            resultList = new ArrayList<>();
            changedImagesOnServer = new ArrayList<>();
        }

        @JavascriptInterface
        public void deleteImage(String imageId) {
            try {
                // A non-numeric id goes to the catch below, which answers with success false.
                int id = Integer.parseInt(imageId);
                BaseResult result = new BaseResult(true);
                // An id not above the server count marks a server image as changed, once only; a
                // higher id names a pick only.
                if (id <= imageCountOnServer) {
                    boolean existed = false;
                    for (Integer item : changedImagesOnServer) {
                        if (item == id) {
                            existed = true;
                            break;
                        }
                    }

                    if (!existed) {
                        changedImagesOnServer.add(id);
                    }
                }
                // A pick with this id goes too, whether new or replacing a server image.
                removePick(id);

                Gson gson = new Gson();
                String json = gson.toJson(result);
                runJavascript("javascript:deleteImage_result('" + json + "')");
            } catch (NumberFormatException ex) {
                Log.e("MainActivity", "deleteImage error", ex);
                BaseResult result = new BaseResult(false);
                Gson gson = new Gson();
                String json = gson.toJson(result);
                runJavascript("javascript:deleteImage_result('" + json + "')");
            }
        }

        @JavascriptInterface
        public void editImage(String imageId) {
            try {
                // Stored for the pickMedia callback, which reads it once the user picks and then
                // resets it.
                imageEditingOnServer = Integer.parseInt(imageId);

                // On Android 13 (TIRAMISU) and later the photo picker is launched directly;
                // earlier versions first go through the dispatcher's storage permission check.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                            .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                            .build();

                    pickMedia.launch(request);
                } else {
                    MainActivityPermissionsDispatcher.showSinglePhotoPickerWithPermissionCheck(MainActivity.this);
                }
            } catch (NumberFormatException ex) {
                Log.e("MainActivity", "editImage error", ex);

                ArrayList<SimpleImageName> results = new ArrayList<>();
                SimpleImageResult result = new SimpleImageResult(false, results);

                Gson gson = new Gson();
                String json = gson.toJson(result);
                runJavascript("javascript:editImage_result('" + json + "')");
            }
        }

        @JavascriptInterface
        public void appendImage() {
            int totalCount = totalImageCount();
            // Refuses before opening the picker when no space is free and answers
            // appendImage_result at once with processed false. Example: 5 on the server, 1 changed
            // and 6 picked gives 10, so a limit of 10 leaves 0 free.
            if ((imageLimitOnServer - totalCount) <= 0) {
                Toast.makeText(MainActivity.this, "Reached maximum image amount (" + imageLimitOnServer + ")!", Toast.LENGTH_LONG).show();
                ArrayList<SimpleImageName> results = new ArrayList<>();
                SimpleImageResult result = new SimpleImageResult(false, results);

                Gson gson = new Gson();
                String json = gson.toJson(result);
                runJavascript("javascript:appendImage_result('" + json + "')");
                return;
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build();

                pickMultipleMedia.launch(request);
            } else {
                MainActivityPermissionsDispatcher.showMultiPhotoPickerWithPermissionCheck(MainActivity.this);
            }
        }

        @JavascriptInterface
        public void saveImage(String uniqueID) {
            MainActivity.this.uniqueID = uniqueID;

            // The upload runs on its own single-thread executor, off the WebView's thread;
            // shutdown lets the one queued task finish and then ends the thread.
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.execute(MainActivity.this::uploadImagesToServer);
            executorService.shutdown();
        }
    }

    /**
     * Images the record holds: those on the server, less the changed ones, plus the picks.
     */
    private int totalImageCount() {
        // A replacement adds one to each list, so it leaves the total unchanged: with 5 on the
        // server, 5 - 1 + 1 = 5.
        return imageCountOnServer - changedImagesOnServer.size() + resultList.size();
    }

    private void removePick(int id) {
        // Removes every pick with this id; iterator.remove keeps the loop valid while items are
        // removed.
        Iterator<SaveResult> iterator = resultList.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().id == id) {
                iterator.remove();
            }
        }
    }

    private void uploadImagesToServer() {
        boolean isConnected = ConnectionUtils.checkInternetConnection(MainActivity.this);
        if (!isConnected) {
            // runs on a background thread, so the toast has to be posted to the UI thread
            runOnUiThread(() -> Toast.makeText( MainActivity.this, "Error, No internet connection!", Toast.LENGTH_SHORT).show());
        } else {
            // Sorting by id makes image0, image1 and so on follow id order; part names carry only
            // the position, not the id.
            Collections.sort(resultList, new ResultComparator());
            List<MultipartBody.Part> parts = new ArrayList<>();
            if (resultList != null) {
                for (int i = 0; i < resultList.size(); i++) {
                    MultipartBody.Part imagePart = prepareFilePart("image" + i, resultList.get(i).uri);
                    // A pick that fails to compress is left out, and the upload still goes ahead
                    // with the rest.
                    if (imagePart != null) {
                        parts.add(imagePart);
                    }
                }
            }

            RequestBody uniqueID = createPartFromString(this.uniqueID);
            RequestBody vinCode = createPartFromString(this.vinCode);
            RequestBody pickUrl = createPartFromString(this.pickUrl);
            RequestBody configDealerID = createPartFromString(this.configDealerID);
            // The changed ids go as a JSON array string, for example [2,4].
            RequestBody changedImagesOnServer = createPartFromString(new Gson().toJson(this.changedImagesOnServer));
            // finally, execute the request
            Call<UploadResponse> call = ApiClient.getInstance().uploadMultipleImages(uniqueID, vinCode, changedImagesOnServer, pickUrl, configDealerID, parts);
            // enqueue returns at once and the callback runs later; each result reaches the page
            // through runJavascript, which posts to the UI thread.
            call.enqueue(new Callback<UploadResponse>() {
                @Override
                public void onResponse(Call<UploadResponse> call, Response<UploadResponse> response) {
                    // Success needs both an HTTP success code and status true in the body; every
                    // other case, including an empty body, reports false. Picks and changed ids
                    // stay held after a save until init or reset clears them.
                    if (response.isSuccessful()) {
                        UploadResponse uploadResponse = response.body();
                        if (uploadResponse != null && uploadResponse.status) {
                            BaseResult result = new BaseResult(true);
                            Gson gson = new Gson();
                            String json = gson.toJson(result);
                            runJavascript("javascript:saveImage_result('" + json + "')");
                            return;
                        }
                    }

                    BaseResult result = new BaseResult(false);
                    Gson gson = new Gson();
                    String json = gson.toJson(result);
                    runJavascript("javascript:saveImage_result('" + json + "')");
                }

                @Override
                public void onFailure(Call<UploadResponse> call, Throwable t) {
                    BaseResult result = new BaseResult(false);
                    Gson gson = new Gson();
                    String json = gson.toJson(result);
                    runJavascript("javascript:saveImage_result('" + json + "')");
                }
            });
        }
    }

    @NonNull
    private RequestBody createPartFromString(String value) {
        // Plain text part sent with the multipart/form-data type.
        return RequestBody.create(MultipartBody.FORM, value);
    }

    private MultipartBody.Part prepareFilePart(String partName, Uri fileUri) {
        // resolve the picked content to a local file
        File photoFile = FileUtils.getFile(this, fileUri);

        File compressedImage;
        try {
            // The first pass scales the image to fit 1200x900 at JPEG quality 90 and writes it to
            // the public Pictures folder; any failure drops this image by returning null.
            compressedImage = new Compressor(this)
                    .setMaxWidth(1200)
                    .setMaxHeight(900)
                    .setQuality(90)
                    .setCompressFormat(Bitmap.CompressFormat.JPEG)
                    .setDestinationDirectoryPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath())
                    .compressToFile(photoFile);
        } catch (Exception ex) {
            Log.e("MainActivity", "prepareFilePart compressedImage error", ex);
            return null;
        }

        // Decodes the output to check its size; if it still exceeds 1200x900, a second pass at
        // quality 100 writes a copy named with a new_ prefix.
        Bitmap bmp = BitmapFactory.decodeFile(compressedImage.getAbsolutePath());
        if (bmp.getWidth() > 1200 || bmp.getHeight() > 900){
            try {
                compressedImage = new Compressor(this)
                        .setMaxWidth(1200)
                        .setMaxHeight(900)
                        .setQuality(100)
                        .setCompressFormat(Bitmap.CompressFormat.JPEG)
                        .setDestinationDirectoryPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath())
                        .compressToFile(compressedImage, "new_" + compressedImage.getName());
            } catch (Exception ex) {
                Log.e("MainActivity", "prepareFilePart compressedImage1 error", ex);
                return null;
            }
        }

        // The media type comes from the content resolver for the picked Uri; requireNonNull throws
        // NullPointerException when the resolver reports none.
        RequestBody requestFile = RequestBody.create(
                MediaType.parse(Objects.requireNonNull(getContentResolver().getType(fileUri))),
                compressedImage
        );

        // MultipartBody.Part is used to send also the actual file name
        return MultipartBody.Part.createFormData(partName, photoFile.getName(), requestFile);
    }

    private void runJavascript(String script) {
        // WebView calls must happen on the UI thread, and callers here run on the WebView's JS
        // thread, the upload thread or picker callbacks. loadUrl with a javascript: URL runs the
        // script in the current page.
        runOnUiThread(() -> webView.loadUrl(script));
    }

    // makes a value safe to embed inside a single-quoted JavaScript string literal
    private static String escapeForJs(String value) {
        // String.valueOf turns a null extra into the text null. Backslashes are doubled first, so
        // the backslashes added by the later replacements stay single.
        return String.valueOf(value)
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }
}
