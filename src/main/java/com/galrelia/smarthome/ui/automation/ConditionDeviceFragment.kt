/*
 * Lets the user pick an off or on state for one device as an automation condition, then posts a
 * new Condition over EventBus as a Message. newInstance packs the device, an optional existing
 * condition, an optional rule list and an update flag into the arguments, and onCreateView unpacks
 * them into fields. onViewCreated wires the back and save buttons and the two-row adapter, then
 * loadConditionSensor preselects a row from a matching rule or the passed condition. On save, the
 * message code and the depth passed to backFragment both depend on the two update flags.
 */
package com.galrelia.smarthome.ui.automation

import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.automation.BaseRule
import com.galrelia.smarthome.service.model.automation.Condition
import com.galrelia.smarthome.service.model.automation.Configuration
import com.galrelia.smarthome.service.model.automation.RuleType
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import com.galrelia.smarthome.utils.AppUtils
import org.greenrobot.eventbus.EventBus

class ConditionDeviceFragment : BaseFragment(), ConditionSensorAdapter.ItemClickListener {

    /**
     * Its deviceTypeToken picks the item lookup in getItemName, and its deviceName becomes the
     * title and the saved condition's label.
     */
    private var mDevice: DeviceEntity? = null
    /**
     * True only when newInstance got isUpdateRule = true, because the key is stored only in that
     * case.
     */
    private var mIsUpdateRule = false
    private var mDeviceType = ""

    /**
     * Set only when a condition was passed without the update flag, so it and mIsUpdateRule are
     * never both true.
     */
    private var mIsUpdateFromCondition = false
    /**
     * Used only to preselect a row; saveCondition builds a fresh Condition in a local variable of
     * the same name.
     */
    private var mCondition: Condition? = null

    /**
     * Searched by item name for an existing condition, and a match there replaces any condition
     * passed in.
     */
    private var mRules: ArrayList<BaseRule>? = null

    private var mAdapter: ConditionSensorAdapter? = null

