/*
 * Lets the user pick devices from the home's available devices and assign them to one room with a
 * single API call. The room and a show mode come from the fragment arguments, the available
 * devices are loaded once through a DeviceViewModel, and in any mode other than TYPE_SHOW_ALL they
 * are narrowed to end or physical devices. handleResponse then rebuilds the visible list from that
 * cache using the selected type tab and the search text. Chosen devices are kept in
 * mDeviceSelected across filter changes, and the done button is enabled only while it holds
 * devices. On success the devices are updated locally, an EventBus message is posted and the
 * fragment pops itself.
 */
package com.galrelia.smarthome.ui.room.detail;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Stream;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.base.BaseFragment;
import com.galrelia.smarthome.service.api.ApiCallListener;
import com.galrelia.smarthome.service.api.ApiResponseListener;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.device.IconDeviceTypeService;
import com.galrelia.smarthome.service.device.IrDeviceTypeService;
import com.galrelia.smarthome.service.model.BaseResponse;
import com.galrelia.smarthome.service.model.DeviceNameType;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.area.DeviceAreaRequest;
import com.galrelia.smarthome.service.model.area.UpdateDeviceArea;
import com.galrelia.smarthome.service.model.constant.ParamsConstant;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.device.DeviceName;
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType;
import com.galrelia.smarthome.service.model.device.type.IconDeviceType;
import com.galrelia.smarthome.service.vm.device.DeviceViewModel;
import com.galrelia.smarthome.ui.device.AddDeviceFragment;
import com.galrelia.smarthome.ui.device.DeviceTypeAdapter;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.ui.device.ItemChooseDeviceListener;
import com.galrelia.smarthome.ui.setting.favdevc.ChooseDeviceAdapter;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.AppUtils;
import com.galrelia.smarthome.utils.FragmentUtils;
import com.galrelia.smarthome.utils.StringUtils;
import com.galrelia.smarthome.utils.view.SearchEditText;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public class AddDeviceRoomFragment extends BaseFragment implements View.OnClickListener
        , DeviceTypeAdapter.ItemClickListener, ItemChooseDeviceListener {
    /**
     * Argument keys written by newInstance and read back in onCreateView.
     */
    public static final String KEY_ROOM = "area_entity";
    public final static String KEY_TYPE_SHOW_DEVICE = "key_type_show_device";
    /**
     * Call name passed to ApiCallListener; refreshTokenCompleted compares against it so that only
     * this call is retried after a token refresh.
     */
    public static final String API_NAME_ADD_DEVICE_ROOM = "AddDeviceRoom";

    private AreaEntity mAreaRoom;
    private RecyclerView mListType;
    private DeviceTypeAdapter mTypeAdapter;
    /**
     * Currently selected type tab; All turns off type filtering both in handleResponse and in
     * select-all.
     */
    private DeviceNameType mTypeDevice = DeviceNameType.All;
    private TypeShowDevice mTypeShowDevice;
    private RecyclerView mListDevices;
    private ChooseDeviceAdapter mDeviceAdapter;
    /**
     * Cache of candidate devices that every displayed list is derived from; it starts empty in
     * onCreate and is filled by the first non-empty observer result.
     */
    private List<DeviceEntity> mDevicesAvailable;
    /**
     * Devices chosen across all filters and searches; handleResponse reapplies their choose flag
     * by token each time the list is rebuilt.
     */
    private ArrayList<DeviceEntity> mDeviceSelected;
    private DeviceViewModel mDeviceViewModel;
    private String token;
    private String homeToken;
    private View mNoDeviceFound;
    private CheckBox ckSelectAll;
    /**
     * True from the moment the search field gains focus until disableSearchMode; it hides the type
     * tabs and changes both the list rules and the empty-state views.
     */
    private boolean searchModeEnable;
    private SearchEditText mSearchView;
    private TextView mNumOfDevice;
    private RelativeLayout rOuter;
    private RelativeLayout rSelectAll;
    private TextView tCancelSearch;
    private Button bAddDevice;
    private View vTypeDevice;
    private TextView tList;
    private View viewAddDevice;
    private View viewImgNotFoundSearch;
    private View viewImgSearching;
    private View vLayoutDevice;
    private TextView tNoData;
    private AppCompatImageButton iBack;
    private Button btnDone;
    private GridLayoutManager mLayoutManager;

    /**
     * Both values travel as Serializable arguments. A fragment created without them leaves
     * mAreaRoom null, and the done button then does nothing.
     */
    public static AddDeviceRoomFragment newInstance(AreaEntity mAreaRoom, TypeShowDevice mTypeShowDevice) {
        AddDeviceRoomFragment fragment = new AddDeviceRoomFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_ROOM, mAreaRoom);
        bundle.putSerializable(KEY_TYPE_SHOW_DEVICE, mTypeShowDevice);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initProgressDialog();
        // Created here so that handleResponse and showMsgNoDevice can call isEmpty on it before
        // any data has arrived.
        mDevicesAvailable = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_device_room, container, false);
        // Tokens are read each time the view is created; addDeviceIntoRoom reads the access token
        // again but keeps using the homeToken read here.
        token = AppTokenManager.getInstance().getAccessToken(getContext());
        homeToken = AppTokenManager.getInstance().getHomeToken(getContext());

        setMarginStatusBar(view, R.id.height_status_bar);
        setTitle(view, getResources().getString(R.string.add_devices_to_room));

        if (getArguments() != null) {
            mAreaRoom = (AreaEntity) getArguments().getSerializable(KEY_ROOM);
            mTypeShowDevice = (TypeShowDevice) getArguments().getSerializable(KEY_TYPE_SHOW_DEVICE);
        }

        // Touching the header hides the keyboard; returning true consumes the touch.
        view.findViewById(R.id.layout_header).setOnTouchListener((v, event) -> {
            AppUtils.hideSoftKeyboard(requireActivity());
            return true;
        });

        vLayoutDevice = view.findViewById(R.id.layout_device);
        iBack = view.findViewById(R.id.i_back);
        btnDone = view.findViewById(R.id.btn_done);
        // Empty format argument gives the label shown while nothing is selected; the same form is
        // restored whenever the selection becomes empty again.
        btnDone.setText(getString(R.string.add_num_device_to_room, ""));
        btnDone.setOnClickListener(this);

        bAddDevice = view.findViewById(R.id.b_add_device);
        bAddDevice.setOnClickListener(this);

        view.findViewById(R.id.txt_device_type).setVisibility(View.GONE);

        rSelectAll = view.findViewById(R.id.r_select_all);
        rOuter = view.findViewById(R.id.r_outer);
        ckSelectAll = view.findViewById(R.id.ck_select_all);
        ckSelectAll.setVisibility(View.GONE);

        mNumOfDevice = view.findViewById(R.id.t_num_device);
        mNumOfDevice.setVisibility(View.GONE);

        mNoDeviceFound = view.findViewById(R.id.layout_no_device_found);

        tCancelSearch = view.findViewById(R.id.t_cancel_search_chat);
        vTypeDevice = view.findViewById(R.id.view_type_room);
        tList = view.findViewById(R.id.t_list_room);
        viewAddDevice = view.findViewById(R.id.layout_bottom);
        viewImgNotFoundSearch = view.findViewById(R.id.layout_no_data_found_search);
        viewImgSearching = view.findViewById(R.id.layout_no_data_searching);
        tNoData = view.findViewById(R.id.t_no_data);

        mListType = view.findViewById(R.id.list_type_device);
        RecyclerView.LayoutManager typeLayout = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mListType.setLayoutManager(typeLayout);

        mTypeAdapter = new DeviceTypeAdapter(getContext());
        mTypeAdapter.setItemClickListener(this);
        mListType.setAdapter(mTypeAdapter);

        mListDevices = view.findViewById(R.id.list_devices);
        // Two-column grid for the device cards.
        mLayoutManager = new GridLayoutManager(getContext(), 2, GridLayoutManager.VERTICAL, false);
        mListDevices.setLayoutManager(mLayoutManager);

        // The adapter also receives the IR device types and the icon types it needs to render each
        // device; the IR list is added only when it is non-empty.
        mDeviceAdapter = new ChooseDeviceAdapter(getContext(), false);
        mDeviceAdapter.setItemCheckChangeListener(this);
        mListDevices.setAdapter(mDeviceAdapter);

        List<InfraredDeviceType> infraredDeviceTypeList = IrDeviceTypeService.INSTANCE.getInfraredDeviceTypeList();
        if (mDeviceAdapter != null && infraredDeviceTypeList != null && !infraredDeviceTypeList.isEmpty()) {
            mDeviceAdapter.addListDeviceType(infraredDeviceTypeList);
        }
        List<IconDeviceType> iconDeviceTypeList = IconDeviceTypeService.INSTANCE.getIconDeviceTypeList();
        mDeviceAdapter.addIconDeviceTypes(iconDeviceTypeList);

        // Must exist before initDevicesAvailable, because its observer can call handleResponse,
        // which reads the selection.
        mDeviceSelected = new ArrayList<>();
        mSearchView = view.findViewById(R.id.et_search_chat);
        getListType();

        // Starts observing available devices; the list is populated asynchronously when the first
        // result arrives.
        initDevicesAvailable();

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Back, search and select-all listeners are attached after the view and all fields have
        // been set up in onCreateView.
        initHeader();
        initSearch();
        initSelectAllView();
    }

    private void setLayoutManager() {
        mLayoutManager = new GridLayoutManager(getContext(), 2, GridLayoutManager.VERTICAL, false);
        mListDevices.setLayoutManager(mLayoutManager);
    }

    /**
     * Builds the type tabs by pairing position i of the string array with a fixed enum order (All,
     * Television, AirConditioner, Lamp, Curtain, Switch, Sensor, Other), so the tab order follows
     * the array order. Adding the data is posted to the UI thread.
     */
    private void getListType() {
        String[] listType = getResources().getStringArray(R.array.list_device_type);
        if (listType.length < 5) return;
        List<DeviceName> listDeviceNames = new ArrayList<>();
        listDeviceNames.add(new DeviceName(DeviceNameType.All, listType[0], R.drawable.ic_all_device));
        listDeviceNames.add(new DeviceName(DeviceNameType.Televison, listType[1], R.drawable.ic_television));
        listDeviceNames.add(new DeviceName(DeviceNameType.AirConditioner, listType[2], R.drawable.ic_airconditioner));
        listDeviceNames.add(new DeviceName(DeviceNameType.Lamp, listType[3], R.drawable.ic_lamp));
        listDeviceNames.add(new DeviceName(DeviceNameType.Curtain, listType[4], R.drawable.ic_curtain_type));
        listDeviceNames.add(new DeviceName(DeviceNameType.Switch, listType[5], R.drawable.ic_switch_type));
        listDeviceNames.add(new DeviceName(DeviceNameType.Sensor, listType[6], R.drawable.ic_sensor));
        listDeviceNames.add(new DeviceName(DeviceNameType.Other, listType[7], R.drawable.ic_more));
        getActivity().runOnUiThread(() -> mTypeAdapter.addDatas(listDeviceNames));
    }

    private void initDevicesAvailable() {
        String homeToken = AppTokenManager.getInstance().getHomeToken(getContext());
        // ViewModel scoped to this fragment; the same instance later saves the updated devices in
        // addDeviceIntoRoom.
        mDeviceViewModel = new ViewModelProvider(AddDeviceRoomFragment.this).get(DeviceViewModel.class);
        // Observing with the view lifecycle owner stops updates once the view is destroyed.
        mDeviceViewModel.getDeviceAvailable(homeToken).observe(getViewLifecycleOwner(), deviceEntities -> {
            // An empty result shows the empty state and leaves the cache unchanged, so a later
            // non-empty result can still fill it.
            if (deviceEntities == null || deviceEntities.isEmpty()) {
                showMsgNoDevice(true, deviceEntities, "");
                return;
            }
            // Only the first non-empty result populates the list
            if (mDevicesAvailable == null || mDevicesAvailable.isEmpty()) {
                // filterDevices is applied first, then the show mode narrows the result further.
                mDevicesAvailable = DeviceUtils.INSTANCE.filterDevices(deviceEntities);
                // TYPE_SHOW_ALL keeps the filtered list as is; the other modes go through
                // getListDeviceResult.
                if (mTypeShowDevice != TypeShowDevice.TYPE_SHOW_ALL) {
                    mDevicesAvailable = getListDeviceResult(mDevicesAvailable);
                }
                handleResponse();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_done:
                // Done needs both a selection and a room; otherwise the click is ignored.
                if (mDeviceSelected.isEmpty()) break;
                if (mAreaRoom == null) break;
                addDeviceIntoRoom(mAreaRoom);
                break;
            case R.id.b_add_device:
                onAddDevice();
                break;
            case R.id.i_back:
                // Back leaves search mode first instead of popping the fragment, matching
                // onBackPressed.
                if (searchModeEnable) {
                    disableSearchMode();
                } else {
                    backFragment(1);
                }
                break;
        }
    }

    /**
     * Sends every selected device to the room in one request. On success the local entities and
     * the ViewModel are updated, an alert is shown, and closing the alert posts the change and
     * pops the fragment. It is re-entered after a token refresh.
     */
    private void addDeviceIntoRoom(AreaEntity room) {
        showProcessDialog();
        token = AppTokenManager.getInstance().getAccessToken(getContext());
        // The request holds one token pair per selected device.
        DeviceAreaRequest request = new DeviceAreaRequest(getAreaAddDeviceList(mDeviceSelected));
        Call<BaseResponse<Object>> call = ApiUtils.getAreaService().updateDeviceAreaInRoom(token, homeToken, room.getToken(), request);
        ApiCallListener.callApi(getActivity(), call, API_NAME_ADD_DEVICE_ROOM, new ApiResponseListener<BaseResponse<Object>>() {
            @Override
            public void success(String apiName, BaseResponse<Object> resObj) {
                // A response arriving after the fragment is detached is dropped.
                if (!isAdded()) return;
                // A response with null data counts as a failure; the server message is shown, or a
                // fallback when the response itself is null.
                if (resObj == null || resObj.getData() == null) {
                    dismissProcessDialog();
                    if (resObj != null) {
                        showError(resObj.getMessage());
                    } else {
                        showError(getString(R.string.account_data_error));
                    }
                } else {
                    // Each selected entity takes the room token and area so that local data
                    // reflects the new room before any refetch.
                    Stream.of(mDeviceSelected).forEach(d -> {
                        d.setAreaToken(room.getToken());
                        d.setArea(room);
                    });
                    // The progress dialog is dismissed only when the ViewModel reports that the
                    // update is complete.
                    mDeviceViewModel.updateDeviceEntities(mDeviceSelected, () -> {
                        dismissProcessDialog();
                        if (isAdded()) {
                            AppUtils.showAlertMsg(requireContext(),
                                    getString(R.string.notification),
                                    getString(R.string.add_device_room_success),
                                    getString(R.string.close),
                                    () -> {
                                // Posts a Message whose what is ROOM_DEVICE_UPDATED on the default
                                // EventBus so that subscribers can refresh, then pops one
                                // fragment.
                                Message message = new Message();
                                message.what = ParamsConstant.ROOM_DEVICE_UPDATED;
                                EventBus.getDefault().post(message);
                                backFragment(1);
                            }
                            );
                        }
                    });
                }
            }

            @Override
            public void error(String apiName, String errorMsg) {
                dismissProcessDialog();
                showError(errorMsg);
            }

            @Override
            public void failure(String apiName, String errorMsg) {
                dismissProcessDialog();
                showError(errorMsg);
            }

            @Override
            public void refreshTokenCompleted(String apiName) {
                // Retries with the same room and the current selection, which shows a new progress
                // dialog.
                if (API_NAME_ADD_DEVICE_ROOM.equals(apiName)) {
                    addDeviceIntoRoom(room);
                }
            }
        });
    }

    /**
     * Maps each device to an UpdateDeviceArea built from its token and device token, keeping the
     * order; null or empty input gives null. onClick reaches this only with a non-empty selection.
     */
    private ArrayList<UpdateDeviceArea> getAreaAddDeviceList(ArrayList<DeviceEntity> mDeviceSelected) {
        if (mDeviceSelected == null || mDeviceSelected.isEmpty()) return null;
        ArrayList<UpdateDeviceArea> listDeviceArea = new ArrayList<>();
        for (DeviceEntity device : mDeviceSelected) {
            UpdateDeviceArea deviceArea = new UpdateDeviceArea(device.getToken(), device.getDeviceToken());
            listDeviceArea.add(deviceArea);
        }
        return listDeviceArea;
    }

    @Override
    public void onItemCheckChange(CheckBox view, int pos) {
        DeviceEntity device = mDeviceAdapter.getItem(pos);
        // The new state is the inverse of the checkbox's current checked state and is stored on
        // the entity; the adapter refresh then draws from the entity.
        boolean isCheck = !view.isChecked();
        device.setChoose(isCheck);
        if (isCheck) {
            mDeviceSelected.add(device);
        } else {
            // Removal relies on DeviceEntity equality.
            mDeviceSelected.remove(device);
        }
        mDeviceAdapter.notifyDataSetChanged();
        if (mDeviceSelected.size() > 0) {
            // The plural label takes the count, for example add_num_devices_to_room formatted with
            // 3 when three devices are chosen.
            btnDone.setText(getString(R.string.add_num_devices_to_room, mDeviceSelected.size()));
        } else {
            btnDone.setText(getString(R.string.add_num_device_to_room, ""));
        }
        // Keeps the select-all box and the done button in step with the new selection size.
        setCheckBoxValue();
        buttonAddDevice(mDeviceSelected.size() > 0);
    }

    @Override
    public void onClickTypeDevice(int pos) {
        if (mTypeAdapter == null) return;
        // A position outside the adapter data is ignored and leaves the current type unchanged.
        try {
            DeviceName deviceName = mTypeAdapter.getItem(pos);
            mTypeDevice = deviceName.getType();
        } catch (IndexOutOfBoundsException e) {
            return;
        }
        mTypeAdapter.setPosSelected(pos);
        AppUtils.hideSoftKeyboard(requireActivity());
        // Rebuilds the list for the newly selected type, keeping the current search text.
        handleResponse();
    }

    @Override
    protected boolean getDarkMode() {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        // Consumes the back press while searching; returning false lets the host handle it.
        if (searchModeEnable) {
            disableSearchMode();
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the adapter data from the cache. Outside search with a type tab, the name filter
     * runs first and then the type filter: for Lamp with key "kit", only names containing "kit"
     * (case and accents ignored) that are also lamps remain. In search mode the tab is ignored and
     * only the name filter applies.
     */
    private void handleResponse() {
        // Marks cached devices whose token is in the selection, so earlier choices stay ticked
        // after filtering; this step only sets flags to true and never clears them.
        if (mDeviceSelected != null && !mDeviceSelected.isEmpty()) {
            List<String> listEUI = Stream.of(mDeviceSelected).map(DeviceEntity::getToken).toList();
            Stream.of(mDevicesAvailable).forEach(device -> {
                if (listEUI.contains(device.getToken())) {
                    device.setChoose(true);
                }
            });
        }

        // Trimmed search text; it is empty when nothing or only spaces were typed.
        String key = mSearchView.getText().toString().trim();

        List<DeviceEntity> deviceList;
        // Copied so that the filters below never change the cache.
        deviceList = new ArrayList<>(mDevicesAvailable);

        if (mTypeDevice != DeviceNameType.All && !searchModeEnable) {
            if (!TextUtils.isEmpty(key)) {
                // Devices with a null name are dropped; both sides are lowercased and unaccented
                // before the substring test.
                deviceList = Stream.of(mDevicesAvailable)
                        .filter(d -> d.getDeviceName() != null)
                        .filter(v -> StringUtils.unaccent(v.getDeviceName().toLowerCase()).contains(StringUtils.unaccent(key.toLowerCase()))).toList();
            }
            if (deviceList != null) {
                switch (mTypeDevice) {
                    case Televison:
                        deviceList = DeviceUtils.INSTANCE.getTelevisionDevices(deviceList);
                        break;
                    case AirConditioner:
                        deviceList = DeviceUtils.INSTANCE.getAirConditionerDevices(deviceList);
                        break;
                    case Lamp:
                        deviceList = DeviceUtils.INSTANCE.getLampDevices(deviceList);
                        break;
                    case Curtain:
                        deviceList = DeviceUtils.INSTANCE.getCurtainDevices(deviceList);
                        break;
                    case Switch:
                        deviceList = DeviceUtils.INSTANCE.getSwitchDevices(deviceList);
                        break;
                    case Sensor:
                        deviceList = DeviceUtils.INSTANCE.getSensorDevices(deviceList);
                        break;
                    case Other:
                        deviceList = DeviceUtils.INSTANCE.getOtherDevices(deviceList);
                        break;
                }
            }
        } else {
            // Covers the All tab and search mode; without a key every cached device stays.
            if (!TextUtils.isEmpty(key)) {
                deviceList = Stream.of(mDevicesAvailable)
                        .filter(d -> d.getDeviceName() != null)
                        .filter(v -> StringUtils.unaccent(v.getDeviceName().toLowerCase()).contains(StringUtils.unaccent(key.toLowerCase())))
                        .toList();
            }
        }

        // Stops before touching any view once the fragment is detached or destroyed.
        if (isDetached() || isDestroyed() || deviceList == null) return;
        // In search mode with an empty key the adapter is cleared and the prompt shown even though
        // deviceList still holds every device.
        if (deviceList.isEmpty() || (key.isEmpty() && searchModeEnable)) {
            mDeviceAdapter.clearAllData();
            showMsgNoDevice(true, deviceList, key);
        } else {
            showMsgNoDevice(false, deviceList, key);
        }

        // Totals for the header, for example 5 lamps with 2 chosen give a counter formatted with 2
        // and 5.
        int numOfTotal = deviceList.size();
        int numOfChoose = 0;
        for (DeviceEntity device : deviceList) {
            if (device.isChoose()) {
                numOfChoose += 1;
            }
        }
        List<DeviceEntity> sortedList = DeviceUtils.INSTANCE.sortListDeviceByName(deviceList);

        mDeviceAdapter.addDatas(sortedList);
        if (!searchModeEnable) {
            String nameInLIst = getNameTypeDevice(mTypeDevice, numOfTotal);
            // Header such as the count followed by the lowercased type word from
            // getNameTypeDevice.
            tList.setText(numOfTotal + " " + nameInLIst);
            mNumOfDevice.setText(getString(R.string.invite_device_choose, numOfChoose, numOfTotal));
        } else {
            // In search mode the header reads search_found filled with the count and a singular or
            // plural device word.
            String format =
                    getResources().getString(R.string.search_found,
                            sortedList.size() +
                                    " " +
                                    getString(sortedList.size() > 1
                                            ? R.string.devices : R.string.device_title), "");
            // The coloured span starts at the length of the template's own text (formatted with
            // empty arguments and trimmed) and ends one character before the end of the full text.
            StringUtils.setTextColorSpan(tList, format, getResources().getString(R.string.search_found, "", "").trim().length(), format.length() - 1,
                    getResources().getColor(R.color.colorPrimary));
        }
        setCheckBoxValue();
    }

    /**
     * Keeps only devices that pass filterDevicesHasGateway, then returns the end devices or the
     * physical devices according to the show mode. A null filter result, or any other mode, yields
     * an empty list.
     */
    private List<DeviceEntity> getListDeviceResult(List<DeviceEntity> mListDevices) {
        List<DeviceEntity> listDevices = new ArrayList<>();
        List<DeviceEntity> listDevicesFilter = DeviceUtils.INSTANCE.filterDevicesHasGateway(mListDevices);
        if (listDevicesFilter != null) {
            List<DeviceEntity> listEndDevices = DeviceUtils.INSTANCE.getEndDevice(listDevicesFilter);
            List<DeviceEntity> listPhysicalDevices = DeviceUtils.INSTANCE.getPhysicalDevice(listDevicesFilter);
            if (mTypeShowDevice == TypeShowDevice.TYPE_SHOW_END_DEVICE) {
                listDevices = listEndDevices;
            } else if (mTypeShowDevice == TypeShowDevice.TYPE_SHOW_PHYSICAL_DEVICE) {
                listDevices = listPhysicalDevices;
            }
            return listDevices;
        } else {
            return listDevices;
        }
    }

    /**
     * isShow true means the empty state. The no-data text appears only while searching or when the
     * cache is empty; in those same cases the device layout is hidden, and the select-all row is
     * hidden whenever the list is empty or a search is active.
     */
    private void showMsgNoDevice(boolean isShow, List<DeviceEntity> listDeviceFilter, String key) {
        tNoData.setVisibility(isShow && (searchModeEnable || mDevicesAvailable.isEmpty()) ? View.VISIBLE : View.GONE);
        vLayoutDevice.setVisibility((isShow && (mDevicesAvailable == null || mDevicesAvailable.isEmpty() || searchModeEnable)) ? View.GONE : View.VISIBLE);
        rSelectAll.setVisibility(isShow || searchModeEnable ? View.GONE : View.VISIBLE);
        tList.setVisibility(isShow && searchModeEnable ? View.GONE : View.VISIBLE);
        if (!searchModeEnable) {
            // Outside search the text is the search prompt when the cache has devices, otherwise
            // "0 " followed by the device word.
            tNoData.setText(!mDevicesAvailable.isEmpty() ? getString(R.string.please_enter_search_keywords)
                    : String.format("0 %s", getString(R.string.device)));
        } else {
            // In search, an empty key gives the prompt and a non-empty key with no matches gives
            // the not-found text; otherwise the text is left unchanged.
            if (key.isEmpty()) {
                tNoData.setText(getString(R.string.please_enter_search_keywords));
            } else if (!key.isEmpty() && listDeviceFilter.isEmpty()) {
                tNoData.setText(getString(R.string.no_device_found));
            }
        }
        mNoDeviceFound.setVisibility(isShow ? View.VISIBLE : View.GONE);
        mListDevices.setVisibility(isShow ? View.GONE : View.VISIBLE);
        // The add-device block appears only when the filtered list is empty outside search.
        viewAddDevice.setVisibility(listDeviceFilter.isEmpty() && !searchModeEnable ? View.VISIBLE : View.GONE);
        // The not-found image is for a search with a key and no matches; the searching image is
        // for a search with an empty key.
        viewImgNotFoundSearch.setVisibility(isShow && searchModeEnable && !key.isEmpty() && listDeviceFilter.isEmpty() ? View.VISIBLE : View.GONE);
        viewImgSearching.setVisibility(isShow && searchModeEnable && key.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAddDevice() {
        // Opens AddDeviceFragment in the content container through FragmentUtils.
        FragmentUtils.INSTANCE.addFragment(getFragmentManager(), new AddDeviceFragment(), com.mukesh.R.id.content, true);
    }

    private void initHeader() {
        iBack.setOnClickListener(this);
        // Tints the back icon black.
        iBack.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
    }

    private void initSearch() {
        // The clear icon empties the text, which rebuilds the list through the TextWatcher;
        // returning null satisfies the callback's return type.
        mSearchView.onRightDrawableClicked(s -> {
            s.getText().clear();
            return null;
        });
        mSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each text change rebuilds the list; handleResponse reads the search field
                // itself.
                doSearch(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();

                // The clear icon is shown only while there is text.
                if (text.isEmpty()) {
                    mSearchView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_gray, 0, 0, 0);
                } else {
                    mSearchView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_gray, 0, R.drawable.ic_clear_search_gray, 0);
                }
            }

            private void doSearch(String str) {
                handleResponse();
            }
        });
        // Gaining focus enters search mode; losing focus does not leave it, which only the cancel
        // link or back does.
        mSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    enableSearchMode();
                }
            }
        });
        tCancelSearch.setOnClickListener(view -> {
            disableSearchMode();
        });
    }

    /**
     * Select-all toggles its box, then applies the new state to cached devices that have a name,
     * limited to the current type tab. The search text is not applied here, so the action can
     * reach devices that are not currently shown.
     */
    private void initSelectAllView() {
        rSelectAll.setVisibility(View.VISIBLE);
        rOuter.setOnClickListener(v -> {
            ckSelectAll.setChecked(!ckSelectAll.isChecked());
            boolean checked = ckSelectAll.isChecked();
            // When selecting, skip devices that are already selected
            List<DeviceEntity> filterList = Stream.of(mDevicesAvailable)
                    .filter(d -> d.getDeviceName() != null)
                    .filter(d -> !mDeviceSelected.contains(d) || !checked)
                    .toList();
            if (mTypeDevice != DeviceNameType.All){
                if (filterList != null) {
                    switch (mTypeDevice) {
                        case Televison:
                            filterList = DeviceUtils.INSTANCE.getTelevisionDevices(filterList);
                            break;
                        case AirConditioner:
                            filterList = DeviceUtils.INSTANCE.getAirConditionerDevices(filterList);
                            break;
                        case Lamp:
                            filterList = DeviceUtils.INSTANCE.getLampDevices(filterList);
                            break;
                        case Curtain:
                            filterList = DeviceUtils.INSTANCE.getCurtainDevices(filterList);
                            break;
                        case Switch:
                            filterList = DeviceUtils.INSTANCE.getSwitchDevices(filterList);
                            break;
                        case Sensor:
                            filterList = DeviceUtils.INSTANCE.getSensorDevices(filterList);
                            break;
                        case Other:
                            filterList = DeviceUtils.INSTANCE.getOtherDevices(filterList);
                            break;
                    }
                }
            }
            // Example: with 4 lamps of which 1 is already chosen, checking adds the other 3 and
            // flags all 4.
            if (checked) {
                for (DeviceEntity device : filterList) {
                    if (!mDeviceSelected.contains(device)) {
                        mDeviceSelected.add(device);
                    }
                    device.setChoose(true);
                }
            } else {
                // Unchecking removes every device in the filtered set and clears its flag.
                for (DeviceEntity device : filterList) {
                    mDeviceSelected.remove(device);
                    device.setChoose(false);
                }
            }
            // The done label is updated in the same way as in onItemCheckChange.
            int mDeviceSelectedSize = mDeviceSelected.size();
            if (mDeviceSelectedSize > 0) {
                btnDone.setText(getString(R.string.add_num_devices_to_room, mDeviceSelectedSize));
            } else {
                btnDone.setText(getString(R.string.add_num_device_to_room, ""));
            }
            mDeviceAdapter.notifyDataSetChanged();
            buttonAddDevice(mDeviceSelected.size() > 0);
        });
    }

    /**
     * Sets the flag before rebuilding, so an empty key immediately shows the search prompt instead
     * of the list.
     */
    private void enableSearchMode() {
        searchModeEnable = true;
        tCancelSearch.setVisibility(View.VISIBLE);
        vTypeDevice.setVisibility(View.GONE);
        handleResponse();
    }

    private void disableSearchMode() {
        if (!isAdded()) return;
        // The flag is cleared before setText, so the TextWatcher rebuild triggered by clearing the
        // text uses the normal list rules and restores the full list.
        searchModeEnable = false;
        AppUtils.hideSoftKeyboard(requireActivity());
        mSearchView.setText("");
        // Clearing focus lets a later tap on the field trigger enableSearchMode again.
        mSearchView.clearFocus();
        tCancelSearch.setVisibility(View.GONE);
        vTypeDevice.setVisibility(View.VISIBLE);
    }

    /**
     * The box is checked when the selection is non-empty and contains every shown item, for
     * example 3 shown and 5 selected including those 3.
     */
    private void setCheckBoxValue() {
        List<DeviceEntity> mListDeviceResponse = mDeviceAdapter.getData();
        ckSelectAll.setChecked(mListDeviceResponse != null && !mDeviceSelected.isEmpty()
                && (mListDeviceResponse.equals(mDeviceSelected) || mDeviceSelected.containsAll(mListDeviceResponse)));
    }

    /**
     * Word for the header: All and Other give the plural or singular device word in lowercase, and
     * each specific type gives its own lowercased label; the final branch keeps the original case.
     */
    private String getNameTypeDevice(DeviceNameType mTypeDevice, int numOfTotal) {
        if (mTypeDevice == DeviceNameType.All || mTypeDevice == DeviceNameType.Other) {
            return (numOfTotal > 1 ? getResources().getString(
                    R.string.device) : getResources().getString(R.string.device_title)).toLowerCase();
        } else if (mTypeDevice == DeviceNameType.Televison) {
            return getResources().getString(R.string.television).toLowerCase();
        } else if (mTypeDevice == DeviceNameType.AirConditioner) {
            return getResources().getString(R.string.air_conditioner_title).toLowerCase();
        } else if (mTypeDevice == DeviceNameType.Lamp) {
            return getResources().getString(R.string.lamp).toLowerCase();
        } else if (mTypeDevice == DeviceNameType.Curtain) {
            return getResources().getString(R.string.curtain).toLowerCase();
        } else if (mTypeDevice == DeviceNameType.Switch) {
            return getResources().getString(R.string.switch_label).toLowerCase();
        } else if (mTypeDevice == DeviceNameType.Sensor) {
            return getResources().getString(R.string.sensor).toLowerCase();
        } else {
            return numOfTotal > 1 ? getResources().getString(R.string.device) : getResources().getString(R.string.device_title);
        }
    }

    /**
     * Enables or disables done and swaps the background to match.
     */
    private void buttonAddDevice(boolean type) {
        btnDone.setEnabled(type);
        btnDone.setBackground(type ?
                getResources().getDrawable(R.drawable.bg_button_gradient) :
                getResources().getDrawable(R.drawable.bg_button_login_disable));
    }
}
