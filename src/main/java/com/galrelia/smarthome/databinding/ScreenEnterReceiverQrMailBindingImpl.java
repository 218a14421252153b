/*
 * Wires the views of the receiver QR and mail screen layout to fields through the Android data
 * binding library. The static tables map four included layouts and three views with ids to slots
 * in an eight-entry array, and the constructor casts those slots into the parent's fields. After
 * that, the dirty-flag methods forward invalidation, pending-binding checks, the lifecycle owner
 * and rebinding to the four included child bindings. mDirtyFlags is shared state guarded by
 * synchronizing on this: onFieldChange sets one bit per child, invalidateAll sets bit 4, and
 * executeBindings clears everything before asking each child to bind.
 */
package com.galrelia.smarthome.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.galrelia.smarthome.R;

public class ScreenEnterReceiverQrMailBindingImpl extends ScreenEnterReceiverQrMailBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Eight slots means the root (0), four includes (1 to 4) and three id views (5 to 7); this
        // must equal the count passed to mapBindings in the public constructor.
        sIncludes = new ViewDataBinding.IncludedLayouts(8);
        // Index 0 places these includes directly under the root view; the name, slot and layout
        // arrays line up by position, so "lo_scan_qrcode_transfer" lands in slot 3.
        sIncludes.setIncludes(0, 
            new String[] {"layout_header_black", "layout_group4_textview", "lo_scan_qrcode_transfer", "layout_bottom_button"},
            new int[] {1, 2, 3, 4},
            new int[] {R.layout.layout_header_black, R.layout.layout_group4_textview,
                R.layout.lo_scan_qrcode_transfer, R.layout.layout_bottom_button});
        // Only views listed here or as includes get a slot; any other view in the layout is not
        // captured.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.loReceiverPhoneNo, 5);
        sViewsWithIds.put(R.id.tvReceiverEmail, 6);
        sViewsWithIds.put(R.id.etEmail, 7);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public ScreenEnterReceiverQrMailBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the view tree once and fills the array that the private constructor
        // then reads by index.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private ScreenEnterReceiverQrMailBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 4 is the number of observed local fields, one per included binding, matching
        // localFieldId 0 to 3 in onFieldChange. Arguments follow the parent's parameter order
        // rather than slot order, so slot 7 (etEmail) comes first.
        super(bindingComponent, root, 4
            , (android.widget.EditText) bindings[7]
            , (com.galrelia.smarthome.databinding.LayoutGroup4TextviewBinding) bindings[2]
            , (com.galrelia.smarthome.databinding.LayoutBottomButtonBinding) bindings[4]
            , (com.galrelia.smarthome.databinding.LayoutHeaderBlackBinding) bindings[1]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[5]
            , (com.galrelia.smarthome.databinding.LoScanQrcodeTransferBinding) bindings[3]
            , (android.widget.TextView) bindings[6]
            );
        // Registering each child marks it as contained in this binding, so the child reports its
        // changes back here.
        setContainedBinding(this.loApartment);
        setContainedBinding(this.loGreenBottomBtn);
        setContainedBinding(this.loHeader);
        setContainedBinding(this.loScanQr);
        // Slot 0 is the root ConstraintLayout, kept privately; clearing its tag removes the marker
        // mapBindings used to find it.
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        // Stores this binding on the root view, so a later bind on the same view can find it.
        setRootTag(root);
        // Runs last so that every field is assigned before the first rebind is scheduled.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x10L;
        }
        loHeader.invalidateAll();
        loApartment.invalidateAll();
        loScanQr.invalidateAll();
        loGreenBottomBtn.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (loHeader.hasPendingBindings()) {
            return true;
        }
        if (loApartment.hasPendingBindings()) {
            return true;
        }
        if (loScanQr.hasPendingBindings()) {
            return true;
        }
        if (loGreenBottomBtn.hasPendingBindings()) {
            return true;
        }
        return false;
    }
    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        loHeader.setLifecycleOwner(lifecycleOwner);
        loApartment.setLifecycleOwner(lifecycleOwner);
        loScanQr.setLifecycleOwner(lifecycleOwner);
        loGreenBottomBtn.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        case 0 :
            return onChangeLoApartment((com.galrelia.smarthome.databinding.LayoutGroup4TextviewBinding) object, fieldId);
        case 1 :
            return onChangeLoHeader((com.galrelia.smarthome.databinding.LayoutHeaderBlackBinding) object, fieldId);
        case 2 :
            return onChangeLoScanQr((com.galrelia.smarthome.databinding.LoScanQrcodeTransferBinding) object, fieldId);
        case 3 :
            return onChangeLoGreenBottomBtn((com.galrelia.smarthome.databinding.LayoutBottomButtonBinding) object, fieldId);
        }
        return false;
    }
    /**
     * fieldId 0 is the library's id for a change to the whole child; it sets bit 0x1, while any
     * other field id is ignored and returns false.
     */
    private boolean onChangeLoApartment(com.galrelia.smarthome.databinding.LayoutGroup4TextviewBinding LoApartment, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeLoHeader(com.galrelia.smarthome.databinding.LayoutHeaderBlackBinding LoHeader, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeLoScanQr(com.galrelia.smarthome.databinding.LoScanQrcodeTransferBinding LoScanQr, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeLoGreenBottomBtn(com.galrelia.smarthome.databinding.LayoutBottomButtonBinding LoGreenBottomBtn, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
        executeBindingsOn(loHeader);
        executeBindingsOn(loApartment);
        executeBindingsOn(loScanQr);
        executeBindingsOn(loGreenBottomBtn);
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        return true;
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): loApartment
        flag 1 (0x2L): loHeader
        flag 2 (0x4L): loScanQr
        flag 3 (0x8L): loGreenBottomBtn
        flag 4 (0x10L): null
    flag mapping end*/
}
