/*
 * Lets the user pick an open percentage for each of a curtain device's two layers and returns the
 * choice to whichever screen opened it. Arguments are read into fields in onCreateView, then
 * onViewCreated builds both controls and seeds them, taking values from saved actions first and
 * from the passed commands second. Button taps and grid picks all go through updateValue1 or
 * updateValue2, which keep mProgressValueLeft1 and mProgressValueLeft2 in step with the labels.
 * Saving follows mIsAutoAction: either two rule Actions are posted in a Message, or the two
 * Commands are posted in MsgCurtainTwoLayer, and the fragment then navigates back.
 */
package com.galrelia.smarthome.ui.device.curtain

import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.event.mode.MsgCurtainTwoLayer
import com.galrelia.smarthome.service.model.automation.Action
import com.galrelia.smarthome.service.model.automation.Configuration
import com.galrelia.smarthome.service.model.automation.RuleType
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.view.GridSpacingItemDecoration

import org.greenrobot.eventbus.EventBus

import java.util.Locale

/**
 * Implements View.OnClickListener so the open, close and back buttons can share the single onClick
 * dispatcher below.
 */
class CurtainTwoLayerCreateFragment : BaseFragment(), View.OnClickListener {
    /**
     * Set only by initDeviceData; its name, image URL and item channel link names feed the title,
     * the icon and the itemName of each saved value.
     */
    private var mDevice: DeviceEntity? = null
    private var mCurtain1Command: Command? = null
    private var mCurtain2Command: Command? = null

    /**
     * Current percentage for each layer, from 0 to 100, read when saving; both start at 0 until
     * the view is seeded.
     */
    private var mProgressValueLeft1 = 0
    private var mProgressValueLeft2 = 0

    private var mAdapter1: PercentOpenAdapter? = null
    private var mAdapter2: PercentOpenAdapter? = null
    /**
     * True routes saving to handleSaveAction, which builds rule Actions; false routes it to
     * handleSaveCurtainInfo, which edits the Commands.
     */
    private var mIsAutoAction: Boolean = false
    private var mActions: ArrayList<Action>? = null
    /**
     * These two flags pick both the Message code posted on save and the argument passed to
     * backFragment afterwards.
     */
    private var mIsAddDeviceAction: Boolean = false
    private var mIsUpdateFromAction: Boolean = false

    override fun getDarkMode(): Boolean {
        return isNightMode()
    }

    /**
     * initDeviceData runs before inflation, so every field is filled by the time onViewCreated
     * reads it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        initDeviceData()
        return inflater.inflate(R.layout.fragment_curtain_two_layer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setMarginStatusBar(view, R.id.height_status_bar)

        // The back button uses the fragment-wide onClick, which calls backFragment(1).
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener(this)

        // The toolbar save text is hidden but still wired to the same save path as the bottom
        // button.
        requireView().findViewById<TextView>(R.id.txt_action)?.apply {
            visibility = View.GONE
            setTextColor(resources.getColor(R.color.btn_login_blue))
            text = getString(R.string.save)
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    handleEditAction()
                }
            })
        }

        requireView().findViewById<TextView>(R.id.curtain_two_layer_frag_tv_save)?.apply {
            visibility = View.VISIBLE
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    handleEditAction()
                }
            })
        }

        setupCurtain1()
        setupCurtain2()
        // A null or empty device name becomes an empty title rather than the text "null".
        val deviceName = if (mDevice?.deviceName.isNullOrEmpty()) {
            ""
        } else {
            mDevice?.deviceName!!
        }
        setTitle(view, deviceName)

        // With no image URL, Uri.parse gets an empty string, so the view is given a URI with no
        // path instead of null.
        requireView().findViewById<SimpleDraweeView>(R.id.img_device)?.apply {
            val uri = if (mDevice?.deviceType?.imageUrl.isNullOrEmpty()) {
                ""
            } else {
                mDevice?.deviceType?.imageUrl!!
            }
            this.setImageURI(Uri.parse(uri))
        }

        // Existing actions take precedence over the commands passed in
        mActions?.let {
            // A non-empty action list seeds layer 1 from the first action and layer 2 from the
            // second, if present; the return then skips the command-based seeding. With just one
            // action, layer 2 keeps its default value of 0 and its labels are never set.
            if (it.isNotEmpty()) {
                // The action's command string holds the percentage as text, for example "60",
                // which toInt turns into 60.
                val command1 = it[0].configuration?.command!!
                val commandFirst = command1.toInt()

                LogUtils.d("$TAG value 1: $commandFirst")
                updateValue1(commandFirst)
                if (it.size > 1) {
                    val command2 = it[1].configuration?.command!!
                    val commandSecond = command2.toInt()

                    LogUtils.d("$TAG value 2: $commandSecond")
                    updateValue2(commandSecond)
                }
                return
            }
        }


        // Reached when no actions were passed or the list is empty; a missing command or one
        // without values shows 0%.
        handleCommand1(mCurtain1Command)
        handleCommand2(mCurtain2Command)
    }

    /**
     * Reads the percentage from a Command and shows it on layer 1, falling back to 0 when the
     * command, its values or the value itself is missing.
     */
    private fun handleCommand1(command: Command?) {
        if (command == null || command.commandValues == null) {
            updateValue1(0)
            return
        }

        var value = 0
        // Serialising to JSON and parsing back turns whatever object commandValues holds into a
        // typed CommandValues before its value field is read.
        var json = getMGson().toJson(command.commandValues)
        var commandValues = getMGson().fromJson(json, CommandValues::class.java)
        if (commandValues != null && commandValues.value != null) {
            value = commandValues.value!!.toInt()
        }

        updateValue1(value)
    }

