/*
 * Sends one command to a device channel by one of three routes. For a demo account, DemoDataUtils
 * receives the command with a topic chosen from the gateway password, and MsgExecSuccess is
 * posted. For a real account with a stored openhab_ip and an open OpenhabConnectService
 * connection, the command goes to the REST sendCmd endpoint, and any error or failure falls back
 * to a per-device-type service. Otherwise that per-type service is used directly, run from a
 * background AsyncTask. The constructor subscribes to the home's device list so that later calls
 * see the latest list, setCommandName stores a name handed to every per-type service, and dispose
 * cancels the most recently started task.
 */
package com.galrelia.smarthome.service.common.stt

import android.os.AsyncTask
import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.common.OpenhabConnectService
import com.galrelia.smarthome.service.common.stt.service.IExecuteDeviceService
import com.galrelia.smarthome.service.common.stt.service.IExecuteListener
import com.galrelia.smarthome.service.device.AirPurifierService
import com.galrelia.smarthome.service.device.AirService
import com.galrelia.smarthome.service.device.CurtainService
import com.galrelia.smarthome.service.device.DimmerService
import com.galrelia.smarthome.service.device.FanService
import com.galrelia.smarthome.service.device.GoogleHomeService
import com.galrelia.smarthome.service.device.IrobotService
import com.galrelia.smarthome.service.device.LampService
import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.device.SirentService
import com.galrelia.smarthome.service.device.SmartPlugService
import com.galrelia.smarthome.service.device.TelevisionService
import com.galrelia.smarthome.service.device.ValveWaterGeekLinkService
import com.galrelia.smarthome.service.device.VirtualService
import com.galrelia.smarthome.service.device.XiaomiCleanService
import com.galrelia.smarthome.service.device.XiaomiGenericService
import com.galrelia.smarthome.service.device.command.ICommandListener
import com.galrelia.smarthome.service.event.scene.MsgExecSuccess
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.demo.DemoDataUtils
import com.galrelia.smarthome.utils.searching.DeviceEntitySearchUtil
import org.greenrobot.eventbus.EventBus
import java.lang.ref.WeakReference

/**
 * Implements IExecuteDeviceService for one activity. It keeps both the strong mActivity and a
 * WeakReference to it. The strong one is used for preferences and the REST call, and the weak one
 * for the view model, the per-type services and the UI-thread posting.
 */
class ExecuteDeviceServiceImpl(private val mActivity: FragmentActivity) : IExecuteDeviceService {

    /**
     * Built once in init from mActivity. Each later read goes through get(), so code using it must
     * cope with a null activity even though mActivity itself is held.
     */
    private var mWeakActivity: WeakReference<FragmentActivity>? = null
    private var mDeviceViewModel: DeviceViewModel? = null

    /**
     * Filled asynchronously by the LiveData observer registered in init, so it is null until the
     * first emission. sendCommand substitutes an empty list for the parent lookup, while
     * doCallCmdSw passes the raw, possibly null value to the AC, TV, FAN and virtual services.
     */
    private var mListDevice: List<DeviceEntity>? = null

    /**
     * Holds only the most recently started task: each doSendCmdSwAsync overwrites it, so dispose
     * can reach only that one.
     */
    private var mCallAsync: CallCommandSwAsync? = null

    /**
     * Read when doCallCmdSw runs on the worker thread, not when sendCommand is called, so a
     * setCommandName between the two changes which name the service gets.
     */
    private var mCmdName = ""

    init {
        mCmdName = ""
        mWeakActivity = WeakReference<FragmentActivity>(mActivity)
        val homeToken = AppTokenManager.getInstance().getHomeToken(mWeakActivity?.get())
        // ViewModelProvider is scoped to the activity, so this DeviceViewModel instance is shared
        // with anything else in the same activity. The !! is safe to evaluate here only because
        // mActivity still holds the activity strongly.
        mDeviceViewModel = ViewModelProvider(mWeakActivity!!.get()!!).get(DeviceViewModel::class.java)
        if (mDeviceViewModel != null) {
            // If getDeviceHome returns null, no observer is attached and mListDevice stays null
            // for the object's lifetime. The observer is bound to the activity's lifecycle, so
            // updates stop once the activity is destroyed. LiveData.observe must be called on the
            // main thread, so this class has to be constructed there.
            mDeviceViewModel!!.getDeviceHome(homeToken)?.observe(mWeakActivity!!.get()!!,
                Observer<List<DeviceEntity>?> { listDevice -> mListDevice = listDevice })
        }
    }

