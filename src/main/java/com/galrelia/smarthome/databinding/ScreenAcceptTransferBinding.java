/*
 * Exposes the screen_accept_transfer layout as typed fields: a constraint layout named
 * contentSwipe, plus five bindings of included layouts for a header, two four-text groups, a
 * bottom button and an error notice. The static inflate and bind overloads all end in
 * ViewDataBinding.inflateInternal or bind with that layout id, and the overloads without a
 * component supply DataBindingUtil.getDefaultComponent(). The fields are final and set only in the
 * constructor, so one binding object always refers to a single inflated view tree.
 */
package com.galrelia.smarthome.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.galrelia.smarthome.R;

public abstract class ScreenAcceptTransferBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout contentSwipe;

  /**
   * Same type as loTransferer but a separate include; the subclass takes it from bindings[4], and
   * loTransferer from bindings[3].
   */
  @NonNull
  public final LayoutGroup4TextviewBinding loApartment;

  @NonNull
  public final LayoutNotifyErrorBinding loCancelReceive;

  @NonNull
  public final LayoutBottomButtonBinding loGreenBottomBtn;

  @NonNull
  public final LayoutHeaderBlackXBinding loHeader;

  @NonNull
  public final LayoutGroup4TextviewBinding loTransferer;

  /**
   * _localFieldCount is the number of observed fields; the subclass passes 5, one per included
   * binding.
   */
  protected ScreenAcceptTransferBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout contentSwipe, LayoutGroup4TextviewBinding loApartment,
      LayoutNotifyErrorBinding loCancelReceive, LayoutBottomButtonBinding loGreenBottomBtn,
      LayoutHeaderBlackXBinding loHeader, LayoutGroup4TextviewBinding loTransferer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.contentSwipe = contentSwipe;
    this.loApartment = loApartment;
    this.loCancelReceive = loCancelReceive;
    this.loGreenBottomBtn = loGreenBottomBtn;
    this.loHeader = loHeader;
    this.loTransferer = loTransferer;
  }

  @NonNull
  public static ScreenAcceptTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot true the inflated view is added to root; with false, root only supplies
    // layout parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ScreenAcceptTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ScreenAcceptTransferBinding>inflateInternal(inflater, R.layout.screen_accept_transfer, root, attachToRoot, component);
  }

  @NonNull
  public static ScreenAcceptTransferBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ScreenAcceptTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with a null parent and attachToRoot false, so the returned root gets no layout
    // parameters from a parent.
    return ViewDataBinding.<ScreenAcceptTransferBinding>inflateInternal(inflater, R.layout.screen_accept_transfer, null, false, component);
  }

  @NonNull
  public static ScreenAcceptTransferBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ScreenAcceptTransferBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view is the root of screen_accept_transfer.
    return (ScreenAcceptTransferBinding)bind(component, view, R.layout.screen_accept_transfer);
  }
}