    /**
     * Same as handleCommand1, but it feeds layer 2.
     */
    private fun handleCommand2(command: Command?) {
        if (command == null || command.commandValues == null) {
            updateValue2(0)
            return
        }

        var value = 0
        var json = getMGson().toJson(command.commandValues)
        var commandValues = getMGson().fromJson(json, CommandValues::class.java)
        if (commandValues != null && commandValues.value != null) {
            value = commandValues.value!!.toInt()
        }

        updateValue2(value)
    }

    /**
     * Stores the layer-1 percentage and refreshes its labels, for example 40 shows "40%" with the
     * open icon and the "Open: " prefix, while 0 shows the close icon and "Close: ". This method
     * is the one place where the layer-1 value changes.
     */
    private fun updateValue1(value: Int) {
        mProgressValueLeft1 = value

        requireView().findViewById<TextView>(R.id.progress_left)?.text = "$value%"

        if (value == 0) {
            requireView().findViewById<ImageView>(R.id.btn_open_curtain)
                ?.setImageResource(R.drawable.ic_close_curtain)
            requireView().findViewById<TextView>(R.id.textView26)?.text = getString(R.string.close) + ": "
        } else {
            requireView().findViewById<ImageView>(R.id.btn_open_curtain)
                ?.setImageResource(R.drawable.ic_open_curtain)
            requireView().findViewById<TextView>(R.id.textView26)?.text = getString(R.string.open) + ": "
        }

    }

    /**
     * Layer-2 counterpart of updateValue1, using the _2 views and mProgressValueLeft2.
     */
    private fun updateValue2(value: Int) {
        mProgressValueLeft2 = value

        requireView().findViewById<TextView>(R.id.progress_left_2)?.text = "$value%"

        if (value == 0) {
            requireView().findViewById<ImageView>(R.id.btn_open_curtain_2)
                ?.setImageResource(R.drawable.ic_close_curtain)
            requireView().findViewById<TextView>(R.id.textView29)?.text = getString(R.string.close) + ": "
        } else {
            requireView().findViewById<ImageView>(R.id.btn_open_curtain_2)
                ?.setImageResource(R.drawable.ic_open_curtain)
            requireView().findViewById<TextView>(R.id.textView29)?.text = getString(R.string.open) + ": "
        }
    }

    /**
     * Close and open buttons set a layer straight to 0 or 100; the click source is resolved by
     * view id, so each layer's buttons only change that layer.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> {
                backFragment(1)
            }

            R.id.btn_close_curtain -> {
                updateValue1(0)
            }

            R.id.btn_open_curtain -> {
                updateValue1(100)
            }

            R.id.btn_close_curtain_2 -> {
                updateValue2(0)
            }

            R.id.btn_open_curtain_2 -> {
                updateValue2(100)
            }
        }
    }

    /**
     * One entry point for both save buttons; the mode fixed by the arguments decides what is
     * produced.
     */
    private fun handleEditAction() {
        if (mIsAutoAction) {
            handleSaveAction()
        } else {
            handleSaveCurtainInfo()
        }
    }

