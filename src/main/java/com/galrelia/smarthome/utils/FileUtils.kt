package com.galrelia.smarthome.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import java.io.File

class FileUtils {
    companion object {
        /**
         * A file path for [uri]: its own path for a file Uri, else a copy of its content in the
         * cache directory. Null when the content cannot be read.
         */
        @JvmStatic
        fun getPath(uri: Uri, context: Context?): String? {
            if (ContentResolver.SCHEME_FILE == uri.scheme || uri.scheme == null) return uri.path
            if (context == null) return null
            return try {
                val name = uri.lastPathSegment?.substringAfterLast('/')?.ifEmpty { null } ?: "picked"
                val file = File(context.cacheDir, "upload_$name")
                context.contentResolver.openInputStream(uri)?.use { input ->
                    file.outputStream().use { input.copyTo(it) }
                } ?: return null
                file.absolutePath
            } catch (e: Exception) {
                LogUtils.e("FileUtils getPath " + e.message)
                null
            }
        }
    }
}
