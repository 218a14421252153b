/*
 * Declares the view holder for a white header layout with a back button and a title text, plus a
 * headerTitle variable for the title. An instance comes either from an inflate overload building
 * layout_header_white or from bind on a view inflated from that layout. ViewDataBinding creates
 * the subclass that fills the view fields and implements the setter. Overloads without a component
 * use DataBindingUtil's default component.
 */
package com.galrelia.smarthome.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.galrelia.smarthome.R;

public abstract class LayoutHeaderWhiteBinding extends ViewDataBinding {
  /**
   * Image button exposed as found in the layout; no click handling is attached here.
   */
  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final TextView tvScreenName;

  /**
   * Holds the title last passed to setHeaderTitle. Writing it directly neither marks the binding
   * dirty nor updates tvScreenName.
   */
  @Bindable
  protected String mHeaderTitle;

  protected LayoutHeaderWhiteBinding(Object _bindingComponent, View _root, int _localFieldCount, ImageButton btnBack, TextView tvScreenName) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnBack = btnBack;
    this.tvScreenName = tvScreenName;
  }

  /**
   * The subclass stores the value, sets its dirty bit and requests a rebind.
   */
  public abstract void setHeaderTitle(@Nullable String headerTitle);

  @Nullable
  public String getHeaderTitle() {
    return mHeaderTitle;
  }

  @NonNull
  public static LayoutHeaderWhiteBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default component and delegates to the explicit-component overload.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static LayoutHeaderWhiteBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false, root only contributes layout params; the inflated view is not added
    // to it.
    return ViewDataBinding.<LayoutHeaderWhiteBinding>inflateInternal(inflater, R.layout.layout_header_white, root, attachToRoot, component);
  }

  @NonNull
  public static LayoutHeaderWhiteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static LayoutHeaderWhiteBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // Inflates with no parent, so no container resolves the XML root's layout params.
    return ViewDataBinding.<LayoutHeaderWhiteBinding>inflateInternal(inflater, R.layout.layout_header_white, null, false, component);
  }

  public static LayoutHeaderWhiteBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static LayoutHeaderWhiteBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view came from layout_header_white.
    return (LayoutHeaderWhiteBinding)bind(component, view, R.layout.layout_header_white);
  }
}
