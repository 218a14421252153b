/*
 * Binds the back camera only once two things hold: the camera provider has arrived through
 * CameraXViewModel, and the preview surface exists. Whichever comes last triggers bindCamera,
 * which returns early until both are set. Each bound frame goes to analyze on the main thread.
 * analyze sends it to ML Kit and passes the first code that has a raw value to onScanned. The done
 * flag lets only the first code become the result; frames after that are closed at once.
 */
package com.galrelia.smarthome.ui.barcodescanner

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.galrelia.smarthome.R
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage

/**
 * Scans a QR code or a barcode with the camera and returns its text: RESULT_OK with the extra
 * "qr_code_result" for a QR code, "bar_code_result" for any other code. Without the camera
 * permission it finishes with RESULT_CANCELED.
 */
class QRCodeScannerActivity : AppCompatActivity(), SurfaceHolder.Callback {
    /**
     * One ML Kit client serves the activity's whole life; onDestroy closes it.
     */
    private val scanner = BarcodeScanning.getClient()
    private var cameraProvider: ProcessCameraProvider? = null
    private var surfaceReady = false
    /**
     * Set by the first accepted code. Both analyze and onScanned check it, so results still in
     * flight after that are dropped.
     */
    private var done = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrcode_scanner)
        findViewById<SurfaceView>(R.id.preview_view).holder.addCallback(this)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            loadCamera()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_CAMERA) return
        // An empty result array, as from an interrupted request, counts as denied and finishes the
        // activity.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) loadCamera() else finish()
    }

    private fun loadCamera() {
        // The provider arrives through LiveData observed by this activity, so the callback runs
        // only while the activity is at least started.
        ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(application))
            .get(CameraXViewModel::class.java).processCameraProvider.observe(this) { provider ->
                cameraProvider = provider
                bindCamera()
            }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        surfaceReady = true
        bindCamera()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        surfaceReady = false
        // The preview was handed this exact surface, so the camera is unbound when the surface
        // goes. A new surface binds again through surfaceCreated.
        cameraProvider?.unbindAll()
    }

    /** Starts preview and analysis once both the camera and the preview surface are ready. */
    private fun bindCamera() {
        val provider = cameraProvider ?: return
        if (!surfaceReady) return
        val surface = findViewById<SurfaceView>(R.id.preview_view).holder.surface
        val preview = Preview.Builder().build()
        // Gives the SurfaceView's own surface to each preview request. The empty callback ignores
        // the report of when that surface stops being used.
        preview.setSurfaceProvider { request -> request.provideSurface(surface, ContextCompat.getMainExecutor(this)) {} }
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
        analysis.setAnalyzer(ContextCompat.getMainExecutor(this)) { image -> analyze(image) }
        // Unbinding first lets bindCamera run again, on a new surface or provider, without binding
        // the same use cases twice.
        provider.unbindAll()
        provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
    }

    /**
     * ImageProxy.image is an experimental CameraX API, hence the opt-in annotation.
     */
    @ExperimentalGetImage
    private fun analyze(image: ImageProxy) {
        val mediaImage = image.image
        // Every ImageProxy must be closed before the analyzer gets the next frame. Frames skipped
        // are closed here; scanned ones are closed when ML Kit completes, on success or failure.
        if (mediaImage == null || done) {
            image.close()
            return
        }
        scanner.process(InputImage.fromMediaImage(mediaImage, image.imageInfo.rotationDegrees))
            .addOnSuccessListener { barcodes -> barcodes.firstOrNull { it.rawValue != null }?.let { onScanned(it) } }
            .addOnCompleteListener { image.close() }
    }

    private fun onScanned(barcode: Barcode) {
        if (done) return
        done = true
        val key = if (barcode.format == Barcode.FORMAT_QR_CODE) "qr_code_result" else "bar_code_result"
        setResult(RESULT_OK, Intent().putExtra(key, barcode.rawValue))
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        scanner.close()
    }

    companion object {
        private const val REQUEST_CAMERA = 1001
    }
}

