/*
 * Stores media on shared storage. Bitmaps are saved as JPEGs to a "galleryuser" folder under
 * Pictures. From Android 10 (Q) on, the save goes through MediaStore. On older versions it writes
 * a file and asks the media scanner to index it. A separate helper builds a timestamped .mkv path
 * under Movies for recordings.
 */
package com.galrelia.smarthome.utils

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import com.galrelia.smarthome.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import timber.log.Timber

object CommonUtils {

    /**
     * Returns true only when compress reports success. Any exception is printed and gives false,
     * and the stream is closed in finally on every path.
     */
    fun saveImageToGallery(context: Context, bmp: Bitmap): Boolean {
        val filename = "${System.currentTimeMillis()}.jpg"
        var fos: OutputStream? = null
        var file: File? = null

        try {
            // Kiểm tra nếu hệ điều hành là Android 10 hoặc cao hơn
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val resolver = context.contentResolver
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "${File.separator}galleryuser")
                }
                // A null Uri from insert means no MediaStore row was made; it is turned into an
                // IOException so the catch block returns false.
                val imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                    ?: throw IOException("Failed to create new MediaStore record.")

                fos = resolver.openOutputStream(imageUri)
            } else {
                // Xử lý trên các hệ điều hành thấp hơn Android 10
                val directory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() + "${File.separator}galleryuser")
                if (!directory.exists()) {
                    // Only one folder level is created; Pictures itself is expected to exist
                    // already.
                    directory.mkdir()
                }
                file = File(directory, filename)
                fos = FileOutputStream(file)
            }

            // Lưu hình ảnh vào OutputStream
            val imageSaved = bmp.compress(Bitmap.CompressFormat.JPEG, 60, fos)
            fos?.flush()

            // Gọi MediaScanner chỉ trên các hệ điều hành thấp hơn Android 10
            if (file != null) {
                // file is set only on the pre-Q path, so the scan broadcast is sent only there.
                val fileUri = Uri.fromFile(file)
                val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri)
                context.sendBroadcast(intent)
            }

            // The context must be an Activity so the success toast can be posted to its UI thread.
            if (imageSaved) (context as Activity).runOnUiThread {
                CustomToast.makeText(context, context.getString(R.string.notice_save_image), Toast.LENGTH_SHORT, CustomToast.TypeToast.SUCCESS).show()
            }
            return imageSaved
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            fos?.close()
        }
        return false
    }

    /**
     * Builds a name from the current time, for example Movies/VINSMART/<yyyy-MM-dd-HH-mm-ss>.mkv.
     * It does not create the file, only the folder when it is missing.
     */
    fun getRecordFilePath(): String {
        val filepath =
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "VINSMART")

        if (!filepath.exists()) {
            if (filepath.mkdirs()) {
                Timber.d("file $filepath created")
            }
        }
        val path = filepath.toString()
        var timestamp =
            SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault()).format(java.sql.Date(System.currentTimeMillis()))

        timestamp = timestamp.replace(" ", "") //remove space
        return "$path/$timestamp.mkv"
    }
}
