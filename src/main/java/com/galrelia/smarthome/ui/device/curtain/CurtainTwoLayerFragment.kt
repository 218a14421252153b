/*
 * Runs the control screen for a two-layer curtain device: it shows each layer's open percentage,
 * sends close, stop, open and percentage commands, and applies incoming MQTT status messages. The
 * device arrives in the arguments bundle, and initDeviceData copies it into mDevice, reads the
 * channel links, restores saved percentages and subscribes to the topic. Commands pass through
 * doSendCmd, which goes to demo data, an openHAB REST call, or SendCommandSwAsync as the fallback.
 * Incoming messages pass through ShowDeviceStatusAsync, which checks the device token before
 * touching views. Both percentages and the disconnect flag are shared by these paths and are saved
 * in onPause.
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
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.DeviceBaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.CurtainTwoLayerService
import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.device.service.ICommandCurtainTwoLayer
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.save.Curtain2bSave
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.demo.DemoDataUtils
import com.galrelia.smarthome.utils.view.GridSpacingItemDecoration
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException

class CurtainTwoLayerFragment : DeviceBaseFragment(), View.OnClickListener {

    companion object {
        const val SWITCH_1 = "_switch1"
        const val SWITCH_2 = "_switch2"

        /**
         * Stores the device as a Serializable under "device_data", the same key initDeviceData
         * reads back; without this argument mDevice is never set.
         */
        fun newInstance(curtainDevice: DeviceEntity): CurtainTwoLayerFragment {
            val fragment = CurtainTwoLayerFragment()
            val bundle = Bundle()
            bundle.putSerializable("device_data", curtainDevice)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Holds the latest fallback command task so onDestroy can cancel it; each doSendCmdSw call
     * overwrites it.
     */
    private var mSendCmdSwAsync: SendCommandSwAsync? = null

    /**
     * Handles one MQTT message in two steps: a background step that compares device tokens, then a
     * UI step that updates views according to the message kind. The fragment is held through a
     * WeakReference and checked before any update.
     */
    private inner class ShowDeviceStatusAsync internal constructor(fragment: Fragment, private val mInfo: MqttMsgInfo) : AsyncTask<DeviceEntity, Void, Boolean>() {
        private val mWeakFragment: WeakReference<Fragment>

        init {
            mWeakFragment = WeakReference(fragment)
        }

        /**
         * Uses only the first entity passed to execute; for example, a message token "abc" and a
         * device token "abc" return true, and any other token returns false.
         */
        override fun doInBackground(vararg lists: DeviceEntity): Boolean {
            val thingToken = lists[0].deviceToken
            return mInfo.thing_token == thingToken
        }

        override fun onPostExecute(isRight: Boolean) {
            // Returns early on a token mismatch or a missing view, because every update below goes
            // through requireView, which throws when there is no view.
            if (!isRight || view == null) return
            val typeMeasureOrState = DeviceUtils.getTypeMeasureOrState(mInfo)
            val values = mInfo.valuesHash
            if (mWeakFragment.get() != null) {
                // Kinds other than the three below are ignored.
                when (typeMeasureOrState) {
                    "refresh" -> {
                        // A "refresh" message carries the full state of both layers; a missing
                        // switch value is shown as 0.
                        val isStatusRefresh = mRefreshService?.getCurtain2bState(mInfo)

                        if (isStatusRefresh != null) {
                            // The !! requires the refreshed state to carry a non-null
                            // isDisconnect.
                            isCurtainDisconnect = isStatusRefresh.isDisconnect!!

                            updateStateDevice(isCurtainDisconnect, mDevice.isFirmUpdating)
                            val value1 = isStatusRefresh.switch1?:0

                            updateValue1(value1)
                            val value2 = isStatusRefresh.switch2?:0

                            updateValue2(value2)
                        }
                    }
                    "DeviceMeasurement" -> {
                        // A "DeviceMeasurement" message carries one percentage under "itemState";
                        // the layer it belongs to is decided by which linked channel key appears
                        // among the message values.
                        val valueSwitch = AppUtils.getValueFromKey(values, "itemState")
                        try {
                            // The value is parsed through Float, so "37.5" becomes 37. A missing
                            // value becomes "", and its parse exception is caught below, as is any
                            // non-numeric text. Values outside 0..100, such as 120, are dropped
                            // without an update.
                            var percent = (valueSwitch ?: "").toFloat().toInt()
                            if (percent < 0 || percent > 100)
                                return

                            // If both channel keys are present, both layers receive the same
                            // percentage.
                            for (item in values) {
                                val key = item.key
                                if (key == mChannelLink1) {
                                    updateValue1(percent)
                                    LogUtils.d("Curtain from switch1: $percent")
                                } else if (key == mChannelLink2) {
                                    updateValue2(percent)
                                    LogUtils.d("Curtain from switch2: $percent")

                                }
                            }

                        } catch (e: Exception) {
                            LogUtils.e("The percent curtain is not correct")
                        }


                    }
                    "RegisterDevice" -> {
                        // A "RegisterDevice" message reports whether the device is active;
                        // disconnected is its inverse, and a null result leaves the state
                        // unchanged.
                        var isRegister = DeviceUtils.isDeviceActive(mInfo)
                        if (isRegister != null) {
                            isCurtainDisconnect = !isRegister!!
                            updateStateDevice(isCurtainDisconnect, mDevice.isFirmUpdating)
                        }
                    }
                }
            }
        }

    }

    /**
     * Last percentage shown for layer 1; updateValue1 writes it and saveValue persists it.
     */
    private var mProgressValueLeft1: Int = 0

    /**
     * Last percentage shown for layer 2; updateValue2 writes it and saveValue persists it.
     */
    private var mProgressValueLeft2: Int = 0

    /**
     * Assigned only in initDeviceData from the arguments; as a lateinit, reading it earlier
     * throws.
     */
    private lateinit var mDevice: DeviceEntity

    //animation
    private fun setupGif() {
        // Starts the GIF animation once Fresco has set the final image; onViewCreated hides the
        // view again right after setupGif.
        val controllerListener = object : BaseControllerListener<ImageInfo>() {
            override fun onFinalImageSet(id: String, imageInfo: ImageInfo?, anim: Animatable?) {
                anim?.start()
            }
        }
        val uri = Uri.parse("asset:///curtain_small.gif")
        val frescoController = Fresco.newDraweeControllerBuilder()
            .setUri(uri)
            .setControllerListener(controllerListener)
            .build()
        requireView().findViewById<SimpleDraweeView>(R.id.gif_curtain)?.controller = frescoController
    }

    /**
     * Also runs from the delayed handler after a command, so it returns early when the fragment is
     * detached, destroyed or has no view. INVISIBLE keeps the view's layout space.
     */
    private fun setVisibleAnim(isShow: Boolean) {
        if (isDetached || isDestroyed || view == null)
            return
        val curtainAnim = requireView().findViewById<SimpleDraweeView>(R.id.gif_curtain)?.controller?.animatable
        if (isShow) {
            requireView().findViewById<SimpleDraweeView>(R.id.gif_curtain)?.visibility = View.VISIBLE
            curtainAnim?.start()
        } else {
            curtainAnim?.stop()
            requireView().findViewById<SimpleDraweeView>(R.id.gif_curtain)?.visibility = View.INVISIBLE
        }
    }

    override fun getDevice(): DeviceEntity {
        return mDevice
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkOpenHabAvailable()
        initParamForMQTT()

        // Created before any command can be sent, because handleCommand1 and handleCommand2 set
        // the command type on it.
        mCurtainLayerService = CurtainTwoLayerService()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_curtain_two_layer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Button listeners and the adapters are set up before initDeviceData, because restoring
        // saved state calls updateValue1 and updateValue2, which write into these views; the topic
        // subscription starts last, inside initDeviceData.
        setMarginStatusBar(view, R.id.height_status_bar)


        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener(this)

        setupActionDevice()
        setupCurtain1()
        setupCurtain2()
        setupGif()
        setVisibleAnim(false)
        setupLayout()
        initDeviceData(view)
    }

    override fun onPause() {
        super.onPause()
        // Persists the current percentages when the screen is left, so initSaveState can restore
        // them next time.
        saveValue()
    }

    override fun onStop() {
        super.onStop()
        setVisibleAnim(false)
    }

    /**
     * On Dispatchers.Default, builds a Curtain2bSave from both percentages and the disconnect
     * flag, marks it active and hands it to saveAll under the device token; nothing is saved when
     * the token is null.
     */
    private fun saveValue() = launch {
        withContext(Dispatchers.Default) {
            val token = mDevice.deviceToken ?: return@withContext
            val save = Curtain2bSave(mProgressValueLeft1, mProgressValueLeft2)
            save.isActive = true
            save.isDisconnect = isCurtainDisconnect
            saveAll(token, save)
        }
    }

    private fun setupLayout() {
        // Only night mode changes the background; otherwise the layout's own background stays.
        if (isNightMode) {
            requireView().findViewById<ConstraintLayout>(R.id.cl_root)?.setBackgroundResource(R.drawable.ic_bg_curtain_hor_dark)
        }
    }


    private var mAdapter1: PercentOpenAdapter? = null
    private var mAdapter2: PercentOpenAdapter? = null
    private var mCurtainLayerService: ICommandCurtainTwoLayer? = null

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling both outstanding tasks means AsyncTask calls onCancelled instead of
        // onPostExecute, so no callback writes into a destroyed view.
        if (mShowDeviceStatusAsync != null) {
            mShowDeviceStatusAsync!!.cancel(true)
            mShowDeviceStatusAsync = null
        }
        if (mSendCmdSwAsync != null) {
            mSendCmdSwAsync!!.cancel(true)
            mSendCmdSwAsync = null
        }
    }

    override fun onClick(view: View?) {
        // Close sends "0", open sends "100" and stop sends the literal "STOP"; the first three
        // buttons control layer 1 and the "_2" buttons control layer 2.
        when (view?.id) {
            R.id.btn_back -> {
                backFragment(1)
            }
            R.id.img_edit -> {
                handleEditAction()
            }
            //Curtain 1
            R.id.btn_close_curtain -> {
                handleCommand1("0")
            }
            R.id.btn_stop_curtain -> {
                handleCommand1("STOP")
            }

            R.id.btn_open_curtain -> {
                handleCommand1("100")
            }

            //Curtain 2
            R.id.btn_close_curtain_2 -> {
                handleCommand2("0")
            }
            R.id.btn_stop_curtain_2 -> {
                handleCommand2("STOP")
            }
            R.id.btn_open_curtain_2 -> {
                handleCommand2("100")
            }
        }
    }

    protected override fun getDarkMode(): Boolean = false

    private fun initDeviceData(view: View) {
        //Get data from bundle
        val bundle: Bundle? = arguments
        if (bundle != null) {
            // When the argument is missing, the method returns before startTopic and mDevice stays
            // uninitialized.
            mDevice = bundle.getSerializable("device_data") as DeviceEntity?
                    ?: return

//            - Set Icon
            requireView().findViewById<SimpleDraweeView>(R.id.img_device)?.setImageURI(Uri.parse(mDevice.deviceType?.imageUrl?:""))
//            - Set Name
            setTitle(view, mDevice.deviceName)

//            - Set Status
            updateStateDevice(mDevice.isDisconnected, mDevice.isFirmUpdating)

            // setup switch1/2
            setupChannelLink(mDevice)

            //Restore saved state
            if (mDevice.deviceToken == null)
                // With no token there is no key for saved state, and this return also skips
                // startTopic, so the screen never subscribes.
                return

            initSaveState(mDevice.deviceToken!!)
        }

//        - Start topic
        startTopic()

    }

    private fun initSaveState(deviceToken: String) {
        // Reads the JSON text stored in mMapState under the token. A layer whose saved switch is
        // null becomes -1 and is left untouched, so only saved layers are redrawn.
        val curtainSaveStr = mMapState[deviceToken] as String?
        if (curtainSaveStr != null) {
            try {
                val curtainDeviceSave = mGson.fromJson<Curtain2bSave>(curtainSaveStr, Curtain2bSave::class.java)
                val progressLeftStr = curtainDeviceSave.switch1
                        ?: -1
                val progressRightStr = curtainDeviceSave.switch2
                        ?: -1

                if (progressLeftStr != -1) {
                    updateValue1(progressLeftStr)
                }
                if (progressRightStr != -1) {
                    updateValue2(progressRightStr)
                }
            } catch (ex: JSONException) {
                LogUtils.e(ex.message)
            }

        }
    }

    /**
     * Records and shows layer 1's percentage. A value of 0 shows the close label and the close
     * icon on the open button; any other value, for example 40, shows "40%" with the open label
     * and the open icon.
     */
    private fun updateValue1(percent: Int) {
        mProgressValueLeft1 = percent
        requireView().findViewById<TextView>(R.id.progress_left)?.text = "$percent%"
        if (percent == 0) {
            requireView().findViewById<TextView>(R.id.textView26)?.text = "${getString(R.string.close)}: "
            requireView().findViewById<ImageView>(R.id.btn_open_curtain)?.setImageResource(R.drawable.ic_close_curtain)
        } else {
            requireView().findViewById<TextView>(R.id.textView26)?.text = "${getString(R.string.open)}: "
            requireView().findViewById<ImageView>(R.id.btn_open_curtain)?.setImageResource(R.drawable.ic_open_curtain)
        }
    }

    /**
     * Does the same as updateValue1 for layer 2, using its own views.
     */
    private fun updateValue2(percent: Int) {
        mProgressValueLeft2 = percent
        requireView().findViewById<TextView>(R.id.progress_left_2)?.text = "$percent%"
        if (percent == 0) {
            requireView().findViewById<ImageView>(R.id.btn_open_curtain_2)?.setImageResource(R.drawable.ic_close_curtain)
            requireView().findViewById<TextView>(R.id.textView29)?.text = "${getString(R.string.close)}: "
        } else {
            requireView().findViewById<ImageView>(R.id.btn_open_curtain_2)?.setImageResource(R.drawable.ic_open_curtain)
            requireView().findViewById<TextView>(R.id.textView29)?.text = "${getString(R.string.open)}: "
        }
    }

    /**
     * The topic comes from PersistenceService and is not built per device, so
     * ShowDeviceStatusAsync filters messages by token.
     */
    private fun startTopic() {
        if (getDevice() == null) {
            return
        }
        val topicSwitch = PersistenceService.persistenceTopic
        setTopic(topicSwitch)
    }

    /**
     * Hold the item names of the layers' status channels, taken from the first switch1 and switch2
     * links, or "" when a link is absent.
     */
    private var mChannelLink1 = ""
    private var mChannelLink2 = ""

    private fun setupChannelLink(deviceEntity: DeviceEntity) {
        val itemChannelLink = deviceEntity.itemChannelLinkClass
        mChannelLink1 = itemChannelLink?.switch1?.getOrNull(0) ?: ""
        mChannelLink2 = deviceEntity.itemChannelLinkClass?.switch2?.getOrNull(0) ?: ""
    }

    private fun updateStateDevice(isDisconnect: Boolean, isFirmUpdating: Boolean) {
        // The schedule button is hidden when the device is disconnected, updating firmware, on a
        // demo account, or not controlled by an owner or admin. Both curtain panels are hidden
        // whenever the device is disconnected or updating.
        requireView().findViewById<AppCompatImageButton>(R.id.img_schedule)?.visibility = if (isDisconnect || isFirmUpdating || isDemoAccount || !isOwnerOrAdmin) View.GONE else View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.root_curtain)?.visibility = if (isDisconnect || isFirmUpdating) View.INVISIBLE else View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.root_curtain_2)?.visibility = if (isDisconnect || isFirmUpdating) View.INVISIBLE else View.VISIBLE

        // The firmware-update display takes precedence over the disconnected display.
        if (isFirmUpdating) {
            updateStateUpdateOTA(true)
        } else {
            updateStateDisconnected(isDisconnect, requireView().findViewById<SimpleDraweeView>(R.id.img_device))
        }
    }

    private fun setTopic(topicSwitch: String) {
        // Registers the topic with the response service before connecting, so messages on it reach
        // this screen.
        mMqttResponseService?.setupSubscribedTopic(topicSwitch)
        startMQTT(topicSwitch)
    }

    private fun startMQTT(vararg strsTopic: String) {
        if (isDestroyed)
            return

        val openHabURL = PreferencesUtiles.getSpString(context, "openhab_ip", "")
        // When no openhab_ip is stored or openHAB is unavailable, the subscription goes through
        // startMQTTSw instead.
        if (TextUtils.isEmpty(openHabURL) || !isOpenHabAvailable) {
            // when openhab is not available
            startMQTTSw(*strsTopic)
            return
        }
        // Subscribes directly if already connected; otherwise connects to the openHAB URL first,
        // passing the topics along.
        if (isMqttConnected) {
            subscribeTopic(*strsTopic)
        } else {
            // when openhab is available
            startConnectMQTT(openHabURL, false, *strsTopic)
        }
    }

    private fun setupCurtain1() {
        DeviceUtils.setPushDownAnim(requireView().findViewById<ImageView>(R.id.btn_close_curtain), this)
        DeviceUtils.setPushDownAnim(requireView().findViewById<ImageView>(R.id.btn_stop_curtain), this)
        DeviceUtils.setPushDownAnim(requireView().findViewById<ImageView>(R.id.btn_open_curtain), this)

        requireView().findViewById<ImageView>(R.id.btn_close_curtain)?.setColorFilter(resources.getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_ATOP)
        requireView().findViewById<ImageView>(R.id.btn_stop_curtain)?.setColorFilter(resources.getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_ATOP)
        requireView().findViewById<ImageView>(R.id.btn_open_curtain)?.setColorFilter(resources.getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_ATOP)

        // Builds a five-column grid with 15dp spacing whose items come from
        // R.array.curtain_percent.
        val layoutManager = GridLayoutManager(context, 5, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_open_1)?.layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.list_open_1)?.setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.list_open_1)?.addItemDecoration(GridSpacingItemDecoration(5, AppUtils.dpToPx(15f, context), false))
        mAdapter1 = PercentOpenAdapter()
        requireView().findViewById<RecyclerView>(R.id.list_open_1)?.adapter = mAdapter1
        mAdapter1?.setItemClickListener(object : PercentOpenAdapter.ItemClickListener {
            override fun onItemClick(position: Int) {
                // Sends the tapped item's value as a layer 1 command; an item 30 becomes
                // handleCommand1("30").
                val percent = mAdapter1?.getItem(position)?.toString()
                //Set current value
                if (percent != null) {
                    handleCommand1(percent)
                }
            }
        })

        val percents = resources.getIntArray(R.array.curtain_percent).toMutableList()
        mAdapter1?.addDatas(percents)


    }

    /**
     * Mirrors setupCurtain1 for the layer 2 buttons and list_open_2, so that list's taps send
     * handleCommand2.
     */
    private fun setupCurtain2() {
        DeviceUtils.setPushDownAnim(requireView().findViewById<ImageView>(R.id.btn_close_curtain_2), this)
        DeviceUtils.setPushDownAnim(requireView().findViewById<ImageView>(R.id.btn_stop_curtain_2), this)
        DeviceUtils.setPushDownAnim(requireView().findViewById<ImageView>(R.id.btn_open_curtain_2), this)

        requireView().findViewById<ImageView>(R.id.btn_close_curtain_2)?.setColorFilter(resources.getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_ATOP)
        requireView().findViewById<ImageView>(R.id.btn_stop_curtain_2)?.setColorFilter(resources.getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_ATOP)
        requireView().findViewById<ImageView>(R.id.btn_open_curtain_2)?.setColorFilter(resources.getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_ATOP)

        val layoutManager = GridLayoutManager(context, 5, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_open_2)?.layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.list_open_2)?.setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.list_open_2)?.addItemDecoration(GridSpacingItemDecoration(5, AppUtils.dpToPx(15f, context), false))
        mAdapter2 = PercentOpenAdapter()
        requireView().findViewById<RecyclerView>(R.id.list_open_2)?.adapter = mAdapter2
        mAdapter2?.setItemClickListener(object : PercentOpenAdapter.ItemClickListener {
            override fun onItemClick(position: Int) {
                val percent = mAdapter2?.getItem(position)?.toString()
                //Set current value
                if (percent != null) {
                    handleCommand2(percent)
                }
            }
        })

        val percents = resources.getIntArray(R.array.curtain_percent).toMutableList()
        mAdapter2?.addDatas(percents)

    }

    private fun handleCommand1(percent: String) {
        try {
            // Uses the first command1 channel, or "" when there is none, and sets the command type
            // "command1" on the service before sending, so the fallback call through
            // doSendCmdViaApi sees it. A NullPointerException is only logged.
            val channelName: String = getDevice()?.itemChannelLinkClass?.command1?.getOrNull(0) ?: ""
            mCurtainLayerService?.setTypeCommand("command1")
            doSendCmd(channelName, percent)
        } catch (npe: NullPointerException) {
            LogUtils.d(npe.message)
        }

    }

    private fun handleCommand2(percent: String) {
        try {
            // Works the same way as handleCommand1, using the first command2 channel and the type
            // "command2".
            val channelName: String = getDevice()?.itemChannelLinkClass?.command2?.getOrNull(0) ?: ""
            mCurtainLayerService?.setTypeCommand("command2")
            doSendCmd(channelName, percent)
        } catch (npe: NullPointerException) {
            LogUtils.d(npe.message)
        }

    }

    private fun doSendCmd(channelName: String, percent: String) {
        // Does nothing once the fragment is no longer added.
        if (!isAdded) return
        // A demo account gets a simulated command on the persistence topic and no network call.
        if (isDemoAccount) {
            DemoDataUtils.instance.sendDemoCommand(PersistenceService.persistenceTopic, mDevice, channelName, percent)
        } else {
            val openHabURL = PreferencesUtiles.getSpString(context, "openhab_ip", "")
            // With no stored openhab_ip or an unavailable openHAB, the command goes straight to
            // the fallback path.
            if (TextUtils.isEmpty(openHabURL) || !openHabAvailable()) {
                doSendCmdSw(channelName, percent)
                return
            }
            val thingService = ApiUtils.getThingService(serverOpenHabIp)
            val call = thingService.sendCmd( channelName,  percent)
            // A successful REST call plays the GIF; an error or failure re-sends the same channel
            // and value once through doSendCmdSw.
            ApiCallListener.callApi(activity, call, "SendCmd", object : ApiResponseListener<Void> {
                override fun success(strApiName: String, response: Void?) {
                    startTimeoutGif()
                }

                override fun error(strApiName: String, error: String) {
                    doSendCmdSw(channelName, percent)
                }

                override fun failure(strApiName: String, message: String) {
                    doSendCmdSw(channelName, percent)
                }
            })
        }
    }

    fun startTimeoutGif() {
        setVisibleAnim(true)
        // Shows the animation for 3000 ms as feedback. The hide is posted through mHandler, so if
        // mHandler is null the animation stays visible until onStop hides it.
        mHandler?.postDelayed({ setVisibleAnim(false) }, 3000)
    }

    private fun doSendCmdSw(channelName: String, percent: String) {
        // Starts a new task and replaces the stored reference without cancelling the previous one,
        // so onDestroy can cancel only the newest.
        mSendCmdSwAsync = SendCommandSwAsync(channelName, percent, getDevice()!!)
        mSendCmdSwAsync!!.execute()
    }

    /**
     * Sends the command through the layer service's doSendCmdViaApi on the background thread, with
     * a null final argument. It then posts startTimeoutGif to the UI thread while an activity is
     * attached; no result from the call is checked first.
     */
    inner class SendCommandSwAsync(val channelName: String, val command: String, val deviceEntity: DeviceEntity) : AsyncTask<Void, Void, Void>() {

        override fun doInBackground(vararg params: Void): Void? {
            mCurtainLayerService?.doSendCmdViaApi(activity, channelName, command, deviceEntity, null)
            if (activity != null) {
                activity!!.runOnUiThread {
                    run {
                        startTimeoutGif()
                    }
                }
            }
            return null
        }
    }

    /**
     * Holds the latest status task; each incoming message replaces it, and onDestroy cancels only
     * this one.
     */
    private var mShowDeviceStatusAsync: ShowDeviceStatusAsync? = null
    private var isCurtainActive = true
    /**
     * Updated by "refresh" and "RegisterDevice" messages and persisted by saveValue.
     */
    private var isCurtainDisconnect = false
    private var isFirstUpdated = false

    /**
     * For a message whose thing_token matches this device, copies the real status, sub-status and
     * sub-value from the refresh service onto the device entity; it does not redraw any views.
     */
    override fun onDisplayValueRefreshSW(info : MqttMsgInfo?) {
        if (!isAdded || getDevice() == null) return
        if (getDevice()?.deviceToken != null && mRefreshService != null && info != null && getDevice()?.deviceToken.equals(info.thing_token)) {
            val envInfo = mRefreshService?.getEnvState(info)
            if (envInfo != null) {
                getDevice()?.statusRealFromMQTT = envInfo.statusRealFromMQTT
                getDevice()?.subStatus = envInfo.subStatusForTypeOther
                getDevice()?.subValue = envInfo.subValueForTypeRefreshAll
            }
        }
    }

    /**
     * Starts a new ShowDeviceStatusAsync for each message. A null info fails at the !! and is only
     * logged, as is an uninitialized mDevice.
     */
    override fun onDeviceOtherDisplayValue(info : MqttMsgInfo?) {
        try {
            mShowDeviceStatusAsync = ShowDeviceStatusAsync(this, info!!)
            mShowDeviceStatusAsync!!.execute(mDevice)
        } catch (e: Exception) {
            LogUtils.e(e.message)
        }

    }


}
