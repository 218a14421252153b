/*
 * Shows a user manual inside a bottom sheet by loading its download URL through an embedded
 * document viewer in a WebView, while also asking the system DownloadManager to save the same
 * file. `onCreate` appends the file-name argument to both URLs and registers the download-complete
 * receiver, and `onViewCreated` sets up the WebView and touch handling, then starts the download
 * and the page load. WebView callbacks share the `isPageCommitVisible` and `isLoadError` flags to
 * decide whether a finished load should be retried. `onDestroy` tears the WebView down, cancels
 * the coroutine job and unregisters the receiver registered in `onCreate`.
 */
package com.galrelia.smarthome.ui.usermanual

import android.annotation.SuppressLint
import android.app.Dialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galrelia.smarthome.R
import com.galrelia.smarthome.utils.isConnected

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class UserManualByPdfBottomSheetDialog : BottomSheetDialogFragment(), CoroutineScope {

    private val job = SupervisorJob()
    /**
     * Coroutines started with `launch` run on the IO dispatcher under `job`, so cancelling `job`
     * in `onDestroy` stops them; with a SupervisorJob, one failing child does not cancel the
     * others.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job
    private lateinit var mBottomSheetBehavior: BottomSheetBehavior<View>
    private var mDownloadManager: DownloadManager? = null

    private lateinit var mWebView: WebView
    private lateinit var mRootLayout: ViewGroup
    private lateinit var mProgressDownload: ProgressBar

    /**
     * Stays -1 until `enqueue` returns an id; `queryStatus` filters on this id.
     */
    private var mLastDownload: Long = -1L
    private var mFileName: String? = null
    /**
     * The viewer prefix wraps the download URL so the WebView shows the rendered file; `onCreate`
     * appends the file name to this and to `mUrlToDownload`.
     */
    private var mUrlToLoad: String =
        PATH_DOCS + "https://api.example" + "/smh/cms-services/v1/user-manual/download/"
    private var mUrlToDownload: String = "https://api.example" + "/smh/cms-services/v1/user-manual/download/"

    private var isPageCommitVisible = false
    private var isLoadError = false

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
        dialog?.apply {
            // The show listener runs once the sheet is laid out, so `mRootLayout.height` is
            // measured; using it as the peek height makes the collapsed state show the whole
            // content. The touch listeners in `onViewCreated` use `mBottomSheetBehavior`, which is
            // only assigned here.
            setOnShowListener { dialog ->
                val d = dialog as BottomSheetDialog // dialog
                mRootLayout = d.findViewById<ViewGroup>(R.id.rlRoot)!!
                mBottomSheetBehavior = BottomSheetBehavior.from(mRootLayout.parent as View)
                mBottomSheetBehavior.apply {
                    peekHeight = mRootLayout.height
                    state = BottomSheetBehavior.STATE_COLLAPSED
                    // Turned off so a swipe cannot dismiss the sheet; only a touch on `rlTop`
                    // turns it back on.
                    isHideable = false
                }
                // Asks for a new layout pass so the new peek height takes effect.
                mRootLayout.parent.requestLayout()
            }
        }
        return inflater.inflate(R.layout.dialog_user_manual_by_pdf, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and unregistered in `onDestroy`, so the two calls stay paired over the
        // fragment's lifetime.
        mDownloadManager = activity?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?
        activity?.registerReceiver(
            mBCCompeleteDownload,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        )

        mFileName = arguments?.getString(KEY_FILE_NAME)
        // If the argument is missing, `mFileName` is null and Kotlin string concatenation appends
        // the text "null".
        mUrlToLoad += mFileName
        mUrlToDownload += mFileName
        Log.d(TAG, "file name $mFileName; url $mUrlToLoad")
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mWebView = view.findViewById(R.id.webViewPdf)
        with(mWebView.settings)
        {
            javaScriptEnabled = true
        }

        mWebView.settings.setSupportZoom(true)
        mWebView.webViewClient = object : WebViewClient() {
            // Each load clears the error flag, disables the confirm button and shows the spinner
            // until the page becomes visible.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Log.d(TAG, "onPageStarted")
                isLoadError = false
                this@UserManualByPdfBottomSheetDialog.view?.findViewById<TextView>(R.id.tvUnderstand)?.isEnabled = false
                mProgressDownload.visibility = View.VISIBLE
            }

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
                // Records that content was drawn, so `onPageFinished` does not reload.
                isPageCommitVisible = true
                this@UserManualByPdfBottomSheetDialog.view?.findViewById<TextView>(R.id.tvUnderstand)?.isEnabled = true
                mProgressDownload.visibility = View.INVISIBLE
                Log.d(TAG, "onPageCommitVisible")
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.d(TAG, "onPageFinished isPageCommitVisible $isPageCommitVisible")
                // the viewer sometimes finishes without rendering anything, so reload it
                if (isPageCommitVisible || isLoadError) {
                } else {
                    loadPdfByWebview()
                }
                isPageCommitVisible = false
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Setting this flag stops `onPageFinished` from retrying; the toast is shown only
                // while the fragment still has a context.
                isLoadError = true
                Log.d(
                    TAG,
                    "onReceivedError with errorCode:${error?.errorCode}; description:${error?.description}"
                )
                context?.let {
                    Toast.makeText(
                        it,
                        getString(R.string.loading_error),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                isLoadError = true
                Log.d(TAG, "onReceivedHttpError")
                context?.let {
                    Toast.makeText(
                        it,
                        getString(R.string.loading_error),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Returning false lets the WebView follow links itself instead of passing them to
                // another app.
                return false
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // The super call keeps the WebView's default handling of the SSL error; the flag
                // then blocks the reload in `onPageFinished`.
                super.onReceivedSslError(view, handler, error)
                isLoadError = true
                Log.d(TAG, "onReceivedSslError")
                context?.let {
                    Toast.makeText(
                        it,
                        getString(R.string.loading_error),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        view.findViewById<TextView>(R.id.tvUnderstand)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    dismiss()
                }
            })
        view.findViewById<View>(R.id.viewOverlayPdf)
            .setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    // Returning false passes the touch on to the views beneath the overlay, while
                    // making sure that gestures there cannot hide the sheet.
                    mBottomSheetBehavior.isHideable = false
                    return false
//                false: pass event down to children, true: only up
                }
            })
        view.findViewById<View>(R.id.rlTop).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // Touches on the top bar let the sheet be dragged away; returning true consumes
                // them.
                mBottomSheetBehavior.isHideable = true

                return true
//                false: pass event down to children, true: only up
            }
        })
        // This must be assigned before `loadPdfByWebview` below, because the page callbacks change
        // the progress bar's visibility.
        mProgressDownload = view.findViewById(R.id.progressDownload)
        requireContext().let {
            // When online, the download and the WebView load start side by side and do not depend
            // on each other; when offline, the user sees a toast and the dialog closes.
            if (isConnected(it)) {
                //download
                Log.d(TAG, "downloading")
                mDownloadManager?.let {
                    val uriTarget =
                        DownloadManager.Request(Uri.parse(mUrlToDownload)).apply {
                            // Wi-Fi or mobile data is allowed, but not roaming.
                            setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
                            setAllowedOverRoaming(false)
                            setTitle(getString(R.string.downloading))
                            setDestinationInExternalFilesDir(
                                context,
                                Environment.DIRECTORY_DOWNLOADS,
                                FOLDER_PARENT + "/" + FOLDER_CHILD + "/" + "$mFileName"
                            )
                        }
                    // Keeps the id so `queryStatus` can look up this request.
                    mLastDownload = mDownloadManager!!.enqueue(uriTarget)
                }
                loadPdfByWebview()
            } else {
                Toast.makeText(
                    context,
                    getString(R.string.internet_disconnected),
                    Toast.LENGTH_SHORT
                ).show()
                dismiss()
            }
        }
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        // Clears history, cache and content before `destroy` so the WebView keeps no state after
        // the fragment is gone.
        mWebView?.apply {
            clearHistory()
            clearCache(true)
            this.clearView()
            destroy()
        }
        job.cancel()
        activity?.unregisterReceiver(mBCCompeleteDownload)
        super.onDestroy()
    }

    /**
     * Looks up the system `status_bar_height` dimension by name and returns 0 when the resource id
     * is not found.
     */
    private fun getStatusbarHeight(): Int {

        var result = 0
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    private fun loadPdfByWebview() {
        // Also called from `onPageFinished` to retry a load that drew nothing.
        mWebView.loadUrl(mUrlToLoad)
    }

    private val mBCCompeleteDownload = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
        }
    }

    /**
     * Maps the cursor's current status column to a message; any value outside the five known
     * states falls to the default text.
     */
    private fun statusMessage(c: Cursor): String {
        var msg = ""

        when (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
            DownloadManager.STATUS_FAILED -> msg = "Download failed!"

            DownloadManager.STATUS_PAUSED -> msg = "Download paused!"

            DownloadManager.STATUS_PENDING -> msg = "Download pending!"

            DownloadManager.STATUS_RUNNING -> msg = "Download in progress!"

            DownloadManager.STATUS_SUCCESSFUL -> msg = "Download complete!"

            else -> msg = "Download is nowhere in sight"
        }
        return msg
    }

    /**
     * Returns the status of the request with id `mLastDownload`, or -1 when there is no cursor or
     * no matching row. The cursor is closed on both paths, and the failure reason column is only
     * logged.
     */
    private fun queryStatus(): Int {

        val query = DownloadManager.Query().setFilterById(mLastDownload)

        val c = mDownloadManager?.query(query)

        if (c != null) {
            val moveToFirst = c.moveToFirst()
            Log.d(TAG, "queryStatus $moveToFirst")
            if (moveToFirst) {
                val columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS)
                val status = c.getInt(columnIndex)

                val columnReason = c.getColumnIndex(DownloadManager.COLUMN_REASON)
                val reason = c.getInt(columnReason)
                Log.d(TAG, "reason $reason")

                c.close()
                return status
            }
            c.close()
        }
        return -1
    }

    private fun viewLog() {
        startActivity(Intent(DownloadManager.ACTION_VIEW_DOWNLOADS))
    }


    private fun handleResultDownload(timeDelay: Long) {
        // Waits `timeDelay` ms on the IO dispatcher before querying, and is cancelled with `job`
        // when the fragment is destroyed.
        launch {
            delay(timeDelay)
            val status = queryStatus()
            Log.d(TAG, "status $status $timeDelay")
        }
    }

    companion object {
        private const val KEY_FILE_NAME = "KEY_FILE_NAME"
        private const val TIME_OUT_DOWNLOAD = 10000L
        private const val PATH_DRIVE =
            "https://drive.google.com/viewerng/viewer?embedded=true&url="
        private const val PATH_DOCS = "https://docs.google.com/gview?embedded=true&url="

        /**
         * Puts the name in the arguments bundle, which survives fragment re-creation; `onCreate`
         * reads it back.
         */
        fun newInstance(fileName: String): UserManualByPdfBottomSheetDialog {
            val args = Bundle()
            args.putString(KEY_FILE_NAME, fileName)
            val fragment = UserManualByPdfBottomSheetDialog()
            fragment.arguments = args
            return fragment
        }

        var TAG = "UserManualBottom"
    }
}
