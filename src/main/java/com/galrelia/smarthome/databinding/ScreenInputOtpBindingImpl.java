/*
 * Fills the screen_input_otp binding from an inflated view tree and coordinates its three included
 * bindings. mapBindings returns a four-slot array, with the root at 0 and the includes at 1 to 3.
 * The private constructor passes these slots to the parent type in the parent's own parameter
 * order. mDirtyFlags is guarded by the instance lock and holds one bit per child plus a
 * full-refresh bit. invalidateAll, hasPendingBindings, setLifecycleOwner and executeBindings each
 * visit loHeader, loEnterOtp and loGreenBottomBtn in that order.
 */
package com.galrelia.smarthome.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galrelia.smarthome.R;

public class ScreenInputOtpBindingImpl extends ScreenInputOtpBinding {

  @Nullable
  private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final android.util.SparseIntArray sViewsWithIds;
  static {
    sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(4);
    // All three includes hang directly off the root at index 0 and land in slots 1, 2 and 3 in the
    // listed order.
    sIncludes.setIncludes(0, 
            new String[] {"layout_header_black", "enter_transfer_otp_code", "layout_bottom_button"},
            new int[] {1, 2, 3},
            new int[] {R.layout.layout_header_black, R.layout.enter_transfer_otp_code, R.layout.layout_bottom_button});
    // No views are located by id here, because every non-root slot is filled from the includes.
    sViewsWithIds = null;
  }
  @NonNull
  private final androidx.constraintlayout.widget.ConstraintLayout boundRoot;

  private long mDirtyFlags = -1L;

  public ScreenInputOtpBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
  }
  private ScreenInputOtpBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The count 3 reserves one observed slot per included binding. Slot 2 is passed first because
    // the parent constructor lists its parameters in a different order from the slots.
    super(bindingComponent, root, 3
        , (com.galrelia.smarthome.databinding.EnterTransferOtpCodeBinding) bindings[2]
        , (com.galrelia.smarthome.databinding.LayoutBottomButtonBinding) bindings[3]
        , (com.galrelia.smarthome.databinding.LayoutHeaderBlackBinding) bindings[1]
        );
    setContainedBinding(this.loEnterOtp);
    setContainedBinding(this.loGreenBottomBtn);
    setContainedBinding(this.loHeader);
    this.boundRoot = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
    this.boundRoot.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x8 sits above the three child bits 0x1, 0x2 and 0x4, so a full refresh stays
        // distinguishable from a single child's change.
        mDirtyFlags = 0x8L;
    }
    loHeader.invalidateAll();
    loEnterOtp.invalidateAll();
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
    // Any one child with pending work makes the whole binding pending, even when this binding's
    // own flags are 0.
    if (loEnterOtp.hasPendingBindings()) {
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
    loEnterOtp.setLifecycleOwner(lifecycleOwner);
    loGreenBottomBtn.setLifecycleOwner(lifecycleOwner);
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Local field ids do not follow slot order: 0 is loEnterOtp, 1 is loHeader and 2 is
    // loGreenBottomBtn, and each id sets bit 1 << id.
    switch (localFieldId) {
      case 0 :
        return onChangeLoEnterOtp((com.galrelia.smarthome.databinding.EnterTransferOtpCodeBinding) object, fieldId);
      case 1 :
        return onChangeLoHeader((com.galrelia.smarthome.databinding.LayoutHeaderBlackBinding) object, fieldId);
      case 2 :
        return onChangeLoGreenBottomBtn((com.galrelia.smarthome.databinding.LayoutBottomButtonBinding) object, fieldId);
    }
    return false;
  }
  private boolean onChangeLoEnterOtp(com.galrelia.smarthome.databinding.EnterTransferOtpCodeBinding LoEnterOtp, int fieldId) {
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
  private boolean onChangeLoGreenBottomBtn(com.galrelia.smarthome.databinding.LayoutBottomButtonBinding LoGreenBottomBtn, int fieldId) {
    if (fieldId == 0) {
      synchronized(this) {
          mDirtyFlags |= 0x4L;
      }
      return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      // The flags are cleared before any child runs, so a change reported mid-pass is kept for the
      // next pass.
      mDirtyFlags = 0;
    }
    executeBindingsOn(loHeader);
    executeBindingsOn(loEnterOtp);
    executeBindingsOn(loGreenBottomBtn);
  }

  // The layout declares no variables.
  @Override
  public boolean setVariable(int variableId, Object variable) {
    return true;
  }
}
