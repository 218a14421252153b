/*
 * Lets the user create a new home area or edit the one passed in through the arguments, using a
 * form with name, address, province and picture. In edit mode the form is filled from the stored
 * entity, and the save button turns on when a field differs from it. The province comes back from
 * ProvinceCityFragment as an EventBus ProvinceCity event, and the picture comes from the camera or
 * gallery once permissions are granted. Saving checks the input and looks for duplicates through
 * AreaViewModel. It may upload the picture first, then calls the create or update API, stores the
 * result locally, posts an EventBus Message and goes back.
 */
package com.galrelia.smarthome.ui.home;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.facebook.drawee.view.SimpleDraweeView;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.base.BaseFragment;
import com.galrelia.smarthome.service.api.ApiCallListener;
import com.galrelia.smarthome.service.api.ApiResponseListener;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.area.AreaResponse;
import com.galrelia.smarthome.service.model.area.ImageUploadModel;
import com.galrelia.smarthome.service.model.area.ImageUploadResponse;
import com.galrelia.smarthome.service.model.area.ProvinceCity;
import com.galrelia.smarthome.service.model.constant.ParamsConstant;
import com.galrelia.smarthome.service.vm.AreaViewModel;
import com.galrelia.smarthome.service.vm.ProvinceViewModel;
import com.galrelia.smarthome.ui.dialog.ChooseDialog;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.AppUtils;
import com.galrelia.smarthome.utils.CallApiHelper;
import com.galrelia.smarthome.utils.FileUtils;
import com.galrelia.smarthome.utils.FragmentUtils;
import com.galrelia.smarthome.utils.ImageUtils;
import com.galrelia.smarthome.utils.LogUtils;
import com.galrelia.smarthome.utils.PermissionUtil;
import com.galrelia.smarthome.utils.VerifyUtils;
import com.galrelia.smarthome.utils.view.SearchEditText;
import com.galrelia.smarthome.utils.view.menu.bottom.BottomMenuItem;
import com.galrelia.smarthome.utils.view.menu.bottom.BottomMenuLayout;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

/**
 * Implements PermissionUtil.PermissionResult so that the outcome of askPermission arrives in
 * onGrantedAll or onError.
 */
public class AddHomeFragment extends BaseFragment implements View.OnClickListener, PermissionUtil.PermissionResult {
    private Button mBtnCreateHome;
    private TextView mTitleScreen;
    /**
     * Arguments key for the AreaEntity to edit; a null entity under this key puts the screen in
     * create mode.
     */
    private static final String KEY_HOME = "home_entity";
    /**
     * Null in create mode. In edit mode it is the stored home; a successful update changes it in
     * place, and a rejected update reloads it from the arguments.
     */
    private AreaEntity mAreaHome;
    private String token;

    private SearchEditText mEdtHomeName;
    private EditText mEdtHomeAddress;
    private TextView mProvinceTextView;
    /**
     * Names passed to ApiCallListener and compared in refreshTokenCompleted, so only the matching
     * request is retried after a token refresh.
     */
    private static final String API_NAME_CREATE_AREA_HOME = "CreateAreaHome";
    static final String API_NAME_UPDATE_AREA_HOME = "UpdateAreaHome";

    private SimpleDraweeView mAvatar;
    private AreaViewModel mAreaViewModel;
    private ProvinceViewModel mProvinceViewModel;
    private ImageView mIvDelAddress;
    /**
     * Set only by onMessageEvent; while null, saves keep whatever city the entity already has.
     */
    private ProvinceCity mProvinceCity;
    private View mLayoutProvince;
    /**
     * Request codes passed when launching the camera or gallery and matched in onActivityResult.
     */
    private static final int CAMERA_REQUEST = 100;
    private static final int GALLERY_REQUEST = 101;
    private String mCameraFilePath;
    /**
     * The picked picture; when it is not null, saving uploads it first and the upload callback
     * then creates or updates the area.
     */
    private Uri mSelectImage;

    private TextView tName, tAddress;

