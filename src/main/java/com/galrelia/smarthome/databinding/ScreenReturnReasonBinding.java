/*
 * Gives typed access to screen_return_reason: one ConstraintLayout plus six included layouts
 * exposed as bindings, namely a bottom button, an other-reason layout and four instances of the
 * same reason-return layout. The four LayoutReasonReturnBinding fields share a type, so each is
 * told apart only by the field that holds it. Static inflate methods and bind both pass this
 * layout id to ViewDataBinding, which creates the concrete subclass whose constructor sets each
 * final field once.
 */
package com.galrelia.smarthome.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.galrelia.smarthome.R;

public abstract class ScreenReturnReasonBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout contentSwipe;

  @NonNull
  public final LayoutBottomButtonBinding loGreenBottomBtn;

  @NonNull
  public final LayoutOtherReasonBinding loOtherReason;

  /**
   * First of four fields typed LayoutReasonReturnBinding; each holds a separate include of the
   * same layout, with its own views.
   */
  @NonNull
  public final LayoutReasonReturnBinding loReasonErrorAparment;

  @NonNull
  public final LayoutReasonReturnBinding loReasonErrorDevice;

  @NonNull
  public final LayoutReasonReturnBinding loReasonNewChange;

  @NonNull
  public final LayoutReasonReturnBinding loReasonWrongApartment;

  /**
   * The four reason bindings share a type, so swapping two of them here still compiles, and the
   * caller's argument order alone decides which include each field holds.
   */
  protected ScreenReturnReasonBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout contentSwipe, LayoutBottomButtonBinding loGreenBottomBtn,
      LayoutOtherReasonBinding loOtherReason, LayoutReasonReturnBinding loReasonErrorAparment,
      LayoutReasonReturnBinding loReasonErrorDevice,
      LayoutReasonReturnBinding loReasonNewChange,
      LayoutReasonReturnBinding loReasonWrongApartment) {
    // The local field count is forwarded unchanged to ViewDataBinding.
    super(_bindingComponent, _root, _localFieldCount);
    this.contentSwipe = contentSwipe;
    this.loGreenBottomBtn = loGreenBottomBtn;
    this.loOtherReason = loOtherReason;
    this.loReasonErrorAparment = loReasonErrorAparment;
    this.loReasonErrorDevice = loReasonErrorDevice;
    this.loReasonNewChange = loReasonNewChange;
    this.loReasonWrongApartment = loReasonWrongApartment;
  }

  @NonNull
  public static ScreenReturnReasonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the app-wide default component set through DataBindingUtil, if any.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ScreenReturnReasonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The given root, when present, supplies layout params and, if attachToRoot is true, receives
    // the inflated tree as a child.
    return ViewDataBinding.<ScreenReturnReasonBinding>inflateInternal(inflater, R.layout.screen_return_reason, root, attachToRoot, component);
  }

  @NonNull
  public static ScreenReturnReasonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ScreenReturnReasonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with attachToRoot false returns a detached tree for the caller to place.
    return ViewDataBinding.<ScreenReturnReasonBinding>inflateInternal(inflater, R.layout.screen_return_reason, null, false, component);
  }

  public static ScreenReturnReasonBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ScreenReturnReasonBinding bind(@NonNull View view, @Nullable Object component) {
    // Expects a view inflated from screen_return_reason; the general binding returned by
    // ViewDataBinding.bind is cast to this type.
    return (ScreenReturnReasonBinding)bind(component, view, R.layout.screen_return_reason);
  }
}
