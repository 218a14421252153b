/*
 * When the clean-now view is tapped, a progress dialog appears and the files directly inside
 * SmartHome/UserManual under the app's external Downloads directory are deleted on the IO
 * dispatcher. The main thread then swaps the start container for the success container and
 * dismisses the dialog. Every coroutine here is a child of one SupervisorJob, which onDestroy
 * cancels.
 */
package com.galrelia.smarthome.ui.setting.cleantemporarydata

import android.app.Dialog
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galrelia.smarthome.R
import com.galrelia.smarthome.ui.dialog.ProcessDialog
import com.galrelia.smarthome.utils.view.setSafeOnClickListener
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CleanTemporaryDataBottomSheet : BottomSheetDialogFragment(), CoroutineScope {
    /**
     * A supervisor job keeps one failed clean from cancelling the scope for later taps.
     */
    private val job: CompletableJob = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    override fun onDestroy() {
        super.onDestroy()
        // A cancelled job cannot be restarted, so any later launch on this scope completes as
        // cancelled without running.
        job.cancel()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_clean_temporary_data, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.tv_clean_now).setSafeOnClickListener {
            clearData()
        }
    }

    fun clearData() {
        var progressDialog =
            ProcessDialog.Builder(activity).showOnlyProgressBar(true)

                .build()
        progressDialog?.show()
        launch {
            // With the fragment detached, context is null and nothing is deleted, but the
            // completion handler still dismisses the dialog.
            context?.let { ctx ->
                // Downloaded user manuals are the temporary data removed here
                val file = File(
                    ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                    "SmartHome" + "/" + "UserManual"
                )
                if (file.exists()) {
                    // Only direct children are deleted, and the folder itself stays; each delete
                    // result is only logged.
                    file.listFiles().forEach { fileChild ->
                        val result = fileChild.delete()
                        Log.d(TAG, "delete file $fileChild with result $result")
                    }
                }

                // View changes must run on the main thread, and the safe calls skip them if the
                // fragment's view is already gone.
                withContext(Dispatchers.Main) {
                    view?.findViewById<View>(R.id.containterSuccessClean)?.visibility = View.VISIBLE
                    view?.findViewById<View>(R.id.containterStartClean)?.visibility = View.INVISIBLE
                    progressDialog?.dismiss()
                }
            }
        }.invokeOnCompletion {
            // The completion handler may run on any thread, and it runs after success, failure or
            // cancellation, so dismissal is posted to the main looper.
            Handler(Looper.getMainLooper()).post { progressDialog?.dismiss() }
        }
    }

    companion object {
        var TAG = "CleanTemporaryDataBottomSheet"
    }
}
