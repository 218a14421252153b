/*
 * Declares the typed view holder for the transfer-confirmation layout. It exposes five included
 * bindings (a black header, three four-text rows and a bottom button) as final fields, plus static
 * inflate and bind entry points. Every entry point resolves to the same layout resource. The
 * shorter overloads supply the default binding component, while the deprecated ones take a
 * component explicitly.
 */
package com.galrelia.smarthome.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.galrelia.smarthome.R;

public abstract class ScreenTransferConfirmTransferBinding extends ViewDataBinding {
  /**
   * Apartment, transferer and receiver share one row layout, so only the field name tells them
   * apart.
   */
  @NonNull
  public final LayoutGroup4TextviewBinding loApartment;

  @NonNull
  public final LayoutBottomButtonBinding loGreenBottomBtn;

  @NonNull
  public final LayoutHeaderBlackBinding loHeader;

  @NonNull
  public final LayoutGroup4TextviewBinding loReceiver;

  @NonNull
  public final LayoutGroup4TextviewBinding loTransferer;

  /**
   * The fields are filled once here from the mapped view array; _localFieldCount sizes the base
   * class's observation slots.
   */
  protected ScreenTransferConfirmTransferBinding(Object _bindingComponent, View _root,
      int _localFieldCount, LayoutGroup4TextviewBinding loApartment,
      LayoutBottomButtonBinding loGreenBottomBtn, LayoutHeaderBlackBinding loHeader,
      LayoutGroup4TextviewBinding loReceiver, LayoutGroup4TextviewBinding loTransferer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.loApartment = loApartment;
    this.loGreenBottomBtn = loGreenBottomBtn;
    this.loHeader = loHeader;
    this.loReceiver = loReceiver;
    this.loTransferer = loTransferer;
  }

  @NonNull
  public static ScreenTransferConfirmTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with the default component; with attachToRoot true, the inflated view is added to
    // root.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ScreenTransferConfirmTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // All inflate overloads end here, naming the one layout resource this class binds.
    return ViewDataBinding.<ScreenTransferConfirmTransferBinding>inflateInternal(inflater, R.layout.screen_transfer_confirm_transfer, root, attachToRoot, component);
  }

  @NonNull
  public static ScreenTransferConfirmTransferBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ScreenTransferConfirmTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent and false attach return the inflated view detached.
    return ViewDataBinding.<ScreenTransferConfirmTransferBinding>inflateInternal(inflater, R.layout.screen_transfer_confirm_transfer, null, false, component);
  }

  public static ScreenTransferConfirmTransferBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ScreenTransferConfirmTransferBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Binds a view already inflated from this layout instead of inflating a new one, and casts the
    // base result to this type.
    return (ScreenTransferConfirmTransferBinding)bind(component, view, R.layout.screen_transfer_confirm_transfer);
  }
}
