/*
 * Shows the home's automation rules in a two-column grid, where each rule can be opened for
 * editing, deleted, or switched on and off, and the list can be searched by name.
 * loadAutomationModes fetches the rules from the server and hands non-empty results to
 * AutoViewModel.syncData, while the grid itself is filled by handleResponse each time the view
 * model's getAllAutos LiveData emits a non-empty list. EventBus messages about added, updated or
 * deleted rules, added or deleted gateways and scene refreshes lead to onRefresh, which reloads
 * only for an owner or admin with a gateway. Enabling or disabling a rule calls the server first
 * and, when that fails and a local OpenHab server is available, tries that server instead.
 * mListAutoRuleModel, mGwId, isLoading and searchModeEnable are shared by these paths and decide
 * what the grid and its labels show.
 */
package com.galrelia.smarthome.ui.automation;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Stream;
import com.facebook.drawee.view.SimpleDraweeView;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.base.BaseFragment;
import com.galrelia.smarthome.service.api.ApiCallListener;
import com.galrelia.smarthome.service.api.ApiResponseListener;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.event.automation.MsgAddRule;
import com.galrelia.smarthome.service.event.automation.MsgDeleteRule;
import com.galrelia.smarthome.service.event.automation.MsgSyncAuto;
import com.galrelia.smarthome.service.event.automation.MsgUpdateRule;
import com.galrelia.smarthome.service.event.device.MsgAddDevice;
import com.galrelia.smarthome.service.event.device.MsgDeleteDevice;
import com.galrelia.smarthome.service.event.mode.MsgRefreshScene;
import com.galrelia.smarthome.service.model.BaseResponse;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.automation.AutomationResponse;
import com.galrelia.smarthome.service.model.automation.RuleModel;
import com.galrelia.smarthome.service.model.constant.ParamsConstant;
import com.galrelia.smarthome.service.model.thing.sitewhere.automation.RuleStatusInfo;
import com.galrelia.smarthome.service.vm.AutoViewModel;
import com.galrelia.smarthome.service.vm.ImageIconViewModel;
import com.galrelia.smarthome.ui.dialog.AcceptDialog;
import com.galrelia.smarthome.ui.dialog.ChooseDialog;
import com.galrelia.smarthome.ui.mode.EditModeFragment;
import com.galrelia.smarthome.ui.mode.base.BaseModeAutomationFragment;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.AppUtils;
import com.galrelia.smarthome.utils.CustomToast;
import com.galrelia.smarthome.utils.FragmentUtils;
import com.galrelia.smarthome.utils.LogUtils;
import com.galrelia.smarthome.utils.StringUtils;
import com.galrelia.smarthome.utils.view.SearchEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import me.piruin.quickaction.ActionItem;

import net.quavidex.mqttservice.MQTTServiceSiteWhere;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

public class ModeAutomationFragment extends BaseModeAutomationFragment implements AutomationModeAdapter.ItemClickListener {
  private static final String TAG = "ModeAutomationFragment";
  /**
   * These names are passed to ApiCallListener.callApi, and each refreshTokenCompleted callback
   * compares the name it receives with its own constant, so a request is retried only for its own
   * call.
   */
  private static final String API_NAME_LIST_AUTO_SCENES = "GetListAutomationScenes";
  private static final String API_NAME_ENABLE_AUTO_SCENE = "EnableAutoScene";
  private static final String API_NAME_DELETE_AUTOMATION_SCENE = "DeleteAutomationScene";

  private View mRootView;
  private RecyclerView mListAutoMode;
  private AutomationModeAdapter mAutoModeAdapter;
  /**
   * Holds the last list handed over by handleResponse, without rules whose status is "deleting".
   * handleSearch copies it before filtering, and the enable callbacks search it by uid to find the
   * row to redraw.
   */
  private List<RuleModel> mListAutoRuleModel;
  private String mAccessToken;
  private String mHomeToken;
  private TextView mNoDataYet;
  private TextView mNoDataDesc;
  /**
   * An empty value means the home has no gateway. Creating rules and refreshing both depend on
   * this, and the gateway add and delete events reset it.
   */
  private String mGwId;

