/*
 * Applies the same rules as FragmentAirPurifierCountdownBindingImpl to the same 29-slot view map,
 * writing the visibility and enabled state of the countdown controls from an AirPurifierMqttData
 * model. The constructor finds the views, clears their lookup tags and marks everything dirty.
 * setModel or invalidateAll set dirty bits and request a rebind. executeBindings takes those bits
 * under the lock, derives timer and lock flags from airPurifierInfo, checks isPO800 and then
 * isPO600 only when the timer is 0, and writes the views. Because both classes hold the same
 * logic, a change to one rule needs the same change in both.
 */
package com.galrelia.smarthome.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FragmentAirPurifierCountdownBindingSw600dpImpl extends FragmentAirPurifierCountdownBinding {

    /**
     * This layout binds no nested layouts, so the include table is null.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Gives slots 7 to 28 by view id; slots 0 to 6 hold the root and the views with binding
     * expressions, which are found by their tags.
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
        // This id is read from an R class outside the app package; the layout's
        // HorizontalScrollView must carry that id to fill slot 12.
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
     * Allocates 29 slots, one for each index from 0 to 28 used below.
     */
    public FragmentAirPurifierCountdownBindingSw600dpImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 29, sIncludes, sViewsWithIds));
    }
    /**
     * The slot indices must match the map above; for example btnStartAir comes from slot 5 and
     * txtTimeCountdown from slot 27.
     */
    private FragmentAirPurifierCountdownBindingSw600dpImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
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
        // Resets the tags the library used to find these views, since the fields now hold them.
        this.btnCancelAir.setTag(null);
        this.btnNext.setTag(null);
        this.btnPrevious.setTag(null);
        this.btnStartAir.setTag(null);
        this.constrainButtonCountDown.setTag(null);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.tvCoutDownAir.setTag(null);
        // Attaches this binding to the root view so a later bind on that root can find it.
        setRootTag(root);
        // Schedules a first full pass so the views are set even if no model is ever assigned.
        invalidateAll();
    }

    /**
     * Overwrites the pending bits with 0x2; that bit alone makes the next pass recompute every
     * value, so nothing is lost.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    /**
     * Reports true while any bit is pending, including bits set by a setModel that runs during a
     * pass.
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
     * Only variable id 7 is accepted; other ids return false, and a value of the wrong type throws
     * ClassCastException at the cast.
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
     * The field is written before the dirty bit, so the pass that clears bit 0x1 reads the new
     * model.
     */
    @Override
    public void setModel(@Nullable com.galrelia.smarthome.service.model.device.airpurifier.AirPurifierMqttData Model) {
        this.mModel = Model;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Notifies listeners of the bindable model property, then asks for a rebind.
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    /**
     * No observable fields are tracked, so changes inside the model do not trigger a rebind; only
     * setModel or invalidateAll do.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Example with no model: timer and lock count as 0, so btnStartAir, the countdown panel and
     * tvCoutDownAir show, both buttons are enabled, btnCancelAir is hidden, and btnNext and
     * btnPrevious are hidden.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Takes and clears the pending bits in one locked step; bits set by a concurrent setModel
        // survive and start another pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean androidxDatabindingViewDataBindingSafeUnboxModelIsPO600 = false;
        com.galrelia.smarthome.service.model.save.AirPurifierSave androidxDatabindingViewDataBindingSafeUnboxModelGetAirPurifierInfo = null;
        boolean androidxDatabindingViewDataBindingSafeUnboxModelIsPO800 = false;
        int modelGetAirPurifierInfoTimer = 0;
        // Uses one read of the model for the whole pass.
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

        // Null model or null airPurifierInfo leaves timer and lock at 0 rather than throwing.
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
            // Branch bits set here mark which path was taken; later steps test only 0x80 and 0x4.
            if((dirtyFlags & 0x3L) != 0) {
                if(modelGetAirPurifierInfoTimerNotEq0) {
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x100L;
                }
            }
            // A zero timer sets 0x80, which opens the model-type checks below.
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


        // isPO800 is read only when the timer is 0.
        if ((dirtyFlags & 0x80L) != 0) {
                if (model != null) {
                    // read model.isPO800()
                    androidxDatabindingViewDataBindingSafeUnboxModelIsPO800 = model.isPO800();
                }
        // Only a false isPO800 sets 0x4 and leads on to isPO600.
        if((dirtyFlags & 0x80L) != 0) {
                if(androidxDatabindingViewDataBindingSafeUnboxModelIsPO800) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
        }
        }


        // Runs only after isPO800 was false, the same as a short-circuit OR.
        if ((dirtyFlags & 0x4L) != 0) {
                if (model != null) {
                    // read model.isPO600()
                    androidxDatabindingViewDataBindingSafeUnboxModelIsPO600 = model.isPO600();
                }
        }

        // With isPO800 true the result is true and isPO600 is skipped.
        if ((dirtyFlags & 0x80L) != 0) {
                // read model.isPO800() ? true : model.isPO600()
                modelIsPO800ModelIsPO600 = ((androidxDatabindingViewDataBindingSafeUnboxModelIsPO800) ? (true) : (androidxDatabindingViewDataBindingSafeUnboxModelIsPO600));
        }
        // Example: timer 0 with isPO800 false and isPO600 true makes the arrows visible; a nonzero
        // timer such as 3 hides them.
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

        // Example: timer 3 and lock 1 show btnCancelAir disabled and hide btnStartAir, the panel
        // and tvCoutDownAir.
        if ((dirtyFlags & 0x3L) != 0) {

            // Lock 1 disables both buttons; any other value, such as 0, enables them.
            this.btnCancelAir.setEnabled(modelGetAirPurifierInfoLockNotEq1);
            this.btnCancelAir.setVisibility(btnCancelAirViewVISIBLEViewINVISIBLE);
            this.btnNext.setVisibility(btnNextViewVISIBLEViewINVISIBLE);
            // btnPrevious always mirrors btnNext.
            this.btnPrevious.setVisibility(btnNextViewVISIBLEViewINVISIBLE);
            this.btnStartAir.setEnabled(modelGetAirPurifierInfoLockNotEq1);
            // INVISIBLE rather than GONE keeps each view's space, so the layout does not shift
            // between timer states.
            this.btnStartAir.setVisibility(constrainButtonCountDownViewVISIBLEViewINVISIBLE);
            this.constrainButtonCountDown.setVisibility(constrainButtonCountDownViewVISIBLEViewINVISIBLE);
            this.tvCoutDownAir.setVisibility(constrainButtonCountDownViewVISIBLEViewINVISIBLE);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