    /**
     * Builds one state Action per layer, labelled with the device name, posts both as a Message on
     * EventBus and navigates back. Nothing happens when no device was supplied.
     */
    private fun handleSaveAction() {
        if (mDevice == null) {
            return
        }

        val actions = ArrayList<Action>()
        // First curtain layer
        var action = Action()
        action.label = if (mDevice?.deviceName.isNullOrEmpty()) {
            ""
        } else {
            mDevice?.deviceName!!
        }


        action.type = RuleType.RULE_ACTION_STATE.type
        var configuration = Configuration()
        // The percentage is kept as text; "0" gives a status such as "CLOSE", and 60 gives "OPEN
        // 60%", both upper-cased with the default locale before being formatted into the channel-1
        // description.
        var command = mProgressValueLeft1.toString()
        var status = if (command == "0") {
            getString(R.string.close)
                .uppercase(Locale.getDefault())
        } else {
            getString(R.string.open)
                .uppercase(Locale.getDefault()) + " " + command + "%"
        }
        action.description =
            getString(R.string.action_curtain_des_channel1, status)
        configuration.command = command
        LogUtils.d("$TAG command1: $command")

        // The first name in the device's command1 list becomes the target item, or an empty string
        // when the list or link is absent.
        val command1 = mDevice?.itemChannelLinkClass?.command1?.getOrNull(0) ?: ""

        configuration.itemName = command1
        action.configuration = configuration
        actions.add(action)


        // Second curtain layer
        action = Action()
        action.label = if (mDevice?.deviceName.isNullOrEmpty()) {
            ""
        } else {
            mDevice?.deviceName!!
        }
        action.type = RuleType.RULE_ACTION_STATE.type
        configuration = Configuration()
        // Layer 2 repeats the same steps, using mProgressValueLeft2, the channel-2 description
        // string and the command2 item name.
        command = mProgressValueLeft2.toString()
        status = if (command == "0") {
            getString(R.string.close)
                .uppercase(Locale.getDefault())
        } else {
            getString(R.string.open)
                .uppercase(Locale.getDefault()) + " " + command + "%"
        }
        action.description =
            getString(R.string.action_curtain_des_channel2, status)
        configuration.command = command
        LogUtils.d("$TAG command2: $command")

        val command2 = mDevice?.itemChannelLinkClass?.command2?.getOrNull(0) ?: ""

        configuration.itemName = command2
        action.configuration = configuration
        actions.add(action)

        val sender = Message()
        // Adding a new device action or editing one from the action list posts RULE_ACTION_DEVICE;
        // any other case posts RULE_ACTION_DEVICE_UPDATED. The list goes in obj, so receivers must
        // read it as the two-element Action list, layer 1 first.
        sender.what = if (mIsAddDeviceAction || mIsUpdateFromAction) {
            ParamsConstant.RULE_ACTION_DEVICE
        } else {
            ParamsConstant.RULE_ACTION_DEVICE_UPDATED
        }


        sender.obj = actions
        EventBus.getDefault().post(sender)

        // Only the add case that is not an edit from the actions passes 2 to backFragment; every
        // other case passes 1.
        if (mIsAddDeviceAction && !mIsUpdateFromAction) {
            backFragment(2)
        } else {
            backFragment(1)
        }
    }

    /**
     * Writes the current percentages as new CommandValues into the passed-in Commands, named after
     * the device's first command1 and command2 items. When a Command is null, the ?. skips the
     * assignment and null is posted for that layer.
     */
    private fun handleSaveCurtainInfo() {
        val command1 = mDevice?.itemChannelLinkClass?.command1?.getOrNull(0) ?: ""
        val command2 = mDevice?.itemChannelLinkClass?.command2?.getOrNull(0) ?: ""

        val value1 = mProgressValueLeft1.toString()
        val value2 = mProgressValueLeft2.toString()

        val commandValues1 = CommandValues(command1, value1, "")
        mCurtain1Command?.commandValues = commandValues1

        val commandValues2 = CommandValues(command2, value2, "")
        mCurtain2Command?.commandValues = commandValues2

        sendBackData(mCurtain1Command, mCurtain2Command)
    }

    /**
     * Posts both commands in one MsgCurtainTwoLayer event and then passes 1 to backFragment, so
     * listeners get the result as this screen closes.
     */
    private fun sendBackData(cmd1: Command?, cmd2: Command?) {
        val msg = MsgCurtainTwoLayer(cmd1, cmd2)
        EventBus.getDefault().post(msg)
        backFragment(1)
    }

