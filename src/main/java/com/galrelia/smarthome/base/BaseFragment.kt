/*
 * Ties each screen fragment's lifecycle to MQTT device messaging, device state refresh over REST,
 * progress and result dialogs, and quick-action popups. onCreate builds the Gson and Handler that
 * most methods need, onStart registers the fragment on EventBus, and onDetach and onDestroy tear
 * it down. Incoming MQTT payloads arrive as MsgMqttData events and are routed by topic and content
 * to the MqttResponseService that initParamForMQTT creates. Device update and delete calls park a
 * placeholder in mTempDevice. A matching acknowledgement, or the dialog timeout, later finishes
 * that flow and clears it.
 */
package com.galrelia.smarthome.base

import android.Manifest
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.adddevice.MqttConfigService
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.api.ThingService
import com.galrelia.smarthome.service.common.OpenhabConnectService
import com.galrelia.smarthome.service.common.jwt.Role
import com.galrelia.smarthome.service.database.DeleteTableService
import com.galrelia.smarthome.service.device.service.IOpenhabConnection
import com.galrelia.smarthome.service.event.device.MsgAddDevice
import com.galrelia.smarthome.service.event.device.MsgDeleteDevice
import com.galrelia.smarthome.service.event.device.MsgUpdateDeviceName
import com.galrelia.smarthome.service.event.device.MsgUpdateDeviceSuccess
import com.galrelia.smarthome.service.event.mode.MsgDeleteMode
import com.galrelia.smarthome.service.event.mqtt.MsgDeviceAck
import com.galrelia.smarthome.service.event.mqtt.MsgGetIp
import com.galrelia.smarthome.service.event.mqtt.MsgMqttData
import com.galrelia.smarthome.service.event.mqtt.MsgMqttErrorConnect
import com.galrelia.smarthome.service.event.network.NetworkDiscovery
import com.galrelia.smarthome.service.event.scene.MsgExecSceneResult
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.area.AreaEntity
import com.galrelia.smarthome.service.model.automation.AutomationMqttSync
import com.galrelia.smarthome.service.model.automation.RuleModel
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.status.CheckDeviceStatusResponse
import com.galrelia.smarthome.service.model.device.type.IconDeviceType
import com.galrelia.smarthome.service.model.mode.ModeDeleteResponse
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo
import com.galrelia.smarthome.service.model.others.MqttConfigModel
import com.galrelia.smarthome.service.model.thing.openhab.SensorInfo
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgRefreshInfo
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgRemoveInfo
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttNoGwInfo
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttRefreshServer
import com.galrelia.smarthome.service.mqtt.MapStateService
import com.galrelia.smarthome.service.mqtt.MqttResponseImpl
import com.galrelia.smarthome.service.mqtt.MqttValueListener
import com.galrelia.smarthome.service.mqtt.TrancodeEnvironmentSensor
import com.galrelia.smarthome.service.mqtt.service.MqttResponseService
import com.galrelia.smarthome.service.mqtt.work.MqttStatusService
import com.galrelia.smarthome.service.nsd.GetIpSender
import com.galrelia.smarthome.service.nsd.NsdDiscoveryListener
import com.galrelia.smarthome.service.vm.AreaViewModel
import com.galrelia.smarthome.service.vm.ModeAreaViewModel
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.dashboard.BackPressImpl
import com.galrelia.smarthome.ui.dashboard.DashboardActivity
import com.galrelia.smarthome.ui.dashboard.DashboardFragment
import com.galrelia.smarthome.ui.dashboard.OnBackPressListener
import com.galrelia.smarthome.ui.device.DeviceFragment
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.LedInsAndVibrationFragment
import com.galrelia.smarthome.ui.device.addble.BleVersion3Activity
import com.galrelia.smarthome.ui.device.camera.event.PopBackFragment
import com.galrelia.smarthome.ui.device.info.DeviceInfoFragment
import com.galrelia.smarthome.ui.device.lamp.DimmerFragment
import com.galrelia.smarthome.ui.device.lamp.LampFragment
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.ui.dialog.ProcessDialog
import com.galrelia.smarthome.ui.home.AddHomeFragment
import com.galrelia.smarthome.ui.mode.EditModeFragment
import com.galrelia.smarthome.ui.notification.NotificationActivity
import com.galrelia.smarthome.ui.room.RoomFragment
import com.galrelia.smarthome.ui.setting.invitation.InvitePeopleFragment
import com.galrelia.smarthome.ui.usermanual.UserManualByImageBottomSheetDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.AppUtilsKotlin
import com.galrelia.smarthome.utils.CustomToast
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LocaleLanguage
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.UserPreferencesUtils
import com.galrelia.smarthome.utils.getAppContext
import com.galrelia.smarthome.utils.searching.TranscodeCheckingSynchonized
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh
import com.galrelia.smarthome.utils.view.setSafeOnClickListener

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.HashMap

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.piruin.quickaction.ActionItem
import me.piruin.quickaction.QuickAction

import net.quavidex.mqttservice.MQTTServiceCommand

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONTokener

import retrofit2.Call

import timber.log.Timber

/**
 * The MQTT value callbacks are implemented with empty bodies, so subclasses override only what
 * they display. As a CoroutineScope on Dispatchers.Main plus job, every launch in this class
 * starts on the main thread. All of those coroutines are cancelled together when onDestroy cancels
 * the scope.
 */
