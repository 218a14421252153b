/*
 * Connects the views of the apartment filter screen to the fields of its parent binding. A static
 * table maps two includes (header and bottom button) and six views with ids to slots in a
 * nine-entry array, and the constructor casts those slots into the parent's fields. The remaining
 * methods keep a dirty-flag word, guarded by synchronizing on this, and forward invalidation,
 * pending checks, the lifecycle owner and execution to the two children. Bits 0 and 1 track the
 * header and the bottom button, and bit 2 marks a full invalidation.
 */
package com.galrelia.smarthome.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.galrelia.smarthome.R;

public class ScreenFilterApartmentBindingImpl extends ScreenFilterApartmentBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Nine slots are the root (0), two includes (1 and 2) and six id views (3 to 8); this
        // count must equal the one passed to mapBindings.
        sIncludes = new ViewDataBinding.IncludedLayouts(9);
        // Index 0 means both includes sit directly under the root; the header goes to slot 1 and
        // the bottom button to slot 2.
        sIncludes.setIncludes(0, 
            new String[] {"layout_header_black", "layout_bottom_button"},
            new int[] {1, 2},
            new int[] {R.layout.layout_header_black, R.layout.layout_bottom_button});
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.tvMsg, 3);
        sViewsWithIds.put(R.id.rvItems, 4);
        sViewsWithIds.put(R.id.vBottomSpacing, 5);
        sViewsWithIds.put(R.id.groupFoundItems, 6);
        sViewsWithIds.put(R.id.ivFoundNo, 7);
        sViewsWithIds.put(R.id.groupFoundNoItem, 8);
    }

    public ScreenFilterApartmentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills the array in one walk of the tree, and the private constructor reads
        // it by index.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private ScreenFilterApartmentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two observed local fields, one per child. Slot 0, the root itself, is passed as
        // contentSwipe, so that public field is the root view.
        super(bindingComponent, root, 2
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (androidx.constraintlayout.widget.Group) bindings[6]
            , (androidx.constraintlayout.widget.Group) bindings[8]
            , (android.widget.ImageView) bindings[7]
            , (com.galrelia.smarthome.databinding.LayoutBottomButtonBinding) bindings[2]
            , (com.galrelia.smarthome.databinding.LayoutHeaderBlackBinding) bindings[1]
            , (androidx.recyclerview.widget.RecyclerView) bindings[4]
            , (android.widget.TextView) bindings[3]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[5]
            );
        // contentSwipe is the root, so this clears the root's lookup tag.
        this.contentSwipe.setTag(null);
        setContainedBinding(this.loGreenBottomBtn);
        setContainedBinding(this.loHeader);
        setRootTag(root);
        // Called last, so both children are registered before the first rebind is requested.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4L;
        }
        loHeader.invalidateAll();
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
        if (loGreenBottomBtn.hasPendingBindings()) {
            return true;
        }
        return false;
    }
    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        loHeader.setLifecycleOwner(lifecycleOwner);
        loGreenBottomBtn.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        case 0 :
            return onChangeLoHeader((com.galrelia.smarthome.databinding.LayoutHeaderBlackBinding) object, fieldId);
        case 1 :
            return onChangeLoGreenBottomBtn((com.galrelia.smarthome.databinding.LayoutBottomButtonBinding) object, fieldId);
        }
        return false;
    }
    /**
     * Only fieldId 0 (a change to the whole child) sets bit 0x1 and returns true.
     */
    private boolean onChangeLoHeader(com.galrelia.smarthome.databinding.LayoutHeaderBlackBinding LoHeader, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeLoGreenBottomBtn(com.galrelia.smarthome.databinding.LayoutBottomButtonBinding LoGreenBottomBtn, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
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
        executeBindingsOn(loGreenBottomBtn);
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        return true;
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): loHeader
        flag 1 (0x2L): loGreenBottomBtn
        flag 2 (0x4L): null
    flag mapping end*/
}
