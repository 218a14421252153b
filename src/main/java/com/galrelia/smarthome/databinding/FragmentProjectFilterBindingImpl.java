/*
 * Ties a root ConstraintLayout and five nested screen bindings together so they act as one
 * binding. A static table tells mapBindings which included layouts sit under the root and which
 * slot each one fills. The constructor casts those slots into the parent's fields, links each
 * child to this binding and invalidates everything. Invalidation, pending checks, lifecycle owners
 * and binding execution all fan out to the five children. A long bit mask records which child
 * reported a change.
 */
package com.galrelia.smarthome.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.galrelia.smarthome.BR;
import com.galrelia.smarthome.R;

public class FragmentProjectFilterBindingImpl extends FragmentProjectFilterBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Six slots in total: slot 0 is the root view and slots 1 to 5 take the included bindings
        // listed below.
        sIncludes = new ViewDataBinding.IncludedLayouts(6);
        // The leading 0 places all five layouts directly under the root view. The three arrays are
        // parallel, so "screen_filter_province" fills slot 2 and is inflated from
        // R.layout.screen_filter_province. Changing the order in one array without the others
        // would put a binding of the wrong type into a slot.
        sIncludes.setIncludes(0,
            new String[] {"screen_filter_main", "screen_filter_province", "screen_filter_project", "screen_filter_building", "screen_filter_apartment"},
            new int[] {1, 2, 3, 4, 5},
            new int[] {R.layout.screen_filter_main, R.layout.screen_filter_province,
                R.layout.screen_filter_project, R.layout.screen_filter_building,
                R.layout.screen_filter_apartment});
        // No plain views besides the root are mapped by id.
        sViewsWithIds = null;
    }
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public FragmentProjectFilterBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the root and returns an Object array of length 6, which the private
        // constructor unpacks. The 6 must match the slot count of sIncludes.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private FragmentProjectFilterBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 5 is the number of local fields the base class tracks, one per child, matching cases
        // 0 to 4 of onFieldChange. Each cast relies on the slot numbers above; for example,
        // bindings[5] is the apartment screen because it was listed fifth.
        super(bindingComponent, root, 5
            , (com.galrelia.smarthome.databinding.ScreenFilterApartmentBinding) bindings[5]
            , (com.galrelia.smarthome.databinding.ScreenFilterBuildingBinding) bindings[4]
            , (com.galrelia.smarthome.databinding.ScreenFilterMainBinding) bindings[1]
            , (com.galrelia.smarthome.databinding.ScreenFilterProjectBinding) bindings[3]
            , (com.galrelia.smarthome.databinding.ScreenFilterProvinceBinding) bindings[2]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // Clears the tag that marked the root for mapping, leaving the view's tag free.
        this.mboundView0.setTag(null);
        // Linking a child routes its rebind requests through this binding, so a change in any
        // child schedules a pass on the parent.
        setContainedBinding(this.screenFilterApartment);
        setContainedBinding(this.screenFilterBuilding);
        setContainedBinding(this.screenFilterMain);
        setContainedBinding(this.screenFilterProject);
        setContainedBinding(this.screenFilterProvince);
        // Stores this binding on the root view so it can be looked up from that view later.
        setRootTag(root);
        // Replaces the all-ones starting mask with the single bit 0x20 and schedules the first
        // pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only bit 5 is set, not the five child bits, because each child is invalidated
                // directly below.
                mDirtyFlags = 0x20L;
        }
        screenFilterMain.invalidateAll();
        screenFilterProvince.invalidateAll();
        screenFilterProject.invalidateAll();
        screenFilterBuilding.invalidateAll();
        screenFilterApartment.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit, including the 0x20 left by invalidateAll, counts as pending. The
            // children are asked only when the mask is 0, and the first child with work ends the
            // check.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (screenFilterMain.hasPendingBindings()) {
            return true;
        }
        if (screenFilterProvince.hasPendingBindings()) {
            return true;
        }
        if (screenFilterProject.hasPendingBindings()) {
            return true;
        }
        if (screenFilterBuilding.hasPendingBindings()) {
            return true;
        }
        if (screenFilterApartment.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Each child gets the same owner, so any lifecycle-aware data inside it follows the same
        // lifecycle as this binding.
        screenFilterMain.setLifecycleOwner(lifecycleOwner);
        screenFilterProvince.setLifecycleOwner(lifecycleOwner);
        screenFilterProject.setLifecycleOwner(lifecycleOwner);
        screenFilterBuilding.setLifecycleOwner(lifecycleOwner);
        screenFilterApartment.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local ids do not follow slot order: 0 is apartment, 1 main, 2 province, 3 building and 4
        // project. Any other id falls through and returns false, so nothing is marked.
        switch (localFieldId) {
            case 0 :
                return onChangeScreenFilterApartment((com.galrelia.smarthome.databinding.ScreenFilterApartmentBinding) object, fieldId);
            case 1 :
                return onChangeScreenFilterMain((com.galrelia.smarthome.databinding.ScreenFilterMainBinding) object, fieldId);
            case 2 :
                return onChangeScreenFilterProvince((com.galrelia.smarthome.databinding.ScreenFilterProvinceBinding) object, fieldId);
            case 3 :
                return onChangeScreenFilterBuilding((com.galrelia.smarthome.databinding.ScreenFilterBuildingBinding) object, fieldId);
            case 4 :
                return onChangeScreenFilterProject((com.galrelia.smarthome.databinding.ScreenFilterProjectBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeScreenFilterApartment(com.galrelia.smarthome.databinding.ScreenFilterApartmentBinding ScreenFilterApartment, int fieldId) {
        // Only a whole-object change counts. For example, localFieldId 0 with BR._all sets bit 0x1
        // and returns true; any other fieldId returns false and leaves the mask alone.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeScreenFilterMain(com.galrelia.smarthome.databinding.ScreenFilterMainBinding ScreenFilterMain, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeScreenFilterProvince(com.galrelia.smarthome.databinding.ScreenFilterProvinceBinding ScreenFilterProvince, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeScreenFilterBuilding(com.galrelia.smarthome.databinding.ScreenFilterBuildingBinding ScreenFilterBuilding, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeScreenFilterProject(com.galrelia.smarthome.databinding.ScreenFilterProjectBinding ScreenFilterProject, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // The mask is cleared before the children run, so a change reported while they execute
            // sets a fresh bit instead of being wiped.
            mDirtyFlags = 0;
        }
        // Runs each child's pending bindings at once, in slot order.
        executeBindingsOn(screenFilterMain);
        executeBindingsOn(screenFilterProvince);
        executeBindingsOn(screenFilterProject);
        executeBindingsOn(screenFilterBuilding);
        executeBindingsOn(screenFilterApartment);
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Stores nothing and answers true for any id and value.
        return true;
    }

    /**
     * Begins with every bit set. The constructor's invalidateAll then narrows it to 0x20, and
     * executeBindings resets it to 0.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): screenFilterApartment
        flag 1 (0x2L): screenFilterMain
        flag 2 (0x4L): screenFilterProvince
        flag 3 (0x8L): screenFilterBuilding
        flag 4 (0x10L): screenFilterProject
        flag 5 (0x20L): null
    flag mapping end*/
}
