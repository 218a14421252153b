/*
 * Lets the user switch a lamp on or off, pick its colour and set its brightness, then either sends
 * the edited Command or wraps it in an automation Action. The Bundle from newInstance is read once
 * in initLampInfo, which seeds the shared fields mBrightness, mCurrentColor, mColorDisPlay and
 * mSubColors. The seek bar and two child picker fragments then update those fields through
 * updateNewState and the onColorSelected callbacks. handleLampAction turns them into the final
 * state string and posts the result on EventBus. The on/off flag gates every colour and brightness
 * change, so nothing moves while the lamp is off.
 */
package com.galrelia.smarthome.ui.device.lamp

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Message
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.google.gson.Gson
import com.marcinmoskala.arcseekbar.ArcSeekBar
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.DeviceBaseFragment
import com.galrelia.smarthome.service.event.device.MsgLampBrightnessChange
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.automation.Action
import com.galrelia.smarthome.service.model.automation.Configuration
import com.galrelia.smarthome.service.model.automation.RuleType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import org.greenrobot.eventbus.EventBus

/**
 * Receives colour picks from ModeCircleFragment and ModePicFragment through ColorSelectListener,
 * and handles the header, back and brightness step buttons through onClick.
 */
class LampCreateFragment : DeviceBaseFragment(), View.OnClickListener, ColorSelectListener {

    // == var ===============================================================
    private var mOnOffLamp: ImageView? = null

    private var mBarColor: ArcSeekBar? = null

    /**
     * Two-stop gradient from black to the chosen colour, which getColor blends across
     * SUBBAR_POSITIONS. Only index 1 is ever rewritten, so brightness 0 always maps to black.
     */
    private var mSubColors = intArrayOf(Color.BLACK, Color.RED)
    /**
     * Seek bar progress, which is also the HSV value part of a parsed state, so 50 means half
     * brightness.
     */
    private var mBrightness = 100
    /**
     * Chosen hue and saturation at full value. It is used for the seek bar fill and the mode
     * circle cursor, and is never dimmed by brightness.
     */
    private var mCurrentColor = Color.WHITE
    /**
     * Colour at the current brightness; handleLampAction converts this value, not mCurrentColor,
     * into the saved HSV string.
     */
    private var mColorDisPlay = Color.WHITE
    private var mColorBrMin = ""
    /**
     * Whether the lamp is on. While false, updateNewState and both onColorSelected overloads
     * return without changing anything.
     */
    private var isLampActive = false

    private var mLampCommand: Command? = null
    /**
     * When true, saving builds an Action and posts it as a Message instead of posting mLampCommand
     * directly.
     */
    private var mIsAutoAction = false
    private var mIsUpdateRule = false
    private var mIsUpdateFromAction = false
    private var mAction: Action? = null

    private var isFirstTime = false
    /**
     * Set once the user drags the bar, taps a step button or changes the colour after the first
     * cursor sync. While false, saving on may send "ON" instead of an HSV string.
     */
    private var mIsClickOtherOnOff = false
    // new ui ==========================================
    private var mImageDevice: SimpleDraweeView? = null
    var posFromTemplate = 0
    /**
     * Lets the first cursor update, the one made during setup, pass without counting as a user
     * edit.
     */
    private var mIsFirstUpdateColor = false
    private var mTxtBrightness: TextView? = null
    private var mTxtAction: TextView? = null
    private lateinit var mTvSave: TextView

    // == end of var ========================================================
    private var mDevice: DeviceEntity? = null
    override fun getDevice(): DeviceEntity? = mDevice
    private var args: Bundle? = null

