/*
 * Declares the typed binding for the fragment_operator layout: eight included screen bindings
 * exposed as final fields, plus five nullable Integer visibility values. The visibility fields are
 * protected so a subclass can assign them, and their setters are abstract. The getters here only
 * return whatever was stored, which is null until a value is set. Every static inflate and bind
 * method ends in ViewDataBinding's inflateInternal or bind with R.layout.fragment_operator, and
 * the non-deprecated ones supply DataBindingUtil's default component.
 */
package com.galrelia.smarthome.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.galrelia.smarthome.R;

public abstract class FragmentOperatorBinding extends ViewDataBinding {
    @NonNull
    public final ScreenTransferConfirmTransferBinding screenConfirmTransfer;
    @NonNull
    public final ScreenTransferEnterPhonenumberBinding screenEnterPhoneNumber;
    @NonNull
    public final ScreenTransferSuccessfulBinding screenTransferSuccessful;
    @NonNull
    public final ScreenO2uPerformTransferBinding screenPerformTransfer;
    @NonNull
    public final ScreenTransferScanQrCodeBinding screenScanQr;
    @NonNull
    public final ScreenCancelTransferBinding screenBackCancel;
    @NonNull
    public final ScreenEnterReceiverQrMailBinding screenEnterReceiverQrMail;
    @NonNull
    public final ScreenTransferFailureBinding screenTransferFailure;
    /**
     * Only five of the eight includes have a visibility value; phone number entry, transfer
     * failure and back/cancel have none.
     */
    @Bindable
    protected Integer mConfirmTransferVisibility;
    @Bindable
    protected Integer mEnterReceiverVisibility;
    @Bindable
    protected Integer mPerformTransferVisibility;
    @Bindable
    protected Integer mScanQrVisibility;
    @Bindable
    protected Integer mTransferSuccessfulVisibility;

    /**
     * The parameters come in a different order from the field declarations, so a subclass must
     * pass each include in its parameter position; the arguments are stored as given, with no null
     * check here.
     */
    protected FragmentOperatorBinding(Object _bindingComponent, View _root, int _localFieldCount,
        ScreenCancelTransferBinding screenBackCancel,
        ScreenTransferConfirmTransferBinding screenConfirmTransfer,
        ScreenTransferEnterPhonenumberBinding screenEnterPhoneNumber,
        ScreenEnterReceiverQrMailBinding screenEnterReceiverQrMail,
        ScreenO2uPerformTransferBinding screenPerformTransfer,
        ScreenTransferScanQrCodeBinding screenScanQr,
        ScreenTransferFailureBinding screenTransferFailure,
        ScreenTransferSuccessfulBinding screenTransferSuccessful) {
        super(_bindingComponent, _root, _localFieldCount);
        this.screenConfirmTransfer = screenConfirmTransfer;
        this.screenEnterPhoneNumber = screenEnterPhoneNumber;
        this.screenTransferSuccessful = screenTransferSuccessful;
        this.screenPerformTransfer = screenPerformTransfer;
        this.screenScanQr = screenScanQr;
        this.screenBackCancel = screenBackCancel;
        this.screenEnterReceiverQrMail = screenEnterReceiverQrMail;
        this.screenTransferFailure = screenTransferFailure;
    }

    /**
     * Abstract, so the subclass defines what storing the value involves; the matching getter only
     * reads the field.
     */
    public abstract void setConfirmTransferVisibility(@Nullable Integer confirmTransferVisibility);

    @Nullable
    public Integer getConfirmTransferVisibility() {
        return mConfirmTransferVisibility;
    }

    public abstract void setEnterReceiverVisibility(@Nullable Integer enterReceiverVisibility);

    @Nullable
    public Integer getEnterReceiverVisibility() {
        return mEnterReceiverVisibility;
    }

    public abstract void setPerformTransferVisibility(
        @Nullable Integer performTransferVisibility);

    @Nullable
    public Integer getPerformTransferVisibility() {
        return mPerformTransferVisibility;
    }

    public abstract void setScanQrVisibility(@Nullable Integer scanQrVisibility);

    @Nullable
    public Integer getScanQrVisibility() {
        return mScanQrVisibility;
    }

    public abstract void setTransferSuccessfulVisibility(
        @Nullable Integer transferSuccessfulVisibility);

    @Nullable
    public Integer getTransferSuccessfulVisibility() {
        return mTransferSuccessfulVisibility;
    }

    /**
     * root may be null; the inflated view is added to root only when attachToRoot is true.
     */
    @NonNull
    public static FragmentOperatorBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * This method is deprecated.
     * Use {@link FragmentOperatorBinding#inflate(LayoutInflater, ViewGroup, boolean)}
     */
    @Deprecated
    @NonNull
    public static FragmentOperatorBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<FragmentOperatorBinding>inflateInternal(inflater, R.layout.fragment_operator, root, attachToRoot, component);
    }

    /**
     * Inflates with no parent and without attaching, through the overload that takes a component.
     */
    @NonNull
    public static FragmentOperatorBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * This method is deprecated.
     * Use {@link FragmentOperatorBinding#inflate(LayoutInflater)}
     */
    @Deprecated
    @NonNull
    public static FragmentOperatorBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable Object component) {
        return ViewDataBinding.<FragmentOperatorBinding>inflateInternal(inflater, R.layout.fragment_operator, null, false, component);
    }

    /**
     * Wraps an already inflated view instead of inflating a new one.
     */
    public static FragmentOperatorBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * This method is deprecated.
     * Use {@link FragmentOperatorBinding#bind(View)}
     */
    @Deprecated
    public static FragmentOperatorBinding bind(@NonNull View view, @Nullable Object component) {
        // The result is cast to this type, so the view must come from the fragment_operator
        // layout.
        return (FragmentOperatorBinding)bind(component, view, R.layout.fragment_operator);
    }
}
