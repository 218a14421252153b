/*
 * Bottom-sheet dialog for picking a scene or automation icon, chosen by the is_automation
 * argument. The caller sets the current image id and a ModeChooseSelection before showing it. When
 * the observed icon list arrives, the current id is preselected and the list goes to a
 * ModeChooseAdapter in a four-column grid. Select reports the chosen icon and dismisses, or
 * prompts if nothing is selected; Skip dismisses and reports a skip. After layout, the sheet's
 * peek height is set to the content height, so all content shows when it opens.
 */
package com.galrelia.smarthome.ui.mode;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.annimon.stream.Stream;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.model.area.ImageIcon;
import com.galrelia.smarthome.service.vm.ImageIconViewModel;
import com.galrelia.smarthome.ui.dashboard.DashboardActivity;
import com.galrelia.smarthome.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ModeChooseFragment extends BottomSheetDialogFragment implements View.OnClickListener {

    private static final String KEY_IS_AUTOMATION = "is_automation";
    private RecyclerView mListMode;
    private ModeChooseAdapter mModeAdapter;
    private RelativeLayout mRoot;
    private List<ImageIcon> mModeInfos;
    private ModeChooseSelection mModeChooseSelection;
    private String mImageId;
    private boolean isAutomation;
    private ImageIconViewModel mImageIconViewModel;

    /**
     * The flag goes through arguments, so it survives fragment re-creation; the selection callback
     * and image id are plain fields and do not.
     */
    public static ModeChooseFragment newInstance(boolean isAutomation) {
        ModeChooseFragment fragment = new ModeChooseFragment();
        final Bundle args = new Bundle();
        args.putBoolean(KEY_IS_AUTOMATION, isAutomation);
        fragment.setArguments(args);
        return fragment;
    }

    public void setModeChooseSelection(ModeChooseSelection selection) {
        this.mModeChooseSelection = selection;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run in onCreate, before the dialog is built, for the custom bottom-sheet theme to
        // apply.
        setStyle(STYLE_NO_TITLE, R.style.CustomBottomSheetDialogTheme);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mode_choose, container, false);
        if (getArguments() != null) {
            // Without arguments, the default false selects scene icons.
            isAutomation = getArguments().getBoolean(KEY_IS_AUTOMATION);
        }
        mRoot = view.findViewById(R.id.layout_root);
        view.findViewById(R.id.skip).setOnClickListener(this);
        view.findViewById(R.id.select).setOnClickListener(this);
        mListMode = view.findViewById(R.id.list_modes);
        final GridLayoutManager manager = new GridLayoutManager(getContext(), 4, RecyclerView.VERTICAL, false);
        mListMode.setHasFixedSize(true);
        mListMode.setLayoutManager(manager);
        mModeAdapter = new ModeChooseAdapter();
        mListMode.setAdapter(mModeAdapter);
        // Stays empty until the LiveData delivers icons.
        mModeInfos = new ArrayList<>();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadModes();
    }

    private void loadModes() {
        // Scoped to this fragment and observed with the view lifecycle owner, so observers stop
        // when the view is destroyed and are not doubled when it is re-created.
        mImageIconViewModel = new ViewModelProvider(this).get(ImageIconViewModel.class);
        if (isAutomation) {
            mImageIconViewModel.getListImageAuto().observe(getViewLifecycleOwner(), imageIconEntities -> {
                if (imageIconEntities == null)
                    return;
                // An empty list is ignored, keeping the previous data. The selection is set before
                // addDatas so that its full refresh draws it.
                if (!imageIconEntities.isEmpty()) {
                    mModeInfos = imageIconEntities;
                    showCurrentIconSelected();
                    mModeAdapter.addDatas(mModeInfos);
                }
            });
        } else mImageIconViewModel.getListImageScene().observe(getViewLifecycleOwner(), imageIconEntities -> {
            if (imageIconEntities == null)
                return;
            if (!imageIconEntities.isEmpty()) {
                mModeInfos = imageIconEntities;
                showCurrentIconSelected();
                mModeAdapter.addDatas(mModeInfos);
            }
        });

        final View view = getView();
        if (view != null) {
            // Posted so the sheet has been measured first. The parent is the bottom-sheet
            // container inside a CoordinatorLayout, and its behavior is cast to
            // BottomSheetBehavior. Peeking at the full measured height shows all content at once.
            view.post(() -> {
                ViewGroup viewGroup = (ViewGroup) view.getParent();
                if (viewGroup != null) {
                    ViewGroup.LayoutParams params = viewGroup.getLayoutParams();
                    CoordinatorLayout.LayoutParams params1 = (CoordinatorLayout.LayoutParams) params;
                    CoordinatorLayout.Behavior behavior = params1.getBehavior();

                    BottomSheetBehavior behavior1 = (BottomSheetBehavior) behavior;
                    behavior1.setPeekHeight(view.getMeasuredHeight());
                }
            });
        }
    }

    private void showCurrentIconSelected() {
        // With no current id, nothing is preselected. If the id is not in the list, the previous
        // selection is kept; indexOf finds the first element equal to the match.
        if (!TextUtils.isEmpty(mImageId)) {
            List<ImageIcon> list = Stream.of(mModeInfos).filter(value -> mImageId.equals(value.getId())).toList();
            if (list == null || list.isEmpty())
                return;
            int index = mModeInfos.indexOf(list.get(0));
            mModeAdapter.setSelectedPosition(index);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.skip) {
            dismiss();
            if (mModeChooseSelection != null)
                mModeChooseSelection.onImageSkip();
        } else if (v.getId() == R.id.select) {
            // Without a callback, Select just dismisses. With one, no selection (-1) shows an
            // alert and keeps the sheet open.
            if (mModeChooseSelection != null) {
                int position = mModeAdapter.getSelectedPosition();
                if (position == -1) {
                    AppUtils.showAlertMsg(getContext(), getString(R.string.notification), getString(R.string.msg_select_icon));
                    return;
                }
                ImageIcon icon = mModeAdapter.getItem(position);
                mModeChooseSelection.onModeSelected(icon);

            }
            dismiss();
        }
    }

    public void setCurrentImageId(String imageId) {
        // Must be set before the icon list arrives to be preselected; it is not saved across
        // re-creation.
        this.mImageId = imageId;
    }

    private void showPopupAnim() {
        TranslateAnimation mHiddenAction = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                1, Animation.RELATIVE_TO_SELF, 0.0f);
        mHiddenAction.setDuration(400);
        mHiddenAction.setInterpolator(new AccelerateDecelerateInterpolator());
        mHiddenAction.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mRoot.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        });
        mRoot.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mRoot.startAnimation(mHiddenAction);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the reference to the root view so the destroyed view hierarchy is not kept alive
        // by this fragment.
        mRoot = null;
    }

    private double getScreenHeight() {
        try {
            return ((DashboardActivity) getActivity()).getScreenHeight();
        } catch (NullPointerException ex) {
            return 0;
        }
    }

    public interface ModeChooseSelection {
        void onModeSelected(ImageIcon infor);

        void onImageSkip();
    }
}
