/*
 * Lets the user create or edit an area-status trigger that fires when the home status moves from
 * one value, indoor or outdoor, to another. onViewCreated first reads the arguments packed by
 * newInstance, then fills the two switches from a matching existing rule, then links the switches
 * so they stay opposite. onActivityCreated runs after onViewCreated, so mDevice is already set
 * when the item name is looked up. Saving builds a Trigger with a Configuration, posts it on the
 * default EventBus inside a Message whose what code separates create from update, and then leaves
 * the screen.
 */
package com.galrelia.smarthome.ui.automation

import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import com.kyleduo.switchbutton.SwitchButton
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.device.AreaStatusService
import com.galrelia.smarthome.service.model.automation.BaseRule
import com.galrelia.smarthome.service.model.automation.Configuration
import com.galrelia.smarthome.service.model.automation.RuleType
import com.galrelia.smarthome.service.model.automation.Trigger
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import org.greenrobot.eventbus.EventBus

class TriggerHomeStatusFragment : BaseFragment() {
    /**
     * Chooses which message code saveTrigger posts.
     */
    private var mIsUpdateRule : Boolean = false
    /**
     * Comes from the arguments, or from AreaStatusService when none was passed.
     */
    private var mDevice : DeviceEntity? = null
    private var mTrigger : Trigger? = null
    /**
     * Existing rules searched by displayData for an area-status trigger.
     */
    private var mRules : ArrayList<BaseRule>? = null
    /**
     * Copied into the saved configuration; an empty string when the device has no link for the
     * home token.
     */
    private var mItemName : String? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Relies on mDevice, which setupHeaderView assigned earlier in onViewCreated.
        getItemNameHomeStatus()
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_trigger_home_status, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initHeader()
        // Must run before displayData, because it loads mTrigger and mRules from the arguments.
        setupHeaderView(view,savedInstanceState)
        displayData()
        setupSwitchData()
    }

    private fun initHeader() {
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back).setColorFilter(
            resources.getColor(R.color.black),
            PorterDuff.Mode.SRC_ATOP
        )
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back).setOnClickListener { backFragment(1) }
        val title = requireView().findViewById<TextView>(R.id.title_bar)
        title.text = getString(R.string.home_status)
    }

    private fun setupSwitchData() {
        val switchState = requireView().findViewById<SwitchButton>(R.id.switchState)
        val switchPreviousState = requireView().findViewById<SwitchButton>(R.id.switchPreviousState)
        // Forces the state switch to the opposite of the previous-state switch, replacing the
        // state value displayData just loaded.
        switchState.isChecked = !switchPreviousState.isChecked

        // The two switches always hold opposite values
        requireView().findViewById<SwitchButton>(R.id.switchPreviousState).setOnCheckedChangeListener { buttonView, isChecked ->
            requireView().findViewById<SwitchButton>(R.id.switchState).isChecked = !isChecked
            val title = if(requireView().findViewById<SwitchButton>(R.id.switchPreviousState).isChecked) {
                getString(R.string.value_indoor_title)
            } else {
                getString(R.string.value_outdoor_title)
            }
        }

        // Mirrors the previous-state listener, so flipping either switch flips the other.
        requireView().findViewById<SwitchButton>(R.id.switchState).setOnCheckedChangeListener { buttonView, isChecked ->
            requireView().findViewById<SwitchButton>(R.id.switchPreviousState).isChecked = !isChecked
        }
    }

    private fun displayData() {
        // Pick the first existing area status rule, if any
        if (!mRules.isNullOrEmpty()) {
            // Matches either spelling of the area-status item name; the check is case-sensitive.
            val triggerList = mRules?.filter { rule ->
                val itemName = rule.configuration?.itemName
                !itemName.isNullOrEmpty() && (itemName.contains("area_status") || itemName.contains("areastatus"))
            }?.toMutableList()
            // A match found here replaces any trigger passed in the arguments.
            if (triggerList?.isNotEmpty() == true){
                // The first match is cast to Trigger, so a matching rule of another type makes the
                // cast throw.
                mTrigger = triggerList[0] as Trigger
            }
        }

        if (mTrigger != null) {
            // Assumes the trigger has a configuration; a null one throws here.
            val previousState = mTrigger!!.configuration!!.previousState
            val state = mTrigger!!.configuration!!.state

            // A switch is checked only when the stored value equals the indoor string; any other
            // value, including null, shows as outdoor.
            requireView().findViewById<SwitchButton>(R.id.switchPreviousState).isChecked = previousState == getString(R.string.value_indoor)
            requireView().findViewById<SwitchButton>(R.id.switchState).isChecked = state == getString(R.string.value_indoor)
        }
    }

    private fun getItemNameHomeStatus() {
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        // Takes the first linked channel for the current home token; a missing device, map entry
        // or empty list gives "".
        mItemName = mDevice?.itemChannelLinkHashMap?.get(homeToken)?.getOrNull(0) ?: ""
    }

    private fun setupHeaderView(view: View, savedInstanceState: Bundle?) {
        // Consume all touches so they don't reach the views underneath
        view.setOnTouchListener { _, _ -> true }
        // Each value is read only when its key is present, so absent keys keep the field defaults.
        if (arguments != null) {
            if (requireArguments().containsKey(KEY_IS_UPDATE)) {
                mIsUpdateRule = requireArguments().getBoolean(KEY_IS_UPDATE, false)
            }
            if (requireArguments().containsKey(DEVICE_DATA)) {
                mDevice = requireArguments().getSerializable(DEVICE_DATA) as DeviceEntity
            }
            // Fallback when no device was passed in.
            if (mDevice == null) mDevice = AreaStatusService.getAreaStatus()
            // These keys must match the literals written by newInstance.
            mTrigger = requireArguments().getSerializable("trigger") as Trigger?
            mRules = requireArguments().getSerializable("list_rule") as ArrayList<BaseRule>?
        }

        val btnSave: AppCompatButton? = view.findViewById<AppCompatButton?>(R.id.btn_save)
        btnSave?.setOnClickListener { v: View? -> saveTrigger() }
        setMarginStatusBar(view, R.id.height_status_bar)
    }

    private fun saveTrigger() {
        AppUtils.hideSoftKeyboard(activity)

        val trigger = Trigger()
        trigger.label = "Area status"
        // A checked switch means indoor; for example, previous checked and state unchecked gives
        // "Previous State" indoor "--> State" outdoor in the description.
        val previousState = if (requireView().findViewById<SwitchButton>(R.id.switchPreviousState).isChecked) getString(R.string.value_indoor) else getString(R.string.value_outdoor)
        val state = if (requireView().findViewById<SwitchButton>(R.id.switchState).isChecked) getString(R.string.value_indoor) else getString(R.string.value_outdoor)
        trigger.description = "Previous State $previousState --> State $state"


        val configuration = Configuration()
        configuration.itemName = mItemName
        configuration.previousState = previousState
        configuration.state = state
        trigger.configuration = configuration
        // Marks the trigger as a state-change trigger.
        trigger.type = RuleType.RULE_TRIGGER_STATE.type

        val messageEvent = Message()
        // Receivers tell an edited trigger from a new one by this code.
        if (mIsUpdateRule) {
            messageEvent.what = ParamsConstant.RULE_TRIGGER_HOME_UPDATE
        } else {
            messageEvent.what = ParamsConstant.RULE_TRIGGER_HOME
        }
        messageEvent.obj = trigger
        // Posted before the fragment is popped; receivers get the trigger through obj.
        EventBus.getDefault().post(messageEvent)
        backFragment(1)
    }

    override fun getDarkMode(): Boolean = false

    companion object {
        private const val DEVICE_DATA = "device_data"
        private const val KEY_IS_UPDATE = "is_update_rule"
        /**
         * Lets Java callers leave out the trailing defaulted parameters.
         */
        @JvmOverloads
        fun newInstance(trigger: Trigger?=null, device : DeviceEntity?, rules: ArrayList<out BaseRule>?=null, isUpdateRule : Boolean = false) : TriggerHomeStatusFragment {
            val fragment = TriggerHomeStatusFragment()
            val args = Bundle()
            // Keys are added only for supplied values, so setupHeaderView finds them missing and
            // keeps its defaults.
            if (isUpdateRule) {
                args.putBoolean(KEY_IS_UPDATE, true)
            }
            if (device != null) {
                args.putSerializable(DEVICE_DATA, device)
            }
            if (trigger!=null) {
                args.putSerializable("trigger", trigger)
            }
            if (rules != null) {
                args.putSerializable("list_rule", rules)
            }
            fragment.setArguments(args)
            return fragment
        }
    }
}
