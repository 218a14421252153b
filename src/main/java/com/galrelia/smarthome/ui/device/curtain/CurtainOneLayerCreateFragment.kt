/*
 * Lets the user pick an open percentage for a single-layer curtain and hands the result back
 * through EventBus. initDeviceData reads the arguments that newInstance stored. It seeds the shown
 * percent from the incoming Command, or from a passed Action's configured command. The open and
 * close buttons and the percent grid all go through updateValue, which keeps mProgressValue and
 * the on-screen label in step. A save click runs handleCurtainAction, which writes mProgressValue
 * into the command and posts either a rule Action message or the Command itself, then calls
 * backFragment.
 */
package com.galrelia.smarthome.ui.device.curtain

import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.google.gson.Gson
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.model.automation.Action
import com.galrelia.smarthome.service.model.automation.Configuration
import com.galrelia.smarthome.service.model.automation.RuleType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.view.GridSpacingItemDecoration
import org.greenrobot.eventbus.EventBus

class CurtainOneLayerCreateFragment : BaseFragment(), View.OnClickListener {
    /**
     * Last chosen percent. It is set only through updateValue and is the value handleCurtainAction
     * writes into the command.
     */
    private var mProgressValue: Int = 0
    /**
     * Assigned only in initDeviceData from the DATA argument; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mDevice: DeviceEntity
    /**
     * Command read from the arguments. handleCurtainAction changes its commandValues in place
     * before posting it.
     */
    private var mCurtainCommand: Command? = null
    private var mAdapter1: PercentOpenAdapter? = null
    /**
     * True when the screen builds an automation rule Action instead of sending a direct device
     * command.
     */
    private var mIsAutoAction = false
    private var mAction: Action? = null
    /**
     * This flag and mIsUpdateFromAction together choose the message code and the backFragment
     * count in handleCurtainAction.
     */
    private var mIsUpdateRule = false
    private var mIsUpdateFromAction = false

    override fun getDarkMode(): Boolean {
        return isNightMode()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mGson = Gson()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_curtain_one_layer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener(this)
        setupCurtain()
        initDeviceData(view)
    }

