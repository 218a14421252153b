/*
 * Typed access to the layout_filter_apartment_item layout, exposing loClickable (a
 * ConstraintLayout) and tvName; the plain inflate and bind overloads add DataBindingUtil's default
 * component and defer to the deprecated ones, which call inflateInternal or bind with this
 * layout's id.
 */
package com.galrelia.smarthome.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.galrelia.smarthome.R;

public abstract class LayoutFilterApartmentItemBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout loClickable;

  @NonNull
  public final TextView tvName;

  /**
   * The subclass passes the views in the same order as these parameters, taken from its bindings
   * array.
   */
  protected LayoutFilterApartmentItemBinding(Object _bindingComponent, View _root, int _localFieldCount, ConstraintLayout loClickable, TextView tvName) {
    super(_bindingComponent, _root, _localFieldCount);
    this.loClickable = loClickable;
    this.tvName = tvName;
  }

  @NonNull
  public static LayoutFilterApartmentItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default component and defers to the four-argument overload.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static LayoutFilterApartmentItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the new view is added to root; root, when not null, also supplies
    // layout parameters.
    return ViewDataBinding.<LayoutFilterApartmentItemBinding>inflateInternal(inflater, R.layout.layout_filter_apartment_item, root, attachToRoot, component);
  }

  @NonNull
  public static LayoutFilterApartmentItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static LayoutFilterApartmentItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // No parent: the view is returned detached, without a parent's layout parameters.
    return ViewDataBinding.<LayoutFilterApartmentItemBinding>inflateInternal(inflater, R.layout.layout_filter_apartment_item, null, false, component);
  }

  public static LayoutFilterApartmentItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static LayoutFilterApartmentItemBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes that binding this layout id yields this class.
    return (LayoutFilterApartmentItemBinding)bind(component, view, R.layout.layout_filter_apartment_item);
  }
}
