/*
 * Edits one timed schedule for one device: it creates a new schedule, or updates or deletes an
 * existing one. The host calls setScheduleData, setScheduleId, setChannel, setTitle and
 * setCurrentListSchedule before the view is built, because onViewCreated reads those fields. The
 * value of scheduleData picks the mode: null means create, non-null means edit. The device type
 * decides which controls are shown and how the schedule value string is built. The curtain types
 * use percentage options, the dimmer uses a brightness arc, the RGB controller uses the arc plus
 * colour pickers, and all other types use an on/off switch. Save and delete build a
 * ValueScheduleEntity, send it through vModel and keep the returned trans_code. A waiting dialog
 * stays open until an MQTT "schedule_status" message with the same code reaches handleMQTTData, or
 * until it times out. The enabled state of the save and delete buttons flows through
 * ScheduleDetailViewModel LiveData, which is observed in onCreate.
 */
package com.galrelia.smarthome.ui.device.plan.schedule

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.TextUtils
import android.transition.ChangeBounds
import android.transition.Transition
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.widget.AppCompatImageButton
import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson
import com.kyleduo.switchbutton.SwitchButton
import com.marcinmoskala.arcseekbar.ArcSeekBar
import com.marcinmoskala.arcseekbar.ProgressListener
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.device.IconDeviceTypeService
import com.galrelia.smarthome.service.device.IrDeviceTypeService
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.plan.PlanValueFactory
import com.galrelia.smarthome.service.model.device.plan.mqtt.PlanMqttStatusEntity
import com.galrelia.smarthome.service.model.device.plan.schedule.ScheduleEntity
import com.galrelia.smarthome.service.model.device.plan.schedule.ScheduleObject
import com.galrelia.smarthome.service.model.device.plan.schedule.ValueScheduleEntity
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.lamp.ColorSelectListener
import com.galrelia.smarthome.ui.device.lamp.ModeCircleFragment
import com.galrelia.smarthome.ui.device.lamp.ModePicFragment
import com.galrelia.smarthome.ui.device.plan.BasePlanFragment
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.CustomToast
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.SingletonAlertDialog
import com.galrelia.smarthome.utils.view.checkbox.daysofweek.DaysOfWeekCheckBoxView
import com.galrelia.smarthome.utils.view.scroll.ScrollAbleView
import kotlinx.android.synthetic.main.fragment_schedule_detail.*

