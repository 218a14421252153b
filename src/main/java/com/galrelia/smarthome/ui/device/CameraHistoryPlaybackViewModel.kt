/*
 * Keeps the state behind a camera's recorded-video history and playback screens. It loads the
 * camera's event list from the server for a time range, groups the recorded files by the hour they
 * start, and turns a user's pick or a pushed status message into a playback request.
 * requestDeviceEvents fills mPlaybacksInPeriodTime, and the indices of that list are the time-slot
 * numbers the other methods take. requestPlayVideoFromItem, requestPlayVideoFromItemIndex and
 * requestPlayNextVideoList all pass through playVideo, which either sends a batch of SD-card files
 * to the camera as a config command or hands cloud file names to the screen through LiveData.
 * handleMqttPlaybackMessage then tracks which file is playing and, when the last file of a batch
 * starts, requests the following one in append mode. setDeviceEntity must be called before any
 * request, because each request needs the device token.
 */
package com.galrelia.smarthome.ui.device

import android.app.Activity
import android.app.Application
import android.content.Context
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.galrelia.smarthome.service.device.camera.CameraConfigConst
import com.orhanobut.logger.Logger
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.database.SingleLiveEvent
import com.galrelia.smarthome.service.device.camera.CameraConfigCommand
import com.galrelia.smarthome.service.device.camera.CameraConfigData
import com.galrelia.smarthome.service.device.camera.CameraConfigRequest
import com.galrelia.smarthome.service.device.camera.CameraEventResponse
import com.galrelia.smarthome.service.device.camera.isSdcard
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.ui.device.camera.PlaybackFileModel
import com.galrelia.smarthome.ui.device.camera.PlaybackHistoryInTimeSlotModel
import com.galrelia.smarthome.ui.device.camera.event.SingleLiveData
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.DateTimeTemplate
import ralritix.janusclientapi.JanusServer
import java.time.LocalDateTime
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.NoSuchElementException
import java.util.TimeZone
import kotlinx.coroutines.launch
import com.galrelia.smarthome.ui.device.camera.janus.test.VideoRoomTest
import org.webrtc.SurfaceViewRenderer
import timber.log.Timber

class CameraHistoryPlaybackViewModel(application: Application) : AndroidViewModel(application) {

    val TAG = "CameraHistoryPlaybackViewModel"
    private var mDevice: DeviceEntity? = null
    /**
     * Held here so that a later screen can read back, through remoteRenderRef, the renderer an
     * earlier screen set.
     */
    var mRemoteRender: SurfaceViewRenderer? = null

    private val context: Context = getApplication<Application>().applicationContext
    /**
     * Outcome of loading the event list (GET_EVENTS), including the case with no device. Screens
     * observe it to learn when deviceEventList is ready.
     */
    val apiResultLiveEvent = SingleLiveData<ResultCallApiModel>()
    /**
     * Outcome of the SD-card playback command only; cloud playback reports through
     * playbackVideoList instead.
     */
    val apiResultPlaybackEvent = SingleLiveData<ResultCallApiModel>()
    /**
     * Index of the file now playing within the current time slot's file list. -1 means nothing is
     * playing or the requested start lay past the end of the list. requestPlayNextVideoList reads
     * its current value to pick the next start.
     */
    val playbackPositionChanged = SingleLiveEvent<Int>()
    val exitHistoryFragment = SingleLiveEvent<Boolean>()
    val exitPlaybackFragment = SingleLiveEvent<Boolean>()

    /**
     * Bound on an SD-card batch: playVideo keeps adding names while the batch holds 9 or fewer, so
     * one request carries at most 10 names. Cloud batches have no bound.
     */
    private val VIDEO_PLAYBACK_APPEND_BY = 9

    var mVideoRoom: VideoRoomTest? = null
    var mRemoteProxyVideoSink: JanusServer.ProxyVideoSink? = null
    var isCheckingPermission: Boolean = false
    /**
     * Chooses which screen revokeControlCameraPermission closes: the playback screen when true,
     * otherwise the history screen.
     */
    var isPlaybackShowing: Boolean = false