    // == override ==========================================================
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mGson = Gson()
        args = Bundle()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val v: View = inflater.inflate(R.layout.fragment_lamp_controller, container, false)
        // Consume touches so they don't reach the views underneath
        v.setOnTouchListener { _, _ -> true }
        setMarginStatusBar(v, R.id.height_status_bar)
        v.findViewById<View>(R.id.back_btn).setOnClickListener(this)
        mTxtAction = v.findViewById(R.id.header_tv_action)
        if (mTxtAction != null) mTxtAction!!.setOnClickListener(this)
        mImageDevice = v.findViewById(R.id.device_img)
        mTxtBrightness = v.findViewById(R.id.brightness)
        mBarColor = v.findViewById(R.id.seek_bar)
        // Passing false attaches the listeners; passing true would detach them.
        setSeekBarListener(false)
        v.findViewById<ImageView>(R.id.btn_up_temp).setOnClickListener(this)
        v.findViewById<ImageView>(R.id.btn_down_temp).setOnClickListener(this)
        mOnOffLamp = v.findViewById(R.id.on_off_lamp)
        // Tapping the power icon flips the on flag, enables or disables the bar to match, and
        // shows or hides the colour controls.
        DeviceUtils.setPushDownAnim(mOnOffLamp) {
            isLampActive = !isLampActive
            if (mBarColor != null) {
                mBarColor!!.setEnabled(isLampActive)
            }
            showOnOffState(isLampActive)
        }
        // Both child pickers report back to this fragment, which keeps the shared colour state.
        val modePicFragment = ModePicFragment()
        modePicFragment.setColorSelectListener(this)
        val fragment = ModeCircleFragment()
        fragment.setColorSelectListener(this)
        FragmentUtils.replaceFragment(childFragmentManager, fragment, R.id.mode_lamp_content, false, false)
        FragmentUtils.replaceFragment(childFragmentManager, modePicFragment, R.id.color_content, false, false)

        initLampInfo(v, arguments)

