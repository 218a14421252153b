/*
 * Image helpers for taking a picture from the camera or gallery, resolving a content URI to a file
 * path, compressing a picture for upload and computing an average colour. getCompressed decodes
 * the file downsampled toward 300x300 through decodeImageFromFiles. It then rotates the bitmap to
 * match the EXIF orientation with rotateImage and writes a JPEG at quality 80 into an
 * ImageCompressor cache folder. CallApiHelper.uploadImage sends the file that getCompressed
 * returns.
 */
package com.galrelia.smarthome.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Image utilities
 *
 */

public class ImageUtils {

    /**
     * Capture image
     *
     * @param fragment fragment
     * @param tempFile file temporary
     * @param requestCode request code
     */
    public static void startCapture(Fragment fragment, File tempFile, int requestCode) {
        WeakReference<Fragment> fragmentWeakRef = new WeakReference<>(fragment);
        Fragment currentFragment = fragmentWeakRef.get();
        if (currentFragment == null) {
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the full-size picture into tempFile through a content URI from the
        // app's FileProvider authority. The result comes back to the fragment's onActivityResult
        // under requestCode.
        Uri uri = FileProvider.getUriForFile(currentFragment.requireContext(),
                "com.galrelia.smarthome.provider",
                tempFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        currentFragment.startActivityForResult(intent, requestCode);

    }

    /**
     * Open gallery
     *
     * @param fragment fragment
     * @param requestCode request code with type is int
     */
    public static void openGallery(Fragment fragment, int requestCode) {
        WeakReference<Fragment> fragmentWeakRef = new WeakReference<>(fragment);
        Fragment currentFragment = fragmentWeakRef.get();
        if (currentFragment == null) {
            return;
        }
        // The picked image's URI comes back to onActivityResult under requestCode and can be
        // passed to getImageRealPath.
        currentFragment.startActivityForResult(new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                requestCode);
    }

    /**
     * Get average color image
     *
     * @param context applications context
     * @param resourceId resource image id
     * @return average RGB color
     */
    public static String getAverageColorImage(Context context, int resourceId) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
        long redBucket = 0;
        long greenBucket = 0;
        long blueBucket = 0;
        long pixelCount = 0;

        // Each channel is summed in a long over every pixel and divided by the pixel count with
        // integer division. For example, pixels (255,0,0) and (0,0,255) give (127,0,127) and
        // "#7f007f".
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int c = bitmap.getPixel(x, y);

                pixelCount++;
                redBucket += Color.red(c);
                greenBucket += Color.green(c);
                blueBucket += Color.blue(c);
            }
        }

        final long red = redBucket / pixelCount;
        final long green = greenBucket / pixelCount;
        final long blue = blueBucket / pixelCount;



        return String.format("#%02x%02x%02x", red, green, blue);
    }

    /**
     * Get the file path by URI
     *
     * @param contentResolver the content resolver
     * @param uri             the uri to access the file
     * @return the file path if found else empty string
     */
    public static String getImageRealPath(ContentResolver contentResolver, Uri uri) {
        // file: URIs return their path directly. Any other URI is queried and the MediaStore DATA
        // column of the first row is returned. The result is "" for a null resolver or URI, a null
        // cursor or no rows.
        if (isFileUri(uri)) {
            return uri.getPath();
        }
        String filePath = "";
        if (contentResolver != null && uri != null) {
            Cursor cursor = contentResolver.query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int indexFilePath = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    filePath = cursor.getString(indexFilePath);
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return filePath;
    }

    private static boolean isFileUri(Uri uri) {
        return uri != null && "file".equalsIgnoreCase(uri.getScheme());
    }


    public static File getCompressed(final Context context, final String imagePath) throws Exception {
        Objects.requireNonNull(context, "Context must not be null.");

        // Prefers the external cache and falls back to the internal cache when external storage is
        // unavailable.
        File directory = context.getExternalCacheDir();

        if (directory == null) {
            directory = context.getCacheDir();
        }

        String parentDirectoryPath = directory.getAbsolutePath() + "/ImageCompressor";
        File parentDirectory = new File(parentDirectoryPath);

        if (!parentDirectory.exists()) {
            parentDirectory.mkdirs();
        }

        // EXIF orientation is read from the original file, because the downsampled bitmap does not
        // carry it.
        Bitmap bmp = decodeImageFromFiles(imagePath, 300, 300);
        ExifInterface ei = new ExifInterface(imagePath);
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED);

        Bitmap rotatedBitmap = null;
        switch(orientation) {

            case ExifInterface.ORIENTATION_ROTATE_90:
                rotatedBitmap = rotateImage(bmp, 90);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                rotatedBitmap = rotateImage(bmp, 180);
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                rotatedBitmap = rotateImage(bmp, 270);
                break;

            case ExifInterface.ORIENTATION_NORMAL:
            default:
                rotatedBitmap = bmp;
        }
        // The name has one-second resolution, so a second call in the same second overwrites that
        // file.
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
        File imageFile = new File(parentDirectory, timestamp + ".jpg");
        // The JPEG is built in memory first and then written to the file in one write.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        FileOutputStream outputStream = new FileOutputStream(imageFile);
        outputStream.write(stream.toByteArray());
        outputStream.flush();
        outputStream.close();
        return imageFile;
    }

    private static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // The matrix rotates the whole bitmap with filtering, so width and height swap for 90 and
        // 270 degrees.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * The first decode only reads the dimensions. The scale then doubles while halving again keeps
     * both sides at or above the target. For a 4000x3000 file and 300x300, the scale goes 1, 2, 4,
     * 8 and stops because 4000/8/2 = 250 < 300, so the picture decodes at about 500x375.
     */
    public static Bitmap decodeImageFromFiles(String path, int width, int height) {
        BitmapFactory.Options scaleOptions = new BitmapFactory.Options();
        scaleOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, scaleOptions);
        int scale = 1;
        while (scaleOptions.outWidth / scale / 2 >= width
                && scaleOptions.outHeight / scale / 2 >= height) {
            scale *= 2;
        }

        BitmapFactory.Options outOptions = new BitmapFactory.Options();
        outOptions.inSampleSize = scale;
        return BitmapFactory.decodeFile(path, outOptions);
    }
}
