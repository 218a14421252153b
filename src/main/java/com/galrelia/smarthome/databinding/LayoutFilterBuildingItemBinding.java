/*
 * Typed access to the layout_filter_building_item layout, exposing ivSelected, loClickable and
 * tvName, the views of that layout that carry ids. The overloads without a component take
 * DataBindingUtil's default and defer to the deprecated ones, which pass this layout's id to
 * ViewDataBinding.inflateInternal or bind; a subclass supplies the three views through the
 * constructor.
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

public abstract class LayoutFilterBuildingItemBinding extends ViewDataBinding {
  @NonNull
  public final ImageView ivSelected;

  @NonNull
  public final ConstraintLayout loClickable;

  @NonNull
  public final TextView tvName;

  /**
   * The three views arrive in the order of these parameters, taken by the subclass from its
   * bindings array; _localFieldCount is how many observable fields that subclass watches.
   */
  protected LayoutFilterBuildingItemBinding(Object _bindingComponent, View _root, int _localFieldCount, ImageView ivSelected, ConstraintLayout loClickable, TextView tvName) {
    super(_bindingComponent, _root, _localFieldCount);
    this.ivSelected = ivSelected;
    this.loClickable = loClickable;
    this.tvName = tvName;
  }

  @NonNull
  public static LayoutFilterBuildingItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    // Defers to the four-argument overload with the default component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static LayoutFilterBuildingItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the inflated view is added to root; root, when not null, also
    // supplies its layout parameters.
    return ViewDataBinding.<LayoutFilterBuildingItemBinding>inflateInternal(inflater, R.layout.layout_filter_building_item, root, attachToRoot, component);
  }

  @NonNull
  public static LayoutFilterBuildingItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static LayoutFilterBuildingItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Inflates without a parent and without attaching, so the caller places the view.
    return ViewDataBinding.<LayoutFilterBuildingItemBinding>inflateInternal(inflater, R.layout.layout_filter_building_item, null, false, component);
  }

  public static LayoutFilterBuildingItemBinding bind(@NonNull View view) {
    // Wraps a view that is already inflated from this layout, using the default component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static LayoutFilterBuildingItemBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the binding made for this layout id being this class.
    return (LayoutFilterBuildingItemBinding)bind(component, view, R.layout.layout_filter_building_item);
  }
}