    /**
     * The unchecked cast is for the Action list taken out of the Bundle, whose element type cannot
     * be checked when it runs.
     */
    @Suppress("UNCHECKED_CAST")
    private fun initDeviceData() {
        arguments?.let {
            // The device key is read without a containsKey check; the non-null cast throws if it
            // is missing, so both newInstance factories always put it.
            mDevice = it.getSerializable("device_data") as DeviceEntity

            // The first factory always puts both command keys, even with null values, so
            // containsKey can be true while the Command read is null.
            if (it.containsKey(CMD1)) {
                mCurtain1Command = it.getSerializable(CMD1) as Command?
            }

            if (it.containsKey(CMD2)) {
                mCurtain2Command = it.getSerializable(CMD2) as Command?
            }

            // The second factory stores the actions only when the list is non-empty, so an empty
            // list leaves mActions null.
            if (it.containsKey(KEY_ACTION)) {
                mActions = it.getSerializable(KEY_ACTION) as ArrayList<Action>
            }

            if (it.containsKey(KEY_AUTO_ACTION)) {
                mIsAutoAction = it.getBoolean(KEY_AUTO_ACTION)
            }

            if (it.containsKey(KEY_ADD_ACTION)) {
                mIsAddDeviceAction = it.getBoolean(KEY_ADD_ACTION)
            }

            if (it.containsKey(KEY_UPDATE_FROM_ACTIONS)) {
                mIsUpdateFromAction = it.getBoolean(KEY_UPDATE_FROM_ACTIONS)
            }
        }
    }

    /**
     * Wires layer 1's buttons and its grid of preset percentages; the stop button is styled but
     * then hidden.
     */
    private fun setupCurtain1() {
        val closeBtn = requireView().findViewById<ImageView?>(R.id.btn_close_curtain)
        // Each button is given this fragment, whose onClick handles the close and open ids.
        DeviceUtils.setPushDownAnim(closeBtn, this)
        DeviceUtils.setPushDownAnim(requireView().findViewById<ImageView>(R.id.btn_stop_curtain), this)
        DeviceUtils.setPushDownAnim(requireView().findViewById<ImageView>(R.id.btn_open_curtain), this)

        requireView().findViewById<ImageView?>(R.id.btn_close_curtain)?.apply {
            setColorFilter(resources.getColor(R.color.btn_login_blue), PorterDuff.Mode.SRC_ATOP)
        }

        requireView().findViewById<ImageView?>(R.id.btn_stop_curtain)?.apply {
            setColorFilter(resources.getColor(R.color.btn_login_blue), PorterDuff.Mode.SRC_ATOP)
        }
        requireView().findViewById<ImageView>(R.id.btn_stop_curtain).visibility = View.INVISIBLE

        requireView().findViewById<ImageView?>(R.id.btn_open_curtain)?.apply {
            setColorFilter(resources.getColor(R.color.btn_login_blue), PorterDuff.Mode.SRC_ATOP)
        }

        // Five columns with 15 dp spacing, converted to pixels for the item decoration.
        val numOfColumns = 5
        val layoutManager = GridLayoutManager(context, numOfColumns, GridLayoutManager.VERTICAL, false)

        requireView().findViewById<RecyclerView>(R.id.list_open_1)?.layoutManager = layoutManager

        requireView().findViewById<RecyclerView>(R.id.list_open_1)?.apply {
            setHasFixedSize(true)
            val spacing = AppUtils.dpToPx(15f, this@CurtainTwoLayerCreateFragment.context)
            this.addItemDecoration(GridSpacingItemDecoration(numOfColumns, spacing, false))
        }

        mAdapter1 = PercentOpenAdapter()
        requireView().findViewById<RecyclerView>(R.id.list_open_1)?.adapter = mAdapter1

        // A tapped cell's integer from the adapter becomes the layer-1 percentage; a null item
        // ends the handler without changes.
        mAdapter1?.setItemClickListener(object : PercentOpenAdapter.ItemClickListener {
            override fun onItemClick(position: Int) {
                val value = mAdapter1?.let {
                    it.getItem(position)
                } ?: return

                updateValue1(value)
            }
        })

        // The preset percentages come from the curtain_percent integer array resource, and both
        // grids share the same list.
        val list = resources.getIntArray(R.array.curtain_percent).toMutableList()
        mAdapter1?.addDatas(list)
    }

