/*
 * Shows a single-layer curtain device screen: it displays the open percentage, sends open, close,
 * stop or preset-percentage commands, and reflects status pushed over MQTT. onCreate prepares
 * OpenHab and MQTT state; onViewCreated builds the views and then initDeviceData reads the device
 * from the arguments, restores saved state and subscribes to the persistence topic. Commands run
 * handleCommand, then doSendCmd, which uses the local OpenHab REST API when an "openhab_ip"
 * preference is set and the server is available, and SendCommandSwAsync otherwise or after a REST
 * error. Incoming messages go through ShowDeviceStatusAsync, which matches the device token and
 * updates the views. mProgressValue and isCurtainDisconnect hold the shown state, which saveValue
 * stores on pause.
 */
package com.galrelia.smarthome.ui.device.curtain

import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.DeviceBaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.CurtainService
import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.device.service.ICommandService
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.save.Curtain1bSave
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.demo.DemoDataUtils
import com.galrelia.smarthome.utils.view.GridSpacingItemDecoration

import java.lang.ref.WeakReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException

import retrofit2.Call

class CurtainOneLayerFragment : DeviceBaseFragment(), View.OnClickListener {

    /**
     * Last percentage shown by updateValue; saveValue stores it when the fragment pauses.
     */
    private var mProgressValue: Int = 0
    /**
     * Assigned only in initDeviceData from the "device_data" argument, so saveValue, doSendCmd and
     * onDeviceOtherDisplayValue need the arguments to have been present.
     */
    private lateinit var mDevice: DeviceEntity
    private var mAdapter1: PercentOpenAdapter? = null
    /**
     * Kept only so onDestroy can cancel the most recent send task.
     */
    private var mSendCmdSwAsync: SendCommandSwAsync? = null
    /**
     * Kept only so onDestroy can cancel the most recent status task.
     */
    private var mShowDeviceStatusAsync: ShowDeviceStatusAsync? = null
    /**
     * Written by ShowDeviceStatusAsync for RegisterDevice and refresh messages, and stored by
     * saveValue.
     */
    private var isCurtainDisconnect: Boolean = false
    override fun getDevice(): DeviceEntity?
        {
            return mDevice
        }

    protected override fun getDarkMode(): Boolean
        {
            return isNightMode
        }

