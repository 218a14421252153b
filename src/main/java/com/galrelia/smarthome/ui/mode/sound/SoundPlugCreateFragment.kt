/*
 * Builds the sound-device actions for an automation rule: an optional spoken phrase typed by the
 * user and an optional song picked from a resource list. onViewCreated must run initData before
 * loadStatus and both before displayData, because restoring the old choices needs the arguments
 * and the filled song list. On add, the input is validated and saveAction turns it into up to two
 * Action objects. These are sent as a Message on the default EventBus, and then one or two
 * back-stack steps are popped.
 */
package com.galrelia.smarthome.ui.mode.sound

import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.model.automation.Action
import com.galrelia.smarthome.service.model.automation.Configuration
import com.galrelia.smarthome.service.model.automation.RuleType
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.VerifyUtils
import com.galrelia.smarthome.utils.view.SearchEditText
import org.greenrobot.eventbus.EventBus

class SoundPlugCreateFragment : BaseFragment() {

    private var mAdapter: MusicPlayerAdapter? = null
    private var mActions: List<Action>? = null
    private var mDeviceEntity: DeviceEntity? = null
    private var mMusics: MutableList<String>? = null
    private var mIsUpdateRule = false
    private var mIsUpdateFromAction = false
    override fun getDarkMode() = isNightMode()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sound_plug, container, false)
    }

    /**
     * Restores earlier actions by matching each configuration's itemName against the device's
     * first voice and music item names. If both names are missing they are both "", so an action
     * with an empty itemName fills the voice field.
     */
    private fun displayData() {
        for (action in mActions!!) {
            val configuration = action.configuration!!
            val itemName = configuration.itemName
            val voiceName = mDeviceEntity?.itemChannelLinkClass?.voice?.getOrNull(0) ?: ""
            val musicName = mDeviceEntity?.itemChannelLinkClass?.music?.getOrNull(0) ?: ""

            if (itemName == voiceName) {
                val editVoice = requireView().findViewById<SearchEditText>(R.id.edit_voice)
                editVoice.setText(action.description)
            } else if (itemName == musicName) {
                // Finds the song by its display name; a name not in the list gives -1, which
                // leaves every row unchecked.
                val pos = mMusics!!.indexOf(action.description)
                mAdapter!!.setSelected(pos)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Returning true consumes every touch on the root view, so it does not reach views lying
        // under this fragment.
        view.setOnTouchListener { _, _ -> true }

        setMarginStatusBar(view, R.id.height_status_bar)

        val titleText = getString(R.string.play_sound)
        setTitle(view, titleText)

        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener { backFragment(1) }

        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_music)?.layoutManager = layoutManager

        mAdapter = MusicPlayerAdapter()
        requireView().findViewById<RecyclerView>(R.id.list_music)?.adapter = mAdapter

        //show button add
        val buttonAdd = requireView().findViewById<AppCompatButton>(R.id.btn_add)
        buttonAdd.visibility = View.VISIBLE
        //when click add
        requireView().findViewById<AppCompatButton>(R.id.btn_add)?.setOnClickListener {
            val editTextInput = requireView().findViewById<SearchEditText>(R.id.edit_voice)
            val inputValue = editTextInput?.text?.toString()
            // The check uses the untrimmed text, while saveAction trims it; if the check fails,
            // only an alert is shown and nothing is saved.
            if (!VerifyUtils.isMatchingNameRegex(inputValue)) {
                AppUtils.showAlertMsg(
                    context, getString(R.string.notification),
                    getString(R.string.sound_not_allow_contain_special_character)
                )
            } else {
                saveAction()
            }
        }
        initData()
        loadStatus()
        if (mActions?.isNotEmpty() == true) {
            displayData()
        }
    }

    private fun loadStatus() {
        // These display names are only turned into commands in saveAction, which reads music_list
        // at the same index, so both arrays must keep the same order and length.
        mMusics = resources.getStringArray(R.array.music_list_name).toMutableList()
        mAdapter?.addDatas(mMusics!!)
    }

    private fun initData() {
        arguments?.let {
            // If the key is absent this is null, and onViewCreated then skips displayData.
            mActions = it.getSerializable(KEY_ACTION) as List<Action>?
            if (it.containsKey(KEY_DEVICES)) {
                mDeviceEntity = it.getSerializable(KEY_DEVICES) as DeviceEntity
            }
            if (it.containsKey(KEY_IS_UPDATE)) {
                mIsUpdateRule = it.getBoolean(KEY_IS_UPDATE, false)
            }
            if (it.containsKey(KEY_IS_UPDATE_FROM_ACTION)) {
                mIsUpdateFromAction = it.getBoolean(KEY_IS_UPDATE_FROM_ACTION, false)
            }
        }
    }

    /**
     * Leaves out the voice action when the trimmed text is empty and the music action when no row
     * is checked. With neither, an empty list is still posted and the screen still closes.
     */
    private fun saveAction() {
        val editVoice = requireView().findViewById<SearchEditText>(R.id.edit_voice)
        val voiceName = editVoice.text.toString().trim()
        val actions: MutableList<Action> = arrayListOf()

        // Voice
        if (!TextUtils.isEmpty(voiceName)) {
            val action = Action()
            action.label = "Play sound"
            action.description = voiceName
            val configuration = Configuration()
            // Without a device or voice channel the itemName becomes "", and the action is still
            // built.
            configuration.itemName = (mDeviceEntity?.itemChannelLinkClass?.voice?.getOrNull(0) ?: "")
            configuration.command = voiceName
            action.configuration = configuration
            action.type = RuleType.RULE_ACTION_STATE.type
            actions.add(action)
        }

        // Music
        val pos = mAdapter!!.getSelectedPos()
        if (pos >= 0) {
            val action2 = Action()
            action2.label = "Play music"
            action2.description = mAdapter!!.getItem(pos)
            val configuration = Configuration()
            configuration.itemName = (mDeviceEntity?.itemChannelLinkClass?.music?.getOrNull(0) ?: "")
            val mucsicCommands = resources.getStringArray(R.array.music_list)
            // Uses the selected index to read the parallel command array, e.g. row 3 checked sends
            // music_list[3] while the description holds music_list_name[3].
            configuration.command = mucsicCommands[pos]
            action2.configuration = configuration
            action2.type = RuleType.RULE_ACTION_STATE.type
            actions.add(action2)
        }
        // Send message to edit rule
        val message = Message()
        // Only an edit of an existing rule that was not opened from the action flow sends the
        // update code; every other combination sends the create code.
        if (mIsUpdateRule && !mIsUpdateFromAction) { // update action in edit rule
            message.what = ParamsConstant.RULE_ACTION_DEVICE_UPDATED

        } else { // create new action in create rule or action in create action
            message.what = ParamsConstant.RULE_ACTION_DEVICE

        }
        message.obj = actions
        EventBus.getDefault().post(message)
        // A create from the rule flow pops two steps, while either update flag pops one.
        if (mIsUpdateRule || mIsUpdateFromAction) {
            backFragment(1)
        } else {
            backFragment(2)
        }
    }

    companion object {
        private const val KEY_ACTION = "action"
        private const val KEY_DEVICES = "device_entity"
        private const val KEY_IS_UPDATE = "is_update_rule"
        private const val KEY_IS_UPDATE_FROM_ACTION = "is_update_from_action"

        @JvmOverloads
        fun newInstance(
            actions: ArrayList<Action>? = null,
            deviceEntity: DeviceEntity? = null,
            isUpdateRule: Boolean = false,
            isUpdateFromAction: Boolean = false
        ): SoundPlugCreateFragment {
            val fragment = SoundPlugCreateFragment()
            val bundle = Bundle()
            actions?.let { bundle.putSerializable(KEY_ACTION, it) }
            deviceEntity?.let { bundle.putSerializable(KEY_DEVICES, it) }
            // The flags are stored only when true, and initData defaults missing keys to false, so
            // both cases read the same.
            if (isUpdateRule) bundle.putBoolean(KEY_IS_UPDATE, isUpdateRule)
            if (isUpdateFromAction) bundle.putBoolean(KEY_IS_UPDATE_FROM_ACTION, isUpdateFromAction)
            fragment.arguments = bundle
            return fragment
        }
    }
}