        return v
    }

    private fun initLampInfo(v: View, args: Bundle?) {
        if (args != null) {
            // These casts need LAMP_COMMAND and LAMP_DATA to hold non-null values, so a null
            // device or command passed to newInstance fails here.
            mLampCommand = args.getSerializable(LAMP_COMMAND) as Command
            mDevice = args.getSerializable(LAMP_DATA) as DeviceEntity
            if (args.containsKey(AUTO_ACTION)) {
                mIsAutoAction = args.getBoolean(AUTO_ACTION, false)
            }
            // KEY_ACTION being present forces auto-action mode even without AUTO_ACTION. The
            // second newInstance always stores it, even as null, so that path is always
            // auto-action.
            if (args.containsKey(KEY_ACTION)) {
                mAction = args.getSerializable(KEY_ACTION) as Action?
                mIsAutoAction = true
            }
            if (args.containsKey(KEY_IS_UPDATE)) {
                mIsUpdateRule = args.getBoolean(KEY_IS_UPDATE, false)
            }
            if (args.containsKey(KEY_IS_UPDATE_FROM_ACTION)) {
                mIsUpdateFromAction = args.getBoolean(KEY_IS_UPDATE_FROM_ACTION, false)
            }
            // device resolves through getDevice to the mDevice just read.
            val title = device!!.deviceName
            (v.findViewById<View>(R.id.title_main) as TextView).text = title

            mTxtAction!!.visibility = View.GONE
            mTxtAction!!.setTextColor(resources.getColor(R.color.btn_login_blue))
            mTxtAction!!.text = getString(R.string.save)

            mTvSave = v.findViewById(R.id.lamp_controller_frag_tv_save)
            setVisibleBtnSave(true)
            mTvSave.setOnClickListener { handleLampAction() }

            if (mLampCommand != null) {
                // Serialising to JSON and back turns commandValues, whatever its runtime type,
                // into a CommandValues.
                val tmpCommandValues = mGson.toJson(mLampCommand!!.commandValues)
                val cmdValuesLamp = mGson.fromJson(tmpCommandValues, CommandValues::class.java)
                if (cmdValuesLamp == null) return
                val state = cmdValuesLamp.value
                // A plain "ON" carries no colour, so when an existing action is being edited its
                // stored command string is parsed instead. Otherwise the lamp falls back to white
                // at 100.
                if (state == "ON") {
                    if (mAction != null) {
                        val configuration = mAction!!.configuration!!
                        if (!TextUtils.isEmpty(configuration.command)) {
                            val command = configuration.command
                            val hsv = command!!.split(",".toRegex()).toTypedArray()
                            getBrightnessAndCurrentColor(hsv)
                        } else {
                            mBrightness = 100
                            mCurrentColor = Color.WHITE
                        }
                    } else {
                        mBrightness = 100
                        mCurrentColor = Color.WHITE
                    }
                } else {
                    // Any other state is parsed as "h,s,v" or a bare brightness. "OFF" splits into
                    // one token whose toFloat throws; the throw is caught, so the defaults of 100
                    // and white remain.
                    val hsv = state!!.split(",".toRegex()).toTypedArray()
                    getBrightnessAndCurrentColor(hsv)
                }
                mSubColors[1] = mCurrentColor
                // Only the literal "OFF" counts as off; "ON" and any HSV string mean on.
                isLampActive = state != "OFF"
                updateColorMin(mCurrentColor)
            }

            if (mHandler != null) {
                // Posted rather than run inline, so showOnOffState's requireView calls run after
                // onCreateView has returned the view. requireView fails while the view is not yet
                // set, and only NullPointerException is caught there.
                mHandler!!.post {
                    mBarColor!!.setEnabled(isLampActive)
                    mBarColor!!.setProgress(mBrightness)
                    updateCurrentColor(mCurrentColor)
                    updateDisplayColor(mColorDisPlay)
                    // Broadcasts the starting display and full colours once, so listeners begin in
                    // sync.
                    EventBus.getDefault().post(MsgLampBrightnessChange(0, mColorDisPlay, mCurrentColor))
                    updateColorOpacity(mTxtBrightness, mBarColor, mBrightness)
                    showOnOffState(isLampActive)
                }
            }
        }
    }

    private fun setVisibleBtnSave(isShow: Boolean) {
        mTvSave.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    /**
     * "120,100,50" gives brightness 50, a display colour of HSV(120, 1, 0.5), which is dark green,
     * and a current colour of HSV(120, 1, 1), which is pure green. One token sets only brightness
     * and makes the current colour white; two tokens change nothing.
     */
    private fun getBrightnessAndCurrentColor(hsv: Array<String>) {
        try {
            if (hsv.size == 1) {
                mBrightness = Math.round(hsv[0].toFloat())
                mCurrentColor = Color.WHITE
            } else if (hsv.size > 2) {
                mBrightness = Math.round(hsv[2].toFloat())
                val hsvColorDisPlay = floatArrayOf(
                    hsv[0].toFloat(),
                    hsv[1].toFloat() / 100,
                    hsv[2].toFloat() / 100,
                )
                mColorDisPlay = Color.HSVToColor(hsvColorDisPlay)
                hsvColorDisPlay[2] = 1f
                mCurrentColor = Color.HSVToColor(hsvColorDisPlay)
            }
        } catch (e: NumberFormatException) {
            LogUtils.e("Parse color rgb error")
        }
    }

    /**
     * Stopping a drag marks the state as user-edited; starting a drag does nothing.
     */
    private fun setSeekBarListener(active: Boolean) {
        if (active) {
            mBarColor!!.setOnProgressChangedListener(null)
            mBarColor!!.setOnStartTrackingTouch(null)
            mBarColor!!.setOnStopTrackingTouch(null)
        } else {
            mBarColor!!.setOnProgressChangedListener { progress -> updateNewState(progress) }
            mBarColor!!.setOnStartTrackingTouch { }
            mBarColor!!.setOnStopTrackingTouch { mIsClickOtherOnOff = true }
        }
    }

    /**
     * Changes only the brightness and display colour; the chosen hue stays in mCurrentColor.
     */
    private fun updateNewState(progress: Int) {
        if (!isLampActive || isFirstTime) {
            return
        }
        mBrightness = progress
        // With max 100, progress 50 and stops [black, red], the ratio is 0.5 and the result is
        // argb(255, 128, 0, 0).
        val color = getColor(progress / mBarColor!!.maxProgress.toFloat(), mSubColors, SUBBAR_POSITIONS)
        updateDisplayColor(color)
        updateColorOpacity(mTxtBrightness, mBarColor, progress)
        EventBus.getDefault().post(MsgLampBrightnessChange(0, color))
    }

    /**
     * The percent label is written later through the handler, not straight away.
     */
    private fun updateColorOpacity(tv: TextView?, seekArc: ArcSeekBar?, progress: Int) {
        val tmpRgbSubColor = UpdateBrightnessLamp(context, seekArc, progress, tv)
        if (mHandler != null) {
            mHandler!!.post(tmpRgbSubColor)
        }
    }

    /**
     * A ratio of 1 or more returns the last colour, and a ratio at or below the first position
     * returns the first. A NaN ratio matches no branch and falls through to white.
     */
    fun getColor(radio: Float, colorArr: IntArray, positionArr: FloatArray): Int {
        if (radio >= 1) {
            return colorArr[colorArr.size - 1]
        }
        val size = positionArr.size
        for (i in 0 until size) {
            if (radio <= positionArr[i]) {
                if (i == 0) {
                    return colorArr[0]
                }
                // Blends between the two stops around the ratio, after rescaling it to that
                // segment with getAreaRadio.
                return getColorFrom(colorArr[i - 1], colorArr[i], getAreaRadio(radio, positionArr[i - 1], positionArr[i]))
            }
        }
        return Color.WHITE
    }

    private fun updateCurrentColor(color: Int) {
        mCurrentColor = color
        updateSeekBarColor(mCurrentColor)
        // Also feeds the mode circle cursor, which can set mIsClickOtherOnOff; see
        // updateCursorOfModeCircle.
        updateCursorOfModeCircle(mCurrentColor)
        LogUtils.d("Color Lamp: $color")
    }

    private fun updateDisplayColor(color: Int) {
        mColorDisPlay = color
    }

    /**
     * Linear per-channel blend that rounds by adding 0.5 before truncating, with alpha forced to
     * 255. Red 0 to 255 at 0.5 gives 128.
     */
    fun getColorFrom(startColor: Int, endColor: Int, radio: Float): Int {
        val redStart = Color.red(startColor)
        val blueStart = Color.blue(startColor)
        val greenStart = Color.green(startColor)
        val redEnd = Color.red(endColor)
        val blueEnd = Color.blue(endColor)
        val greenEnd = Color.green(endColor)
        val red = (redStart + ((redEnd - redStart) * radio + 0.5)).toInt()
        val green = (greenStart + ((greenEnd - greenStart) * radio + 0.5)).toInt()
        val blue = (blueStart + ((blueEnd - blueStart) * radio + 0.5)).toInt()
        return Color.argb(255, red, green, blue)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.header_tv_action -> handleLampAction()
            R.id.back_btn -> backFragment(1)
            R.id.btn_up_temp -> doAdjustBrightness(true)
            R.id.btn_down_temp -> doAdjustBrightness(false)
        }
    }

    /**
     * Steps by OFF_SET_BRIGHTNESS and clamps to 0..max. With max 100, progress 95 goes up to 100,
     * 5 goes down to 0, and 30 goes down to 20.
     */
    private fun doAdjustBrightness(isUp: Boolean) {
        val seekBar = mBarColor ?: return
        mIsClickOtherOnOff = true
        val progress = seekBar.progress
        val maxProgress = seekBar.maxProgress
        var newProgress: Int
        if (isUp) {
            newProgress = if (progress < maxProgress) (if (progress > maxProgress - OFF_SET_BRIGHTNESS) maxProgress else progress + OFF_SET_BRIGHTNESS) else maxProgress
        } else {
            newProgress = if (progress < OFF_SET_BRIGHTNESS) 0 else progress - OFF_SET_BRIGHTNESS
        }
        seekBar.progress = newProgress
        // Called directly so the lamp colour and label follow the new progress.
        updateNewState(newProgress)
    }

    private fun updateSeekBarColor(color: Int) {
        if (mBarColor != null) {
            mBarColor!!.progressColor = color
        }
    }

    /**
     * The state becomes "OFF" when the lamp is off, and the HSV of the display colour when the
     * user changed anything. With no user change it becomes "ON" for a new command or action; when
     * editing, it stays the HSV string unless the stored action command was "ON".
     */
    private fun handleLampAction() {
        val commandValues: CommandValues = DeviceUtils.getCommandValues(mGson, mLampCommand!!)
        var state: String?
        if (isLampActive) {
            state = AppUtils.convertRgbToHsv(mColorDisPlay)
            if (!mIsClickOtherOnOff) {
                if (!mIsUpdateRule && !mIsUpdateFromAction) {
                    state = "ON"
                }
                if (mIsUpdateRule || mIsUpdateFromAction) {
                    if (mAction != null) {
                        if (mAction!!.configuration != null) {
                            val configuration = mAction!!.configuration!!
                            if ("ON" == configuration.command) {
                                state = "ON"
                            }
                        }
                    }
                }
            }
            commandValues.value = state
        } else {
            commandValues.value = "OFF"
        }
        mLampCommand!!.commandValues = commandValues
        if (mIsAutoAction) {
            val action = Action()
            action.label = device!!.deviceName
            action.type = RuleType.RULE_ACTION_STATE.type
            val configuration = Configuration()
            val command = commandValues.value
            configuration.command = command
            // An item name is set only for this device type, and only when the device has at least
            // one linked command, taking the first.
            val thingType = ThingType.VinsmartRgbController.type
            if (thingType == device!!.deviceTypeToken) {
                if (device!!.itemChannelLinkClass != null) {
                    if (device!!.itemChannelLinkClass.command != null) {
                        if (!device!!.itemChannelLinkClass.command.isEmpty()) {
                            configuration.itemName = device!!.itemChannelLinkClass.command[0]
                        }
                    }
                }
            }
            // The action state is always "ON" or "OFF", while the command keeps the full HSV
            // string.
            if ("OFF" == command) {
                configuration.state = command
            } else {
                configuration.state = "ON"
            }
            action.configuration = configuration
            val msg = Message()
            if (mIsUpdateRule && !mIsUpdateFromAction) {
                // update an existing action
                msg.what = ParamsConstant.RULE_ACTION_DEVICE_UPDATED
            } else {
                // add a new action
                msg.what = ParamsConstant.RULE_ACTION_DEVICE
            }
            msg.obj = action
            EventBus.getDefault().post(msg)
            // Passes 2 to backFragment after adding a new action, and 1 when updating one.
            if (!mIsUpdateRule && !mIsUpdateFromAction) {
                backFragment(2)
            } else {
                backFragment(1)
            }
        } else {
            // Outside auto-action mode, the edited Command itself is the event.
            EventBus.getDefault().post(mLampCommand)
            backFragment(1)
        }
    }

    /**
     * Uses convertRgbToHsvMax for the gradient's top stop but keeps the picked colour as is for
     * the cursor. The cursor update runs twice here, once through updateCurrentColor, so after
     * setup the second call always marks a user edit.
     */
    override fun onColorSelected(color: Int) {
        // Picks made while the lamp is off are dropped, not kept for later.
        if (!isLampActive || isFirstTime) {
            isFirstTime = false
            return
        }
        updaterSubColorsFromTemplate(color)
        val progress = mBarColor!!.progress.toFloat() / mBarColor!!.maxProgress
        val rgbColorDisPlay = getColor(progress, mSubColors, SUBBAR_POSITIONS)
        updateCurrentColor(color)
        updateDisplayColor(rgbColorDisPlay)
        updateCursorOfModeCircle(color)
    }

    /**
     * Takes the picked colour as the gradient top stop unchanged; seekArc is not read.
     */
    override fun onColorSelected(color: Int, seekArc: ArcSeekBar?) {
        if (!isLampActive || isFirstTime) {
            isFirstTime = false
            return
        }
        updateSubColors(color)
        val progress = mBarColor!!.progress.toFloat() / mBarColor!!.maxProgress
        val rgbColorDisPlay = getColor(progress, mSubColors, SUBBAR_POSITIONS)
        updateCurrentColor(color)
        updateDisplayColor(rgbColorDisPlay)
    }

    /**
     * Does nothing unless the mode slot holds a ModeCircleFragment. The first call, made from
     * setup, only consumes mIsFirstUpdateColor, and every later call marks a user edit.
     */
    private fun updateCursorOfModeCircle(color: Int) {
        val fragment = childFragmentManager.findFragmentById(R.id.mode_lamp_content)
        if (fragment is ModeCircleFragment) {
            fragment.updateColor(color)
            if (!mIsFirstUpdateColor) {
                mIsFirstUpdateColor = true
            } else mIsClickOtherOnOff = true
        }
    }

    private fun updateSubColors(color: Int) {
        mSubColors[1] = color
        updateColorMin(color)
    }

    private fun updaterSubColorsFromTemplate(color: Int) {
        mSubColors[1] = AppUtils.convertRgbToHsvMax(color)
        updateColorMin(color)
    }

    /**
     * Keeps the hue and saturation from convertRgbToHsv's comma string and sets the value to 0. A
     * result with fewer than three parts leaves mColorBrMin unchanged.
     */
    private fun updateColorMin(color: Int) {
        val hueMax = AppUtils.convertRgbToHsv(color)
        LogUtils.d("Color from min hsv: $hueMax")
        val arrTmp =
            hueMax.split(",".toRegex()).toTypedArray()
        if (arrTmp.size > 2) {
            mColorBrMin = "${arrTmp[0]},${arrTmp[1]},0"
        }
    }

    private class UpdateLampColor(private val mColor: Int, private val mLamp: ImageView) :
        Runnable {
        override fun run() {
            mLamp.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP)
        }

    }

    /**
     * Appends the percent resource to the progress, so 70 shows as 70 followed by that symbol. The
     * context and text view must be non-null when the handler runs it.
     */
    private class UpdateBrightnessLamp(
        private val mContext: Context?,
        private val mSeekBar: ArcSeekBar?,
        private val mProgress: Int,
        private val mTvOpacity: TextView?,
    ) : Runnable {
        override fun run() {
            mTvOpacity!!.text = mProgress.toString() + mContext!!.resources.getString(R.string.percent)
        }

    }

    /**
     * INVISIBLE keeps the hidden controls' layout space, so the screen does not reflow when
     * toggling. The device image is shown instead of the controls while the lamp is off.
     */
    private fun showOnOffState(isGlow: Boolean) {
        val visibleValue: Int = if (isGlow) {
            View.VISIBLE
        } else View.INVISIBLE
        try {
            mOnOffLamp!!.isSelected = isGlow
            mOnOffLamp!!.setColorFilter(
                if (isGlow) resources.getColor(R.color.colorPrimary) else resources.getColor(R.color.text_unselected),
                PorterDuff.Mode.SRC_ATOP,
            )
            requireView().findViewById<View>(R.id.color_content).visibility = visibleValue
            requireView().findViewById<View>(R.id.img_des).visibility = visibleValue
            requireView().findViewById<View>(R.id.img_acs).visibility = visibleValue
            requireView().findViewById<View>(R.id.btn_up_temp).visibility = visibleValue
            requireView().findViewById<View>(R.id.btn_down_temp).visibility = visibleValue
            requireView().findViewById<View>(R.id.seek_bar).visibility = visibleValue
            requireView().findViewById<View>(R.id.mode_lamp_content).visibility = visibleValue
            requireView().findViewById<View>(R.id.ln_br).visibility = visibleValue
            if (isLampActive) mImageDevice!!.visibility = View.GONE else mImageDevice!!.visibility = View.VISIBLE
            updateStateOnOff(mImageDevice, isLampActive)
        } catch (e: NullPointerException) {
            LogUtils.d("View null")
        }
    }

    override fun getDarkMode(): Boolean
        = false

    /**
     * Maps the ratio into the segment's own 0..1 range; with positions 0 and 1, it returns the
     * ratio unchanged.
     */
    private fun getAreaRadio(radio: Float, startPosition: Float, endPosition: Float): Float {
        return (radio - startPosition) / (endPosition - startPosition)
    }

    companion object {
        // == KEY ===============================================================
        private const val LAMP_COMMAND = "lamp_data"
        private const val LAMP_DATA = "lamp_name"
        private const val AUTO_ACTION = "auto_action"
        private const val KEY_ACTION = "action"
        private const val KEY_IS_UPDATE = "is_update_rule"
        private const val KEY_IS_UPDATE_FROM_ACTION = "is_update_from_action"

        /**
         * Step used by the up and down brightness buttons.
         */
        private const val OFF_SET_BRIGHTNESS = 10
        /**
         * Gradient stops for mSubColors, spanning the full seek bar.
         */
        private val SUBBAR_POSITIONS = floatArrayOf(0f, 1f)

        // == function ==========================================================
        fun newInstance(
            device: DeviceEntity?,
            command: Command?,
            isAutoAction: Boolean,
        ): LampCreateFragment {
            // This variant stores no KEY_ACTION, so auto-action mode depends only on isAutoAction.
            val fragment = LampCreateFragment()
            val bundle = Bundle()
            bundle.putSerializable(LAMP_DATA, device)
            bundle.putSerializable("device_data", device)
            bundle.putSerializable(LAMP_COMMAND, command)
            bundle.putSerializable(AUTO_ACTION, isAutoAction)
            fragment.arguments = bundle
            return fragment
        }

        @JvmOverloads
        fun newInstance(
            device: DeviceEntity?,
            command: Command?,
            autoAction: Action?,
            isUpdateRule: Boolean,
            isUpdateFromAction: Boolean = false,
        ): LampCreateFragment {
            val fragment = LampCreateFragment()
            val bundle = Bundle()
            bundle.putSerializable(LAMP_DATA, device)
            bundle.putSerializable("device_data", device)
            bundle.putSerializable(LAMP_COMMAND, command)
            bundle.putSerializable(KEY_ACTION, autoAction)
            bundle.putSerializable(KEY_IS_UPDATE, isUpdateRule)
            // Stored only when true; initLampInfo treats a missing key as false.
            if (isUpdateFromAction) bundle.putBoolean(KEY_IS_UPDATE_FROM_ACTION, isUpdateFromAction)
            fragment.arguments = bundle
            return fragment
        }
    }
}
