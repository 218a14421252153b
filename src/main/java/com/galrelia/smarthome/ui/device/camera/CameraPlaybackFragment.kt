/*
 * Shows a camera's recorded clips for a chosen day or range of days. It fetches event records from
 * the camera API, marks on a ruler timeline each time that has a clip, and picks up to ten clips
 * that start at or after a chosen time. On start-up, onViewCreated loads today's records through
 * initRemotePlayback and then subscribes over MQTT to the device's telemetry topic. Picking dates
 * in the calendar dialog calls onDataSelected, which updates the label and runs the fetch again
 * through initGetPlaybackByTime. Dragging the ruler feeds the clips found by
 * getListVideoPlayBackByTimeRequire into selectVideoPlayBack. The clip names, ruler marks and
 * selected calendar are fields shared by these paths, and each response replaces mEventVideos
 * before the ruler marks are rebuilt.
 */
package com.galrelia.smarthome.ui.device.camera

import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.adddevice.MqttConfigService
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.camera.CameraEventResponse
import com.galrelia.smarthome.service.event.mqtt.MsgMqttData
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.ui.device.camera.playback.RulerValuePicker
import com.galrelia.smarthome.ui.device.camera.playback.RulerValuePickerListener
import com.galrelia.smarthome.ui.device.camera.playback.RulerView
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.AppUtilsKotlin
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.TimeConvertUtils
import com.galrelia.smarthome.utils.base.BaseRecyclerView
import com.galrelia.smarthome.utils.base.addDivider
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch
import net.quavidex.mqttservice.MQTTServiceCommand
import ru.slybeaver.slycalendarview.SlyCalendarDialog

/**
 * Also serves as the calendar dialog's callback, so the user's date choice comes back to this
 * instance through onDataSelected.
 */
class CameraPlaybackFragment : BaseFragment(), SlyCalendarDialog.Callback {

    override fun getDarkMode(): Boolean = false

    /**
     * Created lazily; it is first read when setupRecycleViews attaches it to the list.
     */
    private val mAdapter by lazy(PlaybackAdapterProvider(this))

    private var mPlaybackRecylerView: BaseRecyclerView?= null

    /**
     * Read from the fragment arguments in onCreateView. Its deviceToken selects both the API
     * records and the MQTT topic, and a device without a token sends an empty token to the API.
     */
    internal var mDevice : DeviceEntity? = null
    // play back
    private var mPage = 0

    /**
     * Name of the first clip in the current selection, or empty when nothing is selected or
     * playback has stopped.
     */
    internal var mCurrentFileNameIsRunning = ""
    /**
     * Holds the clips picked by the latest selectVideoPlayBack, at most VIDEO_SELECT_NUMBER names,
     * in list order.
     */
    internal var mListPlayback = ArrayList<String>()

    /**
     * Start day of the query as year-month-day. onDataSelected builds it from the month index plus
     * one without zero padding, and the lenient sdf still parses that form. It must be non-empty
     * before showDatePicker runs, because an empty string cannot be parsed.
     */
    internal var mCurrentDate = ""
    /**
     * End day of a range. Empty means a single-day query, and initGetPlaybackByTime then ends the
     * range at 23:59:59 of the start day.
     */
    internal var mCurrentEndDate = ""

    /**
     * Label text last written to the date_choose view; single-day and range displays both reuse
     * it.
     */
    private var mDisplayDate = ""

    /**
     * Every video name from the latest response, flattened across events in response order; null
     * until a response with results arrives.
     */
    private var mEventVideos: MutableList<String>? = null

    private var mPlaybacksInPeriodTime: List<PlaybackHistoryInTimeSlotModel> = ArrayList()

    /**
     * Gains one PlaybackFileModel for each event that has at least one image; responses append to
     * it and no code here clears it.
     */
    private var mPlaybackItemList = mutableListOf<PlaybackFileModel>()

    /**
     * Passed as the page size of every event request; mPage stays 0, so each request asks for the
     * first page.
     */
    private var mPageSize = 1440
    /**
     * Calendar of the chosen day. getListVideoPlayBackByTimeRequire overwrites its hour, minute
     * and second in place, so after a selection it holds that time of day rather than the start of
     * the day.
     */
    internal var mCalendarOfTimeSelect: Calendar? = null