    private fun setupCurtain() {
        DeviceUtils.setPushDownAnim(requireView().findViewById(R.id.btn_close_curtain), this)
        DeviceUtils.setPushDownAnim(requireView().findViewById(R.id.btn_stop_curtain), this)
        DeviceUtils.setPushDownAnim(requireView().findViewById(R.id.btn_open_curtain), this)
        // The stop button is hidden and onClick has no branch for it, so only full close, full
        // open and the grid set the position.
        requireView().findViewById<ImageView>(R.id.btn_stop_curtain)?.visibility = View.INVISIBLE
        requireView().findViewById<ImageView>(R.id.btn_close_curtain)?.setColorFilter(
            resources.getColor(R.color.colorPrimary),
            PorterDuff.Mode.SRC_ATOP
        )
        requireView().findViewById<ImageView>(R.id.btn_stop_curtain)?.setColorFilter(
            resources.getColor(R.color.colorPrimary),
            PorterDuff.Mode.SRC_ATOP
        )
        requireView().findViewById<ImageView>(R.id.btn_open_curtain)?.setColorFilter(
            resources.getColor(R.color.colorPrimary),
            PorterDuff.Mode.SRC_ATOP
        )
        // Five-column grid. The spacing decoration repeats the same column count with 15dp gaps,
        // so change both together.
        val layoutManager = GridLayoutManager(context, 5, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_open_1)?.layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.list_open_1)?.setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.list_open_1)?.addItemDecoration(
            GridSpacingItemDecoration(
                5,
                AppUtils.dpToPx(15f, context), false
            )
        )
        mAdapter1 = PercentOpenAdapter()
        requireView().findViewById<RecyclerView>(R.id.list_open_1)?.adapter = mAdapter1
        // A grid tap only shows the tapped percent; nothing is sent until save.
        mAdapter1?.setItemClickListener(object : PercentOpenAdapter.ItemClickListener {
            override fun onItemClick(position: Int) {
                mAdapter1?.getItem(position)?.let {
                    updateValue(it)
                }
            }
        })
        // The percent choices come from the curtain_percent integer array, so grid entries are
        // changed in resources rather than here.
        val percentages: IntArray = resources.getIntArray(R.array.curtain_percent)
        mAdapter1?.addDatas(percentages.toMutableList())
    }

    private fun initDeviceData(view: View) {
        // Everything below runs only when arguments exist. DATA and COMMAND are cast as non-null,
        // so newInstance is the expected way to create this fragment.
        arguments?.let {
            mDevice = it.getSerializable(DATA) as DeviceEntity
            mCurtainCommand = it.getSerializable(COMMAND) as Command
            mIsAutoAction = it.getBoolean(AUTO_ACTION)
            // Optional keys are checked with containsKey because newInstance writes them only when
            // set. Missing keys leave the field defaults of null or false.
            if (it.containsKey(KEY_ACTION)) {
                mAction = it.getSerializable(KEY_ACTION) as Action
            }
            if (it.containsKey(KEY_IS_UPDATE)) {
                mIsUpdateRule = it.getBoolean(KEY_IS_UPDATE, false)
            }
            if (it.containsKey(KEY_IS_UPDATE_FROM_ACTION)) {
                mIsUpdateFromAction = it.getBoolean(KEY_IS_UPDATE_FROM_ACTION, false)
            }
            setTitle(view, mDevice.deviceName)
            requireView().findViewById<SimpleDraweeView>(R.id.img_device)
                ?.setImageURI(Uri.parse(mDevice.deviceType?.imageUrl ?: ""))
            // Must run after mAction is read, because handleCommand lets the action's command
            // override the device command's value.
            handleCommand(mCurtainCommand!!)

            // txt_action stays hidden; the visible save control is curtain_one_layer_frag_tv_save.
            requireView().findViewById<TextView>(R.id.txt_action)?.visibility=
                View.GONE
            requireView().findViewById<TextView>(R.id.txt_action)?.setTextColor(
                resources.getColor(
                    R.color.btn_login_blue
                )
            )
            requireView().findViewById<TextView>(R.id.txt_action)?.text = getString(R.string.save)
            requireView().findViewById<TextView>(R.id.txt_action)?.setOnClickListener(this)

            setVisibleBtnSave(true)
            requireView().findViewById<TextView>(R.id.curtain_one_layer_frag_tv_save)
                ?.setOnClickListener(this)
        }

    }

    private fun setVisibleBtnSave(mIsShow: Boolean) {
        view?.apply {
            findViewById<View>(R.id.layout_save_automation)?.visibility =
                if (mIsShow) View.VISIBLE else View.GONE
        }
    }


    /**
     * The Gson round trip turns commandValues, whatever type it holds, into a CommandValues so its
     * value field can be read. For example, a value of "40" shows 40%. If an Action with command
     * "70" was passed, 70% wins instead, and an action with no command gives 0. A non-numeric
     * value throws NumberFormatException, which is logged and leaves both mProgressValue and the
     * label unchanged.
     */
    private fun handleCommand(command: Command) {
        try {
            val json = mGson.toJson(command.commandValues)
            val commandValues = mGson.fromJson(json, CommandValues::class.java)

            var value = 0
            if (commandValues?.value != null) {
                value = Integer.parseInt(commandValues?.value)
            }

            if (mAction != null) {
                value = mAction?.configuration?.command?.let { Integer.parseInt(it) } ?: 0
            }
            updateValue(value)
        } catch (e: Exception) {
            LogUtils.e("Percent curtain wrong format")

        }
    }

    /**
     * Close and open only set 0 or 100 on screen; nothing is sent until a save click.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_close_curtain -> {
                updateValue(0)
            }
            R.id.btn_back -> {
                backFragment(1)
            }
            R.id.btn_open_curtain -> {
                updateValue(100)
            }
            R.id.layout_save_automation, R.id.curtain_one_layer_frag_tv_save -> {
                handleCurtainAction()
            }
        }

    }

    /**
     * The one place that keeps mProgressValue and the progress_left label in step. Call it rather
     * than setting either one alone.
     */
    private fun updateValue(value: Int) {
        mProgressValue = value
        requireView().findViewById<TextView>(R.id.progress_left)?.text = "$value%"
    }

    /**
     * Turns the percent into a string, so 40 becomes "40", and stores it back on mCurtainCommand
     * before either branch runs.
     */
    private fun handleCurtainAction() {
        var commandValues = DeviceUtils.getCommandValues(mGson, mCurtainCommand!!)
        commandValues.value = "$mProgressValue"
        mCurtainCommand?.commandValues = commandValues
        if (mIsAutoAction) {
            // Rule branch: builds a RULE_ACTION_STATE action whose itemName is the device's first
            // command1 link, or empty when there is none.
            val action = Action()
            action.label = mDevice.deviceName
            action.type = RuleType.RULE_ACTION_STATE.type

            val configuration = Configuration()

            configuration.command = commandValues.value
            configuration.itemName =
                mDevice.itemChannelLinkClass?.command1?.getOrNull(0) ?: ""
            action.configuration = configuration

            // Example: a percent of 40 gives "State ON 40" followed by the percent string
            // resource.
            val description: String = if (!TextUtils.isEmpty(configuration.command)) {
                "State ON ${configuration.command}" + getString(R.string.percent)
            } else {
                "State OFF"
            }
            action.description = description
            val mEventAction = Message()
            // Only an update started outside the action screen posts RULE_ACTION_DEVICE_UPDATED.
            // New rules and edits from the action screen both post RULE_ACTION_DEVICE.
            if (mIsUpdateRule && !mIsUpdateFromAction) {
                mEventAction.what = ParamsConstant.RULE_ACTION_DEVICE_UPDATED
            } else {
                mEventAction.what = ParamsConstant.RULE_ACTION_DEVICE
            }
            mEventAction.obj = action
            EventBus.getDefault().post(mEventAction)

            // An update of either kind calls backFragment with 1, while a new rule calls it with
            // 2.
            if (mIsUpdateRule || mIsUpdateFromAction) {
                backFragment(1)
            } else {
                backFragment(2)
            }
        } else {
            // Direct control: the changed Command itself is the event payload.
            val mEventCurtain = mCurtainCommand
            EventBus.getDefault().post(mEventCurtain)
            backFragment(1)
        }
    }

    companion object {
        private const val DATA = "lamp_name"
        private const val COMMAND = "lamp_data"
        private const val AUTO_ACTION = "auto_action"
        private const val KEY_ACTION = "action"
        private const val KEY_IS_UPDATE = "is_update_rule"
        private const val KEY_IS_UPDATE_FROM_ACTION = "is_update_rule_from_action"

        /**
         * JvmOverloads lets Java callers leave out the trailing defaults. The flags and the action
         * are put only when true or non-null, which matches the containsKey checks in
         * initDeviceData.
         */
        @JvmOverloads
        fun newInstance(
            curtainDevice: DeviceEntity,
            command: Command,
            isAutoAction: Boolean = false,
            action: Action? = null,
            isUpdateRule: Boolean = false,
            isUpdateFromAction: Boolean = false
        ) = CurtainOneLayerCreateFragment().apply {
            arguments = Bundle().apply {
                putSerializable(DATA, curtainDevice)
                putSerializable(COMMAND, command)
                putBoolean(AUTO_ACTION, isAutoAction)
                if (action != null) {
                    putSerializable(KEY_ACTION, action)
                }
                if (isUpdateRule) {
                    putBoolean(KEY_IS_UPDATE, isUpdateRule)
                }
                if (isUpdateFromAction) {
                    putBoolean(KEY_IS_UPDATE_FROM_ACTION, isUpdateFromAction)
                }
            }
        }
    }
}
