/*
 * Fills the screen_filter_project binding from an inflated view tree and keeps it in step with its
 * included search binding. mapBindings sorts the tree into a four-slot array, and the private
 * constructor hands those slots to the parent type. mDirtyFlags is guarded by the instance lock:
 * invalidateAll and change reports set it, hasPendingBindings reads it and executeBindings clears
 * it.
 */
package com.galrelia.smarthome.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galrelia.smarthome.R;

public class ScreenFilterProjectBindingImpl extends ScreenFilterProjectBinding {

  @Nullable
  private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final android.util.SparseIntArray sViewsWithIds;
  static {
    sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(4);
    // The include sits inside slot 1, the contentSwipe container, and its binding fills slot 2.
    // The root takes slot 0 and the list takes slot 3.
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
   * The value -1 sets every bit, so the instance counts as dirty from the start; the constructor's
   * invalidateAll then narrows it to 0x2.
   */
  private long mDirtyFlags = -1L;

  public ScreenFilterProjectBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
  }
  private ScreenFilterProjectBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 1
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
        , (com.galrelia.smarthome.databinding.LayoutFilterSearchBinding) bindings[2]
        , (androidx.recyclerview.widget.RecyclerView) bindings[3]
        );
    this.contentSwipe.setTag(null);
    setContainedBinding(this.loSearch);
    this.boundRoot = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
    this.boundRoot.setTag(null);
    setRootTag(root);
    // This call must follow the assignments above, because invalidateAll dereferences loSearch.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x2 is the full-refresh bit, while 0x1 is kept for change reports from loSearch.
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
      // The flags are cleared before the child runs, so a change flagged during that run stays set
      // for the next pass.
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
