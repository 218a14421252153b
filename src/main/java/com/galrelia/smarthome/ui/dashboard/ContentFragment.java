/*
 * Hosts the main screen: a pager of four tab fragments (dashboard, home, smart, settings) driven
 * by a five-slot bottom bar. The middle slot of the bar opens voice input instead of a page.
 * Bottom-bar positions and pager indices differ, so bar slots 3 and 4 map to pages 2 and 3. When
 * the pager adapter calls back, listeners go on each tab's child fragment manager, and those
 * listeners hide the bar while nested screens are open. EventBus string events jump between tabs,
 * and microphone permission results either open the voice sheet or guide the user to app settings.
 * A role check at start can force a logout.
 */
package com.galrelia.smarthome.ui.dashboard;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.base.BaseFragment;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.model.user.ListRoleResponse;
import com.galrelia.smarthome.service.model.user.RoleModel;
import com.galrelia.smarthome.service.model.user.UserData;
import com.galrelia.smarthome.service.vm.account.AccountViewModel;
import com.galrelia.smarthome.ui.dialog.AcceptDialog;
import com.galrelia.smarthome.ui.dialog.ChooseDialog;
import com.galrelia.smarthome.ui.home.HomeFragment;
import com.galrelia.smarthome.ui.mode.SmartFragment;
import com.galrelia.smarthome.ui.setting.SettingsFragment;
import com.galrelia.smarthome.ui.setting.manadevice.DeviceManagementFragment;
import com.galrelia.smarthome.ui.voice.VoiceSTTFragment;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.AppUtils;
import com.galrelia.smarthome.utils.FragmentUtils;
import com.galrelia.smarthome.utils.LogUtils;
import com.galrelia.smarthome.utils.PermissionUtil;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.galrelia.smarthome.utils.UserPreferencesUtils;
import com.galrelia.smarthome.utils.view.bar.bottombar.BottomBarIconItem;
import com.galrelia.smarthome.utils.view.bar.bottombar.BottomBarView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContentFragment extends BaseFragment implements PermissionUtil.PermissionResult, BottomBarView.OnBottombarListener {

    /**
     * Preference key that counts consecutive microphone denials; onGrantedAll clears it when
     * permission is granted.
     */
    private static final String KEY_COUNT_MICRO_PERMISSION_DENIAL = "KEY_COUNT_MICRO_PERMISSION_DENIAL";
    /**
     * These constants are bottom-bar slots, not pager indices. They match only for 0 and 1,
     * because the pager holds four pages (0 dashboard, 1 home, 2 smart, 3 settings) and bar slot 2
     * is the voice button.
     */
    private static final int PAGE_DASHBOARD = 0;
    private static final int PAGE_HOME = 1;
    private static final int PAGE_SMART = 3;
    private static final int PAGE_SETTING = 4;
    private static final int PAGE_VOICE = 2;
    /**
     * Argument key read by setDefaultSelectedBottomBar; true preselects the settings slot.
     */
    private static final String UPDATE_SETTING = "update";
    @Nullable
    private View mView;
    /**
     * Created in onCreate so the MQTT account request starts before any view exists.
     */
    private AccountViewModel mAccountViewModel;
    private NonSwipeableViewPager mViewPager;
    /**
     * Tab fragments in pager order, built once in onCreate and kept across view recreation because
     * the instance is retained.
     */
    private List<BaseFragment> mListFragment;
    private BottomBarView bottomNavigationView;
    private boolean smartLoad = false;
    private boolean homeLoad;
    /**
     * Set after the first dashboard load, so later scroll callbacks on page 0 do not reload its
     * rooms and scenes.
     */
    private boolean dashboardLoad;
    private ScreenPagerAdapter pagerAdapter;
    /**
     * Child fragment managers of the four tabs, captured by initScreenManager; each stays null
     * until its tab fragment can supply one.
     */
    private FragmentManager dashboardManager;
    private FragmentManager roomManager;
    private FragmentManager smartManager;
    private FragmentManager settingManager;
    private ChooseDialog cDialog;

    public ContentFragment() {

    }

    /**
     * Stores isUpdate under UPDATE_SETTING; true makes the settings slot the initially selected
     * bar item.
     */
    public static ContentFragment newInstance(boolean isUpdate) {
        ContentFragment contentFragment = new ContentFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(UPDATE_SETTING, isUpdate);
        contentFragment.setArguments(bundle);
        return contentFragment;
    }

    @Override
    protected boolean getDarkMode() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so mListFragment and its fragment
        // objects survive while only the view is rebuilt.
        setRetainInstance(true);
        mAccountViewModel = new ViewModelProvider(this).get(AccountViewModel.class);
        mAccountViewModel.initRepo(getActivity());
        String gateWayPw = AppTokenManager.getInstance().getGatewayPw(getContext());
        // A missing gateway password is sent as an empty string, so getMqttAccServer never
        // receives null.
        gateWayPw = gateWayPw == null ? "" : gateWayPw;
        mAccountViewModel.getMqttAccServer(gateWayPw);
        // Insertion order defines the pager indices used throughout: 0 dashboard, 1 home, 2 smart,
        // 3 settings.
        mListFragment = new ArrayList<>();
        mListFragment.add(new DashboardFragment());
        mListFragment.add(new HomeFragment());
        mListFragment.add(new SmartFragment());
        mListFragment.add(new SettingsFragment());
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws if the same subscriber registers twice, so this guard covers repeated
        // onStart calls.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * POSTING delivers on the poster's thread, and this handler changes views, so events are
     * expected from the main thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(String event) {
        if ("transit_to_device".equals(event)) {
            // go to room fragment
            mViewPager.setCurrentItem(PAGE_HOME, false);
            bottomNavigationView.setSelectItem(PAGE_HOME);
        } else if ("transit_to_scene".equals(event)) {
            // Pager index 2 is the smart page, and it is shown together with bar slot PAGE_SMART
            // (3).
            mViewPager.setCurrentItem(2, false);
            bottomNavigationView.setSelectItem(PAGE_SMART);
        } else if ("transit_to_scene_fav".equals(event) || "transit_to_device_fav".equals(event)) {
            // PAGE_SETTING is 4, which is past the last of the four pages; ViewPager clamps an
            // index beyond its count to the last page, which is settings.
            mViewPager.setCurrentItem(PAGE_SETTING, false);
            bottomNavigationView.setSelectItem(PAGE_SETTING);
        } else if ("transit_to_device_ota".equals(event)) {
            // Nothing is added when device management is already the top shown fragment, so
            // repeated OTA events do not stack copies.
            Fragment topFragment = FragmentUtils.INSTANCE.getTopShow(getActivity().getSupportFragmentManager());
            if (topFragment != null && topFragment instanceof DeviceManagementFragment) {
                return;
            }
            DeviceManagementFragment deviceManagementFragment = new DeviceManagementFragment();
            FragmentUtils.INSTANCE.addFragment(getActivity().getSupportFragmentManager(), deviceManagementFragment, R.id.container, false, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mView must be set before initViewPager, which looks up the pager inside it.
        mView = inflater.inflate(R.layout.fragment_content, container, false);
        bottomNavigationView = mView.findViewById(R.id.bottom_navigation_view);
        initViewPager();
        return mView;
    }

    public List<String> getListSceneIdOfAdapterFromScreenScene() {
        // Index PAGE_VOICE (2) holds the SmartFragment in pager order; the size check guards the
        // list before the cast.
        if (mListFragment != null && mListFragment.size() > 3) {
            SmartFragment smartFragment = (SmartFragment) mListFragment.get(PAGE_VOICE);
            return smartFragment.getListSceneIdOfAdapter();
        } else {
            // Before onCreate the list is null, so callers get an empty list.
            return new ArrayList<>();
        }
    }

    private void initViewPager() {
        mViewPager = (NonSwipeableViewPager) mView.findViewById(R.id.fragment_container);
        pagerAdapter = new ScreenPagerAdapter(getChildFragmentManager(), mListFragment);
        mViewPager.setAdapter(pagerAdapter);
        // A limit of 3 on each side keeps all four pages alive at once, so tab fragments and their
        // child managers are not destroyed when switching tabs.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // This callback fires on each scroll step for the left page. Smart and home reload
                // their data every time, while dashboard loads only once, guarded by
                // dashboardLoad.
                if (position == 2) {
                    //refresh data
                    SmartFragment smartFragment = (SmartFragment) mListFragment.get(position);
                    if (smartFragment == null) {
                        return;
                    }
                    smartFragment.initData();
                    smartLoad = true;
                } else if (position == PAGE_HOME) {
                    HomeFragment homeFragment = (HomeFragment) mListFragment.get(position);
                    if (homeFragment == null) {
                        return;
                    }
                    homeFragment.initData();
                    homeLoad = true;
                } else if (position == PAGE_DASHBOARD) {
                    LogUtils.d("Dashboard choose");
                    DashboardFragment dashboardFragment = (DashboardFragment) mListFragment.get(position);
                    if (dashboardFragment == null) {
                        return;
                    }
                    if (dashboardLoad) {
                        return;
                    }
                    dashboardFragment.getListRoom();
                    dashboardFragment.getListScene();
                    dashboardFragment.startProcessDeviceChoose();
                    dashboardLoad = true;
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Back-stack listeners are attached only when the adapter calls this listener, because a
        // tab's child manager is reachable only after that tab fragment is attached.
        pagerAdapter.setListener(() -> initScreenManager());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The bar is built before a default item is selected; both steps need the view created in
        // onCreateView.
        initBottomBarView();
        setDefaultSelectedBottomBar();
        getCurrentRoleUserIntoHome();
    }

    @Override
    public boolean onBackPressed() {
        try {
            // Hiding the keyboard is best effort; a failure here must not stop back handling.
            AppUtils.hideSoftKeyboard(requireActivity());
        } catch (Exception ignored) {
        }

        boolean result = false;
        if (mViewPager == null || !isAdded()) {
            return result;
        }

        // Back goes to the fragment the adapter registered for the current page; a null result
        // means back is not handled and false is returned.
        BaseFragment baseFragment = (BaseFragment) pagerAdapter.getRegisteredFragment(mViewPager.getCurrentItem());

        if (baseFragment instanceof SmartFragment) {
            SmartFragment smartFragment = (SmartFragment) baseFragment;
            // The smart page's current tab fragment gets the first chance; if it consumes the back
            // click, the smart fragment's own handler is skipped.
            if (smartFragment.getCurrentTabFragment() != null && smartFragment.getCurrentTabFragment().sendBackClick()) {
                return true;
            }
        }

        if (baseFragment != null) {
            result = baseFragment.onBackPressed();
        }

        return result;
    }

    private void askPermission() {
        // Results come back through onGrantedAll or onError on this fragment.
        PermissionUtil permissionUtil = new PermissionUtil(this);
        permissionUtil.setPermissionResult(this);
        permissionUtil.requestPermission(new String[]{Manifest.permission.RECORD_AUDIO});
    }

    @Override
    public void onGrantedAll() {
        // Nothing is shown if the fragment has no activity; the cast expects the host to be a
        // DashboardActivity.
        DashboardActivity activity = (DashboardActivity) getActivity();
        if (activity == null) {
            return;
        }
        // Voice input opens on the activity's fragment manager as a dialog styled with the
        // bottom-sheet theme.
        VoiceSTTFragment voiceSTTFragment = new VoiceSTTFragment();
        voiceSTTFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.BottomSheetDialogTheme);
        voiceSTTFragment.show(activity.getSupportFragmentManager(), "");
        // A grant resets the denial counter, so later denials count again from zero.
        PreferencesUtiles.removePref(getContext(), KEY_COUNT_MICRO_PERMISSION_DENIAL);
    }

    @Override
    public void onError() {
        if (isDetached()) {
            return;
        }

        // The counter starts at 0 and is incremented after the check. Denials one to three read 0,
        // 1 and 2 and show nothing; the fourth reads 3 and shows the settings dialog, and so does
        // each denial after it.
        int countDeny = PreferencesUtiles.getSpInt(getContext(), KEY_COUNT_MICRO_PERMISSION_DENIAL, 0);

        // Hiển thị dialog hưỡng dẫn cấp permission
        if (countDeny > 2) {
            showDialogGoToPermissionSetting();
        }
        PreferencesUtiles.setSpInt(getContext(), KEY_COUNT_MICRO_PERMISSION_DENIAL, countDeny + 1);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mViewPager != null) {
            // Detaching the adapter and dropping view references frees the old view while the
            // retained fragment and its tab list remain.
            mViewPager.setAdapter(null);
            mViewPager = null;
        }
        mView = null;
    }

    @Override
    public void onItemClick(int position) {
        // First maps the bar slot to a pager index. Slot 2 requests the microphone instead of
        // changing pages, and slots 3 and 4 open pages 2 and 3.
        switch (position) {
            case PAGE_DASHBOARD:
                mViewPager.setCurrentItem(0, false);
                break;
            case PAGE_HOME:
                mViewPager.setCurrentItem(1, false);
                break;
            case PAGE_VOICE:
                askPermission();
                break;
            case PAGE_SMART:
                mViewPager.setCurrentItem(2, false);
                break;
            case PAGE_SETTING:
                mViewPager.setCurrentItem(3, false);
                break;
        }
        // Then matches bar visibility to the chosen tab's back stack. The voice slot has no case
        // here, and a null manager means listeners are not attached yet, so visibility is left as
        // it is.
        switch (position) {
            case PAGE_HOME:
                if (roomManager != null) {
                    showOrHideBottomBar(roomManager.getBackStackEntryCount());
                }
                break;
            case PAGE_SMART:
                if (smartManager != null) {
                    showOrHideBottomBar(smartManager.getBackStackEntryCount());
                }
                break;
            case PAGE_SETTING:
                if (settingManager != null) {
                    showOrHideBottomBar(settingManager.getBackStackEntryCount());
                }
                break;
            case PAGE_DASHBOARD:
                if (dashboardManager != null) {
                    showOrHideBottomBar(dashboardManager.getBackStackEntryCount());
                }
                break;
        }
    }

    private void initBottomBarView() {
        Drawable homeIcon = getContext().getResources().getDrawable(R.drawable.ic_dashboard_bottombar);
        Drawable homeOffIcon = getContext().getResources().getDrawable(R.drawable.ic_dashboard_bottombar_gray);
        Drawable favIcon = getContext().getResources().getDrawable(R.drawable.ic_room_bottombar);
        Drawable favOffIcon = getContext().getResources().getDrawable(R.drawable.ic_room_bottombar_gray);
        Drawable voiceIcon = getContext().getResources().getDrawable(R.drawable.ic_microphone);
        Drawable smartIcon = getContext().getResources().getDrawable(R.drawable.ic_automation_bottombar);
        Drawable smartOffIcon = getContext().getResources().getDrawable(R.drawable.ic_automation_bottombar_gray);
        Drawable settingIcon = getContext().getResources().getDrawable(R.drawable.ic_account_bottombar);
        Drawable settingOffIcon = getContext().getResources().getDrawable(R.drawable.ic_account_bottombar_gray);
        int sizeNormal = getResources().getDimensionPixelOffset(R.dimen._20sdp);
        int sizeMinus2 = getResources().getDimensionPixelOffset(R.dimen._18sdp);
        int maxSize = getResources().getDimensionPixelOffset(R.dimen.design_bottom_navigation_height);
        int sizeScale = getResources().getDimensionPixelOffset(R.dimen._18sdp);
        int sizeScale2 = getResources().getDimensionPixelOffset(R.dimen._20sdp);
        // Items are in bar-slot order, matching the PAGE_ constants, and only the dashboard item
        // starts selected. The voice item has no selected icon and uses FIT_CENTER at the full bar
        // height.
        bottomNavigationView.initNavigation(new BottomBarIconItem[]{
                initBottomBarItem(homeIcon, homeOffIcon, true, ImageView.ScaleType.CENTER_INSIDE, 0, sizeNormal),
                initBottomBarItem(favIcon, favOffIcon, false, ImageView.ScaleType.CENTER_INSIDE, 0, sizeMinus2),
                initBottomBarItem(null, voiceIcon, false, ImageView.ScaleType.FIT_CENTER, 0, maxSize),
                initBottomBarItem(smartIcon, smartOffIcon, false, ImageView.ScaleType.CENTER_INSIDE, 0, sizeScale),
                initBottomBarItem(settingIcon, settingOffIcon, false, ImageView.ScaleType.CENTER_INSIDE, 0, sizeScale2)});
        bottomNavigationView.setOnBottomBarListener(this);
    }

    private BottomBarIconItem initBottomBarItem(Drawable icon, Drawable iconUnSelected, boolean isSelect, ImageView.ScaleType scaleType, int padding, int height) {
        return new BottomBarIconItem.Builder()
                .setWidth(0)
                .setHeight(height)
                .setIconSelected(icon)
                .setIconUnSelected(iconUnSelected)
                .setSelected(isSelect)
                .setImageScaleType(scaleType)
                .setPadding(padding)
                .build();
    }

    private void setDefaultSelectedBottomBar() {
        // Missing arguments and a false update flag both select the dashboard slot.
        Bundle bundle = getArguments();
        if (bundle != null) {
            boolean isUpdate = bundle.getBoolean(UPDATE_SETTING, false);
            if (isUpdate) {
                bottomNavigationView.setSelectItem(PAGE_SETTING);
            } else {
                bottomNavigationView.setSelectItem(PAGE_DASHBOARD);
            }
        } else {
            bottomNavigationView.setSelectItem(PAGE_DASHBOARD);
        }
    }

    private void showDialogGoToPermissionSetting() {
        cDialog = ChooseDialog.newInstance(getString(R.string.warning),
                getString(R.string.permission_not_granted));
        cDialog.setOnConfirmListener(new ChooseDialog.OnConfirmListener() {
            @Override
            public void onConfirmed() {
                // open app setting menu
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Opens this app's system details page, where the user can grant the microphone by
                // hand.
                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                intent.setData(uri);
                requireContext().startActivity(intent);
            }

            @Override
            public void onCancel() {

            }
        });
        cDialog.show(getChildFragmentManager(), "");
    }

    private void initScreenManager() {
        // Runs again on each adapter callback while any manager is still null, and all four lookup
        // methods rerun each time.
        if (dashboardManager == null || roomManager == null || smartManager == null || settingManager == null) {
            // getChildFragmentManager throws when a tab fragment is not yet attached. That
            // exception is caught and printed here, and any managers captured before the failure
            // are kept.
            try {
                listenerDashboardFragmentManager();
                listenerRoomFragmentManager();
                listenerSmartFragmentManager();
                listenerSettingFragmentManager();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void listenerDashboardFragmentManager() {
        if (mListFragment.isEmpty()) {
            return;
        }
        Fragment homeFragment = mListFragment.get(PAGE_DASHBOARD);
        // Unlike the other three lookups, this one returns early instead of throwing when its
        // fragment is not yet added, which leaves dashboardManager null for a later retry.
        if (!homeFragment.isAdded()) {
            return;
        }
        dashboardManager = homeFragment.getChildFragmentManager();
        dashboardManager.addOnBackStackChangedListener(() -> {
            // Every back-stack change hides the keyboard, but only the visible tab updates the
            // bar, so changes in off-screen tabs leave it alone.
            hideKeyboardWhenAddFragment();
            int count = dashboardManager.getBackStackEntryCount();
            if (mViewPager.getCurrentItem() != PAGE_DASHBOARD) {
                return;
            }
            showOrHideBottomBar(count);
        });
    }

    private void listenerRoomFragmentManager() {
        roomManager = mListFragment.get(1).getChildFragmentManager();
        roomManager.addOnBackStackChangedListener(() -> {
            hideKeyboardWhenAddFragment();
            int count = roomManager.getBackStackEntryCount();
            if (mViewPager.getCurrentItem() != PAGE_HOME) {
                return;
            }
            showOrHideBottomBar(count);
        });
    }

    private void listenerSmartFragmentManager() {
        smartManager = mListFragment.get(2).getChildFragmentManager();
        smartManager.addOnBackStackChangedListener(() -> {
            hideKeyboardWhenAddFragment();
            int count = smartManager.getBackStackEntryCount();
            if (mViewPager.getCurrentItem() != 2) {
                return;
            }
            showOrHideBottomBar(count);
        });
    }

    private void listenerSettingFragmentManager() {
        settingManager = mListFragment.get(3).getChildFragmentManager();
        settingManager.addOnBackStackChangedListener(() -> {
            hideKeyboardWhenAddFragment();
            int count = settingManager.getBackStackEntryCount();
            if (mViewPager.getCurrentItem() != 3) {
                return;
            }
            showOrHideBottomBar(count);
        });
    }

    private void showOrHideBottomBar(int count) {
        // The argument is true whenever the tab has nested screens on its back stack, so the bar
        // is hidden over nested screens and shown at a tab's root.
        bottomNavigationView.setHidingAnimation(count > 0);
    }

    private void getCurrentRoleUserIntoHome() {
        // The check is skipped when no user is stored or the home token is empty.
        String homeToken = AppTokenManager.getInstance().getHomeToken(requireContext());
        UserData userData = UserPreferencesUtils.getUserData(requireContext());
        if (userData == null || homeToken.isEmpty()) {
            return;
        }
        RoleModel roleModel = new RoleModel();
        roleModel.setResToken(homeToken);
        roleModel.setUserId(userData.getUserId());
        // The locally stored role for this home is read before the request, so the response is
        // compared with the role the app had at call time.
        String currRole = UserPreferencesUtils.getRoleOfHomeToString(UserPreferencesUtils.getListRoleData(requireContext()), homeToken);
        ApiUtils.getUserService().getRoleUserIntoHome(roleModel).enqueue(new Callback<ListRoleResponse>() {
            @Override
            public void onResponse(@NonNull Call<ListRoleResponse> call, @NonNull Response<ListRoleResponse> response) {
                // A response can arrive after the fragment has left its activity; it is then
                // dropped, because showing a dialog needs an attached fragment.
                if (!isAdded()) {
                    return;
                }
                if (response.isSuccessful()) {
                    ListRoleResponse roleResponse = response.body();
                    // An unsuccessful HTTP response does nothing, but a successful one with no
                    // role data counts as a changed role.
                    if (roleResponse == null || roleResponse.getData() == null || roleResponse.getData().isEmpty()) {
                        handleRoleHasBeenChanged(true);
                        return;
                    }
                    RoleModel data = roleResponse.getData().get(0);
                    if (data == null) {
                        return;
                    }
                    // Only the first returned role is compared; any difference from the stored
                    // role string triggers the dialog.
                    handleRoleHasBeenChanged(!currRole.equals(data.getRole()));
                }
            }

            // Network failures are ignored, and no dialog is shown.
            @Override
            public void onFailure(@NonNull Call call, @NonNull Throwable t) {

            }
        });
    }

    private void handleRoleHasBeenChanged(boolean bool) {
        // False means the role is unchanged, so no dialog is shown.
        if (!bool) {
            return;
        }
        AcceptDialog acceptDialog = AcceptDialog.newInstance(
                getString(R.string.notification), getString(R.string.role_has_been_changed), getString(R.string.ok));
        // Confirming logs the user out through a fresh AccountViewModel lookup; because the dialog
        // is not cancelable, back or an outside touch cannot dismiss it.
        acceptDialog.setConfirmListener(() -> {
            AccountViewModel mAccountViewModel = new ViewModelProvider(this).get(AccountViewModel.class);
            mAccountViewModel.initRepo(requireActivity());
            mAccountViewModel.doLogout();
        });
        acceptDialog.setCancelable(false);
        acceptDialog.show(getParentFragmentManager(), "");
    }

    private void hideKeyboardWhenAddFragment() {
        try {
            // Attachment is checked first so requireActivity is not called while detached; any
            // exception is logged rather than thrown.
            if (!isAdded() || requireActivity().isFinishing()) return;
            AppUtils.hideSoftKeyboard(requireActivity());
        } catch (Exception ex) {
            LogUtils.e("hideKeyboardWhenAddFragment exception " + ex.toString());
        }
    }
}
