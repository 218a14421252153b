/*
 * Declares the view holder for a header layout with a cancel button and a title text, plus the
 * headerTitle variable that feeds the title. Callers get an instance either from an inflate
 * overload, which builds layout_header_black_x, or from bind on a view already inflated from that
 * layout. Both paths end in ViewDataBinding, and the subclass that is returned fills in the view
 * fields and implements the setter. Overloads without a component argument pass DataBindingUtil's
 * default component.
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

public abstract class LayoutHeaderBlackXBinding extends ViewDataBinding {
  /**
   * Image button found in the inflated layout; the binding only exposes it and sets no listener on
   * it.
   */
  @NonNull
  public final ImageButton btnCancel;

  @NonNull
  public final TextView tvScreenName;

  /**
   * Last title handed to setHeaderTitle. The subclass copies it into tvScreenName during a rebind,
   * so assigning the field directly marks nothing dirty and schedules no rebind.
   */
  @Bindable
  protected String mHeaderTitle;

  protected LayoutHeaderBlackXBinding(Object _bindingComponent, View _root, int _localFieldCount, ImageButton btnCancel, TextView tvScreenName) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnCancel = btnCancel;
    this.tvScreenName = tvScreenName;
  }

  /**
   * The implementation stores the value, marks it dirty and schedules a rebind.
   */
  public abstract void setHeaderTitle(@Nullable String headerTitle);

  @Nullable
  public String getHeaderTitle() {
    return mHeaderTitle;
  }

  @NonNull
  public static LayoutHeaderBlackXBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    // Forwards to the four-argument overload with the process-wide default component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static LayoutHeaderBlackXBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // root only supplies layout params unless attachToRoot is true, in which case the inflated
    // view is also added to it.
    return ViewDataBinding.<LayoutHeaderBlackXBinding>inflateInternal(inflater, R.layout.layout_header_black_x, root, attachToRoot, component);
  }

  @NonNull
  public static LayoutHeaderBlackXBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static LayoutHeaderBlackXBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    // A null parent means the XML root's layout params are not resolved against any container.
    return ViewDataBinding.<LayoutHeaderBlackXBinding>inflateInternal(inflater, R.layout.layout_header_black_x, null, false, component);
  }

  public static LayoutHeaderBlackXBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static LayoutHeaderBlackXBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the view having been inflated from layout_header_black_x.
    return (LayoutHeaderBlackXBinding)bind(component, view, R.layout.layout_header_black_x);
  }
}
