/*
 * Displays a door device's control screen. onCreateView inflates the layout, wires the title-bar
 * back button and a switch, and paints the unsafe state before reading the device from the
 * arguments. Each switch toggle repaints the background, icons and status text through
 * updateDoorState, and getDevice exposes the device to the base class.
 */
package com.galrelia.smarthome.ui.device.door;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.base.DeviceBaseFragment;
import com.galrelia.smarthome.service.model.device.DeviceEntity;

public class DoorControlFragment extends DeviceBaseFragment implements View.OnClickListener {
    /**
     * Stays null when the fragment has no arguments, so getDevice then returns null.
     */
    private DeviceEntity mDoorDevice;

    private ConstraintLayout mRoot;
    private ImageView mImgWarning, mImgStatus;
    private TextView mWarningStatus;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_control_door, container, false);
        // Consume touches so they don't reach views underneath
        view.setOnTouchListener((v, event) -> true);

        setMarginStatusBar(view, R.id.height_status_bar);
        setTitle(view, getString(R.string.door_title));
        view.findViewById(R.id.img_title_left).setOnClickListener(this);

        setupActionDevice();

        mRoot = view.findViewById(R.id.door_root);
        mImgWarning = view.findViewById(R.id.img_warning_door);
        mImgStatus = view.findViewById(R.id.img_state_door);
        mWarningStatus = view.findViewById(R.id.door_status);

        Switch switchButton = view.findViewById(R.id.switch_door);

        // Every toggle repaints right away; this listener changes only the on-screen views and
        // makes no call on mDoorDevice.
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateDoorState(isChecked);
            }
        });

        // Shows the unsafe state when the screen opens. It must run after the lookups above
        // because updateDoorState uses all four view fields.
        updateDoorState(false);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mDoorDevice = (DeviceEntity) bundle.getSerializable("device_data");
        }
        return view;
    }

    @Override
    protected boolean getDarkMode() {
        return false;
    }

    @Override
    public DeviceEntity getDevice() {
        return mDoorDevice;
    }

    /**
     * True selects the blue background, the safe and checked icons and the safe text; false
     * selects the unsafe set. All four views are set together so they always show the same state.
     */
    private void updateDoorState(boolean isSafe) {
        mRoot.setBackgroundColor(isSafe ? getResources().getColor(R.color.btn_login_blue) : getResources().getColor(R.color.goout_active));
        mImgWarning.setImageResource(isSafe ? R.drawable.ic_safe_door : R.drawable.ic_unsafe_door);
        mImgStatus.setImageResource(isSafe ? R.drawable.ic_checked_door : R.drawable.ic_uncheck_door);
        mWarningStatus.setText(isSafe ? getResources().getString(R.string.door_safe) : getResources().getString(R.string.door_unsafe));
    }

    @Override
    public void onClick(View v) {
        // Only the title's back arrow is handled; clicks from any other view are ignored.
        if (v.getId() == R.id.img_title_left) {
            backFragment(1);
        }
    }
}
