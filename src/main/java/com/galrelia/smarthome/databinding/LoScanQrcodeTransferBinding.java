/*
 * Exposes the views of the lo_scan_qrcode_transfer layout as typed final fields, an image view and
 * a clickable constraint layout, and offers static factories that either inflate that layout or
 * attach to an existing view. Every factory ends in ViewDataBinding.inflateInternal or bind with
 * the layout id, so the data binding runtime picks the concrete subclass that is returned. The
 * overloads without a component pass DataBindingUtil.getDefaultComponent().
 */
package com.galrelia.smarthome.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.galrelia.smarthome.R;

public abstract class LoScanQrcodeTransferBinding extends ViewDataBinding {
  /**
   * Set once in the constructor; the subclass fills it from index 1 of its bindings array.
   */
  @NonNull
  public final ImageView ivScanQrCode;

  /**
   * In the subclass this is the layout's root view, index 0 of the bindings array.
   */
  @NonNull
  public final ConstraintLayout loClickableScanQr;

  /**
   * Stores the two views after the base constructor; _localFieldCount is the number of observed
   * fields, and the subclass passes 0.
   */
  protected LoScanQrcodeTransferBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView ivScanQrCode, ConstraintLayout loClickableScanQr) {
    super(_bindingComponent, _root, _localFieldCount);
    this.ivScanQrCode = ivScanQrCode;
    this.loClickableScanQr = loClickableScanQr;
  }

  @NonNull
  public static LoScanQrcodeTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot true the inflated view is added to root; with false, root only supplies
    // layout parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static LoScanQrcodeTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<LoScanQrcodeTransferBinding>inflateInternal(inflater, R.layout.lo_scan_qrcode_transfer, root, attachToRoot, component);
  }

  @NonNull
  public static LoScanQrcodeTransferBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static LoScanQrcodeTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with a null parent and attachToRoot false, so the returned root gets no layout
    // parameters from a parent.
    return ViewDataBinding.<LoScanQrcodeTransferBinding>inflateInternal(inflater, R.layout.lo_scan_qrcode_transfer, null, false, component);
  }

  @NonNull
  public static LoScanQrcodeTransferBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static LoScanQrcodeTransferBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view is the root of lo_scan_qrcode_transfer.
    return (LoScanQrcodeTransferBinding)bind(component, view, R.layout.lo_scan_qrcode_transfer);
  }
}
