/*
 * Binds a return-reason screen that nests six included layouts: one bottom button inside view 1,
 * and four reason rows plus an other-reason block inside view 2. The static tables tell
 * mapBindings where each include sits, and the constructor casts the resulting array into the
 * superclass fields. From then on, invalidation, pending checks, the lifecycle owner and binding
 * execution are forwarded to all six children. A 64-bit dirty mask records which child has
 * reported a change, and executeBindings clears it before driving each child, since the screen
 * binds no variables of its own.
 */
package com.galrelia.smarthome.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galrelia.smarthome.R;

public class ScreenReturnReasonBindingImpl extends ScreenReturnReasonBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Nine binding slots in total: root 0, containers 1 and 2, and included layouts 3 through
        // 8.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(9);
        // View 1 carries a single include, so slot 8 will hold the bottom-button binding.
        sIncludes.setIncludes(1, 
            new String[] {"layout_bottom_button"},
            new int[] {8},
            new int[] {R.layout.layout_bottom_button});
        // View 2 carries five includes in slots 3 to 7. The four reason rows share one layout and
        // differ only by slot, so changing an index here changes which superclass field each row
        // lands in.
        sIncludes.setIncludes(2, 
            new String[] {"layout_reason_return", "layout_reason_return", "layout_reason_return", "layout_reason_return", "layout_other_reason"},
            new int[] {3, 4, 5, 6, 7},
            new int[] {R.layout.layout_reason_return,
                R.layout.layout_reason_return,
                R.layout.layout_reason_return,
                R.layout.layout_reason_return,
                R.layout.layout_other_reason});
        // No extra views are mapped by id, so only the containers and the include slots fill the
        // array.
        sViewsWithIds = null;
    }
    /**
     * Root container from slot 0; nothing in this class reads it after its tag is cleared.
     */
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    /**
     * Container from slot 2 that holds the five reason includes; only its tag is touched here.
     */
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView2;

    public ScreenReturnReasonBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the view tree once and returns the nine-slot array that the private
        // constructor unpacks.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private ScreenReturnReasonBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 6 is the number of local observation slots, matching cases 0 to 5 in onFieldChange.
        // Each cast picks a slot fixed by the static tables; for example, slot 8 becomes the
        // bottom-button binding and slots 3 to 6 the four reason rows.
        super(bindingComponent, root, 6
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (com.galrelia.smarthome.databinding.LayoutBottomButtonBinding) bindings[8]
            , (com.galrelia.smarthome.databinding.LayoutOtherReasonBinding) bindings[7]
            , (com.galrelia.smarthome.databinding.LayoutReasonReturnBinding) bindings[3]
            , (com.galrelia.smarthome.databinding.LayoutReasonReturnBinding) bindings[6]
            , (com.galrelia.smarthome.databinding.LayoutReasonReturnBinding) bindings[5]
            , (com.galrelia.smarthome.databinding.LayoutReasonReturnBinding) bindings[4]
            );
        // The mapped views have already been found by mapBindings, so their tags are cleared.
        this.contentSwipe.setTag(null);
        // Each include is marked as contained by this binding, so a rebind that a child requests
        // is routed through this parent.
        setContainedBinding(this.loGreenBottomBtn);
        setContainedBinding(this.loOtherReason);
        setContainedBinding(this.loReasonErrorAparment);
        setContainedBinding(this.loReasonErrorDevice);
        setContainedBinding(this.loReasonNewChange);
        setContainedBinding(this.loReasonWrongApartment);
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView2 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[2];
        this.mboundView2.setTag(null);
        // Stores this binding on the root view, so a later bind on the same view returns this
        // instance.
        setRootTag(root);
        // Marks everything dirty and schedules the first executeBindings pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Bit 6 (0x40) belongs to no child, yet it alone makes hasPendingBindings true until
        // executeBindings clears the mask. The children keep their own flags, so each one is
        // invalidated separately below.
        synchronized(this) {
                mDirtyFlags = 0x40L;
        }
        loReasonErrorAparment.invalidateAll();
        loReasonWrongApartment.invalidateAll();
        loReasonNewChange.invalidateAll();
        loReasonErrorDevice.invalidateAll();
        loOtherReason.invalidateAll();
        loGreenBottomBtn.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // The own mask is checked first, under the lock. The children are then asked in the
            // same order as in invalidateAll, and the first pending one ends the search.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (loReasonErrorAparment.hasPendingBindings()) {
            return true;
        }
        if (loReasonWrongApartment.hasPendingBindings()) {
            return true;
        }
        if (loReasonNewChange.hasPendingBindings()) {
            return true;
        }
        if (loReasonErrorDevice.hasPendingBindings()) {
            return true;
        }
        if (loOtherReason.hasPendingBindings()) {
            return true;
        }
        if (loGreenBottomBtn.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // No layout variables exist here, so every id returns true and the value is not stored.
        return true;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        // Each child receives the same owner, so the includes observe against this screen's
        // lifecycle.
        super.setLifecycleOwner(lifecycleOwner);
        loReasonErrorAparment.setLifecycleOwner(lifecycleOwner);
        loReasonWrongApartment.setLifecycleOwner(lifecycleOwner);
        loReasonNewChange.setLifecycleOwner(lifecycleOwner);
        loReasonErrorDevice.setLifecycleOwner(lifecycleOwner);
        loOtherReason.setLifecycleOwner(lifecycleOwner);
        loGreenBottomBtn.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId picks the child and its bit: 0 to 3 are the reason rows (0x1 to 0x8), 4 is
        // the other-reason block (0x10) and 5 is the bottom button (0x20). Any other id returns
        // false.
        switch (localFieldId) {
            case 0 :
                return onChangeLoReasonErrorAparment((com.galrelia.smarthome.databinding.LayoutReasonReturnBinding) object, fieldId);
            case 1 :
                return onChangeLoReasonWrongApartment((com.galrelia.smarthome.databinding.LayoutReasonReturnBinding) object, fieldId);
            case 2 :
                return onChangeLoReasonNewChange((com.galrelia.smarthome.databinding.LayoutReasonReturnBinding) object, fieldId);
            case 3 :
                return onChangeLoReasonErrorDevice((com.galrelia.smarthome.databinding.LayoutReasonReturnBinding) object, fieldId);
            case 4 :
                return onChangeLoOtherReason((com.galrelia.smarthome.databinding.LayoutOtherReasonBinding) object, fieldId);
            case 5 :
                return onChangeLoGreenBottomBtn((com.galrelia.smarthome.databinding.LayoutBottomButtonBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeLoReasonErrorAparment(com.galrelia.smarthome.databinding.LayoutReasonReturnBinding LoReasonErrorAparment, int fieldId) {
        // Only fieldId 0, a change to the whole child, sets the bit; any other field id returns
        // false and leaves the mask unchanged.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeLoReasonWrongApartment(com.galrelia.smarthome.databinding.LayoutReasonReturnBinding LoReasonWrongApartment, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeLoReasonNewChange(com.galrelia.smarthome.databinding.LayoutReasonReturnBinding LoReasonNewChange, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeLoReasonErrorDevice(com.galrelia.smarthome.databinding.LayoutReasonReturnBinding LoReasonErrorDevice, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeLoOtherReason(com.galrelia.smarthome.databinding.LayoutOtherReasonBinding LoOtherReason, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeLoGreenBottomBtn(com.galrelia.smarthome.databinding.LayoutBottomButtonBinding LoGreenBottomBtn, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // The mask is cleared before the children run, so a change reported while they execute
            // sets its bit again and stays pending.
            mDirtyFlags = 0;
        }
        // The children run in the same order that invalidateAll and hasPendingBindings use.
        executeBindingsOn(loReasonErrorAparment);
        executeBindingsOn(loReasonWrongApartment);
        executeBindingsOn(loReasonNewChange);
        executeBindingsOn(loReasonErrorDevice);
        executeBindingsOn(loOtherReason);
        executeBindingsOn(loGreenBottomBtn);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): loReasonErrorAparment
        flag 1 (0x2L): loReasonWrongApartment
        flag 2 (0x4L): loReasonNewChange
        flag 3 (0x8L): loReasonErrorDevice
        flag 4 (0x10L): loOtherReason
        flag 5 (0x20L): loGreenBottomBtn
        flag 6 (0x40L): null
    flag mapping end*/
}