class ScheduleDetailFragment : BasePlanFragment(),
        View.OnClickListener {
    // Inflated layout. showOrHideDimmerOrRGBControl uses it as the scene root for its bounds
    // transition.
    private lateinit var rootView: View
    // Schedule being edited, or null in create mode. The create path assigns it the new schedule
    // and sets it back to null on error, failure, timeout or an MQTT failure, so the next save
    // tries to create again instead of updating.
    private var scheduleData: ScheduleEntity? = null
    // Refilled by setCurrentListSchedule with the caller's elements. Adding or removing items in
    // the caller's list afterwards does not change this list.
    private val currentListSchedule: MutableList<ScheduleEntity> = ArrayList()
    // Chosen time as a 24-hour "HH:mm" string. initTimePicker overwrites it with the picker's
    // value and keeps the two in sync.
    private var time: String = "00:00"
    private var channel: String = ""
    // Id given to a newly created schedule in createConfig. Updates and deletes use
    // scheduleData.id instead.
    private var nextId: Int? = 0
    // Transaction code returned by the server for the last request. handleMQTTData acts only on a
    // status message that carries this exact code, then clears it.
    private var trans_code = ""
    private var title = ""
    // Created only for the RGB controller type. createFinalHsvColor reads its colour and falls
    // back to 0 when it is null.
    private var colorPickerFragment: ModeCircleFragment? = null
    private val mScheduleDetailViewModel by lazy { ViewModelProvider(this).get(ScheduleDetailViewModel::class.java) }
    private var confirmDialog: ChooseDialog? = null
    // Comma-separated HSV text from AppUtils.convertRgbToHsv. Colour callbacks refresh it, and
    // createFinalHsvColor rebuilds it with the brightness taken from the arc.
    private var hsvForRGB = ""
    private var mCurrentColor = Color.BLUE
    // Copied from scheduleData.schedule_id in editConfig. The update and delete calls pass it as
    // the record key.
    private var idDatabase: Int? = null
    // Only createConfig and editConfig assign this, so anything that reads it must run after one
    // of them. handleMQTTData checks isInitialized first.
    private lateinit var values: ValueScheduleEntity

    // Button observers use the fragment as lifecycle owner, so values arrive only while the
    // fragment is started, which is also when requireView has a view to return.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mScheduleDetailViewModel.mSaveButtonEnable.observe(this, object : Observer<Boolean> {
            override fun onChanged(enable: Boolean) {
                requireView().findViewById<Button>(R.id.btn_save)?.apply {
                    isEnabled = enable
                }
            }
        })
        mScheduleDetailViewModel.mDeleteButtonEnable.observe(this, object : Observer<Boolean> {
            override fun onChanged(enable: Boolean) {
                requireView().findViewById<TextView>(R.id.txt_action)?.apply {
                    isEnabled = enable
                }
            }
        })

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_schedule_detail, container, false)
        // The ViewModel outlives the view, so a false left behind by an unfinished request is
        // reset each time a new view is inflated.
        mScheduleDetailViewModel.onDeleteButtonChange(true)
        return rootView
    }

    // Order matters here. displayViewByType runs before loadViewByData so the right card is
    // visible. loadViewByData sets the picker and switch before initTimePicker attaches its
    // listener, so loading a saved schedule does not enable save.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Save starts disabled. Only user edits enable it, through onSaveButtonChange(true) or
        // dataChange.
        requireView().findViewById<Button>(R.id.btn_save)?.apply {
            isEnabled = false
        }

        initSwitchButton()
        initDayPicker()
        displayViewByType()
        initButtonListener()
        loadViewByData()
        initTimePicker()
        setNameTitle()
        loadIconTitle()
        initSetupDimmerOrRGBControl()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Subscribes to the device's MQTT topic, so schedule_status replies reach
        // onDeviceOtherDisplayValue. An empty token is passed when no device is set.
        initAndSubscribeTopic(mDevice?.deviceToken ?: "")
        setUpHeader()
        scrollToTop()
    }

    override fun onDetach() {
        scheduleData = null
        confirmDialog?.dismiss()
        super.onDetach()
    }

    // Ids not matched here fall through to handleClickPercentage, which treats any unknown id as
    // the 0% option.
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btn_back -> {
                backFragment(1)
            }
            R.id.txt_action -> {
                handleClickDelete()
            }
            R.id.btn_save -> {
                handleClickSave()
            }
            R.id.btn_down_temp -> {
                // Steps the arc down by 10 without going below 0: 35 becomes 25, and 7 drops by 7
                // to 0.
                seek_bar.progress -= if (seek_bar.progress <= 10) seek_bar.progress else 10
            }
            R.id.btn_up_temp -> {
                // Steps the arc up by 10 without passing 100: 40 becomes 50, and 95 rises by only
                // 5 to 100.
                seek_bar.progress += if (seek_bar.progress >= 90) 100 - seek_bar.progress else 10
            }
            else -> {
                handleClickPercentage(view?.id)
            }
        }
    }

    // Keeps only messages for this device, takes the first key that contains "schedule_status",
    // parses its JSON value into a PlanMqttStatusEntity and passes it to handleMQTTData.
    override fun onDeviceOtherDisplayValue(info: MqttMsgInfo?) {
        super.onDeviceOtherDisplayValue(info)
        LogUtils.e("PLAN MQTT: thing_token: ${info?.thing_token}  --  ${mDevice?.deviceToken}")
        if (info?.thing_token == mDevice?.deviceToken) {
            var mqttStatus: PlanMqttStatusEntity? = null
            // The elvis return leaves the whole method when the message has no value map.
            for (curKey in info?.valuesHash?.keys ?: return) {
                if (curKey.toString().contains("schedule_status")) {
                    val mmData = info?.valuesHash?.get(curKey.toString()) ?: ""
                    val gson = Gson()
                    mqttStatus = gson.fromJson(mmData, PlanMqttStatusEntity::class.java)
                    break
                }
            }
            mqttStatus?.apply {
                handleMQTTData(this)
            }
        }
    }

    override fun getSubscriber(view: ScheduleDetailFragmentView): ScheduleDetailFragmentSubscriber<*> {
        return ScheduleDetailFragmentSubscriber(view)
    }

    // Sets the save button directly, without going through the ViewModel LiveData.
    override fun dataChange(enable: Boolean) {
        requireView().findViewById<Button>(R.id.btn_save)?.apply {
            isEnabled = enable
        }
    }

    // Stores a new ScheduleEntity filled by shadowClone from the given data. Calling this before
    // the view is built puts the fragment into edit mode.
    fun setScheduleData(data: ScheduleEntity) {
        scheduleData = ScheduleEntity()
        scheduleData?.shadowClone(data)
    }

    fun setCurrentListSchedule(lstData: List<ScheduleEntity>) {
        currentListSchedule.clear()
        currentListSchedule.addAll(lstData)
    }

    fun setScheduleId(id: Int) {
        nextId = id
    }

    fun setChannel(chan: String) {
        channel = chan
    }

    fun setTitle(tit: String) {
        title = tit
    }

    // Tints the back arrow black and sets the header title and the delete label.
    private fun setUpHeader() {
        btn_back.setColorFilter(resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP)
        title_bar.text = resources.getString(R.string.setup_schedule)
        txt_action.text = resources.getString(R.string.delete)
    }

    private fun scrollToTop() {
        scroll?.smoothScrollTo(0, 0)
    }

    private fun getChannelBySituaration(): String {
        return channel;
    }


    // Curtains get the percentage card and have txt_100 marked selected. Every other type gets the
    // active/switch card instead.
    private fun displayViewByType() {
        if (isCurtainDevice()) {
            card_active.visibility = View.GONE
            card_percentage.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.txt_100)?.apply {
                isSelected = true
            }
        } else {
            card_active.visibility = View.VISIBLE
            card_percentage.visibility = View.GONE
        }
    }

    // The five percentage options share this fragment as their listener and are handled in the
    // else branch of onClick.
    private fun initButtonListener() {
        requireView().findViewById<Button>(R.id.btn_save)?.apply {
            setOnClickListener(this@ScheduleDetailFragment)
        }
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.apply {
            setOnClickListener(this@ScheduleDetailFragment)
        }
        requireView().findViewById<LinearLayout>(R.id.select_0)?.apply {
            setOnClickListener(this@ScheduleDetailFragment)
        }
        requireView().findViewById<LinearLayout>(R.id.select_25)?.apply {
            setOnClickListener(this@ScheduleDetailFragment)
        }
        requireView().findViewById<LinearLayout>(R.id.select_50)?.apply {
            setOnClickListener(this@ScheduleDetailFragment)
        }
        requireView().findViewById<LinearLayout>(R.id.select_75)?.apply {
            setOnClickListener(this@ScheduleDetailFragment)
        }
        requireView().findViewById<LinearLayout>(R.id.select_100)?.apply {
            setOnClickListener(this@ScheduleDetailFragment)
        }
    }

    // Reads the picker only after loadViewByData may have moved it, so time starts from the loaded
    // schedule. For example, hour 7 and minute 5 give "07:05".
    private fun initTimePicker() {

        requireView().findViewById<TimePicker>(R.id.timepicker_schedule)?.apply {
            this.setIs24HourView(true)
            time = getTimeStringFromInt(this.currentHour, this.currentMinute)
        }

        requireView().findViewById<TimePicker>(R.id.timepicker_schedule)?.apply {
            this.setOnTimeChangedListener { _, hourOfDay, minute ->
                if (time != getTimeStringFromInt(hourOfDay, minute)) {
                    mScheduleDetailViewModel.onSaveButtonChange(true)
                }
                time = getTimeStringFromInt(hourOfDay, minute)
            }
        }

    }

    // Does nothing unless the device is the dimmer or the RGB controller. The brightness card
    // opens for a new schedule or for a saved value other than "OFF".
    private fun initSetupDimmerOrRGBControl() {
        if (!isDimmerOrRGBDevice()) {
            return
        }

        showOrHideDimmerOrRGBControl(scheduleData == null || (scheduleData?.value != null && scheduleData?.value != "OFF"))

        // The RGB controller hosts two child pickers. Every pick updates mCurrentColor, hsvForRGB
        // and the arc tint, then enables save. A pick in ModePicFragment is also pushed into the
        // circle picker so both show the same colour.
        if (mDevice!!.deviceTypeToken == ThingType.VinsmartRgbController.type) {
            requireView().findViewById<FrameLayout>(R.id.mode_lamp_content)?.apply {
                visibility = View.VISIBLE
            }
            colorPickerFragment = ModeCircleFragment()
            colorPickerFragment?.setRegisterUpdateFromEventBus(false)
            val bundle = Bundle()
            bundle.putInt("color_pick", mCurrentColor)
            bundle.putInt("color_display", mCurrentColor)
            colorPickerFragment?.setScrollView(requireView().findViewById(R.id.scroll))
            setColorSeekbar(mCurrentColor)
            colorPickerFragment?.arguments = bundle
            colorPickerFragment?.setColorSelectListener(object : ColorSelectListener {
                override fun onColorSelected(color: Int) {
                    mCurrentColor = color
                    hsvForRGB = AppUtils.convertRgbToHsv(mCurrentColor)

                    setColorSeekbar(mCurrentColor)
                    mScheduleDetailViewModel.onSaveButtonChange(true)
                }

                override fun onColorSelected(color: Int, seekArc: ArcSeekBar) {
                    mCurrentColor = color
                    hsvForRGB = AppUtils.convertRgbToHsv(mCurrentColor)

                    setColorSeekbar(mCurrentColor)
                    mScheduleDetailViewModel.onSaveButtonChange(true)
                }
            })

            val mode_content_name = ModePicFragment()
            mode_content_name.setColorSelectListener(object : ColorSelectListener {
                override fun onColorSelected(color: Int) {
                    hsvForRGB = AppUtils.convertRgbToHsv(color)
                    mCurrentColor = color

                    mScheduleDetailViewModel.onSaveButtonChange(true)

                    colorPickerFragment?.updateColor(mCurrentColor)

                    setColorSeekbar(mCurrentColor)
                }
            })

            FragmentUtils.replaceFragment(childFragmentManager, mode_content_name, R.id.color_content, false, false)
            FragmentUtils.replaceFragment(childFragmentManager, colorPickerFragment ?: ModePicFragment(), R.id.mode_lamp_content, false, false)
        } else {
            // The dimmer has no colour picker, so the arc is tinted with the primary colour.
            mCurrentColor = resources.getColor(R.color.colorPrimary)
            setColorSeekbar(mCurrentColor)
        }

        // Hidden because on/off for these types is set by switch_action.
        requireView().findViewById<ImageView>(R.id.btn_on_off)?.apply {
            visibility = View.INVISIBLE
        }

        requireView().findViewById<ArcSeekBar>(R.id.seek_bar)?.apply {
            // Any touch counts as an edit. On ACTION_DOWN the scroll parent is told not to
            // intercept, so dragging the arc does not scroll the page. Returning false lets the
            // arc still handle the event itself.
            setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(v: View?, event: MotionEvent?) : Boolean {
                    if (event == null || v == null) return false
                    mScheduleDetailViewModel.onSaveButtonChange(true)
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            requireView().findViewById<ScrollAbleView>(R.id.scroll)?.apply {
                                requestDisallowInterceptTouchEvent(true)
                            }
                        }
                        MotionEvent.ACTION_UP -> {
                            requireView().findViewById<ScrollAbleView>(R.id.scroll)?.apply {
                                requestDisallowInterceptTouchEvent(true)
                            }
                        }
                    }
                    return false
                }
            })
        }

        requireView().findViewById<ArcSeekBar>(R.id.seek_bar)?.apply {
            setOnProgressChangedListener(object : ProgressListener {
                override fun invoke(progress: Int) {
                    // Checks that both the arc and its label can still be found before it writes
                    // the label.
                    if (requireView().findViewById<ArcSeekBar>(R.id.seek_bar) == null) return
                    if (requireView().findViewById<TextView>(R.id.txt_br) == null) return

                    mScheduleDetailViewModel.onSaveButtonChange(true)
                    // Shows the progress followed by the percent string, for example 40 followed
                    // by that suffix.
                    updateTextPercent(requireView().findViewById<TextView>(R.id.txt_br), progress)
                }
            })
        }

        requireView().findViewById<ImageView>(R.id.btn_down_temp)?.apply {
            setOnClickListener(this@ScheduleDetailFragment)
        }

        requireView().findViewById<ImageView>(R.id.btn_up_temp)?.apply {
            setOnClickListener(this@ScheduleDetailFragment)
        }
    }

    // The switch starts checked through a posted call. Curtains get no listener. For the dimmer
    // and RGB types, toggling also shows or hides the brightness card.
    private fun initSwitchButton() {
        setCheckSwitchView(true)
        if (!isCurtainDevice()) {
            requireView().findViewById<SwitchButton>(R.id.switch_action)?.apply {
                this.setOnCheckedChangeListener { button, z ->
                    mScheduleDetailViewModel.onSaveButtonChange(true)
                    if (isDimmerOrRGBDevice()) {
                        showOrHideDimmerOrRGBControl(z)
                    }
                }
            }
        }

    }

    private fun updateTextPercent(target: TextView?, progress: Int) {
        target?.apply {
            text = "$progress${resources.getString(R.string.percent)}"
        }
    }

    // All days start checked. loadViewByData replaces this with the saved days when editing.
    private fun initDayPicker() {
        requireView().findViewById<DaysOfWeekCheckBoxView>(R.id.checkbox_daysofweek)?.apply {
            this.setCheckAll()
        }
    }

    // This is where txt_action gets its click listener, and loadViewByData calls it only in edit
    // mode.
    private fun showDeleteButton(show: Boolean) {
        requireView().findViewById<TextView>(R.id.txt_action)?.apply {
            this.setOnClickListener(this@ScheduleDetailFragment)
            this.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    // Animates the brightness card's appearance or removal over 300 ms. beginDelayedTransition
    // must come before the visibility change so the layout before and after can be captured. When
    // the transition ends, the page scrolls back to the top.
    private fun showOrHideDimmerOrRGBControl(show: Boolean) {
        val bounds = ChangeBounds()
        bounds.duration = 300

        bounds.addListener(object : Transition.TransitionListener {
            override fun onTransitionEnd(transition: Transition?) {
                requireView().findViewById<ScrollAbleView>(R.id.scroll)?.apply {
                    this.smoothScrollTo(0, 0)
                }
            }

            override fun onTransitionResume(transition: Transition?) {

            }

            override fun onTransitionPause(transition: Transition?) {

            }

            override fun onTransitionCancel(transition: Transition?) {

            }

            override fun onTransitionStart(transition: Transition?) {

            }
        })

        TransitionManager.beginDelayedTransition(rootView as ViewGroup, bounds)
        requireView().findViewById<CardView>(R.id.layout_lamp_control)?.apply {
            this.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    // A TextView needs the selected state for a marquee to scroll.
    private fun setNameTitle() {
        requireView().findViewById<TextView>(R.id.txt_name_device)?.apply {
            isSelected = true
        }
        requireView().findViewById<TextView>(R.id.txt_name_device)?.apply {
            text = title
        }
    }

    // True for the three curtain types. False when no device is set.
    private fun isCurtainDevice(): Boolean {
        mDevice?.let {
            return it.deviceTypeToken == ThingType.Curtain2LayerNew.type ||
                    it.deviceTypeToken == ThingType.Curtain1New.type ||
                    it.deviceTypeToken == ThingType.Curtain1.type
        }
        return false
    }

    // True for the RGB controller or the dimmer type. False when no device is set.
    private fun isDimmerOrRGBDevice(): Boolean {
        mDevice?.let {
            return it.deviceTypeToken == ThingType.VinsmartRgbController.type ||
                    it.deviceTypeToken == ThingType.VinSmartDimmer.type
        }
        return false
    }

    private fun isRGBDevice(): Boolean {
        mDevice?.let {
            return it.deviceTypeToken == ThingType.VinsmartRgbController.type
        }
        return false
    }

    private fun isDimmerDevice(): Boolean {
        mDevice?.let {
            return it.deviceTypeToken == ThingType.VinSmartDimmer.type
        }
        return false
    }

    // Converts the picker colour to HSV text and replaces the third comma-separated part with the
    // arc progress. For example, "a,b,c" with progress 40 becomes "a,b,40". Text with fewer than
    // three parts is kept as it is.
    private fun createFinalHsvColor(): String {
        hsvForRGB = AppUtils.convertRgbToHsv(colorPickerFragment?.color ?: 0)
        val arrValue = hsvForRGB.split(",").toTypedArray()

        // The brightness component is taken from the seek bar
        if (arrValue.size > 2) {
            arrValue[2] = requireView().findViewById<ArcSeekBar>(R.id.seek_bar)?.progress.toString()
        }

        hsvForRGB = TextUtils.join(",", arrValue)
        return hsvForRGB
    }

    // Builds a create command from the current controls. It also points scheduleData at the new
    // schedule, so a later save takes the update path unless a failure or timeout sets it back to
    // null.
    private fun createConfig() {
        values = PlanValueFactory.getScheduleValue()
        values.command = ScheduleObject()
        values.command?.schedule = ScheduleEntity()
        values.command?.schedule?.apply {
            channel = getChannelBySituaration()
            value = getValueBySituaration()
            days = requireView().findViewById<DaysOfWeekCheckBoxView>(R.id.checkbox_daysofweek)?.getStringFromLstCheck()
            active = true
            timer = time
            id = nextId
        }
        values.command?.command_type = ScheduleObject.COMMAND_CREATE
        scheduleData = values.command?.schedule
    }

    // Starts from a copy of scheduleData, then overwrites channel, value, active, days and time
    // from the controls. The id is kept from scheduleData. Update and delete both use this, so a
    // delete also carries the values shown on screen.
    private fun editConfig(command: String) {
        values = PlanValueFactory.getScheduleValue()
        values.command = ScheduleObject()
        values.command?.command_type = command
        values.command?.schedule = ScheduleEntity()
        values.command?.schedule?.apply {
            this.shadowClone(scheduleData ?: ScheduleEntity())
            channel = getChannelBySituaration()
            value = getValueBySituaration()
            active = true
            days = requireView().findViewById<DaysOfWeekCheckBoxView>(R.id.checkbox_daysofweek)?.getStringFromLstCheck()
            timer = time
            id = scheduleData?.id
        }

        idDatabase = scheduleData?.schedule_id
    }

    // Create flow: build the config, disable delete, show the waiting dialog, then send. Every
    // early exit or failure sets scheduleData back to null so the fragment stays in create mode.
    private fun createScheduleConfig() {

        createConfig()

        if (isDataExist()) {
            CustomToast.makeText(requireActivity(), requireContext().resources.getString(R.string.schedule_data_is_already_exist),
                    0, CustomToast.TypeToast.ERROR).show()
            scheduleData = null
            return
        }

        mScheduleDetailViewModel.onDeleteButtonChange(false)
        displayWaitingDialog()

        // The call returns a Boolean. False means the request was not dispatched, and that case is
        // undone just below.
        val callback = vModel?.createNewPlanConfig(requireActivity(), values, mDevice, object : ApiResponseListener<BaseResponse<Any>> {
            override fun error(strApiName: String?, error: String?) {
                scheduleData = null
                dismissProcessDialog()
                mScheduleDetailViewModel.onDeleteButtonChange(true)
            }

            override fun failure(strApiName: String?, message: String?) {
                dismissProcessDialog()
                scheduleData = null
                mScheduleDetailViewModel.onDeleteButtonChange(true)
            }

            override fun success(strApiName: String?, response: BaseResponse<Any>?) {
                // Success only stores the transaction code. The waiting dialog stays open until
                // the matching MQTT status arrives or the dialog times out.
                trans_code = response?.data as String
                mScheduleDetailViewModel.onDeleteButtonChange(true)
            }
        })

        if (callback == false) {
            mScheduleDetailViewModel.onDeleteButtonChange(true)
            scheduleData = null
            dismissProcessDialog()
        }
    }

    private fun isDataExist(): Boolean {
        return false
    }

    private fun isDataUpdateExist(): Boolean {
        return false
    }

    // Same flow as create, but scheduleData is left alone on failure because the fragment stays in
    // edit mode. The record key falls back to 0 when idDatabase is null.
    private fun updateScheduleConfig() {
        editConfig(ScheduleObject.COMMAND_UPDATE)

        if (isDataUpdateExist()) {
            CustomToast.makeText(requireActivity(), requireContext().resources.getString(R.string.schedule_data_is_already_exist),
                    0, CustomToast.TypeToast.ERROR).show()
            return
        }

        displayWaitingDialog()

        val callback = vModel?.updateScheduleConfig(requireActivity(), idDatabase ?: 0, values, mDevice, object : ApiResponseListener<BaseResponse<Any>> {
            override fun error(strApiName: String?, error: String?) {
                dismissProcessDialog()
            }

            override fun failure(strApiName: String?, message: String?) {
                dismissProcessDialog()
            }

            override fun success(strApiName: String?, response: BaseResponse<Any>?) {
                trans_code = response?.data as String
            }
        })

        // False means the update was not dispatched, so the waiting dialog is closed right away.
        if (!callback!!) {
            dismissProcessDialog()
        }
    }

    // Delete sends the COMMAND_DELETE config keyed by idDatabase. Delete is disabled until a
    // response comes back.
    private fun deleteScheduleConfig() {
        editConfig(ScheduleObject.COMMAND_DELETE)

        displayWaitingDialog()
        mScheduleDetailViewModel.onDeleteButtonChange(false)

        idDatabase?.let {
            vModel?.deleteScheduleConfig(requireActivity(), it, values, mDevice, object : ApiResponseListener<BaseResponse<Any>> {
                override fun error(strApiName: String?, error: String?) {
                    dismissProcessDialog()
                    mScheduleDetailViewModel.onDeleteButtonChange(true)
                }

                override fun failure(strApiName: String?, message: String?) {
                    dismissProcessDialog()
                    mScheduleDetailViewModel.onDeleteButtonChange(true)
                }

                override fun success(strApiName: String?, response: BaseResponse<Any>?) {
                    trans_code = response?.data as String
                    mScheduleDetailViewModel.onDeleteButtonChange(true)
                }
            })
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Turns save off in the fragment-scoped ViewModel when the view is torn down.
        mScheduleDetailViewModel.onSaveButtonChange(false)
    }

    // Builds the schedule value for the device type. Curtains give "0", "25", "50", "75" or "100".
    // The RGB type gives the HSV text when the switch is on and "OFF" otherwise. The dimmer gives
    // the arc progress, such as "60", or "OFF". Every other type gives "ON" or "OFF".
    private fun getValueBySituaration(): String {
        var value = "OFF"

        if (isCurtainDevice()) {
            value = getPercentageSelected()
            return value
        }

        if (isRGBDevice()) {
            if (switch_action?.isChecked == true) {
                value = createFinalHsvColor()
            }
            return value
        }

        if (isDimmerDevice()) {
            if (switch_action?.isChecked == true) {
                value = requireView().findViewById<ArcSeekBar?>(R.id.seek_bar)?.progress.toString()
            }
            return value
        }

        if (switch_action?.isChecked == true) {
            value = "ON"
        }
        return value
    }

    // Pads to two digits, so 7 and 5 become "07:05".
    private fun getTimeStringFromInt(t1: Int, t2: Int): String {
        return String.format("%02d:%02d", t1, t2)
    }

    // Posted so it runs after the switch is laid out. The NoEvent setter skips the change
    // listener, so this does not enable save. Posted calls run in order, so the value from
    // loadViewByData overrides the earlier true from initSwitchButton.
    private fun setCheckSwitchView(isCheck: Boolean) {
        requireView().findViewById<SwitchButton?>(R.id.switch_action)?.also {
            it.post {
                it.setCheckedImmediatelyNoEvent(isCheck)
            }
        }
    }

    // Edit mode fills the controls from scheduleData and shows delete. Create mode disables save
    // and selects the 0% option.
    private fun loadViewByData() {
        if (scheduleData != null) {
            if (isCurtainDevice()) {
                setPercentageSelected(scheduleData?.value ?: "")
            } else if (isDimmerOrRGBDevice()) {
                if (scheduleData?.value != null && scheduleData?.value != "OFF") {
                    setCheckSwitchView(true)
                    showOrHideDimmerOrRGBControl(true)
                    var progress = 100
                    if (isRGBDevice()) {
                        // The stored RGB value is parsed as HSV. The colour comes from it, and the
                        // arc progress is its third part truncated, so 55.0 becomes 55. If parsing
                        // fails, the colour is white and the progress stays 100.
                        val hsv = AppUtils.convertStringHSVtoHSVColor(scheduleData?.value)
                        if (hsv != null) {
                            mCurrentColor = Color.HSVToColor(hsv)
                            progress = hsv.get(2).toInt()
                        } else {
                            mCurrentColor = Color.WHITE
                        }
                    } else {
                        try {
                            // The dimmer stores plain brightness. Text that is not a number leaves
                            // progress at 100.
                            progress = scheduleData?.value?.toInt() ?: 100
                        } catch (e: Exception) {

                        }
                    }
                    loadDataSeekbar(progress, mCurrentColor)
                } else {
                    setCheckSwitchView(false)
                    showOrHideDimmerOrRGBControl(false)
                }
            } else {
                if (scheduleData?.value == "ON") {
                    setCheckSwitchView(true)
                } else {
                    setCheckSwitchView(false)
                }
            }
            // Days, hour and minute are set before initTimePicker attaches its listener, so
            // restoring them does not enable save.
            requireView().findViewById<DaysOfWeekCheckBoxView>(R.id.checkbox_daysofweek)?.apply {
                this.setListCheckByString(scheduleData!!.days)
            }
            requireView().findViewById<TimePicker>(R.id.timepicker_schedule)?.apply {
                this.currentHour = scheduleData!!.getHourTimer()
            }
            requireView().findViewById<TimePicker>(R.id.timepicker_schedule)?.apply {
                this.currentMinute = scheduleData!!.getMinuteTimer()
            }
            showDeleteButton(true)
        } else {
            mScheduleDetailViewModel.onSaveButtonChange(false)
            setPercentageSelected()
        }
    }

    // Moves the arc, tints it with the given colour and writes the matching percent label.
    private fun loadDataSeekbar(data: Int, color: Int) {
        requireView().findViewById<ArcSeekBar?>(R.id.seek_bar)?.apply {
            progress = data
        }
        setColorSeekbar(color)
        updateTextPercent(requireView().findViewById<TextView>(R.id.txt_br), data)
    }

    private fun setColorSeekbar(color: Int) {
        requireView().findViewById<ArcSeekBar?>(R.id.seek_bar)?.apply {
            setProgressColor(color)
        }
    }

    // Tints the device icon with the primary colour, then draws it with DeviceUtils using the
    // stored "device_icon_type" preference and the device-type lists.
    private fun loadIconTitle() {
        val color = requireContext().resources.getColor(R.color.colorPrimary)
        requireView().findViewById<SimpleDraweeView>(R.id.img_device).setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        val deviceIconType: String = PreferencesUtiles.getSpString(requireContext(), "device_icon_type", "")!!
        val device: DeviceEntity = mDevice!!
        val listIRDeviceType = IrDeviceTypeService.getInfraredDeviceTypeList()
        val listDeviceType = IconDeviceTypeService.getIconDeviceTypeList()
        requireView().findViewById<SimpleDraweeView>(R.id.img_device)?.apply {
            DeviceUtils.displayDeviceIcon(deviceIconType, device, listIRDeviceType, listDeviceType, this, true)
        }
    }

    // Exactly one of the five options ends up selected. An empty or unknown value, such as "30",
    // selects the 0% option.
    private fun setPercentageSelected(percent: String = "") {
        val txt0 = requireView().findViewById<TextView>(R.id.txt_select_0)
        val txt25 = requireView().findViewById<TextView>(R.id.txt_select_25)
        val txt50 = requireView().findViewById<TextView>(R.id.txt_select_50)
        val txt75 = requireView().findViewById<TextView>(R.id.txt_select_75)
        val txt100 = requireView().findViewById<TextView>(R.id.txt_select_100)

        when (percent) {
            "25" -> {
                txt0.isSelected = false
                txt25.isSelected = true
                txt50.isSelected = false
                txt75.isSelected = false
                txt100.isSelected = false
            }
            "50" -> {
                txt0.isSelected = false
                txt25.isSelected = false
                txt50.isSelected = true
                txt75.isSelected = false
                txt100.isSelected = false
            }
            "75" -> {
                txt0.isSelected = false
                txt25.isSelected = false
                txt50.isSelected = false
                txt75.isSelected = true
                txt100.isSelected = false
            }
            "100" -> {
                txt0.isSelected = false
                txt25.isSelected = false
                txt50.isSelected = false
                txt75.isSelected = false
                txt100.isSelected = true
            }
            else -> {
                txt0.isSelected = true
                txt25.isSelected = false
                txt50.isSelected = false
                txt75.isSelected = false
                txt100.isSelected = false
            }
        }
    }

    // Reverse of setPercentageSelected. Options are checked in the order 25, 50, 75, 100 and the
    // first selected one wins. If none is selected, the result is "0".
    private fun getPercentageSelected(): String {
        if (requireView().findViewById<TextView>(R.id.txt_select_25).isSelected) {
            return "25"
        }
        if (requireView().findViewById<TextView>(R.id.txt_select_50).isSelected) {
            return "50"
        }
        if (requireView().findViewById<TextView>(R.id.txt_select_75).isSelected) {
            return "75"
        }
        if (requireView().findViewById<TextView>(R.id.txt_select_100).isSelected) {
            return "100"
        }

        return "0"
    }

    // The mode set by scheduleData decides between creating and updating.
    private fun handleClickSave() {
        if (scheduleData == null) {
            createScheduleConfig()
        } else {
            updateScheduleConfig()
        }
    }

    // Asks for confirmation first. Only onConfirmed starts the delete request, and cancel just
    // closes the dialog.
    private fun handleClickDelete() {
        confirmDialog = ChooseDialog.newInstance(getString(R.string.notification), getString(R.string.confirm_delete_schedule))
        confirmDialog?.apply {
            this.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
                override fun onConfirmed() {
                    deleteScheduleConfig()
                }

                override fun onCancel() {
                    confirmDialog?.dismiss()
                }
            })
        }
        confirmDialog?.show(childFragmentManager, "")
    }

    // Any id that is not one of the four listed, select_0 included, selects 0%. Every click
    // enables save.
    private fun handleClickPercentage(it: Int? = 0) {
        when (it) {
            R.id.select_25 -> {
                setPercentageSelected("25")
            }
            R.id.select_50 -> {
                setPercentageSelected("50")
            }
            R.id.select_75 -> {
                setPercentageSelected("75")
            }
            R.id.select_100 -> {
                setPercentageSelected("100")
            }
            else -> {
                setPercentageSelected()
            }
        }
        mScheduleDetailViewModel.onSaveButtonChange(true)
    }

    // Shows the progress dialog with a timeout message. On timeout, delete is enabled again, and
    // for a create command scheduleData is set back to null so the next save creates again.
    private fun displayWaitingDialog() {
        showProcessDialogWithCallBack(false, true, msgTimeout = context?.resources?.getString(R.string.command_timeout)
                ?: "") {
            mScheduleDetailViewModel.onDeleteButtonChange(true)
            if (values.command?.command_type == ScheduleObject.COMMAND_CREATE) {
                scheduleData = null
            }
        }
    }

    private fun clearTransCode() {
        trans_code = ""
    }

    // Ignores statuses whose trans_code differs from the pending one. On success it closes the
    // dialog and shows an alert whose confirm goes back one screen. On failure it closes the
    // dialog, undoes create mode and shows the plan error for the code, or a generic message. The
    // code is cleared afterwards, so repeated statuses for the same transaction are ignored.
    private fun handleMQTTData(data: PlanMqttStatusEntity) {
        if (trans_code == data.trans_code) {
            LogUtils.e("handleMQTTData same transcode: ${Gson().toJson(data)}")

            if (data.isSuccess()) {
                dismissProcessDialog()
                LogUtils.e("handleMQTTData same transcode with success: ${Gson().toJson(data)}")
                if (!needIgnoreReceiveDataFromMQTT()) {
                    val message = context?.resources?.getString(R.string.send_command_success) ?: ""
                    // The status can arrive after the fragment is detached, so the alert is shown
                    // only while it still has a context and is added.
                    if (context != null && isAdded) {
                        AppUtils.showAlertMsg(
                                context!!,
                                this@ScheduleDetailFragment.getString(R.string.notification),
                                message,
                                object : SingletonAlertDialog.AlertConfirmListener {
                                    override fun onConfirm() {
                                        backFragment(1)
                                    }
                                }
                        )
                    }
                }
            } else if (data.isFailed()) {
                dismissProcessDialog()
                // The guard covers a status that arrives before any config has been built.
                if (::values.isInitialized && values.command?.command_type == ScheduleObject.COMMAND_CREATE) {
                    scheduleData = null
                }
                if (!needIgnoreReceiveDataFromMQTT()) {
                    // A message mapped from the failure code takes priority, then the generic
                    // failure string, then an empty string.
                    val message = planErrorMessage(data.code) ?: context?.resources?.getString(R.string.send_command_to_device_not_success) ?: ""
                    showErrorMessage(context, message)
                }
                LogUtils.e("handleMQTTData same transcode with fail: ${Gson().toJson(data)}")
            }

            clearTransCode()
        }
    }
}
