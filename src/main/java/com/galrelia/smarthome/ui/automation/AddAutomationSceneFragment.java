/*
 * Builds or edits one automation rule made of triggers, conditions and actions, and sends it to
 * the automation scene API to create, update or delete it. The arguments bring the existing rule
 * names and, when editing, the stored RuleModel. When the home's device list first arrives,
 * InitDataTask finds the area status device and the coordinator item names off the main thread,
 * then displayData splits the stored rule into three adapters plus separate time fields. Editor
 * fragments opened from rows and buttons report back as EventBus Message events, which
 * onMessageEvent merges into mTriggers, mConditions and mActions while keeping the adapters in
 * step. Saving runs validateSaveAutomation, then processDataAutomation numbers the ids and fills
 * the RuleModel, and showResult posts an add or update message before popping the screen.
 */
package com.galrelia.smarthome.ui.automation;

import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.common.collect.Iterables;
import com.google.gson.Gson;
import com.kyleduo.switchbutton.SwitchButton;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.base.BaseFragment;
import com.galrelia.smarthome.base.DeviceCreateBaseFragment;
import com.galrelia.smarthome.service.api.ApiCallListener;
import com.galrelia.smarthome.service.api.ApiResponseListener;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.device.AreaStatusService;
import com.galrelia.smarthome.service.device.PersistenceService;
import com.galrelia.smarthome.service.event.automation.MsgAddRule;
import com.galrelia.smarthome.service.event.automation.MsgDeleteRule;
import com.galrelia.smarthome.service.event.automation.MsgUpdateRule;
import com.galrelia.smarthome.service.model.BaseResponse;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.area.ImageIcon;
import com.galrelia.smarthome.service.model.automation.Action;
import com.galrelia.smarthome.service.model.automation.BaseRule;
import com.galrelia.smarthome.service.model.automation.Condition;
import com.galrelia.smarthome.service.model.automation.Configuration;
import com.galrelia.smarthome.service.model.automation.RuleModel;
import com.galrelia.smarthome.service.model.automation.RuleType;
import com.galrelia.smarthome.service.model.automation.Trigger;
import com.galrelia.smarthome.service.model.constant.ParamsConstant;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.device.ItemChannelLink;
import com.galrelia.smarthome.service.model.mode.Command;
import com.galrelia.smarthome.service.model.mode.CommandValues;
import com.galrelia.smarthome.service.vm.ImageIconViewModel;
import com.galrelia.smarthome.service.vm.ModeAreaViewModel;
import com.galrelia.smarthome.service.vm.device.DeviceViewModel;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.ui.device.curtain.CurtainOneLayerCreateFragment;
import com.galrelia.smarthome.ui.device.curtain.CurtainTwoLayerCreateFragment;
import com.galrelia.smarthome.ui.device.ir.airconditioner.IrAirCreateFragment;
import com.galrelia.smarthome.ui.device.ir.television.IrTvCreateFragment;
import com.galrelia.smarthome.ui.device.lamp.DimmerCreateFragment;
import com.galrelia.smarthome.ui.device.lamp.LampCreateFragment;
import com.galrelia.smarthome.ui.device.template.VirtualCreateFragment;
import com.galrelia.smarthome.ui.dialog.AcceptDialog;
import com.galrelia.smarthome.ui.dialog.ChooseDialog;
import com.galrelia.smarthome.ui.dialog.SaveAsNameDialog;
import com.galrelia.smarthome.ui.mode.ModeChooseFragment;
import com.galrelia.smarthome.ui.mode.sound.SoundPlugCreateFragment;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.AppUtils;
import com.galrelia.smarthome.utils.FragmentUtils;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.galrelia.smarthome.utils.StringUtils;
import com.galrelia.smarthome.utils.VerifyUtils;
import com.galrelia.smarthome.utils.searching.DeviceEntitySearchUtil;
import com.galrelia.smarthome.utils.view.SearchEditText;
import com.galrelia.smarthome.utils.view.checkbox.daysofweek.DaysOfWeekCheckBoxView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

/**
 * Each of mTriggers, mConditions and mActions is the list that gets saved, and the matching
 * AutomationRuleAdapter is what is shown, so most edit paths change both. The exact time trigger
 * (mTriggerTime) sits in mTriggers but is not given to the trigger adapter. The auto time pair
 * (mAutoConditionTime, mAutoConditionWeek) is held in its own fields while editing.
 */
public class AddAutomationSceneFragment extends BaseFragment implements View.OnClickListener {
    /**
     * These names go to ApiCallListener with each call and come back in refreshTokenCompleted. A
     * matching name sends the same request again after a token refresh.
     */
    private static final String API_NAME_CREATE_AUTOMATION_SCENE = "CreateAutomationScene";
    private static final String API_NAME_DELETE_AUTOMATION_SCENE = "DeleteAutomationScene";
    private static final String API_NAME_UPDATE_AUTOMATION_SCENE = "UpdateAutomationScene";
    /**
     * Keys read in onCreate. The names list and the rule travel in the fragment arguments, so they
     * are there again if the fragment is recreated.
     */
    private static final String KEY_BUNDLE_AUTO_NAMES = "key_auto_names";
    private static final String KEY_BUNDLE_AUTO_RULE = "key_auto_rule";
    private SwitchButton mSwitchAndOr;
    private RecyclerView mListTrigger, mListCondition, mListAction;
    private View mAddTriggerButton, mAddConditionButton, mAddActionButton, mAddActionLayout;
    private TextView mAddMoreEvents, mAddMoreConditions, mAddMoreActions;
    private SearchEditText mEdtModeName;
    private String mAccessToken;
    private Button mButtonSave, mButtonSaveAs;
    /**
     * Conditions that will be saved. The time and weekday entries are moved out of this list into
     * the fields below while the rule is edited.
     */
    private List<Condition> mConditions = new ArrayList<>();
    /**
     * mConditionTime is the time condition behind the time row, and mConditionDayOfWeek is its
     * weekday part. mAutoConditionTime and mAutoConditionWeek are the pair shown in the auto time
     * row, and a save appends them only when both are set.
     */
    private Condition mConditionTime, mConditionDayOfWeek, mAutoConditionTime, mAutoConditionWeek;
    /**
     * Exact time trigger. It is kept in mTriggers so it is saved and counts as a trigger, but
     * displayData and saveTriggers do not hand it to mTriggerAdapter.
     */
    private Trigger mTriggerTime;
    private List<Trigger> mTriggers = new ArrayList<>();
    private List<Action> mActions = new ArrayList<>();
    private AutomationRuleAdapter mTriggerAdapter, mConditionAdapter, mActionAdapter;

    private TextView mTxtTimeValue, mAutoWeekText;
    private AppCompatImageButton iBack;

    /**
     * Null when creating. When editing it is the rule from the arguments until a successful
     * create, update or delete replaces it with the server's copy.
     */
    private RuleModel mRuleModel;
    private View mAutoTimeLayout;
    private TextView mAutoTimeText;
    private DeviceViewModel mDeviceViewModel;
    private String mHomeToken;
    private List<DeviceEntity> mDeviceEntities = new ArrayList<>();
    /**
     * mPersistenceGw supplies the notify and run-scene item names through
     * getPersistenceItemChannelLink. mDeviceAreaStatus is passed to the home status editors.
     */
    private DeviceEntity mPersistenceGw, mDeviceAreaStatus;
    private TextView tTitle;
    private SimpleDraweeView mImgUrl;
    /**
     * Empty until an icon is picked or the edited rule's image id is loaded. When creating, an
     * empty value makes validateSaveAutomation open the icon chooser instead of saving.
     */
    private String mImageId = "";
    /**
     * Copied from the arguments in onCreate. Update and delete therefore still address the stored
     * rule after mRuleModel has been swapped for a new or returned model.
     */
    private String mRuleToken, mRuleUid;
    /**
     * Set only in initBinData when a rule was passed in. Until the device list arrives it stays
     * false, even for an edit.
     */
    private boolean isEditMode;
    private String mAvatarRes = "";
    private ModeAreaViewModel mModeAreaViewModel;
    private ModeChooseFragment mModeChooseFragment;
    /**
     * The first coordinator, set only when both its vibration and its LED intensity item names
     * were found. Actions with either name open the coordinator settings editor.
     */
    private DeviceEntity mConfigDevice;
    private String mItemNameVibration;
    private String mItemNameBrightness;
    private String mItemNameNotify;
    private String mItemNameRunScene;
    /**
     * Set after the first InitDataTask result has been shown. Later device list emissions still
     * refresh mDeviceEntities but no longer rebuild the screen.
     */
    private boolean mIsDisplayData;
    private DaysOfWeekCheckBoxView dayRepeat;
    private TextView mTxtAction, mTxtTimeRepeat;
    private ImageIconViewModel mImageIconViewModel;
    /**
     * Existing rule names. When creating, validateSaveAutomation lowercases the typed name before
     * looking it up here.
     */
    private List<String> mModeNameMap;