    companion object {
        private const val KEY_DEVICE = "device_type"
        private const val KEY_IS_UPDATE = "is_update_rule"
        private const val KEY_CONDITION = "condition"

        /**
         * The flag and the list are stored only when true or non-empty, so the containsKey checks
         * in onCreateView also act as presence tests for them.
         */
        @JvmOverloads
        fun newInstance(device: DeviceEntity, condition: Condition? = null, list:ArrayList<BaseRule>? = null,
                        isUpdateRule: Boolean = false): ConditionDeviceFragment {
            val args = Bundle()
            args.putSerializable(KEY_DEVICE, device)
            if (isUpdateRule)
                args.putBoolean(KEY_IS_UPDATE, isUpdateRule)
            condition?.let {
                args.putSerializable(KEY_CONDITION, it)
            }
            if (!list.isNullOrEmpty()){
                args.putSerializable("list_rule", list)
            }

            val fragment =
                ConditionDeviceFragment()
            fragment.arguments = args
            return fragment
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Arguments are read before the view exists, so the fields are set when onViewCreated
        // runs; a missing device leaves mDeviceType as the text "null", through Kotlin's nullable
        // toString.
        arguments?.let {
            mDevice = it.getSerializable(
                KEY_DEVICE
            ) as DeviceEntity?

            mDeviceType = mDevice?.deviceTypeToken.toString()
            if (it.containsKey("list_rule")) {
                mRules = it.getSerializable("list_rule") as ArrayList<BaseRule>?
            }
            if (it.containsKey(KEY_IS_UPDATE)) {
                mIsUpdateRule = it.getBoolean(KEY_IS_UPDATE, false)
            }
            if (it.containsKey(KEY_CONDITION)) {
                mCondition = it.getSerializable(KEY_CONDITION) as Condition?
                if (!mIsUpdateRule) {
                    mIsUpdateFromCondition = true
                }
            }
        }
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_condition_sensor, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setMarginStatusBar(view, R.id.height_status_bar)

        mDevice?.deviceName?.let {
            setTitle(view, it)
        }

        view.findViewById<AppCompatImageButton>(R.id.btn_back)
            .setOnClickListener { backFragment(1) }

        view.findViewById<AppCompatButton>(R.id.btn_save)?.apply {
            setOnClickListener {
                // A negative selected position is treated as no choice; a dialog is shown and
                // nothing is posted.
                if (mAdapter!!.getSelectedPos() < 0) {
                    AcceptDialog.newInstance(
                        getString(R.string.notification),
                        getString(R.string.condition_save_invalid),
                        getString(R.string.close)
                    ).show(
                        requireFragmentManager(),
                        "SetCondition"
                    )
                    return@setOnClickListener
                } else {
                    saveCondition()
                }
            }
        }

        val dimensionLayoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        view.findViewById<RecyclerView>(R.id.list_status)?.layoutManager = dimensionLayoutManager
        mAdapter =
            ConditionSensorAdapter()
        view.findViewById<RecyclerView>(R.id.list_status)?.adapter = mAdapter
        mAdapter?.setItemClickListener(this)

        // Runs after mAdapter is assigned, because it fills and selects through the adapter.
        loadConditionSensor()
    }

    private fun loadConditionSensor() {
        // Row order matters: saveCondition maps position 0 to state_off and any other position to
        // state_on.
        val list = mutableListOf<String>()
        list.add(getString(R.string.off))
        list.add(getString(R.string.on))

        mAdapter?.addDatas(list)

        val name = getItemName()
        // Takes the first rule whose configuration itemName equals this device's item name; rules
        // without a configuration never match.
        if (!mRules.isNullOrEmpty()) {
            mRules?.filter {
                it.configuration?.let { config ->
                    return@filter name == config.itemName
                }
                return@filter false
            }?.let {
                if (it.isNotEmpty())
                    mCondition = it[0] as Condition
            }
        }

        //set default on/off current condition
        mCondition?.let {
            // The match ignores case, so a stored "on" also selects row 1.
            val state = it.configuration!!.state
            // Door sensors use the same mapping as saveCondition. A stored "ON" selects row 1, and
            // anything else selects row 0.
            val status = if (ThingType.VinDoorSensor.type == mDeviceType) {
                if ("ON".equals(state, true)) 1 else 0
            } else {
                if ("ON".equals(state, true)) 1 else 0
            }

            mAdapter!!.setItemSelected(status)
        }
    }

    /**
     * Plug, dimmer and RGB controller types use the first item linked to their channel in
     * itemChannelLinkHashMap, and other types use configurationGatewayClass.item_name. A missing
     * value gives "", and with no device the else branch also gives "".
     */
    private fun getItemName(): String {
        return when {
            ThingType.SmartPlug.type == mDevice?.deviceTypeToken -> {
                AppUtils.getItemValueList(mDevice?.itemChannelLinkHashMap, "plug1_state")?.getOrNull(0) ?: ""
            }

            ThingType.VsmartPlug.type == mDevice?.deviceTypeToken -> {
                AppUtils.getItemValueList(mDevice?.itemChannelLinkHashMap, "switch")?.getOrNull(0) ?: ""
            }

            ThingType.XiaomiPlug.type == mDevice?.deviceTypeToken -> {
                AppUtils.getItemValueList(mDevice?.itemChannelLinkHashMap, "switch")?.getOrNull(0) ?: ""
            }

            ThingType.VinSmartDimmer.type == mDevice?.deviceTypeToken || ThingType.VinsmartRgbController.type == mDevice?.deviceTypeToken -> {
                AppUtils.getItemValueList(mDevice?.itemChannelLinkHashMap, "switch")?.getOrNull(0) ?: ""
            }

            else -> {
                mDevice?.configurationGatewayClass?.item_name ?: ""
            }
        }
    }

    private fun saveCondition() {
        if (mDevice == null) {
            return
        }
        // This local shadows the field, so the field keeps the loaded condition.
        val mCondition = Condition()
        mCondition.label = mDevice!!.deviceName
        val condition = mAdapter?.getItem(mAdapter!!.getSelectedPos())
        // The description embeds the selected row's label text, for example the text of
        // R.string.on when row 1 is picked.
        mCondition.description = getString(R.string.des_home_status_condition, condition)
        val mConfiguration = Configuration()
        mConfiguration.itemName = getItemName()
        mConfiguration.state =
            if (mAdapter!!.getSelectedPos() == 0) getString(R.string.state_off) else getString(R.string.state_on)

        // Every saved condition is a state-equals check of the single item from getItemName.
        mConfiguration.operator = "="
        mCondition.configuration = mConfiguration
        mCondition.type = RuleType.RULE_CONDITION_STATE.type

        val msg = Message()
        // Because the flags are exclusive, this reduces to mIsUpdateRule: an update gives
        // RULE_CONDITION_DEVICE_UPDATED, and a new or condition-only edit gives
        // RULE_CONDITION_DEVICE.
        msg.what = if (mIsUpdateRule && !mIsUpdateFromCondition) {
            ParamsConstant.RULE_CONDITION_DEVICE_UPDATED
        } else {
            ParamsConstant.RULE_CONDITION_DEVICE
        }
        msg.obj = mCondition
        EventBus.getDefault().post(msg)
        // Editing an existing rule or condition passes 1 to backFragment, and a fresh add passes
        // 2.
        if (mIsUpdateRule || mIsUpdateFromCondition) {
            //back to list condition
            backFragment(1)
        } else {
            backFragment(2)
        }
    }

    /**
     * A tap only moves the adapter's selection, and nothing is saved until the save button is
     * pressed.
     */
    override fun onItemSelected(position: Int) {
        mAdapter?.setItemSelected(position)
    }

    override fun getDarkMode(): Boolean {
        return false
    }
}
