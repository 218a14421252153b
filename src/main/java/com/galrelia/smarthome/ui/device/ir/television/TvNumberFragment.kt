/*
 * The buttons map pairs each command with its key id and is read in both directions. onViewCreated
 * reads the setup type from the arguments, wires every key to onClick and, in Learn mode, greys
 * each key. onClick finds the command from the clicked view's id and passes it to the parent
 * fragment, whose expected type depends on mSetupType: IrTelevisionFragment in Normal mode,
 * TvLearnFragment in Learn mode.
 */
package com.galrelia.smarthome.ui.device.ir.television

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.device.TelevisionService
import com.galrelia.smarthome.service.model.SetupType
import com.galrelia.smarthome.ui.device.control.ir.learn.TvLearnFragment
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.setLearn

/**
 * The TV remote's second page: the digits 0 to 9 and EXIT. A press is sent as its command
 * ("0".."9", "EXIT") through the parent, as MainMenuTvFragment does; in Learn mode the keys start
 * grey and setLearnState marks each one once it is learned.
 */
class TvNumberFragment : Fragment(), View.OnClickListener {
    private var mSetupType = SetupType.Normal.type

    private val buttons: Map<String, Int> = mapOf(
        "0" to R.id.btn_num_0, "1" to R.id.btn_num_1, "2" to R.id.btn_num_2, "3" to R.id.btn_num_3,
        "4" to R.id.btn_num_4, "5" to R.id.btn_num_5, "6" to R.id.btn_num_6, "7" to R.id.btn_num_7,
        "8" to R.id.btn_num_8, "9" to R.id.btn_num_9, TelevisionService.IrTvCommand.EXIT.command to R.id.btn_exit
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_tv_number, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing bundle or key falls back to Normal.
        mSetupType = arguments?.getString(SETUP_TYPE, SetupType.Normal.type) ?: SetupType.Normal.type
        for ((command, id) in buttons) {
            view.findViewById<View>(id)?.setOnClickListener(this)
            // view is already set when onViewCreated runs, so setLearnState can find each key
            // here.
            if (mSetupType == SetupType.Learn.type) setLearnState(command, false)
        }
    }

    override fun onClick(v: View?) {
        // A null view, or one whose id is not in buttons, returns here before anything is sent.
        val command = buttons.entries.firstOrNull { it.value == v?.id }?.key ?: return
        try {
            when (mSetupType) {
                // If the parent is of another type, the cast throws; the catch below only logs it,
                // and the press is lost.
                SetupType.Normal.type -> (parentFragment as IrTelevisionFragment?)?.generateCommand(v, command)
                SetupType.Learn.type -> (parentFragment as TvLearnFragment?)?.generateCommand(v, command)
            }
        } catch (ex: Exception) {
            LogUtils.e(ex.message)
        }
    }

    /**
     * Tints the key of command colorPrimary once learned and text_unselected before.
     */
    fun setLearnState(command: String, isLearnt: Boolean) {
        // Returns quietly when the command is unknown or the fragment has no view yet.
        val key = view?.findViewById<TextView>(buttons[command] ?: return) ?: return
        key.setTextColor(resources.getColor(if (isLearnt) R.color.colorPrimary else R.color.text_unselected))
        key.setLearn(isLearnt)
    }

    companion object {
        private const val SETUP_TYPE = "setup_type"

        fun newInstance(type: String) = TvNumberFragment().apply {
            arguments = Bundle().apply { putString(SETUP_TYPE, type) }
        }
    }
}
