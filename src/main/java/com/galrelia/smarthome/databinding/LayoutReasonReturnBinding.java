/*
 * Holds the views of a selectable reason row: a clickable container, a selection image and a
 * reason text, with no binding variables. An instance comes either from an inflate overload
 * building layout_reason_return or from bind on a view inflated from that layout. ViewDataBinding
 * returns the subclass that fills the three fields. Overloads without a component use
 * DataBindingUtil's default component.
 */
package com.galrelia.smarthome.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.galrelia.smarthome.R;

public abstract class LayoutReasonReturnBinding extends ViewDataBinding {
  /**
   * Image exposed for the caller to show or hide; the binding never changes it.
   */
  @NonNull
  public final ImageView ivSelected;

  /**
   * Container exposed separately from the root, so callers can attach handling to it.
   */
  @NonNull
  public final ConstraintLayout loClickable;

  /**
   * Text written only by callers; no variable feeds it.
   */
  @NonNull
  public final TextView tvReason;

  protected LayoutReasonReturnBinding(Object _bindingComponent, View _root, int _localFieldCount, ImageView ivSelected, ConstraintLayout loClickable, TextView tvReason) {
    super(_bindingComponent, _root, _localFieldCount);
    this.ivSelected = ivSelected;
    this.loClickable = loClickable;
    this.tvReason = tvReason;
  }

  @NonNull
  public static LayoutReasonReturnBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    // Forwards with the default component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static LayoutReasonReturnBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false, root only provides layout params.
    return ViewDataBinding.<LayoutReasonReturnBinding>inflateInternal(inflater, R.layout.layout_reason_return, root, attachToRoot, component);
  }

  @NonNull
  public static LayoutReasonReturnBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static LayoutReasonReturnBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // A null parent leaves the XML root's layout params unresolved.
    return ViewDataBinding.<LayoutReasonReturnBinding>inflateInternal(inflater, R.layout.layout_reason_return, null, false, component);
  }

  public static LayoutReasonReturnBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static LayoutReasonReturnBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view was inflated from layout_reason_return.
    return (LayoutReasonReturnBinding)bind(component, view, R.layout.layout_reason_return);
  }
}
