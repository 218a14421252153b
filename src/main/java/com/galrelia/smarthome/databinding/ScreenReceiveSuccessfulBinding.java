/*
 * Gives typed access to screen_receive_successful: one text view plus included black-header and
 * bottom-button layouts exposed as their own bindings. Instances come from a static inflate method
 * or from bind on an already inflated view. Either path passes this layout id to ViewDataBinding,
 * which creates the concrete subclass whose constructor fills the three final fields once.
 */
package com.galrelia.smarthome.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.galrelia.smarthome.R;

public abstract class ScreenReceiveSuccessfulBinding extends ViewDataBinding {
  /**
   * Binding of the included bottom-button layout; its views are reached through this object's own
   * fields.
   */
  @NonNull
  public final LayoutBottomButtonBinding loGreenBottomBtn;

  @NonNull
  public final LayoutHeaderBlackBinding loHeader;

  @NonNull
  public final TextView tvReceiveHouseDetail;

  protected ScreenReceiveSuccessfulBinding(Object _bindingComponent, View _root,
      int _localFieldCount, LayoutBottomButtonBinding loGreenBottomBtn,
      LayoutHeaderBlackBinding loHeader, TextView tvReceiveHouseDetail) {
    // The local field count is forwarded unchanged to ViewDataBinding.
    super(_bindingComponent, _root, _localFieldCount);
    this.loGreenBottomBtn = loGreenBottomBtn;
    this.loHeader = loHeader;
    this.tvReceiveHouseDetail = tvReceiveHouseDetail;
  }

  @NonNull
  public static ScreenReceiveSuccessfulBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the app-wide default component set through DataBindingUtil, if any.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ScreenReceiveSuccessfulBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ScreenReceiveSuccessfulBinding>inflateInternal(inflater, R.layout.screen_receive_successful, root, attachToRoot, component);
  }

  @NonNull
  public static ScreenReceiveSuccessfulBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ScreenReceiveSuccessfulBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with attachToRoot false returns a detached tree that the caller must add to a
    // parent itself.
    return ViewDataBinding.<ScreenReceiveSuccessfulBinding>inflateInternal(inflater, R.layout.screen_receive_successful, null, false, component);
  }

  public static ScreenReceiveSuccessfulBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ScreenReceiveSuccessfulBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Expects a view inflated from screen_receive_successful; the general binding is cast to this
    // type.
    return (ScreenReceiveSuccessfulBinding)bind(component, view, R.layout.screen_receive_successful);
  }
}