    /**
     * Holds one entry per hour group built by requestDeviceEvents, in the order the hours first
     * appear in the response. Its indices are the time-slot numbers passed to the play and MQTT
     * methods.
     */
    private var mPlaybacksInPeriodTime = mutableListOf<PlaybackHistoryInTimeSlotModel>()
    /**
     * Flat list of every file model created from responses; deviceEventList only checks whether it
     * is empty.
     */
    private var mPlaybackItemList = mutableListOf<PlaybackFileModel>()
    /**
     * Names sent in the latest playVideo batch. handleMqttPlaybackMessage compares a starting file
     * against the last entry to know when to fetch more.
     */
    private val mCurrentPlaybackList = mutableListOf<String>()

    /**
     * Slot of the batch in progress. It stays -1 until a play request sets it, and getOrNull(-1)
     * then yields null, so nothing plays.
     */
    private var mCurrentTimeSlot: Int = -1

    /**
     * Empties the three lists so the models they hold are dropped together with the view model.
     */
    public override fun onCleared() {
        mPlaybacksInPeriodTime.clear()
        mPlaybackItemList.clear()
        mCurrentPlaybackList.clear()
        super.onCleared()
    }

    fun setCheckingPermissionState(value: Boolean) {
        isCheckingPermission = value
    }

    fun getCheckingPermissionState() = isCheckingPermission

    fun setVideoSinkRef(videoSinkRef: JanusServer.ProxyVideoSink?) {
        mRemoteProxyVideoSink = videoSinkRef
    }

    val videoSinkRef get() = mRemoteProxyVideoSink

    fun setDeviceEntity(device: DeviceEntity) {
        mDevice = device
    }

    fun setRemoteRender(surfaceRender: SurfaceViewRenderer?) {
        mRemoteRender = surfaceRender
    }

    val remoteRenderRef get() = mRemoteRender

    /**
     * The null check is made on the flat file list, while the value returned is the grouped slot
     * list.
     */
    val deviceEventList: List<PlaybackHistoryInTimeSlotModel>? get() {
        if (mPlaybackItemList.isEmpty()) return null

        return mPlaybacksInPeriodTime
    }

    fun shareVideoRoom(videoRoom: VideoRoomTest) {
        mVideoRoom = videoRoom
    }

    val referenceVideoRoom get() = mVideoRoom

    fun destroyReferenceVideoRoom() {
        mVideoRoom = null
    }

    /**
     * Clears only the slot groups. The flat file list is left as it is, so deviceEventList still
     * returns a list rather than null once files were loaded.
     */
    fun removeDeviceEventList() {
        mPlaybacksInPeriodTime.clear()
    }

    fun revokeControlCameraPermission() {
        if (isPlaybackShowing) {
            exitPlaybackFragment.postValue(true)
        } else {
            exitHistoryFragment.postValue(true)
        }
    }

