/*
 * Exposes the views of screen_enter_receiver_qr_mail as typed fields: an email EditText, a text
 * view, a constraint layout named loReceiverPhoneNo, and four bindings of included layouts, one of
 * them LoScanQrcodeTransferBinding. The static inflate and bind overloads all end in
 * ViewDataBinding.inflateInternal or bind with that layout id. The overloads without a component
 * pass DataBindingUtil.getDefaultComponent(). All fields are final and assigned once in the
 * constructor, so one binding object always refers to a single inflated view tree.
 */
package com.galrelia.smarthome.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.galrelia.smarthome.R;

public abstract class ScreenEnterReceiverQrMailBinding extends ViewDataBinding {
  @NonNull
  public final EditText etEmail;

  @NonNull
  public final LayoutGroup4TextviewBinding loApartment;

  @NonNull
  public final LayoutBottomButtonBinding loGreenBottomBtn;

  /**
   * Uses LayoutHeaderBlackBinding, not the LayoutHeaderBlackXBinding used by
   * screen_accept_transfer.
   */
  @NonNull
  public final LayoutHeaderBlackBinding loHeader;

  @NonNull
  public final ConstraintLayout loReceiverPhoneNo;

  /**
   * An included binding whose own fields are the image view ivScanQrCode and the clickable root
   * loClickableScanQr.
   */
  @NonNull
  public final LoScanQrcodeTransferBinding loScanQr;

  @NonNull
  public final TextView tvReceiverEmail;

  /**
   * Each include is stored as its binding object, so its views are reached through that object,
   * for example loScanQr.ivScanQrCode.
   */
  protected ScreenEnterReceiverQrMailBinding(Object _bindingComponent, View _root,
      int _localFieldCount, EditText etEmail, LayoutGroup4TextviewBinding loApartment,
      LayoutBottomButtonBinding loGreenBottomBtn, LayoutHeaderBlackBinding loHeader,
      ConstraintLayout loReceiverPhoneNo, LoScanQrcodeTransferBinding loScanQr,
      TextView tvReceiverEmail) {
    super(_bindingComponent, _root, _localFieldCount);
    this.etEmail = etEmail;
    this.loApartment = loApartment;
    this.loGreenBottomBtn = loGreenBottomBtn;
    this.loHeader = loHeader;
    this.loReceiverPhoneNo = loReceiverPhoneNo;
    this.loScanQr = loScanQr;
    this.tvReceiverEmail = tvReceiverEmail;
  }

  @NonNull
  public static ScreenEnterReceiverQrMailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot true the inflated view is added to root; with false, root only supplies
    // layout parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ScreenEnterReceiverQrMailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ScreenEnterReceiverQrMailBinding>inflateInternal(inflater, R.layout.screen_enter_receiver_qr_mail, root, attachToRoot, component);
  }

  @NonNull
  public static ScreenEnterReceiverQrMailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ScreenEnterReceiverQrMailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with a null parent and attachToRoot false, so the returned root gets no layout
    // parameters from a parent.
    return ViewDataBinding.<ScreenEnterReceiverQrMailBinding>inflateInternal(inflater, R.layout.screen_enter_receiver_qr_mail, null, false, component);
  }

  @NonNull
  public static ScreenEnterReceiverQrMailBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ScreenEnterReceiverQrMailBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view is the root of screen_enter_receiver_qr_mail.
    return (ScreenEnterReceiverQrMailBinding)bind(component, view, R.layout.screen_enter_receiver_qr_mail);
  }
}
