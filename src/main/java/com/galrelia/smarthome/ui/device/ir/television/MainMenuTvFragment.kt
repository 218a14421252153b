/*
 * Shows the TV power, channel and volume buttons as a pager page and routes each press to its
 * parent fragment, chosen by a setup type taken from the arguments. In Normal mode presses go to a
 * parent IrTelevisionFragment, and power calls toggleTv. In Learn mode presses go to a parent
 * TvLearnFragment, and power is sent as a POWER command like the other buttons. onViewCreated
 * makes this fragment the click handler for the buttons and then reads the setup type. In Learn
 * mode it also starts every button dimmed, with its learn flag cleared.
 */
package com.galrelia.smarthome.ui.device.ir.television

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.device.TelevisionService
import com.galrelia.smarthome.service.model.SetupType
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.control.ir.learn.TvLearnFragment
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.setLearn

class MainMenuTvFragment : Fragment(), View.OnClickListener {
    /**
     * Defaults to Normal, so without arguments presses take the Normal path; a value that matches
     * neither type makes clicks do nothing.
     */
    private var mSetupType = SetupType.Normal.type

    /**
     * Gives all five buttons one tint and one learn flag; this private helper is only called with
     * false, during Learn-mode setup.
     */
    private fun setupLearnLayout(enable: Boolean) {
        setPowerState(enable)
        setChannelUpState(enable)
        setChannelDownState(enable)
        setVolumeUpState(enable)
        setVolumeDownState(enable)
    }

    override fun onClick(v : View?) {
        if (mSetupType == SetupType.Normal.type) {
            try {
                // If the parent is not an IrTelevisionFragment, the cast throws
                // ClassCastException, which the catch only logs, so the press is dropped. A
                // missing parent casts to null and the safe calls do nothing.
                val fragment = parentFragment as IrTelevisionFragment?
                when (v?.id) {
                    R.id.btn_down_channel -> {
                        fragment?.generateCommand(v, TelevisionService.IrTvCommand.CHANNEL_DOWN.command)
                    }
                    R.id.btn_up_channel -> {
                        fragment?.generateCommand(v, TelevisionService.IrTvCommand.CHANNEL_UP.command)
                    }
                    R.id.btn_down_vol -> {
                        fragment?.generateCommand(v, TelevisionService.IrTvCommand.VOLUME_DOWN.command)
                    }
                    R.id.btn_up_vol -> {
                        fragment?.generateCommand(v, TelevisionService.IrTvCommand.VOLUME_UP.command)
                    }
                    // Power toggles through the parent instead of sending a fixed command, unlike
                    // the Learn branch.
                    R.id.btn_onoff -> {
                        fragment?.toggleTv();
                    }
                }
            } catch (ex: Exception) {
                LogUtils.e(ex.message)
            }
        } else if (mSetupType == SetupType.Learn.type) {
            try {
                // The same cast rule applies here with TvLearnFragment as the expected parent.
                val fragment = parentFragment as TvLearnFragment?
                when (v?.id) {
                    R.id.btn_down_channel -> {
                        fragment?.generateCommand(v, TelevisionService.IrTvCommand.CHANNEL_DOWN.command)
                    }
                    R.id.btn_up_channel -> {
                        fragment?.generateCommand(v, TelevisionService.IrTvCommand.CHANNEL_UP.command)
                    }
                    R.id.btn_down_vol -> {
                        fragment?.generateCommand(v, TelevisionService.IrTvCommand.VOLUME_DOWN.command)
                    }
                    R.id.btn_up_vol -> {
                        fragment?.generateCommand(v, TelevisionService.IrTvCommand.VOLUME_UP.command)
                    }
                    R.id.btn_onoff -> {
                        fragment?.generateCommand(v, TelevisionService.IrTvCommand.POWER.command)
                    }
                }
            } catch (ex: Exception) {
                LogUtils.e(ex.message)
            }
        }
    }

