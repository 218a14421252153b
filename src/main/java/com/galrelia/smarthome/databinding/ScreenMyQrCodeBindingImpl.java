/*
 * Fills the screen_my_qr_code binding from an inflated view tree and keeps it in step with its
 * included header binding. mapBindings returns a three-slot array, with the root at 0, the header
 * binding at 1 and the image view at 2, which the private constructor hands to the parent type.
 * mDirtyFlags is guarded by the instance lock and uses 0x1 for header change reports and 0x2 for a
 * full refresh.
 */
package com.galrelia.smarthome.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galrelia.smarthome.R;

public class ScreenMyQrCodeBindingImpl extends ScreenMyQrCodeBinding {

  @Nullable
  private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final android.util.SparseIntArray sViewsWithIds;
  static {
    sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(3);
    sIncludes.setIncludes(0, 
            new String[] {"layout_header_black"},
            new int[] {1},
            new int[] {R.layout.layout_header_black});
    sViewsWithIds = new android.util.SparseIntArray();
    // The image view is found by its id rather than through an include.
    sViewsWithIds.put(R.id.ivMyQrCode, 2);
  }
  @NonNull
  private final androidx.constraintlayout.widget.ConstraintLayout boundRoot;

  /**
   * The field starts with every bit set, and the constructor's invalidateAll replaces it with 0x2.
   */
  private long mDirtyFlags = -1L;

  public ScreenMyQrCodeBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
  }
  private ScreenMyQrCodeBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 1
        , (android.widget.ImageView) bindings[2]
        , (com.galrelia.smarthome.databinding.LayoutHeaderBlackBinding) bindings[1]
        );
    // Marks this binding as the container of loHeader, so the header is treated as part of this
    // screen's binding.
    setContainedBinding(this.loHeader);
    this.boundRoot = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
    this.boundRoot.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 0x2L;
    }
    loHeader.invalidateAll();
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
    return false;
  }

  @Override
  public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
    super.setLifecycleOwner(lifecycleOwner);
    loHeader.setLifecycleOwner(lifecycleOwner);
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        return onChangeLoHeader((com.galrelia.smarthome.databinding.LayoutHeaderBlackBinding) object, fieldId);
    }
    return false;
  }
  private boolean onChangeLoHeader(com.galrelia.smarthome.databinding.LayoutHeaderBlackBinding LoHeader, int fieldId) {
    // Only fieldId 0 counts as a change; any other id returns false and leaves the flags alone.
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
      mDirtyFlags = 0;
    }
    // Brings the header up to date after this binding's own flags are cleared.
    executeBindingsOn(loHeader);
  }

  // The layout declares no variables.
  @Override
  public boolean setVariable(int variableId, Object variable) {
    return true;
  }
}