    /**
     * Loads one page of camera events between the two times, rebuilds mPlaybacksInPeriodTime from
     * them and reports the outcome on apiResultLiveEvent. Both times are sent with "Z" appended,
     * and pageSize defaults to 1440. With no device it posts FAILURE at once and makes no call.
     */
    fun requestDeviceEvents(activity: Activity, startDateTime: String, endDateTime: String, page: Int = 0, pageSize: Int = 1440, isOwner: Boolean) {
        Log.i(TAG, "requestDeviceEvents: ${mDevice == null}")
        if (mDevice == null) {
            apiResultLiveEvent.postValue(
                    ResultCallApiModel(
                            API_NAME_GET_PLAYBACK,
                            CallApiStatus.FAILURE,
                            "deviceToken is empty"
                    )
            )
            return
        }

        // Old groups are cleared before the call, so readers see an empty slot list while the
        // request is in flight.
        mPlaybacksInPeriodTime.clear()
        // The token read and the network call run in viewModelScope, so they are cancelled when
        // the view model is cleared.
        viewModelScope.launch {
            val authorization = AppTokenManager.getInstance().getAccessToken(context)
            val deviceToken = mDevice?.deviceToken
            // A missing device token is sent as an empty string. The last argument is empty for
            // owners and "cloud" otherwise.
            val response = ApiUtils.getCameraService().getEvents(
                    authorization,
                    deviceToken ?: "",
                    page,
                    pageSize,
                    "$startDateTime$TIME_Z",
                    "$endDateTime$TIME_Z",
                    if (isOwner) "" else "cloud"
            )


            ApiCallListener.callApi(activity, response, API_NAME_GET_PLAYBACK, object : ApiResponseListener<CameraEventResponse?> {
                override fun refreshTokenCompleted(strApiName: String?) {
                    if (API_NAME_GET_PLAYBACK == strApiName) {
                        // When the listener reports a token refresh for this API, the whole
                        // request is reissued with the same arguments, which clears the groups
                        // again.
                        requestDeviceEvents(activity, startDateTime, endDateTime, page, pageSize, isOwner)
                    }
                }

                override fun success(strApiName: String?, response: CameraEventResponse?) {
                    if (response != null) {
                        val deviceEvents = response.data?.results
                        // Success is posted only when data is present; a null response or null
                        // data posts nothing at all.
                        if (response.data != null) {
                            // Videos grouped by the hour of their start time
                            val playbackByTimes = mutableMapOf<String, ArrayList<PlaybackFileModel>>()
                            deviceEvents?.forEach { event ->
                                val videos = event.videos
                                // Events without a video are skipped, and only the first video and
                                // first image of each event are used.
                                if(videos.isNullOrEmpty()) return@forEach

                                val videoFilename = videos[0]
                                // The second to last "_" part of the file name is the start time in seconds
                                val videoFileTime = videoFilename.split("_")
                                if(videoFileTime.size >= 2){
                                    val timeStr = videoFileTime[videoFileTime.size - 2]
                                    // Seconds become milliseconds. For a name such as
                                    // cam_1200_a.mp4 the parts are cam, 1200 and a.mp4, so 1200
                                    // gives 1,200,000 ms.
                                    val timeInMillis = timeStr.toLong() * 1000
                                    // The calendar uses the device's default time zone, so the
                                    // hour and the labels below are in local time.
                                    val today  = getCalendarByTimeMilisecond(timeInMillis)

                                    val today2  = LocalDateTime.ofInstant(today.toInstant(), today.getTimeZone().toZoneId())
                                    // The group key holds only the local hour of day, 0 to 23, as
                                    // a string.
                                    val nameList = today2.hour.toString()
                                    val titleName = DateTimeTemplate.format(today, "%k%:%ii% %AA%")
                                    val detailName = DateTimeTemplate.format(today, "REC_%k%:%ii%%AA%_%dd%%mm%%y%")
                                    val images = event.images
                                    val playBacks = if(!images.isNullOrEmpty()){
                                        val imageFileName = images[0]
                                        PlaybackFileModel(videoFilename, today, imageFileName, detailName, titleName, event.isSdcard)
                                                .apply {
                                                    // Every model built is also recorded in the flat
                                                    // list, whichever branch runs.
                                                    mPlaybackItemList.add(this)
                                                }
                                    } else {
                                        PlaybackFileModel(videoFilename, today, null, detailName, titleName, event.isSdcard)
                                                .apply {
                                                    mPlaybackItemList.add(this)
                                                }
                                    }

                                    if(!playbackByTimes.containsKey(nameList)){
                                        playbackByTimes[nameList] = arrayListOf()
                                    }

                                    playbackByTimes[nameList]!!.add(playBacks)
                                }
                            }

                            // mutableMapOf keeps insertion order, so groups are added in the order
                            // their hour was first met in the response, not sorted by hour.
                            val dateNameList = playbackByTimes.keys
                            dateNameList.forEach { dayNum ->
                                val dateFileList = playbackByTimes.getValue(dayNum)

                                var thumbnailUrl: String? = null
                                // The group's thumbnail is the first non-blank image among its
                                // files, or null if none has one.
                                for (model in dateFileList) {
                                    val url = model.thumbnailUrl
                                    if(!url.isNullOrBlank()){
                                        thumbnailUrl = url
                                        break
                                    }
                                }

                                // Labels come from the group's first file. Every group holds at
                                // least one file, because a key is only created together with a
                                // file.
                                val calendarDate = dateFileList.first().localDateTime!!

                                val detailName = DateTimeTemplate.format(calendarDate, "REC_%k%:%ii% %AA%_%dd%%mm%%y%")
                                val displayName = DateTimeTemplate.format(calendarDate, "%k%:%ii% %AA%_%dd%/%mm%/%yy%")

                                // Each group also carries the request's startDateTime, unchanged.
                                PlaybackHistoryInTimeSlotModel(dayNum,
                                        startDateTime,
                                        dateFileList,
                                        detailName,
                                        displayName,
                                        thumbnailUrl).run {
                                    mPlaybacksInPeriodTime.add(this)
                                }
                            }
                            // A null API name posts a null value instead of a result.
                            apiResultLiveEvent.postValue(strApiName?.let {
                                ResultCallApiModel(
                                        it,
                                        CallApiStatus.SUCCESS
                                )
                            })
                        }
                    }
                }

                override fun error(strApiName: String?, error: String?) {
                    apiResultLiveEvent.postValue(strApiName?.let {
                        ResultCallApiModel(
                                it,
                                CallApiStatus.ERROR,
                                error
                        )
                    })
                }

                override fun failure(strApiName: String?, message: String?) {
                    apiResultLiveEvent.postValue(strApiName?.let {
                        ResultCallApiModel(
                                it,
                                CallApiStatus.FAILURE,
                                message
                        )
                    })
                }
            })
        }
    }

