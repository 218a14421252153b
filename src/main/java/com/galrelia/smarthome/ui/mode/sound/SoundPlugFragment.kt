/*
 * Lets the user choose a sound action for a device: a spoken text typed into the voice field, or
 * one track picked from a fixed list, and keeps the two exclusive. initData reads the device and
 * any existing voice and music commands from the arguments, and fillCmdData prefills the field or
 * selects the track. Saving goes through a confirm dialog, then builds both commands, posts them
 * together as one MsgCommandSound on the default EventBus and goes back one fragment. The text
 * watcher and onCheckChange share isSideEffectFromVoice and mVoiceContent, so text set by code is
 * not treated as typing.
 */
package com.galrelia.smarthome.ui.mode.sound

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.DeviceCreateBaseFragment
import com.galrelia.smarthome.service.event.mode.MsgCommandSound
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.VerifyUtils
import com.galrelia.smarthome.utils.view.SearchEditText
import org.greenrobot.eventbus.EventBus

class SoundPlugFragment : DeviceCreateBaseFragment(), MusicPlayerAdapter.ItemCheckChangeListener {

    private var mSoundDevice: DeviceEntity? = null
    private var mVoiceCommand: Command? = null
    private var mMusicCommand: Command? = null
    /**
     * Last voice text the user typed or that was prefilled. It is restored into the field when the
     * track selection is cleared, and afterTextChanged never overwrites it while the side-effect
     * flag is up.
     */
    private var mVoiceContent: String = ""
    /**
     * Created in onViewCreated and null before that, so the calls made through it are skipped
     * until then.
     */
    private var mAdapter: MusicPlayerAdapter? = null
    // Set while the voice text is changed by code rather than typed by the user
    private var isSideEffectFromVoice: Boolean = false

    override fun getDevice() = mSoundDevice

    override fun getDarkMode() = isNightMode

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_sound_plug, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setMarginStatusBar(view, R.id.height_status_bar)
        val txt = getString(R.string.play_sound)
        setTitle(view, txt)

        // Back
        requireView().findViewById<AppCompatImageButton?>(R.id.btn_back)
            ?.setOnClickListener { backFragment(1) }

        val linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView?>(R.id.list_music)?.layoutManager = linearLayoutManager
        mAdapter = MusicPlayerAdapter()
        // The listener is set before the adapter is attached, so every check change reaches
        // onCheckChange.
        mAdapter?.setListener(this)
        requireView().findViewById<RecyclerView?>(R.id.list_music)?.adapter = mAdapter

        // Based Menu
        requireView().findViewById<TextView?>(R.id.txt_action)?.visibility = View.GONE
        requireView().findViewById<TextView?>(R.id.txt_action)
            ?.setTextColor(resources.getColor(R.color.btn_login_blue))
        requireView().findViewById<TextView?>(R.id.txt_action)?.setText(getString(R.string.save))
        requireView().findViewById<TextView?>(R.id.txt_action)
            ?.setOnClickListener { handleAirAction() }

        // Button Add
        requireView().findViewById<AppCompatButton?>(R.id.btn_add)
            ?.setOnClickListener {
                val textReceive = requireView().findViewById<SearchEditText?>(R.id.edit_voice)
                    ?.getText()?.toString()

                // The name regex runs on the voice text even when a track is chosen. The confirm
                // dialog opens only when the text matches.
                if (!VerifyUtils.isMatchingNameRegex(textReceive)) {
                    AppUtils.showAlertMsg(context,
                        getString(R.string.notification),
                        getString(R.string.sound_not_allow_contain_special_character))
                } else {
                    handleAirAction()
                }
            }

