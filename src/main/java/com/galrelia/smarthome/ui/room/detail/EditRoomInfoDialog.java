/*
 * Shows a dialog for editing one room's name and picture and saves the result to the server and
 * then to the local database. The room arrives as a serialized argument and pre-fills the view.
 * The Yes button is enabled once the name or picture changes. A picture is either a local photo
 * from a camera or gallery result, kept in mSelectImage, or a remote icon URL delivered by
 * EventBus from the bottom-sheet pickers, kept in mImageIconUrl; each new choice clears the other.
 * On Yes, the name is validated and looked up among existing rooms, a local photo is uploaded
 * first if there is one, and then the room is updated. On success it posts ROOM_UPDATED events and
 * shows a confirmation. EventBus registration lasts from onViewCreated to onDestroyView.
 */
package com.galrelia.smarthome.ui.room.detail;

import static android.app.Activity.RESULT_OK;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.facebook.drawee.view.SimpleDraweeView;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.api.ApiCallListener;
import com.galrelia.smarthome.service.api.ApiResponseListener;
import com.galrelia.smarthome.service.api.ApiUtils;
import com.galrelia.smarthome.service.model.area.AreaEntity;
import com.galrelia.smarthome.service.model.area.AreaResponse;
import com.galrelia.smarthome.service.model.area.ImageIcon;
import com.galrelia.smarthome.service.model.area.ImageUploadModel;
import com.galrelia.smarthome.service.model.area.ImageUploadResponse;
import com.galrelia.smarthome.service.model.constant.ParamsConstant;
import com.galrelia.smarthome.service.vm.AreaViewModel;
import com.galrelia.smarthome.ui.dialog.AcceptDialog;
import com.galrelia.smarthome.ui.dialog.ProcessDialog;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.AppUtils;
import com.galrelia.smarthome.utils.CallApiHelper;
import com.galrelia.smarthome.utils.FileUtils;
import com.galrelia.smarthome.utils.LogUtils;
import com.galrelia.smarthome.utils.NetworkUtilsKt;
import com.galrelia.smarthome.utils.PermissionUtil;
import com.galrelia.smarthome.utils.PreferencesUtiles;
import com.galrelia.smarthome.utils.VerifyUtils;
import com.galrelia.smarthome.utils.view.SearchEditText;
import com.galrelia.smarthome.utils.view.menu.bottom.room.BottomGalleryPickerLayout;
import com.galrelia.smarthome.utils.view.menu.bottom.room.BottomRoomMenuLayout;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

/**
 * Implements PermissionUtil.PermissionResult so that the permission request made in askPermission
 * reports back through onGrantedAll or onError.
 */
public class EditRoomInfoDialog extends DialogFragment implements PermissionUtil.PermissionResult {
    /**
     * Argument key under which newInstance stores the room and initView reads it back.
     */
    private static final String KEY_ROOM = "room_entity";
    /**
     * Passed to ApiCallListener and compared in refreshTokenCompleted, so that only the update
     * call is retried after a token refresh.
     */
    private static final String API_NAME_UPDATE_ROOM = "UpdateAreaRoom";
    /**
     * Request codes that onActivityResult compares against to tell a camera photo from a gallery
     * pick.
     */
    private static final int CAMERA_REQUEST = 100;
    private static final int GALLERY_REQUEST = 101;

    private SimpleDraweeView mRoomImageView;
    private SearchEditText mEditRoomName;
    private Button mButtonYes;
    private Button mButtonNo;

    /**
     * Placeholder shown when the room has no image URL and hidden once any picture is set.
     */
    private ImageView mImgGb;
    /**
     * The room being edited. It is changed in place with the new name and image before the update
     * call, and it is posted to listeners when the confirmation is closed.
     */
    private AreaEntity mAreaRoom;

    private AreaViewModel mAreaViewModel;
    private String homeToken;
    private ProcessDialog mProgressDialog;

