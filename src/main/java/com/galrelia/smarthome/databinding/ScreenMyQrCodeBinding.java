/*
 * Exposes the ImageView and the included header binding of the screen_my_qr_code layout, together
 * with static factories. Every inflate overload reaches ViewDataBinding.inflateInternal and every
 * bind overload reaches ViewDataBinding.bind, both with R.layout.screen_my_qr_code. These calls
 * use DataBindingUtil's default component unless one is passed.
 */
package com.galrelia.smarthome.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.galrelia.smarthome.R;

public abstract class ScreenMyQrCodeBinding extends ViewDataBinding {
  /**
   * This is a plain view, set once from the layout and not among the observed slots.
   */
  @NonNull
  public final ImageView ivMyQrCode;

  /**
   * This is the binding of the included header layout; the header's views are reached through it.
   */
  @NonNull
  public final LayoutHeaderBlackBinding loHeader;

  /**
   * Only subtypes call this constructor, after finding both views, and the base class reserves
   * _localFieldCount observed slots.
   */
  protected ScreenMyQrCodeBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView ivMyQrCode, LayoutHeaderBlackBinding loHeader) {
    super(_bindingComponent, _root, _localFieldCount);
    this.ivMyQrCode = ivMyQrCode;
    this.loHeader = loHeader;
  }

  @NonNull
  public static ScreenMyQrCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #inflate(LayoutInflater, ViewGroup, boolean)}
   */
  @NonNull
  @Deprecated
  public static ScreenMyQrCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ScreenMyQrCodeBinding>inflateInternal(inflater, R.layout.screen_my_qr_code, root, attachToRoot, component);
  }

  @NonNull
  public static ScreenMyQrCodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #inflate(LayoutInflater)}
   */
  @NonNull
  @Deprecated
  public static ScreenMyQrCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates without a parent, so the returned root is not yet in any container.
    return ViewDataBinding.<ScreenMyQrCodeBinding>inflateInternal(inflater, R.layout.screen_my_qr_code, null, false, component);
  }

  public static ScreenMyQrCodeBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #bind(View)}
   */
  @Deprecated
  public static ScreenMyQrCodeBinding bind(@NonNull View view, @Nullable Object component) {
    // Resolution goes through the layout id, so the view must be the root of a screen_my_qr_code
    // tree for the cast to hold.
    return (ScreenMyQrCodeBinding)bind(component, view, R.layout.screen_my_qr_code);
  }
}