    override fun onViewCreated(view : View, savedInstanceState : Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each button reports to this fragment's onClick, which branches on the mSetupType read
        // just below.
        DeviceUtils.setPushDownAnim(requireView().findViewById<ImageView>(R.id.btn_onoff), this)
        DeviceUtils.setPushDownAnim(requireView().findViewById<ImageView>(R.id.btn_up_channel), this)
        DeviceUtils.setPushDownAnim(requireView().findViewById<ImageView>(R.id.btn_down_channel), this)
        DeviceUtils.setPushDownAnim(requireView().findViewById<ImageView>(R.id.btn_up_vol), this)
        DeviceUtils.setPushDownAnim(requireView().findViewById<ImageView>(R.id.btn_down_vol), this)
        if (arguments != null) {
            // A missing key falls back to Normal.
            mSetupType = requireArguments().getString(SETUP_TYPE, SetupType.Normal.type)
            val isNight = "dark" == PreferencesUtiles.getSp(activity?.applicationContext)
                ?.getString("theme", "light")
            setupLayout(isNight)
        }
    }

    private fun setupLayout(isNight: Boolean) {
        if (mSetupType == SetupType.Learn.type) {
            // Learn mode starts with every button tinted as unselected and its learn flag cleared.
            setupLearnLayout(false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_tv_main_menu, container, false)
    }

    companion object {
        private const val SETUP_TYPE = "setup_type"
        /**
         * The type string is stored under setup_type and read back in onViewCreated; pass
         * SetupType.Normal.type or SetupType.Learn.type, since other values disable clicks.
         */
        fun newInstance(type: String): MainMenuTvFragment {
            val args = Bundle()
            args.putString(SETUP_TYPE, type)
            val fragment = MainMenuTvFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Tints with SRC_ATOP, so the colour fills the icon's opaque pixels: colorPrimary when isOn is
     * true, text_unselected otherwise. It then passes the same flag to setLearn. requireView
     * throws IllegalStateException if this is called before onViewCreated or after the view is
     * destroyed.
     */
    fun setPowerState(isOn: Boolean) {
        requireView().findViewById<ImageView?>(R.id.btn_onoff)?.setColorFilter(
            if (isOn)
                resources.getColor(R.color.colorPrimary)
            else
                resources.getColor(R.color.text_unselected),
            PorterDuff.Mode.SRC_ATOP
        )
        requireView().findViewById<ImageView?>(R.id.btn_onoff)?.setLearn(isOn)

    }

    /**
     * Applies the same tint and learn flag as setPowerState to the channel-up button.
     */
    fun setChannelUpState(isOn: Boolean) {
        requireView().findViewById<ImageView?>(R.id.btn_up_channel)
            ?.setColorFilter(
                if (isOn)
                    resources.getColor(R.color.colorPrimary)
                else
                    resources.getColor(R.color.text_unselected),
                PorterDuff.Mode.SRC_ATOP
            )
        requireView().findViewById<ImageView?>(R.id.btn_up_channel)?.setLearn(isOn)
    }

    /**
     * Applies the same tint and learn flag to the channel-down button.
     */
    fun setChannelDownState(isOn: Boolean) {
        requireView().findViewById<ImageView?>(R.id.btn_down_channel)
            ?.setColorFilter(
                if (isOn)
                    resources.getColor(R.color.colorPrimary)
                else
                    resources.getColor(R.color.text_unselected),
                PorterDuff.Mode.SRC_ATOP
            )
        requireView().findViewById<ImageView?>(R.id.btn_down_channel)?.setLearn(isOn)
    }

    /**
     * Applies the same tint and learn flag to the volume-up button.
     */
    fun setVolumeUpState(isOn: Boolean) {
        requireView().findViewById<ImageView?>(R.id.btn_up_vol)
            ?.setColorFilter(
                if (isOn)
                    resources.getColor(R.color.colorPrimary)
                else
                    resources.getColor(R.color.text_unselected)
                , PorterDuff.Mode.SRC_ATOP
            )
        requireView().findViewById<ImageView?>(R.id.btn_up_vol)?.setLearn(isOn)
    }

    /**
     * Applies the same tint and learn flag to the volume-down button.
     */
    fun setVolumeDownState(isOn: Boolean) {
        requireView().findViewById<ImageView?>(R.id.btn_down_vol)
            ?.setColorFilter(
                if (isOn)
                    resources.getColor(R.color.colorPrimary)
                else
                    resources.getColor(R.color.text_unselected),
                PorterDuff.Mode.SRC_ATOP
            )
        requireView().findViewById<ImageView?>(R.id.btn_down_vol)?.setLearn(isOn)
    }
}
