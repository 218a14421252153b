package com.galrelia.smarthome.ui.dashboard;

import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Stream;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.base.BaseFragmentControl;
import com.galrelia.smarthome.service.api.ApiCallListener;
import com.galrelia.smarthome.service.api.ApiResponseListener;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.common.OpenhabConnectService;
import com.galrelia.smarthome.service.common.weather.WeatherAsyncTask;
import com.galrelia.smarthome.service.common.weather.WeatherAsyncTaskKt;
import com.galrelia.smarthome.service.event.device.MsgRemoveDeviceFav;
import com.galrelia.smarthome.service.event.device.MsgRemoveSceneFav;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.area.GetAreaEntityResponse;
import com.galrelia.smarthome.service.model.area.ProvinceCity;
import com.galrelia.smarthome.service.model.area.ProvinceCityResponse;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.device.plan.countdown.CountdownObject;
import com.galrelia.smarthome.service.model.device.plan.schedule.ScheduleObject;
import com.galrelia.smarthome.service.model.mode.FavoriteData;
import com.galrelia.smarthome.service.model.mode.FavouriteSceneResponse;
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo;
import com.galrelia.smarthome.service.model.thing.sitewhere.MqttMsgInfo;
import com.galrelia.smarthome.service.model.weather.BasicWeatherInfo;
import com.galrelia.smarthome.service.model.weather.Weather;
import com.galrelia.smarthome.service.mqtt.work.MqttStatusService;
import com.galrelia.smarthome.service.vm.FavDataViewModel;
import com.galrelia.smarthome.service.vm.ProvinceViewModel;
import com.galrelia.smarthome.ui.dashboard.presenter.DashboardPresenter;
import com.galrelia.smarthome.ui.device.DeviceListAdapter;
import com.galrelia.smarthome.ui.device.ItemClickListener;
import com.galrelia.smarthome.ui.home.WeatherProvinceFragment;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.AppUtils;
import com.galrelia.smarthome.utils.CustomToast;
import com.galrelia.smarthome.utils.FragmentUtils;
import com.galrelia.smarthome.utils.LogUtils;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class DashboardFragment extends BaseFragmentControl implements
        StatusAdapter.ItemClickListener,
        ItemClickListener,
        DashboardPresenter.OnDashboardPresenterListener {
    private GridLayoutManager mGmDevice;
    private LinearLayoutManager mGmScene;
    private RecyclerView mListFavDevice;
    private LinearLayout mAddWeatherLayout;
    private SimpleDraweeView mWeatherImg;
    private TextView mTemp;
    private TextView mHumd;
    private TextView mLocation;
    private TextView mTimeUpdate;
    private ProvinceViewModel mProvinceViewModel;
    private List<ProvinceCity> mListCity;
    private SimpleDraweeView mImgHome;
    private TextView mHomeName;
    private ConstraintLayout mWeatherLayout;
    private List<FavoriteData> mFavsDevice;
    private List<FavoriteData> mFavsScene;
    private FavDataViewModel mFavDataViewModel;
    private ImageView iFavScene;
    private ImageView iFavDevice;
    private ImageView iDeviceMore;
    private CardView cardAddFavScene;
    private DeviceListAdapter mDeviceChooseAdapter;
    private WeatherAsyncTask mWeatherAsyncTask;
    private Button bAddDevice;
    private boolean mIsRefresh = false;

    @Override
    protected void doWhenLandscape() {
        updateLayout();
    }

    @Override
    protected void doWhenPortrait() {
        updateLayout();
    }

    /**
     * The column count is read from resources, so an orientation-specific value is applied on each
     * rotation.
     */
    private void updateLayout() {
        int numberFavColum = getResources().getInteger(R.integer.column_dashboard);
        mGmDevice.setSpanCount(numberFavColum);
        mGmScene.requestLayout();
        mGmDevice.requestLayout();
    }

    /**
     * Compares favorite references in order, so the same ids reordered still count as new. For
     * example, [a, b] against [b, a] returns true.
     */
    private boolean isNewUpdateFavDevice(List<FavoriteData> listFavDevice, List<FavoriteData> listFavDeviceNew) {
        List<String> oldListIds = Stream.of(listFavDevice).map(FavoriteData::getReference).toList();
        List<String> newListIds = Stream.of(listFavDeviceNew).map(FavoriteData::getReference).toList();
        return !oldListIds.equals(newListIds);
    }

    /**
     * Tries the local openHAB server first. An error or failure from it falls back to the cloud
     * path, and success needs no further action.
     */
    private void doSendCmd(String channelName, String value, DeviceEntity deviceEntity) {
        String ip = PreferencesUtiles.getSpString(getContext(), "openhab_ip", "");
        boolean isConnect = OpenhabConnectService.getInstance().isConnectOpen();
        // without a reachable local openHAB server the command goes through the cloud
        if (TextUtils.isEmpty(ip) ||  !isConnect) {
            callCmdInSW(channelName, value, deviceEntity);
            return;
        }
        // Only the local path clears the refresh flag.
        if (mIsRefresh) {
            mIsRefresh = false;
        }
        Call<Void> callApi = ApiUtils.getThingService(getServerOpenHabIp()).sendCmd(channelName, value);
        ApiCallListener.callApi(getActivity(), callApi, "SendCmd", new ApiResponseListener<Void>() {
            @Override
            public void success(String apiName, Void data) {
            }

            @Override
            public void error(String apiName, String message) {
                callCmdInSW(channelName, value, deviceEntity);
            }

            @Override
            public void failure(String apiName, String message) {
                callCmdInSW(channelName, value, deviceEntity);
            }
        });
    }

    private ExecuteCommandEnvAsync mExecuteCommandEnvAsync;

    /**
     * Each call replaces the field with a new task. The earlier reference is dropped without being
     * cancelled here.
     */
    private void callCmdInSW(String channelName, String value, DeviceEntity deviceEntity) {
        mExecuteCommandEnvAsync = new ExecuteCommandEnvAsync(this, channelName, value, deviceEntity);
        mExecuteCommandEnvAsync.execute();
    }

    private void checkGatewayStatus() {
        MqttStatusService.INSTANCE.startCheckStatus(getActivity());
    }

    /**
     * Visibility is first set from the stored area alone. The observer then refines it once the
     * province list is known, and shows weather only if the stored city id is in that list.
     */
    private void checkWeatherLocation() {
        AreaEntity areaEntity = null;
        try {
            areaEntity = mGson.fromJson(AppTokenManager.getInstance().getArea(getContext())
                    , AreaEntity.class);

        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        if (areaEntity != null && !TextUtils.isEmpty(areaEntity.getCityId())) {
            mWeatherLayout.setVisibility(View.VISIBLE);
            mAddWeatherLayout.setVisibility(View.GONE);
        } else {
            mWeatherLayout.setVisibility(View.INVISIBLE);
            mAddWeatherLayout.setVisibility(View.VISIBLE);
        }
        // The lambda below needs an effectively final copy, because areaEntity is reassigned
        // inside the try block.
        AreaEntity finalAreaEntity = areaEntity;
        mProvinceViewModel = new ViewModelProvider(this).get(ProvinceViewModel.class);
        mProvinceViewModel.getListProvincesLive().observe(getViewLifecycleOwner(), listProvinces -> {
            // An empty province list starts a fetch. Its result reaches the view model through
            // syncProvinces.
            if (listProvinces == null || listProvinces.isEmpty()) {
                getListProvince();
            } else {
                mListCity = listProvinces;
                List<ProvinceCity> provinceCities = Stream.of(listProvinces).filter(provinceCity ->
                        finalAreaEntity != null && !TextUtils.isEmpty(finalAreaEntity.getCityId())
                                && finalAreaEntity.getCityId().equals(provinceCity.getId())).toList();
                if (provinceCities != null && !provinceCities.isEmpty()) {
                    // Only the first province matching the city id is used.
                    getWeatherInfo(provinceCities.get(0));
                } else {
                    mWeatherLayout.setVisibility(View.INVISIBLE);
                    mAddWeatherLayout.setVisibility(View.VISIBLE);
                }

            }
        });


        mAddWeatherLayout.setOnClickListener(view -> {
            // These roles cannot open the weather location picker.
            if (isSale() ||  isDeploy() || isOperator()) {
                return;
            }
            // Ignores a second tap within 1000 ms, so the picker fragment is not added twice.
            if (SystemClock.elapsedRealtime() - getLastClickTime() < 1000) {
                return;
            }
            setLastClickTime(SystemClock.elapsedRealtime());
            FragmentUtils.INSTANCE.addFragment(getChildFragmentManager(), WeatherProvinceFragment.Companion.newInstance(), com.mukesh.R.id.content, true);
        });

    }

    /**
     * Without internet the task is created but never executed, so the weather views keep their
     * previous content.
     */
    private void getWeatherInfo(ProvinceCity cityEntity) {
        mWeatherAsyncTask = new WeatherAsyncTask(requireContext());
        mWeatherAsyncTask.setWeatherListener(weather -> updateWeather(weather, cityEntity));
        if (isConnectedInternet()) {
            mWeatherAsyncTask.execute(cityEntity);
        }
    }

    private void updateWeather(Weather weather, ProvinceCity cityEntity) {
        // The callback can arrive after the view is gone, so stale results are dropped here.
        if (isDetached() || isDestroyed() || weather == null || mWeatherAsyncTask == null) {
            return;
        }
        BasicWeatherInfo basicWeatherInfo = WeatherAsyncTaskKt.getBasicInfo(weather);
        mWeatherImg.setImageURI(Uri.parse(weather.getIconData()));
        // The default locale may format the decimal with a comma. It is turned into a dot, so 23,5
        // becomes 23.5.
        mTemp.setText(String.format("%.1f" + getString(R.string.celcius), basicWeatherInfo.getTemp()).replaceAll(",", "."));
        mHumd.setText(basicWeatherInfo.getHumd() + getString(R.string.percent));
        mLocation.setText(cityEntity.getName());
        mTimeUpdate.setText(basicWeatherInfo.getLastUpdate());
    }

    private void getListProvince() {
        String capcha = AppTokenManager.getInstance().getAccessToken(getContext());
        Call<ProvinceCityResponse> callApi = ApiUtils.getAreaService().getListProvince(capcha);
        ApiCallListener.callApi(getActivity(), callApi, "ListProvince", new ApiResponseListener<ProvinceCityResponse>() {
            @Override
            public void success(String apiName, ProvinceCityResponse provinceCityResponse) {
                if (provinceCityResponse != null && provinceCityResponse.getData() != null && mProvinceViewModel != null) {
                    mProvinceViewModel.syncProvinces(provinceCityResponse.getData());
                }
            }

            @Override
            public void error(String apiName, String message) {

            }

            @Override
            public void failure(String apiName, String message) {

            }
        });
    }

    /**
     * Waits 200 ms, then posts onto the list's own queue. The adapter is checked again at each
     * step because it may be cleared in between.
     */
    private void updateSingleItem(int pos) {
        if (isDestroyed() || isDetached()) {
            return;
        }
        if (getMHandler() != null) {
            getMHandler().postDelayed(() -> {
                if (mDeviceChooseAdapter != null) {
                    mListFavDevice.post(() -> {
                        if (mDeviceChooseAdapter != null) {
                            mDeviceChooseAdapter.notifyItemChanged(pos);
                        }
                    });
                }
            },200);
        }
    }

    private void updateSingleItemWithPl(int pos) {
        if (isDestroyed() || isDetached()) {
            return;
        }
        if (getMHandler() != null) {
            getMHandler().postDelayed(() -> {
                if (mDeviceChooseAdapter != null) {
                    mListFavDevice.post(() -> {
                        if (mDeviceChooseAdapter != null) {
                            // The "update_item" payload reaches the adapter's payload bind, so the
                            // row can update in part instead of rebinding fully.
                            mDeviceChooseAdapter.notifyItemChanged(pos, "update_item");
                        }
                    });
                }
            },200);
        }
    }

    private void updateManyItems() {
        if (isDestroyed() || isDetached()) {
            return;
        }
        if (getMHandler() != null) {
            getMHandler().postDelayed(() -> {
                if (mDeviceChooseAdapter != null) {
                    mListFavDevice.post(() -> {
                        if (mDeviceChooseAdapter != null) {
                            mDeviceChooseAdapter.notifyDataSetChanged();
                        }
                    });
                }
            },200);
        }
    }

    /**
     * Finds the favorite entry by device token. If duplicates exist, only the first is removed. If
     * none is found, a generic error is shown.
     */
    @Override
    protected void onRemoveDeviceFav(DeviceEntity deviceEntity) {
        String token = deviceEntity.getDeviceToken();
        List<FavoriteData> details =
                Stream.of(mFavsDevice).filter(value -> value.getReference().equals(token)).toList();
        if (details != null && details.size() > 0) {
            deleteFavDevice(details.get(0).getId());
        } else {
            showError(getString(R.string.unknown_error));
        }
    }

    @Override
    protected void onRemoveSceneFav(ModeHomeInfo modeHomeInfo) {
        // Scene favorites are matched by the scene id, which is stored as the favorite's
        // reference.
        String token = modeHomeInfo.getId();
        List<FavoriteData> details =
                Stream.of(mFavsScene).filter(value -> value.getReference().equals(token)).toList();
        if (details != null && details.size() > 0) {
            deleteFavScene(details.get(0).getId());
        } else {
            showError(getString(R.string.unknown_error));
        }
    }

    private void deleteFavDevice(String detailId) {
        showProcessDialog();
        String capcha = AppTokenManager.getInstance().getAccessToken(getContext());
        Call<FavouriteSceneResponse> callApi = ApiUtils.getModeService().
                deleteFavScene(capcha, detailId);
        ApiCallListener.callApi(getActivity(), callApi, "DeleteFavDevice", new ApiResponseListener<FavouriteSceneResponse>() {
            @Override
            public void success(String apiName, FavouriteSceneResponse favouriteDeviceResponse) {
                dismissProcessDialog();
                if (favouriteDeviceResponse != null && favouriteDeviceResponse.isSuccess()) {
                    // The view model and other screens are updated only when the server reports
                    // success.
                    mFavDataViewModel.deleteFav(favouriteDeviceResponse.getData());
                    CustomToast.makeText(getActivity(), getString(R.string.remove_fav_device_success), Toast.LENGTH_SHORT, CustomToast.TypeToast.SUCCESS).show();
                    EventBus.getDefault().post(new MsgRemoveDeviceFav(favouriteDeviceResponse.getData().getReference()));
                }
            }

            @Override
            public void error(String apiName, String message) {
                dismissProcessDialog();
                handleError(message);
            }

            @Override
            public void failure(String apiName, String message) {
                dismissProcessDialog();
                handleError(message);
            }

            // After a token refresh the same delete is sent again. The new token is read when the
            // retry rebuilds the call.
            @Override
            public void refreshTokenCompleted(String apiName) {
                if ("DeleteFavDevice".equals(apiName)) {
                    deleteFavDevice(detailId);
                }
            }
        });
    }

    private void deleteFavScene(String detailId) {
        showProcessDialog();
        String capcha = AppTokenManager.getInstance().getAccessToken(getContext());
        Call<FavouriteSceneResponse> callApi = ApiUtils.getModeService().
                deleteFavScene(capcha, detailId);
        ApiCallListener.callApi(getActivity(), callApi, "DeleteFavScene", new ApiResponseListener<FavouriteSceneResponse>() {
            @Override
            public void success(String apiName, FavouriteSceneResponse favouriteSceneResponse) {
                dismissProcessDialog();
                // The scene list reloads on every success callback, even when the response reports
                // failure.
                loadFavScene();
                if (favouriteSceneResponse != null && favouriteSceneResponse.isSuccess()) {
                    mFavDataViewModel.deleteFav(favouriteSceneResponse.getData());
                    CustomToast.makeText(getActivity(), getString(R.string.remove_fav_successfully), Toast.LENGTH_SHORT, CustomToast.TypeToast.SUCCESS).show();
                    EventBus.getDefault().post(new MsgRemoveSceneFav(favouriteSceneResponse.getData().getReference()));
                }
            }

            @Override
            public void error(String apiName, String message) {
                dismissProcessDialog();
                handleError(message);
            }

            @Override
            public void failure(String apiName, String message) {
                dismissProcessDialog();
                handleError(message);
            }

            @Override
            public void refreshTokenCompleted(String apiName) {
                if ("DeleteFavScene".equals(apiName)) {
                    deleteFavScene(detailId);
                }
            }
        });
    }

    /**
     * Fetches the current home and stores its area, gateway id, token and name.
     */
    private void getLatestHome() {
        if (getContext() == null) return;
        String accessToken = AppTokenManager.getInstance().getAccessToken(getContext());
        String homeToken = AppTokenManager.getInstance().getHomeToken(getContext());
        Call<GetAreaEntityResponse> callApi = ApiUtils.getAreaService().getArea(accessToken, homeToken);
        LogUtils.d("URL AreaApi: " + callApi.request().url());
        ApiCallListener.callApi(getActivity(), callApi, "GetAreaApi", new ApiResponseListener<GetAreaEntityResponse>() {
            @Override
            public void success(String apiName, GetAreaEntityResponse getAreaEntityResponse) {
                // The response can arrive after the fragment has left its activity, and the views
                // below would then be invalid.
                if (!isAdded() || isDetached() || getAreaEntityResponse == null) {
                    return;
                }
                AreaEntity area = getAreaEntityResponse.getData();
                if (area == null || !isAdded() || isDetached()) {
                    return;
                }
                // home stored before this update, compared with the new one below
                AreaEntity oldHome = null;
                try {
                    oldHome = mGson.fromJson(AppTokenManager.getInstance().getArea(getContext())
                            , AreaEntity.class);

                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }

                // Overwrites the stored area only after the old value was read above.
                AppTokenManager.getInstance().setArea(getContext(), mGson.toJson(area));
                AppTokenManager.getInstance().setGatewayPw(getContext(), area.getGatewayId());
                AppTokenManager.getInstance().setHomeToken(getContext(), area.getToken());
                AppTokenManager.getInstance().setHomeName(getContext(), area.getName());
                if (!TextUtils.isEmpty(area.getImageUrl())) {
                    mImgHome.setImageURI(area.getImageUrl());
                }
                // Gateway status is polled only when the home has a gateway id.
                if (area.getGatewayId() != null && !area.getGatewayId().isEmpty()) {
                    checkGatewayStatus();
                }
                mHomeName.setText(area.getName());
                // With no previously stored home there is nothing to compare, so the weather check
                // is skipped.
                if (oldHome == null) {
                    return;
                }
                AppUtils.isLocationChange(oldHome, area);
                checkWeatherLocation();
            }

            @Override
            public void error(String apiName, String message) {
                LogUtils.d("GetAreaApi error: " + message);
            }

            @Override
            public void failure(String apiName, String message) {
                LogUtils.d("GetAreaApi failure: " + message);
            }

            @Override
            public void refreshTokenCompleted(String apiName) {
                if ("GetAreaApi".equals(apiName)) {
                    getLatestHome();
                }
            }
        });
    }

    /**
     * Only shows the management controls and never hides them again.
     */
    private void havePermissionOpenFavManagementScreen() {
        iFavScene.setVisibility(View.VISIBLE);
        iFavDevice.setVisibility(View.VISIBLE);
        iDeviceMore.setVisibility(View.VISIBLE);
        cardAddFavScene.setVisibility(View.VISIBLE);
        bAddDevice.setVisibility(View.VISIBLE);
    }

    /**
     * Collects the tokens of listed devices whose "parent_uid" equals the parent's "uid". The
     * parent itself is excluded by device token. With no parent, no config map or no "uid", the
     * result is an empty immutable list. Only devices already in the adapter are searched.
     */
    private List<String> getListChildDeviceToken(DeviceEntity parent) {
        if (parent == null || parent.getConfigurationGatewayHashMap() == null
                || !parent.getConfigurationGatewayHashMap().containsKey("uid")) {
            return Collections.emptyList();
        }
        String uid = (String) parent.getConfigurationGatewayHashMap().get("uid");
        List<String> tokens = new ArrayList<>();
        for (DeviceEntity child : mDeviceChooseAdapter.getDatas()) {
            if (child != null && child.getConfigurationGatewayHashMap() != null
                    && child.getConfigurationGatewayHashMap().containsKey("parent_uid")
                    && !parent.getDeviceToken().equals(child.getDeviceToken())) {
                String parentId = (String) child.getConfigurationGatewayHashMap().get("parent_uid");
                if (parentId != null && parentId.equals(uid)) {
                    tokens.add(child.getDeviceToken());
                }
            }
        }
        return tokens;
    }

    /**
     * Decides whether an MQTT update should be ignored. The first key that names a door sensor but
     * is neither "_tamper" nor "_battery" returns false at once, even if earlier keys already set
     * ignore. A tamper key sets ignore and skips parsing. Any other key sets ignore if its value
     * parses as a schedule or a countdown, or if it is a "_schedule_status" key in a hash of fewer
     * than two entries. Once set, ignore stays true to the end.
     */
    private boolean checkIgnoreDataFromMQTT(MqttMsgInfo mValueHash) {
        Map<String, Object> valueHash = mValueHash.getValuesHash();
        boolean ignore = false;
        if (valueHash != null) {
            for (String key : valueHash.keySet()) {
                // a plain door sensor value is never ignored
                if (key.contains("doorsensor") && !key.contains("_tamper") && !key.contains("_battery")) {
                    return false;
                }
                if (key.contains("doorsensor") && key.contains("_tamper")) {
                    ignore = true;
                    continue;
                }
                try {
                    // Both parses must succeed for the check below to run. A non-String value or
                    // bad JSON throws, is caught, and leaves ignore as it was.
                    ScheduleObject scheduleObject = new Gson().fromJson((String) valueHash.get(key), ScheduleObject.class);
                    CountdownObject countdownObject = new Gson().fromJson((String) valueHash.get(key), CountdownObject.class);
                    if ((key.contains("_schedule_status") && valueHash.size() < 2)
                            || (scheduleObject != null && scheduleObject.getSchedule() != null)
                            || (countdownObject != null && countdownObject.getCountdown() != null)) {
                        ignore = true;
                    }
                } catch (Exception e) {
                    // values that are neither a schedule nor a countdown are not ignored
                }
            }
        }
        return ignore;
    }
}