    /**
     * Plays from the given file, found by equality in the slot's file list. If the slot or the
     * file is missing nothing plays, but the current slot is still updated.
     */
    fun requestPlayVideoFromItem(activity: Activity, item: PlaybackFileModel, timeSlotIndex : Int, isAppend: Boolean) {
        mCurrentTimeSlot = timeSlotIndex

        val targetFileList = mPlaybacksInPeriodTime.getOrNull(mCurrentTimeSlot)
        if(targetFileList != null){
            val videoList = targetFileList.fileList
            val index = videoList.indexOf(item)

            if (index != -1) playVideo(activity, index, videoList, isAppend)
        }
    }

    /**
     * Works like requestPlayVideoFromItem but takes a position. Exceptions raised while building
     * or sending the batch are logged and swallowed.
     */
    fun requestPlayVideoFromItemIndex(activity: Activity, startIndex: Int, timeSlotIndex : Int, isAppend: Boolean) {
        try {
            mCurrentTimeSlot = timeSlotIndex

            val targetFileList = mPlaybacksInPeriodTime.getOrNull(mCurrentTimeSlot)
            if(targetFileList != null){
                playVideo(activity, startIndex, targetFileList.fileList, isAppend)
            }
        }catch (e: Exception){
            Timber.e("requestPlayVideoFromItemIndex failed")
            e.printStackTrace()
        }
    }

    /**
     * Continues with the file after the one playbackPositionChanged last held; for example,
     * position 3 starts the next batch at index 4, and -1 starts again at 0. If no position was
     * ever set, the start becomes size + 1, which playVideo rejects by posting -1.
     */
    fun requestPlayNextVideoList(activity: Activity, isAppend: Boolean = false) {
        try {
            Log.i(TAG, "requestPlayNextVideoList: mCurrentTimeSlot: $mCurrentTimeSlot")
            val targetFileList = mPlaybacksInPeriodTime.getOrNull(mCurrentTimeSlot)
            targetFileList?.let {
                val videoList = targetFileList.fileList
                val playingPosition = playbackPositionChanged.value
                playVideo(activity, (playingPosition ?: videoList.size) + 1, videoList, isAppend)
            }
        }catch (e: Exception){
            Timber.e("requestPlayVideoFromItemIndex failed")
            e.printStackTrace()
        }
    }

    /**
     * Collects a run of file names starting at startIndex and sends it according to the source of
     * the first file. A start at or past the end of the list posts -1 and stops.
     */
    private fun playVideo(activity: Activity, startIndex: Int, videoList: List<PlaybackFileModel>, isAppend: Boolean = false) {
        if(startIndex >= videoList.size) {
            Log.w(TAG, "playVideo skip because of startIndex:$startIndex, video list size: ${videoList.size}")
            playbackPositionChanged.postValue(-1)
            return
        }

        // Collect following videos from the same source; sdcard batches are limited in size
        val resultList = mutableListOf<String>()
        // Every file in one batch shares this source, and the loop stops at the first file from
        // the other source. A start of -1 counts as SD card.
        val isSdcard = if(startIndex != -1 ) videoList[startIndex].isSdcard else true

        var index = startIndex
        // Example: with SD-card files at indices 2 to 15 and startIndex 2, names from indices 2 to
        // 11 are taken, because the check fails once 10 names are held. A cloud run goes on to the
        // end of the list or to the first SD-card file. Files with no name are skipped but still
        // advance the index.
        while (index < videoList.size && !(isSdcard && resultList.size > VIDEO_PLAYBACK_APPEND_BY) && (videoList[index].isSdcard == isSdcard)){
            if(!videoList[index].name.isNullOrEmpty()) {
                resultList.add(videoList[index].name!!)
            }
            index++
        }

        // The list is replaced, not extended, so the MQTT handler only watches the newest batch.
        mCurrentPlaybackList.clear()
        mCurrentPlaybackList.addAll(resultList)

        var currentPosition = 0

        val chunkList = mPlaybacksInPeriodTime.getOrNull(mCurrentTimeSlot)
        if (chunkList != null) {
            if(!chunkList.fileList.isNullOrEmpty() && resultList.isNotEmpty()){
                // Position of the batch's first name in the current slot, falling back to 0 when
                // it is not found. Only the cloud path uses it.
                currentPosition = chunkList.fileList.indexOfFirst { item -> item.name == resultList.first() }
                if(currentPosition == -1) currentPosition = 0
            }else{
                Log.w(TAG, "playVideo: empty")
            }
        }

        Log.i(TAG, "playVideo isSdcard: $isSdcard, startIndex: $startIndex, curPosition: $currentPosition, playVideoList: ${resultList.size}, video list size: ${videoList.size}")
        if(isSdcard) requestPlayVideoSdcard(activity, resultList, isAppend)
        else requestPlayVideoCloud(resultList, currentPosition)
    }

