/*
 * Backs a RecyclerView list of automation rules (triggers, conditions and actions, all held as
 * BaseRule) and turns each rule's configuration into a localized title and description line.
 * Callers fill and edit the shared list through the add, set and remove methods, and each of them
 * ends with notifyDataSetChanged so every visible row is rebound. setIsRuleConditionView picks one
 * of two row layouts and only affects view holders created after it is called. Binding branches on
 * the rule type and on substrings of the configured item name, and later matches overwrite earlier
 * descriptions. Row taps and remove-icon taps are reported to the OnItemClickListener as
 * positions; the adapter itself removes nothing in response.
 */
package com.galrelia.smarthome.ui.automation;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.automation.Action;
import com.galrelia.smarthome.service.model.automation.BaseRule;
import com.galrelia.smarthome.service.model.automation.Condition;
import com.galrelia.smarthome.service.model.automation.Configuration;
import com.galrelia.smarthome.service.model.automation.RuleItemName;
import com.galrelia.smarthome.service.model.automation.RuleType;
import com.galrelia.smarthome.service.model.automation.Trigger;
import com.galrelia.smarthome.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * getRuleList hands out the backing list itself, so a caller that changes it directly must notify
 * the adapter on its own.
 */
public class AutomationRuleAdapter extends RecyclerView.Adapter<AutomationRuleAdapter.BaseRuleViewHolder> {
    /**
     * Suffix that marks an action command as a scene run; onBindViewHolder uses it to relabel such
     * rows with the scene string.
     */
    private final static String GW_EXECUTE_SCENE = "_execute_scene";
    /**
     * Read only in onCreateViewHolder; it defaults to false, so rows use item_automation_rule
     * until setIsRuleConditionView(true) is called.
     */
    private boolean mIsRuleCondition;
    /**
     * Used to inflate rows and to resolve every string resource in the descriptions.
     */
    private Context mContext;
    private List<BaseRule> mRuleList;
    /**
     * May be null; every callback site checks it before calling.
     */
    private OnItemClickListener mOnItemClickListener;

    /**
     * Returns the live list, not a copy, so edits made through it skip notifyDataSetChanged.
     */
    public List<BaseRule> getRuleList() {
        return mRuleList;
    }

