/*
 * Base class for device detail screens, which supply their device through getDevice. On creation
 * it binds a shared key/value state map and prepares a progress dialog. Once the view exists it
 * shows the schedule button when the device type, the concrete subclass and the account role all
 * allow it. Each resume re-fetches device state, through OpenHAB when that connection is open or
 * otherwise through the gateway or the server, and then shows the room name. EventBus handlers
 * keep the device name and area in step with updates posted elsewhere, and subclasses call the
 * shared helpers to drive the edit button, the status banners and the on/off image.
 */
package com.galrelia.smarthome.base

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope

import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.common.OpenhabConnectService
import com.galrelia.smarthome.service.device.IconDeviceTypeService
import com.galrelia.smarthome.service.device.IrDeviceTypeService
import com.galrelia.smarthome.service.event.device.MsgUpdateDevice
import com.galrelia.smarthome.service.event.device.MsgUpdateDeviceName
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.mqtt.MapStateService
import com.galrelia.smarthome.service.mqtt.MqttRefreshHandlerService
import com.galrelia.smarthome.ui.chart.smartplug.BaseSmartplugChartFragment
import com.galrelia.smarthome.ui.chart.smartplug.SmartPlugChartFragment
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.airpurifier.AirPurifierCountdownFragment
import com.galrelia.smarthome.ui.device.airpurifier.AirPurifierFragment
import com.galrelia.smarthome.ui.device.curtain.CurtainOneLayerFragment
import com.galrelia.smarthome.ui.device.curtain.CurtainTwoLayerFragment
import com.galrelia.smarthome.ui.device.info.DeviceInfoFragment
import com.galrelia.smarthome.ui.device.lamp.DimmerFragment
import com.galrelia.smarthome.ui.device.lamp.LampFragment
import com.galrelia.smarthome.ui.device.plan.PlanFragment
import com.galrelia.smarthome.ui.device.template.SmartPlugFragment
import com.galrelia.smarthome.ui.device.template.VirtualTemplateFragment
import com.galrelia.smarthome.ui.device.vinswitch.SmartPlugSwitchFragment
import com.galrelia.smarthome.ui.device.vinswitch.SwitchDetailFragment
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.view.setSafeOnClickListener

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * State fetching and scheduling read the device from the DEVICE_DATA argument, while editing,
 * renaming and the on/off image use getDevice, so the two sources can differ.
 */
abstract class DeviceBaseFragment : BaseActionDeviceFragment() {
  /**
   * Assigned in onCreate, so reading it any earlier throws UninitializedPropertyAccessException.
   */
  protected lateinit var mMapState: ConcurrentHashMap<String, String>
  /**
   * The JVM getter is renamed so it does not clash with the explicit getMRefreshService below,
   * which would otherwise have the same JVM signature.
   */
  @get:JvmName("mRefreshServiceValue")
  var mRefreshService: MqttRefreshHandlerService = MqttRefreshHandlerService
    protected set
  fun getMRefreshService() = mRefreshService

  /**
   * The device property calls this on every read, so its value can change between reads; that is
   * why the code repeats device?. instead of relying on a smart cast.
   */
  abstract fun getDevice(): DeviceEntity?
  @get:JvmName("deviceValue")
  val device: DeviceEntity?
    get() = getDevice()

