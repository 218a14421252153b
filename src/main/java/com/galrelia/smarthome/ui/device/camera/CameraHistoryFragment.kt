/*
 * Lists a camera's recorded events for one day and opens playback for a tapped event. On each
 * resume it asks the server whether this phone owns the camera. The answer either closes the
 * screen (not owner, and firmware without cloud support) or triggers the first load of today's
 * events; later loads come from days picked in a reused calendar dialog. Every load goes through
 * the activity-scoped CameraHistoryPlaybackViewModel, whose apiResultLiveEvent drives the
 * empty-state views and the adapter list. Back navigation and some cross-screen signals travel as
 * EventBus events filtered by tag strings.
 */
package com.galrelia.smarthome.ui.device.camera

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.orhanobut.logger.Logger
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.camera.CameraOwnerResponse
import com.galrelia.smarthome.service.device.camera.RegisterOwnerRequest
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.ui.device.CallApiStatus
import com.galrelia.smarthome.ui.device.CameraHistoryPlaybackViewModel
import com.galrelia.smarthome.ui.device.camera.event.NewCameraFragmentFromNotification
import com.galrelia.smarthome.ui.device.camera.event.PopBackFragment
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.TimeConvertUtils
import com.galrelia.smarthome.utils.base.BaseRecyclerView
import com.galrelia.smarthome.utils.base.observeNotNull
import com.galrelia.smarthome.utils.isCameraSupportCloud
import com.galrelia.smarthome.utils.showToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import ru.slybeaver.slycalendarview.SlyCalendarDialog
import timber.log.Timber
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Also acts as the date picker's callback, receiving onDataSelected and onCancelled from
 * SlyCalendarDialog.
 */
class CameraHistoryFragment : BaseFragment() , SlyCalendarDialog.Callback {

    /**
     * Read from the fragment arguments in onCreateView and passed both to the view model and to
     * each playback fragment created from the list.
     */
    var mDevice: DeviceEntity? = null

    /**
     * Set from the register-owner response and sent as isOwner with every event request; reset in
     * onDestroyView.
     */
    var isCameraOwner = false

    private var mRootView: View? = null
    /**
     * Holds the day last chosen in the picker, or the current time once today's data starts
     * loading.
     */
    private var mCalendarOfTimeSelect: Calendar? = null

    /**
     * One dialog instance is created in onViewCreated and reconfigured on each open. It is
     * dismissed in onPause, in onStop and after the ownership check.
     */
    var newFragment: SlyCalendarDialog? = null

    /**
     * The pending job that re-enables the calendar button; it is replaced on every tap.
     */
    private var mJob: Job? = null

    /**
     * Scoped to the activity, so it outlives this fragment's view and is shared by fragments of
     * the same activity.
     */
    val viewModel: CameraHistoryPlaybackViewModel by lazy {
        ViewModelProvider(requireActivity()).get(CameraHistoryPlaybackViewModel::class.java)
    }

    private var isStreamPaused = false

    /**
     * Guards the one automatic load of today's events. Later resumes re-check ownership but leave
     * the list as it is.
     */
    var isFirstTimeLoadData = true



    /**
     * Built on first access in setupRecycleViews. A tap shows a progress dialog, then checks for a
     * visible fragment tagged FragmentPlaybackCamera, so a fast double tap does not stack two
     * players. Otherwise it adds a player in the same container as this fragment and puts it on
     * the back stack.
     */
    private val mAdapter: HistoryItemAdapter by lazy {
        HistoryItemAdapter {
            Timber.d("click to ${it.startTime} ")
            showProcessDialog(false, false, 5000)
            // mLock makes the check for an existing player and the add a single step.
            synchronized(mLock) {
                val fragmentManager = fragmentManager
                val fragment = fragmentManager?.findFragmentByTag("FragmentPlaybackCamera")
                if (fragment != null && fragment.isVisible) {
                    Log.i(
                        FRAGMENT_TAG,
                        " FragmentPlaybackCamera already displayed"
                    )
                    return@HistoryItemAdapter
                } else {
                    // The playback fragment receives the event's position in the view model list,
                    // not the event itself. indexOf gives -1 if the event is no longer in that
                    // list, and the result is null when the list is null.
                    val index = viewModel.deviceEventList?.indexOf(it)

                    // Using the parent's id places the player in the container that holds this
                    // fragment.
                    val fragmentContainer = (requireView().parent as ViewGroup).id
                    FragmentUtils.addFragment(
                        parentFragmentManager, FragmentPlaybackCamera.newInstance(
                            index,
                            mDevice
                        ),
                        fragmentContainer,
                        true,
                        false,
                        "FragmentPlaybackCamera",
                        false
                    )
                }
            }
        }
    }

