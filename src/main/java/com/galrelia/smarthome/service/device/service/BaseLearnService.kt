/*
 * Sends a learned IR command through the mode service's execute-device API and builds the payloads
 * used for IR control, learning and confirmation. doSendCmdViaApi finds the IR controller on the
 * device's bridge and gets the site token from that controller's channel-link map. It packs the
 * tokens into a CommandSiteWhere and reports the outcome with showSuccess or showError. After a
 * token refresh for this API it calls itself again with the same arguments. The generate methods
 * only assemble model objects, and Gson serialises the control and confirm requests; isActive and
 * isTvOn count a value as on when it contains POWER_ON.
 */
package com.galrelia.smarthome.service.device.service

import android.app.Activity
import android.text.TextUtils
import com.google.gson.Gson
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.AirService
import com.galrelia.smarthome.service.device.BaseService
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.TypeCommand
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.IrDeviceControlRequest
import com.galrelia.smarthome.service.model.device.IrDeviceTvCommand
import com.galrelia.smarthome.service.model.device.IrDeviceTvData
import com.galrelia.smarthome.service.model.device.IrDeviceTvDataServer
import com.galrelia.smarthome.service.model.mode.CommandSiteWhere
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.utils.AppTokenManager
import java.lang.ref.WeakReference
import java.util.Locale

class BaseLearnService : BaseService(), ICommandLearn {

	/**
	 * Each entry carries one of the companion's power texts.
	 */
	enum class IrTvCommand(val command: String) {
		OFF(POWER_OFF),
		ON(POWER_ON)
	}

 	override fun doSendCmdViaApi(
		activity: Activity?, channelLink: String?, command: String?, deviceEntity: DeviceEntity?, deviceEntities: List<DeviceEntity>?
 	) {
		// The show helpers read the activity through this weak reference, so they get null once
		// the activity has been garbage-collected.
		val activityref = WeakReference(activity)


		// A null list stops with a system error only while the activity is still present; with no
		// activity, execution goes on and getIrController receives the null list.
		if (deviceEntities == null && activityref.get() != null) {
			showError(activityref.get(), activityref.get()!!.getString(R.string.system_error))
			return
		}

		val accessToken = AppTokenManager.getInstance().getAccessToken(activity)
		val customerToken = AppTokenManager.getInstance().getCustomerToken(activity)

		// A missing gateway or device token becomes an empty string rather than null.
		val bridgeId = deviceEntity?.configurationGatewayClass?.bridge_id?:""
		val thingToken = deviceEntity?.deviceToken?:""

		val irDeviceEntity = AirService.getInstance().getIrController(bridgeId, deviceEntities)

		// If no IR controller is found, nothing is sent and no error is shown.
		if (irDeviceEntity != null) {
			val deviceTypeToken = irDeviceEntity.deviceTypeToken?:""
			try {
				val siteToken =
					getCommandToken(irDeviceEntity.itemChannelLinkHashMap, channelLink)

				val tempThingToken = irDeviceEntity.deviceToken?:""

				val commandValues =
					CommandValues(channelLink, command, thingToken)
				val gatewayPw = AppTokenManager.getInstance().getGatewayPw(activityref.get())?:""
				// An empty gateway password marks the request as Wi-Fi through the isWifi flag.
				val pwIsNull = gatewayPw.isEmpty()
				val homeToken = AppTokenManager.getInstance().getHomeToken(activityref.get())

				// Without a gateway password the IR controller itself is the parent device
				val deviceToken =
					if (gatewayPw.isEmpty()) irDeviceEntity.deviceToken else gatewayPw

				val siteWhereExecute = CommandSiteWhere(homeToken,
					siteToken,
					commandValues,
					customerToken,
					tempThingToken,
					deviceTypeToken,
					deviceToken,
					null,
					isWifi = pwIsNull)

				// The path token is the target device's own token when there is no gateway
				// password, and otherwise the IR controller's token.
				ApiCallListener.callApi(activity,
					ApiUtils.getModeService().executeDevice(accessToken,
						if (gatewayPw.isEmpty()) thingToken else tempThingToken,
						siteWhereExecute), API_NAME_EXECUTE_DEVICE_SW, object : ApiResponseListener<BaseResponse<Any?>> {
						override fun success(strApiName: String, response: BaseResponse<Any?>?) {
							showSuccess(activityref.get(), activityref.get()?.getString(R.string.exec_successfully)?:"")
						}

						override fun error(strApiName: String, error: String) {
							// An empty error, or the literal text "null" in any letter case, is
							// replaced by the command_not_support message.
							val errorTmp = if (TextUtils.isEmpty(error) || "null".equals(error,
									true)
							) {
								activity!!.getString(R.string.command_not_support)
							} else {
								error
							}

							showError(activityref.get(), errorTmp)
						}

						override fun failure(strApiName: String, message: String) {
							showError(activityref.get(), message)
						}

						override fun refreshTokenCompleted(strApiName: String) {
							// The command is re-sent only when the refresh was for this call's API
							// name, and the controller lookup runs again from the start.
							if (API_NAME_EXECUTE_DEVICE_SW == strApiName) {
								doSendCmdViaApi(activity, channelLink, command, deviceEntity, deviceEntities)
							}
						}
					})
			} catch (_: Exception) {
				// Any exception while building or issuing the request, such as one thrown by
				// getCommandToken, ends in a system error.
				showError(activityref.get(), activityref.get()?.getString(R.string.system_error)?:"")
			}
		}
 	}