    /**
     * Applies to every command sent after it, until called again. Nothing resets it between
     * commands.
     */
    override fun setCommandName(name: String) {
        mCmdName = name
    }

    /**
     * Chooses the route from the account type first, then from the stored openhab_ip and
     * connection state. In the REST route, callback fires once whether the REST call succeeds or
     * falls back. In the direct route it is handed to the per-type service.
     */
    override fun sendCommand(device: DeviceEntity, channelName: String, command: String,callback: IExecuteListener?) {
        if (AppTokenManager.getInstance().isDemoAccount(mWeakActivity?.get()!!)) {
            var deviceParent = device
            // In demo mode a virtual device is replaced by its parent from the current device
            // list. If the list is still empty or no parent is found, the virtual device itself is
            // used.
            if (deviceParent.deviceTypeToken == ThingType.VirtualDevice.type) {
                val deviceParentTemp = DeviceEntitySearchUtil.getInstance()
                    .getParentDeviceFromID(device, mListDevice ?: emptyList())
                if (deviceParentTemp != null) {
                    deviceParent = deviceParentTemp
                }
            }
            // With no gateway password stored, the topic is the parent's "state_topic" entry from
            // its gateway configuration map. Otherwise it is the shared persistence topic.
            val topic = if (TextUtils.isEmpty(AppTokenManager.getInstance().getGatewayPw(mWeakActivity?.get()!!))) {
                AppUtils.getValueFromKey(
                    deviceParent.configurationGatewayHashMap,
                    "state_topic"
                )
            } else {
                PersistenceService.getPersistenceTopic()
            }
            DemoDataUtils.getInstance().sendDemoCommand(topic, deviceParent, channelName, command)
            // Posts MsgExecSuccess(true) as soon as the demo command has been handed off, without
            // waiting for any reply.
            updateStateMode(true)
        } else {
            // The empty default means a missing preference fails the length check below, which
            // sends the command straight down the per-type route.
            val ipOpenhab: String = PreferencesUtiles.getSpString(mActivity, "openhab_ip", "")
            if (ipOpenhab.length > 0 && OpenhabConnectService.getInstance().isConnectOpen) {
                // The base URL is built from the stored value as given, so openhab_ip must hold a
                // host, optionally with a port, and no scheme.
                val api = ApiUtils.getThingService("https://$ipOpenhab/rest/")
                val callSendCmd = api.sendCmd(channelName, command)
                // The response type is Void, so only the outcome matters. On success the event is
                // posted before callback, so subscribers of MsgExecSuccess are notified no later
                // than the caller.
                ApiCallListener.callApi(mActivity,callSendCmd,"SendCmd",object : ApiResponseListener<Void?> {
                        override fun success(strApiName: String, response: Void?) {
                            updateStateMode(true)
                            callback?.onExecuted()
                        }

                        override fun error(strApiName: String, error: String) {
                            // Both the error and failure paths retry through the per-type service
                            // and call onExecuted at once. The retry gets no callback, so callback
                            // fires only once for one command.
                            doSendCmdSwAsync(device, channelName, command, null)
                            callback?.onExecuted()
                        }

                        override fun failure(strApiName: String, message: String) {
                            doSendCmdSwAsync(device, channelName, command, null)
                            callback?.onExecuted()
                        }
                }, "")
            } else {
                // Without a usable REST connection the caller's callback travels with the task,
                // and the per-type service's listener is the only thing that ever calls it.
                doSendCmdSwAsync(device, channelName, command, callback)
            }
        }
    }

