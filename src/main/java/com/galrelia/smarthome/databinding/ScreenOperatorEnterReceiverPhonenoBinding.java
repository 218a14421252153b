/*
 * Gives typed access to the views of screen_operator_enter_receiver_phoneno: an EditText, a
 * container and a text view, plus three included layouts (a black header, a four-textview group
 * and a bottom button) exposed as their own bindings. A static inflate method or bind creates an
 * instance through ViewDataBinding with this layout id, and the concrete subclass's constructor
 * fills every final field once. Screen code then reads the fields directly and reaches the
 * included views through the nested bindings.
 */
package com.galrelia.smarthome.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.galrelia.smarthome.R;

public abstract class ScreenOperatorEnterReceiverPhonenoBinding extends ViewDataBinding {
  @NonNull
  public final EditText etEmail;

  /**
   * Binding of the included layout_group4_textview layout; its inner views are reached through
   * this object, not as direct fields here.
   */
  @NonNull
  public final LayoutGroup4TextviewBinding loApartment;

  /**
   * Binding of the included bottom-button layout, used the same way as loApartment.
   */
  @NonNull
  public final LayoutBottomButtonBinding loGreenBottomBtn;

  @NonNull
  public final LayoutHeaderBlackBinding loHeader;

  @NonNull
  public final ConstraintLayout loReceiverPhoneNo;

  @NonNull
  public final TextView tvUserPhoneNo;

  protected ScreenOperatorEnterReceiverPhonenoBinding(Object _bindingComponent, View _root,
      int _localFieldCount, EditText etEmail, LayoutGroup4TextviewBinding loApartment,
      LayoutBottomButtonBinding loGreenBottomBtn, LayoutHeaderBlackBinding loHeader,
      ConstraintLayout loReceiverPhoneNo, TextView tvUserPhoneNo) {
    // The local field count is forwarded unchanged; the concrete subclass passes one per included
    // binding it watches.
    super(_bindingComponent, _root, _localFieldCount);
    this.etEmail = etEmail;
    this.loApartment = loApartment;
    this.loGreenBottomBtn = loGreenBottomBtn;
    this.loHeader = loHeader;
    this.loReceiverPhoneNo = loReceiverPhoneNo;
    this.tvUserPhoneNo = tvUserPhoneNo;
  }

  @NonNull
  public static ScreenOperatorEnterReceiverPhonenoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the app-wide default component set through DataBindingUtil, if any.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ScreenOperatorEnterReceiverPhonenoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The given root, when present, supplies layout params to the inflated tree and, if
    // attachToRoot is true, receives it as a child.
    return ViewDataBinding.<ScreenOperatorEnterReceiverPhonenoBinding>inflateInternal(inflater, R.layout.screen_operator_enter_receiver_phoneno, root, attachToRoot, component);
  }

  @NonNull
  public static ScreenOperatorEnterReceiverPhonenoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ScreenOperatorEnterReceiverPhonenoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with attachToRoot false returns a detached tree, for callers that add the root
    // view themselves.
    return ViewDataBinding.<ScreenOperatorEnterReceiverPhonenoBinding>inflateInternal(inflater, R.layout.screen_operator_enter_receiver_phoneno, null, false, component);
  }

  public static ScreenOperatorEnterReceiverPhonenoBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ScreenOperatorEnterReceiverPhonenoBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Expects a view inflated from screen_operator_enter_receiver_phoneno; the general binding
    // returned by ViewDataBinding.bind is cast to this type.
    return (ScreenOperatorEnterReceiverPhonenoBinding)bind(component, view, R.layout.screen_operator_enter_receiver_phoneno);
  }
}