    public AutomationRuleAdapter(Context context, OnItemClickListener onItemClickListener) {
        mContext = context;
        mRuleList = new ArrayList<>();
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Call this before the RecyclerView creates its holders. All rows share one view type, so
     * holders that were already inflated are recycled with the layout they were built with.
     */
    public void setIsRuleConditionView(boolean isRuleCondition) {
        mIsRuleCondition = isRuleCondition;
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to size-1.
     */
    public BaseRule getRuleItem(int position) {
        return mRuleList.get(position);
    }

    /**
     * Removes by index (the int overload) and shifts later rules up by one; the full refresh
     * rebinds those rows so their click listeners pick up the new positions.
     */
    public void removeRuleItem(int position) {
        mRuleList.remove(position);
        notifyDataSetChanged();
    }

    public void clearAllData() {
        mRuleList.clear();
        notifyDataSetChanged();
    }

    /**
     * Duplicates are detected with BaseRule.equals. A rule that is already present is not added
     * again, but the list is still refreshed.
     */
    public void addAutomationRule(BaseRule rule) {
        if (!mRuleList.contains(rule))
            mRuleList.add(rule);

        notifyDataSetChanged();
    }

    /**
     * Inserts at position and shifts later rules; position may range from 0 to size, where size
     * appends. A duplicate is skipped silently, so the caller cannot tell whether it was inserted.
     */
    public void addAutomationRule(BaseRule rule, int position) {
        if (!mRuleList.contains(rule))
            mRuleList.add(position,rule);
        notifyDataSetChanged();

    }

    /**
     * Replaces without a duplicate check, so the same rule can end up in two slots.
     */
    public void setAutomationRule(int position, BaseRule rule) {
        mRuleList.set(position,rule);
        notifyDataSetChanged();
    }

    /**
     * Returns the index of the first equal rule before removal, or -1 when it is absent; in that
     * case the list is unchanged but still refreshed. Example: for [A, B, C], removing B returns 1
     * and leaves [A, C].
     */
    public int removeAutomationRule(BaseRule rule) {
        int position = mRuleList.indexOf(rule);
        mRuleList.remove(rule);
        notifyDataSetChanged();
        return position;
    }

    /**
     * The bulk adders append without the contains check used by addAutomationRule, so repeated
     * calls can list the same rule twice.
     */
    public void addConditionRules(List<Condition> rules) {
        mRuleList.addAll(rules);
        notifyDataSetChanged();
    }

    public void addTriggerRules(List<Trigger> rules) {
        mRuleList.addAll(rules);
        notifyDataSetChanged();
    }

    public void addActionRules(List<Action> rules) {
        mRuleList.addAll(rules);
        notifyDataSetChanged();
    }

    /**
     * Both layouts must contain rule_name, rule_desc and img_remove, because the holder looks them
     * up by those ids and binding uses all three without null checks.
     */
    @Override
    public BaseRuleViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view;
        if (mIsRuleCondition)
            view = LayoutInflater.from(mContext).inflate(R.layout.item_automation_rule_condition, viewGroup, false);
        else
            view = LayoutInflater.from(mContext).inflate(R.layout.item_automation_rule, viewGroup, false);
        return new BaseRuleViewHolder(view);
    }

    /**
     * Builds the row text in stages. It starts from a default label and bullet description, then
     * branches on the rule type (trigger state, condition state, or anything else treated as an
     * action), where either value may be overwritten. Last, it falls back to the rule's own label
     * when the computed label is empty.
     */
    @Override
    public void onBindViewHolder(BaseRuleViewHolder baseRuleViewHolder, final int position) {
        BaseRule baseRule = mRuleList.get(position);
        // Both listeners capture the bind-time position. This stays correct because every list
        // change in this adapter calls notifyDataSetChanged, which rebinds all rows.
        baseRuleViewHolder.iconRemove.setOnClickListener(v -> {
            if (mOnItemClickListener != null)
                mOnItemClickListener.onRuleRemove(position);
        });
        baseRuleViewHolder.itemView.setOnClickListener(v -> {
            if (mOnItemClickListener != null)
                mOnItemClickListener.onItemClicked(position);
        });
        Configuration configuration = baseRule.getConfiguration();
        // Listeners are attached before this return, so rows without a configuration can still be
        // clicked and removed. Their text is the rule's label and description.
        if (configuration == null) {
            baseRuleViewHolder.ruleName.setText(baseRule.getLabel());
            baseRuleViewHolder.ruleDesc.setText(baseRule.getDescription());
            return;
        }
        String itemName = baseRule.getConfiguration().getItemName();
        String label = baseRule.getLabel();
        // The default description is a bullet followed by the rule description, or a bare bullet
        // when that is empty; most branches below overwrite it.
        String desc = "";
        if (!TextUtils.isEmpty(baseRule.getDescription())){
            desc = "\u2022 "+baseRule.getDescription();
        }else {
            desc = "\u2022 ";
        }
        // Without an item name there is nothing to match on. The row shows the rule label and
        // either the formatted state (an empty string when the state is null) or the bulleted
        // description.
        if (TextUtils.isEmpty(itemName)) {
            baseRuleViewHolder.ruleName.setText(label);
            String stateValue = TextUtils.isEmpty(baseRule.getDescription()) ?
                    mContext.getString(R.string.state_value, configuration.getState() != null ? configuration.getState() : "")
                    :
                    desc;
            baseRuleViewHolder.ruleDesc.setText(stateValue);
            return;
        }
        // Items tracking the home/area status are shown under the "home status" label
        boolean mIsHomeStatusRule = itemName.contains("area_status") || itemName.contains("areastatus");
        // Trigger rows: the checks below run in sequence and each match overwrites desc, so an
        // item name matching several of them shows the last one. Example: a name containing a
        // water-leak type and "switch" ends with the switch text when a previous state is set.
        if (RuleType.RULE_TRIGGER_STATE.getType().equals(baseRule.getType())) {
            switch (itemName) {
                // The weather cases format the operator and threshold. A null operator becomes an
                // empty string, while the state is passed as is.
                case "weather_current_temperature":
                    String op = baseRule.getConfiguration().getOperator();
                    String state = baseRule.getConfiguration().getState();
                    desc = mContext.getString(R.string.des_temperature,
                            op != null ? op : "",
                            state);
                    break;
                case "weather_current_humidity":
                    op = baseRule.getConfiguration().getOperator();
                    state = baseRule.getConfiguration().getState();
                    desc = mContext.getString(R.string.des_humidity,
                            op != null ? op : "",
                            state);
                    break;
            }
            if (mIsHomeStatusRule) {
                label = mContext.getString(R.string.home_status);
            }
            // A trigger with a previous state is first shown as a from/to transition, with both
            // states looked up by string resource name through AppUtils. The device-specific
            // blocks below may replace this text.
            if (!TextUtils.isEmpty(configuration.getPreviousState())) {

                String previousState = AppUtils.getStringResourceByName(mContext,configuration.getPreviousState());
                String currentState = AppUtils.getStringResourceByName(mContext,configuration.getState());
                desc = mContext.getString(R.string.des_home_status, previousState, currentState);
            }
            // Door sensors: "OFF" in any case reads as open, and every other value, null included,
            // reads as closed, for both the previous and the current state.
            if (itemName.contains(ThingType.VinDoorSensor.getType())) {
                String previousState = configuration.getPreviousState();
                String currentState = configuration.getState();
                previousState = "OFF".equalsIgnoreCase(previousState) ?
                        mContext.getString(R.string.open)
                        :
                        mContext.getString(R.string.close);
                currentState = "OFF".equalsIgnoreCase(currentState) ?
                        mContext.getString(R.string.open)
                        :
                        mContext.getString(R.string.close);
                desc = mContext.getString(R.string.des_home_status, previousState, currentState);
            }

            // Water leak: only "ON" means a leak; anything else, null included, is shown as
            // normal.
            if (itemName.contains(ThingType.VinWaterLeak.getType()) || itemName.contains(ThingType.XiaomiWaterLeak.getType())) {
                String previousState = configuration.getPreviousState();
                String currentState = configuration.getState();
                previousState = "ON".equalsIgnoreCase(previousState) ?
                        mContext.getString(R.string.water_leak)
                        :
                        mContext.getString(R.string.sensor_normal);
                currentState = "ON".equalsIgnoreCase(currentState) ?
                        mContext.getString(R.string.water_leak)
                        :
                        mContext.getString(R.string.sensor_normal);
                desc = mContext.getString(R.string.des_home_status, previousState, currentState);
            }
            // Motion: "ON" means motion and any other value means no motion, applied to both
            // states.
            if (itemName.contains(ThingType.LumiMotionSensor.getType()) || itemName.contains(ThingType.MotionSensor.getType())) {
                String previousState = "ON".equalsIgnoreCase(configuration.getPreviousState()) ?
                        mContext.getString(R.string.sensor_has_motion)
                        :
                        mContext.getString(R.string.sensor_has_no_motion);
                String currentState = "ON".equalsIgnoreCase(configuration.getState()) ?
                        mContext.getString(R.string.sensor_has_motion)
                        :
                        mContext.getString(R.string.sensor_has_no_motion);
                desc = mContext.getString(R.string.des_home_status, previousState, currentState);
            }
            // The else-if binds only to this smoke check. So the switch/command text applies to
            // any non-smoke item whose name contains "switch" or "command", even if an earlier
            // block already set desc.
            if (itemName.contains(ThingType.SmokeSensor.getType()) || itemName.contains(ThingType.XiaomiSmoke.getType())) {
                String previousState = "ON".equalsIgnoreCase(configuration.getPreviousState()) ?
                        mContext.getString(R.string.has_fire)
                        :
                        mContext.getString(R.string.has_no_fire);
                String currentState = "ON".equalsIgnoreCase(configuration.getState()) ?
                        mContext.getString(R.string.has_fire)
                        :
                        mContext.getString(R.string.has_no_fire);
                desc = mContext.getString(R.string.des_home_status, previousState, currentState);
            } else if (itemName.contains("switch") || itemName.contains("command")) {
                String previousState = configuration.getPreviousState();
                // Switch transitions are shown only when a previous state exists; otherwise the
                // text from the earlier steps is kept.
                if (!TextUtils.isEmpty(previousState)) {

                    previousState = "ON".equalsIgnoreCase(previousState) ?
                            mContext.getString(R.string.on)
                            :
                            mContext.getString(R.string.off);
                    String currentState = "ON".equalsIgnoreCase(configuration.getState()) ?
                            mContext.getString(R.string.on)
                            :
                            mContext.getString(R.string.off);
                    desc = mContext.getString(R.string.des_home_status, previousState, currentState);
                }
            }

        } else if (RuleType.RULE_CONDITION_STATE.getType().equals(baseRule.getType())) {
            if (!TextUtils.isEmpty(itemName)) {
                switch (itemName) {
                    case "weather_current_temperature":
                        label = mContext.getString(R.string.weather_and_forecast);
                        String op = baseRule.getConfiguration().getOperator();
                        String state = baseRule.getConfiguration().getState();
                        desc = mContext.getString(R.string.des_temperature,
                                op != null ? op : "",
                                state);
                        break;
                    case "weather_current_humidity":
                        label = mContext.getString(R.string.weather_and_forecast);
                        op = baseRule.getConfiguration().getOperator();
                        state = baseRule.getConfiguration().getState();
                        desc = mContext.getString(R.string.des_humidity,
                                op != null ? op : "",
                                state);
                        break;
                    default:
                        desc = baseRule.getDescription();
                        break;
                }
                // Home status overrides both the label and the description, with the state looked
                // up by string resource name.
                if (mIsHomeStatusRule) {
                    String state = configuration.getState();
                    state = AppUtils.getStringResourceByName(mContext, state);
                    label = mContext.getString(R.string.home_status);
                    desc = mContext.getString(R.string.des_home_status_condition, state);
                }
                // The environment sensors share one four-part format: quantity name, operator,
                // threshold and unit. Example: a CO2 item with operator ">" and state "1000"
                // passes the co2_concentration text, ">", "1000" and the ppm text.
                if (itemName.contains(RuleItemName.ITEM_NAME_CONDITION_SENSOR_TVOC.getValue())) {
                    String option1 = mContext.getString(R.string.tvoc);
                    String option2 = configuration.getOperator();
                    String option3 = configuration.getState();
                    String option4 = mContext.getString(R.string.ppb);
                    desc = mContext.getString(R.string.des_enviroment_sensor, option1, option2, option3, option4);
                }
                if (itemName.contains(RuleItemName.ITEM_NAME_CONDITION_SENSOR_DUST.getValue())) {
                    String option1 = mContext.getString(R.string.dust_level);
                    String option2 = configuration.getOperator();
                    String option3 = configuration.getState();
                    String option4 = mContext.getString(R.string.micro_meter);
                    desc = mContext.getString(R.string.des_enviroment_sensor, option1, option2, option3, option4);
                }
                if (itemName.contains(RuleItemName.ITEM_NAME_CONDITION_SENSOR_LIGHT.getValue())) {
                    String option1 = mContext.getString(R.string.brightness);
                    String option2 = configuration.getOperator();
                    String option3 = configuration.getState();
                    String option4 = mContext.getString(R.string.lux);
                    desc = mContext.getString(R.string.des_enviroment_sensor, option1, option2, option3, option4);
                }
                if (itemName.contains(RuleItemName.ITEM_NAME_CONDITION_SENSOR_TEMPERATURE.getValue())) {
                    String option1 = mContext.getString(R.string.temperature);
                    String option2 = configuration.getOperator();
                    String option3 = configuration.getState();
                    String option4 = mContext.getString(R.string.celcius);
                    desc = mContext.getString(R.string.des_enviroment_sensor, option1, option2, option3, option4);
                }
                if (itemName.contains(RuleItemName.ITEM_NAME_CONDITION_SENSOR_HUMIDITY.getValue())) {
                    String option1 = mContext.getString(R.string.humidity);
                    String option2 = configuration.getOperator();
                    String option3 = configuration.getState();
                    String option4 = mContext.getString(R.string.percent);
                    desc = mContext.getString(R.string.des_enviroment_sensor, option1, option2, option3, option4);
                }
                if (itemName.contains(RuleItemName.ITEM_NAME_CONDITION_SENSOR_CO2LEVEL.getValue())) {
                    String option1 = mContext.getString(R.string.co2_concentration);
                    String option2 = configuration.getOperator();
                    String option3 = configuration.getState();
                    String option4 = mContext.getString(R.string.ppm);
                    desc = mContext.getString(R.string.des_enviroment_sensor, option1, option2, option3, option4);
                }
                // In conditions the door mapping is keyed on "ON": "ON" reads as closed and every
                // other value, null included, as open. The trigger branch instead keys on "OFF"
                // and treats null as closed.
                if (itemName.contains(ThingType.VinDoorSensor.getType())) {
                    String currentState = configuration.getState();
                    currentState = "ON".equalsIgnoreCase(currentState) ?
                            mContext.getString(R.string.close)
                            :
                            mContext.getString(R.string.open);
                    desc = mContext.getString(R.string.des_home_status_condition, currentState);
                }

                // Only the VinWaterLeak type is matched here.
                if (itemName.contains(ThingType.VinWaterLeak.getType())) {
                    String currentState = configuration.getState();
                    currentState = "ON".equalsIgnoreCase(currentState) ?
                            mContext.getString(R.string.water_leak)
                            :
                            mContext.getString(R.string.sensor_normal);
                    desc = mContext.getString(R.string.des_home_status_condition, currentState);
                }
                // As in the trigger branch, the switch/command case is skipped only for items
                // matching this motion check. It changes the text only when a state is set.
                if (itemName.contains(ThingType.LumiMotionSensor.getType()) || itemName.contains(ThingType.MotionSensor.getType())) {
                    String currentState = "ON".equalsIgnoreCase(configuration.getState()) ?
                            mContext.getString(R.string.sensor_has_motion)
                            :
                            mContext.getString(R.string.sensor_has_no_motion);
                    desc = mContext.getString(R.string.des_home_status_condition, currentState);
                } else if (itemName.contains("switch") || itemName.contains("command")) {
                    String currentState = configuration.getState();
                    if (!TextUtils.isEmpty(currentState)) {
                        currentState = "ON".equalsIgnoreCase(currentState) ?
                                mContext.getString(R.string.on)
                                :
                                mContext.getString(R.string.off);
                        desc = mContext.getString(R.string.des_home_status_condition, currentState);
                    }
                }
            } else {
                desc = baseRule.getDescription();
            }
        } else {
            // Every other rule type is treated as an action, and the configured command, not the
            // state, drives the text.
            String state = configuration.getCommand();
            // Vibration and brightness show the raw command string.
            if (itemName.contains(RuleItemName.ITEM_NAME_ACTION_VIBRATION.getValue())
                    || itemName.contains(RuleItemName.ITEM_NAME_ACTION_BRIGHTNESS.getValue())) {
                desc = configuration.getCommand();
            } else if (itemName.contains(ThingType.Curtain2Layer.getType()) || itemName.contains(ThingType.Curtain2LayerNew.getType())) {
                String curtainState;
                // Curtain command "0" means fully closed, and any other value is shown as an open
                // percentage. Example: "40" gives the uppercased open text followed by " 40%". The
                // channel-1 string is used when the item name contains "command1"; otherwise
                // channel 2 is used.
                if ("0".equals(state)) {
                    curtainState = mContext.getString(R.string.close).toUpperCase();
                } else {
                    curtainState = mContext.getString(R.string.open).toUpperCase() + " " + state + "%";
                }
                if (itemName.contains("command1")) {
                    desc = mContext.getString(R.string.action_curtain_des_channel1, curtainState);
                } else {
                    desc = mContext.getString(R.string.action_curtain_des_channel2, curtainState);

                }
            } else if (itemName.contains(ThingType.VinsmartRgbController.getType())) {
                // RGB controllers show only on or off; any command other than "OFF" reads as on.
                if ("OFF".equalsIgnoreCase(state)) {
                    desc = mContext.getString(R.string.sensor_state_value, mContext.getString(R.string.off));
                } else {
                    desc = mContext.getString(R.string.sensor_state_value, mContext.getString(R.string.on));
                }
            } else if (itemName.contains(ThingType.VinSmartDimmer.getType())) {
                // Dimmers show "OFF" as off and any other command as on with the command appended
                // as a percentage; for example, "75" gives the on text plus " 75%".
                if ("OFF".equalsIgnoreCase(state)) {
                    desc = mContext.getString(R.string.sensor_state_value, mContext.getString(R.string.off));
                } else {
                    desc = mContext.getString(R.string.sensor_state_value, mContext.getString(R.string.on) + " " + state + "%");
                }
            } else if ("ON".equalsIgnoreCase(state)) {
                desc = mContext.getString(R.string.sensor_state_value, mContext.getString(R.string.on));
            } else if ("OFF".equalsIgnoreCase(state)) {
                desc = mContext.getString(R.string.sensor_state_value, mContext.getString(R.string.off));
            } else {
                // Scene commands keep the default bullet description and only swap the label for
                // the scene string. findActionSenceAndRemove looks for that same string, but in
                // the rule's stored label, not this display label.
                if (state != null && state.endsWith(GW_EXECUTE_SCENE)) {
                    label = mContext.getString(R.string.scene);
                } else if (TextUtils.isEmpty(baseRule.getDescription())) {
                    // With no description, the command is shown after the bullet.
                    desc = "\u2022 "+state;
                } else {
                    desc = "\u2022 "+baseRule.getDescription();
                    // Notification commands show the text after "message=" up to the first ";".
                    // Example: "to=all;message=Door open;x=1" becomes "message=Door open;x=1",
                    // then "Door open;x=1", then is cut at index 9 to "Door open". A ";" at index
                    // 0 is not cut.
                    if (!TextUtils.isEmpty(configuration.getCommand()) && configuration.getCommand().contains("message=")){
                        label = mContext.getString(R.string.send_notification);
                        String command = configuration.getCommand();
                        String message = command.substring(command.indexOf("message="));
                        message = message.replace("message=", "");
                        int index = message.indexOf(";");
                        if (index > 0){
                            message = message.substring(0,index);
                        }
                        desc = mContext.getString(R.string.notify_message, message);
                    }
                }
            }
        }
        // An empty computed label falls back to the rule's own label.
        if (!TextUtils.isEmpty(label)) {
            baseRuleViewHolder.ruleName.setText(label);
        } else {
            baseRuleViewHolder.ruleName.setText(baseRule.getLabel());
        }
        baseRuleViewHolder.ruleDesc.setText(desc);
    }

    @Override
    public int getItemCount() {
        // The null check is defensive; the constructor always creates the list and no method here
        // reassigns it.
        if (mRuleList != null) {
            return mRuleList.size();
        }
        return 0;
    }

    /**
     * Reports, through onRuleRemove, the index of each rule whose stored label equals the
     * localized scene string; it removes nothing itself. indexOf returns the first equal rule, so
     * equal duplicates all report the first index. Without a listener it does nothing.
     */
    public void findActionSenceAndRemove() {
        if (mRuleList != null) {
            for (BaseRule rule : mRuleList) {
                if (rule.getLabel().equals(mContext.getString(R.string.scene))) {
                    int index = mRuleList.indexOf(rule);
                    if (mOnItemClickListener != null && index >= 0) {
                        mOnItemClickListener.onRuleRemove(index);
                    }
                }
            }
        }
    }

    /**
     * Caches the three child views, looked up once per inflated row.
     */
    public static class BaseRuleViewHolder extends RecyclerView.ViewHolder {
        private TextView ruleName;
        private TextView ruleDesc;
        private ImageView iconRemove;

        public BaseRuleViewHolder(View itemView) {
            super(itemView);
            ruleName = itemView.findViewById(R.id.rule_name);
            ruleDesc = itemView.findViewById(R.id.rule_desc);
            iconRemove = itemView.findViewById(R.id.img_remove);
        }
    }

    /**
     * Both callbacks receive the adapter position captured at bind time; onRuleRemove is also
     * invoked from findActionSenceAndRemove.
     */
    public interface OnItemClickListener {
        void onItemClicked(int position);

        void onRuleRemove(int position);
    }
}
