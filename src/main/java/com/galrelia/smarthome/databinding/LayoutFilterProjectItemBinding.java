/*
 * Gives typed access to the project list item layout, with four child views held in final fields
 * and static helpers that inflate or bind and return this type. Each helper that takes no
 * component fetches DataBindingUtil's default component and forwards to its deprecated overload.
 * That overload calls ViewDataBinding.inflateInternal, or the inherited bind, with
 * R.layout.layout_filter_project_item. A subclass looks up the views and hands them in through the
 * protected constructor.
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

public abstract class LayoutFilterProjectItemBinding extends ViewDataBinding {
  @NonNull
  public final ImageView ivSelected;

  @NonNull
  public final ConstraintLayout loClickable;

  @NonNull
  public final TextView tvAddress;

  @NonNull
  public final TextView tvName;

  /**
   * Each field is assigned once here and never reassigned, so callers read the views directly
   * instead of calling findViewById.
   */
  protected LayoutFilterProjectItemBinding(Object _bindingComponent, View _root, int _localFieldCount, ImageView ivSelected, ConstraintLayout loClickable, TextView tvAddress, TextView tvName) {
    super(_bindingComponent, _root, _localFieldCount);
    this.ivSelected = ivSelected;
    this.loClickable = loClickable;
    this.tvAddress = tvAddress;
    this.tvName = tvName;
  }

  @NonNull
  public static LayoutFilterProjectItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static LayoutFilterProjectItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<LayoutFilterProjectItemBinding>inflateInternal(inflater, R.layout.layout_filter_project_item, root, attachToRoot, component);
  }

  @NonNull
  public static LayoutFilterProjectItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static LayoutFilterProjectItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    return ViewDataBinding.<LayoutFilterProjectItemBinding>inflateInternal(inflater, R.layout.layout_filter_project_item, null, false, component);
  }

  /**
   * Wraps a view already inflated from this layout. The inherited bind is keyed by the layout id,
   * and its result is cast to this type.
   */
  public static LayoutFilterProjectItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static LayoutFilterProjectItemBinding bind(@NonNull View view, @Nullable Object component) {
    return (LayoutFilterProjectItemBinding)bind(component, view, R.layout.layout_filter_project_item);
  }
}