	/**
	 * A null command, codeSet or uid throws at !!, and the method then returns an empty string
	 * instead of JSON.
	 */
	override fun generateCommandIr(
		uid: String?,
		codeSet: String?,
		command: String?,
		typeCode: String?,
		brandCode: String?,
		clientId: String?
	): String {
		return try {
			var irCommand = IrDeviceTvCommand(command!!, codeSet!!, typeCode, brandCode)
			val irData = IrDeviceControlRequest(irCommand!!, uid!!, clientId = clientId)
			Gson().toJson(irData)
		} catch (_: NullPointerException) {
			return ""
		}
	}

	override fun generateCommandLearn(
		thingToken: String?,
		codeSet: String?,
		command: String?,
		typeCode: String?,
		brandCode: String?,
		brandName: String?,
		clientId: String?
	): IrDeviceTvData {
		// Every null argument becomes an empty string, the three unnamed positional fields are
		// always empty, and clientId is not used.
		return IrDeviceTvData(functionName = command?:"",
			codeSetName = codeSet?:"",
			typeCode = typeCode?:"",
			brandCode = brandCode?:"",
			brandName = brandName?:"",
			"",
			"",
			"",
			thingToken?:"",
			)
	}

	override fun generateCommandLearnSw(
		thingToken: String?,
		codeSet: String?,
		command: String?,
		brandName: String?,
		gatewayId: String?,
		typeCode: String?,
		brandCode: String?
	): IrDeviceTvDataServer {
		// Arguments go in the constructor's positional order, with each null replaced by an empty
		// string.
		return IrDeviceTvDataServer(command?:"", codeSet?:"", brandName?:"", gatewayId?:"", thingToken?:"", typeCode?:"", brandCode?:"")
	}

	/**
	 * A null codeSet, typeCode or brandName throws at !!, and the method returns null; the request
	 * has an empty uid and the Confirm command type.
	 */
	override fun generateCommandConfirm(
		confirm: String,
		gatewayId: String,
		codeSet: String?,
		typeCode: String?,
		brandName: String?,
		homeToken: String
	): String? {
		return try {
			val irCommand =
				IrDeviceTvData(
					functionName = "",
					codeSetName = codeSet!!,
					typeCode = typeCode!!,
					brandCode = brandName!!,
					brandName = confirm,
					gatewayId,
					homeToken)

			val irData = IrDeviceControlRequest(irCommand, "", TypeCommand.Confirm.type)
			Gson().toJson(irData)
		} catch (_: NullPointerException) {
			return null
		}
	}
	/**
	 * The match is on a substring, so "POWER OFF" is false because it does not contain "POWER ON".
	 */
	override fun isActive(value: String?): Boolean {
		if (value == null) return false
		return value.contains(POWER_ON)
	}

	companion object {
		/**
		 * Used to recognise this call in refreshTokenCompleted.
		 */
		private const val API_NAME_EXECUTE_DEVICE_SW = "ExecuteDeviceSW"
		const val POWER_OFF ="POWER OFF"
		const val POWER_ON ="POWER ON"

		/**
		 * Lowercases the text with the default locale and splits every "tivi" into "ti vi", e.g.
		 * "Tivi Phong" becomes "ti vi phong".
		 */
		fun stdNameContainTv(data: String): String {
			var result = data.lowercase(Locale.getDefault())
			if (result.contains("tivi")) {
				result = result.replace("tivi", "ti vi")
			}
			return result
		}

		/**
		 * Same test as isActive, but without the null check.
		 */
		fun isTvOn(value: String) : Boolean {
			return value.contains(POWER_ON)
		}
	}
}
