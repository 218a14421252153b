/*
 * Turns an inflated screen_filter_province tree into a binding and keeps it in step with its
 * included search binding. mapBindings places the views into four slots, which the private
 * constructor passes on to the parent type. mDirtyFlags is guarded by the instance lock:
 * invalidateAll and change reports raise it, hasPendingBindings checks it and executeBindings
 * resets it.
 */
package com.galrelia.smarthome.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galrelia.smarthome.R;

public class ScreenFilterProvinceBindingImpl extends ScreenFilterProvinceBinding {

  @Nullable
  private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final android.util.SparseIntArray sViewsWithIds;
  static {
    sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(4);
    // Index 1 is the contentSwipe container that holds the include, and the include's binding goes
    // to slot 2. The root takes slot 0 and the list takes slot 3.
    sIncludes.setIncludes(1, 
            new String[] {"layout_filter_search"},
            new int[] {2},
            new int[] {R.layout.layout_filter_search});
    sViewsWithIds = new android.util.SparseIntArray();
    sViewsWithIds.put(R.id.rvItems, 3);
  }
  @NonNull
  private final androidx.constraintlayout.widget.ConstraintLayout boundRoot;

  /**
   * All bits are set at first, so the binding reads as dirty until the constructor's invalidateAll
   * replaces the value with 0x2.
   */
  private long mDirtyFlags = -1L;

  public ScreenFilterProvinceBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
  }
  private ScreenFilterProvinceBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 1
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
        , (com.galrelia.smarthome.databinding.LayoutFilterSearchBinding) bindings[2]
        , (androidx.recyclerview.widget.RecyclerView) bindings[3]
        );
    this.contentSwipe.setTag(null);
    // Makes this binding the container of loSearch, so the child is handled as part of this
    // screen's binding.
    setContainedBinding(this.loSearch);
    this.boundRoot = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
    this.boundRoot.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x2 marks a full refresh, while 0x1 is reserved for loSearch change reports.
        mDirtyFlags = 0x2L;
    }
    loSearch.invalidateAll();
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    if (loSearch.hasPendingBindings()) {
        return true;
    }
    return false;
  }

  @Override
  public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
    super.setLifecycleOwner(lifecycleOwner);
    loSearch.setLifecycleOwner(lifecycleOwner);
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        return onChangeLoSearch((com.galrelia.smarthome.databinding.LayoutFilterSearchBinding) object, fieldId);
    }
    return false;
  }
  private boolean onChangeLoSearch(com.galrelia.smarthome.databinding.LayoutFilterSearchBinding LoSearch, int fieldId) {
    // Any fieldId other than 0 is reported as not handled and leaves the flags unchanged.
    if (fieldId == 0) {
      synchronized(this) {
          mDirtyFlags |= 0x1L;
      }
      return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      // Resetting before the child rebinds means a change reported during that rebind is kept for
      // the next pass.
      mDirtyFlags = 0;
    }
    executeBindingsOn(loSearch);
  }

  // The layout declares no variables.
  @Override
  public boolean setVariable(int variableId, Object variable) {
    return true;
  }
}
