package com.galrelia.smarthome.utils

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.annotation.ColorRes
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.galrelia.smarthome.utils.view.menu.bottom.BottomMenuItem

/**
 * Extension function dùng để set isLearn cho button.
 */
var Button.isLearn: Boolean?
    get() = isSelected
    set(value) {
        // Assigning null throws NullPointerException.
        isSelected = value!!
    }

/**
 * Extension function dùng để set isLearn cho view.
 */
var View.isLearn: Boolean?
    get() = isSelected
    set(value) {
        // Assigning null throws NullPointerException.
        isSelected = value!!
    }

/**
 * Hàm extension dùng để xoá đi chữ cái cuối cùng trong [String]
 */
fun String?.removeLastCharacter(): String? {
    // Null and "" are returned unchanged, and "abc" becomes "ab".
    return if (this.isNullOrEmpty()) this else this.substring(0, this.length - 1)
}

/**
 * Hàm extension trả về độ dài trên 100 kí tự
 */
fun EditText?.isExceed100Chars(): Boolean {
    // Elvis binds tighter than >, so this reads (length ?: 0) > 100. A null EditText gives false,
    // and only 101 or more characters give true.
    return this?.length() ?: 0 > 100
}

@JvmOverloads
fun ImageView?.setColorFilterSrcTop(@ColorRes color: Int, mode: Int = 0) {
    // Mode 1 passes color straight through as an ARGB int despite @ColorRes. Any other mode
    // resolves it as a color resource id.
    when (mode) {
        1 -> {
            this?.setColorFilter(
                color,
                PorterDuff.Mode.SRC_ATOP
            )
        }

        else -> {
            this?.setColorFilter(
                ResourcesCompat.getColor(
                    this.resources,
                    color,
                    null
                ),
                PorterDuff.Mode.SRC_ATOP
            )
        }
    }
}

/**
 * Trả về index phần tử đầu tiên chấp nhận điều kiển trong [Iterable].
 * Trả về null nếu không có phần tử nào chấp nhận điều kiển.
 */
inline fun <T> Iterable<T>.firstIndexOrNull(predicate: (T) -> Boolean): Int? {
    // Pairs every element with its index before searching. Returns null for an empty iterable or
    // when nothing matches.
    return this.mapIndexed { index, value -> Pair(index, value) }.firstOrNull { predicate(it.second) }?.first
}

/**
 * Hàm extension dùng để tạo [BottomMenuItem] vào [BottomMenuView]
 */
fun BottomMenuItem?.createMenu(
    icon: Drawable,
    content: String,
    isHighLight: Boolean,
    colorHighLight: Int
): BottomMenuItem {
    // The receiver is never read, so this can be called on null and always builds a new item.
    return BottomMenuItem.Builder()
        .setIconItem(icon)
        .setContentItem(content)
        .setHighLight(isHighLight)
        .setColorHighLight(colorHighLight)
        .build()
}

/**
 * Emits whenever either source changes. The source that has not emitted yet is passed to block as
 * null.
 */
fun <T, K, R> LiveData<T>.combineWith(
    liveData: LiveData<K?>,
    block: (T?, K?) -> R
): LiveData<R> {
    val result = MediatorLiveData<R>()
    result.addSource(
        this
    ) { result.value = block(this.value, liveData.value) }
    result.addSource(
        liveData
    ) { result.value = block(this.value, liveData.value) }
    return result
}

fun isLandscape(context: Context): Boolean {
    return context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}

/**
 * Only the two fixed landscape constants count. Sensor-based landscape values return false.
 */
fun isLandscapeOrientation(orientation: Int): Boolean {
    return orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
}