        requireView().findViewById<SearchEditText?>(R.id.edit_voice)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // If the user types while a track is selected, the selection is cleared so voice and
            // music stay exclusive. Changes made by code, and cases where nothing is selected,
            // return early.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (isSideEffectFromVoice) {
                    return
                }

                if ((mAdapter?.selectedPos ?: POS_NOTHING_SELECTED) == POS_NOTHING_SELECTED) {
                    return
                }

                mAdapter?.setSelected(POS_NOTHING_SELECTED)
            }

            // The flag is reset here, after both callbacks have seen the change, so it covers
            // exactly one setText. For that change mVoiceContent keeps its earlier value.
            override fun afterTextChanged(s: Editable?) {
                if (!isSideEffectFromVoice) {
                    mVoiceContent = s?.toString() ?: ""
                }

                isSideEffectFromVoice = false
            }
        })

        // Clearing through the right drawable counts as typing, so it also clears a selected track
        // and empties mVoiceContent.
        requireView().findViewById<SearchEditText?>(R.id.edit_voice)?.onRightDrawableClicked {
            it.text?.clear()
        }

        // loadStatus must run before initData, because fillCmdData selects a position in the
        // already filled list.
        loadStatus()
        initData()
    }

    /**
     * Shows the display names from music_list_name. Row positions line up with music_list, which
     * holds the values that are actually sent.
     */
    private fun loadStatus() {
        // Load Status: Music
        val listMusicStr = resources.getStringArray(R.array.music_list_name).toMutableList()
        mAdapter?.addDatas(listMusicStr)
    }

    private fun initData() {
        val bundle = arguments
        if (bundle != null) {
            // Uses a hard cast, so arguments without a device throw here. The two commands use as?
            // and may be null.
            mSoundDevice = bundle.getSerializable("device_data") as DeviceEntity
            mVoiceCommand = bundle.getSerializable(VOICE_CMD) as? Command
            mMusicCommand = bundle.getSerializable(MUSIC_CMD) as? Command

            fillCmdData(mVoiceCommand, mMusicCommand)
        }
    }

    /**
     * A non-empty voice value wins: it fills the field and returns without selecting a track.
     * Otherwise the music value is matched against the music_list entries, not the names. If the
     * two arrays differ in size, nothing is selected. Example: if the value equals the third
     * music_list entry, row 2 is selected.
     */
    private fun fillCmdData(voiceCommand: Command?, musicCommand: Command?) {
        if (voiceCommand == null && musicCommand == null) {
            return
        }

        if (voiceCommand != null) {
            // Serialising and then parsing with Gson turns whatever object commandValues holds
            // into a CommandValues.
            val commandValues = mGson.fromJson(mGson.toJson(voiceCommand.commandValues),
                CommandValues::class.java)

            val cmd = commandValues.value
            if (cmd.isNotEmpty()) {
                requireView().findViewById<SearchEditText?>(R.id.edit_voice)?.setText(cmd)
                mVoiceContent = cmd
                return
            }
        }

        if (musicCommand != null) {
            if (mAdapter != null && mAdapter?.datas != null) {
                val commandValues = mGson.fromJson(mGson.toJson(musicCommand.commandValues),
                    CommandValues::class.java)
                val cmdFileName = commandValues.value
                val pathArray = resources.getStringArray(R.array.music_list)
                val nameArray = resources.getStringArray(R.array.music_list_name)
                if (pathArray.size != nameArray.size) {
                    return
                }
                for ((index, nameFile) in pathArray.withIndex()) {
                    if (cmdFileName == nameFile) {
                        val pos = index
                        val isComputingLayout = requireView().findViewById<RecyclerView>(R.id.list_music).isComputingLayout
                        if (!isComputingLayout) {
                            // Selection is posted 100 ms later, and only if the list is not
                            // computing layout at that moment. Otherwise the method returns and
                            // nothing is selected.
                            mHandler?.postDelayed({
                                mAdapter?.setSelected(pos)
                            }, 100)
                            return
                        }
                    }
                }
            }
        }
    }

    /**
     * Only onConfirmed saves. Cancel leaves everything unchanged, and no dialog is shown once the
     * fragment is destroyed.
     */
    private fun handleAirAction() {
        val dialog = ChooseDialog.newInstance(getString(R.string.notification),
            getString(R.string.save_status_device))
        dialog.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
            override fun onConfirmed() {
                // Save data
                handleSaveSound()
            }

            override fun onCancel() {
                // Do nothing
            }
        })

        if (!isDestroyed) {
            dialog.show(fragmentManager!!, "confirm")
        }
    }

    private fun handleSaveSound() {
        val voiceText = requireView().findViewById<SearchEditText?>(R.id.edit_voice)
            ?.getText()?.toString()
        val musicPos = mAdapter?.selectedPos
        // Saving is refused when the field is empty and no track is selected.
        if (TextUtils.isEmpty(voiceText) && musicPos != null && musicPos == POS_NOTHING_SELECTED) {
            AppUtils.showAlertMsg(context,
                getString(R.string.notification),
                getString(R.string.at_least_parameter_sound))
            return
        }

        // Both commands are always produced. The unused one carries an empty value, so the
        // receiver gets an explicit reset for that side.
        if (mVoiceCommand == null) {
            mVoiceCommand = Command()
        }

        if (mMusicCommand == null) {
            mMusicCommand = Command()
        }

        if (!TextUtils.isEmpty(voiceText)) {
            // The topic is the first voice channel link, or an empty string when the device has
            // none.
            val topic = mSoundDevice?.itemChannelLinkClass?.voice?.getOrNull(0) ?: ""
            val commandValues = CommandValues(topic, voiceText, "")
            mVoiceCommand?.commandValues = commandValues
        } else {
            val topic = mSoundDevice?.itemChannelLinkClass?.voice?.getOrNull(0) ?: ""
            val commandValues = CommandValues(topic, "", "")
            mVoiceCommand?.commandValues = commandValues
        }

        // Music
        if (musicPos == POS_NOTHING_SELECTED) {
            // Reset data music
            val topic = mSoundDevice?.itemChannelLinkClass?.music?.getOrNull(0) ?: ""
            val commandValues = CommandValues(topic, "", "")
            mMusicCommand?.commandValues = commandValues
        } else {
            val pathArray = resources.getStringArray(R.array.music_list)
            // musicPos is an index into music_list, which has the same order as the names shown in
            // the list.
            val cmd = pathArray[musicPos!!]
            val topic = mSoundDevice?.itemChannelLinkClass?.music?.getOrNull(0) ?: ""
            val commandValues = CommandValues(topic, cmd, "")
            mMusicCommand?.commandValues = commandValues
        }

        sendBackData(mVoiceCommand, mMusicCommand)
    }

    private fun sendBackData(voiceCommand: Command?, musicCommand: Command?) {
        val msgEvent = MsgCommandSound(voiceCommand, musicCommand)
        // The event is posted before leaving, so whoever listens gets both commands before this
        // screen is popped.
        EventBus.getDefault().post(msgEvent)

        backFragment(1)
    }

    override fun onCheckChange(isChecked: Boolean, pos: Int) {
        // Raised just before each setText below, because setText fires the watcher at once and
        // that change must not count as typing.
        // Voice and music are exclusive: picking a track empties the voice text. When nothing is
        // left selected, the last typed voice text comes back.
        if (isChecked) {
            // Voice
            isSideEffectFromVoice = true
            requireView().findViewById<SearchEditText?>(R.id.edit_voice)?.setText("")
        } else {
            // Music
            if (pos == POS_NOTHING_SELECTED) {
                // Voice
                val editVoice = requireView().findViewById<SearchEditText?>(R.id.edit_voice)
                // The text is restored only when it differs from the saved voice text. The flag is
                // raised just before that setText, and afterTextChanged clears it again. Any other
                // unchecked position leaves the field as it is.
                if (editVoice != null && editVoice.text?.toString() != mVoiceContent) {
                    isSideEffectFromVoice = true
                    editVoice.setText(mVoiceContent)
                }
            }
        }
    }

    companion object {

        /**
         * Argument keys shared by newInstance and initData. The device key is written as a literal
         * in both places.
         */
        private val VOICE_CMD = "voice_cmd"
        private val MUSIC_CMD = "music_cmd"

        private val MUSIC_EXTENSION = ".wav"
        private val POS_NOTHING_SELECTED = -1

        /**
         * Either command may be null. initData then reads it back as null, and fillCmdData skips
         * that side.
         */
        fun newInstance(device: DeviceEntity, cmdVoice: Command?, cmdMusic: Command?): SoundPlugFragment {
            val fragment = SoundPlugFragment()
            val bundle = Bundle()
            bundle.putSerializable("device_data", device)
            bundle.putSerializable(VOICE_CMD, cmdVoice)
            bundle.putSerializable(MUSIC_CMD, cmdMusic)
            fragment.setArguments(bundle)
            return fragment
        }
    }
}
