/*
 * Gives typed access to the views of the screen_o2u_perform_transfer layout: an image view, a
 * progress bar, a container, three text views and an included black header that is exposed as its
 * own binding. Callers create an instance through a static inflate method, or attach one to an
 * already inflated view with bind. Each path hands this layout id to ViewDataBinding, which builds
 * the concrete subclass, and that subclass's constructor stores each view in a final field once.
 * After that, screen code reads the fields directly instead of looking views up by id.
 */
package com.galrelia.smarthome.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.galrelia.smarthome.R;

public abstract class ScreenO2uPerformTransferBinding extends ViewDataBinding {
  @NonNull
  public final ImageView ivOtp;

  /**
   * Holds the binding of the included header layout rather than a plain view, so the header's own
   * views are reached through loHeader's fields.
   */
  @NonNull
  public final LayoutHeaderBlackBinding loHeader;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ConstraintLayout sentOtpInfo;

  @NonNull
  public final TextView tvOtpMainMsg;

  @NonNull
  public final TextView tvOtpSubMsg;

  @NonNull
  public final TextView tvTimeCount;

  protected ScreenO2uPerformTransferBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView ivOtp, LayoutHeaderBlackBinding loHeader, ProgressBar progressBar,
      ConstraintLayout sentOtpInfo, TextView tvOtpMainMsg, TextView tvOtpSubMsg,
      TextView tvTimeCount) {
    // The local field count is the number of observable objects the concrete subclass watches; it
    // is forwarded unchanged to ViewDataBinding.
    super(_bindingComponent, _root, _localFieldCount);
    this.ivOtp = ivOtp;
    this.loHeader = loHeader;
    this.progressBar = progressBar;
    this.sentOtpInfo = sentOtpInfo;
    this.tvOtpMainMsg = tvOtpMainMsg;
    this.tvOtpSubMsg = tvOtpSubMsg;
    this.tvTimeCount = tvTimeCount;
  }

  @NonNull
  public static ScreenO2uPerformTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the app-wide default component set through DataBindingUtil, if any, so callers need not
    // supply one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ScreenO2uPerformTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ScreenO2uPerformTransferBinding>inflateInternal(inflater, R.layout.screen_o2u_perform_transfer, root, attachToRoot, component);
  }

  @NonNull
  public static ScreenO2uPerformTransferBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ScreenO2uPerformTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with attachToRoot false leaves the inflated root detached, so it gets no
    // layout params from any parent.
    return ViewDataBinding.<ScreenO2uPerformTransferBinding>inflateInternal(inflater, R.layout.screen_o2u_perform_transfer, null, false, component);
  }

  public static ScreenO2uPerformTransferBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ScreenO2uPerformTransferBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Expects a view inflated from screen_o2u_perform_transfer; the static ViewDataBinding.bind
    // returns a general binding that is cast to this type.
    return (ScreenO2uPerformTransferBinding)bind(component, view, R.layout.screen_o2u_perform_transfer);
  }
}