    /**
     * Cloud playback is left to the screen, which gets the start position, the URL-playing flag
     * set to true and the list of names.
     */
    private fun requestPlayVideoCloud(videoList: List<String>, position: Int){
        playbackPositionChanged.postValue(position)

        // The flag is posted only when its value differs. value reflects the last applied post,
        // not one still pending on the main thread.
        if(playingUrl.value != true){
            playingUrl.postValue(true)
        }
        playbackVideoList.postValue(videoList)
    }

    /**
     * Sends the names to the camera as a SELECT_VIDEO config command, passing the append flag
     * through. The result goes to apiResultPlaybackEvent.
     */
    private fun requestPlayVideoSdcard(activity: Activity, videoNames: List<String>, isAppend: Boolean){
        Log.d(TAG, "requestPlayVideoSdcard $videoNames")

        val deviceToken = mDevice?.deviceToken
        if (TextUtils.isEmpty(deviceToken)) {
            apiResultPlaybackEvent.postValue(
                    ResultCallApiModel(
                            API_NAME_START_PLAY_BACK,
                            CallApiStatus.FAILURE,
                            "deviceToken is empty")
            )
            return
        }

        // Switches the screen away from URL playback before the camera is asked to play the files.
        if(playingUrl.value != false)
        {
            playingUrl.postValue(false)
        }

        val authorization = AppTokenManager.getInstance().getAccessToken(context)
        val data = CameraConfigData(
                video_file_name = videoNames,
                append = isAppend
        )

        val command = CameraConfigCommand(
                event = CameraConfigConst.SELECT_VIDEO,
                data = data)

        val request = CameraConfigRequest(deviceToken, command)

        ApiCallListener.callApi(activity,
                ApiUtils.getCameraService().sendConfig(authorization, request), API_NAME_START_PLAY_BACK, object :
                ApiResponseListener<BaseResponse<Any>?> {
            override fun refreshTokenCompleted(strApiName: String?) {
                // Try call again api
                if (API_NAME_START_PLAY_BACK == strApiName) {
                    // On a token refresh for this API, the same names are sent again with the same
                    // append flag.
                    requestPlayVideoSdcard(activity, videoNames, isAppend)
                }
            }

            override fun success(strApiName: String?, response: BaseResponse<Any>?) {
                Log.i(TAG, "success: API_NAME_START_PLAY_BACK")
                apiResultPlaybackEvent.postValue(strApiName?.let {
                    ResultCallApiModel(
                            it,
                            CallApiStatus.SUCCESS
                    )
                })
            }

            override fun error(strApiName: String?, error: String) {
                Log.i(TAG, "error: API_NAME_START_PLAY_BACK $error")
                apiResultPlaybackEvent.postValue(strApiName?.let {
                    ResultCallApiModel(
                            it,
                            CallApiStatus.ERROR,
                            error)
                })
            }

            override fun failure(strApiName: String?, message: String) {
                Log.i(TAG, "failure: API_NAME_START_PLAY_BACK: $message")
                apiResultPlaybackEvent.postValue(strApiName?.let {
                    ResultCallApiModel(
                            it,
                            CallApiStatus.FAILURE,
                            message)
                })
            }
        })
    }