    /**
     * A photo chosen from the camera or gallery that still has to be uploaded. When it is
     * non-null, saving uploads it before updating the room.
     */
    private Uri mSelectImage;
    private String mCameraFilePath;

    /**
     * Remote icon URL from the icon picker. An empty value means no icon was chosen, or the icon
     * was removed.
     */
    private String mImageIconUrl = "";
    /**
     * Set once an icon pick or removal event arrives, so that typing the old name back in does not
     * disable Yes.
     */
    private boolean hasChooseImage = false;

    /**
     * Debounce window in milliseconds. If a click was accepted at 5000 ms elapsed time, a click at
     * 5600 ms is ignored (600 < 1000), and a click at 6100 ms is accepted.
     */
    private long lastClickTime = 0;
    private final long TIME_CLICK = 1000;

    /**
     * Stores the room in the arguments so it survives the fragment being recreated.
     */
    public static EditRoomInfoDialog newInstance(AreaEntity room) {
        EditRoomInfoDialog fragment = new EditRoomInfoDialog();
        Bundle args = new Bundle();
        args.putSerializable(KEY_ROOM, room);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_room_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // EventBus throws if the same subscriber registers twice, so registration only happens
        // when the subscriber is not already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Home token used later by the name lookup in validateUpdateRoom.
        homeToken = AppTokenManager.getInstance().getHomeToken(getContext());
        initView(view);
        initProgressDialog();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getDialog returns null when the fragment is not shown as a dialog, and in that case the
        // window setup is skipped.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            // The transparent window background lets the layout's own background show. The window
            // spans the full width and is only as tall as its content.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;

            window.setLayout(width, height);
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses even if the state has already been saved, which a plain dismiss does not
        // allow.
        dismissAllowingStateLoss();
        super.onDestroy();
    }