    /**
     * A new AsyncTask is created for every command because an AsyncTask instance can be executed
     * only once. Storing it replaces the previous reference even if that task is still running.
     */
    private fun doSendCmdSwAsync(device: DeviceEntity, channelName: String, command: String,callback: IExecuteListener?){
        // Logs at error level with the command, channel and device name on every dispatch,
        // including REST fallbacks.
        LogUtils.e("Cmd Generate doSendCmdSwAsync: command is $command - channelName is $channelName - device name is ${device.deviceName}")
        mCallAsync = CallCommandSwAsync(device, channelName, command,callback)
        mCallAsync!!.execute()
    }

    /**
     * doCallCmdSw -> sends the command through the service matching the device type
     */
    private fun doCallCmdSw(device: DeviceEntity?, channelName: String, command: String,callback: IExecuteListener?) {
        // The device type token selects exactly one service in the chain below. Each branch
        // creates a fresh service, passes mCmdName, calls doSendCmdViaApi and maps both success
        // and failure to onExecuted, so the caller learns that the command finished but not
        // whether it worked.
        val token = device?.deviceTypeToken
        if (token == ThingType.IrDevice.type) {
            // IR devices are further split by their configured ir_type. "AC" and "Air Conditioner"
            // share AirService, and an ir_type matching none of the cases leaves the when without
            // making any call.
            when (device!!.configurationGatewayClass.ir_type) {
                "AC", "Air Conditioner" -> {
                    val airService =  AirService()
                    airService.setCommandName(mCmdName)
                    // AirService reports through ApiResponseListener, so three outcomes (success,
                    // error and failure) all collapse into onExecuted. It also receives the
                    // current device list.
                    airService.doSendCmdViaApi(mWeakActivity?.get(), channelName, command, device,mListDevice,
                        object : ApiResponseListener<Any?> {
                            override fun success(strApiName: String?, response: Any?) {
                                callback?.onExecuted()
                            }

                            override fun error(strApiName: String?, error: String?) {
                                callback?.onExecuted()

                            }

                            override fun failure(strApiName: String?, message: String?) {
                                callback?.onExecuted()
                            }
                        }
                    )
                }
                "TV" -> {
                    // The TV branch, like FAN, receives mListDevice alongside the device.
                    val televisionService =  TelevisionService()
                    televisionService.setCommandName(mCmdName)
                    televisionService.doSendCmdViaApi(mWeakActivity?.get(), channelName, command, device,mListDevice,
                        object : ICommandListener {
                            override fun onSendSuccess() {
                                callback?.onExecuted()
                            }

                            override fun onSendFailed() {
                                callback?.onExecuted()
                            }
                        })


                }
                "FAN" -> {
                    // Same pattern as TV, using FanService.
                    val fanService =  FanService()
                    fanService.setCommandName(mCmdName)
                    fanService.doSendCmdViaApi(mWeakActivity?.get(), channelName, command, device,mListDevice,
                        object : ICommandListener {
                            override fun onSendSuccess() {
                                callback?.onExecuted()
                            }

                            override fun onSendFailed() {
                                callback?.onExecuted()
                            }
                        })
                }
            }
        } else if (token == ThingType.VirtualDevice.type) {
            // Virtual devices also get mListDevice, while every branch after this passes null in
            // its place.
            val virtualService =  VirtualService()
            virtualService.setCommandName(mCmdName)
            virtualService.doSendCmdViaApi(mWeakActivity?.get(), channelName, command, device,mListDevice,
                object : ICommandListener {
                    override fun onSendSuccess() {
                        callback?.onExecuted()
                    }

                    override fun onSendFailed() {
                        callback?.onExecuted()
                    }
                })

        } else if (token == ThingType.Curtain1.type || token == ThingType.Curtain1New.type || token == ThingType.Curtain2LayerNew.type || token == ThingType.Curtain2Layer.type) {
            // Four curtain tokens, the old and new one-layer and two-layer kinds, share one
            // CurtainService path.
            val curtainService =  CurtainService()
            curtainService.setCommandName(mCmdName)
            curtainService.doSendCmdViaApi(mWeakActivity?.get(), channelName, command, device,null,
                object : ICommandListener {
                    override fun onSendSuccess() {
                        callback?.onExecuted()
                    }

                    override fun onSendFailed() {
                        callback?.onExecuted()
                    }
                })

        } else if (token == ThingType.Airconditioner.type) {

        } else if (token == ThingType.LightPhilips.type || token == ThingType.LightPhilipsZigbee.type || token == ThingType.VinsmartRgbController.type) {

            // Two Philips light tokens and the Vinsmart RGB controller are all handled by
            // LampService.
            val lampService =  LampService()
            lampService.setCommandName(mCmdName)
            lampService.doSendCmdViaApi(
                mWeakActivity?.get(),
                channelName, command, device,
                null,
                object : ICommandListener {
                    override fun onSendSuccess() {
                        callback?.onExecuted()
                    }

                    override fun onSendFailed() {
                        callback?.onExecuted()
                    }
                })

        } else if (token == ThingType.VinSmartDimmer.type) {
            val dimmerService =  DimmerService()
            dimmerService.setCommandName(mCmdName)
            dimmerService.doSendCmdViaApi(
                mWeakActivity?.get(),
                channelName, command, device,
                null,
                object : ICommandListener {
                    override fun onSendSuccess() {
                        callback?.onExecuted()
                    }

                    override fun onSendFailed() {
                        callback?.onExecuted()
                    }
                })

        } else if (token == ThingType.GoogleHome.type) {
            val googleHomeService =  GoogleHomeService()
            googleHomeService.setCommandName(mCmdName)
            googleHomeService.doSendCmdViaApi(
                mWeakActivity?.get(),
                channelName, command, device,
                null,
                object : ICommandListener {
                    override fun onSendSuccess() {
                        callback?.onExecuted()
                    }

                    override fun onSendFailed() {
                        callback?.onExecuted()
                    }
                })
        } else if (token == ThingType.VinsmartSiren.type) {
            val sirentService =  SirentService()
            sirentService.setCommandName(mCmdName)
            sirentService.doSendCmdViaApi(
                mWeakActivity?.get(),
                channelName, command, device,
                null,
                object : ICommandListener {
                    override fun onSendSuccess() {
                        callback?.onExecuted()
                    }

                    override fun onSendFailed() {
                        callback?.onExecuted()
                    }
                })
        } else if (token == ThingType.SmartPlug.type || token == ThingType.XiaomiPlug.type || token == ThingType.VsmartPlug.type) {
            val smartPlugService =  SmartPlugService()
            smartPlugService.setCommandName(mCmdName)
            smartPlugService.doSendCmdViaApi(
                mWeakActivity?.get(),
                channelName, command, device,
                null,
                object : ICommandListener {
                    override fun onSendSuccess() {
                        callback?.onExecuted()
                    }

                    override fun onSendFailed() {
                        callback?.onExecuted()
                    }
                })
        } else if (token == ThingType.XiaomiGeneric1.type || token == ThingType.XiaomiGeneric2.type || token == ThingType.XiaomiGeneric3.type || token == ThingType.XiaomiGeneric4.type) {
            // The four Xiaomi generic tokens are split again by DeviceUtils.isXiaomiCleanDevice:
            // cleaning devices go to XiaomiCleanService and all others to XiaomiGenericService.
            if (DeviceUtils.isXiaomiCleanDevice(device)) {
                val xiaomiCleanService =  XiaomiCleanService()
                xiaomiCleanService.setCommandName(mCmdName)
                xiaomiCleanService.doSendCmdViaApi(
                    mWeakActivity?.get(),
                    channelName, command, device,
                    null,
                    object : ICommandListener {
                        override fun onSendSuccess() {
                            callback?.onExecuted()
                        }

                        override fun onSendFailed() {
                            callback?.onExecuted()
                        }
                    })
            } else {
                val xiaomiGenericService =  XiaomiGenericService()
                xiaomiGenericService.setCommandName(mCmdName)
                xiaomiGenericService.doSendCmdViaApi(
                    mWeakActivity?.get(),
                    channelName, command, device,
                    null,
                    object : ICommandListener {
                        override fun onSendSuccess() {
                            callback?.onExecuted()
                        }

                        override fun onSendFailed() {
                            callback?.onExecuted()
                        }
                    })

            }
        } else if (token == ThingType.ValveWaterGeekLink.type) {
            // Same dispatch pattern, using ValveWaterGeekLinkService with no device list.
            val valveWaterService = ValveWaterGeekLinkService()
            valveWaterService.setCommandName(mCmdName)
            valveWaterService.doSendCmdViaApi(
                mWeakActivity?.get(),
                channelName, command, device,
                null,
                object : ICommandListener {
                    override fun onSendSuccess() {
                        callback?.onExecuted()
                    }

                    override fun onSendFailed() {
                        callback?.onExecuted()
                    }
                })
        }
        else if (token == ThingType.Irobot.type) {
            // Same dispatch pattern, using IrobotService.
            val irobotService = IrobotService()
            irobotService.setCommandName(mCmdName)
            irobotService.doSendCmdViaApi(mWeakActivity?.get(),channelName, command, device,null,
                object : ICommandListener {
                    override fun onSendSuccess() {
                        callback?.onExecuted()
                    }

                    override fun onSendFailed() {
                        callback?.onExecuted()
                    }
                })

        } else if(token == ThingType.AirPurifier_BA400.type || token == ThingType.AirPurifier_PO600.type || token == ThingType.AirPurifier_PO800.type){
            // All three purifier models, BA400, PO600 and PO800, share AirPurifierService.
            val purifierService = AirPurifierService()
            purifierService.setCommandName(mCmdName)
            purifierService.doSendCmdViaApi(mWeakActivity?.get(),channelName, command, device,null,
                object : ICommandListener {
                    override fun onSendSuccess() {
                        callback?.onExecuted()
                    }

                    override fun onSendFailed() {
                        callback?.onExecuted()
                    }
                })
        }
    }



