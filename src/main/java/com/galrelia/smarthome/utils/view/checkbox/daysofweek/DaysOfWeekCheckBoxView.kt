/*
 * A LinearLayout that shows seven weekday toggles, indexed Monday 0 to Sunday 6, and keeps their
 * checked state in listCheck. The styled attribute picks a Direction, which decides the layout to
 * inflate and how state is drawn: three modes use seven day TextViews, and the simple mode writes
 * a joined list of day names into one content TextView. A tap flips listCheck, publishes a change
 * flag on the global Blackboard and calls setCheck, which restyles that day and then fires this
 * view's own click listener. Public setters replace the whole state and redraw every position;
 * getStringFromLstCheck turns the state into comma-separated codes.
 */
package com.galrelia.smarthome.utils.view.checkbox.daysofweek

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.galrelia.smarthome.R
import com.galrelia.smarthome.utils.blackboard.Blackboard

class DaysOfWeekCheckBoxView : LinearLayout, View.OnClickListener {

    enum class Direction {
        /**
         * The styled attribute's integer picks a constant by ordinal, so declaration order
         * matters: 0 (the default) is type_normal and 3 is TYPE_TEXT_HIGH_LIGHT.
         */
        type_normal, type_bolder, TYPE_TEXT_SIMPLE, TYPE_TEXT_HIGH_LIGHT
    }

    private val colorBlack = resources.getColor(R.color.black)
    private val colorWhite = resources.getColor(R.color.white)

    private lateinit var direction: Direction

    /**
     * Same index order as lstDayNormal and lstDayHighLight, so index i means the same day in every
     * array.
     */
    private var listCheck: Array<Boolean> = Array(7) { false }

    /**
     * Used only in TYPE_TEXT_SIMPLE mode, where day names are appended in the order setCheck is
     * called.
     */
    private var content: String? = null


    private val lstDayNormal = arrayOf("MO", "TU", "WE", "TH", "FR", "SA", "SU")
    private val lstDayHighLight = arrayOf("T2", "T3", "T4", "T5", "T6", "T7", "CN")

    /**
     * Codes recognised by setListCheckByString; switched to the highlight codes in highlight mode.
     */
    private var lstString = lstDayNormal

    private var textEveryDay = ""
    private var textNoRepeat = ""

    private var tMon: TextView? = null
    private var tTue: TextView? = null
    private var tWed: TextView? = null
    private var tThur: TextView? = null
    private var tFri: TextView? = null
    private var tSat: TextView? = null
    private var tSun: TextView? = null
    private var tContent: TextView? = null

    private var mContext: Context? = null

