/*
 * Bottom sheet that shows a user manual as a scrolling list of images. The document name arrives
 * through the fragment arguments set by newInstance and is read in onCreate. Once the view exists
 * and the device is online, that name goes to FileUserManualViewModel, and the observed entity's
 * JSON array of file names is parsed with Gson. Each name is prefixed with a base download path,
 * and the list is handed to a UserManualAdapter. Touch listeners on two regions switch whether the
 * sheet can be dragged away, and DownloadManager helpers query a download by id on the IO
 * dispatcher.
 */
package com.galrelia.smarthome.ui.usermanual

import android.app.Dialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.usermanual.entity.FileManualEntity
import com.galrelia.smarthome.service.vm.FileUserManualViewModel
import com.galrelia.smarthome.utils.isConnected
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * The fragment is its own CoroutineScope, so work started with launch runs under the job that
 * onDestroy cancels.
 */
class UserManualByImageBottomSheetDialog : BottomSheetDialogFragment(), CoroutineScope {

    private lateinit var mBottomSheetBehavior: BottomSheetBehavior<View>
    private var mVMFileUserManual: FileUserManualViewModel? = null
    private var mNameDocumentUserManual: String? = null
    private var mDownloadManager: DownloadManager? = null
    private lateinit var mProgressDownload: ProgressBar
    private lateinit var mRootLayout: ViewGroup
    private val job = SupervisorJob()
    /**
     * Id used as the DownloadManager query filter in queryStatus; it starts at -1.
     */
    private var mLastDownload = -1L
    /**
     * Full image URLs built by setListImage and passed to the adapter by loadUserManual; entries
     * are appended and never removed.
     */
    private val mListImage = arrayListOf<String>()
    /**
     * Joined directly to each file name, so the trailing slash is required: a name such as p1.png
     * is appended right after it.
     */
    private var mBaseUrl =
        "https://api.home.example" + "/smh/cms-services/v1/public-resource/download/"
    /**
     * Registered for ACTION_DOWNLOAD_COMPLETE on the host activity in onCreate and unregistered in
     * onDestroy; the two calls must stay paired, because unregistering a receiver that was never
     * registered throws.
     */
    private val mBCCompeleteDownload = object : BroadcastReceiver() {
        override fun onReceive(p0: Context?, p1: Intent?) {
        }

    }

    /**
     * IO dispatcher plus a SupervisorJob: a failing child does not cancel its siblings, and
     * cancelling job stops them all.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    companion object {
        var TAG = "UserManualByImageBottomSheetDialog"
        private const val KEY_FILE_NAME = "key_file_name"
        /**
         * The document name travels in the arguments Bundle, so it survives fragment re-creation;
         * onCreate reads it back under KEY_FILE_NAME.
         */
        fun newInstance(
            fileName: String
        ): UserManualByImageBottomSheetDialog {
            val fragment = UserManualByImageBottomSheetDialog()
            val args = Bundle()
            args.putString(KEY_FILE_NAME, fileName)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Tapping the dimmed area outside the sheet dismisses it; setupDialog applies the same setting
     * again.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        dialog.setCanceledOnTouchOutside(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoped to this fragment, so the ViewModel is not shared with the activity.
        mVMFileUserManual =
            ViewModelProvider(this)[FileUserManualViewModel::class.java]
        // Configured on show because the design_bottom_sheet container only exists and has a
        // measured height once the dialog is displayed. Setting the peek height to that full
        // height makes the collapsed state show the whole sheet.
        dialog?.setOnShowListener { dialog ->
            val bottomSheetDialog = dialog as BottomSheetDialog
            this.mRootLayout =
                bottomSheetDialog.findViewById(R.id.design_bottom_sheet)!!

            val bottomSheet: View = mRootLayout
            mBottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
            mBottomSheetBehavior.peekHeight = mRootLayout.height
            mBottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
            // Dragging cannot hide the sheet until a touch on rlTop turns hiding back on.
            mBottomSheetBehavior.isHideable = false

            // Lays out the parent again so the new peek height and state take effect.
            mRootLayout.parent.requestLayout()
        }
        return inflater.inflate(R.layout.dialog_user_manual_by_image, container, false)
    }


    /**
     * Runs before onCreateView and onViewCreated, so the document name and the receiver are in
     * place before loading starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mDownloadManager =
            activity?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?
        arguments?.let {
            mNameDocumentUserManual = it.getString(KEY_FILE_NAME)
        }
        activity?.registerReceiver(
            mBCCompeleteDownload,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tvUnderstand)
            .setOnClickListener {
                dismiss()
            }

        // The overlay turns hiding off and returns false, so the touch is not consumed; rlTop
        // turns hiding on and consumes the touch, so the sheet can be dragged away only from its
        // top area.
        view.findViewById<View>(R.id.viewOverlayPdf).setOnTouchListener { _, _ ->
            mBottomSheetBehavior.isHideable = false
            false
        }
        view.findViewById<View>(R.id.rlTop).setOnTouchListener { _, _ ->
            mBottomSheetBehavior.isHideable = true
            true
        }
        mProgressDownload = view.findViewById<ProgressBar>(R.id.progressDownload)
        // When offline, the sheet shows a toast and dismisses at once without querying. An empty
        // name does nothing, and the progress bar stays visible.
        if (requireContext().isConnected()) {
            Log.d(TAG, "downloading")
            if (!TextUtils.isEmpty(mNameDocumentUserManual)) {
                mVMFileUserManual?.getFileUserManualByNameDocument(mNameDocumentUserManual)
                    ?.observe(viewLifecycleOwner) { fileManual: FileManualEntity? ->
                        if (fileManual != null) {
                            // The field holds a JSON array of file names, e.g.
                            // ["p1.png","p2.png"], which becomes two URLs; an empty field leaves
                            // the spinner showing.
                            if (!TextUtils.isEmpty(fileManual.listImageByJson)) {
                                val listStringImage: Array<String>? = Gson().fromJson(
                                    fileManual.listImageByJson,
                                    Array<String>::class.java
                                )
                                listStringImage?.let {
                                    setListImage(it.toList())
                                    loadUserManual()
                                }
                            }
                        } else {
                            // A null entity keeps the sheet open with an error toast.
                            Toast.makeText(
                                requireContext(),
                                getString(R.string.loading_error),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
            }
        } else {
            Toast.makeText(
                context, getString(R.string.internet_disconnected), Toast.LENGTH_SHORT
            ).show()
            dismiss()
        }
    }

    /**
     * Stops pending coroutines before the receiver registered in onCreate is removed.
     */
    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        job.cancel()
        activity?.unregisterReceiver(mBCCompeleteDownload)
        super.onDestroy()
    }