  /**
   * Runs here rather than in onCreate because displayScheduleFeature looks up views and uses
   * view!!.
   */
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    displayScheduleFeature()
  }

  /**
   * initMapState must run before any subclass code reads mMapState.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    initMapState()

    //Init pw
    getString(R.string.processing).let { message ->
      initProgressDialog(message, false)
    }
  }

  /**
   * State and location are refreshed on every return to the screen, not only the first time.
   */
  override fun onResume() {
    super.onResume()
    doGetStateDevice()
    updateLocationData()
  }

  /**
   * When MapStateService has no map yet, a new empty map is used, and that map belongs to this
   * fragment alone.
   */
  private fun initMapState() {
    mMapState = MapStateService.getInstance().mapState.let {
      if (it == null) {
        ConcurrentHashMap<String, String>()
      } else {
        it
      }
    }
  }

  /**
   * Waits 100 ms off the main thread before reading the room name, so it sees an area set just
   * before the call. The row is only ever made visible here, never hidden.
   */
  private fun updateLocationData() = launch {
    withContext(Dispatchers.IO) {
      delay(100)
      val roomName = device?.area?.name ?: ""
      val homeName = AppTokenManager.getInstance().getHomeName(context) ?: ""

      // For example, room "Living" with home "My Home" shows "Living", while a room named the same
      // as the home, or no room, leaves the row as it is.
      if (roomName.isEmpty() || roomName == homeName) {
        return@withContext
      } else {
        // Views may only be touched on the main thread, hence the switch back.
        withContext(Dispatchers.Main) {
          view?.findViewById<LinearLayout>(R.id.ll_location)?.isVisible = true
          view?.findViewById<TextView?>(R.id.tv_location)?.text = roomName
        }
      }
    }
  }

  /**
   * The second argument to DeviceInfoFragment is true only when this screen is a
   * SmartPlugChartFragment. The info screen goes into R.id.content.
   */
  protected open fun handleEditAction() {
    device ?: return
    FragmentUtils.addFragment(
      fragmentManager, DeviceInfoFragment.newInstance(
        device, this is SmartPlugChartFragment
      ), R.id.content, true
    )
  }

  //======================================================================
  /**
   * Event Bus
   */
  //======================================================================
  @Subscribe(threadMode = ThreadMode.POSTING)
  fun onMessageEvent(result: MsgUpdateDeviceName?) {
    // Null events are dropped before the open updateDevice, so overrides never receive null.
    if (result == null) return
    updateDevice(result)
  }

  /**
   * Elvis binds tighter than !=, so a device with no token is compared as "". Events for other
   * devices are ignored.
   */
  open fun updateDevice(result: MsgUpdateDeviceName) {
    if (device?.deviceToken ?: "" != result.deviceToken) return
    val name = result.name ?: ""

    // An empty name is ignored. Any exception from the view update is logged instead of
    // propagated.
    try {
      if (name.isNotEmpty()) {
        device?.deviceName = name
        view?.findViewById<TextView>(R.id.txt_name)?.text = name
      }
    } catch (e: Exception) {
      LogUtils.e(e.message)
    }

  }


  /**
   * Only the area is copied from the event's entity. Re-running updateLocationData then shows the
   * new room name.
   */
  @Subscribe(threadMode = ThreadMode.POSTING)
  fun onMessageEvent(result: MsgUpdateDevice?) {
    if (result == null) return
    result.deviceEntity ?: return
    val device = result.deviceEntity
    this.device?.area = device.area
    updateLocationData()
  }

  /**
   * Requires a device; the !! throws if getDevice returns null.
   */
  private fun transisToEditLocation() {
    showDialogChangeLocation(device!!)
  }

  //======================================================================
  /**
   * Method Common for all Easy device
   */
  //======================================================================
  //Get State
  open fun doGetStateDevice() {
    // Exactly one path runs, and the choice depends only on whether the OpenHAB connection is
    // currently open.
    if (OpenhabConnectService.getInstance().isConnectOpen) {
      getStateDeviceOpenHab()
    } else {
      getStateDeviceSw()
    }
  }

  /**
   * Only for config device types. It takes the first item linked to the "config" channel and sends
   * it "REFRESH". A missing or empty item sends nothing.
   */
  private fun refreshConfig(device: DeviceEntity?) {
    device?.let {
      if (DeviceUtils.isConfigDevice(it.deviceTypeToken ?: "")) {
        val config =
          AppUtils.getItemValueList(device.itemChannelLinkHashMap, "config")?.getOrNull(0)
            ?: return
        if (config.isEmpty()) return
        doSendCmd(device, config, "REFRESH", null)
      }
    }
  }

  /**
   * Sends only when an OpenHAB IP is stored and the connection is open. listDevice is not used,
   * and all three callbacks are empty, so the outcome is discarded.
   */
  private fun doSendCmd(
    device: DeviceEntity?,
    channelName: String,
    command: String,
    listDevice: MutableList<DeviceEntity>?
  ) {
    val ipAdrressServerOpenHab =
      PreferencesUtiles.getSpString(context, "openhab_ip", "")
    val isConnectOpenHab = OpenhabConnectService.getInstance().isConnectOpen

    if (!TextUtils.isEmpty(ipAdrressServerOpenHab) && isConnectOpenHab) {
      ApiUtils.getThingService(getServerOpenHabIp()).sendCmd(channelName, command)
        .let { call ->
          ApiCallListener.callApi(activity, call, "SendCmd", object : ApiResponseListener<Void> {
            override fun success(strApiName: String, response: Void?) {
            }

            override fun error(strApiName: String, error: String) {
            }

            override fun failure(strApiName: String, message: String) {
            }
          })
        }
    }
  }

  /**
   * IR devices are addressed by their gateway bridge_id and all other types by their uid. An empty
   * id means no request is made.
   */
  private fun getStateDeviceOpenHab() {
    val device =
      arguments?.getSerializable(DEVICE_DATA) as DeviceEntity?

    var bridgeId: String = if (device?.deviceTypeToken == ThingType.IrDevice.type) {
      device?.configurationGatewayClass?.bridge_id ?: ""
    } else {
      device?.configurationGatewayClass?.uid ?: ""
    }

    if (bridgeId.isEmpty()) return
    getStateDeviceOpenHab(bridgeId)
  }

  /**
   * With no stored gateway password, state comes from the server by device token, plus a Wi-Fi
   * refresh. Otherwise it is read from the gateway using the same bridge_id/uid choice as the
   * OpenHAB path.
   */
  private fun getStateDeviceSw() {
    val device =
      arguments?.getSerializable(DEVICE_DATA) as DeviceEntity?
    val gatewayPw = AppTokenManager.getInstance().getGatewayPw(context)
    if (gatewayPw.isNullOrEmpty()) {
      callRefreshDeviceState(device?.deviceToken ?: "")
      callRefreshDeviceWifi()
    } else {
      var deviceId: String = if (ThingType.IrDevice.type == (device?.deviceTypeToken)) {
        device?.configurationGatewayClass?.bridge_id ?: ""
      } else {
        device?.configurationGatewayClass?.uid ?: ""
      }

      LogUtils.e("getStateDeviceSw ${device?.deviceName}   ===    $deviceId")

      if (deviceId.isEmpty()) return


      getAllStateSw(deviceId, device)
    }
  }

  /**
   * Runs in the view lifecycle scope, so the work is cancelled when the view is destroyed.
   * viewLifecycleOwner must be called while a view exists.
   */
  private fun callRefreshDeviceState(deviceToken: String?) {
    if (deviceToken.isNullOrEmpty()) return

    viewLifecycleOwner.lifecycleScope.launch {
      coroutineScope {
        withContext(Dispatchers.IO) {
          // With a context but no network, an error is shown and no request is made. A null
          // context skips this check.
          if (context != null && !AppUtils.isConnectedToNetwork(context)) {
            showError(getString(R.string.internet_disconnected))
            return@withContext
          }
          // With no access token nothing is requested. Exceptions from getStateDevice are
          // swallowed, so a failed refresh leaves the screen unchanged.
          val accessToken = AppTokenManager.getInstance().getAccessToken(context)
          accessToken?.let {
            try {
              getStateDevice(it, listOf(deviceToken))
            } catch (e: Exception) {
            }
          }
        }
      }
    }

  }

  @JvmOverloads
  open fun updateStateDisconnected(
    disconnectFromDevice: Boolean,
    image: View? = null
  ) {
    image?.isVisible = !disconnectFromDevice
    if (!disconnectFromDevice) {
      view!!.findViewById<TextView>(R.id.msg_disconnect_summary)?.isVisible = false
      view!!.findViewById<TextView>(R.id.device_status)?.isVisible = false
    } else {
      // If DeviceUtils returns no message, the banners keep their previous state and text. Each
      // view!! requires the fragment's view to exist.
      val disconnectMessage =
        DeviceUtils.getDisconnectMessage(context, disconnectFromDevice) ?: return
      view!!.findViewById<TextView>(R.id.msg_disconnect_summary)?.isVisible = true
      view!!.findViewById<TextView>(R.id.device_status)?.isVisible = true
      view!!.findViewById<TextView>(R.id.msg_disconnect_summary)?.text =
        disconnectMessage.title
      view!!.findViewById<TextView>(R.id.device_status)?.text =
        disconnectMessage.detail
    }
  }

  /**
   * Uses the same two TextViews as updateStateDisconnected, so whichever of the two is called last
   * decides what they show.
   */
  open fun updateStateUpdateOTA(
    isUpdateOTA: Boolean
  ) {
    if (!isUpdateOTA) {
      view!!.findViewById<TextView>(R.id.msg_disconnect_summary)?.isVisible = false
      view!!.findViewById<TextView>(R.id.device_status)?.isVisible = false
    } else {
      view!!.findViewById<TextView>(R.id.msg_disconnect_summary)?.isVisible = true
      view!!.findViewById<TextView>(R.id.device_status)?.isVisible = true
      view!!.findViewById<TextView>(R.id.msg_disconnect_summary)?.text =
        resources.getString(R.string.device_is_updating)
      view!!.findViewById<TextView>(R.id.device_status)?.text =
        resources.getString(R.string.device_is_updating_please_try_again)

    }
  }

  /**
   * Status is stored as "active" or "off". Turning on hides the image only for air conditioners
   * and RGB controllers; other types keep its current visibility. Turning off always shows it.
   */
  open fun updateStateOnOff(image: SimpleDraweeView?, isOn: Boolean) {
    device?.status = if (isOn) "active" else "off"
    image?.also {
      if (isOn && listOf<String>(
          ThingType.Airconditioner.type,
          ThingType.VinsmartRgbController.type
        ).contains(device?.deviceTypeToken))
        it.isVisible = false
      if (!isOn) it.isVisible = true
      // Redraws the image from the updated status. device!! throws when no device is set.
      DeviceUtils.displayDeviceImageOnOff(
        device!!,
        IrDeviceTypeService.getInfraredDeviceTypeList(),
        IconDeviceTypeService.getIconDeviceTypeList(), it
      )
    }

  }

  /**
   * The edit button is shown and wired only for owners or admins outside the demo account.
   * Otherwise it keeps its layout visibility.
   */
  protected fun setupActionDevice() {
    if (isOwnerOrAdmin() && !isDemoAccount()) {
      view?.findViewById<ImageView?>(R.id.img_edit)?.isVisible = true
      view?.findViewById<ImageView?>(R.id.img_edit)?.setSafeOnClickListener {
        handleEditAction()
      }
    }
  }

  /**
   * Same as above, but searches the given root instead of this fragment's view, for callers whose
   * layout is not yet available as view.
   */
  protected fun setupActionDevice(viewRoot: View?) {
    if (isOwnerOrAdmin() && !isDemoAccount()) {
      viewRoot?.findViewById<ImageView?>(R.id.img_edit)?.isVisible = true
      viewRoot?.findViewById<ImageView?>(R.id.img_edit)?.setSafeOnClickListener {
        handleEditAction()
      }
    }
  }

  /**
   * False for a null type or the demo account. Otherwise true only for the listed types, for
   * example SmartPlug or Curtain1.
   */
  protected fun isDisplaySchedule(
    deviceTypeToken: String?
  ): Boolean {
    return if (deviceTypeToken == null || isDemoAccount()) false else deviceTypeToken == ThingType.SmartPlug.type
        || deviceTypeToken == ThingType.VsmartPlug.type
        || deviceTypeToken == ThingType.VirtualDevice.type
        || deviceTypeToken == ThingType.VinSmartDimmer.type
        || deviceTypeToken == ThingType.VinsmartRgbController.type
        || deviceTypeToken == ThingType.Curtain2LayerNew.type
          || deviceTypeToken == ThingType.VinsmartSwitch1.type
          || deviceTypeToken == ThingType.VinsmartSwitch1OneWire.type
          || deviceTypeToken == ThingType.VinsmartSwitch2OneWire.type
          || deviceTypeToken == ThingType.VinsmartSwitch2.type
          || deviceTypeToken == ThingType.VinsmartSwitch3.type
          || deviceTypeToken == ThingType.VinsmartSwitch4.type
          || deviceTypeToken == ThingType.Curtain1New.type
          || deviceTypeToken == ThingType.Curtain1.type
          || deviceTypeToken == ThingType.AirPurifier.type
        || deviceTypeToken == ThingType.AirPurifier_PO600.type
        || deviceTypeToken == ThingType.AirPurifier_BA400.type
        || deviceTypeToken == ThingType.AirPurifier_PO800.type
  }

  /**
   * Schedules are offered only on these detail screens, and is also matches their subclasses.
   */
  protected fun isDetailDeviceFragment(): Boolean {
    return this is SmartPlugFragment
        || this is VirtualTemplateFragment
        || this is DimmerFragment
        || this is LampFragment
        || this is CurtainTwoLayerFragment
        || this is SwitchDetailFragment
        || this is CurtainOneLayerFragment
        || this is AirPurifierFragment
        || this is SmartPlugSwitchFragment
        || this is BaseSmartplugChartFragment
  }

  /**
   * All four conditions must pass before the button is shown. The device and type are captured
   * once, so the click uses these values even if getDevice changes later.
   */
  private fun displayScheduleFeature() {
    val device =
      arguments?.getSerializable(DEVICE_DATA) as DeviceEntity?
    val deviceTypeToken = device?.deviceTypeToken ?: ""

    if (!isDisplaySchedule(
        deviceTypeToken
      ) || !isDetailDeviceFragment() || isDemoAccount() || !isOwnerOrAdmin()
    ) return
    view!!.findViewById<AppCompatImageButton>(R.id.img_schedule)?.isVisible = true
    view!!.findViewById<AppCompatImageButton>(R.id.img_schedule)?.setSafeOnClickListener {
      // The four air purifier types open a countdown screen; every other schedulable type opens
      // PlanFragment, whose device!! throws if the argument was missing.
      if (deviceTypeToken == ThingType.AirPurifier.type
        || deviceTypeToken == ThingType.AirPurifier_BA400.type
        || deviceTypeToken == ThingType.AirPurifier_PO600.type
        || deviceTypeToken == ThingType.AirPurifier_PO800.type
      ) {
        FragmentUtils.addFragment(
          fragmentManager, AirPurifierCountdownFragment.newInstance(
            device
          ), R.id.content, true
        )
      } else {
        FragmentUtils.addFragment(fragmentManager, PlanFragment.newInstance(device!!), R.id.content, true)
      }
    }
  }

  //======================================================================
  /**
   * Api Server
   */
  //======================================================================
  fun getDetailDevice(
    deviceToken: String?,
    action: ((DeviceEntity?) -> Any?)
  ) {
    // An empty or null token shows the failure message without calling the server.
    if (deviceToken.isNullOrEmpty()) {
      showError(getString(R.string.get_info_device_fail))
      return
    }
    val accessToken = AppTokenManager.getInstance().getAccessToken(context)
    ApiUtils.getDeviceService().getDetailDevice(accessToken, deviceToken)
      .let { call ->
        ApiCallListener.callApi(activity, call, "DetailDevice", object : ApiResponseListener<BaseResponse<DeviceEntity>> {
          override fun success(strApiName: String?, response: BaseResponse<DeviceEntity>?) {
            // action runs only for a successful response, and the data it receives may still be
            // null. Non-success responses show the generic failure message.
            if(response != null && response.isSuccess()) {
              action(response.getData())
            }else {
              showError(getString(R.string.get_info_device_fail))
            }
          }

          // Transport errors and failures show the message as received, or an empty string when it
          // is null.
          override fun error(strApiName: String?, error: String?) {
            showError(error ?: "")
          }

          override fun failure(strApiName: String?, message: String?) {
            showError(message ?: "")
          }
        })
      }

  }

  /**
   * Argument keys and constants shared with subclasses. DEVICE_DATA is the key that the state and
   * schedule methods read the device from.
   */
  companion object {
    const val ROOT_NAME = "root"
    const val AUTO_ACTION = "auto_action"
    const val DEVICE_LEARN = "device_learn"
    const val KEY_ACTION = "action"
    /**
     * 10 * 1000L gives 10,000 ms, that is ten seconds.
     */
    const val TIME_OUT_CONTROL = 10 * 1000L
    const val DEVICE_DATA = "device_data"
    const val COMMAND_DATA = "command_data"
  }
}
