package com.galrelia.smarthome.ui.mode

import android.view.View
import com.google.gson.reflect.TypeToken
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.device.AirService
import com.galrelia.smarthome.service.device.AutomationService
import com.galrelia.smarthome.service.device.TelevisionService
import com.galrelia.smarthome.service.device.service.ICommandService
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.automation.RuleModel
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.air.AirConditionerInfo
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import java.lang.reflect.Type

/**
 * Holds the fragment's two lists, device rows and automation rows, plus mMapCommand, which maps a
 * device token or rule uid to the JSON of the command saved for that row.
 */
class EditModeFragment : BaseFragment(), View.OnClickListener,
    DeviceModeAdapter.ItemClickListener, AutoAdapter.ItemClickListener {
	var mPersistenceDevice: DeviceEntity? = null
	private var mAdapter: DeviceModeAdapter? = null
	private var mAutoAdapter: AutoAdapter? = null
	private var mMapCommand: HashMap<String, String>? = null

	/**
	 * Merges incoming devices with gateway rows already shown, which are rows with a non-empty
	 * deviceTypeToken. A row whose token is also incoming keeps its existing entity, and incoming
	 * devices with new tokens are added. Nothing happens if either list is null.
	 */
	private fun handleDeviceAddOrNew(deviceEntities: List<DeviceEntity>?) {
		if (mAdapter == null) return
		val listDeviceGateway =
			mAdapter!!.datas?.filter { deviceEntity -> !deviceEntity.deviceTypeToken.isNullOrEmpty() }
		val tokenOlds = listDeviceGateway?.map { deviceEntity -> deviceEntity.token }?.toMutableList()
		val tokenNews = deviceEntities?.map { deviceEntity -> deviceEntity.token }?.toMutableList()
		// A HashSet, so equal entities from both filters are added once.
		val diff = HashSet<DeviceEntity>()
		if (tokenOlds != null && tokenNews != null) {
			tokenOlds.retainAll(tokenNews)
			if (tokenOlds.size > 0) {
				diff.addAll(listDeviceGateway!!.filter { tokenOlds.contains(it.token) })
				diff.addAll(deviceEntities!!.filter { !tokenOlds.contains(it.token) })
				updateItem(diff.toMutableList(), true)
			} else {
				updateItem(deviceEntities, true)
			}
		}
	}

	/**
	 * Same merge as for devices, but for rows that carry a rule. A list is used here, so nothing
	 * is de-duplicated.
	 */
	private fun handleAutoAddOrNew(deviceEntities: List<DeviceEntity>?) {
		if (mAutoAdapter == null) return
		val autoOlds = mAutoAdapter!!.datas?.filter { deviceEntity -> deviceEntity.rule != null }?.toMutableList()
		val tokenOlds = autoOlds?.map { deviceEntity -> deviceEntity.token }?.toMutableList()
		val tokenNews = deviceEntities?.map { deviceEntity -> deviceEntity.token }?.toMutableList()
		val diff = mutableListOf<DeviceEntity>()
		if (tokenOlds != null && tokenNews != null) {
			LogUtils.d("EditModeFragment", "tokenNews: ${tokenNews.size}")
			LogUtils.d("EditModeFragment", "tokenOlds before: ${tokenOlds.size}")
			tokenOlds.retainAll(tokenNews)
			LogUtils.d("EditModeFragment", "tokenOlds after: ${tokenOlds.size}")
			if (tokenOlds.size > 0) {
				diff.addAll(autoOlds!!.filter { tokenOlds.contains(it.token) })
				diff.addAll(deviceEntities!!.filter { !tokenOlds.contains(it.token) })
				updateItem(diff, false)
				LogUtils.d("EditModeFragment", "different: ${diff.size}")
			} else {
				LogUtils.d("EditModeFragment", "newAutos: ${deviceEntities!!.size}")
				updateItem(deviceEntities, false)
			}
		}
	}

	private fun updateItem(data: List<DeviceEntity>?, isFromDevice: Boolean) {
		// Posted to mHandler so the adapters are only changed on the handler's thread. If mHandler
		// is null, the update is dropped.
		mHandler?.post { handleDeviceAndCommand(data, isFromDevice) }
	}

	private fun handleDeviceAndCommand(data: List<DeviceEntity>?, isFromDevice: Boolean) {
		data?.let {
			if (it.isNotEmpty()) {
				if (isFromDevice) {
					mAdapter?.addDatas(it)
					// Each batch is followed by a blank DeviceEntity row.
					mAdapter?.addSingleItem(DeviceEntity())
					updateNumDevice(it.size)
				} else {
					mAutoAdapter?.addDatas(it)
					mAutoAdapter?.addSingleItem(DeviceEntity())
					updateNumAuto(it.size - 1)
				}
				updateCommandDevices(it)
			}
		}
	}

	/**
	 * Adds a default command for each row that has none yet. Entries already in the map are never
	 * overwritten, so edits made earlier survive a refresh.
	 */
	private fun updateCommandDevices(it: List<DeviceEntity>) {
		// update mapCommand in case add new or edit device
		if (mMapCommand == null) return
		for (device in it) {
			if (device.rule != null &&
				mMapCommand!![device.rule!!.uid] != null
			) {
				continue
			}
			// A null deviceToken is looked up as "".
			if (mMapCommand!![device.deviceToken ?: ""] == null) {
				val command = Command("", "", null)
				if (device.rule != null) {
					// Rule commands take their tokens from mPersistenceDevice. Without it, no
					// entry is created for the rule.
					if (mPersistenceDevice != null) {
						command.assignmentToken = mPersistenceDevice!!.token
						command.deviceToken = mPersistenceDevice!!.deviceToken
						createRuleCommand(device.rule!!, command)
					}
				} else {
					command.assignmentToken = device.token
					command.deviceToken = device.deviceToken

					try {
						createInitCommand(device, command)
					} catch (ex: Exception) {
						LogUtils.e("init command scene error")
					}
				}
			}
		}
	}

	private fun createRuleCommand(rule: RuleModel, command: Command) {
		// Stored under rule.uid rather than a device token, which is the key checked by the skip
		// above.
		val value = AutomationService.getCommandRule(false, rule)
		val commandUri: String = try {
			// Uses the first command channel URI, or "" when there is none.
			mPersistenceDevice?.itemChannelLinkClass?.command?.getOrNull(0) ?: ""
		} catch (e: IndexOutOfBoundsException) {
			""
		}
		val commandValues = CommandValues(commandUri, value, "")
		command.commandValues = commandValues
		mMapCommand?.put(rule.uid, mGson.toJson(command))
	}

	// Builds the default "off"/idle command for a device and stores it in mMapCommand
	private fun createInitCommand(device: DeviceEntity, command: Command) {
		val deviceToken = device.deviceToken
		val deviceTypeToken = device.deviceTypeToken
		if (deviceTypeToken == ThingType.IrDevice.type) {
			when (device.configurationGatewayClass.ir_type) {
				"TV" -> {
					val service: ICommandService = TelevisionService()
					val value = service.generateCommand(
						"",
						device.configurationGatewayClass?.uid ?: "",
						device.configurationGatewayClass?.ir_codeset ?: "",
						false
					)
					command.commandValues = CommandValues("", value, "")
				}
				"AC", "Air Conditioner" -> {
					val uid = device.configurationGatewayClass?.uid ?: ""
					val irCodeset = device.configurationGatewayClass?.ir_codeset ?: ""
					val irType = device.configurationGatewayClass?.ir_type ?: ""
					val brandCode = AppUtils.getValueFromKey(device.configurationGatewayHashMap, "brandCode") ?: ""
					val value = AirService.getInstance()
						.generateAirIrCmd(AirConditionerInfo(), uid, irCodeset, irType, brandCode, false, "")
					command.commandValues = CommandValues("", value, "")
				}
				else -> command.commandValues = CommandValues("", "POWER OFF", "")
			}
		}
		if (deviceTypeToken == ThingType.LightPhilipsZigbee.type
			|| deviceTypeToken == ThingType.LightPhilips.type
			|| deviceTypeToken == ThingType.VinsmartRgbController.type
		) {
			command.commandValues = CommandValues("", "OFF", null)
		}
		if (deviceTypeToken == ThingType.Curtain1.type
			|| deviceTypeToken == ThingType.Curtain1New.type
		) {
			command.commandValues = CommandValues("", "0", "")
		}
		if (deviceTypeToken == ThingType.VirtualDevice.type) {
			command.commandValues = CommandValues("", "OFF", "")
		}
		if (deviceTypeToken == ThingType.VinsmartSwitch1.type) {
			command.commandValues = CommandValues("", "OFF", "")
		}
		if (deviceTypeToken == ThingType.AreaStatus.type) {
			command.commandValues = CommandValues("", "indoor", "")
		}
		if (deviceTypeToken == ThingType.Irobot.type) {
			command.commandValues = CommandValues("", "dock", "")
		}
		if (deviceTypeToken == ThingType.GoogleHome.type) {
			command.commandValues = CommandValues("", "0", "")
		}
		if (deviceTypeToken == ThingType.SmartPlug.type
			|| deviceTypeToken == ThingType.XiaomiPlug.type
			|| deviceTypeToken == ThingType.VsmartPlug.type
		) {
			command.commandValues = CommandValues("", "OFF", "")
		}
		if (deviceTypeToken == ThingType.XiaomiGeneric1.type
			|| deviceTypeToken == ThingType.XiaomiGeneric2.type
			|| deviceTypeToken == ThingType.XiaomiGeneric3.type
			|| deviceTypeToken == ThingType.XiaomiGeneric4.type
		) {
			if (DeviceUtils.isXiaomiCleanDevice(device)) {
				command.commandValues = CommandValues("", "app_charge", "")
			} else {
				command.commandValues = CommandValues("", "OFF", "")
			}
		}
		if (deviceTypeToken == ThingType.ValveWaterGeekLink.type) {
			command.commandValues = CommandValues("", "OFF", "")
		}
		if (deviceTypeToken == ThingType.VinSmartDimmer.type) {
			command.commandValues = CommandValues("", "OFF", "")
		}
		if (deviceTypeToken == ThingType.VinsmartSiren.type) {
			command.commandValues = CommandValues("", "OFF", "")
		}
		if (deviceTypeToken == ThingType.Coordinator.type
			|| deviceTypeToken == ThingType.CoordinatorEmber.type
		) {
			// Coordinator holds one command for the voice channel and one for the music channel
			val voiceCommand = Command()
			voiceCommand.deviceToken = command.deviceToken
			voiceCommand.assignmentToken = command.assignmentToken
			voiceCommand.commandValues =
				CommandValues(device.itemChannelLinkClass?.voice?.getOrNull(0) ?: "", "", "")
			val musicCommand = Command()
			musicCommand.deviceToken = command.deviceToken
			musicCommand.assignmentToken = command.assignmentToken
			musicCommand.commandValues =
				CommandValues(device.itemChannelLinkClass?.music?.getOrNull(0) ?: "", "", "")
			// TypeToken keeps the generic List<Command> type for Gson, which erasure would
			// otherwise lose.
			val type: Type = object : TypeToken<List<Command>>() {}.type
			val list = ArrayList<Command>()
			list.add(voiceCommand)
			list.add(musicCommand)
			mMapCommand!![deviceToken] = mGson.toJson(list, type)
		} else if (deviceTypeToken == ThingType.Curtain2Layer.type
			|| deviceTypeToken == ThingType.Curtain2LayerNew.type
		) {
			// Two-layer curtain holds one command per layer
			val layer1Uri = device.itemChannelLinkClass?.command1?.getOrNull(0) ?: ""
			val layer2Uri = device.itemChannelLinkClass?.command2?.getOrNull(0) ?: ""
			val layer1Command = Command()
			layer1Command.deviceToken = command.deviceToken
			layer1Command.assignmentToken = command.assignmentToken
			layer1Command.commandValues = CommandValues(layer1Uri, "0", "")
			val layer2Command = Command()
			layer2Command.deviceToken = command.deviceToken
			layer2Command.assignmentToken = command.assignmentToken
			layer2Command.commandValues = CommandValues(layer2Uri, "0", "")
			val type: Type = object : TypeToken<List<Command>>() {}.type
			val list = ArrayList<Command>()
			list.add(layer1Command)
			list.add(layer2Command)
			mMapCommand!![deviceToken] = mGson.toJson(list, type)
		} else {
			mMapCommand!![deviceToken] = mGson.toJson(command)
		}
	}
}