    private void initView(View view) {
        if (getArguments() != null) {
            mAreaRoom = (AreaEntity) getArguments().getSerializable(KEY_ROOM);
        }

        // Returning true consumes every touch on the root view, so touches do not pass through to
        // whatever lies behind it.
        view.setOnTouchListener((view1, motionEvent) -> true);

        mImgGb = (ImageView) view.findViewById(R.id.rl_icon);

        mRoomImageView = (SimpleDraweeView) view.findViewById(R.id.img_room_icon);
        // Tapping either the placeholder or the image starts the permission request, which leads
        // on to the picture menu.
        mImgGb.setOnClickListener(view1 -> askPermission());
        mRoomImageView.setOnClickListener(view1 -> askPermission());

        // The default picture is shown first and is replaced below when the room has an image URL.
        mRoomImageView.setActualImageResource(R.drawable.ic_room_default);
        mEditRoomName = (SearchEditText)view.findViewById(R.id.edt_home_name);
        mEditRoomName.setMaxLength(getResources().getInteger(R.integer.area_max_length));

        // Without a room, the name stays empty and the default picture stays in place.
        if (mAreaRoom != null) {
            if (!TextUtils.isEmpty(mAreaRoom.getImageUrl())) {
                mImgGb.setVisibility(View.GONE);
                mRoomImageView.setImageURI(mAreaRoom.getImageUrl());
            } else {
                mImgGb.setVisibility(View.VISIBLE);
            }
            mEditRoomName.setText(mAreaRoom.getName());
        }
        // The right-hand drawable clears the field. The callback has to return a value, and it
        // returns null.
        mEditRoomName.onRightDrawableClicked(view1 -> {
            view1.getText().clear();
            return null;
        });

        mEditRoomName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any trimmed name that differs from the stored one enables Yes. Going back to the
                // stored name disables it only if no camera or gallery photo or icon change is pending.
                if(!mAreaRoom.getName().equals(charSequence.toString().trim())){
                    enableButton();
                } else {
                    if (mSelectImage == null && !hasChooseImage) {
                        disableButton();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        mButtonYes = view.findViewById(R.id.btn_yes);
        mButtonNo = view.findViewById(R.id.btn_no);

        // The typed name is trimmed before validation. Validation runs only when a room was passed
        // in, but the keyboard is hidden in every case.
        mButtonYes.setOnClickListener(view1 -> {
            String name = mEditRoomName.getText().toString().trim();
            if (mAreaRoom != null) {
                validateUpdateRoom(name);
            }
            AppUtils.hideSoftKeyboard(requireActivity(), view1);
        });
        mButtonNo.setOnClickListener(view1 -> {
            AppUtils.hideSoftKeyboard(requireActivity(), view1);
            dismiss();
        });
    }

    /**
     * Builds a progress dialog that cannot be cancelled. It is rebuilt before each network call.
     */
    private void initProgressDialog() {
        ProcessDialog.Builder builder = new ProcessDialog.Builder(getContext());
        mProgressDialog = builder.setMsg(getString(R.string.processing))
                .showProgressBar(true)
                .showCancelButton(false).build();

        if (mProgressDialog != null) {
            mProgressDialog.setCancelable(false);
        }
    }

    /**
     * POSTING mode runs this on the poster's thread. The icon variant follows the stored
     * "device_icon_type" preference: "1D" or "3D" pick those variants, and anything else,
     * including the empty default, picks the 2D one.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(ImageIcon imageIcon) {
        if (imageIcon != null) {
            hasChooseImage = true;
            String type = PreferencesUtiles.getSpString(getContext(), "device_icon_type", "");
            if ("1D".equals(type)) {
                mImageIconUrl = imageIcon.getIcon1D();
            } else if ("3D".equals(type)) {
                mImageIconUrl = imageIcon.getIcon3D();
            } else {
                mImageIconUrl = imageIcon.getIcon2D();
            }

            // Clearing the photo makes the icon take precedence when saving.
            mSelectImage = null;

            mRoomImageView.setVisibility(View.VISIBLE);
            mImgGb.setVisibility(View.GONE);
            // If the chosen variant is null or empty, the previous picture stays on screen while
            // mImageIconUrl still holds that value.
            if (mImageIconUrl != null && !mImageIconUrl.isEmpty()) {
                mRoomImageView.setImageURI(mImageIconUrl);
            }
            enableButton();
        }
    }

    /**
     * MAIN mode delivers these events on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Message event) {
        if (event != null) {
            // -1: an icon was picked, -2: the icon was removed
            if (event.what == ParamsConstant.ROOM_IMAGE_ADDED) {
                hasChooseImage = true;
                mSelectImage = null;
                enableButton();
                // An empty URL leaves the picture unchanged, and mImageIconUrl becomes empty, so
                // the room's existing image is kept when saving.
                String url = (String) event.obj;
                if (!TextUtils.isEmpty(url)) {
                    mRoomImageView.setImageURI(url);
                }
                mImageIconUrl = url;
            } else if (event.what == ParamsConstant.ROOM_IMAGE_SKIP) {
                hasChooseImage = true;
                mSelectImage = null;
                enableButton();
                mImageIconUrl = "";
                mRoomImageView.setActualImageResource(R.drawable.ic_room_default);
                // The room's own URL is cleared as well, so the empty image is what gets saved.
                mAreaRoom.setImageUrl("");
            }
        }
    }

    /**
     * Checks run in order: empty name, then the name pattern, then a lookup for rooms with the
     * same name. Each failed check refocuses the field and shows an alert that reopens the
     * keyboard.
     */
    private void validateUpdateRoom(String roomName) {
        if (TextUtils.isEmpty(roomName)){
            mEditRoomName.requestFocus();
            AppUtils.showAlertMsg(getActivity(), getString(R.string.notification),
                    getString(R.string.room_name_invalid), () -> AppUtils.showSoftKeyboard(getActivity(), mEditRoomName));
            return;
        }

        if (!VerifyUtils.isMatchingNameRegex(roomName)){
            mEditRoomName.requestFocus();
            AppUtils.showAlertMsg(getActivity(), getString(R.string.notification),
                    getString(R.string.room_name_not_allow_contain_special_character), () -> AppUtils.showSoftKeyboard(getActivity(), mEditRoomName));
            return;
        }

        // The ViewModel is scoped to this fragment, so repeated Yes taps reuse the same instance.
        mAreaViewModel = new ViewModelProvider(this).get(AreaViewModel.class);
        // A one-element array serves as a mutable flag inside the lambda. Only the first value
        // from the LiveData is handled, so later emissions, such as the one after the local
        // database update, do not trigger a second save.
        final boolean[] hasNotify = {false};

        mAreaViewModel.getAreaRoom(homeToken, roomName).observe(getViewLifecycleOwner(), list -> {
            if (hasNotify[0]) {
                return;
            }
            hasNotify[0] = true;
            if (list != null && !list.isEmpty()) {
                // A matching room is allowed only when the typed name equals both the room's
                // current name and the first match's name, ignoring case. Room "Kitchen", typed
                // "kitchen", first match "Kitchen" is allowed. Room "Bedroom", typed "Kitchen",
                // first match "Kitchen" shows the duplicate-name alert.
                boolean nameNotChange = mAreaRoom.getName().equalsIgnoreCase(roomName) && roomName.equalsIgnoreCase(list.get(0).getName());
                if (nameNotChange) {
                    Uri selectImg = mSelectImage;
                    // A local photo is uploaded first, and uploadImageArea continues to
                    // processSaveRoom with the uploaded URL.
                    if (selectImg != null && !TextUtils.isEmpty(selectImg.getPath())) {
                        uploadImageArea(FileUtils.Companion.getPath(mSelectImage, getContext()));
                    } else if (!TextUtils.isEmpty(mImageIconUrl)) {
                        mAreaRoom.setAreaTypeToken(getString(R.string.area_room));
                        mAreaRoom.setName(roomName);
                        mAreaRoom.setImageUrl(mImageIconUrl);

                        processSaveRoom(mAreaRoom);
                    } else {
                        mAreaRoom.setAreaTypeToken(getString(R.string.area_room));
                        mAreaRoom.setName(roomName);
                        // With no new picture, the room's current URL is kept.
                        mAreaRoom.setImageUrl(mAreaRoom.getImageUrl());

                        processSaveRoom(mAreaRoom);
                    }
                } else {
                    AppUtils.showAlertMsg(getContext(), getString(R.string.notification), getString(R.string.name_room_exits));
                }
            } else {
                // No room has this name, so the rename goes ahead.
                Uri selectImg = mSelectImage;
                if (selectImg != null && !TextUtils.isEmpty(selectImg.getPath())) {
                    uploadImageArea(FileUtils.Companion.getPath(mSelectImage, getContext()));
                } else {
                    mAreaRoom.setAreaTypeToken(getString(R.string.area_room));
                    mAreaRoom.setName(roomName);
                    // Without an icon URL, the room keeps its current URL, which is empty after a
                    // removal event.
                    if (!TextUtils.isEmpty(mImageIconUrl)) {
                        mAreaRoom.setImageUrl(mImageIconUrl);
                    }
                    processSaveRoom(mAreaRoom);
                }

            }

        });
    }

    /**
     * Closes any progress dialog that is showing, waits 400 ms, rebuilds the dialog and shows it
     * again before the call. The same steps happen in uploadImageArea, so going from upload to
     * update swaps one dialog for a new one.
     */
    private void processSaveRoom(AreaEntity room) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        initProgressDialog();
        if (mProgressDialog != null) {
            mProgressDialog.show();
        }
        String accessToken = AppTokenManager.getInstance().getAccessToken(getContext());
        // The room token goes in the request, and the whole room goes in the body.
        Call<AreaResponse> call = ApiUtils.getAreaService().updateArea(accessToken, room.getToken(), room);
        ApiCallListener.callApi(getActivity(), call, API_NAME_UPDATE_ROOM, new ApiResponseListener<AreaResponse>() {
            @Override
            public void success(String apiName, AreaResponse response) {

                // The name is read again from the field rather than taken from the room that was
                // sent.
                mAreaRoom.setName(mEditRoomName.getText().toString().trim());
                // For a photo, room already holds the URL that uploadImageArea set.
                if (mSelectImage != null) {
                    mAreaRoom.setImageUrl(room.getImageUrl());
                } else if (!TextUtils.isEmpty(mImageIconUrl)) {
                    mAreaRoom.setImageUrl(mImageIconUrl);
                }

                    //Room update success, save DB Local
                    mAreaViewModel.updateAreaEntity(mAreaRoom, () ->{
                        if (mProgressDialog != null)
                            mProgressDialog.dismiss();
                        Message message = new Message();
                        message.what = ParamsConstant.ROOM_UPDATED;
                        EventBus.getDefault().post(message);
                        showDialogUpdateSuccess();
                    });
            }

            @Override
            public void error(String apiName, String message) {
                if (mProgressDialog != null) mProgressDialog.dismiss();
                showError(getContext(), message);
            }

            @Override
            public void failure(String apiName, String message) {
                if (mProgressDialog != null) mProgressDialog.dismiss();
                showError(getContext(), message);
            }

            @Override
            public void refreshTokenCompleted(String apiName) {
                // After a token refresh, the same room is sent again, and the progress steps above
                // run once more.
                if (API_NAME_UPDATE_ROOM.equals(apiName)) {
                    processSaveRoom(room);
                }
            }
        });
    }

    private void showDialogUpdateSuccess() {
        AcceptDialog dialog = AcceptDialog.newInstance(getString(R.string.notification),
                getString(R.string.edit_room_success),
                getString(R.string.close));

        // Closing the confirmation dismisses this dialog and posts the updated room as the message
        // object.
        dialog.setConfirmListener(() -> {
            dismissAllowingStateLoss();
            Message msg = new Message();
            msg.what = ParamsConstant.ROOM_UPDATED;
            msg.obj = mAreaRoom;
            EventBus.getDefault().post(msg);
        });
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "UpdateRoomSuccess");
    }