    /**
     * Day whose events are shown, and the picker's start date. It is in yyyy-MM-dd form from
     * isoDateFormat, or without zero padding when set by onDataSelected.
     */
    private var mCurrentDate = ""

    /**
     * Localized label built by displaySelectedDay.
     */
    private var mDisplayDate = ""

    private var mCurrentEndDate = ""
    /**
     * Monitor object for the adapter's click handler.
     */
    private val mLock = Any()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mRootView = inflater.inflate(R.layout.fragment_camera_history, container, false)
        // Consume touches so they don't reach the views underneath
        mRootView?.setOnTouchListener { _, _ -> true }
        // The arguments set by newInstance carry the device as a Serializable under
        // ARGUMENT_DEVICE.
        arguments?.let {
            mDevice = it.getSerializable(ARGUMENT_DEVICE) as DeviceEntity?
        }
        mDevice?.let {
            viewModel.setDeviceEntity(it)
        } ?: LogUtils.w("Device DeviceEntity null")
        return mRootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Clears fullscreen so the status bar is shown on this screen.
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setMarginStatusBar(view, R.id.height_status_bar)
        requireView().findViewById<TextView>(R.id.title_bar)?.setText(R.string.camera_event_history)

        requireView().findViewById<ImageView>(R.id.txt_edit)?.setImageResource(R.drawable.ic_calendar)
        requireView().findViewById<ImageView>(R.id.txt_edit)?.visibility = View.VISIBLE

        requireView().findViewById<ImageView>(R.id.txt_edit)?.setOnClickListener {
            selectDateBtnClick(it)
        }

        // The same dialog is reused across opens.
        newFragment = SlyCalendarDialog()

        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener {
            excutiveBackEvent()
        }