    constructor(context: Context) : super(context) {
        initLayout(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initLayout(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initLayout(context, attrs)
    }

    override fun onClick(v: View) {
        // Highlight mode is display only: its day views get this listener, but taps change nothing
        // and publish nothing.
        if (direction == Direction.TYPE_TEXT_HIGH_LIGHT) return

        // The change flag is published before the toggle, on every accepted tap.
        Blackboard.getGlobalInstance()
            .publish("SCHEDULE_DETAIL_FRAGMENT_BL_KEY_DATA_CHANGE", true)

        when (v.id) {
            R.id.txt_mon -> {
                listCheck[0] = !listCheck[0]
                setCheck(0, listCheck[0])
            }

            R.id.txt_tue -> {
                listCheck[1] = !listCheck[1]
                setCheck(1, listCheck[1])
            }

            R.id.txt_wed -> {
                listCheck[2] = !listCheck[2]
                setCheck(2, listCheck[2])
            }

            R.id.txt_thur -> {
                listCheck[3] = !listCheck[3]
                setCheck(3, listCheck[3])
            }

            R.id.txt_fri -> {
                listCheck[4] = !listCheck[4]
                setCheck(4, listCheck[4])
            }

            R.id.txt_sat -> {
                listCheck[5] = !listCheck[5]
                setCheck(5, listCheck[5])
            }

            else -> {
                listCheck[6] = !listCheck[6]
                setCheck(6, listCheck[6])
            }
        }
    }

    private fun initSourceString() {
        textEveryDay = resources.getString(R.string.everyday)
        textNoRepeat = resources.getString(R.string.no_repeat)
    }

    private fun initLayout(context: Context, attrs: AttributeSet?) {
        mContext = context
        val array = getContext().obtainStyledAttributes(attrs, R.styleable.DaysOfWeekCheckBoxView)
        // Reads the first attribute of the styleable; the value must be 0 to 3 to index
        // Direction.values().
        direction = Direction.values()[array.getInt(0, 0)]
        array.recycle()

        if (direction == Direction.type_normal) {
            inflate(context, R.layout.days_of_week_checkbox_view_2, this)
        } else if (direction == Direction.type_bolder) {
            inflate(context, R.layout.days_of_week_checkbox_view, this)
        } else if (direction == Direction.TYPE_TEXT_HIGH_LIGHT) {
            inflate(context, R.layout.days_of_week_high_light_view, this)
        } else {
            inflate(context, R.layout.days_of_week_simple_view, this)
        }

        // lstString must be chosen for the mode before any setter parses day codes.
        initListDayCheck()

        initView()

        initSourceString()
    }

    private fun initListDayCheck() {
        lstString = if (direction == Direction.TYPE_TEXT_HIGH_LIGHT) {
            lstDayHighLight
        } else {
            lstDayNormal
        }
    }

    private fun initView() {
        // TYPE_TEXT_SIMPLE is the only mode that falls to the else branch, so only it has tContent
        // and no day views.
        if (direction == Direction.type_normal || direction == Direction.type_bolder || direction == Direction.TYPE_TEXT_HIGH_LIGHT) {
            tMon = findViewById(R.id.txt_mon)
            tTue = findViewById(R.id.txt_tue)
            tWed = findViewById(R.id.txt_wed)
            tThur = findViewById(R.id.txt_thur)
            tFri = findViewById(R.id.txt_fri)
            tSat = findViewById(R.id.txt_sat)
            tSun = findViewById(R.id.txt_sun)

            tMon?.setOnClickListener(this)
            tTue?.setOnClickListener(this)
            tWed?.setOnClickListener(this)
            tThur?.setOnClickListener(this)
            tFri?.setOnClickListener(this)
            tSat?.setOnClickListener(this)
            tSun?.setOnClickListener(this)
        } else {
            tContent = findViewById(R.id.txt_content)
        }
    }

    /**
     * Updates one position's state and look for the current mode, then notifies this view's click
     * listener; callers must have set listCheck first for the all or none checks to be right.
     */
    private fun setCheck(position: Int, isCheck: Boolean) {
        listCheck[position] = isCheck

        if (direction == Direction.type_normal || direction == Direction.type_bolder) {
            // Selected state drives the layout's state-based backgrounds; checked days get white
            // text, unchecked ones black.
            val colorText = if (isCheck) colorWhite else colorBlack
            when (position) {
                0 -> {
                    tMon?.isSelected = isCheck
                    tMon?.setTextColor(colorText)
                }

                1 -> {
                    tTue?.isSelected = isCheck
                    tTue?.setTextColor(colorText)
                }

                2 -> {
                    tWed?.isSelected = isCheck
                    tWed?.setTextColor(colorText)
                }

                3 -> {
                    tThur?.isSelected = isCheck
                    tThur?.setTextColor(colorText)
                }

                4 -> {
                    tFri?.isSelected = isCheck
                    tFri?.setTextColor(colorText)
                }

                5 -> {
                    tSat?.isSelected = isCheck
                    tSat?.setTextColor(colorText)
                }

                else -> {
                    tSun?.isSelected = isCheck
                    tSun?.setTextColor(colorText)
                }
            }
        } else if (direction == Direction.TYPE_TEXT_HIGH_LIGHT) {
            when (position) {
                0 -> {
                    tMon?.isSelected = isCheck
                }

                1 -> {
                    tTue?.isSelected = isCheck
                }

                2 -> {
                    tWed?.isSelected = isCheck
                }

                3 -> {
                    tThur?.isSelected = isCheck
                }

                4 -> {
                    tFri?.isSelected = isCheck
                }

                5 -> {
                    tSat?.isSelected = isCheck
                }

                else -> {
                    tSun?.isSelected = isCheck
                }
            }
        } else {
            // In simple mode checking appends the day's name to content; the label then prefers
            // the everyday or no-repeat text when all seven or none are checked.
            if (isCheck) {
                setTextSimpleByPosition(position)
            } else {
                removeTextSimpleByPosition(position)
            }
            tContent?.text = when {
                isCheckAll() -> textEveryDay
                isUnCheckAll() -> textNoRepeat
                else -> content
            }
        }

        // Fires on each call, so a full redraw through updateViewByListCheck notifies the listener
        // once per position.
        super.callOnClick()
    }

    /**
     * Adds a ", " separator only when content already holds text; for example, content "A" plus
     * Wednesday becomes "A, " followed by the R.string.wed text.
     */
    private fun setTextSimpleByPosition(position: Int) {
        if (!content.isNullOrEmpty()) {
            content += ", "
        }
        val dayNeedAdd = when (position) {
            0 -> mContext?.resources?.getString(R.string.mon)
            1 -> mContext?.resources?.getString(R.string.tue)
            2 -> mContext?.resources?.getString(R.string.wed)
            3 -> mContext?.resources?.getString(R.string.thu)
            4 -> mContext?.resources?.getString(R.string.fri)
            5 -> mContext?.resources?.getString(R.string.sat)
            else -> mContext?.resources?.getString(R.string.sun)
        }
        content += dayNeedAdd
    }

    private fun removeTextSimpleByPosition(position: Int) {
        // Returns at once when content is empty or holds a single name with no comma.
        if (content.isNullOrEmpty() || !content!!.contains(",")) return
        val contentTemp = content?.split(",")

        if (contentTemp.isNullOrEmpty()) return

        var tempString = ""
        contentTemp.forEachIndexed { index, day ->
            if (index != position) {
                if (tempString.isNotEmpty()) tempString += ", "
                tempString += day
            }
        }
    }

    /**
     * Clearing content first lets simple mode rebuild the name list from scratch in Monday to
     * Sunday order as each checked position is replayed.
     */
    private fun updateViewByListCheck() {
        content = ""
        (0 until listCheck.size).forEach { index ->
            setCheck(index, listCheck[index])
        }
    }

    /**
     * Changes only the state; callers must call updateViewByListCheck to redraw.
     */
    private fun clearAllCheck() {
        (0 until listCheck.size).forEach {
            listCheck[it] = false
        }
    }

    private fun checkAll() {
        (0 until listCheck.size).forEach {
            listCheck[it] = true
        }
    }

    /**
     * The array is replaced by the arguments, so the number of values given becomes the size the
     * loops in this class iterate over.
     */
    fun setListCheck(vararg checks: Boolean) {
        listCheck = checks.toTypedArray()
        updateViewByListCheck()
    }

    /**
     * Clears all days and then sets each day whose code appears anywhere in the text, ignoring
     * case; for example, "mo,WE" checks indices 0 and 2, and in highlight mode "T2" also checks
     * Monday.
     */
    fun setListCheckByString(days: String?) {
        clearAllCheck()
        // Null or empty input leaves every day unchecked but still redraws.
        if (days.isNullOrEmpty()) {
            updateViewByListCheck()
            return
        }

        // Matches either the displayed day codes or the normal ones
        (lstString.indices).forEach { index ->
            listCheck[index] =
                days.contains(lstString[index], true) || days.contains(
                    lstDayNormal[index],
                    true
                )
        }

        updateViewByListCheck()
    }

    /**
     * Always uses the normal two-letter codes with no spaces, even in highlight mode; for example,
     * Monday and Friday checked gives "MO,FR", and none checked gives "".
     */
    fun getStringFromLstCheck(): String {
        val result = StringBuilder()
        (0 until listCheck.size).forEach {
            if (listCheck[it]) {
                if (result.isNotEmpty()) {
                    result.append(",")
                }
                result.append("${getStringFromPosition(it)}")
            }
        }
        return result.toString()
    }

    private fun getStringFromPosition(index: Int): String {
        return when (index) {
            0 -> "MO"
            1 -> "TU"
            2 -> "WE"
            3 -> "TH"
            4 -> "FR"
            5 -> "SA"
            else -> "SU"
        }
    }

    fun setCheckAll() {
        checkAll()
        updateViewByListCheck()
    }

    /**
     * True only when no entry is false, so an empty array also counts as all checked.
     */
    fun isCheckAll(): Boolean {
        listCheck.forEach { check ->
            if (!check) {
                return false
            }
        }
        return true
    }

    /**
     * True when no entry is true; the simple mode label uses it to show the no-repeat text.
     */
    fun isUnCheckAll(): Boolean {
        listCheck.forEach { check ->
            if (check) {
                return false
            }
        }
        return true
    }

    /**
     * Returns the opposite of isUnCheckAll, stopping at the first checked day.
     */
    fun isExistDaySelect(): Boolean {
        listCheck.forEach { check ->
            if (check) {
                return true
            }
        }
        return false
    }
}
