/*
 * Exposes a layout whose single bound child is the etReason text field; it declares no binding
 * variables. An instance comes either from an inflate overload building layout_other_reason or
 * from bind on a view inflated from that layout. ViewDataBinding returns the subclass that sets
 * the field. Overloads without a component use DataBindingUtil's default component.
 */
package com.galrelia.smarthome.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.galrelia.smarthome.R;

public abstract class LayoutOtherReasonBinding extends ViewDataBinding {
  /**
   * Nothing binds into this field; callers work with its text through the EditText itself.
   */
  @NonNull
  public final EditText etReason;

  protected LayoutOtherReasonBinding(Object _bindingComponent, View _root, int _localFieldCount, EditText etReason) {
    super(_bindingComponent, _root, _localFieldCount);
    this.etReason = etReason;
  }

  @NonNull
  public static LayoutOtherReasonBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with the default component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static LayoutOtherReasonBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // root supplies layout params, and attachToRoot decides whether the view is also added to it.
    return ViewDataBinding.<LayoutOtherReasonBinding>inflateInternal(inflater, R.layout.layout_other_reason, root, attachToRoot, component);
  }

  @NonNull
  public static LayoutOtherReasonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static LayoutOtherReasonBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // The null parent means the XML root's layout params are not resolved against a container.
    return ViewDataBinding.<LayoutOtherReasonBinding>inflateInternal(inflater, R.layout.layout_other_reason, null, false, component);
  }

  public static LayoutOtherReasonBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static LayoutOtherReasonBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the view having come from layout_other_reason.
    return (LayoutOtherReasonBinding)bind(component, view, R.layout.layout_other_reason);
  }
}
