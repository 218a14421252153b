/*
 * Drives a screen for creating a room in the current home and, optionally, moving chosen devices
 * into it. Available devices load from a view model into mAvailableDevices, and handleResponse
 * filters and redraws them whenever the type filter or data changes. User ticks are tracked in
 * mDeviceSelected. Saving runs in a chain: attemptCreateRoom validates the name and checks for
 * duplicates, then opens an image menu. An EventBus message from that menu starts processSaveRoom,
 * which calls addDeviceIntoRoom only when devices are selected. Either path ends by posting
 * ROOM_ADDED and showing a success dialog.
 */
package com.galrelia.smarthome.ui.room;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.galrelia.smarthome.service.model.area.AreaResponse;
import com.galrelia.smarthome.service.model.area.DeviceAreaRequest;
import com.galrelia.smarthome.service.model.area.UpdateDeviceArea;
import com.galrelia.smarthome.service.model.constant.ParamsConstant;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.device.DeviceName;
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType;
import com.galrelia.smarthome.service.model.device.type.IconDeviceType;
import com.galrelia.smarthome.service.vm.AreaViewModel;
import com.galrelia.smarthome.service.vm.device.DeviceViewModel;
import com.galrelia.smarthome.ui.device.AddDeviceFragment;
import com.galrelia.smarthome.ui.device.DeviceTypeAdapter;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.ui.device.ItemChooseDeviceListener;
import com.galrelia.smarthome.ui.dialog.AcceptDialog;
import com.galrelia.smarthome.ui.setting.favdevc.ChooseDeviceAdapter;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.AppUtils;
import com.galrelia.smarthome.utils.FragmentUtils;
import com.galrelia.smarthome.utils.NetworkUtilsKt;
import com.galrelia.smarthome.utils.VerifyUtils;
import com.galrelia.smarthome.utils.view.SearchEditText;
import com.galrelia.smarthome.utils.view.menu.bottom.room.BottomGalleryPickerLayout;
import com.galrelia.smarthome.utils.view.menu.bottom.room.BottomRoomMenuLayout;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

public class AddRoomFragment extends BaseFragment implements View.OnClickListener, DeviceTypeAdapter.ItemClickListener, ItemChooseDeviceListener {

    /**
     * Bundle key under which the new room's token is posted with the ROOM_ADDED message, so
     * subscribers can find the created room.
     */
    public static final String TOKEN_NEW_ROOM = "TOKEN_NEW_ROOM";
    /**
     * API names are passed to ApiCallListener and compared in refreshTokenCompleted, so a retry
     * after a token refresh re-runs only the call that failed.
     */
    private static final String API_NAME_CREATE_ROOM = "CreateAreaRoom";
    private static final String API_NAME_ADD_DEVICE_ROOM = "AddDeviceRoom";

    /**
     * Current device-type filter chosen in the horizontal type bar; All means no filtering and is
     * the starting state.
     */
    private DeviceNameType mTypeDevice = DeviceNameType.All;

    /**
     * Runs from onActivityCreated, after onCreateView has assigned iBack and tTitle, so both views
     * already exist here.
     */
    private void initHeader() {
        iBack.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
        iBack.setOnClickListener(this);
        tTitle.setText(getResources().getString(R.string.create_room));
    }

    private SearchEditText mEdtRoomName;
    private Button mBtnCreateRoom;

    private Button bAddDevice;
    private TextView mNumOfDevice, tCountSelect, tTitle;
    private View mNoDeviceFound, mLayoutDevices;

    private RecyclerView mListTypeDevice;
    private RecyclerView mListAddDevices;
    private GridLayoutManager mLayoutManager;

    private AppCompatImageButton iBack;
    private DeviceTypeAdapter mDeviceTypeAdapter;
    private ChooseDeviceAdapter mAddDeviceAdapter;

    private DeviceViewModel mDeviceViewModel;
    private AreaViewModel mAreaViewModel;