    /**
     * Mirrors setupCurtain1 for layer 2, using the _2 views, list_open_2 and mAdapter2.
     */
    private fun setupCurtain2() {
        val closeBtn = requireView().findViewById<ImageView?>(R.id.btn_close_curtain_2)
        DeviceUtils.setPushDownAnim(closeBtn, this)
        DeviceUtils.setPushDownAnim(requireView().findViewById<ImageView>(R.id.btn_stop_curtain_2), this)
        DeviceUtils.setPushDownAnim(requireView().findViewById<ImageView>(R.id.btn_open_curtain_2), this)

        requireView().findViewById<ImageView?>(R.id.btn_close_curtain_2)?.apply {
            setColorFilter(resources.getColor(R.color.btn_login_blue), PorterDuff.Mode.SRC_ATOP)
        }

        requireView().findViewById<ImageView?>(R.id.btn_stop_curtain_2)?.apply {
            setColorFilter(resources.getColor(R.color.btn_login_blue), PorterDuff.Mode.SRC_ATOP)
        }
        requireView().findViewById<ImageView>(R.id.btn_stop_curtain_2).visibility = View.INVISIBLE

        requireView().findViewById<ImageView?>(R.id.btn_open_curtain_2)?.apply {
            setColorFilter(resources.getColor(R.color.btn_login_blue), PorterDuff.Mode.SRC_ATOP)
        }

        val numOfColumns = 5
        val layoutManager = GridLayoutManager(context, numOfColumns, GridLayoutManager.VERTICAL, false)

        requireView().findViewById<RecyclerView>(R.id.list_open_2)?.layoutManager = layoutManager

        requireView().findViewById<RecyclerView>(R.id.list_open_2)?.apply {
            setHasFixedSize(true)
            val spacing = AppUtils.dpToPx(15f, this@CurtainTwoLayerCreateFragment.context)
            this.addItemDecoration(GridSpacingItemDecoration(numOfColumns, spacing, false))
        }

        mAdapter2 = PercentOpenAdapter()
        requireView().findViewById<RecyclerView>(R.id.list_open_2)?.adapter = mAdapter2

        mAdapter2?.setItemClickListener(object : PercentOpenAdapter.ItemClickListener {
            override fun onItemClick(position: Int) {
                val value = mAdapter2?.let {
                    it.getItem(position)
                } ?: return

                updateValue2(value)
            }
        })

        val list = resources.getIntArray(R.array.curtain_percent).toMutableList()
        mAdapter2?.addDatas(list)
    }


    /**
     * These Bundle keys must match between the newInstance factories and initDeviceData.
     */
    companion object {
        private const val TAG = "CurtainTwoLayerCreateFragment"
        private const val CMD1 = "curtain_1"
        private const val CMD2 = "curtain_2"
        private const val KEY_AUTO_ACTION = "auto_action"
        private const val KEY_ADD_ACTION = "add_action"
        private const val KEY_ACTION = "action"
        private const val KEY_UPDATE_FROM_ACTIONS = "is_update_from_actions"

        /**
         * Command mode: mIsAutoAction stays false, so saving edits and posts the two Commands.
         */
        fun newInstance(
            curtainDevice: DeviceEntity, command1: Command?, command2: Command?
        ): CurtainTwoLayerCreateFragment {
            val fragment = CurtainTwoLayerCreateFragment()
            val args = Bundle()
            args.putSerializable("device_data", curtainDevice)
            args.putSerializable(CMD1, command1)
            args.putSerializable(CMD2, command2)
            fragment.arguments = args
            return fragment
        }

        /**
         * Action mode factory; JvmOverloads creates Java overloads for the default flags. Passing
         * no actions seeds both layers at 0%, because no commands are supplied either.
         */
        @JvmOverloads
        fun newInstance(
            curtainDevice: DeviceEntity,
            isAutoAction: Boolean = false,
            actions: ArrayList<Action>? = null,
            isAddDeviceAction: Boolean = false,
            isUpdateFromAction: Boolean = false,
        ): CurtainTwoLayerCreateFragment {
            val fragment = CurtainTwoLayerCreateFragment()
            val args = Bundle()
            args.putSerializable("device_data", curtainDevice)
            if (!actions.isNullOrEmpty()) {
                args.putSerializable(KEY_ACTION, actions)
            }
            // All three flags are always written, so initDeviceData reads explicit values instead
            // of relying on its defaults.
            args.putBoolean(KEY_AUTO_ACTION, isAutoAction)
            args.putBoolean(KEY_ADD_ACTION, isAddDeviceAction)
            args.putBoolean(KEY_UPDATE_FROM_ACTIONS, isUpdateFromAction)

            fragment.arguments = args
            return fragment
        }
    }
}