        // The root view must hold focus for its key listener to receive hardware back presses.
        // onMessageEvent(PopBackFragment) restores this focus when another screen hands control
        // back.
        requireView().setFocusableInTouchMode(true);
        requireView().requestFocus();
        requireView().setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_BACK -> {

                        excutiveBackEvent()
                        return@setOnKeyListener true
                    }
                }
            }
            // Other keys fall through to default handling.
            false
        }

        setupRecycleViews()
        observeApiResult()
        // Registered here and again in onStart, which first removes this fragment's observers so
        // only one stays attached.
        observePermissionCameraRevoke()
    }

    /**
     * Leaves the screen. It drops the video sink target and mutes remote and local audio in the
     * shared view model, pops the back stack on the UI thread, and posts PopBackFragment tagged
     * NewCameraFragment for subscribers matching that tag.
     */
    fun excutiveBackEvent(){

        viewModel.videoSinkRef?.target = null
        viewModel.referenceVideoRoom?.setAudioRemote(false)
        viewModel.referenceVideoRoom?.setAudioLocal(false)
        activity?.runOnUiThread {
            Thread.sleep(200)
            fragmentManager?.popBackStack()
        }

        EventBus.getDefault().post(PopBackFragment("NewCameraFragment",false))
    }

    override fun onDestroyView() {
        // Calls the view model's onCleared directly, because an activity-scoped model is not
        // cleared when only this fragment goes away.
        viewModel.onCleared()
        isCameraOwner = false
        super.onDestroyView()
        // Cleared after super so the inflated hierarchy is not held past the view's lifetime.
        mRootView = null
    }

    /**
     * Runs on every resume. The ownership check is repeated with the stored access token, this
     * device's Android ID and the camera's device token. The progress dialog shown here is
     * dismissed in the check's callbacks or, for the first load, by the API result observer.
     */
    override fun onResume() {
        super.onResume()
        showProcessDialog(false, false, 2000)
        context?.let { context ->
            val token = AppTokenManager.getInstance()
                .getAccessToken(context)

            val request = RegisterOwnerRequest(AppUtils.getAndroidId(context), mDevice?.deviceToken)

            registerOwnerCamera(token, request)
        }

    }

    companion object {

        private const val ARGUMENT_DEVICE = "DEVICE_KEY"

        private const val ARGUMENT_IS_PAUSE_STREAM = "IS_PAUSE_STREAM_KEY"

        /**
         * Stores the device in the arguments bundle, so it is restored with the fragment. A null
         * device leads onCreateView to log a warning and skip the view model.
         */
        fun newInstance(
            deviceEntity: DeviceEntity? = null
        ): CameraHistoryFragment {
            return CameraHistoryFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(
                        ARGUMENT_DEVICE, deviceEntity
                    )
                }
            }
        }

        const val FRAGMENT_TAG = "CameraHistoryFragment"

        private const val API_NAME_START_PLAY_BACK = "API_NAME_START_PLAY_BACK"
        /**
         * Matched against the apiName of results in observeApiResult; only results with this name
         * refresh the list.
         */
        private const val API_NAME_GET_PLAYBACK = "GET_EVENTS"

        private const val TIME_Z = "Z"

        /**
         * yyyy-MM-dd in the default locale; used to write and parse mCurrentDate.
         */
        private val isoDateFormat: SimpleDateFormat =
            SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        private val englishDateFormat: SimpleDateFormat =
            SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH)

        private val slashDateFormat: SimpleDateFormat =
            SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
    }

    /**
     * Handles PopBackFragment events tagged with FRAGMENT_TAG. The root view takes focus back so
     * back presses reach its key listener again, and remote audio is muted. POSTING delivers the
     * event on the poster's thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(data: PopBackFragment?) {
        if(data?.tag.equals(FRAGMENT_TAG)) {
            requireView().setFocusableInTouchMode(true);
            requireView().requestFocus();

            Log.i(FRAGMENT_TAG,"onMessageEvent - set mute audio")

            viewModel.referenceVideoRoom?.setAudioRemote(false)

        }
    }



    /**
     * Delivered on the main thread. For events tagged NewCameraFragment, this fragment detaches
     * and removes itself, then pops the back stack; failures are only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(data: NewCameraFragmentFromNotification?) {
        if(data?.tag.equals("NewCameraFragment")) {
            try {
                parentFragmentManager.beginTransaction().detach(this)
                    .remove(this).commit()
                parentFragmentManager.popBackStack()
            }
            catch (e:Exception){
                Log.e(FRAGMENT_TAG,"onMessageEvent - exception: "+e)
                e.printStackTrace()
            }

        }
    }

    /**
     * Builds and starts the register-owner call inside a Dispatchers.IO coroutine and hands it to
     * ApiCallListener with success, error and failure callbacks.
     */
    private fun registerOwnerCamera(token: String, request: RegisterOwnerRequest) {
        CoroutineScope(Dispatchers.IO).launch {
            val call = ApiUtils.getCameraService().cameraRegisterOwner(token, request)

            ApiCallListener.callApi(
                activity,
                call,
                "cameraRegisterOwner",
                object : ApiResponseListener<CameraOwnerResponse> {
                    override fun success(strApiName: String?, response: CameraOwnerResponse?) {
                        // A null response or null data skips everything below except the log line,
                        // so neither the dialog nor the list is touched.
                        response?.data?.let {
                            isCameraOwner=it
                            // When this phone is not the owner and the firmware lacks cloud
                            // support, the picker is closed and the screen pops itself instead of
                            // loading events.
                            if (!it && !isCameraSupportCloud(mDevice?.properties?.firmwareVersion)) {
                                dismissProcessDialog()

                                try {

                                    newFragment?.dismiss()
                                }
                                catch (e:Exception){
                                    e.printStackTrace()
                                }


                                // Back-stack changes are posted to the UI thread because the
                                // request is started from an IO coroutine.
                                activity?.runOnUiThread {
                                    Thread.sleep(200)
                                    fragmentManager?.popBackStack()
                                }
                                return@let
                            }

                            try {

                                newFragment?.dismiss()
                            }
                            catch (e:Exception){
                                e.printStackTrace()
                            }

                            // Only the first successful check loads today's data. Later checks
                            // just dismiss the dialog, so a day picked afterwards stays shown
                            // across resumes.
                            if (isFirstTimeLoadData) {
                                isFirstTimeLoadData = false
                                activity?.runOnUiThread {
                                    initHistoryTodayData()
                                }
                            } else {
                                dismissProcessDialog()
                                Timber.d("already load data for first time")
                            }

                        }

                        Timber.d("CameraOwnerResponse: ${mGson.toJson(response)}")
                    }

                    // Error and failure only dismiss the dialog and log; ownership and the list
                    // stay as they were.
                    override fun error(strApiName: String?, error: String?) {
                        dismissProcessDialog()
                        Timber.e("Error: $error")
                    }

                    override fun failure(strApiName: String?, message: String?) {

                        dismissProcessDialog()
                        Timber.e("Message: $message")
                    }
                }
            )
        }
    }

    override fun onBackPressed(): Boolean {

        Timber.d("CameraHistoryFragment onBackPressed")

        return super.onBackPressed()
    }

    override fun getName(): String = CameraHistoryFragment::class.java.simpleName

    override fun getDarkMode(): Boolean = false



    /**
     * Dismisses the picker so it does not stay open while the fragment is paused; an exception
     * from dismiss is printed and ignored.
     */
    override fun onPause() {
        super.onPause()

        try{

            newFragment?.dismiss()
        }
        catch (e:Exception){
            e.printStackTrace()
        }

    }

    override fun onStart() {
        super.onStart()
        // Removing first keeps a second observer from being added on top of the one from
        // onViewCreated.
        viewModel.exitHistoryFragment.removeObservers(this)
        observePermissionCameraRevoke()
    }

    override fun onStop() {
        super.onStop()

        try{

            newFragment?.dismiss()
        }
        catch (e:Exception){
            e.printStackTrace()
        }

        // Paired with the re-registration in onStart.
        viewModel.exitHistoryFragment.removeObservers(this)
        viewModel.apiResultLiveEvent.removeObservers(this)

        Logger.d("TRACE onStop Cam History");
    }

    /**
     * Clears Glide's disk and memory caches once the fragment leaves its activity. The work is
     * launched on Dispatchers.IO because Glide requires disk cache clearing off the main thread.
     */
    override fun onDetach() {
        super.onDetach()

        context?.let {
            launch(Dispatchers.IO) {
                Glide.get(it).clearDiskCache()
                Glide.get(it).clearMemory()
            }
        }

    }

    /**
     * Installs the adapter; this first access creates it.
     */
    private fun setupRecycleViews() {
        var params = requireView().findViewById<BaseRecyclerView>(R.id.historyRecyclerView)?.layoutParams as ConstraintLayout.LayoutParams
        requireView().findViewById<BaseRecyclerView>(R.id.historyRecyclerView)?.layoutParams= params
        requireView().findViewById<BaseRecyclerView>(R.id.historyRecyclerView)?.adapter = mAdapter
    }


    /**
     * Loads today's events. It takes the local day as yyyy-MM-dd, builds bounds of 00:00:00 and
     * 23:59:59, and passes each through TimeConvertUtils.convertFromCurrentToTimeZone before the
     * view model request. Any exception is printed and ends the load without a request.
     */
    fun initHistoryTodayData() {

        try {
            val cal = Calendar.getInstance()

            val date = cal.time

            mCalendarOfTimeSelect = Calendar.getInstance()

            mCurrentDate = isoDateFormat.format(date)

            // Both bounds use the same yyyy-MM-dd HH:mm:ss pattern that is handed to the
            // converter.
            val startDate = TimeConvertUtils.convertFromCurrentToTimeZone(mCurrentDate + " 00:00:00","yyyy-MM-dd HH:mm:ss")
            val endDate = TimeConvertUtils.convertFromCurrentToTimeZone(mCurrentDate + " 23:59:59","yyyy-MM-dd HH:mm:ss")

            LogUtils.d("startDate: ${startDate}, endDate: ${endDate}")

            activity?.let {
                viewModel.requestDeviceEvents(
                    it,
                    startDate,
                    endDate,
                    isOwner = isCameraOwner
                )
            }
        }
        catch (e:Exception){
            e.printStackTrace()
        }

    }

    /**
     * Requests one picked day's events with the same whole-day bounds as initHistoryTodayData. An
     * empty date returns before the progress dialog is shown.
     */
    private fun getHistoryPlaybackByDate(
        selectedDate: String
    ) {
        if(TextUtils.isEmpty(selectedDate)) {
            return
        }

        showProcessDialog(false, false, 5000)

        var startDate = "";
        var endDate = "";

        startDate = TimeConvertUtils.convertFromCurrentToTimeZone(selectedDate + " 00:00:00","yyyy-MM-dd HH:mm:ss")

        endDate = if(TextUtils.isEmpty(selectedDate)) {
            TimeConvertUtils.convertFromCurrentToTimeZone(selectedDate + " 23:59:59","yyyy-MM-dd HH:mm:ss")
        }
        else {
            TimeConvertUtils.convertFromCurrentToTimeZone(selectedDate + " 23:59:59","yyyy-MM-dd HH:mm:ss")
        }

        Timber.d("startDate: $startDate, endDate: $endDate")

        activity?.let {
            viewModel.requestDeviceEvents(
                it,
                startDate,
                endDate,
                isOwner = isCameraOwner
            )
        }
    }

    /**
     * Debounces the calendar button. It is disabled on each tap and re-enabled 1000 ms later by
     * mJob; any earlier pending job is cancelled, so only the latest tap's timer applies.
     */
    private fun selectDateBtnClick(view: View) {
        requireView().findViewById<ImageView>(R.id.txt_edit)?.isEnabled = false

        mJob?.cancel()
        mJob = null
        // Re-enable the calendar button after a short delay to block repeated taps
        mJob = launch {
            delay(1000)
            requireView().findViewById<ImageView>(R.id.txt_edit)?.isEnabled = true
        }

        // The language flag from AppUtils is passed to the dialog's setIsLanguageVN.
        val isDateLocalVN: Boolean = AppUtils.isCurrentLanguageVi(context)

        newFragment?.apply {
            setIsLanguageVN(isDateLocalVN)
            setSingle(true)
            setCallback(this@CameraHistoryFragment)
            setFirstMonday(false)

            // The picker opens on mCurrentDate; if that does not parse, it opens on the current
            // day.
            try {
                setStartDate(isoDateFormat.parse(
                    mCurrentDate
                ))
            } catch (e: ParseException) {
                setStartDate(Calendar.getInstance().time)
                e.printStackTrace()
            }

            // An end date is set only when mCurrentEndDate is not empty; setSingle(true) asks the
            // picker for one date.
            if (!TextUtils.isEmpty(mCurrentEndDate)) {
                try {
                    setEndDate(isoDateFormat.parse(
                        mCurrentEndDate
                    ))
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
            }

            // Shown on the parent fragment manager with the tag "date picker".
            show(this@CameraHistoryFragment.parentFragmentManager, "date picker")
        }

    }

    /**
     * Closes the screen when the view model's exitHistoryFragment emits true, unless the view
     * model reports playback as showing.
     */
    private fun observePermissionCameraRevoke() {
        viewModel.exitHistoryFragment.observeNotNull(this) {
            if (it && !viewModel.isPlaybackShowing) {
                activity?.runOnUiThread {
                    fragmentManager?.popBackStack()
                }
            }
        }
    }

    /**
     * Observes with viewLifecycleOwner, so the observer goes away with the view. Each result
     * dismisses the progress dialog first, whatever its status.
     */
    private fun observeApiResult() {
        viewModel.apiResultLiveEvent.observe(viewLifecycleOwner) { result ->
            dismissProcessDialog()
            Log.i(FRAGMENT_TAG, "observeApiResult - result: ${result}")
            result?.let {
                when (it.status) {
                    CallApiStatus.SUCCESS -> {
                        LogUtils.d(it.apiName)
                        // Only GET_EVENTS results touch the list; other successful results are
                        // just logged.
                        if (it.apiName == API_NAME_GET_PLAYBACK) {
                            val eventList = viewModel.deviceEventList
                            // A null or empty list shows the placeholder text and image, and
                            // non-owners also get the no-cloud-videos toast.
                            if(eventList.isNullOrEmpty()) {
                                requireView().findViewById<AppCompatTextView>(R.id.noDateDisplayTextView)?.visibility =View.VISIBLE
                                requireView().findViewById<AppCompatImageView>(R.id.noHistoryImageView)?.visibility = View.VISIBLE
                                if(!isCameraOwner) {
                                    requireContext().showToast(R.string.no_cloud_videos)
                                }
                            }
                            else {
                                requireView().findViewById<AppCompatTextView>(R.id.noDateDisplayTextView)?.visibility = View.GONE
                                requireView().findViewById<AppCompatImageView>(R.id.noHistoryImageView)?.visibility = View.GONE
                            }

                            Log.i(FRAGMENT_TAG, "observeApiResult: ${eventList?.size ?: 0}")
                            // A copy, since the view model refills its list in place and the adapter skips a list it already holds.
                            mAdapter.submitList(eventList?.toList())

                        } else {
                            LogUtils.d("Not handled yet")
                        }
                    }
                    // Failure and error share one path; a null description becomes an empty
                    // message.
                    CallApiStatus.FAILURE, CallApiStatus.ERROR -> {
                        showError(it.errorDes ?: "")
                    }
                    else -> {
                    }
                }
            }
        }
    }

    override fun onCancelled() {
        Timber.d("Cancel date select")
    }

    /**
     * Only firstDate is used, because the picker is set to a single date; secondDate, hours and
     * minutes are ignored.
     */
    override fun onDataSelected(
        firstDate: Calendar?,
        secondDate: Calendar?,
        hours: Int,
        minutes: Int
    ) {
        if (firstDate != null) {
            mCalendarOfTimeSelect = firstDate
            // Calendar.MONTH counts from 0, hence the +1, so January's 0 becomes month 1. Fields
            // are not zero padded, and isoDateFormat still parses a single-digit month and day.
            mCurrentDate = "${firstDate[Calendar.YEAR]}-${firstDate[Calendar.MONTH] + 1}-${firstDate[Calendar.DAY_OF_MONTH]}"

            try {
                val date = isoDateFormat.parse(mCurrentDate)

                displaySelectedDay(date)
            } catch (e: ParseException) {
                e.printStackTrace()

                val cal = Calendar.getInstance()
                val date = cal.time
                displaySelectedDay(date)
            }

            getHistoryPlaybackByDate(mCurrentDate)
        }

    }

    /**
     * Formats the date as "E, dd MMM yyyy". The Vietnamese check uses the stored language
     * preference, or the device locale when none is stored; Vietnamese gets the "Ngày" prefix.
     */
    private fun displaySelectedDay(dateDisplay: Date) {
        val languageLocal: String = PreferencesUtiles.getSpString(
            context,
            "language",
            ""
        )

        // The formatter's locale always comes from the stored preference tag, even when the prefix
        // decision falls back to the device language.
        val dateSDF = SimpleDateFormat(
            "E, dd MMM yyyy",
            Locale.forLanguageTag(languageLocal)
        )

        if (!TextUtils.isEmpty(languageLocal)) {
            if ("vi" == languageLocal) {
                mDisplayDate = dateSDF.format(dateDisplay)
                mDisplayDate = "Ngày $mDisplayDate"
            } else {
                mDisplayDate = dateSDF.format(dateDisplay)
            }
        } else {
            if ("vi" == Locale.getDefault().language) {
                mDisplayDate = dateSDF.format(dateDisplay)
                mDisplayDate = "Ngày $mDisplayDate"
            } else {
                mDisplayDate = dateSDF.format(dateDisplay)
            }
        }

        requireView().findViewById<AppCompatTextView>(R.id.dateDisplayTextView)?.text = mDisplayDate
    }
}
