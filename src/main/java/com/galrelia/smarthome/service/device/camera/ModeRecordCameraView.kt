/*
 * Settings panel that inflates its own layout and lets the user pick one of two mutually exclusive
 * record triggers, motion or line crossing, plus a detection distance. updateUIData pushes a
 * device's motion config into the two switches and the distance radio group. The switch listeners
 * then keep the switches opposite, show or hide the note, relabel the 6m option and tell the
 * listener whether line drawing should show. Tapping agree reads the switch and radio state back
 * and reports it through OnModeRecordCameraListener. setCallback has to run before updateUIData or
 * any toggle, because those paths read the lateinit listener.
 */
package com.galrelia.smarthome.service.device.camera

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.kyleduo.switchbutton.SwitchButton
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.utils.view.setSafeOnClickListener

/**
 * [ModeRecordCameraView]
 *
 * Lets the user choose the camera record mode and the detection distance
 */
class ModeRecordCameraView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    /**
     * Runs before the property initializers below, since Kotlin executes init blocks and
     * initializers in declaration order; it only inflates the layout, which reads none of them.
     */
    init {
        initView()
    }

    private var mDeviceEntity: DeviceEntity? = null
    /**
     * Set only through setCallback and read by the switch and agree handlers, so reading it before
     * that call throws UninitializedPropertyAccessException.
     */
    private lateinit var mListener: OnModeRecordCameraListener
    @SuppressLint("ResourceType")
    override fun onFinishInflate() {
        super.onFinishInflate()
        // The note text is built once from a format string with the line-limit label as its
        // argument; later code only shows or hides it.
        findViewById<TextView>(R.id.camera_record_layout_tv_note_camera_establish_line_limit)?.apply {
            text = resources.getString(R.string.format_note_record_mode,resources.getString(R.string.camera_establish_line_limit))
        }
        findViewById<SwitchButton>(R.id.camera_record_layout_sc_record_when_has_motion)?.apply {
            // Each switch forces the other to the opposite state. Example: turning motion on sets
            // cross-line off, whose listener sets motion to !false = true, which it already is, so
            // the exchange settles with both listeners having applied the same UI state.
            this.setOnCheckedChangeListener { buttonView, isChecked ->
                this@ModeRecordCameraView.findViewById<SwitchButton>(R.id.camera_record_layout_sc_record_when_crossline_limit)?.apply {
                    setChecked(!isChecked)
                }
                // With motion on, the note is hidden, the 6m option reads 6m and line drawing is
                // turned off; with motion off all three flip.
                setVisibleViewNote(!isChecked)
                updateUITextDistance6M(isChecked)
                if(mListener != null) {
                    mListener.setVisibleDrawLine(!isChecked)
                }
            }
        }

        findViewById<SwitchButton>(R.id.camera_record_layout_sc_record_when_crossline_limit)?.apply {
            this.setOnCheckedChangeListener { buttonView, isChecked ->
                this@ModeRecordCameraView.findViewById<SwitchButton>(R.id.camera_record_layout_sc_record_when_has_motion)?.apply {
                    setChecked(!isChecked)
                }
                // Mirror of the motion listener with the flag inverted, so either switch leaves
                // the same UI for the same final pair of states.
                setVisibleViewNote(isChecked)
                updateUITextDistance6M(!isChecked)
                if(mListener != null) mListener.setVisibleDrawLine(isChecked)
            }
        }
        findViewById<TextView>(R.id.camera_record_layout_tv_agree)?.apply {
            this.setSafeOnClickListener {
                if(mListener != null) {
                    // Motion is reported only when its switch is found and checked; any other
                    // case, including a missing switch, reports cross-line.
                    if(this@ModeRecordCameraView.findViewById<SwitchButton>(R.id.camera_record_layout_sc_record_when_has_motion)?.isChecked == true) {
                        mListener.onAgree(TypeRecord.TYPE_RECORD_WHEN_HAS_MOTION,getNameSensitivity())
                    }
                    else mListener.onAgree(TypeRecord.TYPE_RECORD_WHEN_HAS_CROSS_LINE,getNameSensitivity())
                }
            }
        }
    }

    /**
     * [updateUIData] use when updated data
     *
     */
    fun updateUIData(deviceEntity: DeviceEntity?) {
        mDeviceEntity = deviceEntity
        // A missing entity, config or flag counts as motion disabled, which selects cross-line
        // mode.
        val isEnableMotionConfig = deviceEntity?.configCamera?.motionConfig?.enable ?: false
        // Setting the switches can fire their change listeners, which also use mListener.
        initModeConfig(isEnableMotionConfig)
        val sensitivityValue: String? = mDeviceEntity?.configCamera?.motionConfig?.sensitivity
        initDistanceDetectionValue(sensitivityValue)
        // Applied again directly because the switch listeners do not run when a switch already
        // holds the value being set.
        updateUITextDistance6M(isEnableMotionConfig)
        setVisibleViewNote(!isEnableMotionConfig)
    }

    fun updateUITextDistance6M(isEnableMotion:Boolean) {
        findViewById<RadioButton>(R.id.camera_record_layout_rb_6m_distance)?.apply {
            // The same radio button is labelled 6m in motion mode and 7m in cross-line mode; its
            // sensitivity mapping stays High either way.
            this.text = if(isEnableMotion) this@ModeRecordCameraView.context.getString(R.string.camera_record_at_6m_distance) else this@ModeRecordCameraView.context.getString(R.string.camera_record_at_7m_distance)
        }
    }

    fun setCallback(callback: OnModeRecordCameraListener) {
        mListener = callback
    }

    private fun setVisibleViewNote(isShow: Boolean) {
        findViewById<TextView>(R.id.camera_record_layout_tv_note_camera_establish_line_limit)?.apply {
            this.visibility = if(isShow) View.VISIBLE else View.GONE
        }
    }

    private fun initModeConfig(isEnableMotionConfig:Boolean) {
        findViewById<SwitchButton>(R.id.camera_record_layout_sc_record_when_has_motion)?.apply {
            this.setChecked(isEnableMotionConfig)
        }
        findViewById<SwitchButton>(R.id.camera_record_layout_sc_record_when_crossline_limit)?.apply {
            this.setChecked(!isEnableMotionConfig)
        }
    }

    private fun initDistanceDetectionValue(sensitivityName:String?) {
        findViewById<RadioGroup>(R.id.camera_record_layout_rg_distance_dectect)?.apply {
            // Maps the sensitivity name to a distance button: High to 6m, Medium to 5m, and Low,
            // null or any unknown name to 3m.
            val id = when(sensitivityName) {
                CameraConfigConst.Sensitivity.High.name -> {
                    R.id.camera_record_layout_rb_6m_distance
                }
                CameraConfigConst.Sensitivity.Medium.name -> {
                    R.id.camera_record_layout_rb_5m_distance
                }
                CameraConfigConst.Sensitivity.Low.name -> {
                    R.id.camera_record_layout_rb_3m_distance
                }
                else -> {
                    R.id.camera_record_layout_rb_3m_distance
                }
            }
            // Checking a button through the RadioGroup also unchecks the previously selected one.
            check(id)
        }
    }

    private fun initView() {
        context?.let { safeContext->
            isVerticalScrollBarEnabled = false
            // The dimen_10 resource is applied as equal padding on all four sides.
            val padding = resources.getDimensionPixelSize(R.dimen.dimen_10)
            setPadding(padding,padding,padding,padding)
            val inflater = LayoutInflater.from(safeContext)
            // attachToRoot true adds the inflated children directly under this RelativeLayout, so
            // findViewById on this view reaches them.
            inflater.inflate(R.layout.layout_camera_record_mode, this,true)
        }
    }

    private fun getNameSensitivity():String {
        // Reverse of initDistanceDetectionValue: 6m gives High, 5m gives Medium, and 3m, no
        // selection (-1) or a missing group gives Low.
        return when(findViewById<RadioGroup>(R.id.camera_record_layout_rg_distance_dectect)?.checkedRadioButtonId) {
            R.id.camera_record_layout_rb_6m_distance -> {
                CameraConfigConst.Sensitivity.High.name
            }
            R.id.camera_record_layout_rb_5m_distance -> {
                CameraConfigConst.Sensitivity.Medium.name
            }
            else -> CameraConfigConst.Sensitivity.Low.name
        }
    }

    /**
     * Implemented by the host: onAgree receives the chosen mode and sensitivity name, and
     * setVisibleDrawLine receives whether cross-line drawing should be shown.
     */
    interface OnModeRecordCameraListener {
        fun onAgree(typeRecord:TypeRecord,sensitivityName:String)
        fun setVisibleDrawLine(isShow:Boolean)
    }

    /**
     * Each mode carries a string tag in type, but onAgree passes the enum value itself.
     */
    enum class TypeRecord(val type : String) {
        TYPE_RECORD_WHEN_HAS_MOTION("type_record_when_has_motion"),
        TYPE_RECORD_WHEN_HAS_CROSS_LINE("type_record_when_has_cross_line")
    }
}
