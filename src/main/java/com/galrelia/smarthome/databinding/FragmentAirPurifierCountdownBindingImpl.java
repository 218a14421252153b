/*
 * Turns an AirPurifierMqttData model into the visibility and enabled state of the countdown
 * screen's buttons and panels. The constructor finds every view once through a 29-slot map, clears
 * the tags used to find them, and marks everything dirty. setModel and invalidateAll set bits in
 * mDirtyFlags and request a rebind. executeBindings then takes and clears those bits under the
 * same lock, reads timer and lock from the model's airPurifierInfo, and reads isPO800 and isPO600
 * only when the timer is 0. The views are written only when bit 0x1 (model changed) or 0x2
 * (invalidate all) was set.
 */
package com.galrelia.smarthome.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FragmentAirPurifierCountdownBindingImpl extends FragmentAirPurifierCountdownBinding {

    /**
     * No nested layouts are bound, so mapBindings gets no include table.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its slot in the bindings array; slots 7 to 28 come from here, while
     * slots 0 to 6 are the views that carry binding expressions and are found by their tags.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.galrelia.smarthome.R.id.header, 7);
        sViewsWithIds.put(com.galrelia.smarthome.R.id.guideline1, 8);
        sViewsWithIds.put(com.galrelia.smarthome.R.id.guideline2, 9);
        sViewsWithIds.put(com.galrelia.smarthome.R.id.tvTitle, 10);
        sViewsWithIds.put(com.galrelia.smarthome.R.id.imgBG1, 11);
        // This id is read from an R class outside the app package; the HorizontalScrollView in the
        // layout must carry that exact id to land in slot 12.
        sViewsWithIds.put(com.mukesh.R.id.scrollView, 12);
        sViewsWithIds.put(com.galrelia.smarthome.R.id.group_radio_countdown, 13);
        sViewsWithIds.put(com.galrelia.smarthome.R.id.rdOne, 14);
        sViewsWithIds.put(com.galrelia.smarthome.R.id.rdTwo, 15);
        sViewsWithIds.put(com.galrelia.smarthome.R.id.rdThree, 16);
        sViewsWithIds.put(com.galrelia.smarthome.R.id.rdFour, 17);
        sViewsWithIds.put(com.galrelia.smarthome.R.id.rdFive, 18);
        sViewsWithIds.put(com.galrelia.smarthome.R.id.rdSix, 19);
        sViewsWithIds.put(com.galrelia.smarthome.R.id.rdSeven, 20);
        sViewsWithIds.put(com.galrelia.smarthome.R.id.rdEight, 21);
        sViewsWithIds.put(com.galrelia.smarthome.R.id.rdNine, 22);
        sViewsWithIds.put(com.galrelia.smarthome.R.id.rdTen, 23);
        sViewsWithIds.put(com.galrelia.smarthome.R.id.rdEleven, 24);
        sViewsWithIds.put(com.galrelia.smarthome.R.id.rdTwelve, 25);
        sViewsWithIds.put(com.galrelia.smarthome.R.id.imgBG, 26);
        sViewsWithIds.put(com.galrelia.smarthome.R.id.txtTimeCountdown, 27);
        sViewsWithIds.put(com.galrelia.smarthome.R.id.imgBG3, 28);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    /**
     * The size 29 covers slots 0 to 28; a larger map index would not fit the array.
     */
    public FragmentAirPurifierCountdownBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 29, sIncludes, sViewsWithIds));
    }
    /**
     * Each cast takes a fixed slot, such as btnCancelAir from slot 6 and tvTitle from slot 10;
     * changing the map above without changing these indices would hand the wrong view to a field
     * or fail the cast.
     */
    private FragmentAirPurifierCountdownBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.appcompat.widget.AppCompatButton) bindings[6]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ImageView) bindings[2]
            , (androidx.appcompat.widget.AppCompatButton) bindings[5]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[4]
            , (android.widget.RadioGroup) bindings[13]
            , (androidx.constraintlayout.widget.Guideline) bindings[8]
            , (androidx.constraintlayout.widget.Guideline) bindings[9]
            , (android.view.View) bindings[7]
            , (android.widget.ImageView) bindings[26]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.ImageView) bindings[28]
            , (android.widget.RadioButton) bindings[21]
            , (android.widget.RadioButton) bindings[24]
            , (android.widget.RadioButton) bindings[18]
            , (android.widget.RadioButton) bindings[17]
            , (android.widget.RadioButton) bindings[22]
            , (android.widget.RadioButton) bindings[14]
            , (android.widget.RadioButton) bindings[20]
            , (android.widget.RadioButton) bindings[19]
            , (android.widget.RadioButton) bindings[23]
            , (android.widget.RadioButton) bindings[16]
            , (android.widget.RadioButton) bindings[25]
            , (android.widget.RadioButton) bindings[15]
            , (android.widget.HorizontalScrollView) bindings[12]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[27]
            );
        // The library found these views by their tags, so each tag is reset to null once the view
        // is held in a field.
        this.btnCancelAir.setTag(null);
        this.btnNext.setTag(null);
        this.btnPrevious.setTag(null);
        this.btnStartAir.setTag(null);
        this.constrainButtonCountDown.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.tvCoutDownAir.setTag(null);
        // Links the root view to this binding so a later bind on the same root can find it.
        setRootTag(root);
        // Marks all bindings dirty so the first pass fills every view even if no model is ever
        // set.
        invalidateAll();
    }

    /**
     * Assigns 0x2 instead of OR-ing it in; any other pending bits are dropped, but 0x2 alone
     * already makes executeBindings recompute every value.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    /**
     * True while any dirty bit is set, including bits set since the last pass began.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Variable id 7 is the only one this layout accepts; a value of another type fails the cast
     * with ClassCastException, and any other id returns false.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 7: id of the "model" binding variable
        if (7 == variableId) {
            setModel((com.galrelia.smarthome.service.model.device.airpurifier.AirPurifierMqttData) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Stores the field before setting the dirty bit, so a pass that sees bit 0x1 also sees the new
     * model.
     */
    @Override
    public void setModel(@Nullable com.galrelia.smarthome.service.model.device.airpurifier.AirPurifierMqttData Model) {
        this.mModel = Model;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Lets listeners of the bindable model property know that it changed, then schedules the
        // rebind.
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    /**
     * Returns false because this binding observes no fields; only setModel or invalidateAll
     * trigger a rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * With no model: timer and lock read as 0, so btnStartAir, constrainButtonCountDown and
     * tvCoutDownAir are visible, btnStartAir and btnCancelAir are enabled, btnCancelAir is
     * invisible, and btnNext and btnPrevious are invisible because isPO800 and isPO600 read as
     * false.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Takes the pending bits and clears them in one locked step; a setModel that runs during
        // this pass sets new bits and causes another pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean androidxDatabindingViewDataBindingSafeUnboxModelIsPO600 = false;
        com.galrelia.smarthome.service.model.save.AirPurifierSave androidxDatabindingViewDataBindingSafeUnboxModelGetAirPurifierInfo = null;
        boolean androidxDatabindingViewDataBindingSafeUnboxModelIsPO800 = false;
        int modelGetAirPurifierInfoTimer = 0;
        // Reads the field once, so one pass uses one model even if setModel replaces it meanwhile.
        com.galrelia.smarthome.service.model.device.airpurifier.AirPurifierMqttData model = mModel;
        int androidxDatabindingViewDataBindingSafeUnboxModelGetAirPurifierInfoLock = 0;
        boolean modelGetAirPurifierInfoTimerNotEq0 = false;
        boolean modelIsPO800ModelIsPO600 = false;
        boolean modelGetAirPurifierInfoTimerEq0ModelIsPO800ModelIsPO600 = false;
        int btnNextViewVISIBLEViewINVISIBLE = 0;
        int constrainButtonCountDownViewVISIBLEViewINVISIBLE = 0;
        boolean modelGetAirPurifierInfoLockEq1 = false;
        boolean modelGetAirPurifierInfoLockNotEq1 = false;
        boolean modelGetAirPurifierInfoTimerEq0 = false;
        int btnCancelAirViewVISIBLEViewINVISIBLE = 0;

        // A null model or a null airPurifierInfo leaves timer and lock at 0 instead of throwing.
        if ((dirtyFlags & 0x3L) != 0) {
                if (model != null) {
                    // read model.airPurifierInfo
                    androidxDatabindingViewDataBindingSafeUnboxModelGetAirPurifierInfo = model.getAirPurifierInfo();
                }


                if (androidxDatabindingViewDataBindingSafeUnboxModelGetAirPurifierInfo != null) {
                    // read model.airPurifierInfo.timer
                    modelGetAirPurifierInfoTimer = androidxDatabindingViewDataBindingSafeUnboxModelGetAirPurifierInfo.getTimer();
                    // read model.airPurifierInfo.lock
                    androidxDatabindingViewDataBindingSafeUnboxModelGetAirPurifierInfoLock = androidxDatabindingViewDataBindingSafeUnboxModelGetAirPurifierInfo.getLock();
                }


                // read model.airPurifierInfo.timer != 0
                modelGetAirPurifierInfoTimerNotEq0 = (modelGetAirPurifierInfoTimer) != (0);
                // read model.airPurifierInfo.timer == 0
                modelGetAirPurifierInfoTimerEq0 = (modelGetAirPurifierInfoTimer) == (0);
                // read model.airPurifierInfo.lock == 1
                modelGetAirPurifierInfoLockEq1 = (androidxDatabindingViewDataBindingSafeUnboxModelGetAirPurifierInfoLock) == (1);
            // Records which branch each condition took; of these bits, later steps in this pass
            // test only 0x80 and 0x4.
            if((dirtyFlags & 0x3L) != 0) {
                if(modelGetAirPurifierInfoTimerNotEq0) {
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x100L;
                }
            }
            // Bit 0x80 is set only when the timer is 0, which is what lets the model-type checks
            // below run.
            if((dirtyFlags & 0x3L) != 0) {
                if(modelGetAirPurifierInfoTimerEq0) {
                        dirtyFlags |= 0x20L;
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x10L;
                        dirtyFlags |= 0x40L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(modelGetAirPurifierInfoLockEq1) {
                        dirtyFlags |= 0x800L;
                }
                else {
                        dirtyFlags |= 0x400L;
                }
            }


                // read model.airPurifierInfo.timer != 0 ? View.VISIBLE : View.INVISIBLE
                btnCancelAirViewVISIBLEViewINVISIBLE = ((modelGetAirPurifierInfoTimerNotEq0) ? (android.view.View.VISIBLE) : (android.view.View.INVISIBLE));
                // read !(model.airPurifierInfo.lock == 1)
                modelGetAirPurifierInfoLockNotEq1 = !modelGetAirPurifierInfoLockEq1;
                // read model.airPurifierInfo.timer == 0 ? View.VISIBLE : View.INVISIBLE
                constrainButtonCountDownViewVISIBLEViewINVISIBLE = ((modelGetAirPurifierInfoTimerEq0) ? (android.view.View.VISIBLE) : (android.view.View.INVISIBLE));
        }


        // isPO800 is read only when the timer is 0; with a nonzero timer btnNext is hidden no
        // matter what the model type is.
        if ((dirtyFlags & 0x80L) != 0) {
                if (model != null) {
                    // read model.isPO800()
                    androidxDatabindingViewDataBindingSafeUnboxModelIsPO800 = model.isPO800();
                }
        // A false isPO800 sets 0x4, the only path that leads to reading isPO600.
        if((dirtyFlags & 0x80L) != 0) {
                if(androidxDatabindingViewDataBindingSafeUnboxModelIsPO800) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
        }
        }


        // Reached only when isPO800 was false, which matches a short-circuit OR of the two checks.
        if ((dirtyFlags & 0x4L) != 0) {
                if (model != null) {
                    // read model.isPO600()
                    androidxDatabindingViewDataBindingSafeUnboxModelIsPO600 = model.isPO600();
                }
        }

        // With timer 0 and isPO800 true this yields true at once, and isPO600 is never read.
        if ((dirtyFlags & 0x80L) != 0) {
                // read model.isPO800() ? true : model.isPO600()
                modelIsPO800ModelIsPO600 = ((androidxDatabindingViewDataBindingSafeUnboxModelIsPO800) ? (true) : (androidxDatabindingViewDataBindingSafeUnboxModelIsPO600));
        }
        // Example: timer 0 with isPO600 true gives true, so btnNext and btnPrevious become
        // visible; timer 5 gives false whatever the model type.
        if ((dirtyFlags & 0x3L) != 0) {
                // read model.airPurifierInfo.timer == 0 ? (model.isPO800() ? true : model.isPO600()) : false
                modelGetAirPurifierInfoTimerEq0ModelIsPO800ModelIsPO600 = ((modelGetAirPurifierInfoTimerEq0) ? (modelIsPO800ModelIsPO600) : (false));
            if((dirtyFlags & 0x3L) != 0) {
                if(modelGetAirPurifierInfoTimerEq0ModelIsPO800ModelIsPO600) {
                        dirtyFlags |= 0x2000L;
                }
                else {
                        dirtyFlags |= 0x1000L;
                }
            }


                // read (model.airPurifierInfo.timer == 0 ? (model.isPO800() ? true : model.isPO600()) : false) ? View.VISIBLE : View.INVISIBLE
                btnNextViewVISIBLEViewINVISIBLE = ((modelGetAirPurifierInfoTimerEq0ModelIsPO800ModelIsPO600) ? (android.view.View.VISIBLE) : (android.view.View.INVISIBLE));
        }

        // Example: timer 5 and lock 0 show and enable btnCancelAir and hide btnStartAir and the
        // countdown panel; timer 0 and lock 1 show btnStartAir but disable it.
        if ((dirtyFlags & 0x3L) != 0) {

            // Any lock value other than 1, for example 0 or 2, enables both buttons.
            this.btnCancelAir.setEnabled(modelGetAirPurifierInfoLockNotEq1);
            this.btnCancelAir.setVisibility(btnCancelAirViewVISIBLEViewINVISIBLE);
            this.btnNext.setVisibility(btnNextViewVISIBLEViewINVISIBLE);
            // btnPrevious reuses btnNext's value, so the two arrows always share visibility.
            this.btnPrevious.setVisibility(btnNextViewVISIBLEViewINVISIBLE);
            this.btnStartAir.setEnabled(modelGetAirPurifierInfoLockNotEq1);
            // INVISIBLE keeps each view's layout space, so the screen layout does not shift as the
            // timer changes.
            this.btnStartAir.setVisibility(constrainButtonCountDownViewVISIBLEViewINVISIBLE);
            this.constrainButtonCountDown.setVisibility(constrainButtonCountDownViewVISIBLEViewINVISIBLE);
            this.tvCoutDownAir.setVisibility(constrainButtonCountDownViewVISIBLEViewINVISIBLE);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
