/*
 * Lets the user edit an automation action that sends a notification or places a call, with a
 * message, an optional camera and a list of phone numbers, and returns it as an Action posted on
 * EventBus. The arguments carry either one Action to edit plus an update flag, or a list of rules
 * from which the saved action is found through the persistence device's notify item name. An
 * existing command string is parsed into fields (cameraId, mPhones, the radio state and the
 * message) before the phone list and camera list are built, so those builders can preselect from
 * it. Camera choice, the phone list and the item name are fields shared by the parser, the adapter
 * callbacks and processDone, which encodes them back into a semicolon-separated command. Contact
 * picks made in another fragment come back as an EventBus Message handled by onMessageEvent.
 */
package com.galrelia.smarthome.ui.automation;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Stream;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.base.BaseFragment;
import com.galrelia.smarthome.service.device.IconDeviceTypeService;
import com.galrelia.smarthome.service.device.IrDeviceTypeService;
import com.galrelia.smarthome.service.device.PersistenceService;
import com.galrelia.smarthome.service.model.ThingType;
import com.galrelia.smarthome.service.model.automation.Action;
import com.galrelia.smarthome.service.model.automation.BaseRule;
import com.galrelia.smarthome.service.model.automation.Configuration;
import com.galrelia.smarthome.service.model.automation.RuleType;
import com.galrelia.smarthome.service.model.constant.ParamsConstant;
import com.galrelia.smarthome.service.model.contact.ContactPhone;
import com.galrelia.smarthome.service.model.device.DeviceEntity;
import com.galrelia.smarthome.service.model.device.infrared.InfraredDeviceType;
import com.galrelia.smarthome.service.model.device.type.IconDeviceType;
import com.galrelia.smarthome.service.vm.device.DeviceViewModel;
import com.galrelia.smarthome.ui.device.DeviceUtils;
import com.galrelia.smarthome.ui.dialog.AcceptDialog;
import com.galrelia.smarthome.ui.dialog.ChooseDialog;
import com.galrelia.smarthome.ui.setting.favdevc.ChooseDeviceAdapter;
import com.galrelia.smarthome.utils.AppTokenManager;
import com.galrelia.smarthome.utils.AppUtils;
import com.galrelia.smarthome.utils.FragmentUtils;
import com.galrelia.smarthome.utils.VerifyUtils;
import com.galrelia.smarthome.utils.view.SearchEditText;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActionSendNotificationFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Bundle keys used by both factory methods and read back in onCreate; the single-action key
     * and the rule-list key are alternatives, and onCreate accepts whichever are present.
     */
    private static final String KEY_ACTION = "action";
    private static final String KEY_IS_UPDATE_RULE = "is_update_rule";
    private static final String KEY_LIST_ACTION = "list_action";

    private TextView tTitle;
    private AppCompatImageButton iBack;
    private RecyclerView mListCamera, mListPhone;
    private GridLayoutManager mLayoutManager;
    /**
     * Row count used when the camera grid scrolls horizontally; see setLayoutManager for when that
     * layout is chosen.
     */
    private int mRows = DeviceUtils.ROW_SIZE.THREE.getRow();
    private ChooseDeviceAdapter mCameraAdapter;
    private TextView mTextChooseCamera;
    private RadioButton mRadioTypeNotify, mRadioTypeCall;
    private SearchEditText mEdtNotifyMessage, mEdtPhone;
    private TextView tAddPhone;
    private ImageView mBtnContact;

    private Action mAction;
    private boolean mIsUpdateRule;
    private List<BaseRule> mListAction;
    private List<DeviceEntity> mDeviceCameras;
    private DeviceViewModel mDeviceViewModel;
    /**
     * Item name taken from the persistence device's first notify entry; it is written into the
     * saved configuration and is also the key used to find the saved action in mListAction.
     */
    private String mItemName = "";
    /**
     * Camera id parsed out of a saved command; a camera whose device token contains it is marked
     * as chosen when the camera list arrives.
     */
    private String cameraId = "";
    /**
     * Comma-separated phone numbers parsed out of a saved command, turned into ContactPhone items
     * by loadPhoneNumber.
     */
    private String mPhones = "";
    /**
     * Index into mDeviceCameras of the chosen camera, or -1 when none is chosen; processDone adds
     * a camera_id part only when this is not -1.
     */
    private int mCameraPositionChosen = -1;

    /**
     * Builds the fragment for a single known action; updateRule decides whether processDone posts
     * the update event or the create event.
     */
    public static Fragment newInstance(Action action, boolean updateRule) {
        Fragment actionSendNotificationFragment = new ActionSendNotificationFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_ACTION, action);
        args.putBoolean(KEY_IS_UPDATE_RULE, updateRule);
        actionSendNotificationFragment.setArguments(args);
        return actionSendNotificationFragment;
    }

    /**
     * Builds the fragment from a list of rules; mAction stays null until
     * getItemNamePersistenceNotify finds the rule whose item name matches the persistence device.
     */
    public static Fragment newInstance(ArrayList<BaseRule> actions) {
        Fragment actionSendNotificationFragment = new ActionSendNotificationFragment();

        Bundle args = new Bundle();
        args.putSerializable(KEY_LIST_ACTION, actions);
        actionSendNotificationFragment.setArguments(args);

        return actionSendNotificationFragment;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each key is read only when present, so a fragment built by one factory leaves the other
        // factory's fields at their defaults (null or false).
        if (getArguments() != null) {
            if (getArguments().containsKey(KEY_ACTION)) {
                mAction = (Action) getArguments().getSerializable(KEY_ACTION);
            }
            if (getArguments().containsKey(KEY_IS_UPDATE_RULE)) {
                mIsUpdateRule = getArguments().getBoolean(KEY_IS_UPDATE_RULE, false);
            }
            if (getArguments().containsKey(KEY_LIST_ACTION)) {
                mListAction = (ArrayList<BaseRule>) getArguments().getSerializable(KEY_LIST_ACTION);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_action_send_notification, container, false);

        // Returning true consumes every touch on the root view, so touches do not fall through to
        // whatever is drawn behind this fragment.
        view.setOnTouchListener((v, event ) -> true);

        setMarginStatusBar(view, R.id.height_status_bar);

        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.ripple_done).setOnClickListener(this);
        view.findViewById(R.id.done).setOnClickListener(this);

        view.findViewById(R.id.scroll_root).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                // Any touch in the scroll area hides the keyboard; returning false lets the scroll
                // view still handle the touch.
                AppUtils.hideSoftKeyboard(requireActivity());
                return false;
            }
        });

        iBack = (AppCompatImageButton) view.findViewById(R.id.back);
        tTitle = (TextView) view.findViewById(R.id.title);

        mTextChooseCamera = (TextView) view.findViewById(R.id.text_choose_camera);
        mRadioTypeNotify = (RadioButton) view.findViewById(R.id.rb_notify);
        mRadioTypeCall = (RadioButton) view.findViewById(R.id.rb_call);
        // The two buttons are kept mutually exclusive by hand, each unchecking the other when it
        // becomes checked, and the notify type starts checked.
        mRadioTypeNotify.setChecked(true);
        mRadioTypeNotify.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) mRadioTypeCall.setChecked(false);
        });
        mRadioTypeCall.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) mRadioTypeNotify.setChecked(false);
        });

        mEdtNotifyMessage = (SearchEditText) view.findViewById(R.id.edt_message_content);
        // Tapping the right-hand drawable clears the field; the callback returns null because it
        // produces no value.
        mEdtNotifyMessage.onRightDrawableClicked(search -> {
            search.getText().clear();
            return null;
        });
        mEdtNotifyMessage.setMaxLength(getResources().getInteger(R.integer.area_max_length));
        mEdtPhone = (SearchEditText) view.findViewById(R.id.edt_phone);
        mEdtPhone.onRightDrawableClicked(search -> {
            search.getText().clear();
            return null;
        });
        tAddPhone = (TextView) view.findViewById(R.id.txt_add_people);
        mBtnContact = view.findViewById(R.id.btn_contact);

        mBtnContact.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

        mBtnContact.setOnClickListener(this);
        tAddPhone.setOnClickListener(this);

        // The saved command must be parsed before setupContactPhone, loadPhoneNumber and
        // loadCameraDevice run, because they read mPhones and cameraId set here.
        if (mAction != null) {
            loadDataValue();
        }

        // setupContactPhone creates mPhoneNumber and mPhoneAdapter, which loadPhoneNumber needs,
        // so this order cannot be swapped.
        setupContactPhone(view);
        loadPhoneNumber();

        loadCameraDevice(view);
        initHeader();

        return view;
    }

    /**
     * Chooses the camera grid shape from the camera count: more than twice mRows cameras gives a
     * horizontal grid with mRows rows, otherwise a two-column vertical grid.
     */
    private void setLayoutManager(int size){
        if (mRows * 2 < size) {
            mLayoutManager =  new GridLayoutManager(getContext(), mRows, RecyclerView.HORIZONTAL, false);
        } else {
            mLayoutManager =  new GridLayoutManager(getContext(), 2, RecyclerView.VERTICAL, false);
        }
        mListCamera.setLayoutManager(mLayoutManager);
    }

    /**
     * Parses a command of the form type=X;message=M;camera_id=C;phones=P. For
     * "type=call;message=Hi;camera_id=abc;phones=1,2", "message=" is at 10, so type is "call",
     * message is "Hi", cameraId is "abc" and mPhones is "1,2".
     */
    private void loadDataValue() {
        if (mAction.getConfiguration() != null && !TextUtils.isEmpty(mAction.getConfiguration().getCommand())) {
            String command = mAction.getConfiguration().getCommand();
            Log.i("Command: ", command);

            int start = 0;
            int indexNextKey = command.indexOf("message=");
            String type = "";
            // When "message=" starts the command there is no type part, type stays empty and the
            // notify button is checked.
            if(indexNextKey > 0){
                type = command.substring(start, indexNextKey-1).replace("type=", "");
            }
            if("call".equals(type)){
                mRadioTypeCall.setChecked(true);
            } else {
                mRadioTypeNotify.setChecked(true);
            }

            // commandType starts at "message=", so the first ";" in it ends the message and any
            // camera_id part is searched only after it.
            String commandType = command.substring(indexNextKey, command.length());
            String message = "";
            indexNextKey = commandType.indexOf(";");
            if(indexNextKey > 0){
                message = commandType.substring(0, indexNextKey).replace("message=", "");

                int startIndex = commandType.indexOf(";camera_id=");
                if(startIndex >= 0) {
                    cameraId = commandType.substring(startIndex);
                    if (!TextUtils.isEmpty(cameraId)) {
                        cameraId = cameraId.replace(";camera_id=", "");
                        // The camera id runs up to the next ";" if one follows; otherwise the rest
                        // of the string is the id.
                        int lastIndex = cameraId.indexOf(";");
                        if(cameraId.contains(";")){
                            cameraId = cameraId.substring(0, lastIndex);
                        }
                    }
                }
            } else {
               message = commandType.replace("message=", "");
            }

            //get Phones
            int phoneStart = command.indexOf(";phones=");
            if(phoneStart > 0){
                mPhones = command.substring(phoneStart);
                mPhones = mPhones.replace(";phones=", "");

                // A trailing ";sensors=" part is cut off so only the comma-separated numbers
                // remain in mPhones.
                int lastIndex = mPhones.indexOf(";sensors=");
                if(lastIndex > 0){
                    mPhones = mPhones.substring(0, lastIndex);
                }
            }

            mEdtNotifyMessage.setVisibility(View.VISIBLE);
            mEdtNotifyMessage.setText(message);
        }
    }

    /**
     * Sets up the vertical phone list. Tapping an entry opens a confirm dialog; on confirm the
     * contact at that position is removed from mPhoneNumber and the adapter is refreshed.
     */
    private void setupContactPhone(View view) {
        mListPhone = view.findViewById(R.id.list_phone_number);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mListPhone.setLayoutManager(mLayoutManager);

        mPhoneAdapter = new ActionPhoneNumberAdapter(requireContext());
        // mPhoneNumber is created only when still null, so a list already held by this instance is
        // kept.
        if(mPhoneNumber == null){
            mPhoneNumber = new ArrayList<>();
        }
        mPhoneAdapter.setData(mPhoneNumber);
        mListPhone.setAdapter(mPhoneAdapter);
        mPhoneAdapter.setItemClickListener(position -> {
            ChooseDialog dialog = ChooseDialog.newInstance(getString(R.string.remove_phone), getString(R.string.room_remove_phone_confirm_message));
            dialog.setOnConfirmListener(new ChooseDialog.OnConfirmListener() {
                @Override
                public void onConfirmed() {
                    dialog.dismiss();

                    ContactPhone contact = mPhoneAdapter.getItem(position);
                    if (contact != null) {
                        mPhoneNumber.remove(contact);
                    }

                    mPhoneAdapter.notifyDataSetChanged();
                }

                @Override
                public void onCancel() {
                    dialog.dismiss();
                }
            });
            dialog.show(getFragmentManager(), "RemovePhoneDialog");
        });
    }

    /**
     * Splits mPhones on commas and appends one ContactPhone per number, with empty name fields, to
     * mPhoneNumber; nothing is added when mPhones is empty.
     */
    private void loadPhoneNumber(){
        if(!TextUtils.isEmpty(mPhones)){
            String[] phones = mPhones.split(",");
            for (String p : phones) {
                ContactPhone contactPhone = new ContactPhone("", "");
                contactPhone.setContactNumber(p);
                mPhoneNumber.add(contactPhone);
            }

            mPhoneAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the camera grid, registers single-choice selection, loads the device-type data the
     * adapter needs for display, then observes the home's devices for cameras and looks up the
     * persistence device.
     */
    private void loadCameraDevice(View view) {
        mListCamera = (RecyclerView) view.findViewById(R.id.list_camera);

        mLayoutManager =  new GridLayoutManager(getContext(), mRows, RecyclerView.HORIZONTAL, false);
        mListCamera.setLayoutManager(mLayoutManager);

        mCameraAdapter = new ChooseDeviceAdapter(requireContext(), false);
        mListCamera.setAdapter(mCameraAdapter);
        mCameraAdapter.setItemCheckChangeListener((checkBox, deviceId) -> {
            // The new state is taken as the opposite of the checkbox's current state; all cameras
            // are cleared first so at most one stays chosen, and tapping the chosen one clears the
            // choice.
            boolean isChecked = !checkBox.isChecked();

            // set all device type to unchecked
            Stream.of(mDeviceCameras).forEach(deviceType -> deviceType.setChoose(false));

            // mark only the selected camera as chosen, or clear the choice
            if (isChecked) {
                // deviceId is used as a position in mDeviceCameras, the same index stored in
                // mCameraPositionChosen.
                mDeviceCameras.get(deviceId).setChoose(true);
                mCameraPositionChosen = deviceId;
            } else {
                mCameraPositionChosen = -1;
            }

            mCameraAdapter.notifyDataSetChanged();
        });

        List<InfraredDeviceType> infraredDeviceTypes = IrDeviceTypeService.INSTANCE.getInfraredDeviceTypeList();
        mCameraAdapter.addListDeviceType(infraredDeviceTypes);

        List<IconDeviceType> iconDeviceTypes = IconDeviceTypeService.INSTANCE.getIconDeviceTypeList();
        if(mCameraAdapter != null )
            mCameraAdapter.addIconDeviceTypes(iconDeviceTypes);

        // The home token selects which home's devices the view model returns.
        String mDeviceTypeToken = AppTokenManager.getInstance().getHomeToken(getContext());

        mDeviceViewModel = new ViewModelProvider(this).get(DeviceViewModel.class);
        mDeviceViewModel.getDeviceHome(mDeviceTypeToken).observe(getViewLifecycleOwner(), deviceEntities -> {
            if (null != deviceEntities) {
                // Only devices of the Camera or VsmCamera type are offered.
                mDeviceCameras = Stream.of(deviceEntities)
                        .filter(deviceEntity -> ThingType.Camera.getType().equals(deviceEntity.getDeviceTypeToken())
                                || ThingType.VsmCamera.getType().equals(deviceEntity.getDeviceTypeToken()))
                        .toList();

                // With no cameras the prompt text is hidden and the adapter gets no device data.
                if(!mDeviceCameras.isEmpty()){
                    mTextChooseCamera.setVisibility(View.VISIBLE);
                    // A one-element array serves as a counter the lambda can change. If several
                    // tokens contain cameraId, the last match becomes the chosen position.
                    final int[] index = {0};
                    Stream.of(mDeviceCameras).forEach(device -> {
                        if(!TextUtils.isEmpty(cameraId) && device.getDeviceToken().contains(cameraId)){
                            device.setChoose(true);
                            mCameraPositionChosen = index[0];
                        }
                        index[0]++;
                    });

                    setLayoutManager(mDeviceCameras.size());
                    mCameraAdapter.addDatas(mDeviceCameras);
                } else {
                    mTextChooseCamera.setVisibility(View.GONE);
                }
            }
        });

        // The persistence device is cached in PersistenceService; when absent it is fetched by its
        // type and stored there once it arrives.
        DeviceEntity persistenceDevice = PersistenceService.INSTANCE.getPersistenceDevice();
        if(persistenceDevice != null){
            getItemNamePersistenceNotify(persistenceDevice);
        } else {
            mDeviceViewModel.getDeviceByDeviceTypeToken(ThingType.Persistence.getType(), mDeviceTypeToken).observe(getViewLifecycleOwner(), deviceEntity -> {
                if (null != deviceEntity) {
                    getItemNamePersistenceNotify(deviceEntity);
                    PersistenceService.INSTANCE.setPersistenceDevice(deviceEntity);
                }
            });
        }
    }

    /**
     * Takes the first notify item name of the persistence device. When the fragment was built from
     * a rule list, the first rule with that item name is cast to Action, parsed and its phones
     * appended, then the camera list is re-marked.
     */
    private void getItemNamePersistenceNotify(DeviceEntity deviceEntity){
        if(deviceEntity != null && deviceEntity.getItemChannelLinkClass() != null
                && deviceEntity.getItemChannelLinkClass().getNotify() != null
                && !deviceEntity.getItemChannelLinkClass().getNotify().isEmpty()
        ){
            mItemName =  deviceEntity.getItemChannelLinkClass().getNotify().get(0);

            // This lookup runs only for the rule-list factory; for the single-action factory
            // mListAction is null and only mItemName is set.
            if(mListAction != null && !mListAction.isEmpty()
                    && !TextUtils.isEmpty(mItemName)){
                List<BaseRule> list = Stream.of(mListAction).filter(baseRule ->
                        mItemName.equals(baseRule.getConfiguration().getItemName())
                ).toList();

                if(!list.isEmpty()){
                    Action action = (Action) list.get(0);
                    mAction = action;
                    loadDataValue();
                    loadPhoneNumber();

                    // The camera list may already have been delivered before the saved action
                    // was parsed, so mark the saved camera here as well.
                    if (mDeviceCameras != null && !TextUtils.isEmpty(cameraId)) {
                        for (int i = 0; i < mDeviceCameras.size(); i++) {
                            if (mDeviceCameras.get(i).getDeviceToken().contains(cameraId)) {
                                mDeviceCameras.get(i).setChoose(true);
                                mCameraPositionChosen = i;
                            }
                        }
                        mCameraAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    ActionPhoneNumberAdapter mPhoneAdapter;
    ArrayList<ContactPhone> mPhoneNumber;

    /**
     * Runs on the posting thread; on a contact-list update the adapter's contents are replaced
     * with the received ContactPhone list.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(Message event) {
        if (event != null) {
            switch (event.what) {
                case ParamsConstant.UPDATE_LIST_CHOOSE_CONTACT:
                    mPhoneAdapter.clearData();
                    mPhoneAdapter.addData((ArrayList<ContactPhone>) event.obj);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // back and ripple_done/done are listened to directly; btn_contact and txt_add_people
            // are wired in onCreateView.
            case R.id.back:
                backFragment(1);
                break;
            case R.id.btn_contact:
                transitToAddContact();
                break;
            case R.id.txt_add_people:
                addPhoneToList();
                break;
            case R.id.done:
            case R.id.ripple_done:
                processDone();
                break;
        }
    }

    private void transitToAddContact() {
        // Clicks closer together than TIME_CLICK to the last recorded click are ignored, so quick
        // double taps open only one chooser.
        if (SystemClock.elapsedRealtime() - getLastClickTime() < TIME_CLICK) {
            return;
        }
        setLastClickTime(SystemClock.elapsedRealtime());

        Fragment contactChooseFragment;

        if(mPhoneNumber == null  || mPhoneNumber.isEmpty()){
            contactChooseFragment = new ContactChooseFragment();
        } else {
            // The chooser receives a new list holding the current numbers, so it can show them as
            // already picked.
            ArrayList<ContactPhone> listPhone = new ArrayList<>();
            listPhone.addAll(mPhoneNumber);
            contactChooseFragment = ContactChooseFragment.Companion.newInstance(listPhone);
        }

        FragmentUtils.INSTANCE.addFragment(
                getFragmentManager(),
                contactChooseFragment,
                com.mukesh.R.id.content, true);
    }

    private void addPhoneToList(){
        // The limit is checked on the adapter's item count, so manual entry stops once five
        // numbers are shown.
        if (mPhoneAdapter.getItemCount() == 5) {
            AcceptDialog dialog = AcceptDialog.newInstance(
                    getString(R.string.notification),
                    getString(R.string.action_add_max_five_phone_number),
                    getString(R.string.close));
            dialog.show(getFragmentManager(), "AddMax5PhoneNumber");
            return;
        }

        String phoneNumber = mEdtPhone.getText().toString().trim();
        // A number must be non-empty and pass VerifyUtils.isPhoneNumberValid; duplicates are
        // detected by exact match against the trimmed input.
        if (!TextUtils.isEmpty(phoneNumber) && VerifyUtils.isPhoneNumberValid(phoneNumber)){
            List<String> phones = Stream.of(mPhoneNumber).map(ContactPhone::getContactNumber).toList();
            if(phones.contains(phoneNumber)) {
                AcceptDialog dialog = AcceptDialog.newInstance(
                        getString(R.string.notification),
                        getString(R.string.phone_number_invalid_exist),
                        getString(R.string.close));
                dialog.show(getFragmentManager(), "PhoneExistWarning");
            } else {
                ContactPhone contactPhone = new ContactPhone("", "");
                contactPhone.setContactNumber(phoneNumber);
                mPhoneNumber.add(contactPhone);
                mPhoneAdapter.notifyDataSetChanged();

                mEdtPhone.getText().clear();
            }
        } else {
            AcceptDialog dialog = AcceptDialog.newInstance
                    (getString(R.string.notification),
                            getString(R.string.phone_number_invalid_try_again),
                            getString(R.string.close));
            dialog.show(getFragmentManager(), "PhoneEmptyWarning");
        }
    }

    /**
     * Validates the message, then encodes the choices. For notify, message "Door open", camera
     * token T and phones "090 1" and "0902", the command is "type=notify;message=Door
     * open;camera_id=T;phones=0901,0902".
     */
    private void processDone() {
        String message = mEdtNotifyMessage.getText().toString().trim();
        if (TextUtils.isEmpty(message)) {
            AppUtils.showAlertMsg(getContext(), getString(R.string.notification),getString(R.string.field_cannot_blank, getString(R.string.action_notify_message_content)));
            mEdtNotifyMessage.requestFocus();
            return;
        }
        // The message must also match the description pattern in VerifyUtils; failure shows an
        // alert and keeps the user on the message field.
        if(!VerifyUtils.isMatchingDescriptionRegex(message)) {
            AppUtils.showAlertMsg(getContext(), getString(R.string.notification),getString(R.string.field_cannot_validate, getString(R.string.action_notify_message_content)));
            mEdtNotifyMessage.requestFocus();
            return;
        }
        Action action = new Action();
        action.setLabel(getString(R.string.notification));
        action.setDescription("Message: " + message);
        action.setType(RuleType.RULE_ACTION_STATE.getType());

        Configuration configuration = new Configuration();
        StringBuilder command = new StringBuilder();
        command.append("type=");
        if(mRadioTypeNotify.isChecked()){
            command.append("notify");
        } else {
            command.append("call");
        }
        command.append(";");
        command.append("message=");
        command.append(message);
        if(mCameraPositionChosen != -1){
            command.append(";camera_id=");
            command.append(mDeviceCameras.get(mCameraPositionChosen).getDeviceToken());
        }
        if(mPhoneNumber != null && !mPhoneNumber.isEmpty()){
            StringBuilder phones = new StringBuilder();
            for (int ii = 0; ii < mPhoneNumber.size(); ii++) {
                // Spaces are stripped from each number and commas go only between numbers,
                // matching the comma split in loadPhoneNumber.
                phones.append(mPhoneNumber.get(ii).getContactNumber().replace(" ", ""));
                if (ii < mPhoneNumber.size() - 1) {
                    phones.append(",");
                }
            }
            command.append(";phones=");
            command.append(phones.toString());
        }

        configuration.setCommand(command.toString());
        // The item name links this action to the persistence device's notify item and is what
        // getItemNamePersistenceNotify matches on when editing later.
        configuration.setItemName(mItemName);
        action.setConfiguration(configuration);

        // mIsUpdateRule picks the event code, so the receiver can tell an edit of an existing
        // action from a new one; the Action travels in obj.
        Message event = new Message();
        if (mIsUpdateRule) {
            event.what = ParamsConstant.RULE_ACTION_NOTIFY_UPDATED;
        } else {
            event.what = ParamsConstant.RULE_ACTION_NOTIFY;
        }
        event.obj = action;
        EventBus.getDefault().post(event);
        // The fragment closes only after the event is posted.
        backFragment(1);
    }

    private void initHeader() {
        tTitle.setText(getResources().getString(R.string.send_notification));
        iBack.setOnClickListener(this);
        // The back icon is tinted black; it also gets this fragment as its click listener, the
        // same one set on it in onCreateView.
        iBack.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    protected boolean getDarkMode() {
        return false;
    }
}