    /**
     * Devices fetched for the home after DeviceUtils.filterDevices; the source list that every
     * filtered view and selection count is computed from.
     */
    private List<DeviceEntity> mAvailableDevices;
    /**
     * Devices the user has ticked; its contents are sent to the server and re-assigned to the new
     * room after creation.
     */
    private ArrayList<DeviceEntity> mDeviceSelected;
    /**
     * Access token and home token are re-read from AppTokenManager before each network call, so a
     * refreshed token is picked up on retry.
     */
    private String token, homeToken;

    private RelativeLayout rChooseAll;
    private RelativeLayout outer;
    private CheckBox ckAll;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts as an empty list, which lets the device observer treat the next non-empty
        // emission as the first real load.
        mAvailableDevices = new ArrayList<>();
        initProgressDialog(getString(R.string.processing));
        initHeader();
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.add_room_fragment, container, false);
        // Consumes every touch on the root so taps do not fall through to views lying beneath this
        // fragment.
        view.setOnTouchListener((v, event) -> true);
        token = AppTokenManager.getInstance().getAccessToken(getContext());
        homeToken = AppTokenManager.getInstance().getHomeToken(getContext());
        setMarginStatusBar(view, R.id.height_status_bar);
        mAreaViewModel = new ViewModelProvider(this).get(AreaViewModel.class);
        mEdtRoomName = view.findViewById(R.id.edt_home_name);
        mEdtRoomName.requestFocus();
        // Tapping the field's right-hand drawable empties the text; the lambda returns null
        // because the listener expects a return value.
        mEdtRoomName.onRightDrawableClicked(editText -> {
            editText.getText().clear();
            return null;
        });
        mEdtRoomName.setMaxLength(getResources().getInteger(R.integer.area_max_length));
        View topDetailHome = view.findViewById(R.id.layout_top);
        topDetailHome.setVisibility(View.GONE);

        TextView mTitleTypeDevice = view.findViewById(R.id.txt_device_type);
        mTitleTypeDevice.setText(getResources().getString(R.string.add_devices_to_room));
        mNumOfDevice = view.findViewById(R.id.txt_num_of_device);
        mNoDeviceFound = view.findViewById(R.id.card_add_device);
        mLayoutDevices = view.findViewById(R.id.layout_devices_list);
        mLayoutDevices.setVisibility(View.VISIBLE);

        mBtnCreateRoom = view.findViewById(R.id.btn_create_room);
        mBtnCreateRoom.setOnClickListener(this);
        view.findViewById(R.id.btn_back).setOnClickListener(this);
        tCountSelect = view.findViewById(R.id.txt_device_select);

        mListTypeDevice = view.findViewById(R.id.rcv_list_type_device);
        LinearLayoutManager typeLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        mListTypeDevice.setLayoutManager(typeLayoutManager);
        mDeviceTypeAdapter = new DeviceTypeAdapter(getContext());
        mDeviceTypeAdapter.setItemClickListener(this);
        mListTypeDevice.setAdapter(mDeviceTypeAdapter);
        mListAddDevices = view.findViewById(R.id.add_device_listDevice);
        mLayoutManager = new GridLayoutManager(getContext(), 2, GridLayoutManager.VERTICAL, false);
        mListAddDevices.setLayoutManager(mLayoutManager);
        mListAddDevices.setHasFixedSize(true);
        mAddDeviceAdapter = new ChooseDeviceAdapter(getContext(), false);
        mListAddDevices.setAdapter(mAddDeviceAdapter);
        mAddDeviceAdapter.setItemCheckChangeListener(this);

        // Both device-type catalogues are given to the adapter before any devices arrive,
        // presumably so it can resolve types for each row; infrared types are added only when the
        // list is non-empty.
        List<InfraredDeviceType> mListInfraredDeviceType = IrDeviceTypeService.INSTANCE.getInfraredDeviceTypeList();
        if (mAddDeviceAdapter != null && mListInfraredDeviceType != null && !mListInfraredDeviceType.isEmpty())
            mAddDeviceAdapter.addListDeviceType(mListInfraredDeviceType);

        List<IconDeviceType> mListIconDeviceType = IconDeviceTypeService.INSTANCE.getIconDeviceTypeList();
        mAddDeviceAdapter.addIconDeviceTypes(mListIconDeviceType);

        // The type bar must be filled before the device observer fires, because handleResponse
        // reads mTypeDevice and the bar drives it.
        initDeviceTypeGroup();
        initDevicesAvailable();

        //Add value for selectedDevice to move into newRoom

        mDeviceSelected = new ArrayList<>();

        rChooseAll = (RelativeLayout) view.findViewById(R.id.rChooseAll);
        outer = (RelativeLayout) view.findViewById(R.id.outer);
        ckAll = (CheckBox) view.findViewById(R.id.ckAll);
        iBack = (AppCompatImageButton) view.findViewById(R.id.btn_back);
        tTitle = (TextView) view.findViewById(R.id.txt_header_title);
        bAddDevice = (Button) view.findViewById(R.id.btn_add_device);
        bAddDevice.setOnClickListener(this);


        return view;
    }

    /**
     * Keeps only the first non-empty result: later emissions are ignored while mAvailableDevices
     * already holds devices, so user ticks stored on those entities are not overwritten by a
     * reload.
     */
    private void initDevicesAvailable() {
        mDeviceViewModel = new ViewModelProvider(this).get(DeviceViewModel.class);
        mDeviceViewModel.getDeviceAvailable(homeToken)
                .observe(getViewLifecycleOwner(), availableDevices -> {
                    if (mAvailableDevices == null || mAvailableDevices.isEmpty()) {
                        List<DeviceEntity> list = DeviceUtils.INSTANCE.filterDevices(availableDevices);
                        mAvailableDevices = list == null ? new ArrayList<>() : list;
                        handleResponse();
                    }
                });
    }

    /**
     * Entry i of the string array labels the type added at position i. The adapter positions
     * therefore follow this order: All, Television, AirConditioner, Lamp, Curtain, Switch, Sensor,
     * Other. onClickTypeDevice maps a tapped position back to its type through this order.
     */
    private void initDeviceTypeGroup() {
        String[] listDeviceType = getResources().getStringArray(R.array.list_device_type);
        if (listDeviceType.length < 5) return;
        List<DeviceName> mListDeviceType = new ArrayList<>();
        mListDeviceType.add(new DeviceName(DeviceNameType.All, listDeviceType[0], R.drawable.ic_all_device));
        mListDeviceType.add(new DeviceName(DeviceNameType.Televison, listDeviceType[1], R.drawable.ic_television));
        mListDeviceType.add(new DeviceName(DeviceNameType.AirConditioner, listDeviceType[2], R.drawable.ic_airconditioner));
        mListDeviceType.add(new DeviceName(DeviceNameType.Lamp, listDeviceType[3], R.drawable.ic_lamp));
        mListDeviceType.add(new DeviceName(DeviceNameType.Curtain, listDeviceType[4], R.drawable.ic_curtain_type));
        mListDeviceType.add(new DeviceName(DeviceNameType.Switch, listDeviceType[5], R.drawable.ic_switch_type));
        mListDeviceType.add(new DeviceName(DeviceNameType.Sensor, listDeviceType[6], R.drawable.ic_sensor));
        mListDeviceType.add(new DeviceName(DeviceNameType.Other, listDeviceType[7], R.drawable.ic_more));
        mDeviceTypeAdapter.addDatas(mListDeviceType);
    }

    /**
     * Rebuilds the visible device grid. It first re-marks every available device whose token
     * appears in mDeviceSelected, copies the list, narrows the copy by mTypeDevice, then updates
     * the count label and the adapter. Filtering a copy leaves mAvailableDevices intact for later
     * filter changes.
     */
    private void handleResponse() {
        if (mDeviceSelected != null && !mDeviceSelected.isEmpty()) {
            // Matching is by token rather than by object identity, so selections survive even if
            // device objects were replaced.
            List<String> mListDeviceSelectedToken = Stream.of(mDeviceSelected)
                    .map(DeviceEntity::getToken).toList();
            Stream.of(mAvailableDevices)
                    .forEach(device -> {
                        if (mListDeviceSelectedToken.contains(device.getToken())) {
                            device.setChoose(true);
                        }
                    });
        }
        // Copy so the filter helpers and the removal below never shrink mAvailableDevices itself.
        List<DeviceEntity> mListDevices = new ArrayList<>(mAvailableDevices);

        // Television is handled at the outer level; the other six categories go through the inner
        // switch, and each helper returns the subset of the copy for its category.
        if (mTypeDevice != DeviceNameType.All) {
            switch (mTypeDevice) {
                case Televison:
                    mListDevices = DeviceUtils.INSTANCE.getTelevisionDevices(mListDevices);
                    break;
                case AirConditioner:
                case Lamp:
                case Curtain:
                case Switch:
                case Sensor:
                case Other:
                    switch (mTypeDevice) {
                        case AirConditioner:
                            mListDevices = DeviceUtils.INSTANCE.getAirConditionerDevices(mListDevices);
                            break;
                        case Lamp:
                            mListDevices = DeviceUtils.INSTANCE.getLampDevices(mListDevices);
                            break;
                        case Curtain:
                            mListDevices = DeviceUtils.INSTANCE.getCurtainDevices(mListDevices);
                            break;
                        case Switch:
                            mListDevices = DeviceUtils.INSTANCE.getSwitchDevices(mListDevices);
                            break;
                        case Sensor:
                            mListDevices = DeviceUtils.INSTANCE.getSensorDevices(mListDevices);
                            break;
                        case Other:
                            mListDevices = DeviceUtils.INSTANCE.getOtherDevices(mListDevices);
                            break;
                        default:
                            break;
                    }
                    break;
            }
        } else
            // remove the last device entity if its token is empty
            if (!mListDevices.isEmpty()) {
                DeviceEntity certainDevice = mListDevices.get(mListDevices.size() - 1);
                if (certainDevice != null && TextUtils.isEmpty(certainDevice.getToken())) {
                    mListDevices.remove(certainDevice);
                }
            }

        // Label is the count, a space and a type word from getNameTypeDevice; for example, three
        // lamps give "3 " followed by the lower-cased lamp string. It is set before the lifecycle
        // guard below.
        mNumOfDevice.setText(mListDevices.size() + " " + getNameTypeDevice(mTypeDevice, mListDevices.size()));
        // The adapter is touched only while the fragment is attached and not destroyed, because
        // this can run from an asynchronous observer.
        if (!isDetached() && !isDestroyed()) {
            if (mListDevices.isEmpty()) {
                // On an empty result the adapter is cleared first, so addDatas with the empty list
                // leaves no stale rows from a previous filter.
                mAddDeviceAdapter.clearAllData();
                showMsgNoDevice(true);
            } else
                showMsgNoDevice(false);
            mAddDeviceAdapter.addDatas(mListDevices);

        }
    }

    /**
     * The empty-state card follows the flag, but the grid is hidden only when the flag is set and
     * the home has no available devices at all. If the Lamp filter yields nothing while other
     * devices exist, the card shows and the grid stays visible.
     */
    private void showMsgNoDevice(boolean show) {
        mNoDeviceFound.setVisibility(show ? View.VISIBLE : View.GONE);
        mListAddDevices.setVisibility(show && (mAvailableDevices == null || mAvailableDevices.isEmpty()) ? View.GONE : View.VISIBLE);
    }

    /**
     * Debounces clicks: a click arriving within TIME_CLICK of the last accepted one is dropped,
     * and only accepted clicks reset the timestamp.
     */
    @Override
    public void onClick(View view) {
        if ((SystemClock.elapsedRealtime() - getLastClickTime()) < TIME_CLICK) {
            return;
        }
        setLastClickTime(SystemClock.elapsedRealtime());
        int id = view.getId();
        switch (id) {
            case R.id.btn_back:
                AppUtils.hideSoftKeyboard(requireActivity());
                backFragment(1);
                break;
            case R.id.btn_create_room:
                attemptCreateRoom();
                break;
            case R.id.btn_add_device:
                onAddDevice();
                break;

        }

    }

    /**
     * Turns each selected device into an UpdateDeviceArea built from its token and device token.
     * It returns null for a null or empty list; the shown caller only reaches it when the
     * selection is non-empty.
     */
    private ArrayList<UpdateDeviceArea> getAreaAddDeviceList(ArrayList<DeviceEntity> devices) {
        if (devices == null || devices.isEmpty()) return null;
        ArrayList<UpdateDeviceArea> requests = new ArrayList<>();
        for (DeviceEntity device : devices) {
            requests.add(new UpdateDeviceArea(device.getToken(), device.getDeviceToken()));
        }
        return requests;
    }

    /**
     * First step of room creation. The trimmed name must be non-empty and pass VerifyUtils' name
     * regex; on failure an alert is shown and the keyboard reopens on the field. A name that
     * passes is then checked against existing rooms of the home.
     */
    private void attemptCreateRoom() {

        String newRoomName = mEdtRoomName.getText().toString().trim();
        if (TextUtils.isEmpty(newRoomName)) {
            mEdtRoomName.requestFocus();
            AppUtils.showAlertMsg(getActivity(), getString(R.string.notification), getString(R.string.room_name_invalid), () -> AppUtils.showSoftKeyboard(getActivity(), mEdtRoomName));
            return;
        }

        if (!VerifyUtils.isMatchingNameRegex(newRoomName)) {
            mEdtRoomName.requestFocus();
            AppUtils.showAlertMsg(getActivity(), getString(R.string.notification), getString(R.string.room_name_not_allow_contain_special_character), () -> AppUtils.showSoftKeyboard(getActivity(), mEdtRoomName));
            return;
        }
        // A one-element array serves as a mutable flag inside the lambda. The observer may emit
        // more than once, so only the first emission decides between the image menu and the
        // duplicate-name alert.
        final boolean[] isFinished = {false};
        mAreaViewModel.getAreaRoom(homeToken, newRoomName).observe(getViewLifecycleOwner(), roomArrayList -> {
            if (isFinished[0])
                return;
            isFinished[0] = true;
            // No room with this name exists, so creation proceeds to choosing an image.
            if (roomArrayList == null || roomArrayList.isEmpty()) {
                showDialogSetImageRoom();
            } else {
                AppUtils.showAlertMsg(getContext(), getString(R.string.notification), getString(R.string.name_room_exits));
            }
        });

    }

    /**
     * Only the upload entry is handled here; the image token, or a skip, comes back later as an
     * EventBus message to onMessageEvent.
     */
    private void showDialogSetImageRoom() {
        BottomRoomMenuLayout menuListRoom = BottomRoomMenuLayout.Companion.getInstance();
        menuListRoom.setBottomRoomMenuListener(viewID -> {
            if (viewID == R.id.layout_upload) {
                showDialogChooseImage();
            }
        }).show(getFragmentManager(), "");
    }

    /**
     * The gallery picker opens only with a network connection; otherwise a short toast is shown
     * and nothing else happens.
     */
    private void showDialogChooseImage() {
        if (NetworkUtilsKt.isConnected(requireContext())) {
            BottomGalleryPickerLayout menuListRoom = BottomGalleryPickerLayout.Companion.getInstance();
            menuListRoom.show(getFragmentManager(), "");
        } else {
            Toast.makeText(requireContext(), getString(R.string.internet_disconnected), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates the room on the server, then stores it locally with its parent set to the current
     * home. The progress dialog opened here stays open through addDeviceIntoRoom when devices are
     * selected, and is dismissed on every ending path shown. After a token refresh the same entity
     * is submitted again.
     */
    private void processSaveRoom(AreaEntity areaEntity) {
        showProcessDialog();
        token = AppTokenManager.getInstance().getAccessToken(getContext());
        homeToken = AppTokenManager.getInstance().getHomeToken(getContext());
        Call<AreaResponse> call = ApiUtils.getAreaService().createArea(token, areaEntity);
        ApiCallListener.callApi(getActivity(), call, API_NAME_CREATE_ROOM, new ApiResponseListener<AreaResponse>() {
            @Override
            public void success(String apiName, AreaResponse data) {
                // A success with no area body is treated as a silent stop: the dialog closes and
                // nothing is posted.
                if (data == null || data.getData() == null) {
                    dismissProcessDialog();
                    return;
                }
                final AreaEntity area = data.getData();
                area.setParentAreaToken(homeToken);
                // Rebuilds the view model if the field is null, since this callback runs after the
                // network call returns.
                if (mAreaViewModel == null) {
                    mAreaViewModel = new ViewModelProvider(AddRoomFragment.this).get(AreaViewModel.class);
                }
                // The follow-up runs only after the local insert completes, so listeners of
                // ROOM_ADDED can already find the new area locally.
                mAreaViewModel.insertAreaEntity(area, () -> {
                    if (!mDeviceSelected.isEmpty()) {
                        addDeviceIntoRoom(area);
                    } else {
                        dismissProcessDialog();
                        Message messageCreateRoomSuccess = new Message();
                        messageCreateRoomSuccess.what = ParamsConstant.ROOM_ADDED;
                        Bundle bundle = new Bundle();
                        bundle.putString(TOKEN_NEW_ROOM, area.getToken());
                        messageCreateRoomSuccess.setData(bundle);
                        EventBus.getDefault().post(messageCreateRoomSuccess);
                        showDialogCreateSuccess();
                    }
                });
            }

            @Override
            public void error(String apiName, String message) {
                dismissProcessDialog();
                showError(message);
            }

            @Override
            public void failure(String apiName, String message) {
                dismissProcessDialog();
                showError(message);
            }

            @Override
            public void refreshTokenCompleted(String apiName) {
                if (API_NAME_CREATE_ROOM.equals(apiName)) {
                    processSaveRoom(areaEntity);
                }
            }


        });

    }

    /**
     * Returns early once the fragment is detached, because getString and the fragment manager need
     * an attached fragment. The text depends on whether devices were selected, and the dialog
     * cannot be cancelled, so closing always goes back one screen.
     */
    private void showDialogCreateSuccess() {
        if (!isAdded()) return;
        String message = mDeviceSelected.isEmpty() ? getString(R.string.add_room_success) : getString(R.string.add_room_success_and_add_device_in_room_success);
        AcceptDialog acceptDialog = AcceptDialog.newInstance(getString(R.string.notification), message, getString(R.string.close));
        acceptDialog.setConfirmListener(() -> backFragment(1));
        acceptDialog.setCancelable(false);
        acceptDialog.show(getFragmentManager(), "AddRoomSuccess");
    }

    /**
     * Second step when devices are selected. It sends all selected devices to the server in one
     * request for the new area. On success each device gets the area's token and entity, and is
     * saved locally before the ROOM_ADDED event and success dialog. The retry after a token
     * refresh reuses the same area entity.
     */
    private void addDeviceIntoRoom(AreaEntity areaEntity) {

        token = AppTokenManager.getInstance().getAccessToken(getContext());
        ArrayList<UpdateDeviceArea> updateDeviceAreas = getAreaAddDeviceList(mDeviceSelected);

        DeviceAreaRequest deviceAreaRequest = new DeviceAreaRequest(updateDeviceAreas);
        Call<BaseResponse<Object>> call = ApiUtils.getAreaService().updateDeviceAreaInRoom(token, homeToken, areaEntity.getToken(), deviceAreaRequest);
        ApiCallListener.callApi(getActivity(), call, API_NAME_ADD_DEVICE_ROOM, new ApiResponseListener<BaseResponse<Object>>() {
            @Override
            public void success(String apiName, BaseResponse<Object> objectBaseResponse) {
                Stream.of(mDeviceSelected).forEach(value -> {
                    value.setAreaToken(areaEntity.getToken());
                    value.setArea(areaEntity);
                });
                mDeviceViewModel.updateDeviceEntities(mDeviceSelected, () -> {
                    dismissProcessDialog();
                    Message messageCreateRoomSuccess = new Message();
                    messageCreateRoomSuccess.what = ParamsConstant.ROOM_ADDED;
                    Bundle bundle = new Bundle();
                    bundle.putString(TOKEN_NEW_ROOM, areaEntity.getToken());
                    messageCreateRoomSuccess.setData(bundle);
                    EventBus.getDefault().post(messageCreateRoomSuccess);
                    showDialogCreateSuccess();
                });
            }

            @Override
            public void error(String apiName, String message) {
                dismissProcessDialog();
                showError(message);
            }

            @Override
            public void failure(String apiName, String message) {
                dismissProcessDialog();
                showError(message);
            }

            @Override
            public void refreshTokenCompleted(String apiName) {
                if (API_NAME_ADD_DEVICE_ROOM.equals(apiName)) {
                    addDeviceIntoRoom(areaEntity);
                }
            }
        });
    }

    @Override
    protected boolean getDarkMode() {
        return false;
    }

    /**
     * Receives the image-menu outcome on the main thread. ROOM_IMAGE_ADDED carries the uploaded
     * image's token in obj, and ROOM_IMAGE_SKIP creates the room with no image URL. Both build a
     * room entity from the current field text, typed with the area_room string and parented to the
     * home. Any other message is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Message messageConfirm) {
        if (messageConfirm == null) return;
        // The name is re-read from the field at this point, so it is the text present when the
        // image step finishes.
        String newRoomName = mEdtRoomName.getText().toString().trim();
        if (messageConfirm.what == ParamsConstant.ROOM_IMAGE_ADDED) {
            String tokenImage = (String) messageConfirm.obj;

            AreaEntity areaEntity = new AreaEntity();
            areaEntity.setParentAreaToken(homeToken);
            areaEntity.setAreaTypeToken(getString(R.string.area_room));
            areaEntity.setName(newRoomName);
            areaEntity.setDescription(newRoomName);
            areaEntity.setImageUrl(tokenImage);
            processSaveRoom(areaEntity);

        } else if (messageConfirm.what == ParamsConstant.ROOM_IMAGE_SKIP) {

            AreaEntity areaEntity = new AreaEntity();
            areaEntity.setParentAreaToken(homeToken);
            areaEntity.setAreaTypeToken(getString(R.string.area_room));
            areaEntity.setName(newRoomName);
            areaEntity.setDescription(newRoomName);
            processSaveRoom(areaEntity);
        }
    }

    /**
     * Maps the tapped position to its device type. A position outside the adapter's range is
     * ignored without changing the highlight or the list.
     */
    @Override
    public void onClickTypeDevice(int position) {

        try {
            mTypeDevice = mDeviceTypeAdapter.getItem(position).getType();
        } catch (IndexOutOfBoundsException ignored) {
            return;
        }
        mDeviceTypeAdapter.setPosSelected(position);
        AppUtils.hideSoftKeyboard(requireActivity());
        // Re-rendering reuses the choose flags already set on the entities, so ticks persist
        // across filter changes.
        handleResponse();
    }

    /**
     * The new choice is the opposite of the checkbox's current checked state, and the entity is
     * added to or removed from mDeviceSelected to match. The select-all box is ticked only when
     * the selection size equals the number of available devices; for example, five of five ticks
     * it, and four of five clears it.
     */
    @Override
    public void onItemCheckChange(CheckBox checkBox, int adapterPosition) {
        DeviceEntity deviceEntity = mAddDeviceAdapter.getItem(adapterPosition);
        boolean choose = !checkBox.isChecked();
        deviceEntity.setChoose(choose);
        if (choose) {
            mDeviceSelected.add(deviceEntity);
        } else mDeviceSelected.remove(deviceEntity);
        ckAll.setChecked(mDeviceSelected.size() == mAvailableDevices.size());
        mAddDeviceAdapter.notifyItemChanged(adapterPosition);
        updateTextChooseNumber();

    }

    /**
     * Opens the add-device screen on top of this one, with true passed to
     * FragmentUtils.addFragment.
     */
    @Override
    public void onAddDevice() {
        AddDeviceFragment addDeviceFragment = new AddDeviceFragment();
        FragmentUtils.INSTANCE.addFragment(getFragmentManager(), addDeviceFragment, com.mukesh.R.id.content, true);
    }

    /**
     * Wires the select-all row. Each tap flips ckAll, then selects or clears every available
     * device, not just the filtered ones. The count text is then computed over the adapter rows
     * that have a device name, narrowed by the current type.
     */
    private void initSelectAllView() {

        rChooseAll.setVisibility(View.VISIBLE);
        outer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ckAll.setChecked(!ckAll.isChecked());
                boolean checkBox = ckAll.isChecked();
                List<DeviceEntity> mList = new ArrayList<>();
                if (mAddDeviceAdapter.getData() == null) return;
                for (DeviceEntity device : mAddDeviceAdapter.getData()) {
                    if (device.getDeviceName() != null) {
                        mList.add(device);
                    }
                }
                // The selection is rebuilt from scratch, so a device that was ticked earlier is
                // never added twice.
                mDeviceSelected.clear();
                if (checkBox) {
                    for (DeviceEntity d : mAvailableDevices) {
                        d.setChoose(true);
                        mDeviceSelected.add(d);
                    }
                } else {
                    for (DeviceEntity d : mAvailableDevices) {
                        d.setChoose(false);
                    }
                }
                switch (mTypeDevice) {
                    case Televison:
                        mList = DeviceUtils.INSTANCE.getTelevisionDevices(mList);
                        break;
                    case Sensor:

                        mList = DeviceUtils.INSTANCE.getSensorDevices(mList);
                        break;
                    case Lamp:
                        mList = DeviceUtils.INSTANCE.getLampDevices(mList);
                        break;
                    case AirConditioner:
                        mList = DeviceUtils.INSTANCE.getAirConditionerDevices(mList);
                        break;
                    case Curtain:

                        mList = DeviceUtils.INSTANCE.getCurtainDevices(mList);
                        break;
                    case Switch:
                        mList = DeviceUtils.INSTANCE.getSwitchDevices(mList);
                        break;
                    case Other:
                        mList = DeviceUtils.INSTANCE.getOtherDevices(mList);
                        break;
                }
                // With select-all on, every available device is chosen, so the count equals the
                // filtered size; for example, 2 of 2 curtains. With it off the shown count is
                // forced to 0.
                int count = 0;
                for (DeviceEntity device : mList) {
                    if (device != null && device.isChoose()) {
                        count++;
                    }
                }
                mNumOfDevice.setText(getString(R.string.invite_device_choose, checkBox ? count : 0, mList.size()));
                mAddDeviceAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Counts chosen entities across all available devices, not just the filtered view. Zero shows
     * the no-selection text; one uses the singular string and more the plural, with the count
     * passed as text.
     */
    private void updateTextChooseNumber() {
        int count = 0;
        for (DeviceEntity d : mAvailableDevices) {
            if (d.isChoose()) count++;
        }
        if (count == 0) {
            tCountSelect.setText(getResources().getString(R.string.no_devices_selected));
        } else
            tCountSelect.setText(getString(count > 1 ? R.string.has_selected_devices : R.string.has_selected_device, ""+count));
    }

    /**
     * For All and Other the word depends on size: above one gives the device string, otherwise
     * device_title, both lower-cased. Each other category returns its lower-cased label whatever
     * the size. The final return covers any remaining type and is not lower-cased.
     */
    private String getNameTypeDevice(DeviceNameType type, int size) {

        if (type == DeviceNameType.All || type == DeviceNameType.Other)
            return (size > 1 ? getResources().getString(R.string.device) : getResources().getString(R.string.device_title)).toLowerCase();
        else if (type == DeviceNameType.Televison)
            return getResources().getString(R.string.television).toLowerCase();
        else if (type == DeviceNameType.AirConditioner)
            return getResources().getString(R.string.air_conditioner_title).toLowerCase();
        else if (type == DeviceNameType.Lamp)
            return getResources().getString(R.string.lamp).toLowerCase();
        else if (type == DeviceNameType.Curtain)
            return getResources().getString(R.string.curtain).toLowerCase();
        else if (type == DeviceNameType.Switch)
            return getResources().getString(R.string.switch_label).toLowerCase();
        else if (type == DeviceNameType.Sensor)
            return getResources().getString(R.string.sensor).toLowerCase();
        return size > 1 ? getResources().getString(R.string.device) : getResources().getString(R.string.device_title);
    }
}
