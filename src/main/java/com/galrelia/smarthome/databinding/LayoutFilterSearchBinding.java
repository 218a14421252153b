/*
 * Gives typed access to the search bar layout: a text EditText, a clear ImageView and a cancel
 * TextView in final fields, plus static inflate and bind helpers. The overloads without a
 * component use DataBindingUtil's default component and forward to deprecated ones. Those call
 * ViewDataBinding.inflateInternal, or the inherited bind, with R.layout.layout_filter_search.
 */
package com.galrelia.smarthome.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.galrelia.smarthome.R;

public abstract class LayoutFilterSearchBinding extends ViewDataBinding {
  @NonNull
  public final EditText etEnterText;

  @NonNull
  public final ImageView ivClearText;

  @NonNull
  public final TextView tvCancel;

  /**
   * A subclass passes the three views in. The fields are final and set only here.
   */
  protected LayoutFilterSearchBinding(Object _bindingComponent, View _root, int _localFieldCount, EditText etEnterText, ImageView ivClearText, TextView tvCancel) {
    super(_bindingComponent, _root, _localFieldCount);
    this.etEnterText = etEnterText;
    this.ivClearText = ivClearText;
    this.tvCancel = tvCancel;
  }

  @NonNull
  public static LayoutFilterSearchBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static LayoutFilterSearchBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<LayoutFilterSearchBinding>inflateInternal(inflater, R.layout.layout_filter_search, root, attachToRoot, component);
  }

  @NonNull
  public static LayoutFilterSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static LayoutFilterSearchBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    return ViewDataBinding.<LayoutFilterSearchBinding>inflateInternal(inflater, R.layout.layout_filter_search, null, false, component);
  }

  /**
   * Wraps a view already inflated from this layout, keyed by R.layout.layout_filter_search, and
   * casts the result to this type.
   */
  public static LayoutFilterSearchBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static LayoutFilterSearchBinding bind(@NonNull View view, @Nullable Object component) {
    return (LayoutFilterSearchBinding)bind(component, view, R.layout.layout_filter_search);
  }
}