abstract class BaseFragment : Fragment(), MqttValueListener, SwipeRefreshLayout.OnRefreshListener, OnBackPressListener,
    CoroutineScope {

    /**
     * Built on first use by mqttConfigModelFactory. startConnectMQTT records its server, topics
     * and SSL flag here. restartTopic, restartTopicAfterChangeNetwork and getAllStateSw read the
     * topics back, so they reconnect with whatever was last subscribed.
     */
    val mMqttConfig: MqttConfigModel by lazy(mqttConfigModelFactory)

    /**
     * The JVM name is changed because the property's default accessors would clash with the
     * explicit getLastClickTime and setLastClickTime functions declared further down; the other
     * JvmName annotations here do the same for their own function twins.
     */
    @get:JvmName("lastClickTimeValue")
    @set:JvmName("lastClickTimeValue")
    var lastClickTime = 0L
    private val TAG = "BaseFragment"
    /**
     * Read from the isTablet boolean resource in onCreate.
     */
    private var isTablet: Boolean = false
    private var isSubscribeTopic = false
    /**
     * Holds the pending progress-timeout runnable. startTimeoutProgress replaces it, and
     * removeAllDialog, dismissDialogNCancelCallback and onDetach drop its callbacks so a closed
     * dialog cannot time out later.
     */
    private var mHandlerProgress: Handler? = null
    /**
     * The success dialog shown by showDialogUpdateSuccess; kept so onDestroy can dismiss it.
     */
    private var dialog: AcceptDialog? = null
    /**
     * Home area delivered by AreaViewModel.getArea in onViewCreated. getUpdateAreaAndDeviceType
     * falls back to it for devices whose area token matches no room.
     */
    private var mAreaHome: AreaEntity? = null

    /**
     * A SupervisorJob, so a failing child coroutine does not cancel its siblings. onDestroy
     * cancels the whole job, after which new launches are cancelled at once.
     */
    var job: CompletableJob = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Created in onCreate and nulled in releaseReference. dismissProcessDialogDelay and
     * restartTopicAfterChangeNetwork post through it and silently do nothing while it is null.
     */
    var mHandler: Handler? = null
        protected set

    /**
     * Seeded in onCreate from AppUtils.isConnectedToNetwork and updated by each NetworkDiscovery
     * event. getRefreshStateByDeviceToken returns early while it is false.
     */
    @get:JvmName("connectedInternet")
    var isConnectedInternet = true
        protected set
    /**
     * Assigned in onCreate. Any use before then throws UninitializedPropertyAccessException,
     * including through onMessageEvent or startThreadGetIp.
     */
    @get:JvmName("mGsonValue")
    @set:JvmName("mGsonValue")
    lateinit var mGson: Gson
        protected set
    /**
     * Devices of the current home, pushed by the DeviceViewModel observer in onViewCreated.
     * callRefreshDeviceState and getRefreshStateByDeviceToken read it to know which device states
     * to fetch.
     */
    internal var mListSyncDevices: List<DeviceEntity>? = null
    /**
     * Set true once the openhab refresh call succeeds. While it stays true, getAllState returns
     * without sending another refresh.
     */
    internal var mSendRefreshSuccess = false
    /**
     * The first RefreshAllResult payload sets this, and later ones are ignored until a subclass
     * calls setRefreshAll(false).
     */
    private var isRefreshAll = false
    /**
     * Collects Rx subscriptions handed to addComposite; onDestroy disposes them all at once.
     */
    private val mCompositeDisposable: CompositeDisposable? by lazy {
        CompositeDisposable()
    }
    /**
     * SystemClock.elapsedRealtime of the last getAllStateSw run, so it is unaffected by wall-clock
     * changes.
     */
    protected var lastRefresh: Long = 0
    /**
     * Initial value is copied from OpenhabConnectService when the fragment is constructed.
     * checkOpenHabAvailable keeps it current afterwards.
     */
    internal var isOpenHabAvailable = OpenhabConnectService.getInstance().isConnectOpen
    private var isConnectedOpenHab = false
    /**
     * The single IP-discovery thread. startThreadGetIp, releaseThread and onDetach interrupt it
     * and null it out.
     */
    internal var mGetIpThread: Thread? = null
    private var isDiscovering = false

    /**
     * mark fragment is destroyed or not to avoid memory leak
     */
    @get:JvmName("destroyed")
    var isDestroyed = false
        protected set

    /**
     * manage mqtt status service
     */
    @get:JvmName("mMqttResponseServiceValue")
    var mMqttResponseService: MqttResponseService? = null
        protected set

    /**
     * The one progress dialog on screen. Both showProcessDialog variants dismiss any showing
     * instance before building a new one.
     */
    var progressDialog: ProcessDialog? = null
        protected set
    /**
     * Popup menus for home, device, scene and automation items. removeQuickAction dismisses each
     * one and releases it.
     */
    private var mQuickActionHome: QuickAction? = null
    private var mQuickActionDevice: QuickAction? = null
    private var mQuickActionScene: QuickAction? = null
    private var mQuickActionAuto: QuickAction? = null
    /**
     * Swipe layout registered by setupSwipeRefresh. showError and showSuccessAction stop its
     * spinner.
     */
    private var mSwipeRefreshLayout: CustomSwipeToRefresh? = null
    private var mMQTTConnectionFailed: MQTTConnectionFailed? = null
    /**
     * Items the open quick-action popup acts on. They are stored by the set*Hold methods and
     * cleared when the popup is dismissed.
     */
    private var mHome: AreaEntity? = null
    private var mScene: ModeHomeInfo? = null
    private var mAutoModel: RuleModel? = null
    private var mViewHold: View? = null
    /**
     * Placeholder for the pending update or delete. Its status chooses which success dialog
     * handleMqttDeviceAck shows, and it must be non-null for an ack to be handled at all.
     */
    private var mTempDevice: DeviceEntity? = null
    /**
     * Flags read by showProcessDialog when it builds the dialog layout. They stay as set until one
     * of the init methods changes them.
     */
    private var mShowOnlyProgressBar: Boolean = false
    private var mShowCancelBtn: Boolean = false
    /**
     * Once initProcessZigbee sets this, every later showProcessDialog on this instance builds the
     * titled layout with a cancel button, because no other method in the class clears it.
     */
    private var isZigbeeProcess: Boolean = false
    private var mTitle = ""
    private var mMsgProgress = ""
    private var mCancelText = ""

    /**
     * Marked volatile because it is written and read across threads: by EventBus posting threads,
     * main-thread coroutines and the Dispatchers.Default wait loop in callUpdateDeviceSuccess.
     * onMessageEvent passes an ack on only while this code is non-empty or the checker already
     * holds a server code.
     */
    @Volatile
    internal var mTransCode: String = ""

    /**
     * Code of the last ack forwarded by onMessageEvent; cleared with mTransCode.
     */
    @Volatile
    internal var mTempTransCode: String = ""
    /**
     * Text of the last MQTT payload, decoded as UTF-8.
     */
    private var mData: String = ""
    var mGatewayStatus = true

    /**
     * View models are scoped to this fragment through ViewModelProvider(this), so each subclass
     * instance gets its own.
     */
    private val mDeviceViewModel: DeviceViewModel? by lazy { ViewModelProvider(this)[DeviceViewModel::class.java] }

    private val mAreaViewModel: AreaViewModel? by lazy { ViewModelProvider(this)[AreaViewModel::class.java] }

    private val mModeViewModel: ModeAreaViewModel? by lazy { ViewModelProvider(this)[ModeAreaViewModel::class.java] }

    /**
     * Rooms of the current home, pushed by the AreaViewModel observer; used by subclasses as the
     * room list for getUpdateAreaAndDeviceType.
     */
    @get:JvmName("listAreaRoomsValue")
    var listAreaRooms: List<AreaEntity> = ArrayList()
        protected set

    /**
     * Used as the log tag in onViewCreated; subclasses override it to tell their logs apart.
     */
    open fun getName(): String {
        return BaseFragment::class.java.simpleName
    }

    /**
     * Only one listener is kept; a second call replaces the first.
     */
    protected fun setNetworkChangeListener(listener: NetworkChangeListener) {
        this.mNetWorkConnectionChange = listener
    }

    /**
     * Does nothing unless the host is DashboardActivity.
     */
    open fun comebackHome() {
        if (activity is DashboardActivity) {
            (activity as DashboardActivity).comebackHome()
        }
    }

    /**
     * Gateway value read once in onCreate. handleDataMqtt uses only whether it is empty to pick
     * the payload model for sensor messages.
     */
    private var mGatewayId: String? = ""

    /**
     * Listener of network changes
     */
    private var mNetWorkConnectionChange: NetworkChangeListener? = null

    /**
     * Fills the {gatewayId} placeholder with the stored gateway value. For example, gateway gw1
     * yields a topic ending in /gw1/commandGroupExecResult.
     */
    protected fun getExecuteSceneTopic(): String {
        val gwId = AppTokenManager.getInstance().getGatewayPw(context)
        return TOPIC_EXECUTE_SCENE.replace("{gatewayId}", gwId)
    }

    /**
     * Re-applies the saved language to the resources before the view is inflated, so strings load
     * in that language. An empty preference leaves the system locale in place.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        val language = PreferencesUtiles.getSpString(context, "language", "")
        if (language.isNotEmpty()) {
            PreferencesUtiles.setSpString(context, "language", language)
            LocaleLanguage.setLocale(language, resources)
        }
    }

    /**
     * Bounds must be set by hand because setCompoundDrawables, unlike its WithIntrinsicBounds
     * variant, draws nothing for drawables that have no bounds.
     */
    @JvmOverloads
    protected fun addLeftRightDrawable(
        editText: EditText, @DrawableRes searchIcon: Int = R.drawable.ic_search_std, @DrawableRes clearIcon: Int =
            R.drawable.ic_clear_search
    ) {
        val search = ContextCompat.getDrawable(requireContext(), searchIcon)
        val clear = ContextCompat.getDrawable(requireContext(), clearIcon)
        search?.setBounds(0, 0, search.intrinsicWidth, search.intrinsicHeight)
        clear?.setBounds(0, 0, clear.intrinsicWidth, clear.intrinsicHeight)
        editText.setCompoundDrawables(search, null, clear, null)
    }

    /**
     * Only one IP-discovery thread is kept: any previous one is interrupted first, and both
     * callbacks release the thread only while it is still their own.
     */
    protected open fun startThreadGetIp() {
        //startBroadCast
        val ip: MsgGetIp
        var data = ""
        // The local IP is wrapped in a MsgGetIp and serialized to JSON for GetIpSender to send.
        val mIpAddress = AppUtils.getLocalIpAddress()
        ip = MsgGetIp(1, mIpAddress, "getip")
        // Interrupting the previous thread keeps a single discovery running.
        if (mGetIpThread != null) {
            mGetIpThread!!.interrupt()
            mGetIpThread = null
        }
        //Convert to jsonString
        data = mGson.toJson(ip)
        // Captured by the callbacks, and assigned after the runnable is built but before start.
        // Each callback can then tell whether mGetIpThread is still its own thread, so a stale
        // thread never releases a newer one.
        var ownThread: Thread? = null
        val getIpRunnable: Runnable = GetIpSender(context, "SendIp", data, object : NsdDiscoveryListener {
            override fun onDiscoveryResolveSuccess() {
                // A resolved address is verified by OpenhabConnectService. A failure marks the
                // local server unavailable.
                OpenhabConnectService.getInstance().checkOpenHabAvailable(context)
                isDiscovering = false
                if (mGetIpThread === ownThread) releaseThread()
            }

            override fun onDiscoveryFail() {
                OpenhabConnectService.getInstance().setOpenHabAvailable(false)
                isDiscovering = false
                if (mGetIpThread === ownThread) releaseThread()
            }
        })
        mGetIpThread = Thread(getIpRunnable)
        ownThread = mGetIpThread
        mGetIpThread!!.start()
    }

    /**
     * Interrupts and forgets the current discovery thread; does nothing when none is running.
     */
    private fun releaseThread() {
        if (mGetIpThread != null) {
            mGetIpThread!!.interrupt()
            mGetIpThread = null
        }
    }

    /**
     * Asks the host DashboardActivity when that is the host, and otherwise falls back to its
     * static connection flag.
     */
    @get:JvmName("mqttConnected")
    protected val isMqttConnected: Boolean
        get() = if (activity is DashboardActivity) {
            (activity as DashboardActivity?)?.isMqttConnected ?: false
        } else {
            DashboardActivity.isMqttDashBoardConnected
        }

    /**
     * Clears the refresh state of the dashboard's sync service. Under any other host this has no
     * effect.
     */
    protected fun setRefreshSyncState() {
        if (activity is DashboardActivity) {
            val dashboardActivity = activity as DashboardActivity?
            dashboardActivity?.mMqttSyncService?.setRefreshState(false)
        }
    }

    /**
     * Demo accounts never open MQTT (startConnectMQTT returns at once) and skip the gateway-online
     * check in onMessageEvent.
     */
    @get:JvmName("demoAccount")
    val isDemoAccount: Boolean
        get() = AppTokenManager.getInstance().isDemoAccount(context)

    /**
     * False when detached, because no context is available to read the home token.
     */
    val isOwner: Boolean
        get() {
            if (context == null) {
                return false
            } else {
                val hashtoken = AppTokenManager.getInstance().getHomeToken(context)
                return UserPreferencesUtils.isOwner(context!!, hashtoken)
            }
        }

    /**
     * Deploy and operator roles count as true for any home. Otherwise anyone who is not a member
     * of the current home token passes, so owners and admins do. A detached fragment gets false.
     */
    @get:JvmName("ownerOrAdmin")
    val isOwnerOrAdmin: Boolean
        get() {
            if (isDeploy || isOperator) {
                return true
            } else if (context == null) {
                return false
            } else {
                val homeToken = AppTokenManager.getInstance().getHomeToken(context)
                return !UserPreferencesUtils.isMember(context!!, homeToken)
            }
        }

    /**
     * Compares the stored account role with the Role enum name, and returns false without a
     * context. The sale and operator checks below work the same way.
     */
    protected val isDeploy: Boolean
        get() {
            if (context == null) return false
            return AppTokenManager.getInstance().getAccountRole(context) == Role.DEPLOY.name
        }

    protected val isSale: Boolean
        get() {
            if (context == null) return false
            return AppTokenManager.getInstance().getAccountRole(context) == Role.SALE.name
        }

    protected val isOperator: Boolean
        get() {
            if (context == null) return false
            return AppTokenManager.getInstance().getAccountRole(context) == Role.OPERATOR.name
        }

    /**
     * The sale role always counts as a member, whatever the home.
     */
    protected val isMember: Boolean
        get() {
            if (isSale) {
                return true
            } else if (context == null) {
                return false
            } else {
                val homeToken = AppTokenManager.getInstance().getHomeToken(context)
                return UserPreferencesUtils.isMember(context!!, homeToken)
            }
        }

    val isAdmin: Boolean
        get() {
            if (context == null) {
                return false
            } else {
                val homeToken = AppTokenManager.getInstance().getHomeToken(context)
                return UserPreferencesUtils.isAdmin(context!!, homeToken)
            }
        }

    /**
     * Stores the flag for subclasses; isSubscribeTopic() reads it back.
     */
    protected fun setSubscribeTopic(isSubscribeTopic: Boolean) {
        this.isSubscribeTopic = isSubscribeTopic
    }

    /**
     * [MsgMqttData] event to handle data via Mqtt from openhab Broker
     *
     * @param result only handle if topic from mqtt message is contains in list topic of Fragment
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    open fun onMessageEvent(result: MsgMqttData) {
        val topic: String?
        topic = result.topic
        if (mMqttResponseService == null) {
            Timber.w(TAG, "skip because of mMqttResponseService null")
            return
        }
        // While the gateway is reported offline, messages are dropped, except for demo accounts.
        if (!MqttStatusService.getStatus() && !isDemoAccount) {
            Timber.w(TAG, "skip because of isGwOnline is false")
            return
        }
        try {
            mData = String(result.payload, Charsets.UTF_8)
        } catch (e: Exception) {
            Timber.w(TAG, "skip because of can't extract text")
            return
        }
        // Empty topics are dropped here, after the payload has already been decoded into mData.
        if (topic == null || TextUtils.isEmpty(topic)) return
        if (mMqttResponseService?.isSubscribedTopic(topic) == true) handleDataMqtt(mData, topic)
        else {
            val gwId = AppTokenManager.getInstance().getGatewayPw(WeakReference(context).get()) ?: ""
            // Without a gateway value no ack topic can be built, so the message is ignored.
            if (gwId.isEmpty()) return
            // For gateway gw1 this gives a topic ending in /SMH/gw1/syncdeviceACK.
            val nameFormat = String.format(TOPIC_ACK_DEVICE, gwId)
            if (topic == nameFormat) {
                //handle mqtt result
                val msgDeviceAck = mGson.fromJson(mData, MsgDeviceAck::class.java)
                if (msgDeviceAck != null) {
                    // Environment-sensor config screens collect every ack code. Once
                    // TrancodeEnvironmentSensor reports that the server's code is among them, the
                    // wait ends: the checker is reset, dialogs close and success is posted for the
                    // placeholder device.
                    if (msgDeviceAck.trans_code.isNotEmpty() && isScreenConfigEnv() && gwId.isNotEmpty()) {
                        TrancodeEnvironmentSensor.getInstance().addTranCodeFromMQTTLocalToList(msgDeviceAck.trans_code)
                        if (TrancodeEnvironmentSensor.getInstance().isExistTrancodeServerInMQTTLocal) {
                            TrancodeEnvironmentSensor.getInstance().reset()
                            launch { removeAllDialog() }
                            EventBus.getDefault().post(MsgUpdateDeviceSuccess(mTempDevice))
                            return
                        }
                    }

                    // Other screens record the code in the shared checker, which
                    // handleMqttDeviceAck and callUpdateDeviceSuccess consult.
                    if (msgDeviceAck.trans_code.isNotEmpty()) {
                        TranscodeCheckingSynchonized.getInstance().addTranCodeFromMQTTLocalToList(msgDeviceAck.trans_code)
                    }

                    // The ack is acted on only while a request is pending or the checker has
                    // already matched the server's code; a stray ack is otherwise ignored.
                    launch {
                        if (mTransCode.isNotEmpty() || TranscodeCheckingSynchonized.getInstance().isExistTrancodeServerInMQTTLocal) {
                            mTempTransCode = msgDeviceAck.trans_code
                            handleMqttDeviceAck(msgDeviceAck)
                        }
                    }
                }
            }
        }
    }

    /**
     * Subclasses that configure environment sensors return true to use the
     * TrancodeEnvironmentSensor path in onMessageEvent.
     */
    open fun isScreenConfigEnv() = false

    /**
     * Parse data mqtt noti result of executing a scene
     * [MsgMqttData] event to handle data via Mqtt from openhab Broker
     */
    protected open fun handleExecuteSceneResult(data: String) {}

    /**
     * Parse data from mqtt and display it on dashboard
     *
     *
     * [MsgMqttData] event to handle data via Mqtt from openhab Broker
     */
    private fun handleDataMqtt(dataResult: String, topic: String = "") {
        try {
            // Result of executing a scene
            if (topic.contains(EXECUTE_SCENE_RESULT)) {
                handleExecuteSceneResult(dataResult)
                EventBus.getDefault().post(MsgExecSceneResult(true, dataResult))
                return
            }

            // For RefreshAll all state
            if (dataResult.contains("RefreshAllResult")) {
                if (isRefreshAll) return
                isRefreshAll = true
                LogUtils.d("On Refresh all state device")
                val refreshInfo = mGson.fromJson<MqttMsgRefreshInfo>(dataResult, MqttMsgRefreshInfo::class.java)
                if (mMqttResponseService != null) {
                    mMqttResponseService?.displayRefreshValue(refreshInfo)
                }
                return
            }

            // Sensor and sub device->
            if (dataResult.contains("at_ts") || dataResult.contains("entity_type") ||
                dataResult.trim().contains("\"eventType\":\"refresh\"")
            ) {
                // With no gateway, the looser MqttNoGwInfo model is converted to MqttMsgInfo. The
                // token prefers deviceThingUid and then thing_token; for example, an empty uid and
                // thing_token abc give abc. Every value is stringified.
                if (mGatewayId.isNullOrEmpty()) {
                    //Gw is not connect or not init
                    val refreshInfo = mGson.fromJson<MqttNoGwInfo>(dataResult, MqttNoGwInfo::class.java)
                    if (refreshInfo.valuesHash.isNullOrEmpty()) return
                    val infoSwRefresh = MqttMsgInfo()
                    infoSwRefresh.thing_token =
                        if (refreshInfo.deviceThingUid.isNullOrEmpty()) refreshInfo.thing_token ?: "" else refreshInfo.deviceThingUid
                    infoSwRefresh.type = refreshInfo.type
                    infoSwRefresh.valuesHash = HashMap()
                    for (item in refreshInfo.valuesHash!!.entries) {
                        infoSwRefresh.valuesHash[item.key] = item.value.toString()
                    }
                    val tokenCheck = infoSwRefresh.thing_token
                    // Messages about the gateway itself, or with no token, are not displayed.
                    if (tokenCheck.isNullOrEmpty() || tokenCheck == AppTokenManager.getInstance().getGatewayPw(context)) return
                    else if (mMqttResponseService != null) mMqttResponseService?.displayValue(infoSwRefresh)
                } else {
                    val infoSensor = mGson.fromJson<MqttMsgInfo>(dataResult, MqttMsgInfo::class.java)
                    //remove data of Gw itself
                    if (infoSensor.thing_token.isNullOrEmpty() || infoSensor.thing_token == AppTokenManager.getInstance()
                            .getGatewayPw(context)
                    ) return
                    if (mMqttResponseService != null) mMqttResponseService?.displayValue(infoSensor)
                }
                return
            }

            // Automation sync
            if (dataResult.contains(DATA_AUTO)) {
                val autoModel = mGson.fromJson<AutomationMqttSync>(
                    dataResult,
                    object : TypeToken<AutomationMqttSync>() {}.type
                )
                val list = autoModel?.data

                if (list.isNullOrEmpty() || mMqttResponseService == null) return
                mMqttResponseService?.displayAutomationValue(list[0])
                return
            }

            //handleMqtt remove device
            if (dataResult.trim().contains("\"type\":\"remove\"")) {
                if (mMqttResponseService != null) {
                    val infoSwRemove = mGson.fromJson<MqttMsgRemoveInfo>(dataResult, MqttMsgRemoveInfo::class.java)
                    mMqttResponseService?.onRemoveValueMqtt(infoSwRemove)
                }
                return
            }

            // JSONTokener reveals whether the payload is an array, which is how refresh-server
            // lists are told apart from a single sensor object.
            val tempObject = JSONTokener(dataResult).nextValue()
            if (tempObject is JSONArray) {
                val refreshServers = mutableListOf<MqttRefreshServer>()
                for (index in 0 until tempObject.length()) {
                    val mqttOAuthServer = mGson.fromJson(tempObject.getString(index), MqttRefreshServer::class.java)
                    // Inserting at index equals appending, since the indices grow from zero.
                    refreshServers.add(index, mqttOAuthServer)
                }
                mMqttResponseService?.disPlayRefreshServer(refreshServers)
                return
            }
            val infoSW = mGson.fromJson<SensorInfo>(dataResult, SensorInfo::class.java)
            //show data
            if (mMqttResponseService != null) mMqttResponseService?.displayValue(infoSW)
        } catch (e: JsonSyntaxException) {
            LogUtils.e("Mqtt data synntax error")
        }
    }

    /**
     * Drops the pending timeout as well as the dialog, so a timeout cannot fire after the dialog
     * is gone. The next startTimeoutProgress then creates a fresh handler.
     */
    fun removeAllDialog() {
        dismissProcessDialog()
        if (mHandlerProgress != null) mHandlerProgress!!.removeCallbacksAndMessages(null)
        mHandlerProgress = null
    }

    /**
     * Handle ack of a device update or delete
     */
    internal fun handleMqttDeviceAck(transCodeInfo: MsgDeviceAck) {
        val isNewTranCodeVerifyEnv = TranscodeCheckingSynchonized.getInstance().isExistTrancodeServerInMQTTLocal
        if ((!isNewTranCodeVerifyEnv) && mTransCode != transCodeInfo.trans_code || mTempDevice == null) return
        else if (TranscodeCheckingSynchonized.getInstance().isProcessing) return
        TranscodeCheckingSynchonized.getInstance().isProcessing = true
        mTransCode = ""
        mTempTransCode = ""
        LogUtils.d("transcode receive: ${transCodeInfo.trans_code}")

        // The placeholder's status picks the outcome: Update shows the rename success dialog, and
        // Delete removes the device by mTokenOfDeviceDelete from the local store before showing
        // the delete dialog.
        val deviceMode = mTempDevice?.status ?: ""
        if (deviceMode.isEmpty()) return
        if (deviceMode == DeviceUtils.DeviceState.Update.mode) {
            removeAllDialog()
            val msg = getString(R.string.update_device_success)
            showDialogUpdateSuccess(mTempDevice, msg, mTempDevice?.deviceName ?: "")
        } else if (deviceMode == DeviceUtils.DeviceState.Delete.mode) {
            removeAllDialog()
            mDeviceViewModel?.deleteDeviceByToken(mTokenOfDeviceDelete)
            val msg = getString(R.string.delete_device_successfully)
            showDialogDeleteSuccess(msg, mTempDevice)
        }
        // The checker is cleared and the placeholder dropped only after a recognised status has
        // been handled.
        TranscodeCheckingSynchonized.getInstance().clearAll()
        mTempDevice = null
    }

    /**
     * Token of the device being deleted; set by callApiDelete and read when the delete ack
     * arrives.
     */
    private var mTokenOfDeviceDelete: String = ""

    /**
     * Handle mqtt connect error
     * @param errorConnect result of the connection
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onMessageEvent(errorConnect: MsgMqttErrorConnect) {
        if (!errorConnect.isSuccess) {
            connectToSiteWhere()
        }
    }

    /**
     * Fills in the area and the device type of each device
     */
    @Suppress("IMPLICIT_CAST_TO_ANY")
    @JvmOverloads
    fun getUpdateAreaAndDeviceType(
        deviceEntities: List<DeviceEntity>, areaRoomEntities: List<AreaEntity>?, deviceTypes: List<IconDeviceType>,
        currentHomeToken: String? = null
    ): List<DeviceEntity> {
        val mAccessToken = AppTokenManager.getInstance().getHomeToken(context)
        for (device in deviceEntities) {
            try {
                val area = areaRoomEntities?.firstOrNull { device.areaToken == it.token }
                area?.let { device.area = it } ?: run {
                    if (TextUtils.isEmpty(currentHomeToken) || mAccessToken == currentHomeToken) device.area = mAreaHome
                }
                val deviceType = deviceTypes.firstOrNull { device.deviceTypeToken == it.deviceTypeToken }
                deviceType?.let { device.deviceType = it }
            } catch (e: NullPointerException) { // Null property will throw a NullPointerException
            }
        }
        return deviceEntities
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(networkEvent: NetworkDiscovery?) {
        if (networkEvent == null) return
        LogUtils.e("NetworkDiscovery " + networkEvent.isConnectNet)
        this.isConnectedInternet = networkEvent.isConnectNet
        if (isConnectedInternet) {
            if (mNetWorkConnectionChange != null) mNetWorkConnectionChange?.handleWifiConnected()
            if (this.isConnectedOpenHab == networkEvent.isConnectedOpenhab) {
                return
            }
        } else {
            if (mNetWorkConnectionChange != null) mNetWorkConnectionChange?.handleWifiNotConnected()
        }
    }

    /**
     * Passed to the host's setSystemBarTheme in onActivityCreated on API 23 and later.
     */
    protected abstract fun getDarkMode(): Boolean

    /**
     * Always false as written; the isNightMode() function returns the same value.
     */
    @get:JvmName("nightMode")
    protected val isNightMode: Boolean
        get() = false

    protected fun isNightMode() = isNightMode

    // Function forms of the properties above, which Kotlin and Java callers use too
    protected fun isMqttConnected() = isMqttConnected
    fun isDemoAccount() = isDemoAccount
    fun isOwnerOrAdmin() = isOwnerOrAdmin
    protected fun getSizeScreen() = sizeScreen
    fun getSwipeLayout() = swipeLayout
    fun isConnectedInternet() = isConnectedInternet
    fun getListAreaRooms() = listAreaRooms
    fun isDestroyed() = isDestroyed
    protected fun getServerOpenHabIp() = serverOpenHabIp
    fun getMGson() = mGson
    protected fun setMGson(gson: Gson) {
        mGson = gson
    }
    fun getMMqttResponseService() = mMqttResponseService
    fun getLastClickTime() = lastClickTime
    fun setLastClickTime(time: Long) {
        lastClickTime = time
    }

    /**
     * Init params to handle Mqtt data
     */
    protected fun initParamForMQTT() {
        if (activity == null) return
        val fragmentTemp = WeakReference(this).get() ?: return
        mMqttResponseService = MqttResponseImpl(this, fragmentTemp)
    }

    /**
     * Called from the dialog timeout only for LampFragment and DimmerFragment, and only when a
     * timeout message was given.
     */
    protected open fun handleWhenTimeoutControl() {}

    protected fun isOpenHabAvailable(): Boolean {
        return isOpenHabAvailable
    }

    fun setOpenHabAvailable(isOpenHabAvailable: Boolean) {
        this.isOpenHabAvailable = isOpenHabAvailable
    }

    /**
     * EventBus throws on a second registration of the same subscriber, hence the isRegistered
     * check. Unregistering happens in onDetach rather than onStop, so events keep arriving while
     * the fragment is stopped.
     */
    override fun onStart() {
        super.onStart()
        try {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Same steps as restartTopic, but run on Dispatchers.Default and skipped once isValidFragment
     * is false.
     */
    private fun restartTopicIfNeeded() = launch {
        withContext(Dispatchers.Default) {
            if (!isValidFragment()) return@withContext
            val configService = MqttConfigService.getInstance()
            val config = configService.config
            val gw = config.server
            val mustUseOpenhabUrl = config.isSSl
            val topics = mMqttConfig.topics
            if (TextUtils.isEmpty(gw) || topics.isEmpty()) return@withContext
            startConnectMQTT(gw, mustUseOpenhabUrl, *topics)
        }
    }

    /**
     * Connect lại MQTT khi cho phép
     */
    fun restartTopic() {
        val configService = MqttConfigService.getInstance()
        val config = configService.config
        val gw = config.server
        val mustUseOpenhabUrl = config.isSSl

        //get list topic of subscribe
        val topics = mMqttConfig.topics

        if (TextUtils.isEmpty(gw) || topics.isEmpty()) return
        startConnectMQTT(gw, mustUseOpenhabUrl, *topics)
    }

    /**
     * Restart connect MQTT when network change
     *
     * @param isOpenhabConnected from openhabIp check from phone
     */
    fun restartTopicAfterChangeNetwork(isOpenhabConnected: Boolean) {
        //disconnect old broker
        LogUtils.d("Disconnect MQTT from Dashboard")
        MQTTServiceCommand.disconnect(activity)
        stopDeviceMqttService()
        mHandler?.postDelayed(object : Runnable {
            override fun run() {
                val topics = mMqttConfig.topics
                if (topics == null || topics.isEmpty()) return
                if (!isOpenhabConnected) {
                    startMQTTSw(* topics)
                    return
                }
                //check openhab
                val openHabIp = PreferencesUtiles
                    .getSpString(context, "openhab_ip", "")
                if (TextUtils.isEmpty(openHabIp) || topics.isEmpty()) return
                startConnectMQTT(openHabIp, false, *topics)
            }
        }, 2000)
    }

    /**
     * @param server  Mqtt server
     * @param subsTopic list Topic subscribe
     */
    @JvmOverloads
    protected fun startConnectMQTT(server: String, mustUseOpenhabUrl: Boolean = true, vararg subsTopic: String) {
        if (subsTopic.isEmpty() || !isAdded || isDemoAccount) return
        Log.i(
            "BaseFragment", javaClass.simpleName
                    + " startConnectMQTT - " + subsTopic.joinToString()
        )
        val openHabConnected = OpenhabConnectService.getInstance().isConnectOpen
        val openHabIp = PreferencesUtiles.getSpString(context, "openhab_ip", "")
        val mGwPw = AppTokenManager.getInstance().getGatewayPw(context) ?: ""
        val mAccount = context?.let { AppUtilsKotlin.getAccountMqttServer(mGson, it) }
        val topicAckDevice: String = String.format(TOPIC_ACK_DEVICE, mGwPw)
        val isMQTTSiteWhere = !subsTopic.contains(topicAckDevice)

        val userName = mAccount?.mqttU ?: ""
        val pw = mAccount?.mqttP ?: ""
        // The local broker address on port 8883 is offered only when both the openhab IP and the
        // gateway value are known; otherwise null is passed.
        val certifyUrl: String? = if (openHabIp.isNotEmpty() && mGwPw.isNotEmpty()) "ssl://$openHabIp:8883" else null
        MQTTServiceCommand.setMqttConfig(
            activity, "ssl://" + SITEWHERE_MQTT + ":32123", userName, pw, certifyUrl,
            AppTokenManager.getInstance().getOpenHabUser(context),
            AppTokenManager.getInstance()
                .getOpenHabPw(context)
        )
        // Empty topic strings are filtered out before subscribing, but mMqttConfig keeps the
        // unfiltered array.
        if (!isMQTTSiteWhere || mGwPw.isEmpty()) MQTTServiceCommand.connectAndSubscribe(
            activity, mustUseOpenhabUrl, *subsTopic.filter { s -> s.isNotEmpty() }
                .toTypedArray()
        )
        else {
            MQTTServiceCommand.connectAndSubscribe(
                activity,
                mustUseOpenhabUrl,
                *subsTopic.filter { s -> s.isNotEmpty() }.toTypedArray(),
                topicAckDevice
            )
        }
        val configService = MqttConfigService.getInstance()
        configService.config = mMqttConfig
        mMqttConfig.server = server
        mMqttConfig.topics = arrayOf(*subsTopic)
        mMqttConfig.isSSl = mustUseOpenhabUrl
        // Recovery after connecting: a known gateway with no stored IP starts IP discovery, while
        // a stored IP that OpenhabConnectService reports unreachable is pinged again.
        if (mGwPw.isNotEmpty() && openHabIp.isEmpty()) {
            LogUtils.e("startConnectMQTT: Something when wrong with GatewayID is $mGwPw but IP openhab is null or empty. Try scan IP !")
            startThreadGetIp()
        } else if (!openHabConnected && (openHabIp.isNotEmpty() && mGwPw.isNotEmpty())) {
            LogUtils.e("startConnectMQTT: Something when wrong with GatewayID is $mGwPw and IP openhab is $openHabIp but connection between Mobile and openhab is false. Try ping openhab !")
            OpenhabConnectService.getInstance().checkOpenHabAvailable(context)
        }
    }

    /**
     * Replaces the stored topics and subscribes the non-empty ones on the existing connection. An
     * empty call changes nothing.
     */
    protected fun subscribeTopic(vararg topics: String) {
        if (topics.isEmpty()) return
        mMqttConfig.topics = arrayOf(*topics)
        MQTTServiceCommand.subscribe(context, true, *topics.filter { s -> s.isNotEmpty() }.toTypedArray())
    }

    private fun connectToSiteWhere() {
        if (!AppUtils.isNetworkAvailable(context)) {
            mMQTTConnectionFailed?.onConnectFail()
        }
    }

    /**
     * Call refresh state of openhab
     */
    open fun getAllState() {
        val mGwPw = AppTokenManager.getInstance().getGatewayPw(context)
        if (!mGwPw.isNullOrEmpty() && mSendRefreshSuccess) return
        if (mGwPw.isNullOrEmpty()) {
            if (mSendRefreshSuccess) return
            callRefreshDeviceWifi()
            callRefreshDeviceState()
            return
        }
        checkOpenHabAvailable(object : IOpenhabConnection {
            override fun onConnectSuccess() {
                getAllStateOpenhab()
            }

            override fun onConnectFailed() {
                getAllStateSw("")
            }
        })
    }

    /**
     * Only success is acted on. Setting mSendRefreshSuccess stops later getAllState calls from
     * repeating the refresh, while errors leave the flag false so the next call tries again.
     */
    private fun getAllStateOpenhab() {
        val things: ThingService
        things = ApiUtils.getThingService(serverOpenHabIp)
        val checkDevices = things.getAllStateDevice()
        ApiCallListener.callApi(activity, checkDevices, "AllStateDevice", object : ApiResponseListener<Void?> {
            override fun success(strApiName: String?, response: Void?) {
                setMSendRefreshSuccess(true)
            }

            override fun error(strApiName: String?, error: String?) {}
            override fun failure(strApiName: String?, message: String?) {}
        })
    }

    /**
     * Fetch state of a device newly added to the list
     */
    protected fun refreshStateDevice(
        oldList: List<DeviceEntity>?, newList: List<DeviceEntity>?
    ) = launch {
        try {
            withContext(Dispatchers.Default) {
                if (oldList.isNullOrEmpty() || newList.isNullOrEmpty() || oldList.size == newList.size) return@withContext
                if (oldList.size < newList.size) {
                    //add new
                    val deviceToken = newList[newList.size - 1].deviceToken
                    //Fetch state
                    withContext(Dispatchers.IO) {
                        val openHabIp = PreferencesUtiles.getSpString(context, "openhab_ip", "")
                        val openHabConnected = OpenhabConnectService.getInstance().isConnectOpen
                        if (openHabIp.isNullOrEmpty() && !openHabConnected) {
                            getAllState()
                            return@withContext
                        }
                        getStateDeviceOpenHab(deviceToken)
                    }
                }
            }
        } catch (e: ConcurrentModificationException) { // Occurs when already deleted
        }
    }

    /**
     * An empty uid is ignored. Unlike refreshStateDevice, which needs both to be missing, either a
     * missing IP or a lost local connection is enough here to take the MQTT reconnect path instead
     * of the REST call.
     */
    fun callRefreshDevice(uid: String) {
        if (uid.isEmpty()) return
        LogUtils.d("Uid refresh: $uid")
        val openHabIp = PreferencesUtiles.getSpString(context, "openhab_ip", "")
        val openHabConnected = OpenhabConnectService.getInstance().isConnectOpen
        if (openHabIp.isNullOrEmpty() || !openHabConnected) getAllStateSw(uid)
        else {
            getStateDeviceOpenHab(uid)
            LogUtils.d("Openhab Uid refresh: $uid")
        }
    }

    /**
     * Needs a stored IP, a live local connection and an access token; only then does it reconnect
     * MQTT through getAllStateSw.
     */
    internal fun callRefreshDeviceWifi() = launch {
        withContext(Dispatchers.Default) {
            val openHabIp = PreferencesUtiles.getSpString(context, "openhab_ip", "")
            val openHabAvailable = OpenhabConnectService.getInstance().isConnectOpen
            if (openHabIp.isNullOrEmpty() || !openHabAvailable) return@withContext
            AppTokenManager.getInstance().getAccessToken(context)?.let { withContext(Dispatchers.IO) { getAllStateSw("") } }
        }
    }

    /**
     * A snapshot of the list is taken first, so a later reassignment of mListSyncDevices does not
     * change which tokens are sent. launchWhenCreated holds the work until the lifecycle is at
     * least CREATED.
     */
    private fun callRefreshDeviceState() {
        val listSyncDevices = this.mListSyncDevices
        if (listSyncDevices.isNullOrEmpty()) return
        this.lifecycleScope.launchWhenCreated {
            withContext(Dispatchers.IO) {
                getRefreshStateByDeviceToken(listSyncDevices.map { it.deviceToken })
            }
        }
    }

    /**
     * The request runs on IO. Each synced device is matched to a response entry by deviceToken,
     * and its light state is stored via saveAll. For example, devices d1 and d2 with a response
     * holding only d2 store just d2.
     */
    fun getRefreshStateByDeviceToken(deviceTokens: List<String>) {
        if (!isConnectedInternet) return
        this.lifecycleScope.launchWhenCreated {
            withContext(Dispatchers.IO) {
                getStateDevice(AppTokenManager.getInstance().getAccessToken(context)!!, deviceTokens)?.data?.let {
                    mListSyncDevices?.forEach { deviceEntity ->
                        it.firstOrNull { state ->
                            state?.deviceToken == deviceEntity.deviceToken
                        }?.getLightState()?.let { result -> saveAll(deviceEntity.deviceToken, result) }
                    }
                }
            }
        }
    }

    /*
    Get full state of device
     */
    internal open fun getStateDevice(
        accessToken: String, deviceTokens: List<String>
    ): BaseResponse<List<CheckDeviceStatusResponse?>>? {
        return try {
            if (context != null && !AppUtils.isConnectedToNetwork(context)) {
                showError(getString(R.string.internet_disconnected))
                null
            } else ApiUtils.getDeviceService().checkDeviceStateV2(accessToken, CheckDeviceStatusResponse(deviceTokens = deviceTokens)).execute().body()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Call api to refresh Device data
     *
     * @param uid of device want to fetch state
     */
    protected fun getStateDeviceOpenHab(uid: String?) {
        if (uid.isNullOrEmpty()) return
        val thingService = ApiUtils.getThingService(serverOpenHabIp)
        val checkDevice = thingService.getStateDevice(uid)
        ApiCallListener.callApi(activity, checkDevice, "StateDevice", ApiResponseListenerOfGetStateDeviceOpenHab(this, uid))
    }

    /**
     * Holds the fragment only weakly, so a pending call does not keep it alive. Once the fragment
     * is collected, the fallback is skipped.
     */
    class ApiResponseListenerOfGetStateDeviceOpenHab(fragment: BaseFragment, var uid: String?) :
        ApiResponseListener<Void?> {
        var weakReference: WeakReference<BaseFragment>? = WeakReference(fragment)
        override fun success(strApiName: String?, response: Void?) {}
        override fun error(strApiName: String?, error: String?) {
            var fragment: BaseFragment? = null
            if (weakReference != null) fragment = weakReference?.get()
            fragment?.getAllStateSw(uid)
        }

        override fun failure(strApiName: String?, message: String?) {
            var fragment: BaseFragment? = null
            if (weakReference != null) fragment = weakReference?.get()
            fragment?.getAllStateSw(uid)
        }
    }

    /**
     * Stamps lastRefresh and reconnects MQTT with the last stored server, SSL flag and topics, so
     * the broker sends current states again. It is skipped once the fragment is no longer valid.
     */
    protected fun getAllStateSw(uid: String?, device: DeviceEntity? = null) = launch {
        withContext(Dispatchers.Default) {
            if (!isValidFragment()) return@withContext
            lastRefresh = android.os.SystemClock.elapsedRealtime()
            val configService = MqttConfigService.getInstance()
            val config = configService.config
            val server = config.server
            val mustUseOpenhabUrl = config.isSSl
            //get list topic of subscribe
            val topics = mMqttConfig.topics
            if (!TextUtils.isEmpty(server) && topics != null && topics.isNotEmpty()) startConnectMQTT(
                server,
                mustUseOpenhabUrl,
                *topics
            )
        }
    }

    /**
     * Save map of state all
     * @param deviceToken with key is device identify
     * @param dataSave save object
     */
    fun saveAll(deviceToken: String, dataSave: Any) {
        val mapData = MapStateService.getInstance()
        mapData.putData(deviceToken, mGson.toJson(dataSave))
    }

    @get:JvmName("sizeScreenValue")
    protected val sizeScreen: Double
        get() = AppUtils.getHeightDevice(activity)

    /**
     * Checks run in order: network, then stored IP and mobile data (either marks the server
     * unavailable), then a gateway unless fromGateway is set, and finally a test request to the
     * gateway or thing service. The listener runs before the flags are updated, so a listener
     * reading isOpenHabAvailable still sees the previous value.
     */
    @JvmOverloads
    fun checkOpenHabAvailable(
        listener: IOpenhabConnection? = null, fromGateway: Boolean = false
    ) {
        if (!AppUtils.isConnectedToNetwork(context)) {
            listener?.onConnectFailed()
            return
        }
        val openHabIp = PreferencesUtiles.getSpString(context, "openhab_ip", "")
        if (!AppUtils.isConnectedToNetwork(context)) {
            listener?.onConnectFailed()
            return
        }
        if (TextUtils.isEmpty(openHabIp) || AppUtils.isConnectedMobile(context)) {
            OpenhabConnectService.getInstance().setOpenHabAvailable(false)
            listener?.onConnectFailed()
            return
        }
        if (!fromGateway && AppTokenManager.getInstance().getGatewayPw(context).isNullOrEmpty()) {
            listener?.onConnectFailed()
            return
        }
        val call: Call<Void?>
        call = if (fromGateway) {
            val gatewayService = ApiUtils.getGatewayService(serverOpenHabIp)
            gatewayService.default
        } else {
            val thingService = ApiUtils.getThingService(serverOpenHabIp)
            thingService.default
        }
        ApiCallListener.callApi(activity, call, "TestConnection", object : ApiResponseListener<Void?> {
            override fun success(strApiName: String?, response: Void?) {
                listener?.onConnectSuccess()
                isOpenHabAvailable = true
                OpenhabConnectService.getInstance().setOpenHabAvailable(true)
            }

            override fun error(strApiName: String?, error: String?) {
                listener?.onConnectFailed()
                isOpenHabAvailable = false
                OpenhabConnectService.getInstance().setOpenHabAvailable(false)
            }

            override fun failure(strApiName: String?, message: String?) {
                listener?.onConnectFailed()
                isOpenHabAvailable = false
                OpenhabConnectService.getInstance().setOpenHabAvailable(false)
            }
        }, "")
    }

    /**
     * Null or empty messages are ignored; the toast needs an attached activity.
     */
    private fun showToastWarning(msg: String?) {
        if (msg.isNullOrEmpty()) return
        activity?.let {
            CustomToast.makeText(it, msg, Toast.LENGTH_LONG, CustomToast.TypeToast.ERROR)
                .show()
        }
    }

    /**
     * Connects to the remote broker with the SSL flag off.
     */
    fun startMQTTSw(vararg topics: String) {
        startConnectMQTT(SITEWHERE_MQTT, false, *topics)
    }

    /**
     * Switches later showProcessDialog calls to the spinner-only layout. Nothing in the class
     * switches them back.
     */
    @JvmOverloads
    protected fun initProgressDialog(allowCancel: Boolean = true) {
        mShowOnlyProgressBar = true
    }

    /**
     * Init content dialog process
     */
    @JvmOverloads
    fun initProgressDialog(msg: String, showCancel: Boolean = false) {
        mMsgProgress = msg
        mShowCancelBtn = showCancel
    }

    /**
     * Sets up the titled dialog with a cancel button and no spinner for the next
     * showProcessDialog.
     */
    protected fun initProcessZigbee(title: String, msg: String, cancelText: String) {
        mTitle = title
        mMsgProgress = msg
        mCancelText = cancelText
        mShowCancelBtn = true
        isZigbeeProcess = true
    }

    /**
     * The spinner cycles through these four colours while refreshing.
     */
    private fun setRefreshColor() {
        mSwipeRefreshLayout?.setColorSchemeResources(
            android.R.color.holo_blue_dark, android.R.color.holo_green_dark,
            android.R.color.holo_orange_dark, android.R.color.holo_red_dark
        )
    }

    /**
     * Set listener swipeRef
     *
     * @param layout of swipe
     */
    protected fun setupSwipeRefresh(layout: CustomSwipeToRefresh?) {
        this.mSwipeRefreshLayout = layout
        layout?.setDistanceToTriggerSync(300)
        setRefreshColor()
        this.mSwipeRefreshLayout?.setOnRefreshListener(this)
    }

    protected fun showSwipeRefresh() {
        mSwipeRefreshLayout?.isRefreshing = true
    }

    /**
     * Hook for subclasses; called when the user pulls to refresh.
     */
    override fun onRefresh() {}

    protected fun hideSwipeRefresh() {
        mSwipeRefreshLayout?.isRefreshing = false
    }

    /**
     * Show an error message
     */
    fun showError(error: String) {
        Log.i(
            "BaseFragment", "showError - " + error + " isOnBoardingCam: " + getAppContext().isOnBoardingCam
                    + " from " + javaClass.simpleName + " "
        )
        if (isDestroyed || isDetached || !isAdded || getAppContext().isOnBoardingCam) return
        try {
            mSwipeRefreshLayout?.isRefreshing = false
            dismissProcessDialog()
            if (!TextUtils.isEmpty(error)) {
                val hostActivity = activity
                launch {
                    if (hostActivity != null) showToastWarning(error)
                }
                return
            }
        } catch (ex: Exception) {
            LogUtils.e("Error show msg $ex")
        }
    }

    /**
     * Leaves the pending timeout in place; removeAllDialog drops both.
     */
    open fun dismissProcessDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    /**
     * Dismiss process dialog after a delay
     */
    fun dismissProcessDialogDelay(delay: Long) {
        if (mHandler != null) mHandler!!.postDelayed(object : Runnable {
            override fun run() {
                dismissProcessDialog()
            }
        }, delay)
    }

    /**
     * The layout comes from the flags set by the init methods, and the dialog cannot be closed
     * with back. With withTimeout the dialog closes after timeout ms, 30 s by default. For
     * example, doSaveDevice passes 10000 ms with the update-wait message, which alerts and resets
     * the pending update after 10 s.
     */
    @JvmOverloads
    fun showProcessDialog(
        allowCancel: Boolean = true, withTimeout: Boolean = true, timeout: Long = TIMEOUT_EXECUTE_SCENE, msgTimeout: String = ""
    ) {
        if (!isAdded || isDetached || isDestroyed) return
        try {
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog?.dismiss()
                progressDialog = null
            }
            progressDialog = if (!isZigbeeProcess) {
                if (mShowOnlyProgressBar) ProcessDialog.Builder(activity)
                    .showOnlyProgressBar(true)
                    .build()
                else ProcessDialog.Builder(activity)
                    .setMsg(mMsgProgress)
                    .showProgressBar(true)
                    .showCancelButton(mShowCancelBtn)
                    .build()
            } else {
                ProcessDialog.Builder(activity)
                    .setTitle(mTitle)
                    .setMsg(mMsgProgress)
                    .showProgressBar(false)
                    .showCancelButton(true)
                    .setCancelText(mCancelText)
                    .build()
            }
            progressDialog?.setCancelable(false)
            progressDialog?.show()
            if (withTimeout) startTimeoutProgress(timeout, msgTimeout) {}
        } catch (ex: Exception) {
            LogUtils.e("Show dialog error")
        }
    }

    /**
     * Same as showProcessDialog, except contentFunction runs when the timeout fires, even if the
     * dialog was already dismissed by then.
     */
    protected fun showProcessDialogWithCallBack(
        allowCancel: Boolean = true, withTimeout: Boolean = true, timeout: Long = TIMEOUT_EXECUTE_SCENE,
        msgTimeout: String = "", contentFunction: () -> Unit
    ) {
        if (!isAdded || isDetached || isDestroyed) return
        try {
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog?.dismiss()
                progressDialog = null
            }
            progressDialog = if (!isZigbeeProcess) {
                if (mShowOnlyProgressBar) ProcessDialog.Builder(activity)
                    .showOnlyProgressBar(true)
                    .build()
                else ProcessDialog.Builder(activity)
                    .setMsg(mMsgProgress)
                    .showProgressBar(true)
                    .showCancelButton(mShowCancelBtn)
                    .build()
            } else {
                ProcessDialog.Builder(activity)
                    .setTitle(mTitle)
                    .setMsg(mMsgProgress)
                    .showProgressBar(false)
                    .showCancelButton(true)
                    .setCancelText(mCancelText)
                    .build()
            }
            progressDialog?.setCancelable(false)
            progressDialog?.show()
            if (withTimeout) startTimeoutProgress(timeout, msgTimeout, contentFunction)
        } catch (ex: Exception) {
            LogUtils.e("Show dialog error")
        }
    }

    /**
     * Unlike removeAllDialog, this keeps the progressDialog reference and the handler object, so
     * isProgressShowing turns false while the same handler can be reused.
     */
    fun dismissDialogNCancelCallback() {
        Log.d(TAG, "dismissDialogNCancelCallback")
        if (progressDialog != null && progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        }
        if (mHandlerProgress != null) {
            mHandlerProgress!!.removeCallbacksAndMessages(null)
        }
    }

    val isProgressShowing: Boolean
        get() = if (progressDialog == null) false else progressDialog!!.isShowing

    /**
     * Dismiss the process dialog when the timeout expires
     *
     * @param timeout delay time to execute runnable
     */
    private fun startTimeoutProgress(
        timeout: Long = TIMEOUT_EXECUTE_SCENE, msgTimeout: String = "", timeoutFun: () -> Unit
    ) {
        if (mHandlerProgress != null) {
            mHandlerProgress!!.removeCallbacksAndMessages(null)
            mHandlerProgress = null
        }
        mHandlerProgress = Handler()
        mHandlerProgress!!.postDelayed(object : Runnable {
            override fun run() {
                // handler what something when timeout progress dialog
                if (isDestroyed || isDetached) return
                timeoutFun()
                if (progressDialog == null || !progressDialog!!.isShowing) return
                dismissProcessDialog()
                if (msgTimeout.isNotEmpty()) {
                    AppUtils.showAlertMsg(
                        context,
                        getString(R.string.notification),
                        msgTimeout
                    )
                    // The message text identifies a device-update timeout. The pending update is
                    // abandoned and MsgAddDevice(true) is posted so listeners can refresh.
                    if (msgTimeout == getString(R.string.wating_update_device)) {
                        mTempDevice = null
                        mTransCode = ""
                        mTempTransCode = ""
                        EventBus.getDefault().post(MsgAddDevice(true))
                    }
                    if (this@BaseFragment is LampFragment || this@BaseFragment is DimmerFragment)
                        handleWhenTimeoutControl()
                }
            }
        }, timeout)
    }

    /**
     * Empty defaults for the MqttValueListener callbacks; subclasses override the ones they
     * display.
     */
    override fun onRemoveValueMQTT(info: MqttMsgRemoveInfo?) {}
    override fun onDisplayValueSW(sensor: ParamsConstant.Sensor?, info: MqttMsgInfo?) {}
    override fun onDisplayValue(sensor: ParamsConstant.Sensor?, value: String?, unit: String?) {}

    override fun onPause() {
        super.onPause()
        LogUtils.logPerformance("onPause START 816: " + javaClass.simpleName)
    }

    /**
     * Square or undefined orientations call neither hook.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            doWhenLandscape()
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            doWhenPortrait()
        }
    }

    protected open fun doWhenLandscape() {}

    protected open fun doWhenPortrait() {}

    /**
     * The observers are bound to viewLifecycleOwner, so they stop when the view is destroyed and
     * are registered again on the next onViewCreated.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.d(getName(), "onViewCreated ")
        isDestroyed = false
        val mAccessToken = AppTokenManager.getInstance().getHomeToken(context)
        // The home token, not the access token, keys the device and area queries.
        mDeviceViewModel?.getDeviceHome(mAccessToken)?.observe(viewLifecycleOwner) { list ->
            setMListSyncDevices(list)
        }

        mAreaViewModel?.getAreaRoom(mAccessToken)?.observe(
            viewLifecycleOwner
        ) { areaRoomEntities ->
            listAreaRooms = areaRoomEntities
        }

        mAreaViewModel?.getArea(mAccessToken)?.observe(viewLifecycleOwner) { area ->
            mAreaHome = area
        }

        // Returning true consumes touches that reach the root view, which hides the keyboard when
        // tapping outside input fields.
        view.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                AppUtils.hideSoftKeyboard(activity)
                return true
            }
        })

        AppUtils.hideSoftKeyboard(activity)
    }

    /**
     * mHandler and mGson must exist before the lifecycle callbacks and message handlers that use
     * them. The gateway value is read only here, so handleDataMqtt keeps this snapshot for the
     * fragment's life.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtils.logPerformance("onCreate START 715: " + javaClass.simpleName)
        mHandler = Handler()
        mGson = Gson()
        isTablet = resources.getBoolean(R.bool.isTablet)
        mGatewayId = AppTokenManager.getInstance().getGatewayPw(context)
        isConnectedInternet = AppUtils.isConnectedToNetwork(context)
        val filter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
    }

    override fun onResume() {
        super.onResume()
        LogUtils.logPerformance("onResume START 726: " + javaClass.simpleName)
    }

    /**
     * cancelChildren stops the launched coroutines but leaves job usable; onDestroy later cancels
     * the scope itself.
     */
    private fun releaseReference() {
        progressDialog = null

        mHandler?.removeCallbacksAndMessages(null)
        mHandler = null

        mMqttResponseService = null

        mSwipeRefreshLayout = null

        coroutineContext.cancelChildren()
    }

    fun removeSwipeRefreshLayout() {
        mSwipeRefreshLayout = null
    }

    /**
     * Every step shares one try block, so an exception from an early step, such as unregister,
     * skips the ones after it and is swallowed.
     */
    override fun onDetach() {
        super.onDetach()
        try {
            EventBus.getDefault().unregister(this)
            if (mGetIpThread != null) {
                mGetIpThread!!.interrupt()
                mGetIpThread = null
            }
            if (mHandlerProgress != null) mHandlerProgress!!.removeCallbacksAndMessages(null)
            dismissProcessDialog()
            removeQuickAction()
            releaseReference()
        } catch (e: Exception) {
        }
    }

    /**
     * Forwards only to DashboardActivity or BleVersion3Activity hosts; other hosts are ignored.
     */
    fun stopDeviceMqttService() {
        if (activity is DashboardActivity) (activity as DashboardActivity?)?.stopDeviceMqttService()
        else if (activity is BleVersion3Activity) (activity as BleVersion3Activity?)?.stopDeviceMqttService()
    }

    /**
     * Applies the dark or light status bar on API 23 and later, using the value from getDarkMode.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            (activity as BaseActivity).setSystemBarTheme(getDarkMode())
        }
    }

    override fun onStop() {
        super.onStop()
        LogUtils.d(TAG, "onStop")
    }

    /**
     * Forwards only when the host is DashboardActivity.
     */
    fun stopAllMqttService() {
        if (activity is DashboardActivity) (activity as DashboardActivity?)?.stopAllMqttService()
    }

    /**
     * True only between attachment and onDestroy; the background coroutines check it before
     * touching fragment state.
     */
    fun isValidFragment() = !isDestroyed && !isDetached && isAdded

    override fun onDestroyView() {
        super.onDestroyView()
        LogUtils.logPerformance("onDestroyView START 791: " + javaClass.simpleName)
    }

    /**
     * cancel() ends the whole scope, so any launch afterwards is cancelled at once. dispose() lets
     * the response service release its own resources before the reference is dropped.
     */
    override fun onDestroy() {
        super.onDestroy()
        LogUtils.logPerformance("onDestroy START 795: " + javaClass.simpleName)
        try {
            if (null != dialog) {
                dialog!!.dismiss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        dialog = null
        isDestroyed = true
        mMqttResponseService?.dispose()
        mMqttResponseService = null
        this.cancel()
        mCompositeDisposable?.dispose()
    }

    /**
     * count is how many back steps the host activity performs; hosts other than DashboardActivity
     * and NotificationActivity are ignored.
     */
    open fun backFragment(count: Int = 1) {
        if (activity is DashboardActivity) (activity as DashboardActivity?)?.sendBackpress(count)
        else if (activity is NotificationActivity) (activity as NotificationActivity?)?.sendBackpress(count)
    }

    /**
     * Sets the given view's height to the status bar height read from the host BaseActivity.
     */
    protected fun setMarginStatusBar(v: View, resId: Int) {
        val iconBack = v.findViewById<View>(resId)
        val params = iconBack.layoutParams
        params.height = (activity as BaseActivity).statusBarHeight
        iconBack.layoutParams = params
    }

    /**
     * An empty title keeps the current text. Selecting the view lets a marquee-style TextView
     * scroll long titles.
     */
    fun setTitle(v: View?, title: String) {
        if (!TextUtils.isEmpty(title)) {
            val titleView = v?.findViewById<TextView?>(R.id.txt_topbar_title)
            titleView?.text = title
        }

        val titleView = v?.findViewById<TextView?>(R.id.txt_topbar_title)
        titleView?.isSelected = true
    }

    protected open fun onRemoveDeviceFav(device: DeviceEntity) {}
    protected open fun onRemoveSceneFav(scene: ModeHomeInfo) {}
    protected open fun onAutomationActionClick(action: ActionItem) {}

    /**
     * Checks that the host window's decor view is shown, which reflects the activity rather than
     * this fragment.
     */
    fun isVisibleFragment(): Boolean {
        val window = activity?.window
        val decorView = window?.decorView
        return decorView?.isShown ?: false
    }

    protected open fun showRemoveDeviceMode() {}

    /**
     * Returns false once the fragment is gone; otherwise BackPressImpl decides.
     */
    override fun onBackPressed(): Boolean {
        if (isDestroyed || isDetached) return false
        return BackPressImpl(this).onBackPressed()
    }

    @get:JvmName("serverOpenHabIpValue")
    protected val serverOpenHabIp: String
        get() {
            val openHabIp = PreferencesUtiles.getSpString(context, "openhab_ip", "")
            LogUtils.s("OpenHab IP: $openHabIp")
            return if (openHabIp.isNullOrEmpty()) "https://openhabianpi.local/rest/" else "https://$openHabIp/rest/"
        }

    fun interface MQTTConnectionFailed {
        fun onConnectFail()
    }

    interface NetworkChangeListener {
        fun handleWifiConnected()
        fun handleWifiNotConnected()
    }

    /**
     * These are library-wide defaults, so they apply to every QuickAction created afterwards, in
     * any screen.
     */
    protected fun initQuickAction() {
        QuickAction.setDefaultColor(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))
        QuickAction.setDefaultTextColor(ResourcesCompat.getColor(resources, R.color.white, null))
    }

    /**
     * One remove item; both gradient stops use the same colour, so the popup is drawn in a solid
     * colour.
     */
    protected fun showQuickAcitonSceneFav() {
        val list = ArrayList<ActionItem>()
        list.add(
            ActionItem(
                ACTION_REMOVE_FAV_SCENE,
                getString(R.string.remove_scene_fav),
                R.drawable.ic_quick_remove
            )
        )
        setupQuickActionScene(
            list, GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(
                ResourcesCompat.getColor(resources, R.color.bg_quick_scene, null),
                ResourcesCompat.getColor(resources, R.color.bg_quick_scene, null)
            ),
            ResourcesCompat.getColor(resources, R.color.bg_quick_scene, null),
            R.color.colorPrimary
        )
    }

    protected fun getMSendRefreshSuccess() = mSendRefreshSuccess

    fun setMSendRefreshSuccess(mSendRefreshSuccess: Boolean) {
        this.mSendRefreshSuccess = mSendRefreshSuccess
    }

    protected fun getMQuickActionHome() = mQuickActionHome

    protected fun setMQuickActionHome(mQuickActionHome: QuickAction?) {
        this.mQuickActionHome = mQuickActionHome
    }

    protected fun getMQuickActionDevice() = mQuickActionDevice

    protected fun setMQuickActionDevice(mQuickActionDevice: QuickAction?) {
        this.mQuickActionDevice = mQuickActionDevice
    }

    protected fun getMQuickActionScene() = mQuickActionScene

    protected fun setMQuickActionScene(mQuickActionScene: QuickAction?) {
        this.mQuickActionScene = mQuickActionScene
    }

    protected fun getMQuickActionAuto() = mQuickActionAuto

    protected fun setMQuickActionAuto(mQuickActionAuto: QuickAction?) {
        this.mQuickActionAuto = mQuickActionAuto
    }

    protected fun getMAutoModel() = mAutoModel

    protected fun setMAutoModel(mAutoModel: RuleModel?) {
        this.mAutoModel = mAutoModel
    }

    protected fun getMGetIpThread() = mGetIpThread

    protected fun setMGetIpThread(mGetIpThread: Thread?) {
        this.mGetIpThread = mGetIpThread
    }

    /**
     * Clearing the flag lets the next RefreshAllResult payload through handleDataMqtt.
     */
    protected fun isRefreshAll() = isRefreshAll

    protected fun setRefreshAll(refresh: Boolean) {
        isRefreshAll = refresh
    }

    protected fun getMListSyncDevices() = mListSyncDevices

    protected fun setMListSyncDevices(mListSyncDevices: List<DeviceEntity>?) {
        this.mListSyncDevices = mListSyncDevices
    }

    protected fun isSubscribeTopic() = isSubscribeTopic

    /**
     * Null disposables are ignored; the rest are disposed together in onDestroy.
     */
    protected fun addComposite(obs: Disposable?) {
        if (obs == null) return
        mCompositeDisposable?.add(obs)
    }

    protected fun isTablet() = isTablet

    protected fun setTablet(tablet: Boolean) {
        isTablet = tablet
    }

    @get:JvmName("swipeLayoutValue")
    val swipeLayout: SwipeRefreshLayout?
        get() = mSwipeRefreshLayout

    /**
     * Runs actionSuccess in a coroutine on the main dispatcher and returns its Job. After
     * onDestroy has cancelled the scope, the callback no longer runs.
     */
    @JvmOverloads
    fun getListRole(actionSuccess: () -> Unit, isShowError: Boolean = false): Job = launch {
        actionSuccess()
    }

    /**
     * An empty grant array, as for a cancelled request, does nothing. All permissions granted
     * opens the manual, and any denial shows a toast.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_CODE_ASK_PERMISSIONS_STOREAGE -> {
                if (grantResults.indices.count() > 0) {
                    var mIsPermissionSuccess = true
                    for (grantResult in grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED)
                            mIsPermissionSuccess = false
                    }
                    if (mIsPermissionSuccess) {
                        if (activity != null) {
                            showUserManualBottomSheetDialog()
                        }
                    } else {
                        Toast.makeText(
                            context,
                            getString(R.string.denied_permission),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * Hook for the guide button; by default it opens the user manual sheet.
     */
    protected open fun selectGuideInstall() {
        showUserManualBottomSheetDialog()
    }

    /**
     * Subclasses return the manual image to show; the default is empty.
     */
    open fun getNameFileManualOfDeviceInstall() = ""

    /**
     * Needs an attached activity to host the bottom sheet.
     */
    protected fun showUserManualBottomSheetDialog() {
        activity?.let {
            val image: String = getNameFileManualOfDeviceInstall()
            val userManualByImageBottomSheetDialog: UserManualByImageBottomSheetDialog =
                UserManualByImageBottomSheetDialog.newInstance(image)
            userManualByImageBottomSheetDialog.setStyle(
                DialogFragment.STYLE_NORMAL,
                R.style.BottomSheetDialogTheme
            )
            userManualByImageBottomSheetDialog.show(it.supportFragmentManager, "")
        }
    }

    /**
     * The answer arrives in onRequestPermissionsResult under
     * REQUEST_CODE_ASK_PERMISSIONS_STOREAGE.
     */
    protected fun requestPermissionStoreageExternal() {
        requestPermissions(
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ),
            REQUEST_CODE_ASK_PERMISSIONS_STOREAGE
        )
    }

    /**
     * Called with no arguments, it clears the stored openhab credentials, as the gateway deletion
     * path does.
     */
    fun setAccountOpenhab(user: String? = "", pw: String? = "") {
        AppTokenManager.getInstance().setOpenHabPw(context, pw)
        AppTokenManager.getInstance().setOpenHabUser(context, user)
    }

    /**
     * A user with no gateway counts as online, so only gateway users depend on MqttStatusService.
     */
    protected fun isGwOnline(): Boolean {
        val mGw = AppTokenManager.getInstance().getGatewayPw(context)
        return if (mGw.isNullOrEmpty()) // When user didn't connected to any GW
            true
        else MqttStatusService.getStatus()
    }

    /**
     * set visible for button guide install device and join network sw
     *
     * @param isShow
     */
    protected fun setVisibleButtonGuideInstall(isShow: Boolean) {
        val imgGuideInstall = view?.findViewById<AppCompatImageButton?>(R.id.img_guide_install)
        imgGuideInstall?.visibility = if (isShow) View.VISIBLE else View.GONE
        imgGuideInstall?.setSafeOnClickListener { selectGuideInstall() }
    }

    /**
     * Action ids are matched in onHomeActionClick and onSceneActionClick. The two topic templates
     * are completed with the gateway value before use.
     */
    companion object {
        //action popup user scene
        const val ACTION_EDIT_SCENE = 8
        const val ACTION_DELETE_SCENE = 9
        const val ACTION_EDIT_AUTOMATION = 10
        const val ACTION_DELETE_AUTOMATION = 11
        const val ACTION_HOME_EDIT = 12
        const val ACTION_HOME_INVITE = 13
        const val ACTION_HOME_DELETE = 14
        const val ACTION_REMOVE_FAV_SCENE = 16

        const val COUNT_MQTT_SW_FAILED = 3
        const val SITEWHERE_MQTT = "mqtt-broker.example"
        /**
         * Default progress dialog timeout, 30 s.
         */
        const val TIMEOUT_EXECUTE_SCENE = 30000L //ms

        //MQTT EXCUTE SCENE
        const val EXECUTE_SCENE_RESULT = "commandGroupExecResult"
        const val COMMAND_GROUP_RESULT = "commandGroupResult"
        const val DATA_AUTO = "ruleDTO"//get data in payload of mqtt automation
        private const val TOPIC_EXECUTE_SCENE = "VinIOT/VSMART/{gatewayId}/commandGroupExecResult"
        /**
         * The %s is filled by String.format with the gateway value in onMessageEvent and
         * startConnectMQTT.
         */
        const val TOPIC_ACK_DEVICE = "VinIOT/VSMART/SMH/%s/syncdeviceACK"

        //api name
        const val API_NAME_CHANGE_LOCATION = "ChangeLocation"
        const val API_NAME_UPDATE_DEVICE = "UpdateDevice"
        const val API_STATE_DEVICE = "StateDevice"
        const val API_NAME_DELETE_DEVICE = "DeleteDevice"

        const val TIME_CLICK = 1000
        const val SUCCESS = "SUCCESS"
        const val SWITCH_CHANNEL = "_switch"

        const val TIME_REFRESH = 5 * 1000
        const val REQUEST_CODE_ASK_PERMISSIONS_STOREAGE = 100

        const val TIME_CLICK_CAMERA = 10L
    }

    /**
     * The set*Hold methods store the item the next popup acts on, so they must be called before
     * the popup is shown.
     */
    protected fun setViewHold(view: View?) {
        this.mViewHold = view
    }

    protected fun setHomeHold(area: AreaEntity?) {
        this.mHome = area
    }

    protected fun setSceneHold(scene: ModeHomeInfo?) {
        this.mScene = scene
    }

    protected fun setAutoHold(ruleModel: RuleModel?) {
        this.mAutoModel = ruleModel
    }

    /**
     * Each popup is dismissed and its click listener removed before its reference is dropped.
     */
    protected fun removeQuickAction() {
        if (mQuickActionHome != null) {
            mQuickActionHome!!.dismiss()
            mQuickActionHome!!.setOnActionItemClickListener(null)
            mQuickActionHome = null
        }
        if (mQuickActionDevice != null) {
            mQuickActionDevice!!.dismiss()
            mQuickActionDevice!!.setOnActionItemClickListener(null)
            mQuickActionDevice = null
        }
        if (mQuickActionScene != null) {
            mQuickActionScene!!.dismiss()
            mQuickActionScene!!.setOnActionItemClickListener(null)
            mQuickActionScene = null
        }
        if (mQuickActionAuto != null) {
            mQuickActionAuto!!.dismiss()
            mQuickActionAuto!!.setOnActionItemClickListener(null)
            mQuickActionAuto = null
        }
    }

    /**
     * Custom view of quick action
     *
     * @param list           list action
     * @param mode           type of gradient
     * @param colorsGradient color of gradient
     * @param colorArrow     color tip of arrow
     */
    @JvmOverloads
    protected fun setupQuickActionHome(
        list: List<ActionItem>?, mode: GradientDrawable.Orientation, colorsGradient: IntArray,
        colorArrow: Int, @ColorRes dividerColor: Int = R.color.white
    ) {
        mQuickActionHome = QuickAction(requireContext(), 1)
        mQuickActionHome!!.setGradientColor(mode, colorsGradient, colorArrow)
        mQuickActionHome!!.setTextColorRes(R.color.white)
        mQuickActionHome!!.setDividerColorRes(R.color.white)
        mQuickActionHome!!.setEnabledDivider(true)

        if (list != null) for (action in list) mQuickActionHome!!.addActionItem(action)
        mQuickActionHome!!.setOnActionItemClickListener { item -> onHomeActionClick(item) }
        mQuickActionHome!!.setOnDismissListener(object : QuickAction.OnDismissListener {
            override fun onDismiss() {
                mHome = null
            }
        })
    }

    @JvmOverloads
    protected fun setupQuickActionScene(
        list: List<ActionItem>?, mode: GradientDrawable.Orientation, colorsGradient: IntArray,
        colorArrow: Int, @ColorRes dividerColor: Int = R.color.white
    ) {
        mQuickActionScene = QuickAction(requireContext(), 1)
        mQuickActionScene!!.setGradientColor(mode, colorsGradient, colorArrow)
        mQuickActionScene!!.setTextColorRes(R.color.white)
        mQuickActionScene!!.setDividerColorRes(R.color.white)
        mQuickActionScene!!.setEnabledDivider(true)

        if (list != null) for (action in list) mQuickActionScene!!.addActionItem(action)
        mQuickActionScene!!.setOnActionItemClickListener { item ->
            onSceneActionClick(item)
            // Restores a pass-through touch listener on list_modes, so the list handles touches
            // normally again after the popup.
            view?.findViewById<RecyclerView>(R.id.list_modes)?.setOnTouchListener(View.OnTouchListener { _, _ -> false })
        }
        mQuickActionScene!!.setOnDismissListener(object : QuickAction.OnDismissListener {
            override fun onDismiss() {
                mScene = null
                view?.findViewById<RecyclerView>(R.id.list_modes)?.setOnTouchListener(View.OnTouchListener { _, _ -> false })
            }
        })
    }

    /**
     * Same setup as the scene popup; clicks go to onAutomationActionClick, and dismissing clears
     * mAutoModel.
     */
    protected fun setupQuickActionAutomation(
        list: List<ActionItem>?, mode: GradientDrawable.Orientation, colorsGradient: IntArray,
        colorArrow: Int
    ) {
        mQuickActionAuto = QuickAction(requireContext(), 1)
        mQuickActionAuto!!.setGradientColor(mode, colorsGradient, colorArrow)
        mQuickActionAuto!!.setTextColorRes(R.color.white)
        mQuickActionAuto!!.setDividerColorRes(R.color.white)
        mQuickActionAuto!!.setEnabledDivider(true)

        if (list != null) for (action in list) mQuickActionAuto!!.addActionItem(action)
        mQuickActionAuto!!.setOnActionItemClickListener { item ->
            onAutomationActionClick(item)
            view?.findViewById<RecyclerView>(R.id.list_modes)?.setOnTouchListener(View.OnTouchListener { _, _ -> false })
        }
        mQuickActionAuto!!.setOnDismissListener(object : QuickAction.OnDismissListener {
            override fun onDismiss() {
                setMAutoModel(null)
                view?.findViewById<RecyclerView>(R.id.list_modes)?.setOnTouchListener(View.OnTouchListener { _, _ -> false })
            }
        })
    }

    /**
     * Does nothing if the held home was already cleared. Edit and invite push a screen onto the
     * back stack, while delete defers to the subclass hook.
     */
    private fun onHomeActionClick(action: ActionItem) {
        if (mHome == null) return
        val id = action.actionId
        when (id) {
            ACTION_HOME_EDIT -> {
                FragmentUtils.addFragment(
                    requireFragmentManager(),
                    AddHomeFragment.newInstance(mHome),
                    R.id.content,
                    true
                )
            }
            ACTION_HOME_INVITE -> {
                FragmentUtils.addFragment(
                    requireFragmentManager(),
                    InvitePeopleFragment.newInstance(mHome!!.token),
                    R.id.content,
                    true
                )
            }
            ACTION_HOME_DELETE -> {
                showDialogConfirmDeleteHome(mHome!!)
            }
        }
    }

    protected open fun showDialogConfirmDeleteHome(home: AreaEntity) {}

    /**
     * A null device shows the unknown-error alert instead of calling the hook.
     */
    private fun removeDeviceFav(device: DeviceEntity?) {
        if (device == null) {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.unknown_error)
            )
            return
        }
        onRemoveDeviceFav(device)
    }

    fun removeSceneFav(scene: ModeHomeInfo?) {
        if (scene == null) {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.unknown_error)
            )
            return
        }
        onRemoveSceneFav(scene)
    }

    /**
     * Does nothing without a held scene; otherwise the action id picks edit, delete or remove
     * favourite.
     */
    private fun onSceneActionClick(action: ActionItem) {
        if (mScene == null) return
        val id = action.actionId
        when (id) {
            ACTION_EDIT_SCENE -> {
                transitToEditScreen(mScene)
            }
            ACTION_DELETE_SCENE -> {
                showPopupDeleteScene(mScene)
            }
            ACTION_REMOVE_FAV_SCENE -> {
                removeSceneFav(mScene)
            }
        }
    }

    /**
     * Storing the scene matters because callDeleteModeApi reads the id from mScene.
     */
    fun showPopupDeleteScene(scene: ModeHomeInfo?) {
        if (scene == null) return
        mScene = scene
        // Show dialogs
        showDialogDeleteScene()
    }

    /**
     * Replaces the current screen rather than adding over it, and keeps it on the back stack.
     */
    private fun transitToEditScreen(scene: ModeHomeInfo?) {
        if (scene == null) return
        val token = AppTokenManager.getInstance().getHomeToken(context)
        FragmentUtils.replaceFragment(
            requireFragmentManager(), EditModeFragment.newInstance(scene, token),
            R.id.content, true
        )
    }

    /**
     * A null device is ignored.
     */
    protected open fun transitToConfigDevice(device: DeviceEntity?) {
        if (device == null) return
        FragmentUtils.addFragment(
            requireFragmentManager(),
            LedInsAndVibrationFragment.newInstance(device),
            R.id.content,
            true
        )
    }

    /**
     * The Delete-mode placeholder in mTempDevice lets a later MQTT ack finish the delete through
     * handleMqttDeviceAck (DeleteDeviceListener); an answer with code 200 finishes it at once through
     * handleDeleteDeviceComplete. A null device shows the unknown error.
     */
    fun callApiDelete(device: DeviceEntity?, isShowResult: Boolean = true) {
        try {
            // The token is stored before the request so the delete-ack path can remove the local
            // record.
            this.mTokenOfDeviceDelete = device?.deviceToken ?: ""
            val id = device?.deviceToken ?: ""
            val accessToken = AppTokenManager.getInstance().getAccessToken(context)
            val call = ApiUtils.getDeviceService().deleteDevice(accessToken ?: "", id, true)
            val dataTemp = DeviceEntity().apply {
                token = "delete_device"
                deviceToken = id
                status = DeviceUtils.DeviceState.Delete.mode
            }
            // Set before the request starts, so the placeholder is in place whenever the ack or
            // the answer arrives.
            mTempDevice = dataTemp
            ApiCallListener.callApi(activity, call, API_NAME_DELETE_DEVICE, DeleteDeviceListener(this, device!!, isShowResult))
        } catch (e: NullPointerException) {
            dismissProcessDialog()
            if (!isShowResult) return
            showError(getString(R.string.unknown_error))
        }
    }

    /**
     * Handle result of deleting a device
     */
    internal fun handleDeleteDeviceComplete(deviceRemove: DeviceEntity?) {
        if (!isAdded) return
        if (deviceRemove != null) {
            when (deviceRemove.deviceTypeToken) {
                ThingType.Gateway.type -> {
                    //Kill connect MQTT
                    MQTTServiceCommand.disconnect(
                        requireContext()
                    )
                    AppTokenManager.getInstance().setGatewayPw(context, "")
                    PreferencesUtiles.setSpString(context, "openhab_ip", "")
                    activity?.application?.let { DeleteTableService.deleteAllTable(it) }
                    setAccountOpenhab()

                    //Refresh roles
                    getListRole({
                        if (isAdded) {
                            val msg = getString(R.string.delete_device_successfully)
                            showDialogDeleteSuccess(msg, deviceRemove)
                        }
                        EventBus.getDefault().post(MsgDeleteDevice(true, ThingType.Gateway.type))
                    }, true)
                }
                else -> {
                    mDeviceViewModel?.deleteDevice(deviceRemove)
                    dismissProcessDialog()
                    val msg = getString(R.string.delete_device_successfully)
                    showDialogDeleteSuccess(msg, deviceRemove)
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so the confirm path always runs. It posts MsgDeleteDevice,
     * then navigates by fragment type: dashboard, device and room lists stay put.
     * DeviceInfoFragment goes back two steps, or pops once and posts PopBackFragment for a camera.
     * Any other screen goes back one step.
     */
    private fun showDialogDeleteSuccess(msg: String, deviceRemove: DeviceEntity? = null) {
        val dialog =
            AcceptDialog.newInstance(getString(R.string.successfull), msg, getString(R.string.ok))
        dialog.isCancelable = false
        dialog.setConfirmListener(object : AcceptDialog.DialogConfirmListener {
            override fun onConfirmed() {
                val deviceTypeToken = deviceRemove?.deviceTypeToken ?: ""
                val deviceToken = deviceRemove?.deviceToken ?: ""
                EventBus.getDefault().post(MsgDeleteDevice(true, deviceTypeToken, deviceToken))
                mTempDevice = null
                when (this@BaseFragment) {
                    is DashboardFragment,
                    is DeviceFragment, is RoomFragment -> {

                    }
                    is DeviceInfoFragment -> {
                        if (deviceRemove?.deviceTypeToken != ThingType.VsmCamera.type) backFragment(2)
                        else {
                            try {
                                parentFragmentManager.popBackStackImmediate()
                                EventBus.getDefault()
                                    .post(PopBackFragment("DeviceListFragment", true))
                            } catch (e: IllegalStateException) {
                                e.printStackTrace()
                            }
                        }
                    }
                    else -> backFragment()
                }
            }
        })
        dialog.show(requireFragmentManager(), "Delete")
    }

    /**
     * The 10 s timeout uses the update-wait message, which makes startTimeoutProgress abandon the
     * pending update if no result arrives in time.
     */
    private fun doSaveDevice(newName: String?, dataEntity: DeviceEntity?) {
        if (TextUtils.isEmpty(newName)) {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.device_name_invalid)
            )
        } else {
            // Call api change name
            val msgProgress = getString(R.string.processing)
            initProgressDialog(msgProgress, false)
            val msgTimeout = getString(R.string.wating_update_device)
            showProcessDialog(false, true, 10000L, msgTimeout)
            callUpdateDevice(newName, dataEntity)
        }
    }

    /**
     * Call api to update the device name
     */
    fun callUpdateDevice(newName: String?, dataEntity: DeviceEntity?) {
        dataEntity?.thingLabel = newName
        dataEntity?.comments = newName
        val deviceType = dataEntity?.deviceTypeToken ?: ""
        if (deviceType == ThingType.Gateway.type) dataEntity?.gatewayId = null
        else {
            if (deviceType != ThingType.VsmCamera.type) dataEntity?.gatewayId =
                AppTokenManager.getInstance().getGatewayPw(context)
        }
        // Update home token
        val mHomeToken = AppTokenManager.getInstance().getHomeToken(context) ?: ""
        dataEntity?.homeToken = mHomeToken
        val id = dataEntity?.deviceToken ?: ""
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        val call = ApiUtils.getDeviceService().updateDevice(accessToken ?: "", id, dataEntity)
        val dataTemp = DeviceEntity()
        dataTemp.deviceName = newName
        dataTemp.deviceToken = id
        dataTemp.token = "change_name"
        dataTemp.status = DeviceUtils.DeviceState.Update.mode
        // A transaction code in the answer makes the listener wait for the MQTT ack, which
        // handleMqttDeviceAck matches through this Update-mode placeholder.
        mTempDevice = dataTemp
        ApiCallListener.callApi(activity, call, API_NAME_UPDATE_DEVICE, CallUpdateDeviceListener(this, newName ?: "", dataEntity))
    }

    /**
     * Open alert dialog show successfull and update device view item
     */
    fun showDialogUpdateSuccess(device: DeviceEntity?, msg: String, newName: String?) {
        dialog = AcceptDialog.newInstance(
            getString(R.string.successfull),
            msg,
            getString(R.string.ok)
        )
        dialog?.setConfirmListener(object : AcceptDialog.DialogConfirmListener {
            override fun onConfirmed() {
                EventBus.getDefault().post(MsgUpdateDeviceName(newName, device?.deviceToken ?: ""))
                EventBus.getDefault().post(MsgUpdateDeviceSuccess(device))
                try {
                    val title = view?.findViewById<TextView?>(R.id.txt_topbar_title)
                    title?.text = newName
                } catch (e: Exception) {
                    LogUtils.e(e.message)
                }
                mTempDevice = null
            }
        })
        dialog?.isCancelable = false
        dialog?.show(requireFragmentManager(), "Delete")
    }

    //confirm dialog to delete mode
    private fun showDialogDeleteScene() {
        val dialog = ChooseDialog.newInstance(
            getString(R.string.delete_mode),
            getString(R.string.delete_mode_msg)
        )
        dialog.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
            override fun onConfirmed() {
                callDeleteModeApi()
            }

            override fun onCancel() {
            }
        })
        dialog.show(activity?.supportFragmentManager!!, EditModeFragment::class.java.simpleName)
    }

    /**
     * Skipped once destroyed. After a token refresh, the whole call runs again, including a new
     * progress dialog.
     */
    private fun callDeleteModeApi() {
        // Call api delete mode resource
        try {
            if (!isDestroyed) {
                initProgressDialog()
                showProcessDialog()
                val id = mScene?.id ?: ""
                val accessToken = AppTokenManager.getInstance().getAccessToken(context)
                val call = ApiUtils.getModeService().deleteMode(accessToken ?: "", id)
                ApiCallListener.callApi(
                    activity,
                    call,
                    "DeleteMode",
                    object : ApiResponseListener<ModeDeleteResponse> {
                        override fun refreshTokenCompleted(strApiName: String?) {
                            if ("DeleteMode" == strApiName) {
                                callDeleteModeApi()
                            }
                        }

                        override fun success(
                            strApiName: String,
                            response: ModeDeleteResponse
                        ) {
                            handleDeleteResult(
                                response.isSuccess,
                                getString(R.string.delete_success)
                            )
                        }

                        override fun error(strApiName: String, error: String) {
                            handleDeleteResult(false, error)
                        }

                        override fun failure(strApiName: String, message: String) {
                            handleDeleteResult(false, message)
                        }
                    })
            }
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }
    }

    /**
     * The alert is shown on both outcomes. Only success removes the mode locally and posts
     * MsgDeleteMode.
     */
    private fun handleDeleteResult(isSuccess: Boolean, msg: String) {
        dismissProcessDialog()
        if (isSuccess) {
            deleteModeInDb()
            val mode = MsgDeleteMode(true)
            EventBus.getDefault().post(mode)
        }
        AppUtils.showAlertMsg(
            context,
            getString(R.string.notification),
            msg
        )
    }

    /**
     * A NullPointerException from the view model is caught and printed, for example when no scene
     * is held.
     */
    private fun deleteModeInDb() {
        try {
            mModeViewModel?.deleteMode(mScene)
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    protected open fun showEditRoomDialog(areaEntity: AreaEntity?) {}

    protected open fun showDialogConfirmDeleteRoom(areaEntity: AreaEntity?) {}

    protected fun setMQTTConnectionFail(listener: MQTTConnectionFailed) {}

    /**
     * Reads the shared service state, unlike isOpenHabAvailable(), which returns this fragment's
     * own copy.
     */
    fun openHabAvailable(): Boolean {
        return OpenhabConnectService.getInstance().isConnectOpen
    }

    /**
     * Returns while the fragment is not usable. action runs only when the user confirms;
     * cancelAble lets back close the dialog without it.
     */
    fun showSuccessAction(msg: String, cancelAble: Boolean = true, action: () -> Unit) {
        if (isDestroyed || isDetached || !isAdded) return

        try {
            mSwipeRefreshLayout?.isRefreshing = false
            dismissProcessDialog()
            val dialog = AcceptDialog.newInstance(
                getString(R.string.notification), msg, getString(R.string.ok)
            )
            dialog.isCancelable = cancelAble
            dialog.setConfirmListener(object : AcceptDialog.DialogConfirmListener {
                override fun onConfirmed() {
                    action()
                }
            })
            dialog.show(requireFragmentManager(), "DialogSuccess")
        } catch (e: java.lang.Exception) {
            LogUtils.e(e.message ?: "")
        }
    }

    /**
     * Needs an attached activity before starting the status check.
     */
    protected fun checkMqttServiceAlive() {
        if (activity == null) return
        MqttStatusService.startCheckStatus(requireActivity())
    }

    /**
     * Waits up to 10 seconds for the transcode to arrive over MQTT,
     * then handles the device ack on the main thread.
     */
    internal suspend fun callUpdateDeviceSuccess(listener: CallUpdateDeviceListener? = null) = withContext(Dispatchers.Default) {
        // With nI going from 10 down to 0, each pass sleeps 1 s until the checker holds the server
        // code. At nI 0 the ack is handled anyway, so the wait is at most 10 sleeps. Passing
        // mTransCode itself makes the code comparison in handleMqttDeviceAck succeed whenever a
        // request is pending.
        for (nI in 10 downTo 0) {
            if (!TranscodeCheckingSynchonized.getInstance().isExistTrancodeServerInMQTTLocal && nI > 0) {
                Thread.sleep(1000)
            } else {
                withContext(Dispatchers.Main) {
                    handleMqttDeviceAck(MsgDeviceAck(mTransCode))
                }
                break
            }
        }
    }
}
