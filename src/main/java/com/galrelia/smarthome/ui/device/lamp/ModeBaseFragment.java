/*
 * Abstract fragment base whose back press is handed to a BackPressImpl built around the fragment,
 * returning its result.
 */
package com.galrelia.smarthome.ui.device.lamp;

import androidx.fragment.app.Fragment;

import com.galrelia.smarthome.ui.dashboard.BackPressImpl;
import com.galrelia.smarthome.ui.dashboard.OnBackPressListener;

public abstract class ModeBaseFragment extends Fragment implements OnBackPressListener{
    @Override
    public boolean onBackPressed() {
        return new BackPressImpl(this).onBackPressed();
    }
}