    /**
     * Asks the camera to stop playback and sends this phone's Android ID as device_id. It returns
     * silently when there is no device or token, and results are only logged.
     */
    fun requestStopPlayback(activity: Activity) {
        Log.i(TAG, "Send request stop playback-->")
        val deviceToken = mDevice?.deviceToken ?: return
        if (TextUtils.isEmpty(deviceToken)) {
            return
        }

        val authorization = AppTokenManager.getInstance().getAccessToken(context)
        val androidId = AppUtils.getAndroidId(context)

        val command = CameraConfigCommand(event = 25)
        val request =
                CameraConfigRequest(device_token = deviceToken, command = command, device_id = androidId)

        ApiCallListener.callApi(activity, ApiUtils.getCameraService()
                .sendConfig(authorization, request), "API_STOP_PLAYBACK",
                object : ApiResponseListener<BaseResponse<Any>?> {
                    override fun success(strApiName: String?, response: BaseResponse<Any>?) {
                        Logger.d("requestStopPlayback - Success")
                    }

                    override fun error(strApiName: String?, error: String) {
                        Logger.d("requestStopPlayback - Error $error")
                    }

                    override fun failure(strApiName: String?, message: String) {
                        Logger.d("requestStopPlayback - Failed $message")
                    }
                })
    }

    /**
     * Follows playback status pushed for the camera. A stopped playback with status NONE posts -1.
     * A START event posts the starting file's index in the given slot. When that file is the last
     * name of the current batch and not the last file in the slot, it requests the next file in
     * append mode, which starts a new batch from that file.
     */
    fun handleMqttPlaybackMessage(activity: Activity, mqttPlaybackMessage: MQTTPlaybackMessage? = null, timeSlotIndex: Int) {
        mqttPlaybackMessage ?: return

        if (!mqttPlaybackMessage.isPlayback) {
            Log.i(TAG, "handleMqttPlaybackMessage: playback is false")
            if (mqttPlaybackMessage.filePlayBackStatus == FilePlayBackStatus.NONE) {
                playbackPositionChanged.postValue(-1)
            }
        } else if (mqttPlaybackMessage.isPlayback) {
            Log.i(TAG, "Playback still alive with event ${mqttPlaybackMessage.filePlayBackStatus} for ${mqttPlaybackMessage.fileName}")
            if (mqttPlaybackMessage.filePlayBackStatus == FilePlayBackStatus.START) {
                val fileName = mqttPlaybackMessage.fileName

                val chunkList = mPlaybacksInPeriodTime
                val timeSlot = chunkList.getOrNull(timeSlotIndex)
                if (timeSlot != null) {
                    val position = timeSlot.fileList.map {
                        it.name
                    }.indexOf(fileName)

                    playbackPositionChanged.postValue(position)

                    // When the last requested file starts, request the next one in append mode
                    try {
                        // last() throws NoSuchElementException when no batch has been sent yet,
                        // and the catch below absorbs that case.
                        if(fileName == mCurrentPlaybackList.last()){
                            val posItem = timeSlot.fileList[position]

                            if(posItem != timeSlot.fileList.last()){
                                val nextItem = timeSlot.fileList[position+1]
                                // The follow-up request uses mCurrentTimeSlot, not the
                                // timeSlotIndex passed in.
                                requestPlayVideoFromItem(activity, nextItem, mCurrentTimeSlot, true)
                            }

                        }
                    } catch (e: NoSuchElementException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Builds a calendar in the default time zone and locale, set to the given epoch milliseconds.
     */
    internal fun getCalendarByTimeMilisecond(timeMilisecond: Long) : Calendar {
        val calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
        calendar.time = Date(timeMilisecond)
        return calendar
    }


    /**
     * Cloud file names for the screen to play; posted together with playbackPositionChanged.
     */
    val playbackVideoList = MutableLiveData<List<String>>()
    /**
     * True while cloud files play through the screen, false while the camera plays SD-card files.
     */
    val playingUrl = MutableLiveData<Boolean>(false)

    fun isPlayingUrl() = playingUrl.value == true

    /**
     * Appended to both request times in requestDeviceEvents.
     */
    private val TIME_Z = "Z"
    private val API_NAME_START_PLAY_BACK = "API_NAME_START_PLAY_BACK"
    private val API_NAME_GET_PLAYBACK = "GET_EVENTS"

}
