package com.galrelia.smarthome.ui.dashboard;

import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Stream;
import com.google.gson.JsonObject;
import com.orhanobut.logger.Logger;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.base.BaseFragmentControl;
import com.galrelia.smarthome.service.api.ApiCallListener;
import com.galrelia.smarthome.service.api.ApiResponseListener;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.device.DeviceCommandService;
import com.galrelia.smarthome.service.device.IconDeviceTypeService;
import com.galrelia.smarthome.service.event.CloseAllCameraFragmentMessage;
import com.galrelia.smarthome.service.model.area.ImageIcon;
import com.galrelia.smarthome.service.model.area.ImageIconResponse;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType;
import com.galrelia.smarthome.service.model.device.infrared.InfraredTypeResponse;
import com.galrelia.smarthome.service.model.device.type.IconDeviceType;
import com.galrelia.smarthome.service.model.device.type.IconDeviceTypeResponse;
import com.galrelia.smarthome.service.model.mode.FavoriteData;
import com.galrelia.smarthome.service.model.mode.FavouriteDataResponse;
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo;
import com.galrelia.smarthome.service.model.mode.ModeHomeResponse;
import com.galrelia.smarthome.service.model.user.ListRoleResponse;
import com.galrelia.smarthome.service.model.user.MqttUserData;
import com.galrelia.smarthome.service.vm.FavDataViewModel;
import com.galrelia.smarthome.service.vm.IconDeviceTypeViewModel;
import com.galrelia.smarthome.service.vm.ImageIconViewModel;
import com.galrelia.smarthome.service.vm.InfraredViewModel;
import com.galrelia.smarthome.service.vm.ModeAreaViewModel;
import com.galrelia.smarthome.ui.dashboard.presenter.DashboardPresenter;
import com.galrelia.smarthome.ui.device.DeviceListAdapter;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.ui.device.ItemClickListener;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.CustomToast;
import com.galrelia.smarthome.utils.FragmentUtils;
import com.galrelia.smarthome.utils.LogUtils;
import com.galrelia.smarthome.utils.UserPreferencesUtils;
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh;
import java.util.List;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

/**
 * This dashboard fragment shows favourite scenes and devices. It syncs modes, favourites, icons
 * and device types from the API into view models and adapters.
 */
