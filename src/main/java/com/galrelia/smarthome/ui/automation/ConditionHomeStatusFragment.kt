/*
 * Lets the user pick one home status as an automation rule condition and hands the result back
 * through EventBus. onCreateView reads the device, any existing condition and the edit flag from
 * the arguments. onViewCreated fills the list from string resources and preselects the stored
 * state. onActivityCreated, which runs after both, resolves the item name from the device's link
 * map. On save the chosen label becomes a state-type Condition, posted as a Message whose what
 * code marks it as added or updated, and then the fragment steps back one level.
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.device.AreaStatusService
import com.galrelia.smarthome.service.model.automation.Condition
import com.galrelia.smarthome.service.model.automation.Configuration
import com.galrelia.smarthome.service.model.automation.RuleType
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import com.galrelia.smarthome.utils.AppTokenManager

import java.io.Serializable

import org.greenrobot.eventbus.EventBus

/**
 * A simple [Fragment] subclass.
 * Use the [ConditionHomeStatusFragment.newInstance] factory method to
 * create an instance of this fragment.
 */

class ConditionHomeStatusFragment : BaseFragment(), ConditionHomeStatusAdapter.ItemClickListener {
    /**
     * Created in onViewCreated and set to null in onDestroy; the save handler dereferences it with
     * !!, so it must be set while the view exists.
     */
    private var mAdapter: ConditionHomeStatusAdapter? = null
    private var mDevice: DeviceEntity? = null
    private var mCondition: Condition? = null
    /**
     * Written into the saved Configuration; it is an empty string when no link exists for the
     * current home token.
     */
    private var mItemName: String? = null
    /**
     * True when an existing condition is being changed; it makes saveCondition post the UPDATE
     * code instead of the ADDED code.
     */
    private var mIsEditRule = false

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        getItemNameHomeStatus()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        if(arguments != null) {
            if (requireArguments().containsKey(DEVICE_DATA)) {
                mDevice = requireArguments().getSerializable(DEVICE_DATA) as DeviceEntity
            }
            // A device passed in the arguments wins. AreaStatusService is consulted only when
            // arguments exist but hold no device.
            if (mDevice == null) {
                mDevice = AreaStatusService.getAreaStatus()
            }
            // The as? cast leaves mCondition null when no condition was put in the bundle, which
            // is the case for a new rule.
            mCondition = requireArguments().getSerializable(KEY_CONDITION) as? Condition
            mIsEditRule = requireArguments().getBoolean(KEY_EDIT_RULE)
        }
        return inflater.inflate(R.layout.fragment_condition_home_status, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back).setOnClickListener { backFragment(1) }
        requireView().findViewById<AppCompatButton>(R.id.btn_save)?.apply {
            setOnClickListener {
                // A negative position means no row has been chosen, so a dialog explains that the
                // condition cannot be saved.
                if (mAdapter!!.getSelectedPos() < 0) {
                    val acceptDialog = AcceptDialog.newInstance(
                        getString(R.string.notification),
                        getString(R.string.condition_save_invalid),
                        getString(R.string.close)
                    )
                    acceptDialog.show(fragmentManager!!, "SetCondition")
                } else {
                    saveCondition()
                }
            }
        }
        val mLinearLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_status)?.apply {
            layoutManager = mLinearLayoutManager
        }

        mAdapter = ConditionHomeStatusAdapter()
        requireView().findViewById<RecyclerView>(R.id.list_status)?.adapter = mAdapter
        mAdapter?.setItemClickListener(this)

        loadHomeStatus()
        initHeader()
    }

    override fun onDestroy() {
        super.onDestroy()
        mAdapter = null
    }

    private fun loadHomeStatus() {
        // Labels come from one array and stored values from a parallel one. The index found in the
        // value array is reused as a list position, so both arrays must keep the same order. For
        // example, a stored state equal to the third value gives index 2, and the third label is
        // checked.
        val homeStatus = resources.getStringArray(R.array.automation_home_status).toMutableList()
        val homeStatusValue = resources.getStringArray(R.array.automation_home_status_value).toMutableList()
        mAdapter?.addDatas(homeStatus)
        mCondition?.apply {
            val index = homeStatusValue.indexOf(configuration!!.state)
            // A state that is not among the values gives -1 and leaves every row unchecked.
            if (index > -1) {
                mAdapter!!.setItemSelected(index)
            }
        }
    }

    override fun getDarkMode(): Boolean {
        return isNightMode()
    }

    /**
     * The adapter only reports taps; applying the selection here makes it redraw the checked row.
     */
    override fun onItemSelected(position: Int) {
        mAdapter?.setItemSelected(position)
    }

    private fun initHeader() {
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back).apply {
            // SRC_ATOP keeps the icon's shape but paints it entirely in the single tint color.
            setColorFilter(resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP)
            setOnClickListener { backFragment(1) }
        }

        requireView().findViewById<TextView>(R.id.title_bar).apply {
            text = getString(R.string.home_status)
        }
    }

    private fun saveCondition() {
        val condition = Condition()
        condition.label = "Area status"

        // The label is saved as the state unchanged, except indoor and outdoor, which are swapped
        // for their value strings. The swapped value also appears in the description text.
        var value = mAdapter?.getItem(mAdapter!!.getSelectedPos())!!
        when (value) {
            getString(R.string.indoor) -> value = getString(R.string.value_indoor)
            getString(R.string.outdoor) -> value = getString(R.string.value_outdoor)
        }
        condition.description = "When: $value"

        val configuration = Configuration()
        configuration.itemName = mItemName
        configuration.state = value
        configuration.operator = "="

        condition.configuration = configuration
        condition.type = RuleType.RULE_CONDITION_STATE.type

        val message = Message()
        // The what code mirrors mIsEditRule so the receiver can tell an edit from an addition; the
        // Condition travels in obj.
        if (mIsEditRule) {
            message.what = ParamsConstant.RULE_CONDITION_HOME_STATUS_UPDATE
        } else {
            message.what = ParamsConstant.RULE_CONDITION_HOME_STATUS_ADDED
        }
        message.obj = condition
        EventBus.getDefault().post(message)
        backFragment(1)
    }

    private fun getItemNameHomeStatus() {
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        // Takes the first entry of the collection keyed by the home token. A missing device, map
        // or key, or an empty collection, all fall back to "".
        mItemName = mDevice?.getItemChannelLinkHashMap()?.get(homeToken)?.elementAtOrNull(0) ?: ""
    }

    companion object {
        private const val DEVICE_DATA = "device_data"
        private const val KEY_CONDITION = "condition"
        private const val KEY_EDIT_RULE = "edit_rule"
        /**
         * Generates overloads so Java callers can omit the trailing defaulted arguments.
         */
        @JvmOverloads
        fun newInstance(entity: DeviceEntity?, condition: Condition? = null,
                        isEditRule: Boolean = false) =
            ConditionHomeStatusFragment().apply {
                arguments = Bundle().apply {
                    // A null condition or device is not stored at all, so onCreateView sees the
                    // key as absent and uses its fallbacks.
                    condition?.let { putSerializable(KEY_CONDITION, condition as Serializable) }
                    entity?.let { putSerializable(DEVICE_DATA, entity as Serializable) }
                    putBoolean(KEY_EDIT_RULE, isEditRule)
                }
            }
    }
}