    /**
     * Pass null to open the screen in create mode, or an existing home to edit it.
     */
    public static AddHomeFragment newInstance(AreaEntity areaEntity) {
        AddHomeFragment fragment = new AddHomeFragment();
        Bundle b = new Bundle();
        b.putSerializable(KEY_HOME, areaEntity);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Prepares the progress dialog that showProcessDialog later displays during network calls.
        initProgressDialog();
    }

    private View linearCamera;
    private BottomMenuLayout menu;

    @Override
    protected boolean getDarkMode() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_add_home, container, false);
        //set click event for layout to hide soft keyboard
        v.setOnTouchListener((view, motionEvent) -> {
            AppUtils.hideSoftKeyboard(requireActivity());
            return true;
        });

        token = AppTokenManager.getInstance().getAccessToken(getContext());
        mProvinceViewModel = new ViewModelProvider(this).get(ProvinceViewModel.class);

        this.setMarginStatusBar(v, R.id.height_status_bar);

        if (getArguments() != null) {
            mAreaHome = (AreaEntity) getArguments().getSerializable(KEY_HOME);
        }

        mTitleScreen = v.findViewById(R.id.fragment_title_screen_tv_title);
        mIvDelAddress = v.findViewById(R.id.add_home_frag_iv_delete_address);
        mIvDelAddress.setOnClickListener(view -> {
            if (mEdtHomeAddress != null) {
                mEdtHomeAddress.setText("");
                view.setVisibility(View.INVISIBLE);
            }
        });
        mEdtHomeName = v.findViewById(R.id.edt_home_name);
        mEdtHomeAddress = v.findViewById(R.id.edt_home_address);
        mProvinceTextView = v.findViewById(R.id.txt_city_value);
        mLayoutProvince = v.findViewById(R.id.rl_province);
        mLayoutProvince.setOnClickListener(this);

        tName = v.findViewById(R.id.txt_name);
        tAddress = v.findViewById(R.id.txt_address);

        linearCamera = v.findViewById(R.id.linear_camera);
        linearCamera.setOnClickListener(this);

        mAvatar = (SimpleDraweeView) v.findViewById(R.id.avatar);
        mAvatar.setOnClickListener(this);

        mBtnCreateHome = v.findViewById(R.id.btn_create_home);
        mBtnCreateHome.setOnClickListener(this);

        v.findViewById(R.id.iv_back).setOnClickListener(this);

        // The maximum name length comes from an integer resource rather than a constant in this
        // class.
        mEdtHomeName.setMaxLength(getResources().getInteger(R.integer.area_max_length));
        mEdtHomeName.onRightDrawableClicked(editText -> {
            //clear EditText
            editText.getText().clear();
            return null;
        });

        mEdtHomeName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // In create mode any edit enables saving; in edit mode only a name that differs
                // from the stored one does. A null stored name counts as different.
                if (mAreaHome == null || mAreaHome.getName() == null || !mAreaHome.getName().equals(s.toString())) {
                    enableButton();
                }
            }
        });

        //check if home is null, create new home. If not null, update this home
        if (mAreaHome != null) {
            // Edit mode: relabel the screen and prefill the fields from the stored home.
            mTitleScreen.setText(R.string.home_settings);

            mEdtHomeAddress.setText(mAreaHome.getDescription());
            // Attached after the address is prefilled on the line above, so the prefill itself
            // does not trigger this watcher.
            mEdtHomeAddress.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Typing back the stored description changes nothing, and the delete icon
                    // keeps its current visibility in that case.
                    if (mAreaHome != null && mAreaHome.getDescription() != null
                            && mAreaHome.getDescription().equals(s.toString())) {
                        return;
                    }
                    enableButton();

                    setVisibleViewDelAddress(!s.toString().isEmpty());
                }
            });
            // Runs after the name watcher is attached, so it can call enableButton when the stored
            // name is null; the setEnabled(false) further down undoes that.
            mEdtHomeName.setText(mAreaHome.getName());
            setVisibleViewDelAddress(!mEdtHomeAddress.getText().toString().isEmpty());
            mBtnCreateHome.setText(R.string.save);

            if (!TextUtils.isEmpty(mAreaHome.getImageUrl())) {
                mAvatar.setImageURI(mAreaHome.getImageUrl());
            }

            // Takes the entity's own city id first and falls back to the metadata city id; onClick
            // uses the same order.
            String cityId = null;
            if (!TextUtils.isEmpty(mAreaHome.getCityId())) {
                cityId = mAreaHome.getCityId();
            } else if (mAreaHome.getMetadata() != null && !TextUtils.isEmpty(mAreaHome.getMetadata().getCityId())) {
                cityId = mAreaHome.getMetadata().getCityId();
            }

            if (!TextUtils.isEmpty(cityId)) {
                // The lookup is tied to the view lifecycle, and its result can arrive after
                // onCreateView returns.
                mProvinceViewModel.getProvince(cityId).observe(getViewLifecycleOwner(), initialValue -> {
                    if (initialValue != null) {
                        mProvinceTextView.setText(initialValue.getName());
                        // When the city id came only from metadata, the entity's own city id is
                        // null, so this result enables saving even though nothing was edited.
                        if (mAreaHome == null || mAreaHome.getCityId() == null
                                || !mAreaHome.getCityId().equals(initialValue.getId())) {
                            enableButton();
                        }
                    }
                });
            }

        }

        // Starts with saving turned off after all the prefills, so only later edits turn it on.
        mBtnCreateHome.setEnabled(false);

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Shows the default home icon when there is no image URL, and fills the header labels with
        // the stored name and address.
        if(mAreaHome != null){
            if(!TextUtils.isEmpty(mAreaHome.getImageUrl())){
                mAvatar.setImageURI(mAreaHome.getImageUrl());
            } else
                mAvatar.setActualImageResource(R.drawable.ic_home_default);

            tName.setText(mAreaHome.getName());

            tAddress.setText(mAreaHome.getDescription());
        } else
            mAvatar.setActualImageResource(R.drawable.ic_home_default);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dismisses the picture menu if it is still showing; allowing state loss lets the
        // dismissal go ahead after the state has been saved.
        if (Objects.nonNull(menu)) {
            if (menu.isAdded()) {
                menu.dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Ignores taps that come within TIME_CLICK of the last one; the picture menu listener
        // shares the same timestamp.
        if (SystemClock.elapsedRealtime() - getLastClickTime() < TIME_CLICK) {
            return;
        }
        setLastClickTime(SystemClock.elapsedRealtime());

        switch (v.getId()) {
            case R.id.rl_province:
                // Picks the city to preselect: the province chosen in this session first, then the
                // stored city id, then the metadata city id. It stays null in create mode until a
                // province is chosen.
                String cityId = null;
                if (mProvinceCity != null) {
                    cityId = mProvinceCity.getId();
                } else if (mAreaHome != null) {
                    if (!TextUtils.isEmpty(mAreaHome.getCityId())) {
                        cityId = mAreaHome.getCityId();
                    } else if (mAreaHome.getMetadata() != null && !TextUtils.isEmpty(mAreaHome.getMetadata().getCityId())) {
                        cityId = mAreaHome.getMetadata().getCityId();
                    }
                }
                FragmentUtils.INSTANCE.addFragment(getFragmentManager(),
                        ProvinceCityFragment.Companion.newInstance(cityId), com.mukesh.R.id.content, true);
                break;

            case R.id.linear_camera:
            // Both the camera area and the avatar request permissions, and the menu opens only
            // once every permission is granted.
            case R.id.avatar:
                askPermission();
                break;

            case R.id.btn_create_home:
                attemptCreateHome();
                break;

            case R.id.iv_back:
                backFragment(1);
                break;
        }
    }

    private void setVisibleViewDelAddress(boolean isVisible) {
        mIvDelAddress.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * ProvinceCityFragment's choice arrives here on the posting thread and is kept for the later
     * save.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(ProvinceCity event) {
        if (event != null) {
            mProvinceCity = event;
            mProvinceTextView.setText(event.getName());
            // Enables saving when there is no stored city or the chosen city differs from it.
            if (mAreaHome == null || mAreaHome.getCityId() == null
                    || !mAreaHome.getCityId().equals(mProvinceCity.getId())) {
                enableButton();
            }
        }
    }

    /**
     * Uploads the picture, then builds the entity with the returned file URL. It creates a new
     * area or updates a clone of the stored one, so mAreaHome stays unchanged until the update
     * succeeds.
     */
    private void uploadImageArea(String imagePath) {
        showProcessDialog();

        CallApiHelper.uploadImage(getActivity(), imagePath, new ApiResponseListener<ImageUploadResponse>() {
            @Override
            public void success(String name, ImageUploadResponse response) {
                // With a null response nothing is saved and the method just returns.
                if (response == null) return;
                ImageUploadModel m = response.getData();
                LogUtils.d("ImageURL: " + m.getFileUrl());

                String homeName = mEdtHomeName.getText().toString().trim();
                String homeDescription = mEdtHomeAddress.getText().toString().trim();

                if (mAreaHome == null) {
                    AreaEntity areaEntity = new AreaEntity();
                    areaEntity.setAreaTypeToken(getString(R.string.area_home));
                    areaEntity.setName(homeName);
                    areaEntity.setDescription(homeDescription);
                    areaEntity.setImageUrl(m.getFileUrl());

                    if (mProvinceCity != null) {
                        areaEntity.setCityId(mProvinceCity.getId());
                    }
                    processSaveHome(areaEntity);
                } else {
                    // The clone keeps the stored token and other fields, and only the edited
                    // values are overwritten.
                    AreaEntity updateArea = mAreaHome.clone();
                    updateArea.setAreaTypeToken(getString(R.string.area_home));
                    updateArea.setName(homeName);
                    updateArea.setDescription(homeDescription);
                    updateArea.setImageUrl(m.getFileUrl());

                    if (mProvinceCity != null) {
                        updateArea.setCityId(mProvinceCity.getId());
                    }
                    processUpdateHome(updateArea);
                }
            }

            @Override
            public void error(String name, String error) {
                showError(error);
            }

            @Override
            public void failure(String name, String error) {
                showError(error);
            }
        });
    }

    /**
     * Checks the input in order: an empty name, then the name pattern, then the address pattern.
     * Each failure shows an alert and stops.
     */
    private void attemptCreateHome() {
        String homeName = mEdtHomeName.getText().toString().trim();
        if (TextUtils.isEmpty(homeName)) {
            AppUtils.showAlertMsg(getContext(), getString(R.string.notification), getString(R.string.home_name_invalid));
            return;
        }

        if (!VerifyUtils.isMatchingNameRegex(homeName)) {
            AppUtils.showAlertMsg(requireContext(), getString(R.string.notification), getString(R.string.home_name_not_allow_contain_special_character));
            return;
        }

        String homeAddress = mEdtHomeAddress.getText().toString().trim();

        if (!VerifyUtils.isMatchingDescriptionRegex(homeAddress)) {
            AppUtils.showAlertMsg(requireContext(), getString(R.string.notification), getString(R.string.string_not_allow_contain_special_character));
            return;
        }

        // Writes the chosen city into the stored entity itself, so clones made later for the
        // update already carry it.
        if (mAreaHome != null && mProvinceCity != null) {
            mAreaHome.setCityId(mProvinceCity.getId());
        }

        // Created here, and processSaveHome and processUpdateHome rely on it, so those must only
        // run after this method has reached this line.
        mAreaViewModel = new ViewModelProvider(this).get(AreaViewModel.class);

        // In edit mode, with name and description unchanged, this compares against the stored name.
        // A null stored name or description counts as changed. With no new
        // province or image either, the screen just closes and nothing is saved.
        if (mAreaHome != null && homeName.equals(mAreaHome.getName())
                && mAreaHome.getDescription() != null && mAreaHome.getDescription().equals(homeAddress)) {
            // && binds tighter than ||, so this reads as "a province was chosen, or a picture with
            // a path was chosen".
            if (mProvinceCity != null && !TextUtils.isEmpty(mProvinceCity.getId())
                    || (mSelectImage != null && !TextUtils.isEmpty(mSelectImage.getLastPathSegment()))) {
                showDialogConfirmUpdateHome();
            } else {
                backFragment(1);
            }
            return;
        }

        //Check whether the home name already exists
        final boolean[] isAddHomeSuccess = {false};

        // Any non-empty list returned for this name and address counts as a duplicate home.
        mAreaViewModel.getAreaHome(homeName, homeAddress).observe(getViewLifecycleOwner(), listAreaHome -> {
            if (isAddHomeSuccess[0]) return;
            isAddHomeSuccess[0] = true;

            if (listAreaHome != null && !listAreaHome.isEmpty()) {
                AppUtils.showAlertMsg(getContext(), getString(R.string.notification), getString(R.string.name_home_exits));
            } else {
                if (mAreaHome == null) {
                    // Create mode: with a picture, upload it first and let the upload callback
                    // create the area; without one, create it straight away.
                    if (mSelectImage != null && !TextUtils.isEmpty(mSelectImage.getPath())) {
                        String imagePath = FileUtils.Companion.getPath(mSelectImage, getContext());
                        uploadImageArea(imagePath);
                    } else {
                        AreaEntity areaEntity = new AreaEntity();
                        areaEntity.setAreaTypeToken(getString(R.string.area_home));
                        areaEntity.setName(homeName);
                        areaEntity.setDescription(homeAddress);

                        if (mProvinceCity != null) {
                            areaEntity.setCityId(mProvinceCity.getId());
                        }
                        processSaveHome(areaEntity);
                    }
                } else {
                    // In edit mode a changed name or address always asks for confirmation before
                    // saving.
                    showDialogConfirmUpdateHome();
                }
            }
        });
    }

    /**
     * Creates the area on the server. If the response carries data, it stores the area locally,
     * then shows a success alert. Confirming the alert posts HOME_ADDED and goes back.
     */
    private void processSaveHome(AreaEntity area) {
        showProcessDialog();

        //get new access token
        token = AppTokenManager.getInstance().getAccessToken(getContext());
        //create area
        Call<AreaResponse> call = ApiUtils.getAreaService().createArea(token, area);

        ApiCallListener.callApi(getActivity(), call, API_NAME_CREATE_AREA_HOME, new ApiResponseListener<AreaResponse>() {
            @Override
            public void success(String name, AreaResponse response) {
                if (response != null && response.getData() != null) {
                    //store the created area locally
                    AreaEntity a = response.getData();
                    mAreaViewModel.insertAreaEntity(a, () -> {
                        dismissProcessDialog();
                        //show alert dialog
                        AppUtils.showAlertMsg(getActivity(),
                                getString(R.string.successfull),
                                getString(R.string.home_added),
                                () -> {
                                    //notify subscribers that a home was created
                                    Message msg = new Message();
                                    msg.what = ParamsConstant.HOME_ADDED;
                                    EventBus.getDefault().post(msg);
                                    //go back
                                    backFragment(1);
                                });
                    });
                } else {
                    dismissProcessDialog();
                    // Falls back to an empty message when there is no response or it has no
                    // message.
                    showError(response == null || response.getMessage() == null ? "" : response.getMessage());
                }
            }

            @Override
            public void error(String name, String error) {
                showError(error);
            }

            @Override
            public void failure(String name, String error) {
                showError(error);
            }

            @Override
            public void refreshTokenCompleted(String name) {
                // Retries the same area only when the refresh was triggered by the create request.
                if (API_NAME_CREATE_AREA_HOME.equals(name)) {
                    processSaveHome(area);
                }
            }
        });
    }

    /**
     * On confirm, uploads the chosen picture and lets uploadImageArea route to processUpdateHome,
     * because mAreaHome is set here. Without a picture, it updates a clone of the stored home with
     * the current text and any chosen city.
     */
    private void showDialogConfirmUpdateHome() {
        ChooseDialog updateHomeDialog = ChooseDialog.newInstance(getString(R.string.update_information), getString(R.string.home_update_confirm_message));
        updateHomeDialog.setOnConfirmListener(new ChooseDialog.OnConfirmListener() {
            @Override
            public void onConfirmed() {
                updateHomeDialog.dismiss();
                if (mSelectImage != null && !TextUtils.isEmpty(mSelectImage.getPath())) {
                    String imagePath = FileUtils.Companion.getPath(mSelectImage, getContext());
                    uploadImageArea(imagePath);
                } else if (mAreaHome != null) {
                    String homeName = mEdtHomeName.getText().toString().trim();
                    String homeDescription = mEdtHomeAddress.getText().toString().trim();

                    AreaEntity updateArea = mAreaHome.clone();
                    updateArea.setName(homeName);
                    updateArea.setDescription(homeDescription);
                    updateArea.setAreaTypeToken(getString(R.string.area_home));

                    if (mProvinceCity != null) {
                        updateArea.setCityId(mProvinceCity.getId());
                    }
                    processUpdateHome(updateArea);
                }
            }

            @Override
            public void onCancel() {
                updateHomeDialog.dismiss();
            }
        });
        updateHomeDialog.show(getFragmentManager(), "UpdateHomeDialog");
    }

    /**
     * Sends the update, using the stored home's token to name the area. On success it copies the
     * server's name, description and city into mAreaHome, saves it locally, refreshes the stored
     * current-home data, posts HOME_UPDATE and goes back.
     */
    private void processUpdateHome(AreaEntity area) {
        showProcessDialog();
        //get new access token
        token = AppTokenManager.getInstance().getAccessToken(getContext());
        //update area home
        Call<AreaResponse> call = ApiUtils.getAreaService().updateArea(token, mAreaHome.getToken(), area);

        ApiCallListener.callApi(getActivity(), call, API_NAME_UPDATE_AREA_HOME, new ApiResponseListener<AreaResponse>() {
            @Override
            public void success(String name, AreaResponse response) {
                // When the response is missing or not successful, the stored entity is reloaded
                // from the arguments only if there is a message to show. This drops in-place
                // changes such as the city set in attemptCreateHome.
                if (response == null || !response.isSuccess()) {
                    if (getProgressDialog() != null) {
                        getProgressDialog().dismiss();
                    }

                    if (response != null && !TextUtils.isEmpty(response.getMessage())) {
                        showError(response.getMessage());
                        if (getArguments() != null) {
                            mAreaHome = (AreaEntity) getArguments().getSerializable(KEY_HOME);
                        }
                    }
                    return;
                }
                AreaEntity areaEntity = response.getData();

                // The server's data is not used for the image; the URL comes from the request,
                // which uploadImageArea filled in when a picture was chosen.
                if (mSelectImage != null) {
                    mAreaHome.setImageUrl(area.getImageUrl());
                }

                if (areaEntity != null) {
                    mAreaHome.setName(areaEntity.getName());
                    mAreaHome.setDescription(areaEntity.getDescription());
                    mAreaHome.setCityId(areaEntity.getCityId());
                }

                mAreaViewModel.updateAreaEntity(mAreaHome, () -> {
                    if (getProgressDialog() != null) {
                        getProgressDialog().dismiss();
                    }
                    //change home name in current home
                    String currentToken = AppTokenManager.getInstance().getHomeToken(getContext());
                    // If the edited home is the one currently selected, its saved display name is
                    // updated as well.
                    if (currentToken.equals(mAreaHome.getToken())) {
                        AppTokenManager.getInstance().setHomeName(getContext(), mAreaHome.getName());
                    }

                    //update area object in AppTokenManager
                    AppTokenManager.getInstance().setArea(getContext(), mGson.toJson(mAreaHome));
                    //notify subscribers that the home was updated
                    Message msg = new Message();
                    msg.what = ParamsConstant.HOME_UPDATE;
                    EventBus.getDefault().post(msg);

                    //go back
                    backFragment(1);
                });

            }

            @Override
            public void error(String name, String error) {
                showError(error);
            }

            @Override
            public void failure(String name, String error) {
                showError(error);
            }

            @Override
            public void refreshTokenCompleted(String name) {
                // Retries the same request only when the refresh was triggered by the update
                // request.
                if (API_NAME_UPDATE_AREA_HOME.equals(name)) {
                    processUpdateHome(area);
                }
            }
        });
    }

    @Override
    public void onGrantedAll() {
        // Called once all requested permissions are granted; the camera or gallery menu opens only
        // then.
        initDialogMenu();
    }

    @Override
    public void onError() {
        Toast.makeText(getContext(), getResources().getString(R.string.denied_permission), Toast.LENGTH_LONG).show();
    }

    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp;
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");

        File f;
        try {
            f = File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (Exception e) {
            e.printStackTrace();
            f = new File(storageDir + "/" + imageFileName + ".jpg");
        }
        mCameraFilePath = "file://" + f.getAbsolutePath();
        return f;
    }

    private void askPermission() {
        PermissionUtil permissionUtil = new PermissionUtil(this);
        permissionUtil.setPermissionResult(this);
        permissionUtil.requestPermission(new String[]{Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE});
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results change nothing. An OK result enables saving and clears the previous
        // pick, so a camera result with no recorded path leaves no picture chosen.
        if (resultCode == Activity.RESULT_OK) {
            enableButton();
            mSelectImage = null;
            switch (requestCode) {
                case CAMERA_REQUEST:
                    if (mCameraFilePath == null)
                        return;
                    mSelectImage = Uri.parse(mCameraFilePath);
                    break;

                case GALLERY_REQUEST:
                    // The gallery returns a content URI, which FileUtils.getPath turns into a file
                    // path before upload.
                    mSelectImage = data.getData();
                    break;
            }
            if (mSelectImage != null)
                mAvatar.setImageURI(mSelectImage);
        }
    }

    /**
     * Item ids given to the bottom menu and matched in its listener.
     */
    private static final int BOTTOM_MENU_ID_OPEN_CAMERA = 0;
    private static final int BOTTOM_MENU_ID_OPEN_GALLERY = 1;

    private void initDialogMenu() {
        menu = BottomMenuLayout.newInstance();
        menu.setLayoutType(BottomMenuLayout.LAYOUT_TYPE.NO_HEADER)
                .setMenu(
                        createMenuItem(BOTTOM_MENU_ID_OPEN_CAMERA,
                                getResources().getDrawable(R.drawable.ic_camera_menu),
                                getResources().getString(R.string.camera)),
                        createMenuItem(BOTTOM_MENU_ID_OPEN_GALLERY,
                                getResources().getDrawable(R.drawable.ic_gallery),
                                getResources().getString(R.string.gallery)));
        menu.setInteractListener(id -> {
            // Uses the same debounce as onClick, so a tap on the screen and a tap on a menu item
            // within TIME_CLICK count as one.
            if (SystemClock.elapsedRealtime() - getLastClickTime() < TIME_CLICK) {
                return;
            }
            setLastClickTime(SystemClock.elapsedRealtime());

            //Callback user clicked item in bottom dialog
            switch (id) {
                case BOTTOM_MENU_ID_OPEN_CAMERA:
                    try {
                        // createImageFile runs before the capture starts, so mCameraFilePath is
                        // set by the time the result arrives. An IOException leaves the menu open.
                        ImageUtils.startCapture(AddHomeFragment.this, createImageFile(), CAMERA_REQUEST);
                        menu.dismiss();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    break;

                case BOTTOM_MENU_ID_OPEN_GALLERY:
                    ImageUtils.openGallery(AddHomeFragment.this, AddHomeFragment.GALLERY_REQUEST);
                    menu.dismiss();
                    break;
            }
        });
        // Shown on the parent fragment manager, and onDetach dismisses it if it is still added.
        menu.show(getParentFragmentManager(), "");
    }

    private BottomMenuItem createMenuItem(int id, Drawable icon, String content) {
        return new BottomMenuItem.Builder()
                .setIdItem(id)
                .setIconItem(icon)
                .setContentItem(content)
                .build();
    }

    /**
     * Only turns saving on; onCreateView is the only place that turns it off.
     */
    private void enableButton() {
        mBtnCreateHome.setEnabled(true);
        mBtnCreateHome.setBackground(getResources().getDrawable(R.drawable.bg_button_login_enable));
    }
}