public class DashboardFragment extends BaseFragmentControl implements StatusAdapter.ItemClickListener,
        ItemClickListener, DashboardPresenter.OnDashboardPresenterListener {

    private static final String TAG;
    private int mRows;
    private List<ModeHomeInfo> mModeItems;
    private GridLayoutManager mGmDevice;
    private StatusAdapter mStatusAdapter;
    private DeviceListAdapter mDeviceChooseAdapter;
    private DeviceCommandService mDeviceCommandService;
    private boolean shouldUpdateSensor = true;

    private List<DeviceEntity> mListSensor;
    private List<FavoriteData> mFavsScene;
    private RelativeLayout mLayoutScenes;
    private CardView cardAddFavScene;
    private String mAccessToken;
    private ModeAreaViewModel mModeAreaViewModel;
    private FavDataViewModel mFavDataViewModel;
    private boolean mIsRefresh;
    private TextView mHomeStatus, mHomeName;
    private InfraredViewModel mInfraredViewModel;
    private ImageIconViewModel mImageIconViewModel;
    private IconDeviceTypeViewModel mIconDeviceTypeViewModel;
    private boolean mIsLoadedDevice = false;
    private RecyclerView mListFavDevice;
    private String mHomeToken;
    private TextView mNumOfScene, tTitleScene;
    private CustomSwipeToRefresh swipeContainer;

    /**
     * POSTING delivers the event on the thread that posted it.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(CloseAllCameraFragmentMessage event) {
        Logger.d("DEVLOG onMessageEvent CloseAllCameraFragmentMessage");
        // Only an event with state true removes the camera fragments. They are removed in the
        // order playback, history, camera, and each one is skipped if it is not present.
        if (event.getState()) {
            try {
                FragmentManager fragmentManager = getChildFragmentManager();
                Fragment cameraFragment = fragmentManager.findFragmentByTag("NewCameraFragment");
                Fragment historyFragment = fragmentManager.findFragmentByTag("CameraHistoryFragment");
                Fragment playbackFragment = fragmentManager.findFragmentByTag("FragmentPlaybackCamera");

                if (playbackFragment != null) {
                    FragmentUtils.INSTANCE.removeFragment(fragmentManager, playbackFragment);
                }
                if (historyFragment != null) {
                    FragmentUtils.INSTANCE.removeFragment(fragmentManager, historyFragment);
                }
                if (cameraFragment != null) {
                    FragmentUtils.INSTANCE.removeFragment(fragmentManager, cameraFragment);
                }
            } catch (IllegalStateException ex) {
                Logger.e("exception " + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }


    /**
     * Loads the current home's modes and then its favourite scenes. Nothing is requested without a
     * context or after the fragment is destroyed.
     */
    void getListScene() {
        if (getContext() != null && !isDestroyed()) {
            String homeToken = AppTokenManager.getInstance().getHomeToken(getContext());
            mAccessToken = AppTokenManager.getInstance().getAccessToken(getContext());
            Call<ModeHomeResponse> call = ApiUtils.getModeService().getListMode(mAccessToken, homeToken);
            ApiCallListener.callApi(getActivity(), call, "GetListModeFromDashBoard", new ApiResponseListener<ModeHomeResponse>() {
                @Override
                public void success(String tag, ModeHomeResponse response) {
                    // An unsuccessful or null response leaves the cached modes and favourites
                    // untouched.
                    if (response == null || !response.isSuccess()) return;

                    if (response.getData() != null) {
                        mModeItems = response.getData();
                        if (mModeItems != null) {
                            syncModeData(mModeItems);
                            // Favourites are loaded only after modes are stored, because
                            // displaying them filters mModeItems.
                            loadFavScene();
                        }
                    } else {
                        // Null data with modes already cached clears them and syncs the empty
                        // list, so old scenes disappear. With nothing cached, nothing happens.
                        if (mModeItems != null) {
                            mModeItems.clear();
                            syncModeData(mModeItems);
                            loadFavScene();
                        }
                    }
                }

                @Override
                public void error(String tag, String message) {
                    handleError(message);
                }

                @Override
                public void failure(String tag, String message) {
                    handleError(message);
                }

                @Override
                public void refreshTokenCompleted(String tag) {
                    // The token refresh retries only the request with this tag. The other
                    // listeners follow the same pattern with their own tags.
                    if ("GetListModeFromDashBoard".equals(tag)) {
                        getListScene();
                    }
                }
            });
        }
    }


    @Override
    public void onRefresh() {
        if (!isAdded()) return;
        // Demo accounts never refresh. The spinner is just stopped.
        if (isDemoAccount()) {
            swipeContainer.setRefreshing(false);
            return;
        }
        // A refresh within 5000 ms of the last accepted one is ignored. For example, last at
        // 10,000 ms and a swipe at 13,500 ms gives 3,500 < 5,000, so nothing is sent.
        // elapsedRealtime is monotonic, so wall-clock changes do not affect the throttle.
        if (SystemClock.elapsedRealtime() - getLastRefresh() < 5000){
            swipeContainer.setRefreshing(false);
            return;
        }
        // The timestamp is recorded before any request starts, so repeated swipes while requests
        // are still in flight are also throttled.
        setLastRefresh(SystemClock.elapsedRealtime());

        // The refresh flags are reset before the requests start, so their callbacks see a refresh
        // in progress.
        mIsRefresh = true;
        shouldUpdateSensor = true;
        mIsLoadedDevice = false;

        setRefreshSyncState();
        getListDevice();
        getImageIconAll();
        getInfraredDeviceType();
        getListIconDeviceType();
        startProcessDeviceChoose();
        getListScene();
        getLatestHome();
        sendCmdSensor();
        setMSendRefreshSuccess(false);
        setRefreshAll(false);
        checkMqttServiceAlive();
        shouldSetLanguageToServer();
    }

    /**
     * Sends refreshStatus to each sensor in mListSensor. An empty list sends nothing and only
     * shows the spinner.
     */
    private void sendCmdSensor() {
        showRefresh();
        for (DeviceEntity d : mListSensor) {
            try {
                // Only the first command channel of each sensor is used. The try is per device, so
                // a sensor without a channel is logged and the loop goes on.
                String channelName = d.getItemChannelLinkClass().getCommand().get(0);
                doSendCmd(channelName, "refreshStatus", d);
            } catch (Exception e) {
                LogUtils.e("Command Channel not exist");
            }
        }
    }

    private void showRefresh() {
        try {
            // The spinner is cleared after 3000 ms whatever the state of the requests.
            getSwipeLayout().setRefreshing(true);
            getMHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getSwipeLayout().setRefreshing(false);
                }
            }, 3000);
        } catch (Exception e) {
            LogUtils.e("Error show refresh");
        }
    }

    private void loadFavScene() {
        if (getContext() != null && !isDestroyed()) {
            mAccessToken = AppTokenManager.getInstance().getAccessToken(getContext());
            Call<FavouriteDataResponse> call = ApiUtils.getModeService().getListFavouriteData(mAccessToken, "SCENE");
            ApiCallListener.callApi(getActivity(), call, "GetFavScene", new ApiResponseListener<FavouriteDataResponse>() {
                @Override
                public void success(String tag, FavouriteDataResponse response) {
                    // A null or empty favourite list hides the scene layout, shows the add card
                    // and deletes stored scene favourites.
                    if (response != null && response.getData() != null && response.getData().size() > 0) {
                        mFavsScene = response.getData();
                        syncFavSceneData(mFavsScene);
                        displaySceneFromFavScenes(mFavsScene);
                    } else {
                        mLayoutScenes.setVisibility(View.GONE);
                        cardAddFavScene.setVisibility(View.VISIBLE);
                        mFavDataViewModel.deleteAllSceneFav();
                    }
                }

                @Override
                public void error(String tag, String message) {
                    handleError(message);
                }

                @Override
                public void failure(String tag, String message) {
                    handleError(message);
                }

                @Override
                public void refreshTokenCompleted(String tag) {
                    if ("GetFavScene".equals(tag)) {
                        loadFavScene();
                    }
                }
            });
        }
    }

    private void getInfraredDeviceType() {
        mAccessToken = AppTokenManager.getInstance().getAccessToken(getContext());
        Call<InfraredTypeResponse> call = ApiUtils.getResourceService().getListType(mAccessToken);
        ApiCallListener.callApi(getActivity(), call, "GetListDeviceType", new ApiResponseListener<InfraredTypeResponse>() {
            @Override
            public void success(String tag, InfraredTypeResponse response) {
                if (response == null) return;

                List<InfraredDeviceType> infraredDeviceTypeList = response.getData();
                // An empty type list leaves the stored infrared types as they are.
                if (infraredDeviceTypeList == null || infraredDeviceTypeList.size() <= 0) return;

                // The response can arrive after the fragment is detached. In that case the types
                // are not stored and the adapter is not updated.
                if (isAdded() && !isDetached()) {
                    if (mInfraredViewModel == null) {
                        mInfraredViewModel = new ViewModelProvider(DashboardFragment.this).get(InfraredViewModel.class);
                    }
                    mInfraredViewModel.syncDeviceType(infraredDeviceTypeList);

                    if (mDeviceChooseAdapter != null) {
                        mDeviceChooseAdapter.addListDeviceType(infraredDeviceTypeList);
                    }
                }
            }

            @Override
            public void error(String tag, String message) {
                Log.d(TAG, tag + " failure: " + message);
            }

            @Override
            public void failure(String tag, String message) {
                Log.d(TAG, tag + " failure: " + message);
            }

            @Override
            public void refreshTokenCompleted(String tag) {
                if ("GetListDeviceType".equals(tag)) {
                    getInfraredDeviceType();
                }
            }
        });
    }

    private void getListIconDeviceType() {
        mAccessToken = AppTokenManager.getInstance().getAccessToken(getContext());
        Call<IconDeviceTypeResponse> call = ApiUtils.getResourceService().getListIconDeviceType(mAccessToken);

        ApiCallListener.callApi(getActivity(), call, "GetIconDeviceType", new ApiResponseListener<IconDeviceTypeResponse>() {
            @Override
            public void success(String tag, IconDeviceTypeResponse response) {
                if (response == null) return;

                List<IconDeviceType> iconDeviceTypeList = response.getData();
                // An empty icon list leaves the view model, IconDeviceTypeService and the adapter
                // as they are.
                if (iconDeviceTypeList == null || iconDeviceTypeList.isEmpty()) return;

                if (isAdded() && !isDetached()) {
                    mIconDeviceTypeViewModel.syncIconDeviceType(iconDeviceTypeList);

                    IconDeviceTypeService.INSTANCE.setIconDeviceTypeList(iconDeviceTypeList);

                    // Add icon device type to adapter
                    addIconDeviceTypes(iconDeviceTypeList);
                }
            }

            @Override
            public void error(String tag, String message) {
                Log.d(TAG, tag + " failure: " + message);
            }

            @Override
            public void failure(String tag, String message) {
                Log.d(TAG, tag + " failure: " + message);
            }

            @Override
            public void refreshTokenCompleted(String tag) {
                if ("GetIconDeviceType".equals(tag)) {
                    getListIconDeviceType();
                }
            }
        });
    }

    private List<IconDeviceType> mDeviceTypes;

    private void addIconDeviceTypes(List<IconDeviceType> iconDeviceTypeList) {
        // The list is stored before the adapter check, so it is kept even when no adapter exists
        // yet.
        this.mDeviceTypes = iconDeviceTypeList;
        if (mDeviceChooseAdapter == null) return;

        mDeviceChooseAdapter.addIconDeviceTypes(mDeviceTypes);
    }

    private void getListRole() {
        if (getContext() != null && !isDestroyed()) {
            String accessToken = AppTokenManager.getInstance().getAccessToken(getContext());

            Call<ListRoleResponse> call = ApiUtils.getUserService().getListRole(accessToken, new JsonObject());
            LogUtils.d("URL roleApi: " + call.request().url());

            ApiCallListener.callApi(getActivity(), call, "GetRoles", new ApiResponseListener<ListRoleResponse>() {
                //region CALL api get list role
                @Override
                public void success(String tag, ListRoleResponse response) {
                    // The spinner is stopped on every outcome, including a token refresh, before
                    // any retry.
                    swipeContainer.setRefreshing(false);
                    if (response == null) {
                        return;
                    }
                    if (response.getData() == null || ((List) response.getData()).isEmpty()) {
                        return;
                    }
                    List roleList = (List) response.getData();
                    UserPreferencesUtils.setListRoleData(getContext(), roleList);
                    // The role list and the home token are passed to decryptMqttAccount. The
                    // returned user and password are stored through setOpenHabUser and
                    // setOpenHabPw.
                    MqttUserData mqttUserData = DeviceUtils.INSTANCE.decryptMqttAccount(roleList, AppTokenManager.getInstance().getHomeToken(getContext()));

                    AppTokenManager.getInstance().setOpenHabPw(getContext(), mqttUserData.getPw());
                    AppTokenManager.getInstance().setOpenHabUser(getContext(), mqttUserData.getUser());
                }

                @Override
                public void error(String tag, String message) {
                    swipeContainer.setRefreshing(false);
                }

                @Override
                public void failure(String tag, String message) {
                    swipeContainer.setRefreshing(false);
                }

                @Override
                public void refreshTokenCompleted(String tag) {
                    swipeContainer.setRefreshing(false);
                    if ("GetRoles".equals(tag)) {
                        getListRole();
                    }
                }
                //endregion
            });
        }
    }

    private void getImageIconAll() {
        mAccessToken = AppTokenManager.getInstance().getAccessToken(getContext());
        Call<ImageIconResponse> call = ApiUtils.getResourceService().getListResourceImageIcon(mAccessToken);

        ApiCallListener.callApi(getActivity(), call, "GetImageIconAll", new ApiResponseListener<ImageIconResponse>() {
            @Override
            public void success(String tag, ImageIconResponse response) {
                if (response == null) return;

                Log.d(TAG, tag + " success: " + response.toString());

                List<ImageIcon> imageIcons = response.getData();
                if (imageIcons == null || imageIcons.size() <= 0) return;

                if (!isAdded() || isDetached()) return;

                if (mImageIconViewModel == null) {
                    mImageIconViewModel = new ViewModelProvider(DashboardFragment.this).get(ImageIconViewModel.class);
                }
                mImageIconViewModel.syncImageIcons(imageIcons);

                // Icons can arrive before the status adapter exists, so it is created here in that
                // case.
                if (mStatusAdapter == null) {
                    mStatusAdapter = new StatusAdapter(getContext(), isDemoAccount());
                }
                mStatusAdapter.addImageIconScenes(imageIcons);
            }

            @Override
            public void error(String tag, String message) {
                Log.d(TAG, tag + " failure: " + message);
            }

            @Override
            public void failure(String tag, String message) {
                Log.d(TAG, tag + " failure: " + message);
            }

            @Override
            public void refreshTokenCompleted(String tag) {
                if ("GetImageIconAll".equals(tag)) {
                    getImageIconAll();
                }
            }
        });
    }

    private void displaySceneFromFavScenes(List<FavoriteData> mFavsScene) {
        if (!isAdded()) return;

        if (mFavsScene == null || mFavsScene.size() <= 0) {
            // The fallback views are changed only while the view is alive, which means the adapter
            // is non-null.
            if (isDestroyed() || mStatusAdapter == null) return;

            mLayoutScenes.setVisibility(View.GONE);
            cardAddFavScene.setVisibility(View.VISIBLE);
            mNumOfScene.setText("");
            tTitleScene.setText(getString(R.string.fav_mode));
            // The parameter shadows the field, so "this." is needed to clear the field rather than
            // the argument.
            this.mFavsScene.clear();
            return;
        }

        List<String> favSceneList = Stream.of(mFavsScene)
                .map(FavoriteData::getReference)
                .toList();

        // Keep only the favourite scenes of the current home
        final String currHomeId = mHomeToken;
        // A mode is kept only if its id is a favourite reference and its home token equals
        // mHomeToken. Modes with a null home token are always dropped.
        List<ModeHomeInfo> scenes = Stream.of(mModeItems)
                .filter(mode -> favSceneList.contains(mode.getId())
                        && mode.getHomeToken() != null
                        && mode.getHomeToken().equals(currHomeId))
                .toList();

        if (scenes == null || scenes.size() == 0) {
            mLayoutScenes.setVisibility(View.GONE);
            cardAddFavScene.setVisibility(View.VISIBLE);

            mNumOfScene.setVisibility(View.GONE);
            mNumOfScene.setText("0");
            tTitleScene.setText(getString(R.string.fav_mode));
            return;
        }

        cardAddFavScene.setVisibility(View.GONE);
        mLayoutScenes.setVisibility(View.VISIBLE);

        // Sort scenes in the order of the favourite references
        List<ModeHomeInfo> filteredMode = Stream.of(scenes)
                .sortBy(modeItems -> favSceneList.indexOf(modeItems.getId()))
                .toList();

        // This is checked after filtering because the adapter is set to null in onDestroyView.
        if (isDestroyed() || mStatusAdapter == null) return;

        // One empty ModeHomeInfo is appended after the real scenes, so the adapter always gets one
        // more item than there are favourite scenes. The count below subtracts it.
        filteredMode.add(new ModeHomeInfo());
        mStatusAdapter.addDatas(filteredMode);

        mNumOfScene.setVisibility(View.VISIBLE);
        // This shows the real scene count, without the appended empty item. For example, 3
        // matching favourites give a list of 4, and "3" is shown.
        mNumOfScene.setText(filteredMode.size() - 1 + "");
        // The list cannot be empty here, so the count is at least 1. A count of 1 uses the
        // singular string and 2 or more use the plural one, both lower-cased.
        tTitleScene.setText(getString(filteredMode.size() - 1 <= 1 ? R.string.fav_mode_low : R.string.fav_modes_low).toLowerCase());
    }

    private void syncModeData(List<ModeHomeInfo> modeHomeInfoList) {
        if (!isAdded() || isDetached()) return;
        String currHomeId = AppTokenManager.getInstance().getHomeToken(getContext());
        if (modeHomeInfoList != null) {
            if (mModeAreaViewModel == null) {
                mModeAreaViewModel = new ViewModelProvider(this).get(ModeAreaViewModel.class);
            }
            mModeAreaViewModel.syncData(modeHomeInfoList, currHomeId);
        }

    }

    private void syncFavSceneData(List<FavoriteData> favDataList) {
        if (!isAdded() || isDetached()) return;

        if (mFavDataViewModel == null) {
            mFavDataViewModel = new ViewModelProvider(this).get(FavDataViewModel.class);
        }

        if (favDataList != null) {
            mFavDataViewModel.syncData(favDataList);
        }
    }

    private void handleError(String message) {
        if (isAdded() && !isDetached() && !isDestroyed()) {
            CustomToast.makeText(getActivity(), message, Toast.LENGTH_SHORT, CustomToast.TypeToast.ERROR).show();
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mHomeName = null;
        mHomeStatus = null;

        // The click listeners are cleared before the adapters are dropped, so the adapters no
        // longer refer to this fragment after its view is gone.
        if (mStatusAdapter != null) {
            mStatusAdapter.setItemClickListener(null);
        }
        mStatusAdapter = null;

        if (mDeviceChooseAdapter != null) {
            mDeviceChooseAdapter.setItemClickListener(null);
        }
        mDeviceChooseAdapter = null;
    }

    private void setLayoutManager(int numberSwitchesLights) {
        // If the items do not fit in two rows' worth of mRows, a horizontal grid with mRows spans
        // is used; otherwise a vertical grid with 2 columns. The values 0 and 1 are the
        // RecyclerView HORIZONTAL and VERTICAL orientations. For example, mRows = 3 and 7 items
        // gives 6 < 7, so a horizontal grid; 6 items gives a vertical grid.
        if (mRows * 2 < numberSwitchesLights) {
            mGmDevice = new GridLayoutManager(getContext(), mRows, 0, false);
        } else {
            mGmDevice = new GridLayoutManager(getContext(), 2, 1, false);
        }
        mListFavDevice.setLayoutManager(mGmDevice);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The command service is disposed before the async tasks are stopped.
        if (mDeviceCommandService != null) {
            mDeviceCommandService.dispose();
        }

        stopAllAsyncTask();
    }
}
