/*
 * Lets the user build a time condition for an automation rule: any time, one exact time, or a
 * start–end period, plus the weekdays on which it repeats. onCreate reads an optional list of
 * existing rules, and onCreateView wires the views, embeds two time-picker fragments and then
 * prefills them from that list. Picker callbacks write "H:mm" strings into mTimeExact, mTimeStart
 * and mTimeEnd, and mIsStartTimeFocus decides which end of the period the shared period picker
 * edits. On done, processDone checks the days and the period, posts a day-of-week Condition and
 * then the time Condition as Messages on the default EventBus, and closes the screen.
 */
package com.galrelia.smarthome.ui.automation;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.annimon.stream.Stream;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.base.BaseFragment;
import com.galrelia.smarthome.service.model.automation.BaseRule;
import com.galrelia.smarthome.service.model.automation.Condition;
import com.galrelia.smarthome.service.model.automation.Configuration;
import com.galrelia.smarthome.service.model.automation.RuleType;
import com.galrelia.smarthome.service.model.constant.ParamsConstant;
import com.galrelia.smarthome.ui.dialog.AcceptDialog;
import com.wdullaer.materialdatetimepicker.time.CustomTimePickerDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AddConditionTimeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Argument key under which newInstance stores the rule list and onCreate reads it back.
     */
    private static final String KEY_RULE_TIMES = "rule_times";

    private TextView mTextAnyTime;
    private TextView mTextExactTime;
    private TextView mTextPeriodTime;

    private View mAnyTimeLayout;
    private View mPreviousTimeLayout;

    private RadioButton mRadioAnyTime;
    private RadioButton mRadioSpecificTime;
    private RadioButton mRadioPeriodTime;

    private TextView mDayTextSun;
    private TextView mDayTextMon;
    private TextView mDayTextTue;
    private TextView mDayTextWed;
    private TextView mDayTextThu;
    private TextView mDayTextFri;
    private TextView mDayTextSat;

    private View mExactTimeContainer;
    private View mPeriodTimeContainer;
    private TextView mValeStartTime;
    private TextView mValueEndTime;
    private TextView mStartTimeText;
    private TextView mEndTimeText;
    private View mStartTimeLayout;
    private View mEndTimeLayout;

    /**
     * The list is stored as a Serializable argument so that it is restored if the fragment is
     * recreated. A null list still creates the key, so mRuleTimes ends up null and onCreateView
     * skips the prefill.
     */
    public static Fragment newInstance(ArrayList<BaseRule> ruleModel) {
        Fragment fragment = new AddConditionTimeFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(KEY_RULE_TIMES, ruleModel);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * tpdExact is created once and reused. tpdPeriod is replaced with a fresh instance each time
     * focus moves between start and end, because one picker shows only one time.
     */
    private CustomTimePickerDialog tpdExact;
    private CustomTimePickerDialog tpdPeriod;

    /**
     * Times are kept with an unpadded hour and a two-digit minute, e.g. "6:00", which is the
     * format the picker callbacks produce. processDone pads the hour only when it builds the
     * configuration.
     */
    private String mTimeExact;
    private String mTimeStart;
    private String mTimeEnd;
    /**
     * True while the period picker edits the start time. The start and end layout listeners flip
     * it, and the period picker callback reads it to choose which field to write.
     */
    private boolean mIsStartTimeFocus = true;
    private View mRepeatLayout;

    /**
     * Day views in Monday-first order. Both R.array.days_of_week and days_of_week_value are read
     * by the same index, so their entries must follow this order.
     */
    private View[] layoutDayOfWeeks;
    private List<BaseRule> mRuleTimes;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no argument, mRuleTimes stays null and the screen opens with its defaults.
        if (getArguments() == null || !getArguments().containsKey(KEY_RULE_TIMES)) return;
        mRuleTimes = (ArrayList<BaseRule>) getArguments().getSerializable(KEY_RULE_TIMES);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_add_condition_time, container, false);
        // Returning true consumes every touch on the root view, so it is not passed to views
        // beneath this fragment.
        contentView.setOnTouchListener((v, event) -> true);
        setMarginStatusBar(contentView, R.id.height_status_bar);
        contentView.findViewById(R.id.back).setOnClickListener(this);
        contentView.findViewById(R.id.ripple_done).setOnClickListener(this);
        contentView.findViewById(R.id.done).setOnClickListener(this);
        mExactTimeContainer = contentView.findViewById(R.id.exactTimePickerContainer);
        mPeriodTimeContainer = contentView.findViewById(R.id.periodTimeLayout);
        mRepeatLayout = contentView.findViewById(R.id.repeatDayLayout);
        View daySu = contentView.findViewById(R.id.daySu);
        View dayMo = contentView.findViewById(R.id.dayMo);
        View dayWe = contentView.findViewById(R.id.dayWe);
        View dayTu = contentView.findViewById(R.id.dayTu);
        View dayTh = contentView.findViewById(R.id.dayTh);
        View dayFr = contentView.findViewById(R.id.dayFr);
        View daySa = contentView.findViewById(R.id.daySa);

        mDayTextSun = daySu.findViewById(R.id.text_day_of_week);
        mDayTextMon = dayMo.findViewById(R.id.text_day_of_week);
        mDayTextTue = dayTu.findViewById(R.id.text_day_of_week);
        mDayTextWed = dayWe.findViewById(R.id.text_day_of_week);
        mDayTextThu = dayTh.findViewById(R.id.text_day_of_week);
        mDayTextFri = dayFr.findViewById(R.id.text_day_of_week);
        mDayTextSat = daySa.findViewById(R.id.text_day_of_week);

        // All seven days start selected. The prefill below may clear some of them when an existing
        // day-of-week rule is present.
        mDayTextSun.setSelected(true);
        mDayTextMon.setSelected(true);
        mDayTextTue.setSelected(true);
        mDayTextWed.setSelected(true);
        mDayTextThu.setSelected(true);
        mDayTextFri.setSelected(true);
        mDayTextSat.setSelected(true);

        mAnyTimeLayout = contentView.findViewById(R.id.anyTimeLayout);
        mPreviousTimeLayout = contentView.findViewById(R.id.previousTimeLayout);

        mRadioAnyTime = contentView.findViewById(R.id.radio_anytime);
        mRadioSpecificTime = contentView.findViewById(R.id.radio_specific_time);
        mRadioPeriodTime = contentView.findViewById(R.id.radio_period_time);

        mValeStartTime = contentView.findViewById(R.id.startTimeValue);
        mValueEndTime = contentView.findViewById(R.id.endTimeValue);

        mStartTimeText = contentView.findViewById(R.id.startTimeText);
        mEndTimeText = contentView.findViewById(R.id.endTimeText);

        mStartTimeLayout = contentView.findViewById(R.id.startTimeLayout);
        mEndTimeLayout = contentView.findViewById(R.id.endTimeLayout);

        mTextAnyTime = contentView.findViewById(R.id.text_any_time);
        mTextExactTime = contentView.findViewById(R.id.text_exact_time);
        mTextPeriodTime = contentView.findViewById(R.id.text_period_time);

        // Both pickers are created and embedded before the prefill. displayData calls
        // tpdExact.initialize, which needs a non-null instance.
        setupExactTimePicker();
        setupPeriodTimePicker();

        // Moves focus to the start time; the bold typeface marks the active end. It rebuilds the
        // period picker at the current start value and swaps it into the container. It returns
        // early when start already has focus, so repeated taps don't rebuild the picker.
        mStartTimeLayout.setOnClickListener(v -> {
            if (mIsStartTimeFocus) return;
            mIsStartTimeFocus = true;
            mStartTimeText.setTypeface(Typeface.DEFAULT_BOLD);
            mValeStartTime.setTypeface(Typeface.DEFAULT_BOLD);
            mEndTimeText.setTypeface(Typeface.DEFAULT);
            mValueEndTime.setTypeface(Typeface.DEFAULT);
            // setup time
            String[] arrTimeStart = mTimeStart.split(":");
            tpdPeriod = CustomTimePickerDialog.newInstance(null,
                    Integer.parseInt(arrTimeStart[0]),
                    Integer.parseInt(arrTimeStart[1]), false);
            setupPeriodTimePicker();
        });

        // Mirror of the start handler: it moves focus to the end time and rebuilds the period
        // picker at mTimeEnd.
        mEndTimeLayout.setOnClickListener(v -> {
            if (!mIsStartTimeFocus) return;
            mIsStartTimeFocus = false;
            mStartTimeText.setTypeface(Typeface.DEFAULT);
            mValeStartTime.setTypeface(Typeface.DEFAULT);
            mEndTimeText.setTypeface(Typeface.DEFAULT_BOLD);
            mValueEndTime.setTypeface(Typeface.DEFAULT_BOLD);
            // setup time
            String[] arrTimeEnd = mTimeEnd.split(":");
            tpdPeriod = CustomTimePickerDialog.newInstance(null,
                    Integer.parseInt(arrTimeEnd[0]),
                    Integer.parseInt(arrTimeEnd[1]), false);
            setupPeriodTimePicker();
        });

        // Defaults that match the initial 6:00 of both pickers. The prefill below may overwrite
        // them.
        mTimeExact = "6:00";
        mTimeStart = "6:00";
        mTimeEnd = "12:00";
        mValeStartTime.setText(mTimeStart);
        mValueEndTime.setText(mTimeEnd);

        // Tapping the row checks the radio and calls chooseAnyTime directly. The radio listener
        // fires only on a change, so when the radio is already checked only the direct call runs.
        mAnyTimeLayout.setOnClickListener(v -> {
            mRadioAnyTime.setChecked(true);
            chooseAnyTime();
        });

        // The three radio listeners uncheck the other two by hand, so that only one time mode
        // stays checked.
        mRadioAnyTime.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                chooseAnyTime();
            }
        });

        // Exact mode shows the exact picker and the repeat days and hides the period container.
        mRadioSpecificTime.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                mRadioAnyTime.setChecked(false);
                mRadioPeriodTime.setChecked(false);
                mTextExactTime.setTypeface(Typeface.DEFAULT_BOLD);
                mTextAnyTime.setTypeface(Typeface.DEFAULT);
                mTextPeriodTime.setTypeface(Typeface.DEFAULT);
                mExactTimeContainer.setVisibility(View.VISIBLE);
                mPeriodTimeContainer.setVisibility(View.GONE);
                mRepeatLayout.setVisibility(View.VISIBLE);
            }
        });

        mPreviousTimeLayout.setOnClickListener(v -> {
            mRadioPeriodTime.setChecked(true);
            choosePreviousTime();
        });

        mRadioPeriodTime.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                choosePreviousTime();
            }
        });

        // Monday-first order is shared with processDone and the prefill. The label array must have
        // no more entries than these seven views.
        layoutDayOfWeeks = new View[]{dayMo, dayTu, dayWe, dayTh, dayFr, daySa, daySu};
        // fill and display data
        String[] arrDay = getResources().getStringArray(R.array.days_of_week);
        for (int i = 0; i < arrDay.length; i++) {
            displayDayOfWeek(layoutDayOfWeeks[i], arrDay[i]);
        }

        // Prefill happens only for a non-empty list. The day selection is restored only when a
        // day-of-week rule is present; otherwise all days stay selected.
        if (mRuleTimes != null && !mRuleTimes.isEmpty()) {
            // fill and display data
            displayData();

            // find condition days of week
            List<BaseRule> ruleDaysOfWeek = Stream.of(mRuleTimes)
                    .filter(it -> RuleType.RULE_CONDITION_DAY_OF_WEEK.getType().equals(it.getType()))
                    .toList();

            if (!ruleDaysOfWeek.isEmpty()) {
                // Only the first day-of-week rule is used. Position i stays selected only if its
                // value from days_of_week_value is in days; e.g. a list holding just the first two
                // values keeps Monday and Tuesday selected and clears the rest.
                List<String> days = ruleDaysOfWeek.get(0).getConfiguration().getDays();
                // fill and display data
                String[] arrDayValue = getResources().getStringArray(R.array.days_of_week_value);
                for (int i = 0; i < arrDayValue.length; i++) {
                    if (days.contains(arrDayValue[i])) {
                        displayDayOfWeekSelected(layoutDayOfWeeks[i], true);
                    } else {
                        displayDayOfWeekSelected(layoutDayOfWeeks[i], false);
                    }
                }
            }
        }

        // Each day label toggles its own selected state. processDone reads these states back as
        // the repeat days.
        mDayTextSun.setOnClickListener(v -> mDayTextSun.setSelected(!mDayTextSun.isSelected()));
        mDayTextMon.setOnClickListener(v -> mDayTextMon.setSelected(!mDayTextMon.isSelected()));
        mDayTextTue.setOnClickListener(v -> mDayTextTue.setSelected(!mDayTextTue.isSelected()));
        mDayTextWed.setOnClickListener(v -> mDayTextWed.setSelected(!mDayTextWed.isSelected()));
        mDayTextThu.setOnClickListener(v -> mDayTextThu.setSelected(!mDayTextThu.isSelected()));
        mDayTextFri.setOnClickListener(v -> mDayTextFri.setSelected(!mDayTextFri.isSelected()));
        mDayTextSat.setOnClickListener(v -> mDayTextSat.setSelected(!mDayTextSat.isSelected()));
        return contentView;
    }

    @Override
    protected boolean getDarkMode() {
        return false;
    }

    /**
     * Hides both pickers and the repeat row. The day selection is kept, and processDone still
     * requires at least one selected day in any-time mode.
     */
    private void chooseAnyTime() {
        mRadioSpecificTime.setChecked(false);
        mRadioPeriodTime.setChecked(false);
        mTextAnyTime.setTypeface(Typeface.DEFAULT_BOLD);
        mTextExactTime.setTypeface(Typeface.DEFAULT);
        mTextPeriodTime.setTypeface(Typeface.DEFAULT);
        mExactTimeContainer.setVisibility(View.GONE);
        mPeriodTimeContainer.setVisibility(View.GONE);
        mRepeatLayout.setVisibility(View.GONE);
    }

    /**
     * Selects the period mode: it shows the period container and the repeat row and hides the
     * exact picker.
     */
    private void choosePreviousTime() {
        mRadioAnyTime.setChecked(false);
        mRadioSpecificTime.setChecked(false);
        mPeriodTimeContainer.setVisibility(View.VISIBLE);
        mExactTimeContainer.setVisibility(View.GONE);
        mTextPeriodTime.setTypeface(Typeface.DEFAULT_BOLD);
        mTextExactTime.setTypeface(Typeface.DEFAULT);
        mTextAnyTime.setTypeface(Typeface.DEFAULT);
        mRepeatLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Creates the exact picker at 6:00 on first use. It re-attaches the listener and replaces the
     * container content through the activity's fragment manager. displayData calls it again after
     * initialize so that the container shows the restored time.
     */
    private void setupExactTimePicker() {
        if (tpdExact == null) {
            tpdExact = CustomTimePickerDialog.newInstance(null, 6, 0, false);
        }
        setOnTimeExactListener();
        tpdExact.setVersion(CustomTimePickerDialog.Version.VERSION_2);
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.exactTimePickerContainer, tpdExact)
                .commit();
    }

    /**
     * Stores only the field, with no label update, and zero-pads the minute; e.g. 7 h 5 min
     * becomes "7:05".
     */
    private void setOnTimeExactListener() {
        tpdExact.setOnTimeSetListener((view, hourOfDay, minute, second) -> {
            String minuteAfter = String.format("%02d", minute);
            mTimeExact = hourOfDay + ":" + minuteAfter;
        });
    }

    /**
     * Same steps as the exact picker. When a focus switch has replaced tpdPeriod, the new instance
     * gets the listener here and takes the old one's place in the container.
     */
    private void setupPeriodTimePicker() {
        if (tpdPeriod == null) {
            tpdPeriod = CustomTimePickerDialog.newInstance(null, 6, 0, false);
        }
        setOnTimePeriodListener();
        tpdPeriod.setVersion(CustomTimePickerDialog.Version.VERSION_2);
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.periodTimePickerContainer, tpdPeriod)
                .commit();
    }

    private void setOnTimePeriodListener() {
        // The target field depends on the focus at the moment of the callback; e.g. with end
        // focused, picking 18:30 sets mTimeEnd and the end label to "18:30".
        tpdPeriod.setOnTimeSetListener((view, hourOfDay, minute, second) -> {
            String minuteAfter = String.format("%02d", minute);
            String times = hourOfDay + ":" + minuteAfter;
            if (mIsStartTimeFocus) {
                mTimeStart = times;
                mValeStartTime.setText(mTimeStart);
            } else {
                mTimeEnd = times;
                mValueEndTime.setText(mTimeEnd);
            }
        });
    }

    /**
     * Uses the first trigger-time or condition-time rule. A non-empty time means exact mode;
     * otherwise the rule's start and end times describe a period.
     */
    private void displayData() {
        List<BaseRule> ruleTimes = Stream.of(mRuleTimes).filter(it -> RuleType.RULE_TRIGGER_TIME.getType().equals(it.getType())
                || RuleType.RULE_CONDITION_TIME.getType().equals(it.getType())).toList();

        if (ruleTimes.isEmpty()) return;

        BaseRule ruleTime = ruleTimes.get(0);
        String time = ruleTime.getConfiguration().getTime();
        // The repeat row is hidden first and then shown again in both branches below.
        mRepeatLayout.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(time)) {
            // Checking the radio runs its listener, which switches the visible containers before
            // the picker is updated.
            mRadioSpecificTime.setChecked(true);
            mTimeExact = time;
            String[] arrTMp = mTimeExact.split(":");
            int hour = Integer.parseInt(arrTMp[0]);
            int min = Integer.parseInt(arrTMp[1]);
            // initialize resets the existing picker to the stored time, and setupExactTimePicker
            // then re-attaches it; e.g. "07:30" gives hour 7 and minute 30, since parseInt accepts
            // the leading zero.
            tpdExact.initialize(null, hour, min, 0, false);
            setupExactTimePicker();
            mRepeatLayout.setVisibility(View.VISIBLE);
        } else {
            mRepeatLayout.setVisibility(View.VISIBLE);
            String startTime = ruleTime.getConfiguration().getStartTime();
            String endTime = ruleTime.getConfiguration().getEndTime();


            // With no start time the label shows 0:00. The period picker is rebuilt only when a
            // start time is given.
            if (TextUtils.isEmpty(startTime)) {
                mTimeStart = "0:00";
                mValeStartTime.setText(mTimeStart);
            } else {
                mTimeStart = startTime;
                mValeStartTime.setText(mTimeStart);
                // setup time
                String[] arrTimeStart = mTimeStart.split(":");
                tpdPeriod = CustomTimePickerDialog.newInstance(null,
                        Integer.parseInt(arrTimeStart[0]),
                        Integer.parseInt(arrTimeStart[1]), false);
                setupPeriodTimePicker();
            }

            // A missing end time turns the rule into exact mode at the start time, and the exact
            // picker is moved to that time.
            if (TextUtils.isEmpty(endTime)) {
                mRadioSpecificTime.setChecked(true);
                mTimeExact = mTimeStart;
                String[] arrTimeExact = mTimeExact.split(":");
                tpdExact.initialize(null, Integer.parseInt(arrTimeExact[0]), Integer.parseInt(arrTimeExact[1]), 0, false);
                setupExactTimePicker();
            } else {
                // With both ends present, the period radio is checked, and its listener shows the
                // period container. The end picker is built later, when focus moves to the end
                // time.
                mTimeEnd = endTime;
                mRadioPeriodTime.setChecked(true);
                mValueEndTime.setText(mTimeEnd);
            }
        }
    }

    /**
     * Sets the label text of one day view.
     */
    private void displayDayOfWeek(View view, String day) {
        TextView textDay = view.findViewById(R.id.text_day_of_week);
        textDay.setText(day);
    }

    private void displayDayOfWeekSelected(View view, boolean selected) {
        TextView textDay = view.findViewById(R.id.text_day_of_week);
        textDay.setSelected(selected);
    }

    /**
     * Gathers the selected days and the chosen mode into two Conditions and posts them. Validation
     * failures show a dialog and return before anything is posted.
     */
    private void processDone() {
        Condition condition = new Condition();
        condition.setLabel(getString(R.string.time));
        List<String> daysOnWeek = new ArrayList<>();
        String[] arrDayOfWeekValue = getResources().getStringArray(R.array.days_of_week_value);
        // Index i pairs the Monday-first view with the value at the same position in
        // days_of_week_value.
        for (int i = 0; i < layoutDayOfWeeks.length; i++) {
            TextView mDayTextView = layoutDayOfWeeks[i].findViewById(R.id.text_day_of_week);
            if (mDayTextView.isSelected()) {
                // 1. user set repeat day
                daysOnWeek.add(arrDayOfWeekValue[i]);
            }
        }
        // With no day selected, a warning is shown, nothing is posted and the screen stays open.
        if (daysOnWeek.isEmpty()) {
            showWarningSetupRepeatTime();
            return;
        }
        // set time
        Configuration configuration = new Configuration();
        // Exactly one of three modes applies: a period yields a condition-time type with start and
        // end, an exact time yields a trigger-time type with one time, and any time sets no type
        // and leaves the configuration empty.
        if (mRadioPeriodTime.isChecked()) {
            // 2. user set type period time -> condition_time
            condition.setType(RuleType.RULE_CONDITION_TIME.getType());
            // 3. check time period
            String[] arrTimeStartAfter = mTimeStart.split(":");
            // Only the hour is padded, and minutes are kept as stored; e.g. "6:00" becomes
            // "06:00".
            String startTimePeriod = String.format("%02d", Integer.parseInt(arrTimeStartAfter[0])) + ":" + arrTimeStartAfter[1];
            String[] arrTimeEndAfter = mTimeEnd.split(":");
            String endTimePeriod = String.format("%02d", Integer.parseInt(arrTimeEndAfter[0])) + ":" + arrTimeEndAfter[1];
            // The padded strings are compared, so a period that starts and ends at the same time
            // is rejected with a warning.
            if (startTimePeriod.equals(endTimePeriod)) {
                // show dialog warning
                showWarningPeriodTime();
                return;
            }
            configuration.setStartTime(startTimePeriod);
            configuration.setEndTime(endTimePeriod);
            // The description uses the unpadded stored times, e.g. "6:00" rather than "06:00".
            condition.setDescription(getString(R.string.condition_time_from_to, mTimeStart, mTimeEnd));
        } else if (mRadioSpecificTime.isChecked()) {
            // 4. user set type exact time -> trigger_time
            condition.setType(RuleType.RULE_TRIGGER_TIME.getType());
            // 5. get exact time
            String[] arrTimeExactAfter = mTimeExact.split(":");
            // Same padding as for the period; e.g. "7:05" becomes "07:05".
            String exactTIme = String.format("%02d", Integer.parseInt(arrTimeExactAfter[0])) + ":" + arrTimeExactAfter[1];
            configuration.setTime(exactTIme);
            condition.setDescription(getString(R.string.condition_time_at, mTimeExact));
        } else {
            // 6. user set type any-time
            condition.setDescription(getString(R.string.condition_any_time));
        }

        // 7. create day of week condition
        Condition conditionDayOfWeek = new Condition();
        // Label and description are fixed English strings here, not resources.
        conditionDayOfWeek.setLabel("Days of the week");
        conditionDayOfWeek.setDescription("The days of the week when the rule should be actives");
        conditionDayOfWeek.setType(RuleType.RULE_CONDITION_DAY_OF_WEEK.getType());
        Configuration configDOW = new Configuration();
        configDOW.setDays(daysOnWeek);
        conditionDayOfWeek.setConfiguration(configDOW);

        // Posted first, with the same what code as the time message; only the type set on each
        // Condition tells them apart.
        Message msgOfWeek = new Message();
        msgOfWeek.what = ParamsConstant.RULE_CONDITION_TIME_ADDED;
        msgOfWeek.obj = conditionDayOfWeek;
        EventBus.getDefault().post(msgOfWeek);

        // set configuration
        condition.setConfiguration(configuration);
        // The time condition is posted second. Its configuration is attached only now, after all
        // the branches above have filled it.
        Message message = new Message();
        message.what = ParamsConstant.RULE_CONDITION_TIME_ADDED;
        message.obj = condition;
        EventBus.getDefault().post(message);
        // close screen
        backFragment(1);
    }

    /**
     * setCancelable(false) stops a back press or outside tap from dismissing the warning.
     */
    private void showWarningSetupRepeatTime() {
        AcceptDialog acceptDialog = AcceptDialog.newInstance(getString(R.string.notification),
                getString(R.string.auto_repeat_day), getString(R.string.close));
        acceptDialog.setCancelable(false);
        acceptDialog.show(getFragmentManager(), "SetRepeatTime");
    }

    private void showWarningPeriodTime() {
        AcceptDialog dialogWarning = AcceptDialog.newInstance(getString(R.string.notification),
                getString(R.string.auto_period_time_warning), getString(R.string.close));
        dialogWarning.setCancelable(false);
        dialogWarning.show(getFragmentManager(),"SetPeriodTime");
    }

    @Override
    public void onClick(View v) {
        // Both done and ripple_done lead to processDone; back leaves without posting anything.
        switch (v.getId()) {
            case R.id.back:
                backFragment(1);
                break;
            case R.id.done:
            case R.id.ripple_done:
                processDone();
                break;
        }
    }
}
