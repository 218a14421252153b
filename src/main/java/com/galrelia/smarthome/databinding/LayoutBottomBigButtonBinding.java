/*
 * Typed access to the layout_bottom_big_button layout: every inflate and bind overload ends in
 * ViewDataBinding.inflateInternal or bind with that layout's id, and a subclass hands the inflated
 * button in through the constructor.
 */
package com.galrelia.smarthome.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.appcompat.widget.AppCompatButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.galrelia.smarthome.R;

public abstract class LayoutBottomBigButtonBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatButton button;

  /**
   * _localFieldCount is the number of observable fields the subclass watches;
   * LayoutBottomBigButtonBindingImpl passes 0.
   */
  protected LayoutBottomBigButtonBinding(Object _bindingComponent, View _root, int _localFieldCount, AppCompatButton button) {
    super(_bindingComponent, _root, _localFieldCount);
    this.button = button;
  }

  @NonNull
  public static LayoutBottomBigButtonBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses DataBindingUtil's default component and defers to the four-argument overload, which
    // does the work.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static LayoutBottomBigButtonBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the inflated view is added to root; root, when not null, also
    // supplies the layout parameters.
    return ViewDataBinding.<LayoutBottomBigButtonBinding>inflateInternal(inflater, R.layout.layout_bottom_big_button, root, attachToRoot, component);
  }

  @NonNull
  public static LayoutBottomBigButtonBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the view comes back detached.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static LayoutBottomBigButtonBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    return ViewDataBinding.<LayoutBottomBigButtonBinding>inflateInternal(inflater, R.layout.layout_bottom_big_button, null, false, component);
  }

  public static LayoutBottomBigButtonBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static LayoutBottomBigButtonBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes that binding this layout id yields this class.
    return (LayoutBottomBigButtonBinding)bind(component, view, R.layout.layout_bottom_big_button);
  }
}