    /**
     * Item name from the first switch1 entry of the device's channel link. DeviceMeasurement
     * messages change the display only when a values key equals it, and it stays empty when no
     * entry exists.
     */
    private var mChannelLink: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkOpenHabAvailable()
        initParamForMQTT()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_curtain_one_layer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        val btnBack = requireView().findViewById<AppCompatImageButton>(R.id.btn_back)
        btnBack?.setOnClickListener(this)
        // setupGif must come before setVisibleAnim because setVisibleAnim reads the animatable
        // from the drawee's controller; initDeviceData comes last because it fills views that the
        // earlier calls set up.
        setupActionDevice()
        setupCurtain()
        setupGif()
        // The gif stays hidden until a command is accepted.
        setVisibleAnim(false)
        setupLayout()
        initDeviceData(view)
    }

    override fun onPause() {
        super.onPause()
        // Stores the current percentage and connection flag each time the screen leaves the
        // foreground.
        saveValue()
    }

    override fun onStop() {
        super.onStop()
        setVisibleAnim(false)
    }

    /**
     * Builds a Curtain1bSave from mProgressValue and isCurtainDisconnect on Dispatchers.Default
     * and passes it to saveAll under the device token. Nothing is stored when the token is null,
     * and the returned Job is not awaited by onPause.
     */
    private fun saveValue(): Job {
        return launch {
            withContext(Dispatchers.Default) {
                val key = mDevice.getDeviceToken()
                if (null == key) {
                    return@withContext
                }
                val save = Curtain1bSave(mProgressValue)
                save.isActive = true
                save.isDisconnect = isCurtainDisconnect
                saveAll(key, save)
            }
        }
    }


    private fun setupCurtain() {
        val listener = this
        // The three curtain buttons share this fragment as click listener, so onClick dispatches
        // on the view id.
        DeviceUtils.setPushDownAnim(requireView().findViewById<ImageView>(R.id.btn_close_curtain), listener)
        DeviceUtils.setPushDownAnim(requireView().findViewById<ImageView>(R.id.btn_stop_curtain), listener)
        DeviceUtils.setPushDownAnim(requireView().findViewById<ImageView>(R.id.btn_open_curtain), listener)
        requireView().findViewById<ImageView>(R.id.btn_close_curtain)
            ?.setColorFilter(
                resources.getColor(R.color.colorPrimary),
                android.graphics.PorterDuff.Mode.SRC_ATOP
            )
        requireView().findViewById<ImageView>(R.id.btn_stop_curtain)
            ?.setColorFilter(
                resources.getColor(R.color.colorPrimary),
                android.graphics.PorterDuff.Mode.SRC_ATOP
            )
        requireView().findViewById<ImageView>(R.id.btn_open_curtain)
            ?.setColorFilter(
                resources.getColor(R.color.colorPrimary),
                android.graphics.PorterDuff.Mode.SRC_ATOP
            )
        // Five columns with 15 dp spacing, one cell per entry of the curtain_percent array.
        val gridLayoutManager = GridLayoutManager(context, 5, GridLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_open_1)
            ?.setLayoutManager(gridLayoutManager)
        requireView().findViewById<RecyclerView>(R.id.list_open_1)?.setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.list_open_1)?.addItemDecoration(GridSpacingItemDecoration(5, AppUtils.dpToPx(15f, context), false))
        mAdapter1 = PercentOpenAdapter()
        requireView().findViewById<RecyclerView>(R.id.list_open_1)?.setAdapter(mAdapter1)
        // A tap sends the tapped item's value as the command string, so an item holding 50 sends
        // "50".
        mAdapter1?.setItemClickListener(object : PercentOpenAdapter.ItemClickListener {
            override fun onItemClick(position: Int) {
                mAdapter1?.getItem(position)?.let { handleCommand(it.toString()) }
            }
        })
        val percent = resources.getIntArray(R.array.curtain_percent)
        mAdapter1?.addDatas(percent.toMutableList())
    }

    private fun setupLayout() {
        if (isNightMode) {
            requireView().findViewById<ConstraintLayout>(R.id.cl_root)
                ?.setBackgroundResource(R.drawable.ic_bg_curtain_hor_dark)
        }
    }

    /**
     * Registers the topic with the response service and then starts MQTT for that single topic.
     */
    private fun setTopic(topic: String) {
        val res = topic
        mMqttResponseService?.setupSubscribedTopic(topic)
        startMQTT(*arrayOf(res))
    }

    /**
     * Picks the transport. With a non-empty openhab_ip and OpenHab available, it connects and
     * passes the topics when not yet connected, or only subscribes them when already connected;
     * otherwise it falls back to SW mode.
     */
    private fun startMQTT(vararg list: String) {
        if (isDestroyed()) {
            return
        }
        val localHost = PreferencesUtiles.getSpString(context, "openhab_ip", "")
        if(!TextUtils.isEmpty(localHost) && isOpenHabAvailable()){
            if (!isMqttConnected()) {
                startConnectMQTT(localHost, false, *list)
                return
            } else {
                subscribeTopic(*list)
                return
            }
        }else{
            // Use SW mode
            startMQTTSw(*list)
        }
    }

    /**
     * Cancelling keeps onPostExecute from running for a task still in flight after the views are
     * gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mShowDeviceStatusAsync != null) {
            mShowDeviceStatusAsync!!.cancel(true)
            mShowDeviceStatusAsync = null
        }

        if (mSendCmdSwAsync != null) {
            mSendCmdSwAsync!!.cancel(true)
            mSendCmdSwAsync = null
        }
    }

    /**
     * Loads the image, title, visibility state and channel link from the device. Saved state is
     * restored and the topic subscribed only when the device has a token.
     */
    private fun initDeviceData(view: View) {
        if (arguments != null) {
            mDevice = requireArguments().getSerializable("device_data") as DeviceEntity
            val imageDevice = requireView().findViewById<SimpleDraweeView>(R.id.img_device)
            if (imageDevice != null) {
                // A missing image URL is parsed as an empty string.
                imageDevice.setImageURI(Uri.parse(mDevice.getDeviceType()?.getImageUrl() ?: ""))
            }
            setTitle(view, mDevice.deviceName)
            val isOffline: Boolean = mDevice.isDisconnected
            val isUpdating: Boolean = mDevice.isFirmUpdating
            updateStateDevice(isOffline = isOffline, isUpdating = isUpdating)
            setupChannelLink(mDevice)
            val idiot = mDevice.getDeviceToken()
            if (null != idiot) {
                initSaveState(key = idiot)
                setTopic(PersistenceService.getPersistenceTopic())
            }
        }
    }

    /**
     * Init state via save object
     * @param key device token
     */
    private fun initSaveState(key: String) {
        // mMapState holds JSON strings keyed by device token. A missing entry, or a saved switch
        // that is null or -1, leaves the display unchanged.
        val stateSave = mMapState[key]
        if (null != stateSave) {
            try {
                val state =
                    mGson.fromJson(stateSave, Curtain1bSave::class.java)
                val switch: Int = state!!.switch ?: -1
                if (switch != -1) {
                    updateValue(switch)
                }
            } catch (e: JSONException) {
                LogUtils.e(e.message)
            }
        }
    }

    /**
     * Offline or updating hides the schedule button and makes the curtain controls invisible, so
     * they keep their space, while the disconnect panel shows. The schedule button also needs a
     * non-demo account and an owner or admin. Updating wins over offline when picking which state
     * view to show.
     */
    private fun updateStateDevice(isOffline: Boolean, isUpdating: Boolean) {
        val btnSchedule = requireView().findViewById<AppCompatImageButton>(R.id.img_schedule)
        btnSchedule?.visibility =
            (if (!isOffline && !isUpdating && !isDemoAccount && isOwnerOrAdmin) View.VISIBLE else View.GONE)
        val rootCurtain = requireView().findViewById<ConstraintLayout>(R.id.root_curtain)
        rootCurtain?.visibility = (if (!isOffline && !isUpdating) View.VISIBLE else View.INVISIBLE)
        val rootDisconnect = requireView().findViewById<View>(R.id.root_disconnect)
        rootDisconnect?.visibility = (if (!isOffline && !isUpdating) View.GONE else View.VISIBLE)
        if (isUpdating) {
            updateStateUpdateOTA(true)
        } else {
            updateStateDisconnected(
                isOffline,
                requireView().findViewById<SimpleDraweeView>(R.id.img_device)
            )
        }
    }

    private fun setupChannelLink(deviceEntity: DeviceEntity) {
        val linkClass = deviceEntity.getItemChannelLinkClass()
        // The first element of switch1, or an empty string when the link, the list or its first
        // element is missing.
        mChannelLink = linkClass?.getSwitch1()?.getOrNull(0) ?: ""
    }

    /**
     * Called from background-task callbacks, so it returns quietly once the fragment is no longer
     * added.
     */
    private fun updateValue(value: Int) {
        if (!isAdded) {
            return
        }
        mProgressValue = value
        requireView().findViewById<TextView>(R.id.progress_left)?.text =
            value.toString() + "%"
        // For example, 0 shows "0%" with the close label, and 35 shows "35%" with the open label.
        if (value == 0) {
            requireView().findViewById<TextView>(R.id.textView26)?.text =
                getString(R.string.close)
        } else {
            requireView().findViewById<TextView>(R.id.textView26)?.text =
                getString(R.string.open)
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btn_back -> {
                backFragment(1)
            }

            // Open sends "100", close sends "0" and stop sends "STOP", through the same path as
            // the preset grid.
            R.id.btn_open_curtain ->{
                handleCommand("100")
            }

            R.id.btn_close_curtain ->{
                handleCommand("0")
            }

            R.id.btn_stop_curtain ->{
                handleCommand("STOP")
            }
        }
    }

    /**
     * A null info throws inside the try and is only logged. Each message replaces
     * mShowDeviceStatusAsync, so onDestroy cancels only the latest task.
     */
    override fun onDeviceOtherDisplayValue(info: MqttMsgInfo?) {
        try {
            mShowDeviceStatusAsync = ShowDeviceStatusAsync(this, info!!)
            mShowDeviceStatusAsync?.execute(mDevice)
        } catch (e: java.lang.Exception) {
            LogUtils.e(e.message)
        }
    }

    /**
     * Only updates fields on the device entity, not the views, and returns early when any of
     * fragment, device, token, refresh service or info is missing, or when the token differs.
     */
    override fun onDisplayValueRefreshSW(info: MqttMsgInfo?) {
        if (!isAdded) {
            return
        }
        val device = this.device
        if (null == device) {
            return
        }
        if (null == device.getDeviceToken()) {
            return
        }
        if (null == mRefreshService) {
            return
        }
        if (null == info) {
            return
        }
        if (device.getDeviceToken() == info.getThing_token()) {
            val state = mRefreshService?.getEnvState(info)
            if (null != state) {
                device.setStatusRealFromMQTT(state.statusRealFromMQTT)
                device.setSubStatus(state.subStatusForTypeOther)
                device.setSubValue(state.subValueForTypeRefreshAll)
            }
        }
    }

    /**
     * The item name comes from the first command1 entry. When it is empty the command is dropped
     * without any message, and exceptions are logged at debug level.
     */
    private fun handleCommand(cmd: String) {
        var commandName: String
        try {
            val linkClass = device?.getItemChannelLinkClass()
            commandName = linkClass?.command1?.getOrNull(0) ?: ""
            if (TextUtils.isEmpty(commandName)) {
                return
            }
            doSendCmd(commandName, cmd)
        } catch (e: Exception) {
            LogUtils.d(e.message)
        }
    }

    /**
     * Three routes. A demo account sends through DemoDataUtils with the persistence topic. With
     * local OpenHab, the REST call shows the gif on success and retries over SW on error or
     * failure. Otherwise it goes straight to SW.
     */
    private fun doSendCmd(channelItemName: String, command: String) {
        if (!isAdded) {
            return
        }
        if (isDemoAccount) {
            val idiot = PersistenceService.getPersistenceTopic()
            DemoDataUtils.getInstance().sendDemoCommand(idiot, mDevice, channelItemName, command)
            return
        }
        val localHost = PreferencesUtiles.getSpString(context, "openhab_ip", "")
        if(!TextUtils.isEmpty(localHost) && openHabAvailable()){
            val call: Call<Void?> =
                ApiUtils.getThingService(serverOpenHabIp).sendCmd(channelItemName, command)
            ApiCallListener.callApi(activity, call, "SendCmd", object : ApiResponseListener<Void?> {
                override fun success(strApiName: String, response: Void?) {
                    startTimeoutGif()
                }

                override fun error(strApiName: String, error: String) {
                    doSendCmdSw(channelItemName, command)
                }

                override fun failure(strApiName: String, message: String) {
                    doSendCmdSw(channelItemName, command)
                }
            })
        }else{
            doSendCmdSw(channelItemName, command)
        }

    }


    /**
     * The serial executor sends queued commands one after another in the order they were issued.
     */
    private fun doSendCmdSw(channelItemName: String, command: String) {
        mSendCmdSwAsync = SendCommandSwAsync(this, channelItemName, command, this.device!!)
        mSendCmdSwAsync?.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR)
    }

    /**
     * Shows the gif and posts a hide 3000 ms later, so feedback lasts three seconds per accepted
     * command.
     */
    private fun startTimeoutGif() {
        setVisibleAnim(true)
        mHandler?.postDelayed(Runnable { setVisibleAnim(false) }, 3000)
    }

    /**
     * Fresco loads the bundled gif and starts its animation once the final image is set;
     * afterwards setVisibleAnim starts and stops it.
     */
    private fun setupGif() {
        val controllerListener: ControllerListener<ImageInfo?> = object :
            BaseControllerListener<ImageInfo?>() {
            override fun onFinalImageSet(
                id: String,
                imageInfo: ImageInfo?,
                animatable: Animatable?
            ) {
                animatable?.start()
            }
        }
        val uri = Uri.parse("asset:///curtain_small.gif")
        val controller = Fresco.newDraweeControllerBuilder()
            .setUri(uri)
            .setControllerListener(controllerListener)
            .build()
        requireView().findViewById<SimpleDraweeView>(R.id.gif_curtain)?.setController(controller)
    }

    /**
     * Guarded because it runs from a delayed runnable and from background-task callbacks that may
     * fire after detach or destroy.
     */
    private fun setVisibleAnim(isShow: Boolean) {
        if (isDetached || isDestroyed()) {
            return
        }
        val drawee =
            requireView().findViewById<SimpleDraweeView>(R.id.gif_curtain)
        val anim = drawee?.getController()?.getAnimatable()
        if (isShow) {
            drawee?.setVisibility(View.VISIBLE)
            anim?.start()
        } else {
            anim?.stop()
            drawee?.setVisibility(View.INVISIBLE)
        }
    }

    /**
     * Compares the message token with the device token in doInBackground, then applies the message
     * on the main thread in onPostExecute.
     */
    private class ShowDeviceStatusAsync internal constructor(
        fragment: Fragment,
        private val mInfo: MqttMsgInfo
    ) :
        AsyncTask<DeviceEntity?, Void?, Boolean>() {
        /**
         * The weak reference lets onPostExecute skip the update once the fragment has been
         * collected.
         */
        private val mWeakFragment: WeakReference<Fragment?>
        private lateinit var curtainDevice: DeviceEntity

        init {
            mWeakFragment = WeakReference(fragment)
        }

        override fun doInBackground(vararg lists: DeviceEntity?): Boolean {
            // Stores the first device so onPostExecute can read its firmware-updating flag.
            curtainDevice = lists[0]?.let { it } as DeviceEntity
            return mInfo.getThing_token() == curtainDevice.getDeviceToken()
        }

        override fun onPostExecute(isRight: Boolean) {
            if (!isRight) {
                return
            }
            val fragment = mWeakFragment.get() as? CurtainOneLayerFragment

            if (null == fragment) {
                return
            }
            // Only RegisterDevice, DeviceMeasurement and refresh are handled; any other type is
            // ignored.
            val typeMeasureOrState = DeviceUtils.getTypeMeasureOrState(mInfo)
            when (typeMeasureOrState) {
                "RegisterDevice" -> {
                    val isOffline = DeviceUtils.isDeviceActive(mInfo)
                    if (null != isOffline) {
                        // The flag is set to the negation of isDeviceActive's result and then
                        // passed to updateStateDevice as its offline flag.
                        fragment.isCurtainDisconnect = !isOffline
                        fragment.updateStateDevice(
                            fragment.isCurtainDisconnect,
                            curtainDevice.isFirmUpdating
                        )
                    }
                }

                "DeviceMeasurement" -> {
                    // A null itemState becomes "", which fails toInt and is logged. Values outside
                    // 0..100 are dropped, so "40" can update the display but "120" cannot.
                    val stateItemValue = AppUtils.getValueFromKey(mInfo.valuesHash, "itemState")
                    try {
                        val percent = (stateItemValue ?: "").toInt()
                        if (percent < 0 || percent > 100) {
                            return
                        }
                        // The display updates once for each values key equal to mChannelLink, and
                        // not at all when the link is empty and no key matches.
                        for ((key) in mInfo.valuesHash!!) {
                            // Handle switch
                            if (key == fragment.mChannelLink) {
                                fragment.updateValue(percent)
                                LogUtils.d("Curtain from switch: $percent")
                            }
                        }
                    } catch (e: NumberFormatException) {
                        LogUtils.e("The percent curtain is not correct")
                    }
                }

                "refresh" -> {
                    // A refresh carries both the connection flag and the position; a null switch
                    // shows as 0%.
                    val state = fragment.mRefreshService?.getCurtain1bState(mInfo)
                    if (null != state) {
                        fragment.isCurtainDisconnect = state.isDisconnect!!
                        fragment.updateStateDevice(
                            fragment.isCurtainDisconnect,
                            curtainDevice.isFirmUpdating
                        )
                        fragment.updateValue(state.switch ?: 0)
                    }
                }
            }
        }
    }

    /**
     * Sends one command through CurtainService on a worker thread, then starts the gif on the UI
     * thread.
     */
    private class SendCommandSwAsync(
        val fragment: Fragment,
        val channelName: String,
        val command: String,
        val deviceEntity: DeviceEntity
    ) : AsyncTask<Void?, Void?, Void?>() {
        private val mWeakFrag: WeakReference<Fragment?>

        init {
            mWeakFrag = WeakReference(fragment)
        }

        override fun doInBackground(vararg params: Void?): Void? {
            val fragment = mWeakFrag.get()
            // Nothing is sent when the fragment is gone or is not this curtain screen.
            if (null != fragment && fragment is CurtainOneLayerFragment) {
                val service: ICommandService = CurtainService()
                val activity = fragment.requireActivity()
                service.doSendCmdViaApi(activity, channelName, command, deviceEntity, null)
                activity.runOnUiThread { fragment.startTimeoutGif() }
            }
            return null
        }
    }

    companion object {
        /**
         * Stores the device under "device_data", the key that initDeviceData reads back.
         */
        fun newInstance(curtainDevice: DeviceEntity): CurtainOneLayerFragment {
            val collapse = CurtainOneLayerFragment()
            val bundle = Bundle()
            bundle.putSerializable("device_data", curtainDevice)
            collapse.arguments = bundle
            return collapse
        }

        const val SWITCH_1 = "switch1"
    }
}