    /**
     * Each call appends to mListImage: names ["a.png","b.png"] add two URLs, the base path plus
     * a.png and the base path plus b.png.
     */
    fun setListImage(listFile: List<String>) {
        for (fileName: String in listFile) {
            val imageUrl = mBaseUrl.plus(fileName)
            Log.d(TAG, "setListImage $imageUrl")
            mListImage.add(imageUrl)
        }
    }


    /**
     * Hides the spinner and binds a new adapter on each call, handing it the whole accumulated
     * mListImage.
     */
    private fun loadUserManual() {
        view?.findViewById<View>(R.id.progressDownload)?.visibility = View.INVISIBLE
        val r = view?.findViewById<RecyclerView>(R.id.rclvUserManual)
        val adapter = UserManualAdapter(requireContext())
        r?.adapter = adapter
        adapter.addItems(mListImage)
    }

    /**
     * Maps the COLUMN_STATUS code of the cursor's current row to a message, with a fallback for
     * any other code; the cursor must already be on a row.
     */
    private fun statusMessage(c: Cursor): String? {
        val message: String? = when (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
            DownloadManager.STATUS_FAILED -> "Download failed!"
            DownloadManager.STATUS_PAUSED -> "Download paused!"
            DownloadManager.STATUS_PENDING -> "Download pending!"
            DownloadManager.STATUS_RUNNING -> "Download in progress!"
            DownloadManager.STATUS_SUCCESSFUL -> "Download complete!"
            else -> "Download is nowhere in sight"
        }
        return message
    }

    /**
     * Returns the status of the download whose id is mLastDownload. It returns -1 when the
     * download service is missing or no row matches, and it closes the cursor on both paths that
     * have one.
     */
    private fun queryStatus(): Int {
        val query: DownloadManager.Query = DownloadManager.Query().setFilterById(mLastDownload)
        val c: Cursor? = mDownloadManager?.query(query)
        if (c != null) {
            val isQuery = c.moveToFirst()
            Log.d(TAG, "queryStatus $isQuery")
            if (isQuery) {
                val status: Int = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))
                val reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON))
                Log.d(TAG, "reason $reason")
                c.close()
                return status
            } else {
                c.close()
                return -1
            }
        } else {
            return -1
        }
    }

    /**
     * Opens the system's list of downloads.
     */
    private fun viewLog() {
        startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS))
    }

    /**
     * Waits timeDelay milliseconds on the IO dispatcher, then queries and logs the status;
     * onDestroy cancels it if it is still waiting.
     */
    private fun handleResultDownload(timeDelay: Long) {
        launch {
            delay(timeDelay)
            val status: Int = queryStatus()
            Log.d(TAG, "status $status $timeDelay")
        }
    }

}
