/*
 * Shared folder names and a check for whether a named manual file exists under the public
 * Downloads `SmartHome` folder.
 */
package com.galrelia.smarthome.ui.usermanual

import android.os.Environment

import java.io.File

const val FOLDER_PARENT = "SmartHome"
const val FOLDER_CHILD = "UserManual"

var PATH_FILE_MANUAL =
    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath + "/" + FOLDER_PARENT

/**
 * Creates the folder if it is missing, then returns false for a null or empty name.
 */
fun isFileManualExist(fileName: String?): Boolean {
    val dir = File(PATH_FILE_MANUAL)
    if (dir.exists().not()) {
        dir.mkdirs()
    }
    return fileName?.let {
        return fileName.isNotEmpty() && File(PATH_FILE_MANUAL + fileName).exists()
    } ?: kotlin.run { false }
}
