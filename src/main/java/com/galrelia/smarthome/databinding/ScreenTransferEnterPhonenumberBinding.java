/*
 * Declares the typed view holder for the phone-number entry layout. It holds a plain EditText plus
 * four included bindings (header, a four-text row, a bottom button and an error notice) as final
 * fields. Its inflate and bind entry points all resolve to one layout resource, and the shorter
 * overloads pass the default binding component on to the deprecated ones.
 */
package com.galrelia.smarthome.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.galrelia.smarthome.R;

public abstract class ScreenTransferEnterPhonenumberBinding extends ViewDataBinding {
  /**
   * Text input reached directly, not through an include binding.
   */
  @NonNull
  public final EditText etPhoneNo;

  @NonNull
  public final LayoutGroup4TextviewBinding loApartment;

  @NonNull
  public final LayoutBottomButtonBinding loGreenBottomBtn;

  @NonNull
  public final LayoutHeaderBlackBinding loHeader;

  /**
   * Included error-notice binding; the implementation manages it as a child like the other
   * includes.
   */
  @NonNull
  public final LayoutNotifyErrorBinding loPhoneNumberInvalid;

  /**
   * Each field is assigned once here from the mapped array, so the references never change
   * afterward.
   */
  protected ScreenTransferEnterPhonenumberBinding(Object _bindingComponent, View _root,
      int _localFieldCount, EditText etPhoneNo, LayoutGroup4TextviewBinding loApartment,
      LayoutBottomButtonBinding loGreenBottomBtn, LayoutHeaderBlackBinding loHeader,
      LayoutNotifyErrorBinding loPhoneNumberInvalid) {
    super(_bindingComponent, _root, _localFieldCount);
    this.etPhoneNo = etPhoneNo;
    this.loApartment = loApartment;
    this.loGreenBottomBtn = loGreenBottomBtn;
    this.loHeader = loHeader;
    this.loPhoneNumberInvalid = loPhoneNumberInvalid;
  }

  @NonNull
  public static ScreenTransferEnterPhonenumberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with the default component; with attachToRoot true, the inflated view is added to
    // root.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ScreenTransferEnterPhonenumberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ScreenTransferEnterPhonenumberBinding>inflateInternal(inflater, R.layout.screen_transfer_enter_phonenumber, root, attachToRoot, component);
  }

  @NonNull
  public static ScreenTransferEnterPhonenumberBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ScreenTransferEnterPhonenumberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent and false attach, the view is returned detached.
    return ViewDataBinding.<ScreenTransferEnterPhonenumberBinding>inflateInternal(inflater, R.layout.screen_transfer_enter_phonenumber, null, false, component);
  }

  public static ScreenTransferEnterPhonenumberBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ScreenTransferEnterPhonenumberBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Binds an already inflated view of this layout and casts the base result to this type.
    return (ScreenTransferEnterPhonenumberBinding)bind(component, view, R.layout.screen_transfer_enter_phonenumber);
  }
}