  private Button bCreate;
  private GridLayoutManager mLayoutManager;
  /**
   * Lower-cased, non-empty names of the current rules, passed to AddAutomationSceneFragment for
   * both the create and edit screens.
   */
  private List<String> mModeNameMap;
  private AutoViewModel mAutoViewModel;
  private ImageIconViewModel mImageIconViewModel;
  /**
   * Set just before an enable request is made, and read later by updateStateAutomation to fill in
   * the toast text.
   */
  private String mAutomationName = "";
  /**
   * Works with timeLastEditClick and modeIdHadEditBefore to ignore an edit click on the rule that
   * was just changed. For example, if an update for id "a" arrives at 10000 ms and "a" is clicked
   * at 11500 ms, the delta of 1500 is below 2000 and the click is dropped; a click at 12100 ms
   * opens the editor.
   */
  private int TIME_EDIT_CLICK = 2000;
  private long timeLastEditClick = 0;
  private String modeIdHadEditBefore = "";
  /**
   * Becomes false when another fragment replaces this one and true again 200 ms after a back
   * press. Search focus and back handling act only while it is true.
   */
  private boolean isFragmentVisible = true;
  /**
   * Stops a second list request from starting while one is in flight. Every callback of that
   * request clears it again.
   */
  private boolean isLoading = false;
  /**
   * Remembers the isNeedLoading flag of the latest load request, so handleResponse plays the list
   * layout animation only after loads that showed the spinner.
   */
  private boolean isShowAnimation = false;
  private ImageView iNoAuto;
  private TextView tCancelSearch;
  private boolean searchModeEnable;
  private TextView mNumOfScene;
  private TextView labelList;
  private SearchEditText searchView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Both lists are created here, before the view, so the adapter built in onCreateView and any
    // early event handler find non-null lists.
    initProgressDialog();
    mModeNameMap = new ArrayList<>();
    mListAutoRuleModel = new ArrayList<>();
    checkOpenHabAvailable();
    initParamForMQTT();
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The tokens are read again each time the view is created, so a recreated view uses the values
    // stored at that moment.
    mAccessToken = AppTokenManager.getInstance().getAccessToken(getContext());
    mHomeToken = AppTokenManager.getInstance().getHomeToken(getContext());
    mAutoViewModel = new ViewModelProvider(this).get(AutoViewModel.class);
    mRootView = inflater.inflate(R.layout.fragment_mode, container, false);
    // Returning true consumes touches on the scene layout after hiding the keyboard.
    mRootView.findViewById(R.id.layout_scenes).setOnTouchListener((view, motionEvent) -> {
      AppUtils.hideSoftKeyboard(requireActivity());
      return true;
    });
    setupSwipeRefresh(mRootView.findViewById(R.id.refresh_layout));
    labelList = mRootView.findViewById(R.id.label_list);
    tCancelSearch = mRootView.findViewById(R.id.tCancelSearch);
    mNumOfScene = mRootView.findViewById(R.id.num_of_scene);
    mListAutoMode = mRootView.findViewById(R.id.list_modes);
    mListAutoMode.setNestedScrollingEnabled(false);
    // Returns false so the grid still scrolls and receives clicks after the keyboard is hidden.
    mListAutoMode.setOnTouchListener((v, event) -> {
      AppUtils.hideSoftKeyboard(requireActivity());
      return false;
    });
    mNoDataYet = mRootView.findViewById(R.id.no_data_yet);
    mNoDataDesc = mRootView.findViewById(R.id.no_data_desc_text);
    mNoDataYet.setText(R.string.no_automation_yet);
    mNoDataDesc.setText(R.string.execute_job_over_automation);
    bCreate = mRootView.findViewById(R.id.create_button);
    bCreate.setText(getResources().getString(R.string.create_automation));
    bCreate.setOnClickListener(view -> onAddAutoClicked());
    mLayoutManager =
      new GridLayoutManager(getContext(), 2, RecyclerView.VERTICAL, false);
    mListAutoMode.setLayoutManager(mLayoutManager);
    mListAutoMode.setHasFixedSize(true);
    // The adapter starts with the empty list and is refilled later through addAll. The demo flag
    // is fixed when the adapter is created.
    mAutoModeAdapter = new AutomationModeAdapter(getContext(), mListAutoRuleModel, isDemoAccount());
    mAutoModeAdapter.setItemClickListener(this);
    mListAutoMode.setAdapter(mAutoModeAdapter);
    mImageIconViewModel = new ViewModelProvider(this).get(ImageIconViewModel.class);
    // Null or empty icon lists are ignored, so an empty emission never removes icons that were
    // added earlier.
    mImageIconViewModel.getListImageAuto().observe(getViewLifecycleOwner(), imageIconModels -> {
      if (imageIconModels == null) {
        return;
      }
      if (!imageIconModels.isEmpty()) {
        mAutoModeAdapter.addImageIconScenes(imageIconModels);
      }
    });
    searchView = mRootView.findViewById(R.id.search_view);
    iNoAuto = mRootView.findViewById(R.id.iv_bg_no_auto);
    mGwId = AppTokenManager.getInstance().getGatewayPw(getContext());
    return mRootView;
  }

  @Override
  protected void onAutomationActionClick(ActionItem item) {
    // The held rule is the one stored by setAutoHold on a long click. Without it, neither edit nor
    // delete has a target.
    if (getMAutoModel() == null) {
      return;
    }
    int actionId = item.getActionId();
    switch (actionId) {
      case ACTION_EDIT_AUTOMATION: {
        AddAutomationSceneFragment addAutomationSceneFragment = AddAutomationSceneFragment.newInstance(mModeNameMap, getMAutoModel());
        FragmentUtils.INSTANCE.replaceFragment(getFragmentManager(), addAutomationSceneFragment, com.mukesh.R.id.content, true);
        break;
      }
      case ACTION_DELETE_AUTOMATION: {
        showDialogConfirmDeleteAutomation();
        break;
      }
      default:
        break;
    }
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // When Wi-Fi connects again the list is reloaded through onRefresh. Losing Wi-Fi changes
    // nothing on this screen.
    setNetworkChangeListener(new BaseFragment.NetworkChangeListener() {
      @Override
      public void handleWifiConnected() {
        onRefresh();
      }

      @Override
      public void handleWifiNotConnected() {
      }
    });
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    setMessageNotFoundSearch(getResources().getString(R.string.no_automation_found));
    // Three outcomes: a user who is not an owner or admin gets the no-permission text and a
    // disabled swipe; an owner or admin without a gateway gets the empty state with no create
    // button; otherwise the list is loaded and the view model is observed.
    if (isOwnerOrAdmin()) {
      if (getSwipeLayout() != null)
        getSwipeLayout().setEnabled(true);
      if (mGwId.isEmpty()) {
        showNotFoundSmartData();
        mNoDataYet.setText(R.string.no_automation_yet);
        mNoDataDesc.setText((isOwnerOrAdmin() ? R.string.add_gateway_to_add_auto : R.string.you_are_not_authorized));
        bCreate.setVisibility(View.GONE);
      } else {
        bCreate.setVisibility(View.VISIBLE);
        if (getSwipeLayout() != null)
          getSwipeLayout().setEnabled(true);
        // Demo accounts skip the network request, so their grid comes only from what the view
        // model emits.
        if (isAdded() && !AppTokenManager.getInstance().isDemoAccount(requireContext()))
          loadAutomationModes(true);
        // Empty emissions are ignored here. Emptying the grid is handled by the load callbacks
        // instead, which clear the adapter and show the empty state.
        mAutoViewModel.getAllAutos(mHomeToken).observe(getViewLifecycleOwner(), handler -> {
          if (!handler.isEmpty()) {
            handleResponse(handler);
          }
        });
      }
    } else {
      if (getSwipeLayout() != null)
        getSwipeLayout().setEnabled(false);
      mNoDataYet.setText(R.string.automation_no_permission);
      mNoDataDesc.setText(R.string.automation_not_available);
      showNotFoundSmartData();
    }
    // The quick-action menu, the search setup and the empty-state image are set up in every
    // branch, including the no-permission one.
    initQuickActionAutomation();
    initSearch();
    iNoAuto.setImageResource(R.drawable.bg_auto_empty);
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    isFragmentVisible = isVisibleToUser;
  }

  /**
   * Confirming deletes the rule currently held through getMAutoModel. Cancelling only closes the
   * dialog.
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
   * Deletes the held rule on the server. The access token is read again on every call because the
   * retry after a token refresh calls this method again. The list changes only once the user
   * confirms the success dialog, which posts MsgDeleteRule, and this fragment's own handler for
   * that message refreshes the list.
   */
  private void deleteThisAutomationRule() {
    if ((getContext() == null) || isDestroyed()) {
      return;
    }
    showProcessDialog();
    mAccessToken = AppTokenManager.getInstance().getAccessToken(getContext());
    // getMAutoModel must be set before this point; both callers set or check it before the confirm
    // dialog opens.
    Call<BaseResponse<RuleModel>> call = ApiUtils.getAutomationSceneService().deleteAutomationSiteWhere(mAccessToken, getMAutoModel().getUid());
    ApiCallListener.callApi(getActivity(), call, API_NAME_DELETE_AUTOMATION_SCENE, new ApiResponseListener<BaseResponse<RuleModel>>() {
      @Override
      public void refreshTokenCompleted(String apiName) {
        dismissProcessDialog();
        if (API_NAME_DELETE_AUTOMATION_SCENE.equals(apiName)) {
          deleteThisAutomationRule();
        }
      }

      @Override
      public void success(String apiName, BaseResponse<RuleModel> deleteRes) {
        dismissProcessDialog();
        if (deleteRes != null && deleteRes.getData() != null) {
          AcceptDialog acceptDialog = AcceptDialog.newInstance(getString(R.string.successfull), getString(R.string.automation_delete_successfully),
            getString(R.string.ok));
          acceptDialog.setConfirmListener(() -> {
            MsgDeleteRule deleteRule = new MsgDeleteRule(getMAutoModel());
            EventBus.getDefault().post(deleteRule);
          });
          // The success dialog cannot be cancelled, so its confirm button is the only way out, and
          // pressing it posts the delete event.
          acceptDialog.setCancelable(false);
          acceptDialog.show(getFragmentManager(), "");
        }
      }

      @Override
      public void error(String apiName, String errorMsg) {
        dismissProcessDialog();
        AcceptDialog errorDialog = AcceptDialog.newInstance(getString(R.string.notification), errorMsg, getString(R.string.ok));
        errorDialog.setConfirmListener(errorDialog::dismiss);
        errorDialog.show(getFragmentManager(), "");
      }

      @Override
      public void failure(String apiName, String error) {
        dismissProcessDialog();
        AcceptDialog errorDialog = AcceptDialog.newInstance(getString(R.string.notification), error, getString(R.string.ok));
        errorDialog.setConfirmListener(errorDialog::dismiss);
        errorDialog.show(getFragmentManager(), "");
      }
    });
  }

  /**
   * Delivered on the main thread. It reloads with isNeedLoading false, so the swipe spinner is
   * not turned on.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(MsgSyncAuto msgSyncAuto) {
    LogUtils.d(TAG, "onMessageEvent MsgSyncAuto");
    if (msgSyncAuto != null && msgSyncAuto.getData() != null) {
      loadAutomationModes(false);
    }
  }

  /**
   * POSTING mode runs this on the thread that posted the event. When the deleted device is a
   * gateway, the gateway id and the list are cleared first, so the onRefresh below takes its
   * no-gateway branch and shows the empty state. Deleting any other device only reloads the list.
   */
  @Subscribe(threadMode = ThreadMode.POSTING)
  public void onMessageEvent(MsgDeleteDevice msgDeleteDevice) {
    if (msgDeleteDevice.isSuccess()) {
      if (msgDeleteDevice.getDeviceTypeToken() != null && msgDeleteDevice.getDeviceTypeToken().equals(ThingType.Gateway.getType())) {

        setDataEmpty(true);
        mGwId = "";
        mListAutoRuleModel.clear();
      }
      onRefresh();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
  public void onMessageEvent(MsgAddDevice msgAddDevice) {
    // Only a successfully added gateway counts here: the gateway value is read again and the old
    // list is cleared before reloading.
    if (msgAddDevice.isAdded() && ThingType.Gateway.getType().equals(msgAddDevice.getDeviceType())) {
      setDataEmpty(true);
      mGwId = AppTokenManager.getInstance().getGatewayPw(getContext());
      mListAutoRuleModel.clear();
      onRefresh();
    }
  }

  @Subscribe(threadMode = ThreadMode.POSTING)
  public void onMessageEvent(MsgRefreshScene msgRefreshScene) {
    LogUtils.d(TAG, "onMessageEvent MsgRefreshScene");
    // Only refresh requests aimed at EditModeFragment, which senders name by its companion's
    // class, trigger a reload here.
    if (msgRefreshScene.getToClass().equals(EditModeFragment.Companion.getClass())) {
      onRefresh();
    }
  }

  /**
   * isShowAnimation is set before the busy check, so a call that is dropped because a load is
   * already running still decides whether the running load's result will animate. For example, a
   * call with false made during a load started with true turns the animation off.
   */
  private void loadAutomationModes(boolean isNeedLoading) {
    isShowAnimation = isNeedLoading;
    if (isLoading) {
      return;
    }
    if (isDestroyed()) {
      return;
    }
    isLoading = true;
    // The spinner is turned on only when it was asked for, the fragment is attached and the
    // account is not a demo. Event-driven syncs pass false.
    if (getSwipeLayout() != null && isNeedLoading && isAdded() && !isDemoAccount()) {
      Objects.requireNonNull(getSwipeLayout()).setRefreshing(true);
    }
    mAccessToken = AppTokenManager.getInstance().getAccessToken(getContext());
    Call<AutomationResponse> call =
      ApiUtils.getAutomationSceneService().getListAutomationSiteWhere(mAccessToken, mHomeToken);
    ApiCallListener.callApi(getActivity(), call, API_NAME_LIST_AUTO_SCENES, new ApiResponseListener<AutomationResponse>() {
      // isLoading is cleared before retrying; otherwise the busy guard would drop the retried
      // call.
      @Override
      public void refreshTokenCompleted(String apiName) {
        isLoading = false;
        if (getSwipeLayout() != null)
          Objects.requireNonNull(getSwipeLayout()).setRefreshing(false);
        if (API_NAME_LIST_AUTO_SCENES.equals(apiName)) {
          loadAutomationModes(isNeedLoading);
        }
      }

      @Override
      public void success(String apiName, AutomationResponse automationRes) {
        isLoading = false;
        if (getSwipeLayout() != null)
          Objects.requireNonNull(getSwipeLayout()).setRefreshing(false);
        // Non-empty data is passed to the view model and does not touch the adapter here; the grid
        // changes when the getAllAutos observer receives new data. A null or empty result clears
        // the stored list.
        if (automationRes != null) {
          List<RuleModel> modelsRes = automationRes.getData();
          setDataEmpty(modelsRes == null || modelsRes.isEmpty());
          if (modelsRes != null && !modelsRes.isEmpty()) {
            if (mAutoViewModel == null) return;
            mAutoViewModel.syncData(modelsRes);
          } else {
            mListAutoRuleModel.clear();
          }
        } else {
          setDataEmpty(true);
          mListAutoRuleModel.clear();
        }
        // An empty result is shown here by clearing the adapter, because the view model observer
        // ignores empty lists and would leave old rows in place.
        if (isDataEmpty()) {
          if (mAutoModeAdapter != null)
            mAutoModeAdapter.clearAll();
          showNotFoundSmartData();
        }
      }

      @Override
      public void error(String apiName, String error) {
        // On error the rules already shown stay on screen; the empty state appears only if nothing
        // had been loaded.
        if (mListAutoRuleModel.isEmpty()) {
          showNotFoundSmartData();
          setDataEmpty(true);
        } else {
          setDataEmpty(false);
        }
        isLoading = false;
        if (getSwipeLayout() != null)
          Objects.requireNonNull(getSwipeLayout()).setRefreshing(false);
      }

      @Override
      public void failure(String apiName, String error) {
        if (mListAutoRuleModel.isEmpty()) {
          showNotFoundSmartData();
          setDataEmpty(true);
        } else {
          setDataEmpty(false);
        }
        isLoading = false;
        if (getSwipeLayout() != null)
          Objects.requireNonNull(getSwipeLayout()).setRefreshing(false);
      }
    });
  }

  @Subscribe(threadMode = ThreadMode.POSTING)
  public void onMessageEvent(MsgAddRule msgAddRule) {
    if (msgAddRule.getRuleModel() != null) {
      // Records the time but not a rule id, so the edit-click guard still compares against the id
      // recorded by the most recent update event.
      timeLastEditClick = SystemClock.elapsedRealtime();
      onRefresh();
    }
  }

  @Subscribe(threadMode = ThreadMode.POSTING)
  public void onMessageEvent(MsgUpdateRule msgUpdateRule) {
    RuleModel model = msgUpdateRule.getRuleModel();
    if (model != null) {
      // A null id becomes "", which never matches in onEditModeClick because that check requires a
      // non-empty id on the clicked rule.
      modeIdHadEditBefore = model.getId();
      if (modeIdHadEditBefore == null) modeIdHadEditBefore = "";
      timeLastEditClick = SystemClock.elapsedRealtime();
      onRefresh();
    }
  }

  @Subscribe(threadMode = ThreadMode.POSTING)
  public void onMessageEvent(MsgDeleteRule msgDeleteRule) {
    if (msgDeleteRule.getRuleModel() != null) {
      timeLastEditClick = SystemClock.elapsedRealtime();
      onRefresh();
    }
  }

  @Subscribe(threadMode = ThreadMode.POSTING)
  public void onMessageEvent(Message message) {
    // A dimension-change message makes the adapter rebind every item. Other messages are ignored.
    if (message != null && ParamsConstant.TYPE_DIMENSION_CHANGE == message.what) {
      mAutoModeAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Builds the list to display from a view model emission: rules whose status text equals
   * "deleting", ignoring case, are dropped, the result replaces mListAutoRuleModel, the empty flag
   * is updated, and a non-empty list goes through handleSearch so that any query in the search box
   * still applies.
   */
  private void handleResponse(List<RuleModel> modelsRes) {
    if (modelsRes.isEmpty()) {
      return;
    }
    List<RuleModel> models = Stream.of(modelsRes).filter(ruleModel -> !"deleting".equalsIgnoreCase(ruleModel.getStatus().getStatus())).toList();
    if (isDestroyed())
      return;
    try {
      if (models != null && !models.isEmpty() && isShowAnimation) {
        // The layout animation is attached only for loads that asked for the spinner and only when
        // there are rows to animate.
        mListAutoMode.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getContext(), R.anim.list_layout_anim));
      }
      mListAutoRuleModel = models;
      setDataEmpty(mListAutoRuleModel == null || mListAutoRuleModel.isEmpty());
      if (mListAutoRuleModel == null || mListAutoRuleModel.isEmpty()) {
        if (isOwnerOrAdmin() && !isDemoAccount()) {
          List<RuleModel> addBtnTmp = new ArrayList<>();
          if (!isDataEmpty()) {
            addBtnTmp.add(new RuleModel());
          }
          mAutoModeAdapter.addAll(addBtnTmp);
        }
      } else {
        // The second argument of handleSearch does not affect which rows are shown; the current
        // text in the search box decides that.
        handleSearch(searchView.getText().toString().trim(), false);
        // Rebuilds mModeNameMap as a new list of the lower-cased, non-empty rule names, which
        // AddAutomationSceneFragment.newInstance receives.
        mModeNameMap = Stream.of(mListAutoRuleModel).map(RuleModel::getName)
            .filter(name -> !TextUtils.isEmpty(name)).map(String::toLowerCase).toList();
      }
    } catch (IndexOutOfBoundsException exx) {
      LogUtils.e("Mode Current not exist!");
    }
  }

  /**
   * Two guards apply. First the shared TIME_CLICK debounce from the base class, then the
   * two-second guard that ignores a click on the rule that was just updated. Demo accounts and
   * detached fragments never open the editor.
   */
  @Override
  public void onEditModeClick(RuleModel mode) {
    if (SystemClock.elapsedRealtime() - getLastClickTime() < TIME_CLICK) {
      return;
    }
    if (!isAdded() || isDemoAccount()) return;
    setLastClickTime(SystemClock.elapsedRealtime());
    long timeDelta = SystemClock.elapsedRealtime() - timeLastEditClick;
    if (timeDelta < TIME_EDIT_CLICK && mode.getId() != null && !mode.getId().isEmpty() && mode.getId().equals(modeIdHadEditBefore)) {
      return;
    }
    AddAutomationSceneFragment addAutomationSceneFragment = AddAutomationSceneFragment.newInstance(mModeNameMap, mode);
    FragmentUtils.INSTANCE.replaceFragment(getFragmentManager(), addAutomationSceneFragment, com.mukesh.R.id.content, true);
    // Marked not visible so that focus events on the search box are ignored while the editor is on
    // top.
    isFragmentVisible = false;
  }

  /**
   * Adds one edit item and one delete item. Both gradient stops use the same color resource, so
   * the menu background is one solid color.
   */
  private void initQuickActionAutomation() {
    List<ActionItem> actionItems = new ArrayList<>();
    actionItems.add(new ActionItem(ACTION_EDIT_AUTOMATION, getString(R.string.edit_automation), R.drawable.ic_quick_edit));
    actionItems.add(new ActionItem(ACTION_DELETE_AUTOMATION, getString(R.string.automation_delete), R.drawable.ic_quick_delete));
    int color_bg_front = ResourcesCompat.getColor(getResources(), R.color.bg_quick_scene, null);
    int color_bg_behind = ResourcesCompat.getColor(getResources(), R.color.bg_quick_scene, null);
    setupQuickActionAutomation(actionItems, GradientDrawable.Orientation.LEFT_RIGHT, new int[]{color_bg_front, color_bg_behind},
      ResourcesCompat.getColor(getResources(), R.color.bg_quick_scene, null));
  }

  /**
   * Opens the menu only for an owner or admin on a non-demo account, and only when the item view
   * has both the icon and the name views. The rule is held first so that the menu actions act on
   * it.
   */
  @Override
  public void onItemLongClicked(RuleModel currentMode, View view) {
    if (mAutoModeAdapter == null || !isOwnerOrAdmin() || !isAdded() || isDemoAccount()) {
      return;
    }
    SimpleDraweeView imgIcon = view.findViewById(R.id.icon_img_item_iot);
    TextView tvName = view.findViewById(R.id.status_name_tv_mode_item);
    if (imgIcon != null && tvName != null) {
      setAutoHold(currentMode);
      showAndHandleMenuItemLongClick(requireContext(), imgIcon.getTopLevelDrawable(), currentMode.getImageUrl(), tvName.getText().toString(), currentMode.isEnable(), currentMode);
    }
  }

  /**
   * Order of checks: with no internet the switch is flipped back and nothing is sent; a rule with
   * an empty uid is ignored; a demo account changes only the local model, setting the status
   * detail to "NONE" or "DISABLED"; an online gateway gets the server request; an offline gateway
   * shows an alert and flips the switch back.
   */
  @Override
  public void onEnableAutomation(RuleModel currentMode, boolean enable) {
    if ((getContext() == null) || isDestroyed() || !isAdded()) {
      return;
    }
    if (!isConnectedInternet()) {
      showError(getString(R.string.internet_disconnected));
      mAutoModeAdapter.setEnableItem(currentMode, !enable);
      return;
    }
    String idOpenHab = currentMode.getUid();
    if (TextUtils.isEmpty(idOpenHab)) {
      return;
    }
    mAutomationName = currentMode.getName();

    if (isAdded() && isDemoAccount()) {
      updateStateAutomation(enable, idOpenHab);
      RuleStatusInfo ruleStatusInfo = new RuleStatusInfo();
      ruleStatusInfo.setStatusDetail((enable ? "NONE" : "DISABLED"));
      currentMode.setStatus(ruleStatusInfo);
      mAutoViewModel.updateAuto(currentMode);
    } else if (isGwOnline()) {
      enableAutomation(idOpenHab, enable);
    } else {
      AppUtils.showAlertMsg(getActivity(), getString(R.string.notification), getString(R.string.gw_offline));
      mAutoModeAdapter.setEnableItem(currentMode, !enable);
    }
  }

  private void initSearch() {
    searchView.setHint(R.string.search_automation);
    // Tapping the right-hand drawable clears the text, and the watcher below then runs the search
    // with an empty query.
    searchView.onRightDrawableClicked(editText -> {
      editText.getText().clear();
      return null;
    });
    searchView.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each change to the text filters the grid again using the trimmed text.
        handleSearch(s.toString().trim(), true);
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
    // Gaining focus enters search mode only while this page is visible. Losing focus does not
    // leave it; the cancel button or back does.
    searchView.setOnFocusChangeListener((v, hasFocus) -> {
      if (hasFocus && isFragmentVisible)
        enableSearchMode();
    });
    tCancelSearch.setOnClickListener(v -> {
      disableSearchMode();
    });
  }

  /**
   * Enables or disables a rule on the server by its uid. A token refresh repeats the same call. On
   * success a toast is shown and the local row is updated. On error or failure the request is sent
   * to the local OpenHab server when one is available; otherwise a toast is shown and the adapter
   * rebinds that rule's row.
   */
  private void enableAutomation(String ruleId, boolean enable) {
    if ((getContext() == null) || isDestroyed()) {
      return;
    }
    mAccessToken = AppTokenManager.getInstance().getAccessToken(getContext());
    showProcessDialog();
    Call<BaseResponse<RuleModel>> call =
      ApiUtils.getAutomationSceneService().enableAutomationSiteWhere(mAccessToken, ruleId, enable);
    ApiCallListener.callApi(getActivity(), call, API_NAME_ENABLE_AUTO_SCENE, new ApiResponseListener<BaseResponse<RuleModel>>() {
      @Override
      public void refreshTokenCompleted(String apiName) {
        Log.d(TAG, apiName + " refreshTokenCompleted");
        if (API_NAME_ENABLE_AUTO_SCENE.equals(apiName)) {
          enableAutomation(ruleId, enable);
        }
      }

      @Override
      public void success(String apiName, BaseResponse<RuleModel> modeResponse) {
        Log.d(TAG, apiName + " response: " + modeResponse);
        dismissProcessDialog();
        updateStateAutomation(enable, ruleId);
        notifyItemChanged(ruleId, enable);
      }

      @Override
      public void error(String apiName, String error) {
        Log.d(TAG, apiName + " error: " + error);
        dismissProcessDialog();
        if (isOpenHabAvailable()) {
          enableAutomationOpenHab(ruleId, enable);
        } else {
          FragmentActivity activity = requireActivity();
          if (activity != null) {
            CustomToast.makeText(activity, getString(R.string.process_failed), Toast.LENGTH_SHORT, CustomToast.TypeToast.ERROR).show();
          }
          // Only the first rule whose uid matches is rebound. The model itself is not changed on
          // this path.
          for (int i = 0; i < mListAutoRuleModel.size(); i++) {
            RuleModel modeCategory = mListAutoRuleModel.get(i);
            if (modeCategory.getUid().equals(ruleId)) {
              mAutoModeAdapter.notifyItemChanged(i);
              break;
            }
          }
        }
      }

      @Override
      public void failure(String apiName, String error) {
        Log.d(TAG, apiName + " failure: " + error);
        dismissProcessDialog();
        if (isOpenHabAvailable()) {
          enableAutomationOpenHab(ruleId, enable);
        } else {
          FragmentActivity activity = requireActivity();
          if (activity != null) {
            CustomToast.makeText(activity, getString(R.string.process_failed), Toast.LENGTH_SHORT, CustomToast.TypeToast.ERROR).show();
          }
          for (int i = 0; i < mListAutoRuleModel.size(); i++) {
            RuleModel modeCategory = mListAutoRuleModel.get(i);
            if (modeCategory.getUid().equals(ruleId)) {
              mAutoModeAdapter.notifyItemChanged(i);
              break;
            }
          }
        }
      }
    });
  }

  /**
   * Updates the first rule with the given uid in place: its status is cleared, its enable flag is
   * set and its row is rebound. For example, with rules [a, b, c] and uid b, index 1 is changed
   * and redrawn. With an empty list, or when no uid matches, nothing happens.
   */
  private void notifyItemChanged(String ruleUid, boolean enable) {
    if (mListAutoRuleModel == null || mListAutoRuleModel.isEmpty()) {
      return;
    }
    List<RuleModel> rule = Stream.of(mListAutoRuleModel).filter(ruleModel -> ruleModel.getUid().equals(ruleUid)).toList();
    if (rule == null || rule.isEmpty()) return;
    RuleModel ruleModel = rule.get(0);
    int index = mListAutoRuleModel.indexOf(ruleModel);
    if (index >= 0) {
      ruleModel.setStatus(null);
      ruleModel.setEnable(enable);
      mListAutoRuleModel.set(index, ruleModel);
      mAutoModeAdapter.notifyItemChanged(index);
    }
  }

  /**
   * Sends the same enable request to the local OpenHab server at getServerOpenHabIp. On success
   * the result is handled the same way as a server success. On error the matching row is rebound
   * as well as showing a toast; on failure only the toast is shown.
   */
  private void enableAutomationOpenHab(String ruleId, boolean enable) {
    showProcessDialog();
    Call<String> call =
      ApiUtils.getAutomationSceneServiceOpenHab(getServerOpenHabIp()).enableAutomation(ruleId, enable);
    ApiCallListener.callApi(requireActivity(), call, API_NAME_ENABLE_AUTO_SCENE, new ApiResponseListener<String>() {
      @Override
      public void success(String apiName, String modeResponse) {
        Log.d(TAG, apiName + " response: " + modeResponse);
        dismissProcessDialog();
        updateStateAutomation(enable, ruleId);
        notifyItemChanged(ruleId, enable);
      }

      @Override
      public void error(String apiName, String error) {
        Log.d(TAG, apiName + " error: " + error);
        dismissProcessDialog();
        FragmentActivity activity = requireActivity();
        if (activity != null) {
          CustomToast.makeText(activity, getString(R.string.process_failed), Toast.LENGTH_SHORT, CustomToast.TypeToast.ERROR).show();
        }
        for (int i = 0; i < mListAutoRuleModel.size(); i++) {
          RuleModel modeCategory = mListAutoRuleModel.get(i);
          if (modeCategory.getUid().equals(ruleId)) {
            mAutoModeAdapter.notifyItemChanged(i);
            return;
          }
        }
      }

      @Override
      public void failure(String apiName, String error) {
        Log.d(TAG, apiName + " failure: " + error);
        dismissProcessDialog();
        FragmentActivity activity = requireActivity();
        if (activity != null) {
          CustomToast.makeText(activity, getString(R.string.process_failed), Toast.LENGTH_SHORT, CustomToast.TypeToast.ERROR).show();
        }
      }
    }, "error");
  }

  /**
   * Creating a rule requires a gateway. Without one, an owner or admin is told to add a gateway
   * and other users are told they are not authorized.
   */
  @Override
  public void onAddAutoClicked() {
    if (!mGwId.isEmpty()) {
      onAddModeClick();
    } else {
      showError(getResources().getString((isOwnerOrAdmin() ? R.string.add_gateway_to_add_auto : R.string.you_are_not_authorized)));
    }
  }

  /**
   * Passing null as the model makes the editor create a new rule. The same debounce used for edit
   * clicks applies.
   */
  public void onAddModeClick() {
    if (SystemClock.elapsedRealtime() - getLastClickTime() < TIME_CLICK) {
      return;
    }
    setLastClickTime(SystemClock.elapsedRealtime());
    AddAutomationSceneFragment addAutomationSceneFragment = AddAutomationSceneFragment.newInstance(mModeNameMap, null);
    FragmentUtils.INSTANCE.replaceFragment(getFragmentManager(), addAutomationSceneFragment, com.mukesh.R.id.content, true);
    isFragmentVisible = false;
  }

  /**
   * Demo accounts only stop the spinner. An owner or admin with a gateway reloads with the spinner
   * shown. Everyone else gets the empty state, with the create button hidden and a hint that
   * depends on role.
   */
  @Override
  public void onRefresh() {
    if (isAdded() && isDemoAccount()) {
      Objects.requireNonNull(getSwipeLayout()).setRefreshing(false);
      return;
    }
    if (isOwnerOrAdmin() && !mGwId.isEmpty()) {
      loadAutomationModes(true);
    } else {
      if (!isAdded()) return;
      if (getSwipeLayout() != null)
        getSwipeLayout().setRefreshing(false);
      showNotFoundSmartData();
      mNoDataYet.setText(R.string.no_automation_yet);
      mNoDataDesc.setText((isOwnerOrAdmin() ? R.string.add_gateway_to_add_auto : R.string.you_are_not_authorized));
      bCreate.setVisibility(View.GONE);
    }
  }

  @Override
  public void onBottomMenuItemClick(int position, Object data) {
    // Position 0 edits the rule and position 1 holds it and asks for delete confirmation. Other
    // positions and data that is not a RuleModel are ignored.
    if (data == null || !(data instanceof RuleModel)) return;
    switch (position) {
      case 0:
        onEditModeClick((RuleModel) data);
        break;
      case 1:
        RuleModel model = (RuleModel) data;
        setAutoHold(model);
        showDialogConfirmDeleteAutomation();
        break;
    }
  }

  @Override
  public void onAddAddButtonClick() {
    onAddAutoClicked();
  }

  /**
   * Unlike onEnableAutomation, this goes straight to the server request, without the internet,
   * demo or gateway-online checks.
   */
  @Override
  public void onBottomMenuSwitchChanged(boolean isChecked, Object data) {
    if (data instanceof RuleModel) {
      RuleModel model = (RuleModel) data;
      enableAutomation(model.getUid(), isChecked);
      mAutomationName = model.getName();
    }
  }

  /**
   * While search mode is on and the page is visible, back only leaves search mode and is reported
   * as handled.
   */
  @Override
  public boolean sendBackClick() {
    if (isFragmentVisible && searchModeEnable) {
      disableSearchMode();
      return true;
    }
    return false;
  }

  @Override
  public boolean onBackPressed() {
    // A background thread waits 200 ms after this method has returned, then on the UI thread marks
    // the page visible and clears search focus. Clearing focus cannot re-enter search mode,
    // because the focus listener acts only when focus is gained. The isAdded check skips this if
    // the fragment was detached during the wait.
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          Thread.sleep(200);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        if (!isAdded()) return;
        getActivity().runOnUiThread(() -> {
          isFragmentVisible = true;
          searchView.clearFocus();
        });
      }
    }).start();
    return super.onBackPressed();
  }

  @Override
  public void needClearSearchText() {
    disableSearchMode();
  }

  /**
   * Shows a success toast worded for enable or disable and naming mAutomationName. It does not
   * change any model.
   */
  private void updateStateAutomation(boolean enable, String ruleId) {
    if (isDestroyed()) return;
    if (enable) {
      CustomToast.makeText(requireActivity(), getString(R.string.exec_auto_completed, mAutomationName), Toast.LENGTH_SHORT, CustomToast.TypeToast.SUCCESS).show();
    } else {
      CustomToast.makeText(requireActivity(), getString(R.string.exec_auto_disable, mAutomationName), Toast.LENGTH_SHORT, CustomToast.TypeToast.SUCCESS).show();
    }

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    mAutoModeAdapter = null;
    // Stops the MQTT service started for this screen's activity when the fragment is destroyed.
    stopServiceSw();
  }

  public void stopServiceSw() {
    if (getActivity() == null) return;
    getActivity().stopService(new Intent(getActivity(), MQTTServiceSiteWhere.class));
  }

  /**
   * Copies the stored list so that adding the placeholder row never changes mListAutoRuleModel. In
   * search mode a rule matches when the query is non-empty, its id is not null, and its
   * lower-cased, unaccented name contains the lower-cased, unaccented query, so an empty query
   * matches nothing. Outside search mode an owner or admin on a non-demo account with data gets a
   * trailing placeholder RuleModel, which is left out of the count.
   */
  private void handleSearch(String query, boolean isEmptySearchTextViewEvent) {
    List<RuleModel> originDataList = new ArrayList<>(mListAutoRuleModel);
    List<RuleModel> resultDataList = originDataList;
    if (searchModeEnable) {
      resultDataList = Stream.of(mListAutoRuleModel).filter(d -> {
        boolean filterQueryUtf8 = false;
        if (!query.isEmpty() && d.getId() != null) {
          filterQueryUtf8 = StringUtils.unaccent(d.getName().toLowerCase()).contains(StringUtils.unaccent(query.toLowerCase()));
          return filterQueryUtf8;
        }
        return false;
      }).toList();
    }
    if (isOwnerOrAdmin() && !searchModeEnable && !isDemoAccount() && !isDataEmpty()) {
      resultDataList.add(new RuleModel());
    }
    mAutoModeAdapter.addAll(resultDataList);
    // Example: three rules shown to an owner outside search mode give four adapter items, and the
    // count shown is 4 - 1 = 3.
    int modelCategoriesSize = resultDataList.size();
    if (isOwnerOrAdmin() && !searchModeEnable && !isDemoAccount()) {
      modelCategoriesSize -= 1;
    }
    if (modelCategoriesSize <= 0 && searchModeEnable) {
      showNotFoundSmartWhenSearch();
    } else {
      if (isDataEmpty()) {
        // A member is told they are not authorized. Otherwise the hint depends on whether a
        // gateway exists.
        mNoDataDesc.setText(getString((isMember() ? R.string.you_are_not_authorized : (mGwId.isEmpty() ? R.string.add_gateway_to_add_auto : R.string.execute_job_over_automation))));
        showNotFoundSmartData();
      } else {
        showLabelCountSmart();
      }
    }
    if (searchModeEnable) {
      mNoDataDesc.setVisibility(View.VISIBLE);
      labelList.setVisibility(View.GONE);
      String sceneFound = modelCategoriesSize + " ";
      String lable = modelCategoriesSize > 1 ? getString(R.string.automations) : getString(R.string.automation);
      String sceneText = getResources().getString(R.string.search_found, sceneFound, lable.toLowerCase());
      // The highlight starts at the length of the template rendered with empty arguments and
      // trimmed, and runs to the end of the text, so the count and label take the primary color.
      int startSpan = getResources().getString(R.string.search_found, "", "").trim().length();
      int endSpan = sceneText.length();
      StringUtils.setTextColorSpan(mNumOfScene, sceneText, startSpan, endSpan, getResources().getColor(R.color.colorPrimary));
    } else {
      if (!isDataEmpty()) {
        mNoDataDesc.setVisibility(View.GONE);
        labelList.setVisibility(View.VISIBLE);
        mNumOfScene.setText("" + modelCategoriesSize);
        // A count of 0 or 1 uses the singular label, anything above 1 the plural.
        if (modelCategoriesSize == 0 || modelCategoriesSize == 1) {
          labelList.setText(getString(R.string.automation).toLowerCase());
        } else labelList.setText(getString(R.string.automations).toLowerCase());
      }
    }
  }

  private void enableSearchMode() {
    // The flag is set before handleSearch runs so that the current text is applied as a filter
    // right away.
    searchModeEnable = true;
    tCancelSearch.setVisibility(View.VISIBLE);
    handleSearch(searchView.getText().toString().trim(), true);
  }

  private void disableSearchMode() {
    if (!isAdded())
      return;
    // The flag is cleared before setText(""), because setText fires the watcher and its
    // handleSearch then rebuilds the full list, with the placeholder row, instead of an empty
    // search result.
    searchModeEnable = false;
    AppUtils.hideSoftKeyboard(requireActivity());
    searchView.setText("");
    searchView.clearFocus();
    mNoDataDesc.setVisibility(View.VISIBLE);
    tCancelSearch.setVisibility(View.GONE);
  }
}
