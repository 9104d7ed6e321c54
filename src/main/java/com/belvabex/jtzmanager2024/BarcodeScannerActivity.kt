/*
 * Runs a camera-preview barcode scan and returns its text to the activity that started it.
 * onCreate builds an ML Kit client for one format and opens the camera, first asking for the
 * camera permission if it is not held. Once the surface exists, surfaceCreated starts the preview
 * with this activity as frame callback. Each frame goes to ML Kit, and onBarcodes finishes with
 * RESULT_OK at the first barcode whose QrCodeViewModel yields decoded text. A denied permission
 * finishes with RESULT_CANCELED, and onDestroy releases the camera and the client.
 */
package com.belvabex.jtzmanager2024

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

/**
 * Scans the one format named by the extra "barcodeFormat" (CODE_39 or PDF417) from the camera
 * preview, and finishes with the decoded text under the extra "Decoded".
 */
@Suppress("DEPRECATION")
class BarcodeScannerActivity : AppCompatActivity(), SurfaceHolder.Callback, Camera.PreviewCallback {

    private lateinit var previewView: SurfaceView
    private lateinit var scanner: BarcodeScanner
    private var camera: Camera? = null
    // One frame at a time goes to ML Kit; frames that come while it works are dropped.
    private var processing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_barcode_scanner)
        previewView = findViewById<SurfaceView>(R.id.previewView)!!
        previewView.holder.addCallback(this)

        // Any value but "PDF417", a missing extra included, falls back to CODE_39.
        val format = when (intent.getStringExtra("barcodeFormat")) {
            "PDF417" -> Barcode.FORMAT_PDF417
            else -> Barcode.FORMAT_CODE_39
        }
        scanner = BarcodeScanning.getClient(BarcodeScannerOptions.Builder().setBarcodeFormats(format).build())

        // With the permission already granted the camera opens now; otherwise
        // onRequestPermissionsResult opens it or ends the scan.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_CAMERA) return
        // An empty result array, as when the request is interrupted, counts as a denial and
        // cancels the scan.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startCamera()
        } else {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    private fun startCamera() {
        // Camera.open() takes the first back-facing camera and gives null when there is none; the
        // null-safe camera calls then do nothing.
        camera = Camera.open()
        // After a permission request the surface may already be there.
        if (previewView.holder.surface?.isValid == true) surfaceCreated(previewView.holder)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            camera?.setPreviewDisplay(holder)
            camera?.setPreviewCallback(this)
            camera?.startPreview()
        } catch (ex: Exception) {
            Log.e("BarcodeScannerActivity", "surfaceCreated error", ex)
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera?.stopPreview()
    }

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        // processing is cleared in the complete listener, which runs on success and on failure
        // alike, so a failed detection does not stop later frames.
        if (processing) return
        processing = true
        val size = camera.parameters.previewSize
        // NV21 is the camera's default preview format; rotation 0 passes frames as the sensor
        // delivers them.
        val image = InputImage.fromByteArray(data, size.width, size.height, 0, InputImage.IMAGE_FORMAT_NV21)
        scanner.process(image)
            .addOnSuccessListener { onBarcodes(it) }
            .addOnCompleteListener { processing = false }
    }

    /**
     * Wraps each barcode with a bounding box in a QrCodeViewModel; the preview's touches go to the
     * last one. The first barcode with decoded text ends the scan.
     */
    fun onBarcodes(barcodes: List<Barcode>) {
        // Barcodes with no bounding box are skipped, so they neither take the touch listener nor
        // end the scan.
        for (barcode in barcodes.filter { it.boundingBox != null }) {
            val model = QrCodeViewModel(barcode)
            previewView.setOnTouchListener(model.qrCodeTouchCallback)
            // No decoded text, as for a VIN that fails its checks, leaves the scan running for
            // later frames.
            if (!model.decoded.isNullOrEmpty()) {
                setResult(RESULT_OK, Intent().putExtra("Decoded", model.decoded))
                finish()
                return
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The frame callback is removed before release so no frame is delivered to a released
        // camera.
        camera?.setPreviewCallback(null)
        camera?.release()
        camera = null
        scanner.close()
    }

    companion object {
        private const val REQUEST_CAMERA = 10
    }
}