    /**
     * modeNames is copied into an ArrayList because a Bundle holds string lists only as ArrayList,
     * so it must not be null. A null ruleModel opens the screen for a new rule, and a non-null one
     * opens it for editing.
     */
    public static AddAutomationSceneFragment newInstance(List<String> modeNames, RuleModel ruleModel) {
        AddAutomationSceneFragment fragment = new AddAutomationSceneFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(KEY_BUNDLE_AUTO_NAMES, new ArrayList<>(modeNames));
        args.putSerializable(KEY_BUNDLE_AUTO_RULE, ruleModel);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The arguments are read before the view exists. The id and uid are kept apart from the model
     * because the model can be replaced later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            mModeNameMap = arguments.getStringArrayList(KEY_BUNDLE_AUTO_NAMES);
            mRuleModel = (RuleModel) arguments.getSerializable(KEY_BUNDLE_AUTO_RULE);
            if (mRuleModel != null) {
                mRuleToken = mRuleModel.getId();
                mRuleUid = mRuleModel.getUid();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_automation_scene, container, false);
        // The root consumes every touch, so nothing reaches the screen underneath; editors are
        // added over the same content container.
        view.setOnTouchListener((v, event) -> true);
        // Returning false lets the scroll view keep scrolling after the keyboard has been hidden.
        view.findViewById(R.id.scroll_root).setOnTouchListener((v, event) -> {
            AppUtils.hideSoftKeyboard(requireActivity());
            return false;
        });

        // May be null, in which case setupData returns at once and no devices are loaded.
        mHomeToken = AppTokenManager.getInstance().getHomeToken(getContext());
        mDeviceViewModel = new ViewModelProvider(this).get(DeviceViewModel.class);
        setMarginStatusBar(view, R.id.height_status_bar);
        iBack = (AppCompatImageButton) view.findViewById(R.id.iBack);
        tTitle = (TextView) view.findViewById(R.id.tTitle);

        View createNewMode = view.findViewById(R.id.iCreateNewMode);
        createNewMode.setOnClickListener(this);

        mButtonSave = view.findViewById(R.id.btn_save);
        mButtonSaveAs = view.findViewById(R.id.btn_save_as);
        mButtonSave.setOnClickListener(this);
        mButtonSaveAs.setOnClickListener(this);

        // All three views open the same time editor in onClick.
        view.findViewById(R.id.choose_time_layout).setOnClickListener(this);
        view.findViewById(R.id.choose_time_image).setOnClickListener(this);
        view.findViewById(R.id.layout_time_value).setOnClickListener(this);

        view.findViewById(R.id.iDeleteCondition).setOnClickListener(this);

        mTxtAction = view.findViewById(R.id.txt_action);

        mTxtTimeValue = view.findViewById(R.id.text_time);
        mTxtTimeRepeat = view.findViewById(R.id.text_repeat);
        mAutoTimeLayout = view.findViewById(R.id.auto_time_layout);
        mAutoTimeLayout.setOnClickListener(this);

        mAutoTimeText = view.findViewById(R.id.auto_time_text);
        mAutoWeekText = view.findViewById(R.id.auto_week_text);
        mSwitchAndOr = view.findViewById(R.id.condition_and_or_swich);
        mAddConditionButton = view.findViewById(R.id.btn_add_condition);
        mAddConditionButton.setOnClickListener(this);
        view.findViewById(R.id.add_condition_layout).setOnClickListener(this);

        mAddTriggerButton = view.findViewById(R.id.btn_add_trigger);
        mAddTriggerButton.setOnClickListener(this);
        view.findViewById(R.id.when_trigger_layout).setOnClickListener(this);

        mAddActionButton = view.findViewById(R.id.btn_add_action);

        mAddMoreEvents = view.findViewById(R.id.addMoreEvents);
        mAddMoreConditions = view.findViewById(R.id.addMoreConditions);
        mAddMoreActions = view.findViewById(R.id.addMoreActions);
        mAddMoreEvents.setOnClickListener(this);
        mAddMoreConditions.setOnClickListener(this);
        mAddMoreActions.setOnClickListener(this);

        mAddActionButton.setOnClickListener(this);
        mAddActionLayout = view.findViewById(R.id.add_action_layout);
        mAddActionLayout.setOnClickListener(this);
        // Actions can be added only once there is a trigger or a time trigger. The load and save
        // paths switch these three views back on.
        mAddActionLayout.setEnabled(false);
        mAddActionButton.setEnabled(false);
        mAddMoreActions.setEnabled(false);

        mImgUrl = view.findViewById(R.id.iImageUrl);
        mImgUrl.setOnClickListener(this);
        mEdtModeName = view.findViewById(R.id.edtModeName);
        mEdtModeName.setMaxLength(getResources().getInteger(R.integer.area_max_length));
        mEdtModeName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only when editing, a name that differs from the stored one enables both save
                // buttons. Typing the original name back does not disable them again.
                if (mRuleModel != null) {
                    String text = mEdtModeName.getText().toString().trim();
                    if (!mRuleModel.getName().equals(text)) {
                        mButtonSave.setEnabled(true);
                        mButtonSaveAs.setEnabled(true);
                    }
                }
            }
        });
        mEdtModeName.requestFocus();

        // The right drawable of the name field clears its text.
        mEdtModeName.onRightDrawableClicked(editText -> {
            editText.getText().clear();
            return null;
        });

        mListCondition = view.findViewById(R.id.list_condition);
        mListTrigger = view.findViewById(R.id.list_trigger);
        mListAction = view.findViewById(R.id.list_action);

        mConditionAdapter = new AutomationRuleAdapter(getContext(), new AutomationRuleAdapter.OnItemClickListener() {
            @Override
            public void onRuleRemove(int position) {
                Condition tmpCondition = (Condition) mConditionAdapter.getRuleItem(position);
                if (!TextUtils.isEmpty(tmpCondition.getConfiguration().getItemName())) {
                    mConditions = Stream.of(mConditions).filter(item -> {
                        return !getString(R.string.temperature).equals(item.getConfiguration().getItemName()) || !getString(R.string.humidity).equals(item.getConfiguration().getItemName());
                    }).toList();
                }
                // The condition is removed from the list by equality and from the adapter by
                // position, so both must hold it.
                mConditions.remove(tmpCondition);
                mConditionAdapter.removeRuleItem(position);

                // When editing, Save is enabled once the list no longer equals the stored
                // conditions. It is not disabled again when they match.
                if (isEditMode) {
                    if (!mConditions.equals(mRuleModel.getConditions())) {
                        mButtonSave.setEnabled(true);
                        mButtonSaveAs.setEnabled(true);
                    }
                }
            }

            @Override
            public void onItemClicked(int position) {
                AddAutomationSceneFragment.this.onConditionClicked(position);
            }
        });

        mTriggerAdapter = new AutomationRuleAdapter(getContext(), new AutomationRuleAdapter.OnItemClickListener() {
            @Override
            public void onRuleRemove(int position) {
                Trigger removeTrigger = (Trigger) mTriggerAdapter.getRuleItem(position);
                mTriggerAdapter.removeRuleItem(position);
                mTriggers.remove(removeTrigger);
                // Action adding is switched off only when no trigger row and no time trigger
                // remain.
                if (mTriggers.isEmpty() && mTriggerTime == null) {
                    mAddActionLayout.setEnabled(false);
                    mAddActionButton.setEnabled(false);
                    mAddMoreActions.setEnabled(false);
                }
                if (isEditMode) {
                    if (!mTriggers.equals(mRuleModel.getTriggers())) {
                        mButtonSave.setEnabled(true);
                        mButtonSaveAs.setEnabled(true);
                    }
                }

            }

            @Override
            public void onItemClicked(int position) {
                AddAutomationSceneFragment.this.onTriggerClicked(position);
            }
        });

        mActionAdapter = new AutomationRuleAdapter(getContext(), new AutomationRuleAdapter.OnItemClickListener() {
            @Override
            public void onRuleRemove(int position) {
                if (mActions != null && mActions.size() > 0) {
                    // position indexes both mActions and the adapter, so the two must keep the
                    // same order. A negative position is ignored.
                    if (position < 0) {
                        return;
                    }
                    Action removeItem = (Action) mActionAdapter.getRuleItem(position);
                    mActions.remove(position);
                    mActionAdapter.removeRuleItem(position);

                    String itemName = removeItem.getConfiguration().getItemName();
                    // Two-layer curtain actions come as a pair that shares one label. Removing one
                    // also removes the first remaining action with that label whose item name
                    // contains the two-layer type, from both the list and the adapter.
                    if (!TextUtils.isEmpty(itemName) && (itemName.contains(ThingType.Curtain2Layer.getType()) || itemName.contains(ThingType.Curtain2LayerNew.getType()))) {
                        List<Action> removeList = Stream.of(mActions).filter(action -> action.getLabel().equals(removeItem.getLabel()) && action.getConfiguration().getItemName().contains(ThingType.Curtain2Layer.getType())).toList();
                        if (removeList != null && !removeList.isEmpty()) {
                            mActions.remove(removeList.get(0));
                            mActionAdapter.removeAutomationRule(removeList.get(0));
                        }
                    }
                    if (isEditMode) {
                        if (!mActions.equals(mRuleModel.getActions())) {
                            mButtonSave.setEnabled(true);
                            mButtonSaveAs.setEnabled(true);
                        }
                    }
                }
            }

            @Override
            public void onItemClicked(int position) {
                AddAutomationSceneFragment.this.onActionClicked(position);
            }
        });

        // Each list gets its own vertical layout manager, because a manager can be attached to
        // only one RecyclerView.
        LinearLayoutManager triggerLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        LinearLayoutManager conditionLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        LinearLayoutManager actionLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mListCondition.setLayoutManager(conditionLayoutManager);
        mListTrigger.setLayoutManager(triggerLayoutManager);
        mListAction.setLayoutManager(actionLayoutManager);
        mListCondition.setAdapter(mConditionAdapter);
        mListTrigger.setAdapter(mTriggerAdapter);
        mListAction.setAdapter(mActionAdapter);
        // Nested scrolling is turned off so the page scrolls as a whole instead of each list
        // scrolling on its own.
        mListCondition.setNestedScrollingEnabled(false);
        mListTrigger.setNestedScrollingEnabled(false);
        mListAction.setNestedScrollingEnabled(false);

        // One icon chooser serves both modes. When creating, picking or skipping an icon is what
        // continues a save: processDataAutomation is called with an empty name, so the text field
        // supplies it. When editing, a pick only updates the avatar and enables saving, and a skip
        // does nothing.
        mModeChooseFragment = ModeChooseFragment.newInstance(true);
        mModeChooseFragment.setModeChooseSelection(new ModeChooseFragment.ModeChooseSelection() {
            @Override
            public void onModeSelected(ImageIcon imageIcon) {
                if (isEditMode) {
                    updateAvatar(imageIcon);
                    mButtonSave.setEnabled(true);
                    mButtonSaveAs.setEnabled(true);
                } else {
                    mImageId = imageIcon.getId();
                    mAvatarRes = imageIcon.getIcon2D();
                    processDataAutomation("", false);
                }
            }

            @Override
            public void onImageSkip() {
                if (!isEditMode) {
                    processDataAutomation("", false);
                }
            }
        });

        initProgressDialog();

        dayRepeat = view.findViewById(R.id.checkbox_repeat);

        return view;
    }

    /**
     * setupData needs the finished view because InitDataTask later passes it to initBinData.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupData(view);
    }

    /**
     * The header uses views found in onCreateView, so it is set up once the activity exists.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initHeader();
    }

    /**
     * Starts two independent loads. The home device list builds the screen on its first non-empty
     * emission. The persistence device's item channel link gives the notify and run-scene item
     * names used to route and rewrite actions.
     */
    private void setupData(View view) {
        if (mHomeToken == null) {
            return;
        }
        mDeviceViewModel.getDeviceHome(mHomeToken).observe(getViewLifecycleOwner(), (List<DeviceEntity> deviceHomes) -> {
            if ((deviceHomes != null) && !deviceHomes.isEmpty()) {
                mDeviceEntities = deviceHomes;
                // After the first build, emissions only refresh the device list that lookups use.
                if (mIsDisplayData) {
                    return;
                }
                if (mDeviceEntities != null) {
                    showProcessDialog();
                    // The task starts 300 ms later through a handler on the main thread, behind
                    // the progress dialog that onPostExecute dismisses.
                    Handler handler = new Handler();
                    handler.postDelayed(() -> {
                        new InitDataTask(mDeviceEntities, view).execute();
                    }, 300);

                }
            }
        });

        // A cached persistence device is used directly. Otherwise the first one observed for this
        // home is stored in mPersistenceGw and cached in the service.
        DeviceEntity persistenceDevice = PersistenceService.INSTANCE.getPersistenceDevice();
        mPersistenceGw = persistenceDevice;
        if (persistenceDevice == null) {
            String homeToken = AppTokenManager.getInstance().getHomeToken(getContext());
            mDeviceViewModel.getDeviceByDeviceTypeToken(ThingType.Persistence.getType(), homeToken)
                    .observe(getViewLifecycleOwner(), (DeviceEntity deviceEntity) -> {
                        // The null check keeps the first device found, so later emissions neither
                        // replace it nor repeat the lookup.
                        if (mPersistenceGw == null && deviceEntity != null) {
                            mPersistenceGw = deviceEntity;
                            getPersistenceItemChannelLink(deviceEntity);
                            PersistenceService.INSTANCE.setPersistenceDevice(mPersistenceGw);
                        }
                    });
        } else {
            getPersistenceItemChannelLink(persistenceDevice);
        }
    }

    /**
     * Works on fragment fields from the background thread: it writes mDeviceAreaStatus, the
     * vibration and brightness item names and mConfigDevice. A null result means nothing should be
     * shown.
     */
    private class InitDataTask extends AsyncTask<Void, Void, Boolean> {
        List<DeviceEntity> lstDevice;
        View rootView;

        public InitDataTask(List<DeviceEntity> deviceEntities, View view) {
            this.lstDevice = deviceEntities;
            this.rootView = view;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Returning null makes onPostExecute return before building the screen.
            if (isCancelled() || mIsDisplayData) {
                return null;
            }

            // The first AreaStatus device with an item channel link wins. If there is none, the
            // service's cached area status is used.
            List<DeviceEntity> areaStatus = Stream.of(mDeviceEntities).filter(device -> ThingType.AreaStatus.getType().equals(device.getDeviceTypeToken()) && device.getItemChannelLinkClass() != null).toList();
            if (areaStatus != null && !areaStatus.isEmpty()) {
                mDeviceAreaStatus = areaStatus.get(0);
            }

            if (mDeviceAreaStatus == null) {
                mDeviceAreaStatus = AreaStatusService.INSTANCE.getAreaStatus();
            }

            // Coordinator and CoordinatorEmber devices both count, and only the first one found is
            // read.
            List<DeviceEntity> deviceCoordinators = Stream.of(lstDevice).filter(device -> {
                return ThingType.Coordinator.getType().equals(device.getDeviceTypeToken()) || (ThingType.CoordinatorEmber.getType().equals(device.getDeviceTypeToken()));
            }).toList();

            if (isCancelled()) {
                return null;
            }

            if (deviceCoordinators != null && deviceCoordinators.size() > 0) {
                DeviceEntity coordinatorGw = deviceCoordinators.get(0);

                ItemChannelLink itemChannelLink = coordinatorGw.getItemChannelLinkClass();
                if (itemChannelLink != null && itemChannelLink.getVibrationIntensity() != null && itemChannelLink.getVibrationIntensity().size() > 0) {
                    mItemNameVibration = itemChannelLink.getVibrationIntensity().get(0);
                }

                if (itemChannelLink != null && itemChannelLink.getLedIntensity() != null && itemChannelLink.getLedIntensity().size() > 0) {
                    mItemNameBrightness = itemChannelLink.getLedIntensity().get(0);
                }

                // Both names are needed before the coordinator becomes mConfigDevice, so a
                // coordinator with only one of them gets no settings editor.
                if (!TextUtils.isEmpty(mItemNameVibration) && !TextUtils.isEmpty(mItemNameBrightness)) {
                    mConfigDevice = coordinatorGw;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean == null) {
                return;
            }

            // The flag is checked on the main thread, so when several tasks finish, only the first
            // one builds the screen. Each of them still dismisses the dialog.
            if (!mIsDisplayData) {
                initBinData(rootView);
                mIsDisplayData = true;
            }


            dismissProcessDialog();
        }
    }

    /**
     * Runs once, on the first task result. A passed-in rule turns on edit mode, fills the lists,
     * disables Save until something changes and shows Save As.
     */
    private void initBinData(View view) {

        if (mRuleModel != null) {
            isEditMode = true;
            view.findViewById(R.id.iCreateNewMode).setVisibility(View.VISIBLE);

            displayData();

            mButtonSave.setEnabled(false);
            mButtonSaveAs.setVisibility(View.VISIBLE);
        }

        // The operator switch changes the buttons only when editing. When creating, its checked
        // state is simply read at save time.
        mSwitchAndOr.setOnClickListener(view1 -> {
            AppUtils.hideSoftKeyboard(requireActivity());

            if (mRuleModel == null) return;
            // Checked means AND, matching displayData and processDataAutomation.
            String newCondition = mSwitchAndOr.isChecked() ? "AND" : "OR";
            // Back on the stored operator, Save is disabled unless a list still differs from the
            // stored rule. Save As keeps its current state.
            if (newCondition.equals(mRuleModel.getConditionOperator())) {
                mButtonSave.setEnabled(false);

                if (!mTriggers.equals(mRuleModel.getTriggers()) || !mConditions.equals(mRuleModel.getConditions()) || !mActions.equals(mRuleModel.getActions())) {
                    mButtonSave.setEnabled(true);
                    mButtonSaveAs.setEnabled(true);
                }
            } else {
                mButtonSave.setEnabled(true);
                mButtonSaveAs.setEnabled(true);
            }
        });
    }

    /**
     * The title depends only on whether a rule was passed in, so it is right even before the
     * device list loads.
     */
    private void initHeader() {
        iBack.setOnClickListener(this);
        iBack.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
        if (mRuleModel != null) {
            tTitle.setText(getString(R.string.edit_automation));
        } else {
            tTitle.setText(getString(R.string.add_automation));
        }
    }

    /**
     * A confirmed name goes to validateSaveAutomation with isSaveAs true. That makes
     * processDataAutomation build a new rule instead of overwriting the edited one.
     */
    private void showSaveAsNameDialog() {
        SaveAsNameDialog saveAsNameDialog = SaveAsNameDialog.Companion.newInstance(2);
        saveAsNameDialog.setOnConfirmListener(new SaveAsNameDialog.OnConfirmListener() {
            @Override
            public void onConfirmed(String name) {
                validateSaveAutomation(name, true);
            }

            @Override
            public void onCancel() {

            }
        });
        saveAsNameDialog.show(requireFragmentManager(), "SaveAs");
    }

    /**
     * Takes the first entry of each list. A missing link or an empty list leaves the earlier
     * value, and notify or scene actions then fall through to the device routing in
     * onActionClicked.
     */
    private void getPersistenceItemChannelLink(DeviceEntity deviceEntity) {
        //set item name notify
        if ((deviceEntity.getItemChannelLinkClass() != null) && (deviceEntity.getItemChannelLinkClass().getNotify() != null) && deviceEntity.getItemChannelLinkClass().getNotify().size() > 0) {
            mItemNameNotify = deviceEntity.getItemChannelLinkClass().getNotify().get(0);
        }
        //set item name scene
        if ((deviceEntity.getItemChannelLinkClass() != null) && (deviceEntity.getItemChannelLinkClass().getExecuteScene() != null && deviceEntity.getItemChannelLinkClass().getExecuteScene().size() > 0)) {
            mItemNameRunScene = deviceEntity.getItemChannelLinkClass().getExecuteScene().get(0);
        }
    }

    /**
     * Opens the editor for an action row, chosen from its item name in this order: notify, run
     * scene, coordinator settings, two-layer curtain, one-layer curtain, smart speaker sound, then
     * a device found by label. Each editor is added over the content container and reports back
     * through onMessageEvent.
     */
    private void onActionClicked(int pos) {
        // A click that comes sooner than TIME_CLICK after the last recorded click is ignored.
        // onClick and the trigger and condition handlers use the same debounce.
        long currentTime = SystemClock.elapsedRealtime();
        long lastClickTime = getLastClickTime();
        if ((currentTime - lastClickTime) < TIME_CLICK) return;
        setLastClickTime(SystemClock.elapsedRealtime());

        Action action = (Action) mActionAdapter.getRuleItem(pos);
        if (action == null) {
            return;
        }

        Configuration configuration = action.getConfiguration();
        if (configuration == null) {
            return;
        }

        String itemName = configuration.getItemName();
        if (TextUtils.isEmpty(itemName)) return;

        if (itemName.equals(mItemNameNotify)) {
            FragmentUtils.INSTANCE.addFragment(getFragmentManager(), ActionSendNotificationFragment.newInstance(action, true), com.mukesh.R.id.content, true);
        } else if (itemName.equals(mItemNameRunScene)) {
            FragmentUtils.INSTANCE.addFragment(getFragmentManager(), ChooseSceneFragment.Companion.newInstance(action, true), com.mukesh.R.id.content, true);
        } else {
            // Vibration and brightness actions are edited together, so both are collected and
            // passed to the coordinator editor.
            if (mConfigDevice != null && (itemName.equals(mItemNameVibration) || itemName.equals(mItemNameBrightness))) {
                List<Action> coordinatorActions = Stream.of(mActions).filter(item -> mItemNameVibration.equals(item.getConfiguration().getItemName()) || mItemNameBrightness.equals(item.getConfiguration().getItemName())).toList();
                FragmentUtils.INSTANCE.addFragment(getFragmentManager(), CoordinatorSettingCreateFragment.Companion.newInstance(mConfigDevice, new ArrayList<>(coordinatorActions), true), com.mukesh.R.id.content, true);
            }
            // The device is found by either of its two command channel item names. Every action on
            // either channel is then passed, so both layers are edited at once.
            if (itemName.contains(ThingType.Curtain2Layer.getType()) || itemName.contains(ThingType.Curtain2LayerNew.getType())) {

                Optional<DeviceEntity> optDevice = Stream.of(mDeviceEntities).filter(device -> {
                    return (ThingType.Curtain2Layer.getType().equals(device.getDeviceTypeToken()) || ThingType.Curtain2LayerNew.getType().equals(device.getDeviceTypeToken()))
                            && device.getItemChannelLinkClass() != null
                            && ((device.getItemChannelLinkClass().getCommand1() != null && !device.getItemChannelLinkClass().getCommand1().isEmpty()
                            && itemName.equals(device.getItemChannelLinkClass().getCommand1().get(0)))
                            || (device.getItemChannelLinkClass().getCommand2() != null && !device.getItemChannelLinkClass().getCommand2().isEmpty()
                            && itemName.equals(device.getItemChannelLinkClass().getCommand2().get(0))));
                }).findSingle();

                if (optDevice != null && !optDevice.isEmpty()) {
                    String itemName1 = optDevice.get().getItemChannelLinkClass().getCommand1().get(0);
                    String itemName2 = optDevice.get().getItemChannelLinkClass().getCommand2().get(0);
                    List<Action> coordinatorActions = Stream.of(mActions).filter(item -> {
                        return (item.getConfiguration().getItemName().contains(ThingType.Curtain2Layer.getType()) || item.getConfiguration().getItemName().contains(ThingType.Curtain2LayerNew.getType()))
                                && (item.getConfiguration().getItemName().equals(itemName1) || item.getConfiguration().getItemName().equals(itemName2));
                    }).toList();
                    FragmentUtils.INSTANCE.addFragment(getFragmentManager(), CurtainTwoLayerCreateFragment.Companion.newInstance(optDevice.get(), true, new ArrayList<>(coordinatorActions)), com.mukesh.R.id.content, true);
                    return;
                }
            }
            // A one-layer curtain is found by its first command channel item name. Its editor gets
            // an initial command built from the device, plus the action itself.
            if (itemName.contains("CommandChannel1")) {
                Optional<DeviceEntity> optDevice = Stream.of(mDeviceEntities).filter(device -> {
                    return ThingType.Curtain1.getType().equals(device.getDeviceTypeToken()) && device.getItemChannelLinkClass() != null
                            && itemName.equals(device.getItemChannelLinkClass().getCommand1().get(0));
                }).findSingle();

                if (optDevice != null && !optDevice.isEmpty()) {
                    Command initCommand = DeviceUtils.INSTANCE.createInitCommand(optDevice.get());
                    FragmentUtils.INSTANCE.addFragment(getFragmentManager(), CurtainOneLayerCreateFragment.Companion.newInstance(optDevice.get(), initCommand, true, action, true), com.mukesh.R.id.content, true);
                    return;
                }
            }
            DeviceEntity coordinatorGw = null;
            //smart speaker
            List<DeviceEntity> deviceCoordinators = Stream.of(mDeviceEntities).filter(device -> {
                return ThingType.Coordinator.getType().equals(device.getDeviceTypeToken()) || ThingType.CoordinatorEmber.getType().equals(device.getDeviceTypeToken());
            }).toList();

            // These empty defaults cannot match, because itemName was checked to be non-empty
            // above.
            String voice = "";
            String music = "";
            if (deviceCoordinators != null && !deviceCoordinators.isEmpty()) {
                coordinatorGw = deviceCoordinators.get(0);

                if (coordinatorGw.getItemChannelLinkClass() != null && coordinatorGw.getItemChannelLinkClass().getVoice() != null && !coordinatorGw.getItemChannelLinkClass().getVoice().isEmpty()) {
                    voice = coordinatorGw.getItemChannelLinkClass().getVoice().get(0);
                }

                if (coordinatorGw.getItemChannelLinkClass() != null && coordinatorGw.getItemChannelLinkClass().getMusic() != null && !coordinatorGw.getItemChannelLinkClass().getMusic().isEmpty()) {
                    music = coordinatorGw.getItemChannelLinkClass().getMusic().get(0);
                }
            }
            // This branch is reached only when a coordinator supplied a matching name, so
            // coordinatorGw is set. The voice and music actions are edited together in the sound
            // editor.
            if (itemName.equals(voice) || itemName.equals(music)) {
                String voiceItem = voice;
                String musicItem = music;
                List<Action> soundActions = Stream.of(mActions).filter(item -> item.getConfiguration().getItemName().equals(musicItem) || item.getConfiguration().getItemName().equals(voiceItem)).toList();
                FragmentUtils.INSTANCE.addFragment(getFragmentManager(), SoundPlugCreateFragment.Companion.newInstance(new ArrayList<>(soundActions), coordinatorGw), com.mukesh.R.id.content, true);
                return;
            }
            // Remaining actions are matched to a device whose name equals the action label. The
            // first match is used, and an empty device type ends the routing.
            List<DeviceEntity> deviceActions = Stream.of(mDeviceEntities).filter(device -> action.getLabel().equals(device.getDeviceName())).toList();
            if (deviceActions != null && !deviceActions.isEmpty()) {
                DeviceEntity deviceEntity = deviceActions.get(0);
                String deviceType = deviceEntity.getDeviceTypeToken();
                if (TextUtils.isEmpty(deviceType)) {
                    return;
                }
                Command createInitCommand = DeviceUtils.INSTANCE.createInitCommand(deviceEntity);

                // Virtual devices open the generic editor with the initial command, and routing
                // stops there.
                if (ThingType.VirtualDevice.getType().equals(deviceType)) {
                    FragmentUtils.INSTANCE.addFragment(getFragmentManager(), VirtualCreateFragment.Companion.newInstance(deviceEntity, createInitCommand, true, action, true), com.mukesh.R.id.content, true);
                    return;
                }
                // Plug, valve and generic types are recognised from the item name, not the device
                // type. This branch has no return, so the checks below still run for the same
                // device.
                if (itemName.contains(ThingType.SmartPlug.getType()) || itemName.contains(ThingType.XiaomiPlug.getType()) || itemName.contains(ThingType.VsmartPlug.getType()) || itemName.contains(ThingType.ValveWaterGeekLink.getType())
                        || itemName.contains(ThingType.XiaomiGeneric1.getType()) || itemName.contains(ThingType.XiaomiGeneric2.getType()) || itemName.contains(ThingType.XiaomiGeneric3.getType()) || itemName.contains(ThingType.XiaomiGeneric4.getType())) {
                    FragmentUtils.INSTANCE.addFragment(getFragmentManager(), VirtualCreateFragment.Companion.newInstance(deviceEntity, createInitCommand, true, action, true), com.mukesh.R.id.content, true);
                }
                // These types get a command built from the action's stored command, so the editor
                // opens on the saved value.
                if (ThingType.CurtainSwitch2.getType().equals(deviceType) || ThingType.VinsmartSiren.getType().equals(deviceType)) {
                    Command command = new Command();
                    command.setCommandValues(new CommandValues("", action.getConfiguration().getCommand(), ""));
                    FragmentUtils.INSTANCE.addFragment(getFragmentManager(), VirtualCreateFragment.Companion.newInstance(deviceEntity, command, true, action, true), com.mukesh.R.id.content, true);
                } else {
                    if (ThingType.VinSmartDimmer.getType().equals(deviceType)) {
                        Command command = new Command();
                        command.setCommandValues(new CommandValues("", action.getConfiguration().getCommand(), ""));
                        FragmentUtils.INSTANCE.addFragment(getFragmentManager(), DimmerCreateFragment.Companion.newInstance(deviceEntity, command, true, action, true), com.mukesh.R.id.content, true);
                    } else if (ThingType.VinsmartRgbController.getType().equals(deviceType) || ThingType.LightPhilipsZigbee.getType().equals(deviceType) || ThingType.LightPhilips.getType().equals(deviceType)) {
                        Command command = new Command();
                        String commandConvert = "OFF";
                        if (!commandConvert.equals(action.getConfiguration().getCommand())) {
                            commandConvert = "ON";
                        }
                        command.setCommandValues(new CommandValues("", commandConvert, ""));
                        FragmentUtils.INSTANCE.addFragment(getFragmentManager(), LampCreateFragment.Companion.newInstance(deviceEntity, command, action, true), com.mukesh.R.id.content, true);
                    } else if (ThingType.IrDevice.getType().equals(deviceType)) {
                        DeviceCreateBaseFragment fragment = null;
                        switch (deviceEntity.getConfigurationGatewayClass().getIr_type()) {
                            case "AC":
                            case "Air Conditioner":
                                createInitCommand.setCommandValues(new CommandValues("", action.getConfiguration().getCommand(), ""));
                                fragment = IrAirCreateFragment.Companion.newInstance(deviceEntity, createInitCommand, true, action, true);
                                break;
                            case "TV":
                                fragment = IrTvCreateFragment.Companion.newInstance(deviceEntity, createInitCommand, true, action, true);
                                break;
                        }
                        if (fragment != null) {
                            FragmentUtils.INSTANCE.addFragment(getFragmentManager(), fragment, com.mukesh.R.id.content, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only state triggers open an editor; triggers of any other type are ignored here.
     */
    private void onTriggerClicked(int pos) {
        long currentTime = SystemClock.elapsedRealtime();
        long lastClickTime = getLastClickTime();
        if ((currentTime - lastClickTime) < TIME_CLICK) return;
        setLastClickTime(SystemClock.elapsedRealtime());

        Trigger trigger = (Trigger) mTriggerAdapter.getRuleItem(pos);
        if (trigger == null) {
            return;
        }
        if (RuleType.RULE_TRIGGER_STATE.getType().equals(trigger.getType())) {
            if (trigger.getConfiguration() != null && TextUtils.isEmpty(trigger.getConfiguration().getItemName())) {
                return;
            }

            String itemName = trigger.getConfiguration().getItemName();
            // All weather triggers are passed together, so the weather editor can replace them as
            // one group.
            if (!TextUtils.isEmpty(itemName) && itemName.contains("weather")) {
                List<Trigger> listCurrentTrigger = Stream.of(mTriggers).filter(item -> item.getConfiguration() != null && item.getConfiguration().getItemName() != null && item.getConfiguration().getItemName().contains("weather")).toList();
                ConditionWeatherFragment fragment = ConditionWeatherFragment.Companion.newInstance(new ArrayList<>(listCurrentTrigger), true, true);
                FragmentUtils.INSTANCE.addFragment(getFragmentManager(), fragment, com.mukesh.R.id.content, true);

            } else if (!TextUtils.isEmpty(itemName) && (itemName.contains("area_status") || itemName.contains("areastatus"))) {
                TriggerHomeStatusFragment triggerHomeStatusFragment = TriggerHomeStatusFragment.Companion.newInstance(trigger, mDeviceAreaStatus, null, true);
                FragmentUtils.INSTANCE.addFragment(getFragmentManager(), triggerHomeStatusFragment, com.mukesh.R.id.content, true);

            } else {
                if (mDeviceEntities.isEmpty()) {
                    return;
                }
                String triggerName = trigger.getLabel();
                // Other state triggers are matched to a device by label, by the item name up to
                // its first underscore, or by the whole item name. For example, "abc123_switch"
                // gives "abc123", so a device whose token contains "abc123" matches. The first
                // match is used.
                String name = itemName.contains("_") ? itemName.substring(0, itemName.indexOf("_")) : itemName;
                List<DeviceEntity> deviceTrigger = Stream.of(mDeviceEntities).filter(device -> {
                    return (device != null && triggerName.equals(device.getDeviceName()))
                            || (device.getDeviceToken()).contains(name) || itemName.equals(device.getDeviceToken());
                }).toList();
                if (deviceTrigger != null && !deviceTrigger.isEmpty()) {
                    DeviceEntity deviceEntity = deviceTrigger.get(0);

                    BaseFragment fragment;
                    // Any type containing the sensor type, or one of the listed types, opens the
                    // sensor editor. Every other device opens the device editor.
                    if ((!TextUtils.isEmpty(deviceEntity.getDeviceTypeToken()) && deviceEntity.getDeviceTypeToken().contains(ThingType.Sensor.getType()))
                            || deviceEntity.getDeviceTypeToken().equals(ThingType.XiaomiLock.getType())
                            || deviceEntity.getDeviceTypeToken().equals(ThingType.VinWaterLeak.getType())
                            || deviceEntity.getDeviceTypeToken().equals(ThingType.MotionSensor.getType())
                            || deviceEntity.getDeviceTypeToken().equals(ThingType.SmokeSensor.getType())
                            || deviceEntity.getDeviceTypeToken().equals(ThingType.XiaomiSmoke.getType())
                            || deviceEntity.getDeviceTypeToken().equals(ThingType.XiaomiWaterLeak.getType())
                            || deviceEntity.getDeviceTypeToken().equals(ThingType.LumiMotionSensor.getType())
                    ) {
                        fragment = TriggerSensorFragment.Companion.newInstance(deviceEntity, trigger, null, true);
                    } else {
                        fragment = TriggerDeviceFragment.Companion.newInstance(deviceEntity, trigger, null, true);
                    }
                    FragmentUtils.INSTANCE.addFragment(getFragmentManager(), fragment, com.mukesh.R.id.content, true);
                }
            }
        }

    }

    /**
     * Routes a condition row to its editor: home status first, then current weather, then state
     * conditions matched to a device. Other types are ignored.
     */
    private void onConditionClicked(int pos) {
        long currentTime = SystemClock.elapsedRealtime();
        long lastClickTime = getLastClickTime();
        if ((currentTime - lastClickTime) < TIME_CLICK) return;
        setLastClickTime(SystemClock.elapsedRealtime());

        Condition condition = (Condition) mConditionAdapter.getRuleItem(pos);
        if (condition == null) {
            return;
        }
        String triggerName = condition.getLabel();
        Configuration configuration = condition.getConfiguration();
        if (configuration == null) {
            return;
        }
        String itemName = configuration.getItemName();

        if (TextUtils.isEmpty(itemName)) return;

        if (itemName.contains("area_status") || itemName.contains("areastatus")) {
            ConditionHomeStatusFragment homeStatusFragment = ConditionHomeStatusFragment.Companion.newInstance(mDeviceAreaStatus, condition, true);
            FragmentUtils.INSTANCE.addFragment(getFragmentManager(), homeStatusFragment, com.mukesh.R.id.content, true);

        } else if (itemName.contains("weather_current")) {
            // Weather conditions are grouped by label, so every row with the clicked row's label
            // is edited together.
            List<Condition> weatherName = Stream.of(mConditions).filter(item -> triggerName.equals(item.getLabel())).toList();
            ConditionWeatherFragment conditionWeatherFragment = ConditionWeatherFragment.Companion.newInstance(new ArrayList<>(weatherName), false, true);
            FragmentUtils.INSTANCE.addFragment(getFragmentManager(), conditionWeatherFragment, com.mukesh.R.id.content, true);

        } else if (RuleType.RULE_CONDITION_STATE.getType().equals(condition.getType())) {
            if (mDeviceEntities.isEmpty()) {
                return;
            }
            // The first pass matches a device whose name equals the label or whose token equals
            // the item name.
            List<DeviceEntity> deviceFilter = Stream.of(mDeviceEntities).filter(device -> {
                return (device != null && triggerName.equals(device.getDeviceName()))
                        || itemName.equals(device.getDeviceToken());
            }).toList();

            // With no match, the part of the item name before the first underscore is searched for
            // inside device tokens; for example, "abc123_temp" gives "abc123". Requiring indexOf
            // to be above zero skips names that start with an underscore.
            if (deviceFilter == null || deviceFilter.isEmpty()) {
                if (itemName.indexOf("_") > 0) {
                    String name = itemName.substring(0, itemName.indexOf("_"));
                    deviceFilter = Stream.of(mDeviceEntities).filter(device -> {
                        return device != null && device.getDeviceToken() != null && device.getDeviceToken().contains(name);
                    }).toList();
                }
            }

            if (deviceFilter != null && !deviceFilter.isEmpty()) {
                DeviceEntity deviceEntity = deviceFilter.get(0);
                FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager == null || deviceEntity == null) {
                    return;
                }
                String deviceTypeToken = deviceEntity.getDeviceTypeToken();
                // Environment sensors edit every condition sharing the clicked label at once.
                // Door, motion, smoke, leak and lock types open the sensor editor, and all others
                // open the generic device editor.
                if (deviceTypeToken.contains(ThingType.SensorEnvironment.getType())) {
                    List<Condition> deviceEnvironmentSensor = Stream.of(mConditions).filter(item -> {
                        return triggerName.equals(item.getLabel());
                    }).toList();
                    FragmentUtils.INSTANCE.addFragment(fragmentManager, ConditionEnvironmentSensorFragment.Companion.newInstance(deviceEntity, new ArrayList<>(deviceEnvironmentSensor), true), com.mukesh.R.id.content, true);

                } else if (deviceTypeToken.contains(ThingType.VinDoorSensor.getType()) || deviceTypeToken.contains(ThingType.LumiMotionSensor.getType())
                        || deviceTypeToken.contains(ThingType.MotionSensor.getType())
                        || deviceTypeToken.contains(ThingType.SmokeSensor.getType())
                        || deviceTypeToken.contains(ThingType.VinWaterLeak.getType())
                        || deviceTypeToken.contains(ThingType.XiaomiLock.getType())) {
                    FragmentUtils.INSTANCE.addFragment(fragmentManager, ConditionSensorFragment.Companion.newInstance(deviceEntity, condition, null, true), com.mukesh.R.id.content, true);

                } else {
                    FragmentUtils.INSTANCE.addFragment(fragmentManager, ConditionDeviceFragment.Companion.newInstance(deviceEntity, condition, null, true), com.mukesh.R.id.content, true);
                }
            }
        }
    }

    /**
     * Fills the screen from mRuleModel when editing. It clears the three lists and adapters, sets
     * the name, icon and operator, then loads conditions, triggers and actions. Entries whose item
     * name is not found in the device list are dropped, labels are refreshed from current device
     * names, and time entries move to their own fields.
     */
    private void displayData() {
        mTriggers.clear();
        mTriggerAdapter.clearAllData();

        mConditions.clear();
        mConditionAdapter.clearAllData();

        mActions.clear();
        mActionAdapter.clearAllData();

        mButtonSave.setText(R.string.save);

        // The action text becomes the delete entry, which is shown only when editing.
        mTxtAction.setVisibility(View.VISIBLE);
        mTxtAction.setOnClickListener(v -> {
            showDialogConfirmDeleteAutomation();
        });

        // Only "OR" leaves the switch off; any other operator, or none at all, shows AND.
        String conditions = "OR";
        if (conditions.equals(mRuleModel.getConditionOperator())) {
            mSwitchAndOr.setChecked(false);
        } else {
            mSwitchAndOr.setChecked(true);
        }

        mEdtModeName.setText(mRuleModel.getName());

        mImageId = mRuleModel.getImageId();

        // updateIcon needs this view model, so it is created before the icon is loaded.
        mImageIconViewModel = new ViewModelProvider(this).get(ImageIconViewModel.class);
        updateIcon();

        if (mRuleModel.getConditions() != null) {
            mConditions.addAll(mRuleModel.getConditions());
        }

        // Conditions with an item name are taken out and put back only if that name occurs as a
        // substring of the device list serialized to JSON, so rows for removed devices are
        // dropped. Kept conditions are appended after those without an item name, which changes
        // their order.
        if (mConditions != null && !mConditions.isEmpty()) {
            List<Condition> removeCondition = Stream.of(mConditions).filter(item -> {
                return item.getConfiguration() != null && !TextUtils.isEmpty(item.getConfiguration().getItemName());
            }).toList();
            if ((removeCondition != null) && !removeCondition.isEmpty()) {
                if ((mDeviceEntities != null) && !mDeviceEntities.isEmpty()) {
                    mConditions.removeAll(removeCondition);

                    String jsonInfo = new Gson().toJson(mDeviceEntities);

                    List<Condition> conditionsCheckDeleteDevice = new ArrayList<>();
                    for (Condition condition : removeCondition) {
                        if (condition.getConfiguration() != null
                                && !TextUtils.isEmpty(condition.getConfiguration().getItemName())
                                && jsonInfo.contains(condition.getConfiguration().getItemName())) {

                            String itemName = condition.getConfiguration().getItemName();
                            // When a device's gateway configuration item name equals the
                            // condition's item name, that device's name becomes the label.
                            DeviceEntity optDeviceEntity = Iterables.tryFind(mDeviceEntities, device -> {
                                return device != null && device.getConfigurationGatewayClass() != null
                                        && itemName.equals(device.getConfigurationGatewayClass().getItem_name());
                            }).orNull();

                            if (optDeviceEntity != null) {
                                condition.setLabel(optDeviceEntity.getDeviceName());
                            }

                            conditionsCheckDeleteDevice.add(condition);
                        }
                    }
                    if (!conditionsCheckDeleteDevice.isEmpty()) {
                        mConditions.addAll(conditionsCheckDeleteDevice);
                    }
                } else {
                    // With an empty device list, every condition that has an item name is dropped.
                    mConditions.removeAll(removeCondition);
                }
            }

            // Time and weekday conditions leave mConditions here and live in their fields. The
            // time row and the auto time row start from the same objects.
            Iterator<Condition> iterator = mConditions.iterator();
            while (iterator.hasNext()) {
                Condition condition = iterator.next();
                if (RuleType.RULE_CONDITION_TIME.getType().equals(condition.getType())) {
                    mConditionTime = condition;
                    mAutoConditionTime = condition;
                    iterator.remove();
                } else if (RuleType.RULE_CONDITION_DAY_OF_WEEK.getType().equals(condition.getType())) {
                    mConditionDayOfWeek = condition;
                    mAutoConditionWeek = condition;
                    displayConditionTimeRepeatDay(mConditionDayOfWeek);
                    iterator.remove();
                }
            }

            if (mConditionTime != null) {
                displayTimeValue(mConditionTime);
            }

            // The auto time row appears only when the rule has both a time condition and a weekday
            // condition.
            if (mAutoConditionTime != null && mAutoConditionWeek != null) {
                saveTimeConditions();
            }

            // Environment sensor conditions are taken out and re-added asynchronously once the
            // environment sensor devices load, with one observer per condition. With a single
            // sensor, its name becomes the label. With several, the label comes from the sensor
            // whose token, minus its gateway id, occurs in the item name.
            List<Condition> conditionSensEnvironment = Stream.of(mConditions).filter(item -> item.getConfiguration() != null
                    && !TextUtils.isEmpty(item.getConfiguration().getItemName())
                    && item.getConfiguration().getItemName().contains(ThingType.SensorEnvironment.getType())).toList();
            if (!conditionSensEnvironment.isEmpty()) {
                mConditions.removeAll(conditionSensEnvironment);
                for (Condition condition : conditionSensEnvironment) {
                    if (mHomeToken == null) {
                        continue;
                    }
                    mDeviceViewModel.getListDeviceByDeviceTypeToken(ThingType.SensorEnvironment.getType(), mHomeToken).observe(getViewLifecycleOwner(), (List<DeviceEntity> deviceEntities) -> {
                        if (deviceEntities != null && !deviceEntities.isEmpty()) {
                            if (deviceEntities.size() == 1) {
                                condition.setLabel(deviceEntities.get(0).getDeviceName());
                            } else {
                                Configuration conditionConfiguration = condition.getConfiguration();
                                if (conditionConfiguration != null) {
                                    String itemName = conditionConfiguration.getItemName();
                                    List<DeviceEntity> deviceFilter = Stream.of(deviceEntities).filter(device -> {
                                        // For example, a token "GW1dev9" with gateway id "GW1"
                                        // leaves "dev9", which must appear in the condition's item
                                        // name.
                                        return itemName.contains(device.getDeviceToken().replace(device.getGatewayId(), ""));
                                    }).toList();
                                    if (!deviceFilter.isEmpty()) {
                                        condition.setLabel(deviceFilter.get(0).getDeviceName());
                                    }
                                }
                            }
                        }
                        // The contains check keeps a re-emission from adding the condition a
                        // second time.
                        if (!mConditions.contains(condition)) {
                            mConditions.add(condition);
                            mConditionAdapter.addAutomationRule(condition);
                        }
                        mListCondition.setVisibility(View.VISIBLE);
                        mAddActionLayout.setEnabled(true);
                        mAddActionButton.setEnabled(true);
                        mAddMoreActions.setEnabled(true);
                    });
                }
            }

            // The rows added here are the conditions left after filtering and after the time
            // entries moved out. Any remaining condition also allows actions to be added.
            if (!mConditions.isEmpty()) {
                mListCondition.setVisibility(View.VISIBLE);
                mConditionAdapter.addConditionRules(mConditions);

                mAddActionLayout.setEnabled(true);
                mAddActionButton.setEnabled(true);
                mAddMoreActions.setEnabled(true);
            }
        }

        if (mRuleModel.getTriggers() != null) {
            mTriggers.addAll(mRuleModel.getTriggers());
        }

        // A trigger with an item name survives only if that name occurs in the serialized device
        // list, and an empty device list drops them all. Triggers without one (the time) are kept.
        if (mTriggers != null && !mTriggers.isEmpty()) {
            List<Trigger> triggerRemove = Stream.of(mTriggers).filter(item -> {
                return item.getConfiguration() != null && !TextUtils.isEmpty(item.getConfiguration().getItemName());
            }).toList();
            if ((triggerRemove != null) && !triggerRemove.isEmpty()) {
                if ((mDeviceEntities != null) && !mDeviceEntities.isEmpty()) {
                    mTriggers.removeAll(triggerRemove);
                    String jsonInfo = new Gson().toJson(mDeviceEntities);

                    List<Trigger> triggersCheckDeleteDevice = new ArrayList<>();
                    for (Trigger trigger : triggerRemove) {
                        if (trigger.getConfiguration() != null
                                && !TextUtils.isEmpty(trigger.getConfiguration().getItemName())
                                && jsonInfo.contains(trigger.getConfiguration().getItemName())) {

                            String itemName = trigger.getConfiguration().getItemName();
                            DeviceEntity deviceTrigger = DeviceEntitySearchUtil.Companion.getInstance().getDeviceByItemChannelValue(itemName, mDeviceEntities);

                            if (deviceTrigger != null) {
                                trigger.setLabel(deviceTrigger.getDeviceName());
                            }

                            triggersCheckDeleteDevice.add(trigger);
                        }
                    }
                    if (!triggersCheckDeleteDevice.isEmpty()) {
                        mTriggers.addAll(triggersCheckDeleteDevice);
                    }
                } else {
                    mTriggers.removeAll(triggerRemove);
                }
            }
        }

        // The adapter gets a copy without the time trigger, while mTriggers keeps it so it is
        // saved.
        List<Trigger> triggerList = new ArrayList<>(mTriggers);

        if (!triggerList.isEmpty()) {
            Iterator<Trigger> iterator = triggerList.iterator();
            while (iterator.hasNext()) {
                Trigger trigger = iterator.next();
                if (RuleType.RULE_TRIGGER_TIME.getType().equals(trigger.getType())) {
                    mTriggerTime = trigger;
                    iterator.remove();
                }
            }

            if (mTriggerTime != null) {
                displayTimeValue(mTriggerTime);
                // With its weekdays an exact time is the conditions' time row again, as when it was made.
                if (mAutoConditionWeek != null) {
                    // Serializing the trigger and reading it back as a Condition copies every
                    // field the two types share by JSON name. saveTimeConditions then sees the
                    // trigger type and rebuilds the time trigger through saveConditionTime.
                    mAutoConditionTime = new Gson().fromJson(new Gson().toJson(mTriggerTime), Condition.class);
                    saveTimeConditions();
                }
                mAddActionLayout.setEnabled(true);
                mAddActionButton.setEnabled(true);
                mAddMoreActions.setEnabled(true);
            }

            if (!triggerList.isEmpty()) {
                mListTrigger.setVisibility(View.VISIBLE);
                mTriggerAdapter.addTriggerRules(triggerList);

                mAddActionLayout.setEnabled(true);
                mAddActionButton.setEnabled(true);
                mAddMoreActions.setEnabled(true);
            }
        }

        // With no time entry at all, the time row reads any time.
        if (mTriggerTime == null && mConditionTime == null) {
            String menuTitle = getString(R.string.condition_any_time);
            mTxtTimeValue.setText(menuTitle);
        }

        if (mRuleModel.getActions() != null) {
            mActions.addAll(mRuleModel.getActions());
        }

        if (mActions != null && !mActions.isEmpty()) {
            // Run-scene actions are persistence actions whose command is not a notify message
            // ("message=" marks notify). They are taken out and come back once their scene's name
            // has loaded.
            List<Action> actionRemoveSence = Stream.of(mActions).filter(item -> {
                return item.getConfiguration() != null && !TextUtils.isEmpty(item.getConfiguration().getItemName()) && item.getConfiguration().getItemName().contains(ThingType.Persistence.getType())
                        && !item.getConfiguration().getCommand().contains("message=");
            }).toList();


            mListAction.setVisibility(View.VISIBLE);
            if (!actionRemoveSence.isEmpty()) {
                mActions.removeAll(actionRemoveSence);
                mModeAreaViewModel = new ViewModelProvider(this).get(ModeAreaViewModel.class);
                for (Action action : actionRemoveSence) {
                    if (action.getConfiguration() != null && !TextUtils.isEmpty(action.getConfiguration().getCommand())) {
                        action.setLabel(getString(R.string.scene));
                        // The label was set to the scene title just above, so the callback adds
                        // the action only when no scene action is in the list yet. With several
                        // scene actions, the first one to load wins, and a re-emission adds
                        // nothing.
                        mModeAreaViewModel.getMode(action.getConfiguration().getCommand()).observe(getViewLifecycleOwner(), modeHome -> {
                            if (modeHome != null) {
                                action.setDescription(modeHome.getName());
                                if (action.getLabel().equals(getString(R.string.scene))) {
                                    if (!isExistActionSenceInList()) {
                                        mActions.add(action);
                                        mActionAdapter.addAutomationRule(action);
                                    }
                                } else {
                                    mActions.add(action);
                                    mActionAdapter.addAutomationRule(action);
                                }
                            }
                        });
                    }
                }
            }

            // Device actions are checked the same way as conditions, except that an empty device
            // list keeps them unchanged.
            List<Action> actionRemoveDevice = Stream.of(mActions).filter(item -> {
                return item.getConfiguration() != null && !TextUtils.isEmpty(item.getConfiguration().getItemName());
            }).toList();

            if ((actionRemoveDevice != null) && !actionRemoveDevice.isEmpty()) {
                if ((mDeviceEntities != null) && !mDeviceEntities.isEmpty()) {
                    mActions.removeAll(actionRemoveDevice);

                    String jsonInfo = new Gson().toJson(mDeviceEntities);
                    List<Action> actionsCheckDeleteDevice = new ArrayList<>();
                    for (Action action : actionRemoveDevice) {
                        String itemName = action.getConfiguration().getItemName();
                        if (jsonInfo.contains(itemName)) {
                            DeviceEntity deviceEntity = Iterables.tryFind(mDeviceEntities, device -> {
                                return device != null && device.getConfigurationGatewayClass() != null && itemName.equals(device.getConfigurationGatewayClass().getItem_name());
                            }).orNull();

                            if (deviceEntity != null) {
                                action.setLabel(deviceEntity.getDeviceName());
                            }

                            // The description reads on or off when the command contains "ON" or
                            // "OFF", and otherwise shows the raw command. RGB controllers instead
                            // show ON for any command without "OFF", such as "120,50,80".
                            if (action.getConfiguration().getCommand().contains("ON")) {
                                action.setDescription(getString(R.string.state_value, getString(R.string.on)));
                            } else if (action.getConfiguration().getCommand().contains("OFF")) {
                                action.setDescription(getString(R.string.state_value, getString(R.string.off)));
                            } else {
                                action.setDescription(getString(R.string.state_value, action.getConfiguration().getCommand()));
                            }

                            if (action.getConfiguration().getItemName().contains(ThingType.VinsmartRgbController.getType())) {
                                action.setDescription(action.getConfiguration().getCommand().contains("OFF") ? getString(R.string.state_value, action.getConfiguration().getCommand()) : getString(R.string.state_value, "ON"));
                            }


                            actionsCheckDeleteDevice.add(action);
                        }
                    }
                    if (!actionsCheckDeleteDevice.isEmpty()) {
                        mActions.addAll(actionsCheckDeleteDevice);
                    }
                }
            }

            // Only actions with an item name survive. Scene actions still waiting for their mode
            // lookup are not in the list yet; their callbacks add them to this new list.
            List<Action> newActions = Stream.of(mActions).filter(item -> {
                return item.getConfiguration() != null && !TextUtils.isEmpty(item.getConfiguration().getItemName());
            }).toList();

            mActions = newActions;

            // Ids are compared as text, so "10" sorts before "2". When either id is null, the pair
            // counts as equal.
            Collections.sort(mActions, (one, two) -> {
                if (one.getId() != null && two.getId() != null) {
                    return one.getId().compareToIgnoreCase(two.getId());
                }
                return 0;
            });

            // Vibration and brightness actions take the coordinator's name as their label.
            // mConfigDevice is set only when both names are known, so the equals receivers are not
            // null.
            if (mConfigDevice != null) {
                Stream.of(mActions).forEach(action -> {
                    Configuration configuration = action.getConfiguration();
                    String itemName = configuration.getItemName();
                    if ((mItemNameVibration.equals(itemName) || (mItemNameBrightness.equals(itemName)))) {
                        action.setLabel(mConfigDevice.getDeviceName());
                    }
                });
            }

            // convertName refreshes labels from current device names before the adapter gets the
            // list.
            mActions = convertName(mActions);
            mActionAdapter.addActionRules(mActions);
        }
    }

    /**
     * Sets each action's label to the name of the device it targets and returns the same list. A
     * JSON command is matched through its deviceThingUid against gateway uids. Any other command
     * is matched by a gateway item name containing the item name, or failing that by the item name
     * as a quoted string in the device's item channel link JSON. Unmatched actions keep their
     * label.
     */
    private List<Action> convertName(List<Action> actions) {
        if (actions != null && !actions.isEmpty()) {
            for (Action action : actions) {
                boolean isJsonCommand = action.getConfiguration().getCommand().contains("{");
                String itemName = action.getConfiguration().getItemName();
                if (isJsonCommand) {
                    // mGson is inherited from the base class. The command is read as a map only to
                    // get deviceThingUid.
                    Map<String, Object> paramMap = mGson.fromJson(action.getConfiguration().getCommand(), HashMap.class);
                    String thingUID = String.valueOf(paramMap.getOrDefault("deviceThingUid", ""));
                    mDeviceEntities.stream().filter(deviceEntity -> deviceEntity.getConfigurationGatewayClass() != null
                            && deviceEntity.getConfigurationGatewayClass().getUid().contains(thingUID)).findFirst().ifPresent(device -> {
                        action.setLabel(device.getDeviceName());
                    });
                } else {
                    DeviceEntity deviceObj = mDeviceEntities.stream().filter(deviceEntity -> deviceEntity.getConfigurationGatewayClass() != null
                            && deviceEntity.getConfigurationGatewayClass().getItem_name() != null
                            && deviceEntity.getConfigurationGatewayClass().getItem_name().contains(itemName)).findFirst().orElse(null);
                    if (deviceObj != null) {
                        action.setLabel(deviceObj.getDeviceName());
                    } else {
                        // Quoting the name matches a whole JSON string value, so "lamp_1" does not
                        // match "lamp_10".
                        mDeviceEntities.stream().filter(deviceEntity -> deviceEntity.getItemChannelLinkJson() != null
                                && deviceEntity.getItemChannelLinkJson().contains(String.format("\"%s\"", itemName))).findFirst().ifPresent(device -> {
                            action.setLabel(device.getDeviceName());
                        });
                    }
                }
            }
        }
        return actions;
    }

    /**
     * True when any action has the scene title as its label, which displayData gives to scene
     * actions.
     */
    private boolean isExistActionSenceInList() {
        if (mActions != null) {
            for (Action action : mActions) {
                if (action.getLabel().equals(getString(R.string.scene))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Loads the icon for mImageId and picks its 1D, 3D or 2D image according to the stored icon
     * type preference. If no icon comes back, the rule's own image URL is used. Nothing loads
     * while mImageId is empty. Also runs on dimension change events.
     */
    private void updateIcon() {
        if (!TextUtils.isEmpty(mImageId)) {
            mImageIconViewModel.getImageIcon(mImageId).observe(getViewLifecycleOwner(), icon -> {
                if (icon != null) {
                    String typeIcon = PreferencesUtiles.getSpString(getContext(), "device_icon_type", "");
                    if ("1D".equals(typeIcon)) {
                        mAvatarRes = icon.getIcon1D();
                    } else if ("3D".equals(typeIcon)) {
                        mAvatarRes = icon.getIcon3D();
                    } else {
                        mAvatarRes = icon.getIcon2D();
                    }
                } else {
                    mAvatarRes = mRuleModel.getImageUrl();
                }
                if (!TextUtils.isEmpty(mAvatarRes)) {
                    mImgUrl.setImageURI(mAvatarRes);
                    mImgUrl.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                }
            });
        }
    }

    /**
     * Accepting deletes the rule; cancelling only closes the dialog.
     */
    private void showDialogConfirmDeleteAutomation() {
        ChooseDialog deleteConfirmDialog = ChooseDialog.newInstance(getString(R.string.automation_delete), getString(R.string.automation_delete_confirm));
        deleteConfirmDialog.setOnConfirmListener(new ChooseDialog.OnConfirmListener() {
            @Override
            public void onConfirmed() {
                deleteThisAutomationRule();
            }

            @Override
            public void onCancel() {
                deleteConfirmDialog.dismiss();
            }
        });
        deleteConfirmDialog.show(getFragmentManager(), "DeleteConfirm");
    }

    /**
     * Deletes the edited rule by its uid. After a token refresh the request is sent again. On
     * success a dialog confirms, and accepting it posts MsgDeleteRule with the server's copy and
     * pops the screen.
     */
    private void deleteThisAutomationRule() {
        if (getContext() == null || isDestroyed()) {
            return;
        }
        showProcessDialog();
        mAccessToken = AppTokenManager.getInstance().getAccessToken(getContext());
        // The uid from the arguments is set again because mRuleModel may already have been
        // replaced by a response.
        mRuleModel.setUid(mRuleUid);
        Call<BaseResponse<RuleModel>> call = ApiUtils.getAutomationSceneService().deleteAutomationSiteWhere(mAccessToken, mRuleModel.getUid());
        ApiCallListener.callApi(getActivity(), call, API_NAME_DELETE_AUTOMATION_SCENE, new ApiResponseListener<BaseResponse<RuleModel>>() {
            @Override
            public void refreshTokenCompleted(String methodName) {
                dismissProcessDialog();
                if (API_NAME_DELETE_AUTOMATION_SCENE.equals(methodName)) {
                    deleteThisAutomationRule();
                }
            }

            @Override
            public void success(String methodName, BaseResponse<RuleModel> response) {
                dismissProcessDialog();
                if (response != null && response.getData() != null) {
                    AcceptDialog dialogRes = AcceptDialog.newInstance(getString(R.string.successfull), getString(R.string.automation_delete_successfully), getString(R.string.ok));
                    dialogRes.setConfirmListener(() -> {
                        mRuleModel = response.getData();
                        MsgDeleteRule msgUpdateDeviceType = new MsgDeleteRule(mRuleModel);
                        EventBus.getDefault().post(msgUpdateDeviceType);
                        backFragment(1);
                    });
                    dialogRes.show(getFragmentManager(), "");
                }
            }

            // Errors and failures both show the message in a dialog and leave the screen open.
            @Override
            public void error(String methodName, String error) {
                dismissProcessDialog();
                AcceptDialog dialogNotification = AcceptDialog.newInstance(getString(R.string.notification), error, getString(R.string.ok));
                dialogNotification.setConfirmListener(dialogNotification::dismiss);
                dialogNotification.show(getFragmentManager(), "");
            }

            @Override
            public void failure(String methodName, String error) {
                dismissProcessDialog();
                AcceptDialog dialogNotification = AcceptDialog.newInstance(getString(R.string.notification), error, getString(R.string.ok));
                dialogNotification.setConfirmListener(dialogNotification::dismiss);
                dialogNotification.show(getFragmentManager(), "");
            }
        });
    }

    /**
     * Receives results from editor fragments on the main thread. message.what picks the kind, and
     * message.obj carries one rule or a list. Cases that return early skip the change check at the
     * end, and a dimension change only reloads the icon.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Message message) {
        if (message != null) {
            switch (message.what) {
                case ParamsConstant.RULE_CONDITION_SENSOR_UPDATED:
                case ParamsConstant.RULE_CONDITION_DEVICE_UPDATED:
                case ParamsConstant.RULE_CONDITION_HOME_STATUS_UPDATE:
                case ParamsConstant.RULE_CONDITION_SENSOR_ENV_UPDATED:
                    if (message.obj == null) {
                        return;
                    }
                    saveConditionsDevice(message);

                    break;
                case ParamsConstant.RULE_TRIGGER_SENSOR_UPDATED:
                case ParamsConstant.RULE_TRIGGER_DEVICE_UPDATED:
                case ParamsConstant.RULE_TRIGGER_HOME_UPDATE:
                    // The trigger replaces the one with the same item name at its old row, or is
                    // appended if there is none.
                    Trigger trigger = (Trigger) message.obj;
                    if (trigger == null) {
                        return;
                    }

                    saveTrigger(trigger);
                    break;

                case ParamsConstant.RULE_ACTION_NOTIFY_UPDATED:
                case ParamsConstant.RULE_ACTION_DEVICE_UPDATED:
                case ParamsConstant.RULE_ACTION_SCENE_UPDATED:
                    // A single action replaces the one with the same item name. A list replaces
                    // the actions whose item names it contains.
                    if (message.obj instanceof Action) {
                        updateAction((Action) message.obj);
                    } else {
                        List<Action> actions = (List<Action>) message.obj;
                        if (actions != null && !actions.isEmpty()) {
                            updateActionList(actions);
                        } else {
                            return;
                        }
                    }
                    break;
                case ParamsConstant.RULE_CONDITION_WEATHER_UPDATED:
                    if (message.obj == null) {
                        return;
                    }
                    saveConditionsWeather(message);

                    break;

                case ParamsConstant.RULE_TRIGGER_WEATHER_UPDATED:
                    List<Trigger> listTrigger = (List<Trigger>) message.obj;

                    if (listTrigger == null) {
                        return;
                    }

                    saveTriggerWeather(listTrigger);

                    break;
                // These three cases replace the whole list of their kind with the editor's list.
                case ParamsConstant.RULE_ACTIONS_SAVE:
                    List<Action> listAction = (List<Action>) message.obj;

                    if (listAction == null) {
                        return;
                    }

                    saveActionList(listAction);

                    break;
                case ParamsConstant.RULE_CONDITIONS_SAVE:
                    if (message.obj == null) {
                        return;
                    }
                    saveConditions(message);
                    break;
                case ParamsConstant.RULE_TRIGGERS_SAVE:
                    List<Trigger> triggerList = (List<Trigger>) message.obj;
                    if (triggerList == null) {
                        return;
                    } else {
                        saveTriggers(triggerList);
                    }
                    break;
                // A condition with an empty type clears the auto time range and hides its row.
                // Otherwise it replaces the time (a period or an exact time) or the weekday part,
                // depending on its type.
                case ParamsConstant.RULE_CONDITION_TIME_ADDED:
                    Condition condition = (Condition) message.obj;
                    if (TextUtils.isEmpty(condition.getType())) {
                        mAutoConditionTime = null;
                        mAutoConditionWeek = null;
                        mAutoTimeLayout.setVisibility(View.GONE);
                        saveConditionTime(condition);
                    } else {
                        if (!RuleType.RULE_CONDITION_DAY_OF_WEEK.getType().equals(condition.getType())) {
                            if (!condition.equals(mAutoConditionTime)) {
                                mButtonSave.setEnabled(true);
                                mButtonSaveAs.setEnabled(true);
                            }
                            mAutoConditionTime = condition;
                        } else {
                            if (!condition.equals(mAutoConditionWeek)) {
                                mButtonSave.setEnabled(true);
                                mButtonSaveAs.setEnabled(true);
                            }
                            mAutoConditionWeek = condition;
                        }

                        // saveTimeConditions redraws the auto time row from the updated pair.
                        saveTimeConditions();
                    }
                    break;
                case ParamsConstant.RULE_CONDITIONS_TIME_SAVE:
                    ArrayList<Condition> listCondAction = (ArrayList<Condition>) message.obj;
                    if (listCondAction == null) {
                        return;
                    }
                    // Only a list of exactly two is used: index 0 is the time and index 1 the
                    // weekdays. A time with an empty type clears the pair, hides the row and drops
                    // any exact time trigger.
                    if (!listCondAction.isEmpty() && listCondAction.size() == 2) {
                        if (mAutoConditionTime != null) {
                            mConditions.remove(mAutoConditionTime);
                        }
                        if (mAutoConditionWeek != null) {
                            mConditions.remove(mAutoConditionWeek);
                        }
                        Condition condAutoTime = listCondAction.get(0);
                        Condition condAutoWeek = listCondAction.get(1);

                        mButtonSave.setEnabled(true);
                        mButtonSaveAs.setEnabled(true);
                        mAutoConditionTime = condAutoTime;
                        mAutoConditionWeek = condAutoWeek;

                        if (mAutoConditionTime != null && !TextUtils.isEmpty(mAutoConditionTime.getType())) {
                            saveTimeConditions();
                        } else {
                            mAutoConditionTime = null;
                            mAutoConditionWeek = null;
                            mAutoTimeLayout.setVisibility(View.GONE);
                            if (mTriggerTime != null) saveConditionTime(new Condition());
                        }
                    }
                    break;
                case ParamsConstant.TYPE_DIMENSION_CHANGE:
                    updateIcon();
                    break;
            }

            // When editing, any change that leaves a list different from the stored rule enables
            // both buttons. The comparison relies on each rule's equals.
            if (message.what != ParamsConstant.TYPE_DIMENSION_CHANGE) {
                if (isEditMode) {
                    if (!mTriggers.equals(mRuleModel.getTriggers())
                            || !mConditions.equals(mRuleModel.getConditions())
                            || !mActions.equals(mRuleModel.getActions())
                    ) {
                        mButtonSave.setEnabled(true);
                        mButtonSaveAs.setEnabled(true);
                    }
                }
            }
        }
    }

    /**
     * Releases the rule, the three lists and the adapters when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mRuleModel = null;
        mTriggers = null;
        mTriggerAdapter = null;
        mConditions = null;
        mConditionAdapter = null;
        mActions = null;
        mActionAdapter = null;
    }

    /**
     * Applies a time choice according to its type. An empty type removes the time trigger and the
     * time condition. A time condition replaces the time trigger, a weekday condition replaces the
     * weekday part, and an exact time becomes a new time trigger. Action adding then follows
     * whether mTriggers is empty, so a time condition alone does not allow actions.
     */
    private void saveConditionTime(Condition condition) {
        //remove old Time Condition
        mConditions.remove(mConditionTime);

        String type = condition.getType();
        if (TextUtils.isEmpty(type)) {
            //Menu empty
            mTriggers.remove(mTriggerTime);
            mTriggerTime = null;
            mConditionTime = null;
            String menuTitle = getString(R.string.condition_any_time);
            mTxtTimeValue.setText(menuTitle);
            if (mTriggers.isEmpty()) {
                mAddActionLayout.setEnabled(false);
                mAddActionButton.setEnabled(false);
                mAddMoreActions.setEnabled(false);
            }
            return;
        } else if (RuleType.RULE_CONDITION_TIME.getType().equals(type)) {
            //Menu at/from value
            mTriggers.remove(mTriggerTime);
            // A time period and an exact time exclude each other, so the trigger is removed before
            // the condition is added.
            mTriggerTime = null;
            mConditionTime = condition;
            displayTimeValue(mConditionTime);
            mConditions.add(mConditionTime);
        } else if (RuleType.RULE_CONDITION_DAY_OF_WEEK.getType().equals(type)) {
            //Menu on day
            mConditions.remove(mConditionDayOfWeek);
            // This call sets mConditionDayOfWeek to the condition, or to null when it has no days,
            // so only a condition with days is added.
            displayConditionTimeRepeatDay(condition);
            if (mConditionDayOfWeek != null) {
                mConditions.add(mConditionDayOfWeek);
            }
        } else if (RuleType.RULE_TRIGGER_TIME.getType().equals(type)) {
            //when Menu At value
            mConditionTime = condition;
            // The time row is drawn from the condition first. A Trigger is then built sharing the
            // same Configuration object, and mConditionTime is cleared because the time now lives
            // in the trigger.
            displayTimeValue(mConditionTime);
            mTriggers.remove(mTriggerTime);
            Trigger timeTrigger = new Trigger();
            timeTrigger.setLabel(mConditionTime.getLabel());
            timeTrigger.setDescription(mConditionTime.getDescription());
            timeTrigger.setType(mConditionTime.getType());
            timeTrigger.setConfiguration(mConditionTime.getConfiguration());
            mConditionTime = null;

            mTriggerTime = timeTrigger;
            mTriggers.add(timeTrigger);
        }
        if (mTriggers.isEmpty()) {
            mAddActionLayout.setEnabled(false);
            mAddActionButton.setEnabled(false);
            mAddMoreActions.setEnabled(false);
        } else {
            mAddActionLayout.setEnabled(true);
            mAddActionButton.setEnabled(true);
            mAddMoreActions.setEnabled(true);
        }
    }

    /**
     * Builds a default weekday condition with every day from the days_of_week_value array, adds it
     * once, and sets the time row to any time.
     */
    private void initConditionTime() {
        String text = getString(R.string.condition_any_time);
        mTxtTimeValue.setText(text);
        Condition condition = new Condition();
        condition.setLabel("Days of the week");
        condition.setDescription("The days of the week when the rule should be actives");
        condition.setType(RuleType.RULE_CONDITION_DAY_OF_WEEK.getType());
        Configuration configuration = new Configuration();
        configuration.setDays(Arrays.asList(getResources().getStringArray(R.array.days_of_week_value)));
        condition.setConfiguration(configuration);
        mConditionDayOfWeek = condition;
        displayConditionTimeRepeatDay(condition);

        if (!mConditions.contains(mConditionDayOfWeek)) {
            mConditions.add(mConditionDayOfWeek);
        }
    }

    /**
     * Shows the weekday condition in the repeat checkboxes, making it mConditionDayOfWeek when it
     * has days and clearing that field otherwise. Each day is trimmed, lowercased and looked up as
     * a string resource of that name, and the results are joined with ", "; for example, ["MON",
     * "Tue"] uses the strings named "mon" and "tue". With no days, an empty string is passed.
     */
    private void displayConditionTimeRepeatDay(Condition condition) {
        if (condition == null) {
            return;
        }
        Configuration configuration = condition.getConfiguration();
        StringBuilder days = new StringBuilder();
        if (configuration != null && configuration.getDays() != null && configuration.getDays().size() > 0) {
            mConditionDayOfWeek = condition;
            int i = 0;
            for (String s : configuration.getDays()) {
                days.append(AppUtils.getStringResourceByName(getContext(), s.trim().toLowerCase()));
                if (i != configuration.getDays().size() - 1) {
                    days.append(", ");
                }
                i += 1;
            }
        } else {
            mConditionDayOfWeek = null;
        }
        dayRepeat.setListCheckByString(String.valueOf(days));
    }

    /**
     * Writes the time row text. An end time gives a from-to label built from the start and end
     * times, a time gives an at label, and otherwise the row reads any time. Hours are reparsed to
     * drop a leading zero, so "07:30" becomes "7:30". Each time must contain a colon.
     */
    private void displayTimeValue(BaseRule condition) {
        String time = condition.getConfiguration().getTime();
        String timeTo = condition.getConfiguration().getEndTime();
        String menuTitle = "";
        if (!TextUtils.isEmpty(timeTo)) {
            String start = condition.getConfiguration().getStartTime();
            String[] atSplit = start.split(":");
            String from = String.format("%d:%s", Integer.valueOf(atSplit[0]), atSplit[1]);

            String[] toSplit = timeTo.split(":");
            String to = String.format("%d:%s", Integer.valueOf(toSplit[0]), toSplit[1]);
            menuTitle = getString(R.string.condition_time_from_to, from, to);
            mTxtTimeValue.setText(menuTitle);
        } else if (!TextUtils.isEmpty(time)) {
            String[] split = time.split(":");
            String at = String.format("%d:%s", Integer.valueOf(split[0]), split[1]);
            menuTitle = getString(R.string.condition_time_at, at);
            mTxtTimeValue.setText(menuTitle);
        } else {
            menuTitle = getString(R.string.condition_any_time);
            mTxtTimeValue.setText(menuTitle);
        }
    }

    /**
     * An editor may return one condition or a list. Each one first replaces an existing condition
     * with the same item name, then is added to both the list and the adapter.
     */
    private void saveConditionsDevice(Message message) {
        mListCondition.setVisibility(View.VISIBLE);
        if (message.obj instanceof Condition) {
            Condition condition = (Condition) message.obj;
            removeCondition(condition);
            mConditions.add(condition);
            mConditionAdapter.addAutomationRule(condition);

        } else {
            ArrayList<Condition> conditions = (ArrayList<Condition>) message.obj;
            for (Condition condition : conditions) {
                removeCondition(condition);
            }
            mConditions.addAll(conditions);
            mConditionAdapter.addConditionRules(conditions);
        }
    }

    /**
     * Shows the auto time row and, when both parts are set, syncs the time trigger with the time
     * part and writes the row's two lines.
     */
    private void saveTimeConditions() {
        mAutoTimeLayout.setVisibility(View.VISIBLE);
        if (mAutoConditionTime != null && mAutoConditionWeek != null) {
            // An exact time is the rule's time trigger, made and shown ("At 5:45") by
            // saveConditionTime; a period takes its place.
            if (RuleType.RULE_TRIGGER_TIME.getType().equals(mAutoConditionTime.getType())) {
                saveConditionTime(mAutoConditionTime);
            } else if (mTriggerTime != null) {
                saveConditionTime(new Condition());
            }
            // With no end time, the row copies the time row text written by displayTimeValue.
            // Otherwise it joins the capitalised from string, the start time, the to string and
            // the end time, leaving the stored times as they are ("07:30" stays "07:30"). The
            // weekday line is built as in displayConditionTimeRepeatDay and follows a bullet and
            // the repeat title.
            StringBuilder timeCondition = new StringBuilder("");

            String from = StringUtils.capitalize(getString(R.string.from));
            String startTime = mAutoConditionTime.getConfiguration().getStartTime();
            String to = getString(R.string.to);
            String endTime = mAutoConditionTime.getConfiguration().getEndTime();
            timeCondition.append(endTime == null ? mTxtTimeValue.getText() : from + " " + startTime + " " + to + " " + endTime);
            mAutoTimeText.setText(timeCondition.toString());

            Configuration configuration = mAutoConditionWeek.getConfiguration();
            StringBuilder days = new StringBuilder();
            if (configuration != null && configuration.getDays() != null && configuration.getDays().size() > 0) {
                int i = 0;
                for (String s : configuration.getDays()) {
                    days.append(AppUtils.getStringResourceByName(getContext(), s.trim().toLowerCase()));
                    if (i != configuration.getDays().size() - 1) {
                        days.append(", ");
                    }
                    i += 1;
                }
            }

            String repeat = getString(R.string.automation_repeat_title);
            mAutoWeekText.setText("\u2022 " + repeat + " " + days);
        }
    }

    /**
     * Replaces every condition with the editor's list, in both the list and the adapter.
     */
    private void saveConditions(Message message) {
        mListCondition.setVisibility(View.VISIBLE);
        ArrayList<Condition> conditions = (ArrayList<Condition>) message.obj;
        mConditions.clear();
        mConditionAdapter.clearAllData();

        mConditions.addAll(conditions);
        mConditionAdapter.addConditionRules(conditions);
    }

    /**
     * Each weather condition replaces one with the same item name, then all of them are appended.
     */
    private void saveConditionsWeather(Message message) {
        mListCondition.setVisibility(View.VISIBLE);
        List<Condition> conditions = (ArrayList<Condition>) message.obj;

        if (!mConditions.isEmpty()) {
            for (Condition condition : conditions) {
                removeCondition(condition);
            }
        }

        mConditions.addAll(conditions);
        mConditionAdapter.addConditionRules(conditions);
    }

    /**
     * Replaces a single home status condition; removeCondition treats any two home status
     * conditions as the same.
     */
    private void saveConditionsHomeStatus(Condition condition) {
        mListCondition.setVisibility(View.VISIBLE);
        removeCondition(condition);
        mConditionAdapter.addAutomationRule(condition);
        mConditions.add(condition);
    }

    /**
     * Keeps the edited trigger at its old row: removeTrigger reports the adapter index the old one
     * held, or -1 if there was none, and the new trigger is inserted there. In mTriggers it is
     * always appended. Any trigger row enables action adding.
     */
    private void saveTrigger(Trigger trigger) {
        int index = -1;
        if (!mTriggers.isEmpty()) {
            index = removeTrigger(trigger);
        }

        mListTrigger.setVisibility(View.VISIBLE);
        mTriggers.add(trigger);
        if (index >= 0) {
            mTriggerAdapter.addAutomationRule(trigger, index);
        } else {
            mTriggerAdapter.addAutomationRule(trigger);
        }
        if (!mTriggerAdapter.getRuleList().isEmpty()) {
            mAddActionLayout.setEnabled(true);
            mAddActionButton.setEnabled(true);
            mAddMoreActions.setEnabled(true);
        }
    }

    /**
     * Replaces every trigger row with the editor's list; action adding is enabled when rows
     * remain.
     */
    private void saveTriggers(List<Trigger> triggerList) {
        mListTrigger.setVisibility(View.VISIBLE);
        mTriggers.clear();
        mTriggerAdapter.clearAllData();

        mTriggers.addAll(triggerList);
        mTriggerAdapter.addTriggerRules(triggerList);
        // The time trigger is not in the list rows, so it is kept.
        if (mTriggerTime != null) mTriggers.add(mTriggerTime);

        if (!mTriggerAdapter.getRuleList().isEmpty()) {
            mAddActionLayout.setEnabled(true);
            mAddActionButton.setEnabled(true);
            mAddMoreActions.setEnabled(true);
        }
    }

    /**
     * Each weather trigger replaces one with the same item name, then all of them are appended.
     */
    private void saveTriggerWeather(List<Trigger> listTrigger) {
        if (!mTriggers.isEmpty()) {
            for (Trigger trigger : listTrigger) {
                removeTrigger(trigger);
            }
        }

        mListTrigger.setVisibility(View.VISIBLE);
        mTriggers.addAll(listTrigger);
        mTriggerAdapter.addTriggerRules(listTrigger);

        if (!mTriggerAdapter.getRuleList().isEmpty()) {
            mAddActionLayout.setEnabled(true);
            mAddActionButton.setEnabled(true);
            mAddMoreActions.setEnabled(true);
        }
    }

    /**
     * Replaces by item name, so a condition without an item name removes nothing. mConditions is
     * first rebuilt without duplicates, then the first condition with the same item name is
     * removed. Any area status condition matches any other, so only one home status condition is
     * kept.
     */
    private void removeCondition(Condition condition) {
        String conditionItemName = condition.getConfiguration().getItemName();
        if (TextUtils.isEmpty(conditionItemName)) {
            return;
        }
        mConditions = Stream.of(mConditions).distinct().toList();
        List<Condition> conditionList = Stream.of(mConditions).filter(item -> {
            return conditionItemName.equals(item.getConfiguration().getItemName())
                    || ((conditionItemName.contains("area_status") || conditionItemName.contains("areastatus"))
                    && item.getConfiguration().getItemName() != null
                    && (item.getConfiguration().getItemName().contains("area_status") || item.getConfiguration().getItemName().contains("areastatus")));
        }).toList();
        Condition conditionTmp = null;
        if (conditionList != null && !conditionList.isEmpty()) {
            conditionTmp = conditionList.get(0);
        }
        if (conditionTmp != null) {
            mConditions.remove(conditionTmp);
            mConditionAdapter.removeAutomationRule(conditionTmp);
        }
    }

    /**
     * Removes the first trigger with the same item name and returns the adapter index it held, or
     * -1. The trigger's item name must not be null.
     */
    private int removeTrigger(Trigger trigger) {
        String conditionItemName = trigger.getConfiguration().getItemName();
        mTriggers = Stream.of(mTriggers).distinct().toList();

        List<Trigger> triggerList = Stream.of(mTriggers).filter(item -> {
            return conditionItemName.equals(item.getConfiguration().getItemName());
        }).toList();
        Trigger triggerTmp = null;
        if (triggerList != null && !triggerList.isEmpty()) {
            triggerTmp = triggerList.get(0);
        }
        int index = -1;
        if (triggerTmp != null) {
            mTriggers.remove(triggerTmp);
            index = mTriggerAdapter.removeAutomationRule(triggerTmp);
        }
        return index;
    }

    /**
     * The adapter is left alone while the RecyclerView is computing its layout, because changing
     * it at that point is not allowed.
     */
    private void saveAction(Action action) {
        mListAction.setVisibility(View.VISIBLE);

        removeAction(action);

        mActions.add(action);

        if (!mListAction.isComputingLayout()) {
            mActionAdapter.addAutomationRule(action);
        }
    }

    private void saveActionList(List<Action> actionList) {
        mListAction.setVisibility(View.VISIBLE);
        mActions.clear();
        mActionAdapter.clearAllData();

        mActions.addAll(actionList);
        mActions = convertName(mActions);
        mActionAdapter.addActionRules(mActions);

        if (!mActionAdapter.getRuleList().isEmpty()) {
            mAddActionLayout.setEnabled(true);
            mAddActionButton.setEnabled(true);
            mAddMoreActions.setEnabled(true);
        }
    }

    /**
     * An action with the same item name is replaced at its index and keeps its id. A new action
     * instead has the adapter's scene row removed, gets the next free id if it has none, and is
     * appended.
     */
    private void updateAction(Action action) {
        mListAction.setVisibility(View.VISIBLE);
        mActions = Stream.of(mActions).distinct().toList();
        int index = -1;
        List<Action> actions = Stream.of(mActions).filter(item -> item.getConfiguration().getItemName().equals(action.getConfiguration().getItemName())).toList();
        if (!actions.isEmpty()) {
            Action actionTmp = actions.get(0);
            index = mActions.indexOf(actionTmp);
        }
        if (index >= 0) {
            action.setId(actions.get(0).getId());
            mActions.set(index, action);
            mActionAdapter.setAutomationRule(index, action);
        } else {
            if (mActionAdapter != null) {
                mActionAdapter.findActionSenceAndRemove();
            }
            if (action.getId() == null) {
                action.setId(findIdSuitableForAction());
            }
            mActions.add(action);
            mActionAdapter.addAutomationRule(action);
        }

        if (!mActionAdapter.getRuleList().isEmpty()) {
            mAddActionLayout.setEnabled(true);
            mAddActionButton.setEnabled(true);
            mAddMoreActions.setEnabled(true);
        }
    }

    /**
     * Returns one more than the largest id; for example, ids "3" and "7" give "8", and no ids give
     * "1". Every id must parse as an integer.
     */
    private String findIdSuitableForAction() {
        int maxId = 0;
        if (mActions != null) {
            for (Action action : mActions) {
                String id = action.getId();
                if (id != null && Integer.valueOf(id) > maxId) {
                    maxId = Integer.valueOf(id);
                }
            }
        }
        maxId += 1;
        return String.valueOf(maxId);
    }

    /**
     * Each action replaces one with the same item name, labels are refreshed, and the whole list
     * is handed to the adapter.
     */
    private void updateActionList(List<Action> actions) {
        mListAction.setVisibility(View.VISIBLE);
        for (Action action : actions) {
            removeAction(action);
        }
        mActions.addAll(actions);
        mActions = convertName(mActions);
        mActionAdapter.addActionRules(mActions);

        if (!mActionAdapter.getRuleList().isEmpty()) {
            mAddActionLayout.setEnabled(true);
            mAddActionButton.setEnabled(true);
            mAddMoreActions.setEnabled(true);
        }
    }

    /**
     * Removes the single action with the same item name from the list and, outside layout, from
     * the adapter.
     */
    private void removeAction(Action action) {
        String actionItemName = action.getConfiguration().getItemName();
        mActions = Stream.of(mActions).distinct().toList();

        Optional<Action> actionofAction = Stream.of(mActions).filter(item -> {
            return actionItemName.equals(item.getConfiguration().getItemName());
        }).findSingle();

        Action actionTmp = null;
        if ((actionofAction != null) && !actionofAction.isEmpty()) {
            actionTmp = actionofAction.get();
        }
        if (actionTmp != null) {
            mActions.remove(actionTmp);
            if (!mListAction.isComputingLayout()) {
                mActionAdapter.removeAutomationRule(actionTmp);
            }
        }
    }

    /**
     * Makes the same icon type choice as updateIcon, for an icon picked in the chooser.
     */
    private void updateAvatar(ImageIcon icon) {
        mImageId = icon.getId();
        String iconType = PreferencesUtiles.getSpString(getContext(), "device_icon_type", "");
        if ("1D".equals(iconType)) {
            mAvatarRes = icon.getIcon1D();
        } else if ("3D".equals(iconType)) {
            mAvatarRes = icon.getIcon3D();
        } else {
            mAvatarRes = icon.getIcon2D();
        }
        if (mImgUrl != null) {
            mImgUrl.setImageURI(mAvatarRes);
        }
    }

    /**
     * Handles every click target after the shared debounce. Each editor receives the rules of its
     * own kind plus the rules of the other two kinds.
     */
    @Override
    public void onClick(View v) {
        long currentTime = SystemClock.elapsedRealtime();
        long lastClickTime = getLastClickTime();
        if ((currentTime - lastClickTime) < TIME_CLICK) return;
        setLastClickTime(SystemClock.elapsedRealtime());

        switch (v.getId()) {
            case R.id.iBack:
                backFragment(1);
                break;
            case R.id.btn_save:
                validateSaveAutomation("", false);
                break;
            case R.id.btn_save_as:
                showSaveAsNameDialog();
                break;
            case R.id.addMoreEvents:
            case R.id.btn_add_trigger:
            case R.id.when_trigger_layout:
                List<BaseRule> triggerList = mTriggerAdapter.getRuleList();
                if (triggerList == null) {
                    triggerList = new ArrayList<BaseRule>();
                }
                List<BaseRule> listCondition = mConditionAdapter.getRuleList();
                List<BaseRule> listAction = mActionAdapter.getRuleList();
                // Removing before adding keeps rules present in both lists from appearing twice.
                ArrayList<BaseRule> listBaseRulelCondition = new ArrayList<>(listCondition);
                listBaseRulelCondition.removeAll(listAction);
                listBaseRulelCondition.addAll(listAction);
                AddAutoWhenFragment addAutoWhenFragment = AddAutoWhenFragment.Companion.newInstance(new ArrayList<>(triggerList), listBaseRulelCondition);
                FragmentUtils.INSTANCE.addFragment(getFragmentManager(), addAutoWhenFragment, com.mukesh.R.id.content, true);
                break;
            case R.id.addMoreConditions:
            case R.id.add_condition_layout:
            case R.id.btn_add_condition:
                List<BaseRule> conditionList = mConditionAdapter.getRuleList();
                if (conditionList == null) {
                    conditionList = new ArrayList<>();
                }
                // The auto time pair is passed along with the condition rows only when neither
                // part is already among them.
                if (mAutoConditionTime != null && mAutoConditionWeek != null) {
                    if (!conditionList.contains(mAutoConditionTime) && !conditionList.contains(mAutoConditionWeek)) {
                        conditionList.add(mAutoConditionTime);
                        conditionList.add(mAutoConditionWeek);
                    }
                }
                List<BaseRule> listTrigger = mTriggerAdapter.getRuleList();
                List<BaseRule> listActionCondition = mActionAdapter.getRuleList();
                ArrayList<BaseRule> listBaseRulelTrigger = new ArrayList<>(listTrigger);
                listBaseRulelTrigger.removeAll(listActionCondition);
                listBaseRulelTrigger.addAll(listActionCondition);
                AddAutoConditionFragment addAutoConditionFragment = AddAutoConditionFragment.Companion.newInstance(new ArrayList<>(conditionList), listBaseRulelTrigger);
                FragmentUtils.INSTANCE.addFragment(getFragmentManager(), addAutoConditionFragment, com.mukesh.R.id.content, true);
                break;
            case R.id.iDeleteCondition:
                // Removing the pair from the list, hiding the row and dropping any exact time
                // trigger undoes the whole time range, and both buttons become enabled.
                mConditions.remove(mAutoConditionTime);
                mConditions.remove(mAutoConditionWeek);
                mAutoConditionTime = null;
                mAutoConditionWeek = null;
                mAutoTimeLayout.setVisibility(View.GONE);
                if (mTriggerTime != null) saveConditionTime(new Condition());
                mButtonSave.setEnabled(true);
                mButtonSaveAs.setEnabled(true);
                break;
            case R.id.addMoreActions:
            case R.id.btn_add_action:
            case R.id.add_action_layout:
                List<BaseRule> baseRuleList = mActionAdapter.getRuleList();
                if (baseRuleList == null) {
                    baseRuleList = new ArrayList<>();
                }
                List<BaseRule> listTriggers = mTriggerAdapter.getRuleList();
                List<BaseRule> listActions = mConditionAdapter.getRuleList();
                ArrayList<BaseRule> listBaseRulel = new ArrayList<>(listTriggers);
                listBaseRulel.removeAll(listActions);
                listBaseRulel.addAll(listActions);

                // The action editor also receives the persistence device and the coordinator,
                // either of which may be null.
                AddAutoActionFragment addAutoActionFragment = AddAutoActionFragment.Companion.newInstance(mPersistenceGw, mConfigDevice, new ArrayList<>(baseRuleList), listBaseRulel);

                FragmentUtils.INSTANCE.addFragment(getFragmentManager(), addAutoActionFragment, com.mukesh.R.id.content, true);
                break;
            case R.id.auto_time_layout:
                // Opens the auto time editor only when both parts are set, passing the time first
                // and the weekdays second.
                if (mAutoConditionTime == null || mAutoConditionWeek == null) {
                    return;
                }
                ArrayList<BaseRule> baseRules = new ArrayList<>();
                baseRules.add(mAutoConditionTime);
                baseRules.add(mAutoConditionWeek);
                Fragment addConditionTime = AddConditionTimeFragment.newInstance(baseRules);
                FragmentUtils.INSTANCE.addFragment(getFragmentManager(), addConditionTime, com.mukesh.R.id.content, true);
                break;
            case R.id.choose_time_layout:
            case R.id.choose_time_image:
            case R.id.layout_time_value:
                // The time trigger, time condition and weekday condition are passed in that order,
                // each only when set. With none of them, an empty editor opens.
                ArrayList<BaseRule> baseRuleModels = new ArrayList<>();
                if (mTriggerTime != null) {
                    baseRuleModels.add(mTriggerTime);
                }
                if (mConditionTime != null) {
                    baseRuleModels.add(mConditionTime);
                }

                if (mConditionDayOfWeek != null) {
                    baseRuleModels.add(mConditionDayOfWeek);
                }

                Fragment fragmentAddTime;
                if (baseRuleModels.isEmpty()) {
                    fragmentAddTime = new AddConditionTimeFragment();
                } else {
                    fragmentAddTime = AddConditionTimeFragment.newInstance(baseRuleModels);
                }

                FragmentUtils.INSTANCE.addFragment(getFragmentManager(), fragmentAddTime, com.mukesh.R.id.content, true);
                break;
            case R.id.iImageUrl:
            case R.id.iCreateNewMode:
                showDialogChooseMode();
                break;
        }
    }

    /**
     * Runs the checks in order, and the first one that fails shows an alert and stops: empty name,
     * length, disallowed characters, duplicate name (new rules only), no trigger and no time
     * trigger, no action. The name comes from the Save As dialog when one is given, otherwise from
     * the field.
     */
    private void validateSaveAutomation(String optName, boolean isSaveAs) {
        String modeName = optName;
        if (TextUtils.isEmpty(modeName)) {
            modeName = mEdtModeName.getText().toString().trim();
        }
        if (TextUtils.isEmpty(modeName)) {
            AppUtils.showAlertMsg(getContext(), getString(R.string.notification), getString(R.string.automation_scene_name_invalid));
            mEdtModeName.requestFocus();
            return;
        }
        if (!AppUtils.isNameLengthValid(modeName)) {
            AppUtils.showAlertMsg(getContext(), getString(R.string.notification), getString(R.string.name_smallequal_100));
            mEdtModeName.requestFocus();
            AppUtils.showSoftKeyboard(getContext(), mEdtModeName);
            return;
        }
        if (!VerifyUtils.isMatchingNameRegex(modeName)) {
            AppUtils.showAlertMsg(requireContext(), getString(R.string.notification), getString(R.string.automation_name_not_allow_contain_special_character));
            mEdtModeName.requestFocus();
            AppUtils.showSoftKeyboard(requireContext(), mEdtModeName);
            return;
        }
        if (!isEditMode && (mModeNameMap != null && mModeNameMap.contains(modeName.toLowerCase()))) {
            AppUtils.showAlertMsg(getContext(), getString(R.string.notification), getString(R.string.automation_scene_name_exits));
            mEdtModeName.requestFocus();
            return;
        }
        if ((mTriggers == null || mTriggers.isEmpty()) && (mTriggerTime == null)) {
            AppUtils.showAlertMsg(getContext(), getString(R.string.notification), getString(R.string.automation_scene_condition_need));
            return;
        }
        if (mActions == null || mActions.isEmpty()) {
            AppUtils.showAlertMsg(getContext(), getString(R.string.notification), getString(R.string.automation_scene_action_need));
            return;
        }

        // A new rule without an icon opens the chooser first; its listener then calls
        // processDataAutomation.
        if (TextUtils.isEmpty(mImageId) && !isEditMode) {
            showDialogChooseMode();
        } else {
            processDataAutomation(modeName, isSaveAs);
        }
    }

    private void processDataAutomation(String optionalName, boolean isSaveAs) {
        // ids are numbered continuously across triggers, conditions and actions
        int i = 0;
        int j = 0;
        // Create and Save As start from a new RuleModel, while a plain save changes the edited one
        // in place.
        if (!isEditMode || isSaveAs) {
            mRuleModel = new RuleModel();
        }

        // For example, two triggers, three conditions and one action get ids "0" and "1", then
        // "2", "3" and "4", then "5". With no triggers, numbering starts at 0 for the conditions.
        if (!mTriggers.isEmpty()) {
            i = 0;
            while (i < mTriggers.size()) {
                mTriggers.get(i).setId(String.valueOf(i));
                i += 1;
            }
        }
        mRuleModel.setGatewayId(AppTokenManager.getInstance().getGatewayPw(getContext()));
        mRuleModel.setTriggers(mTriggers);

        // The auto time range and its weekday condition live outside mConditions while editing.
        // They are appended here so they are sent with the rule and get the last condition ids
        // (an exact time is in mTriggers instead).
        if (mAutoConditionTime != null && mAutoConditionWeek != null) {
            mConditions.remove(mAutoConditionTime);
            mConditions.remove(mAutoConditionWeek);
            if (!RuleType.RULE_TRIGGER_TIME.getType().equals(mAutoConditionTime.getType())) mConditions.add(mAutoConditionTime);
            mConditions.add(mAutoConditionWeek);
        }
        if (!mConditions.isEmpty()) {
            j = 0;
            while (j < mConditions.size()) {
                mConditions.get(j).setId(String.valueOf(i));
                i += 1;
                j += 1;
            }
        }
        mRuleModel.setConditions(mConditions);

        if (!mActions.isEmpty()) {
            mActions = Stream.of(mActions).distinct().toList();

            // A notify action, when there is at least one device trigger (not a time or home
            // status trigger), has its sensors part rebuilt from those triggers. It is then moved
            // to the end of the list, so it gets the last id.
            List<Action> actionSense = Stream.of(mActions).filter(item -> item.getConfiguration().getItemName().equals(mItemNameNotify)).toList();
            List<Trigger> listSensorCheckActiveSence = Stream.of(mTriggers).filter(
                    item -> !RuleType.RULE_TRIGGER_TIME.getType().equals(item.getType())
                            && item.getConfiguration() != null
                            && item.getConfiguration().getItemName() != null
                            && !item.getConfiguration().getItemName().contains("area_status")
                            && !item.getConfiguration().getItemName().contains("areastatus"))
                    .toList();
            if (!actionSense.isEmpty() && !listSensorCheckActiveSence.isEmpty()) {
                Action removeAction = actionSense.get(0);
                mActions.remove(removeAction);
                String command = removeAction.getConfiguration().getCommand();
                List<String> deleteSensor = new ArrayList<>();
                // For example, "message=Hi;sensors=old" with triggers whose device tokens are "t1"
                // and "t2" becomes "message=Hi;sensors=t1,t2".
                if (!TextUtils.isEmpty(command) && command.contains(";")) {
                    String[] arrayCommand = command.split(";");
                    for (String singleCommand : arrayCommand) {
                        if (!singleCommand.contains("sensors")) {
                            deleteSensor.add(singleCommand);
                        }
                    }
                }

                StringBuilder configureEData = new StringBuilder(deleteSensor.stream().map(item -> item.toString()).collect(Collectors.joining(";")));
                if (!listSensorCheckActiveSence.isEmpty()) {
                    configureEData.append(";sensors=");
                    String tempDeviceToken = "";
                    for (Trigger trigger : listSensorCheckActiveSence) {
                        DeviceEntity deviceObj = mDeviceEntities.stream().filter(deviceEntity -> deviceEntity.getConfigurationGatewayClass() != null
                                && deviceEntity.getConfigurationGatewayClass().getItem_name() != null
                                && deviceEntity.getConfigurationGatewayClass().getItem_name().contains(trigger.getConfiguration().getItemName())).findFirst().orElse(null);
                        // A virtual device is found through its gateway item name and gives its
                        // own token. Other triggers use getTriggerDeviceToken.
                        if (deviceObj != null && deviceObj.getDeviceTypeToken().equals(ThingType.VirtualDevice.getType())) {
                            tempDeviceToken = deviceObj.getDeviceToken();
                        } else {
                            tempDeviceToken = getTriggerDeviceToken(trigger.getConfiguration().getItemName());
                        }
                        if (!TextUtils.isEmpty(tempDeviceToken)) {
                            configureEData.append(tempDeviceToken);
                            if ((listSensorCheckActiveSence.indexOf(trigger) != listSensorCheckActiveSence.size() - 1)) {
                                configureEData.append(",");
                            }
                        }
                    }
                }
                removeAction.getConfiguration().setCommand(configureEData.toString());
                mActions.add(removeAction);
            }

            // Action ids continue the numbering after the conditions.
            j = 0;
            while (j < mActions.size()) {
                mActions.get(j).setId(String.valueOf(i));
                i++;
                j++;
            }

            mRuleModel.setActions(mActions);
        }

        String name = optionalName;
        if (TextUtils.isEmpty(name)) {
            name = mEdtModeName.getText().toString().trim();
        }
        mRuleModel.setName(name);
        if (!TextUtils.isEmpty(mImageId)) {
            mRuleModel.setImageId(mImageId);
        }
        if (!TextUtils.isEmpty(mAvatarRes)) {
            mRuleModel.setImageUrl(mAvatarRes);
        }
        if (mSwitchAndOr.isChecked()) {
            mRuleModel.setConditionOperator("AND");
        } else {
            mRuleModel.setConditionOperator("OR");
        }

        // An update keeps the stored id and uid. Create and Save As attach the home token and
        // start the rule enabled.
        if (isEditMode && !isSaveAs) {
            mRuleModel.setId(mRuleToken);
            mRuleModel.setUid(mRuleUid);
            updateAutomationScene(mRuleModel);
        } else {
            mRuleModel.setHomeToken(mHomeToken);
            mRuleModel.setEnable(true);

            createAutomationScene(mRuleModel, isSaveAs);
        }
    }

    /**
     * Returns the token of the first device whose item channel link JSON or gateway configuration
     * JSON contains the item name as text. Returns null when there is none or the name is empty.
     */
    private String getTriggerDeviceToken(String itemName) {
        if (!TextUtils.isEmpty(itemName)) {
            List<DeviceEntity> deviceTriggerList = Stream.of(mDeviceEntities).filter(item -> {
                return !TextUtils.isEmpty(item.getItemChannelLinkJson()) && item.getItemChannelLinkJson().contains(itemName)
                        || !TextUtils.isEmpty(item.getConfigurationGatewayJson()) && item.getConfigurationGatewayJson().contains(itemName);
            }).toList();

            if (!deviceTriggerList.isEmpty()) {
                return deviceTriggerList.get(0).getDeviceToken();
            }
        }
        return null;
    }

    /**
     * Creates the rule, and after a token refresh resends the same model. Success stores the
     * returned model and shows the result; errors and failures show their message.
     */
    private void createAutomationScene(RuleModel ruleModel, boolean isUseAs) {
        if (getContext() == null || isDestroyed()) {
            return;
        }
        showProcessDialog();

        mAccessToken = AppTokenManager.getInstance().getAccessToken(getContext());
        Call<BaseResponse<RuleModel>> call = ApiUtils.getAutomationSceneService().createAutomationSiteWhere(mAccessToken, ruleModel);
        ApiCallListener.callApi(getActivity(), call, API_NAME_CREATE_AUTOMATION_SCENE, new ApiResponseListener<BaseResponse<RuleModel>>() {
            @Override
            public void refreshTokenCompleted(String methodName) {
                dismissProcessDialog();
                if (API_NAME_CREATE_AUTOMATION_SCENE.equals(methodName)) {
                    createAutomationScene(ruleModel, isUseAs);
                }
            }

            @Override
            public void success(String methodName, BaseResponse<RuleModel> response) {
                if (response != null && response.getData() != null) {
                    mRuleModel = response.getData(); //update ruleModel
                    showResult(true, "", isUseAs);
                }
            }

            @Override
            public void error(String methodName, String error) {
                showResult(false, error, isUseAs);
            }

            @Override
            public void failure(String methodName, String error) {
                showResult(false, error, isUseAs);
            }
        });
    }

    /**
     * Updates the rule by its uid, with the same retry and reporting as createAutomationScene.
     */
    private void updateAutomationScene(RuleModel ruleModel) {
        if (getContext() == null || isDestroyed()) {
            return;
        }
        showProcessDialog();

        mAccessToken = AppTokenManager.getInstance().getAccessToken(getContext());
        Call<BaseResponse<RuleModel>> call = ApiUtils.getAutomationSceneService().updateAutomationSiteWhere(mAccessToken, ruleModel.getUid(), ruleModel);
        ApiCallListener.callApi(getActivity(), call, API_NAME_UPDATE_AUTOMATION_SCENE, new ApiResponseListener<BaseResponse<RuleModel>>() {
            @Override
            public void refreshTokenCompleted(String methodName) {
                dismissProcessDialog();
                if (API_NAME_UPDATE_AUTOMATION_SCENE.equals(methodName)) {
                    updateAutomationScene(ruleModel);
                }
            }

            @Override
            public void success(String methodName, BaseResponse<RuleModel> response) {
                if (response != null && response.getData() != null) {
                    mRuleModel = response.getData(); //update ruleModel
                    showResult(true, "", false);
                }
            }

            @Override
            public void error(String methodName, String error) {
                showResult(false, error, false);
            }

            @Override
            public void failure(String methodName, String error) {
                showResult(false, error, false);
            }
        });
    }

    /**
     * Dismisses the progress dialog and reports the outcome. The success text and the posted event
     * depend on whether an edit was saved in place. Confirming the non-cancelable dialog posts
     * MsgUpdateRule or MsgAddRule with the returned model and pops the screen. A failure only
     * shows an alert and leaves the screen as it is.
     */
    private void showResult(boolean isSuccessful, String error, boolean isUseAs) {
        if (isDestroyed()) {
            return;
        }
        dismissProcessDialog();
        if (isSuccessful) {
            int messageId = R.string.add_automation_success;
            if (isEditMode && !isUseAs) {
                messageId = R.string.update_automation_success;
            }
            AcceptDialog dialog = AcceptDialog.newInstance(
                    getString(R.string.successfull),
                    getString(messageId),
                    getString(R.string.ok));
            dialog.setConfirmListener(() -> {
                if (isEditMode && !isUseAs) {
                    MsgUpdateRule msgUpdateDeviceType = new MsgUpdateRule(mRuleModel);
                    EventBus.getDefault().post(msgUpdateDeviceType);
                } else {
                    MsgAddRule msgAddRule = new MsgAddRule(mRuleModel);
                    EventBus.getDefault().post(msgAddRule);
                }

                backFragment(1);
            });
            dialog.setCancelable(false);
            dialog.show(requireActivity().getSupportFragmentManager(), "");
        } else {
            AppUtils.showAlertMsg(getContext(), getString(R.string.notification), error);
        }
    }

    /**
     * Does nothing while the chooser is already visible or being removed. When the rule has an
     * image id, that image is preselected.
     */
    private void showDialogChooseMode() {
        if (mModeChooseFragment == null) return;
        if (mModeChooseFragment.isVisible() || mModeChooseFragment.isRemoving())
            return;

        if (mRuleModel != null && !TextUtils.isEmpty(mRuleModel.getImageId())) {
            mModeChooseFragment.setCurrentImageId(mRuleModel.getImageId());
        }

        mModeChooseFragment.show(getChildFragmentManager(), ModeChooseFragment.class.getSimpleName());
    }

    /**
     * Returns false for the base class's dark mode flag.
     */
    @Override
    protected boolean getDarkMode() {
        return false;
    }


}