    /**
     * Has its pending callbacks and messages removed in onDestroy.
     */
    internal var mHandlerPlayback: Handler? = null

    /**
     * Set just before a programmatic ruler scroll and cleared by the first onValueChange after it,
     * so only that one callback is skipped.
     */
    internal var isScrollAutoOfPlayback = false

    /* ================ EVENT =================== */

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_camera_playback, container, false)
        // Returning true consumes every touch on the root view, so touches do not fall through to
        // views below this fragment.
        view.setOnTouchListener { _, _ -> true }
        //Init data
        mDevice = this.arguments?.getSerializable(ARGUMENT_DEVICE) as DeviceEntity?
        return view
    }

    /**
     * Handles the calendar dialog's result; hours and minutes are ignored, and a null first date
     * leaves all state unchanged. Example: a first date with month index 0 and day 5 gives a
     * string ending in -1-5. A null second date then clears mCurrentEndDate and shows a single-day
     * label, while a second date shows a range label.
     */
    override fun onDataSelected(
        firstDate: Calendar?,
        secondDate: Calendar?,
        hours: Int,
        minutes: Int
    ) {
        if(firstDate!=null){
            mCalendarOfTimeSelect = firstDate
            mCurrentDate = "${firstDate.get(Calendar.YEAR)}-${firstDate.get(Calendar.MONTH) + 1}-${firstDate.get(Calendar.DAY_OF_MONTH)}"
            if (secondDate==null){
                mCurrentEndDate = ""
                val currentDay = sdf.parse(mCurrentDate)
                this@CameraPlaybackFragment.displaySelectedDay(currentDay)
            }else{
                mCurrentEndDate = "${secondDate.get(Calendar.YEAR)}-${secondDate.get(Calendar.MONTH) + 1}-${secondDate.get(Calendar.DAY_OF_MONTH)}"
                val startDate = sdf.parse(mCurrentDate)
                val endDate = sdf.parse(mCurrentEndDate)
                this@CameraPlaybackFragment.displaySelectedPeriodDay(startDate, endDate)
            }
            // Fetches with an empty file name, so the response handler selects clips at the
            // ruler's current position instead of scrolling to a file.
            this@CameraPlaybackFragment.initGetPlaybackByTime(mCurrentDate, mCurrentEndDate, "")
        }

    }

    override fun onCancelled() {
    }

    /**
     * Used as the log tag throughout this class.
     */
    override fun getName(): String {
        return CameraPlaybackFragment::class.java.simpleName
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The dialog text is prepared here, before any request in this method can show the dialog.
        initProgressDialog(getString(R.string.processing))

        mPlaybackRecylerView = view.findViewById(R.id.playbackFilesRecyclerView)
        setupRecycleViews()

        requireView().findViewById<RelativeLayout>(R.id.date_timeline)?.apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    this@CameraPlaybackFragment.showDatePicker()
                }
            })
        }

        requireView().findViewById<TextView>(R.id.date_choose)?.apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    this@CameraPlaybackFragment.showDatePicker()
                }
            })
        }

        // Ruler values encode a time of day as hours times RulerView.NUMBER_UNIT_IN_A_HOUR plus
        // minutes. For example, 3 * NUMBER_UNIT_IN_A_HOUR + 15 decodes to hour 3, minute 15.
        requireView().findViewById<RulerValuePicker>(R.id.ruler_picker)?.apply {
            setValuePickerListener(object : RulerValuePickerListener {
                override fun onValueChange(selectedValue: Int) {
                    // a scroll started by scrollPlaybackByFileName does not start another playback
                    if (this@CameraPlaybackFragment.isScrollAutoOfPlayback) {
                        this@CameraPlaybackFragment.isScrollAutoOfPlayback = false
                        return
                    }
                    // Only positions marked by setListTimeHasPlaybackForViewPlayback start a
                    // selection; other positions are ignored.
                    val isHasPlayback = this@CameraPlaybackFragment.requireView()
                        .findViewById<RulerValuePicker>(R.id.ruler_picker)?.rulerView?.isHasPlayback(selectedValue)
                    if (isHasPlayback == true) {
                        val hours = selectedValue / RulerView.NUMBER_UNIT_IN_A_HOUR
                        val minute = selectedValue % RulerView.NUMBER_UNIT_IN_A_HOUR
                        this@CameraPlaybackFragment.selectVideoPlayBack(
                            this@CameraPlaybackFragment.getListVideoPlayBackByTimeRequire(hours, minute)
                        )
                    }
                }

                override fun onIntermediateValueChange(selectedValue: Int) {
                }
            })
        }

        // Runs before any click can open the date picker, so mCurrentDate is already set when
        // showDatePicker parses it.
        this.initRemotePlayback()

        // init func identify device
        this.initParamForMQTT()

        // The device token is placed inside the topic path; with a null device, Kotlin string
        // concatenation inserts the text null.
        val config: String = "ACME/DMP/ACME/SMH/" + mDevice?.deviceToken + "/telemetry"
        this.setTopic(config)
    }

    /**
     * Adds dividers and attaches the adapter. It uses requireView, so it must run after the view
     * has been created.
     */
    private fun setupRecycleViews() {
        requireView().findViewById<BaseRecyclerView>(R.id.playbackFilesRecyclerView).addDivider()

        val params = requireView().findViewById<BaseRecyclerView>(R.id.playbackFilesRecyclerView).layoutParams as ConstraintLayout.LayoutParams
        requireView().findViewById<BaseRecyclerView>(R.id.playbackFilesRecyclerView).layoutParams = params

        requireView().findViewById<BaseRecyclerView>(R.id.playbackFilesRecyclerView).adapter = mAdapter
    }

    /**
     * Opens the calendar in single-date mode with Sunday as the first weekday. It is preset to
     * mCurrentDate, and also to mCurrentEndDate when that is set, and it reports back to
     * onDataSelected.
     */
    private fun showDatePicker() {
        val calendarDialog = SlyCalendarDialog()
        calendarDialog.setIsLanguageVN(AppUtils.isCurrentLanguageVi(context))
        calendarDialog.setSingle(true)
        calendarDialog.setCallback(this)

        calendarDialog.setFirstMonday(false)

        calendarDialog.setStartDate(sdf.parse(mCurrentDate))
        if (!TextUtils.isEmpty(mCurrentEndDate)){
            calendarDialog.setEndDate(sdf.parse(mCurrentEndDate))
        }

        // requireFragmentManager throws if the fragment is not attached when the dialog is opened.
        calendarDialog.show(requireFragmentManager(), "date picker")
    }

    /* ================ CALLBACK =================== */

    private fun setTopic(topic: String){
        // Registers the topic with the response service, when one exists, before the connection is
        // started.
        mMqttResponseService?.setupSubscribedTopic(topic)
        startMQTT(topic)
    }

    private fun startMQTT(topic: String){
        // Skips connecting once the fragment has been destroyed.
        if (isDestroyed) {
            return
        }
        startConnectMQTTToServer("mqtt-dmp.acme.example", false, topic)
    }

    /**
     * Does nothing when the fragment is not attached or the account is a demo account. Credentials
     * come from the stored MQTT account and fall back to empty strings. MQTTServiceCommand
     * receives a fixed broker URL, while the server argument only ends up in mMqttConfig.
     */
    private fun startConnectMQTTToServer(server: String, mustUseOpenhabUrl: Boolean = false, topic: String) {
        if (!isAdded || isDemoAccount){
            return
        }
        topic.forEach { LogUtils.e("startConnectMQTT $it") }
        val mqttAccount = context?.let { AppUtilsKotlin.getAccountMqttServer(mGson, it) }
        val user = mqttAccount?.mqttU ?: ""
        val password = mqttAccount?.mqttP ?: ""
        MQTTServiceCommand.setMqttConfig(activity, "ssl://mqtt-dmp.acme.example:32123", user, password, "", "", "")
        MQTTServiceCommand.connectAndSubscribeOnlyServer(activity, mustUseOpenhabUrl, topic)
        val mqttConfigService: MqttConfigService = MqttConfigService.getInstance()
        // mMqttConfig is passed to the config service first, and its server, topics and isSSl
        // fields are assigned afterwards; isSSl follows mustUseOpenhabUrl, which the caller here
        // leaves false.
        mqttConfigService.setConfig(mMqttConfig)
        mMqttConfig.server = server
        mMqttConfig.topics = arrayOf(topic)
        mMqttConfig.isSSl = mustUseOpenhabUrl
    }

    /**
     * Formats one day for the label. A stored language preference decides the format; the device
     * locale is used only when that preference is empty. The vi language gives dd/MM/yyyy with the
     * Ngày prefix, and any other language gives the English MMM dd, yyyy form.
     */
    internal fun displaySelectedDay(dateDisplay: Date){
        val language = PreferencesUtiles.getSpString(context,
            "language","")

        if(TextUtils.isEmpty(language)){
            val currentLocale: Locale = Locale.getDefault()
            if ("vi" == currentLocale.language) {
                this@CameraPlaybackFragment.mDisplayDate = sdf3.format(dateDisplay)
                this@CameraPlaybackFragment.mDisplayDate = "Ngày " + this@CameraPlaybackFragment.mDisplayDate

            } else {
                this@CameraPlaybackFragment.mDisplayDate = sdf2.format(dateDisplay)
            }
        }else{
            if ("vi" == language){
                this@CameraPlaybackFragment.mDisplayDate = sdf3.format(dateDisplay)
                this@CameraPlaybackFragment.mDisplayDate = "Ngày " + this@CameraPlaybackFragment.mDisplayDate
            }else{
                this@CameraPlaybackFragment.mDisplayDate = sdf2.format(dateDisplay)
            }
        }

        requireView().findViewById<TextView>(R.id.date_choose)?.apply {
            text = "${this@CameraPlaybackFragment.mDisplayDate}"
        }
    }

    /**
     * Applies the same language choice as displaySelectedDay to both ends and joins them with a
     * spaced hyphen; it only changes the label.
     */
    private fun displaySelectedPeriodDay(dateDisplay: Date, endDateDisplay: Date){
        val language = PreferencesUtiles.getSpString(context,
            "language","")
        var mDisplayStartDate = ""
        var mDisplayEndDate = ""
        if(TextUtils.isEmpty(language)){
            val currentLocale: Locale = Locale.getDefault()
            if ("vi" == currentLocale.language) {
                mDisplayStartDate = "Ngày " + sdf3.format(dateDisplay)
                mDisplayEndDate = "Ngày " + sdf3.format(endDateDisplay)
            } else {
                mDisplayStartDate = sdf2.format(dateDisplay)
                mDisplayEndDate = sdf2.format(endDateDisplay)
            }
        }else{
            if ("vi" == language){
                mDisplayStartDate = "Ngày " + sdf3.format(dateDisplay)
                mDisplayEndDate = "Ngày " + sdf3.format(endDateDisplay)
            }else{
                mDisplayStartDate = sdf2.format(dateDisplay)
                mDisplayEndDate = sdf2.format(endDateDisplay)
            }
        }

        mDisplayDate = "$mDisplayStartDate - $mDisplayEndDate"

        requireView().findViewById<TextView>(R.id.date_choose)?.apply {
            text = "${this@CameraPlaybackFragment.mDisplayDate}"
        }
    }

    /**
     * Ignores messages when there is no response service; otherwise it only logs the message from
     * a launched coroutine, so telemetry never changes the timeline here.
     */
    override fun onMessageEvent(result: MsgMqttData) {
        if (mMqttResponseService == null) {
            return
        }
        // The try covers only the launch call; an exception thrown inside the coroutine is not
        // caught by this block.
        try {
            this.launch {
                LogUtils.d(getName(), "Message $result")
            }
        } catch (e: Exception) {
            LogUtils.d(getName(), "Exception " + e.message)
        }
    }

    /**
     * Sets the selected calendar and mCurrentDate to today and shows the label. It then requests
     * the whole day, from 00:00:00 to 23:59:59, after converting both ends with TimeConvertUtils,
     * and passes no file to scroll to.
     */
    private fun initRemotePlayback(){
            val currentDate = Calendar.getInstance().time
            this.mCalendarOfTimeSelect = Calendar.getInstance()
            mCurrentDate = sdf.format(currentDate)
            // day chon
            val currentDay = sdf.parse(mCurrentDate)
            this.displaySelectedDay(currentDay)
            val startTime = "$mCurrentDate 00:00:00"
            val endTime = "$mCurrentDate 23:59:59"
            val startDate = TimeConvertUtils.convertFromCurrentToTimeZone(startTime,
                "yyyy-MM-dd HH:mm:ss")
            val endDate = TimeConvertUtils.convertFromCurrentToTimeZone(endTime,
                "yyyy-MM-dd HH:mm:ss")

            LogUtils.d("startDate: $startDate, endDate: $endDate")
            getListRemotePlayback(startDate, endDate, mPage, mPageSize, "")
    }

    /**
     * Returns null when the name has fewer than two underscore-separated parts, and toLong throws
     * NumberFormatException for a non-numeric start field. Example: a name ending in _1000_1060
     * gives a calendar at 1,000,000 milliseconds.
     */
    internal fun getCalendarOfFileName(file_name: String): Calendar? {
        val arr = file_name.split("_")
        var calendarFileName: Calendar? = null
        if (arr.size >= 2) {
            // file names end with _<start epoch seconds>_<end epoch seconds>
            calendarFileName = getCalendarByTimeMilisecond(arr[arr.size - 2].toLong()*1000)
        }
        return calendarFileName
    }

    /**
     * Compares only day, month and year. Two null calendars compare equal, and a single null never
     * does.
     */
    internal fun isSameCalendar(calendarSrc: Calendar?, calendarDest: Calendar?): Boolean{
        return calendarSrc?.get(Calendar.DAY_OF_MONTH) == calendarDest?.get(Calendar.DAY_OF_MONTH)
                && calendarSrc?.get(Calendar.MONTH) == calendarDest?.get(Calendar.MONTH)
                && calendarSrc?.get(Calendar.YEAR) == calendarDest?.get(Calendar.YEAR)
    }

    /**
     * Moves the ruler to a file's start hour and minute only if that minute is marked. The flag is
     * set before scrolling so the resulting onValueChange does not start another selection, and
     * any parse error is silently swallowed.
     */
    internal fun scrollPlaybackByFileName(file_name: String){
        try {
            val arr = file_name.split("_")
            if (arr.size >= 2) {
                val calendar = getCalendarByTimeMilisecond(arr[arr.size - 2].toLong() * 1000)

                val hours = calendar[Calendar.HOUR_OF_DAY]
                val minute = calendar[Calendar.MINUTE]
                val isHasPlayback =
                    requireView().findViewById<RulerValuePicker>(R.id.ruler_picker)?.rulerView?.isHasPlayback(hours, minute)
                if (isHasPlayback == true) {
                    isScrollAutoOfPlayback = true
                    requireView().findViewById<RulerValuePicker>(R.id.ruler_picker)
                        ?.scrollToTime(hours * RulerView.NUMBER_UNIT_IN_A_HOUR + minute)
                }
            }
        }catch (ignored: Exception){
        }

    }

    /**
     * Requests events for the range, with Z appended to each end. On success it fills
     * mEventVideos, rebuilds the ruler marks, and then either scrolls to file_name or selects
     * clips at the ruler's current time. The progress dialog shown here is dismissed on missing
     * data, on error or failure, when the current time has no clip, or by selectVideoPlayBack.
     */
    private fun getListRemotePlayback(startDate: String?, endDate: String?,  page: Int, pageSize: Int, file_name: String) {
        this.showProcessDialog(false, false, 5000, "")
        // token
        val token = AppTokenManager.getInstance().getAccessToken(context)
        val deviceToken = mDevice?.deviceToken
        val call = ApiUtils.getCameraService().getEvents(token, deviceToken ?: "", page, pageSize, startDate + TIME_Z, endDate + TIME_Z, "")
        ApiCallListener.callApi(
            activity,
            call,
            API_NAME_GET_PLAYBACK,
            object: ApiResponseListener<CameraEventResponse> {
                override fun success(strApiName: String?, response: CameraEventResponse?) {
                    if (response?.data == null) {
                        this@CameraPlaybackFragment.dismissProcessDialog()
                    }
                    if (response != null) {
                        if (response.data!=null){
                            // set to view
                            var results = response.data?.results
                            mEventVideos = if (results != null) {
                                results.map { p -> p.videos }.flatten().toMutableList()
                            }else null
                            LogUtils.d("videoPayBacks size "+ (mEventVideos?.size ?: 0))
                            // The ruler marks are rebuilt before any selection below, because the
                            // isHasPlayback checks read those marks.
                            this@CameraPlaybackFragment.setListTimeHasPlaybackForViewPlayback()


                            // Groups clips by their start hour as text, using the LocalDateTime
                            // hour in the default zone. For example, a clip starting at 14:05 is
                            // filed under 14. Only the first video of each event is used.
                            var mapEvents = mutableMapOf<String, ArrayList<PlaybackFileModel>>()

                            results?.let {
                                for (event in it){
                                    val videos = event.videos
                                    if (videos.isNullOrEmpty()) {
                                        continue
                                    }
                                    val videoName = event.videos[0]
                                    val arr = videoName.split("_")
                                    if (arr.size >= 2) {
                                        val timeEpoch = arr[arr.size - 2].toLong()
                                        val calendar = getCalendarByTimeMilisecond(timeEpoch*1000)
                                        val timeStamp = calendar.timeZone.toZoneId()
                                        val actualDate = LocalDateTime.ofInstant(calendar.toInstant(), timeStamp)
                                        val hoursAtom = actualDate.hour.toString()
                                        var playbackModel : PlaybackFileModel? = null
                                        val images = event.images
                                        // An event without images still gets a model for the hour
                                        // map, but only events with an image are added to
                                        // mPlaybackItemList.
                                        if (images.isNullOrEmpty()) {
                                            playbackModel = PlaybackFileModel(videoName, calendar)
                                        }else{
                                            playbackModel = PlaybackFileModel(videoName, calendar, event.images[0])
                                            this@CameraPlaybackFragment.mPlaybackItemList.add(playbackModel)
                                        }
                                        if (!mapEvents.containsKey(hoursAtom)){
                                            mapEvents[hoursAtom] = ArrayList()
                                        }
                                        mapEvents[hoursAtom]?.add(playbackModel)
                                    }
                                }
                            }

                            if (file_name.length > 0){
                                this@CameraPlaybackFragment.scrollPlaybackByFileName(file_name)
                            }else{
                                // timeCurrent is split on colons, and its first two parts are read
                                // as hours and minutes; a non-numeric part makes toInt throw.
                                val timeCurrentDisplay = this@CameraPlaybackFragment.requireView().findViewById<RulerValuePicker>(R.id.ruler_picker)?.timeCurrent
                                var arraiyTime : List<String>? = null
                                if (timeCurrentDisplay != null){
                                    arraiyTime = timeCurrentDisplay.split(":")
                                }
                                arraiyTime?.let {
                                    val currentTimeDisplay = this@CameraPlaybackFragment.requireView().findViewById<RulerValuePicker>(R.id.ruler_picker)?.currentValue
                                    val hours = it[0].toInt()
                                    val minutes = it[1].toInt()
                                    // currentValue is asserted non-null. The marked check uses the
                                    // raw ruler value, while clip selection uses the parsed hours
                                    // and minutes.
                                    val isHasPlayback = this@CameraPlaybackFragment.requireView().findViewById<RulerValuePicker>(R.id.ruler_picker)?.rulerView?.isHasPlayback(currentTimeDisplay!!)
                                    LogUtils.d("selectVideoPlayBack at first time $hours:$minutes and isHasPlayback $isHasPlayback")
                                    if (isHasPlayback == true) {
                                        val listFiles = getListVideoPlayBackByTimeRequire(hours, minutes)
                                        this@CameraPlaybackFragment.selectVideoPlayBack(listFiles)
                                    }else{
                                        this@CameraPlaybackFragment.dismissProcessDialog()
                                    }
                                }
                            }
                        }
                    }
                }

                fun convertPlaybackItemListToPeriodTable(){
                    for (playbackModel in mPlaybackItemList){
                    }
                }

                // Both error paths dismiss the dialog and show the message text, using an empty
                // string when it is null.
                override fun error(strApiName: String?, error: String?) {
                    this@CameraPlaybackFragment.dismissProcessDialog()
                    this@CameraPlaybackFragment.showError(error?:"")
                }

                override fun failure(strApiName: String?, message: String?) {
                    this@CameraPlaybackFragment.dismissProcessDialog()
                    this@CameraPlaybackFragment.showError(message?:"")
                }
            })
    }

    /**
     * Clears the ruler marks, marks the start hour, minute and second of every video whose name
     * parses, and redraws once at the end. With no videos, the ruler is left empty but still
     * redrawn.
     */
    private fun setListTimeHasPlaybackForViewPlayback() {
        this.requireView().findViewById<RulerValuePicker>(R.id.ruler_picker)?.clearDataOfRuleView()
        if (mEventVideos != null && !mEventVideos!!.isNullOrEmpty()) {
            val size = mEventVideos!!.size
            for (i in 0 until size) {
                val file_name = mEventVideos!![i]
                val arr = file_name.split("_")
                if (arr.size >= 2) {
                    val calendarFileName = getCalendarByTimeMilisecond(arr[arr.size - 2].toLong()*1000)

                    LogUtils.d(getName(), "func(setListTimeHasPlaybackForViewPlayback) file:${file_name}," +
                            " hours:${calendarFileName[Calendar.HOUR_OF_DAY]}, minute:${calendarFileName[Calendar.MINUTE]}, " +
                            " second:${calendarFileName[Calendar.SECOND]}"
                    )
                    this.requireView().findViewById<RulerValuePicker>(R.id.ruler_picker)?.saveTimeHasPlayback(
                        calendarFileName[Calendar.HOUR_OF_DAY],
                        calendarFileName[Calendar.MINUTE],
                        calendarFileName[Calendar.SECOND]
                    )
                }
            }
        }
        // update View
        this.requireView().findViewById<RulerValuePicker>(R.id.ruler_picker)?.invalidateRuleView()
    }

    /**
     * Returns without a request when startTime is empty. Example: a start and end one day apart
     * give 00:00:00 of the first day and 23:59:59 of the second; with an empty end, both bounds
     * fall on the start day. file_name is passed on for the scroll step after the response
     * arrives.
     */
    internal fun initGetPlaybackByTime(startTime: String, endTime: String, file_name: String){
        var isRequestRemotePlaybackWithDateAndTime = !TextUtils.isEmpty(startTime)
        if (!isRequestRemotePlaybackWithDateAndTime){
            return
        }

        val startTimeConvert = "$startTime 00:00:00"

        val endTimeConvert = if (!TextUtils.isEmpty(endTime)){
            "$endTime 23:59:59"
        }else{
            "$startTime 23:59:59"
        }
        val startDate = TimeConvertUtils.convertFromCurrentToTimeZone(startTimeConvert,
            "yyyy-MM-dd HH:mm:ss")
        val endDate = TimeConvertUtils.convertFromCurrentToTimeZone(endTimeConvert,
            "yyyy-MM-dd HH:mm:ss")

        LogUtils.d("startDate: $startDate, endDate: $endDate")
        this@CameraPlaybackFragment.getListRemotePlayback(startDate, endDate, mPage, mPageSize, file_name)
    }

    /**
     * Pins the selected calendar to hours:minute:00 and keeps the names, in mEventVideos order,
     * whose start is at or after that instant, stopping at VIDEO_SELECT_NUMBER. The calendar's
     * milliseconds are left as they were. With no selected calendar, the threshold is 0 and the
     * first ten parseable names are taken. Example: a 10:00 threshold with clips starting at
     * 09:58, 10:03 and 10:20 returns the last two.
     */
    internal fun getListVideoPlayBackByTimeRequire(hours: Int, minute: Int) : ArrayList<String>{
        LogUtils.d(getName(), "func(getListVideoPlayBackByTimeRequire) called with hours:$hours, minute:$minute")
        var mDataHistory = ArrayList<String>()
        val mCalendarTimeRequire = mCalendarOfTimeSelect
        // mCalendarTimeRequire is the same object as mCalendarOfTimeSelect, so these assignments
        // change the fragment's selected calendar too.
        mCalendarTimeRequire?.let {
            it[Calendar.HOUR_OF_DAY] = hours
            it[Calendar.MINUTE] = minute
            it[Calendar.SECOND] = 0
        }
        val timeMilisecondRequire = if (mCalendarTimeRequire != null){ mCalendarTimeRequire.timeInMillis}else{0L}
        LogUtils.d(getName(), "func(getListVideoPlayBackByTimeRequire) with timeMilisecondRequire:$timeMilisecondRequire" +
                ", size of list event:${mEventVideos?.size}")
        if(mEventVideos != null){
            for (file_name in mEventVideos!!){
                val arr = file_name.split("_")
                if (arr.size >= 2) {
                    val timeEpoch = arr[arr.size - 2].toLong()
                    LogUtils.d(getName(), "func(getListVideoPlayBackByTimeRequire) timeEpoch:$timeEpoch, " +
                            "compare:${timeEpoch*1000 > timeMilisecondRequire}")
                    if (timeEpoch*1000 >= timeMilisecondRequire){
                        mDataHistory.add(file_name)
                        val calendarFileName = getCalendarByTimeMilisecond(timeEpoch*1000)
                        LogUtils.d(getName(), "func(getListVideoPlayBackByTimeRequire) add file:${file_name}," +
                                " hours:${calendarFileName[Calendar.HOUR_OF_DAY]}, minute:${calendarFileName[Calendar.MINUTE]}, second:${calendarFileName[Calendar.SECOND]}")
                        if (mDataHistory.size >= VIDEO_SELECT_NUMBER){
                            return mDataHistory
                        }
                    }
                }
            }
        }

        LogUtils.d(getName(), "func(getListVideoPlayBackByTimeRequire) ------------ end")

        return mDataHistory
    }

    /**
     * Builds a Calendar in the device's default time zone and locale for the given
     * epoch-millisecond time.
     */
    private fun getCalendarByTimeMilisecond(timeMilisecond: Long): Calendar {
        var currentTime = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
        val date = Date(timeMilisecond)
        currentTime.setTime(date)
        return currentTime
    }

    /**
     * Replaces mListPlayback and the running name inside a coroutine launched on this fragment,
     * then dismisses the progress dialog; an empty list leaves the running name empty.
     */
    internal fun selectVideoPlayBack(videoNames: List<String>) {
        launch {
            this@CameraPlaybackFragment.mListPlayback.clear()
            this@CameraPlaybackFragment.mListPlayback.addAll(videoNames)
            mCurrentFileNameIsRunning = videoNames.firstOrNull() ?: ""
            this@CameraPlaybackFragment.dismissProcessDialog()
        }
    }

    /**
     * Clears the running name and the selected list inside a launched coroutine.
     */
    private fun stopPlayback(){
        launch {
            mCurrentFileNameIsRunning = ""
            this@CameraPlaybackFragment.mListPlayback.clear()
        }
    }

    /**
     * Removes the handler's callbacks and cancels the coroutine job before the base onDestroy
     * runs.
     */
    override fun onDestroy() {
        if (mHandlerPlayback != null)
            mHandlerPlayback!!.removeCallbacksAndMessages(null)
        mHandlerPlayback = null
        job.cancel()
        super.onDestroy()
    }


    companion object {
        private const val ARGUMENT_DEVICE = "ARGUMENT_DEVICE"
        internal val API_NAME_START_PLAY_BACK: String = "API_NAME_START_PLAY_BACK"
        private val API_NAME_GET_PLAYBACK: String = "GET_EVENTS"
        /**
         * Appended to both ends of every event request.
         */
        private val TIME_Z = "Z"
        /**
         * These formatters are shared by all instances. SimpleDateFormat holds mutable state, so
         * it must be used from one thread at a time. sdf and sdf3 follow the device locale, while
         * sdf2 always uses English month names.
         */
        internal val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        private val sdf2 = SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH)
        private val sdf3 = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        /**
         * Maximum number of clips chosen per selection in getListVideoPlayBackByTimeRequire.
         */
        private const val VIDEO_SELECT_NUMBER = 10
        /**
         * Creates the fragment with the given device as argument.
         */
        fun newInstance(deviceEntity: DeviceEntity? = null): CameraPlaybackFragment {
            val fragment = CameraPlaybackFragment()
            val args = Bundle()
            // The device is stored as a Serializable under ARGUMENT_DEVICE and read back in
            // onCreateView; a null device is stored as null.
            args.putSerializable(ARGUMENT_DEVICE, deviceEntity)
            fragment.arguments = args
            return fragment
        }
    }


}