    /**
     * Declared inner so that doInBackground can call doCallCmdSw, which reads mCmdName,
     * mListDevice and mWeakActivity at run time. This also means the task holds a reference to
     * this service object while it runs.
     */
    private inner class CallCommandSwAsync(
        val device: DeviceEntity,
        val channelName: String,
        val command: String,
        val callback: IExecuteListener?
    ) : AsyncTask<Void?, Void?, Void?>() {

        /**
         * Only starts the dispatch on the worker thread. There is no onPostExecute, so completion
         * reaches the caller solely through callback, on whatever thread the chosen service's
         * listener uses.
         */
        override fun doInBackground(vararg params: Void?): Void? {
            doCallCmdSw(device, channelName, command,callback)
            return null
        }
    }

     /**
     * Posts MsgExecSuccess on the UI thread while the activity is still alive
     */
    private fun updateStateMode(isActive: Boolean) {
        // Posts nothing if the weak reference is cleared or the activity is finishing or
        // destroyed. In those cases MsgExecSuccess is silently dropped.
        if (mWeakActivity?.get() != null && !mWeakActivity!!.get()!!
                .isFinishing && !mWeakActivity!!.get()!!.isDestroyed
        ) {
            // runOnUiThread runs the Runnable at once when already on the main thread, and queues
            // it otherwise, so subscribers always receive the event on the main thread.
            mWeakActivity?.get()?.runOnUiThread(Runnable {
                EventBus.getDefault().post(
                    MsgExecSuccess(
                        isActive
                    )
                )
            })
        }

    }

    /**
     * Cancels only the task held in mCallAsync, passing true so its worker thread may be
     * interrupted. Tasks started earlier and already replaced by a later call are not reached.
     * Clearing the field makes a second dispose call do nothing.
     */
    override fun dispose() {
        if (mCallAsync != null){
            mCallAsync?.cancel(true)
            mCallAsync = null
        }
    }
}
