/*
 * Declares the binding type for the QR-scanning transfer screen: four final references, each set
 * once by a subclass constructor, and static factories that inflate
 * R.layout.screen_transfer_scan_qr_code or wrap a view already inflated from it. Each factory ends
 * in the base class's inflateInternal or bind with that layout id, and the shorter overloads
 * supply DataBindingUtil's default component. loHeader is itself the binding of an included header
 * layout, not a view, so the header's views are reached through it.
 */
package com.galrelia.smarthome.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.galrelia.smarthome.R;

public abstract class ScreenTransferScanQrCodeBinding extends ViewDataBinding {
  @NonNull
  public final ImageView ivFlash;

  @NonNull
  public final ImageView ivSwitchCamera;

  @NonNull
  public final LayoutHeaderBlackBinding loHeader;

  @NonNull
  public final ZXingScannerView qrScanner;

  protected ScreenTransferScanQrCodeBinding(Object _bindingComponent, View _root, int _localFieldCount, ImageView ivFlash, ImageView ivSwitchCamera, LayoutHeaderBlackBinding loHeader, ZXingScannerView qrScanner) {
    super(_bindingComponent, _root, _localFieldCount);
    this.ivFlash = ivFlash;
    this.ivSwitchCamera = ivSwitchCamera;
    this.loHeader = loHeader;
    this.qrScanner = qrScanner;
  }

  @NonNull
  public static ScreenTransferScanQrCodeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with the default component; use this overload, since the one that takes a
    // component is deprecated.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ScreenTransferScanQrCodeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ScreenTransferScanQrCodeBinding>inflateInternal(inflater, R.layout.screen_transfer_scan_qr_code, root, attachToRoot, component);
  }

  @NonNull
  public static ScreenTransferScanQrCodeBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and attachToRoot false, so the inflated root stays detached and gets no
    // layout params from a parent.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ScreenTransferScanQrCodeBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    return ViewDataBinding.<ScreenTransferScanQrCodeBinding>inflateInternal(inflater, R.layout.screen_transfer_scan_qr_code, null, false, component);
  }

  /**
   * Wraps a view already inflated from this layout instead of inflating a new one.
   */
  public static ScreenTransferScanQrCodeBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ScreenTransferScanQrCodeBinding bind(@NonNull View view, @Nullable Object component) {
    return (ScreenTransferScanQrCodeBinding)bind(component, view, R.layout.screen_transfer_scan_qr_code);
  }
}
