/*
 * Shows the home screen as two swipeable pages, rooms and devices, in a ViewPager kept in step
 * with a RadioGroup of tabs. onCreateView inflates the view and wires the add button with a click
 * debounce. initData, called from outside, builds the child fragments, adapter and tab listener
 * once per view on the UI thread after a short delay. Page changes update the current index, the
 * divider and the checked tab, and tab changes move the pager. The add button acts on the fragment
 * of the current page, and onDestroyView resets state so the next view builds everything again.
 */
package com.galrelia.smarthome.ui.home;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.base.BaseFragment;
import com.galrelia.smarthome.ui.device.DeviceFragment;
import com.galrelia.smarthome.ui.room.RoomFragment;
import com.galrelia.smarthome.utils.AppUtils;
import com.galrelia.smarthome.utils.LogUtils;
import com.galrelia.smarthome.utils.PreferencesUtiles;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeFragment extends BaseFragment {
    private View mView;

    private ViewPager mViewPager;
    private RadioGroup mParentTab;
    private ImageView mAddBtn;
    private List<Fragment> mListFragments;
    private boolean isLoaded = false;
    private int mIndex = 0;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_home, container, false);

        // Touching the root hides the keyboard and consumes the event by returning true.
        mView.setOnTouchListener((view, motionEvent) -> {
            AppUtils.hideSoftKeyboard(getActivity());
            return true;
        });

        setMarginStatusBar(mView, R.id.height_status_bar);
        mParentTab = mView.findViewById(R.id.tab_home);
        mViewPager = mView.findViewById(R.id.home_viewpager);
        mAddBtn = mView.findViewById(R.id.btn_add);
        mAddBtn.setOnClickListener(view -> {
            // Clicks that arrive less than TIME_CLICK ms after the last accepted click are
            // ignored.
            if (SystemClock.elapsedRealtime() - getLastClickTime() < TIME_CLICK) {
                return;
            }
            setLastClickTime(SystemClock.elapsedRealtime());
            handleAddClick();
        });

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The add button is shown only for accounts that are not demo accounts and are owner or
        // admin.
        showOrHideAddButton();
    }

    private void showOrHideAddButton() {
        if (!isDemoAccount() && isOwnerOrAdmin()) {
            mAddBtn.setVisibility(View.VISIBLE);
        } else {
            mAddBtn.setVisibility(View.GONE);
        }
    }

    private void handleAddClick() {
        // Index 0 is the room page and any other index is the device page, matching the order set
        // in initChildFragments; this needs initData to have run.
        if (mIndex == 0) {
            ((RoomFragment) mListFragments.get(0)).onAddRoomClick();
        } else {
            ((DeviceFragment) mListFragments.get(1)).onAddDevice();
        }
    }

    public void initData() {
        // isLoaded is set on the calling thread right after the worker starts, so repeated calls
        // before the UI work runs start no second thread.
        if (!this.isLoaded) {
            new Thread(() -> {
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                FragmentActivity activity = getActivity();
                // Stops if the fragment has been detached during the 30 ms wait.
                if (activity == null) return;
                activity.runOnUiThread(() -> {
                    // The fragments must exist before the adapter is built; checkDeviceAdded runs
                    // last so its page change applies to the ready pager.
                    initChildFragments();
                    setupViewPager();
                    configChangeTab();

                    checkDeviceAdded();
                });
            }).start();
            this.isLoaded = true;
        }
    }

    /**
     * POSTING delivers on the thread that posted the event, so the page change runs on that
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(String status) {
        if ("transit_to_device".equals(status)) {
            if (mViewPager != null) {
                mViewPager.setCurrentItem(0);
            }
        }
    }

    private void initChildFragments() {
        mListFragments = new ArrayList<>();
        mListFragments.add(new RoomFragment());
        mListFragments.add(new DeviceFragment());
    }

    private void configChangeTab() {
        if (mParentTab != null) {
            mParentTab.setOnCheckedChangeListener((group, checkedId) -> {
                // Going to the room page also hides the keyboard and turns off the device page's
                // search mode if it is on.
                if (checkedId == R.id.tab_room) {
                    mViewPager.setCurrentItem(0, true);
                    if (AppUtils.isKeyboardOpen(getContext(), mView)) {
                        AppUtils.hideSoftKeyboard(getActivity());
                    }

                    if (mListFragments != null && mListFragments.size() > 0
                            && ((DeviceFragment) mListFragments.get(1)).isEnableSearchMode()) {
                        ((DeviceFragment) mListFragments.get(1)).disableSearchMode();
                    }
                } else {
                    mViewPager.setCurrentItem(1, true);
                    // Selecting the device tab reloads its data; any exception, such as one from
                    // an unset fragment list, is logged.
                    try {
                        ((DeviceFragment) mListFragments.get(1)).initData();
                    } catch (Exception e) {
                        LogUtils.e("Home fragment index error");
                    }
                }
            });
        }
    }

    private void setupViewPager() {
        if (mViewPager != null) {
            HomePagerAdapter adapter =
                    new HomePagerAdapter(getChildFragmentManager(), mListFragments);
            mViewPager.setAdapter(adapter);
            // A limit of 2 keeps both pages alive when they are off screen.
            mViewPager.setOffscreenPageLimit(2);
            mViewPager.addOnPageChangeListener(
                    new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int i, float v, int i1) {
                        }

                        @Override
                        public void onPageSelected(int position) {
                            mIndex = position;
                            int index = 0;
                            // Position 0 checks the first tab and shows the divider; any later
                            // position checks the second tab and hides it.
                            if (position > 0) {
                                index = 1;
                                mView.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
                            } else {
                                mView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                            }

                            ((RadioButton) mParentTab.getChildAt(index)).setChecked(true);
                        }

                        @Override
                        public void onPageScrollStateChanged(int i) {
                        }
                    });
        }
    }

    private void checkDeviceAdded() {
        if (getContext() == null) return;
        // One-shot flag: it is reset to false before use, so the jump to page 0 happens once per
        // successful add.
        if (PreferencesUtiles.getSpBoolean(getContext(), "add_device_success", false)) {
            PreferencesUtiles.setSpBoolean(getContext(), "add_device_success", false);
            if (mParentTab != null) {
                mViewPager.setCurrentItem(0);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mViewPager != null) {
            // Detaching the adapter and dropping the list, plus resetting isLoaded, lets initData
            // rebuild on the next view.
            mViewPager.setAdapter(null);
            mViewPager = null;
        }
        mListFragments = null;
        isLoaded = false;
    }

    public static class HomePagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> list = new ArrayList<>();

        public HomePagerAdapter(FragmentManager fragmentManager, List<Fragment> list) {
            super(fragmentManager);
            // The adapter copies the list, so later changes to the caller's list do not change its
            // pages.
            this.list = new ArrayList<>(list);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return list.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are "Page 0" and "Page 1".
            return "Page " + position;
        }
    }

    @Override
    protected boolean getDarkMode() {
        return false;
    }
}
