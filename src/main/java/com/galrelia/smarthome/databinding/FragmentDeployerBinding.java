/*
 * Holds six nested binding objects for the fragment_deployer layout, one per field, each built by
 * the data binding library and passed in through the constructor. Code reaches a nested view
 * through the matching field and then that binding's own field. Instances come only from the
 * static inflate or bind methods, which pass fragment_deployer to the library. No model variable
 * is declared, so this class only carries references and sets no view state itself.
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

public abstract class  FragmentDeployerBinding extends ViewDataBinding {
    /**
     * Each of these fields is a complete binding for a nested layout; its own views and any
     * variables it declares are used through it.
     */
    @NonNull
    public final ScreenCancelTransferBinding screenBackCancel;
    @NonNull
    public final ScreenTransferConfirmTransferBinding screenConfirmTransfer;
    @NonNull
    public final ScreenEnterReceiverQrMailBinding screenEnterReceiverQrMail;
    @NonNull
    public final ScreenTransferScanQrCodeBinding screenScanQrTransfer;
    @NonNull
    public final LayoutNotifyErrorBinding screenTransferFailure;
    @NonNull
    public final ScreenTransferSuccessfulBinding screenTransferSuccessful;

    /**
     * Only the library's concrete subclass calls this, after it has built the six nested bindings
     * from the inflated hierarchy.
     */
    protected FragmentDeployerBinding(Object _bindingComponent, View _root, int _localFieldCount,
        ScreenCancelTransferBinding screenBackCancel,
        ScreenTransferConfirmTransferBinding screenConfirmTransfer,
        ScreenEnterReceiverQrMailBinding screenEnterReceiverQrMail,
        ScreenTransferScanQrCodeBinding screenScanQrTransfer,
        LayoutNotifyErrorBinding screenTransferFailure,
        ScreenTransferSuccessfulBinding screenTransferSuccessful) {
        super(_bindingComponent, _root, _localFieldCount);
        this.screenBackCancel = screenBackCancel;
        this.screenConfirmTransfer = screenConfirmTransfer;
        this.screenEnterReceiverQrMail = screenEnterReceiverQrMail;
        this.screenScanQrTransfer = screenScanQrTransfer;
        this.screenTransferFailure = screenTransferFailure;
        this.screenTransferSuccessful = screenTransferSuccessful;
    }

    /**
     * Uses the default component; with attachToRoot false, root only provides layout parameters.
     */
    @NonNull
    public static FragmentDeployerBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentDeployerBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<FragmentDeployerBinding>inflateInternal(inflater, R.layout.fragment_deployer, root, attachToRoot, component);
    }

    /**
     * Inflates with no parent, so the root gets no layout parameters until a container adds it.
     */
    @NonNull
    public static FragmentDeployerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentDeployerBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable Object component) {
        return ViewDataBinding.<FragmentDeployerBinding>inflateInternal(inflater, R.layout.fragment_deployer, null, false, component);
    }

    /**
     * Wraps a view already inflated from fragment_deployer, using the default component.
     */
    public static FragmentDeployerBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Casts the library's result, so the view must come from the fragment_deployer layout.
     */
    @Deprecated
    public static FragmentDeployerBinding bind(@NonNull View view, @Nullable Object component) {
        return (FragmentDeployerBinding)bind(component, view, R.layout.fragment_deployer);
    }
}