    /**
     * Uploads the file at path and then saves the room with the returned URL.
     */
    private void uploadImageArea(String path) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        initProgressDialog();
        if (mProgressDialog != null) {
            mProgressDialog.show();
        }
        CallApiHelper.uploadImage(getActivity(), path, new ApiResponseListener<ImageUploadResponse>() {
            @Override
            public void success(String apiName, ImageUploadResponse response) {
                // A null response only closes the progress dialog; nothing is saved and no message
                // is shown.
                if (response == null) {
                    if (mProgressDialog != null) mProgressDialog.dismiss();
                } else {
                    ImageUploadModel data = response.getData();
                    LogUtils.d("ImageURL: " + data.getFileUrl());
                    String roomName = mEditRoomName.getText().toString().trim();

                    mAreaRoom.setAreaTypeToken(getString(R.string.area_room));
                    mAreaRoom.setName(roomName);
                    // The server's file URL becomes the room's image before the update.
                    mAreaRoom.setImageUrl(data.getFileUrl());
                    processSaveRoom(mAreaRoom);
                }
            }

            @Override
            public void error(String apiName, String message) {
                if (mProgressDialog != null) mProgressDialog.dismiss();
                showError(getContext(), message);
            }

            @Override
            public void failure(String apiName, String message) {
                if (mProgressDialog != null) mProgressDialog.dismiss();
                showError(getContext(), message);
            }

            @Override
            public void refreshTokenCompleted(String apiName) {
                // The upload is retried with the same path only when the refreshed call was
                // "UploadImage".
                if ("UploadImage".equals(apiName)) {
                    uploadImageArea(path);
                }
            }
        });
    }

    /**
     * An empty message is neither shown nor logged.
     */
    private void showError(Context context, String errorMessage) {
        if (!TextUtils.isEmpty(errorMessage)) {
            AppUtils.showAlertMsg(context, context.getString(R.string.notification), errorMessage);
            LogUtils.e(errorMessage);
        }
    }

    private File createImageFile() throws IOException {
        File file = null;
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp;
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        try {
            file = File.createTempFile(imageFileName, ".jpg", storageDir);
        } catch (Exception e) {
            e.printStackTrace();
            file = new File(storageDir+"/"+imageFileName+".jpg");
        }
        mCameraFilePath = "file://" + file.getAbsolutePath();
        return file;
    }

    /**
     * Asks for camera and storage-write permission. The answer arrives in onGrantedAll or onError.
     */
    private void askPermission() {

        PermissionUtil mPermissionUtil = new PermissionUtil(this);
        mPermissionUtil.setPermissionResult(this);
        mPermissionUtil.requestPermission(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    @Override
    public void onGrantedAll() {
        // Shares the debounce timestamp with the gallery item in showDialogSetImageRoom, so a
        // quick tap on the menu right after it opens is ignored.
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        showDialogSetImageRoom();
    }

    @Override
    public void onError() {
        Toast.makeText(getContext(), getResources().getString(R.string.denied_permission), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result that is not OK keeps the earlier selection. On OK, the selection is reset
        // first, so a request code that is not recognized ends with no photo and no change to the
        // view.
        if (resultCode == RESULT_OK) {
            mSelectImage = null;
            switch (requestCode) {
                case CAMERA_REQUEST:
                    mImageIconUrl = "";
                    if (mCameraFilePath != null) {
                        mSelectImage = Uri.parse(mCameraFilePath);
                    }
                    break;
                case GALLERY_REQUEST:
                    mImageIconUrl = "";
                    // The gallery result carries the picked image's URI as its data.
                    mSelectImage = data.getData();
                    break;
            }

            // The view is updated and Yes enabled only when a photo URI was obtained.
            if (mSelectImage != null) {
                mImgGb.setVisibility(View.GONE);
                mRoomImageView.setVisibility(View.VISIBLE);
                mRoomImageView.setImageURI(mSelectImage);
                enableButton();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Matches the registration in onViewCreated, so events stop reaching handlers that update
        // views once the view is gone.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * The room's current URL is passed to the menu so it can offer that image. Only the gallery
     * item is handled here, and it is debounced.
     */
    private void showDialogSetImageRoom() {
        BottomRoomMenuLayout bottomRoomMenuLayout = BottomRoomMenuLayout.Companion.getInstance();
        if (mAreaRoom != null && !TextUtils.isEmpty(mAreaRoom.getImageUrl())) {
            bottomRoomMenuLayout.setImageIconUrl(mAreaRoom.getImageUrl());
        }
        bottomRoomMenuLayout
                .setBottomRoomMenuListener(itemId -> {
                    if (itemId == R.id.rl_gallery) {
                        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
                            return;
                        }
                        lastClickTime = SystemClock.elapsedRealtime();
                        showDialogChooseImage();
                    }
                }).show(getFragmentManager(), "");
    }

    private void showDialogChooseImage() {
        // The icon picker opens only while a network connection is available; otherwise a short
        // toast is shown.
        if (NetworkUtilsKt.isConnected(requireContext())) {
            BottomGalleryPickerLayout.Companion
                    .getInstance()
                    .show(getFragmentManager(), "");
        } else {
            Toast.makeText(requireContext(), getString(R.string.internet_disconnected), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Enables Yes and gives it the enabled background; disableButton below does the reverse.
     */
    private void enableButton(){
        mButtonYes.setEnabled(true);
        mButtonYes.setBackground(getResources().getDrawable(R.drawable.bg_button_login_enable));
    }

    private void disableButton(){
        mButtonYes.setEnabled(false);
        mButtonYes.setBackground(getResources().getDrawable(R.drawable.bg_button_login_disable));
    }

}
