/*
 * Declares the typed binding for the fragment_project_filter layout, holding five included filter
 * screen bindings as final fields and no bindable variables. Every static inflate and bind method
 * reaches ViewDataBinding with R.layout.fragment_project_filter, and the non-deprecated ones
 * supply DataBindingUtil's default component.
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

public abstract class FragmentProjectFilterBinding extends ViewDataBinding {
    @NonNull
    public final ScreenFilterApartmentBinding screenFilterApartment;
    @NonNull
    public final ScreenFilterBuildingBinding screenFilterBuilding;
    @NonNull
    public final ScreenFilterMainBinding screenFilterMain;
    @NonNull
    public final ScreenFilterProjectBinding screenFilterProject;
    @NonNull
    public final ScreenFilterProvinceBinding screenFilterProvince;

    /**
     * The subclass must pass the five includes in this parameter order; they are stored as given,
     * without null checks.
     */
    protected FragmentProjectFilterBinding(Object _bindingComponent, View _root,
        int _localFieldCount, ScreenFilterApartmentBinding screenFilterApartment,
        ScreenFilterBuildingBinding screenFilterBuilding,
        ScreenFilterMainBinding screenFilterMain, ScreenFilterProjectBinding screenFilterProject,
        ScreenFilterProvinceBinding screenFilterProvince) {
        super(_bindingComponent, _root, _localFieldCount);
        this.screenFilterApartment = screenFilterApartment;
        this.screenFilterBuilding = screenFilterBuilding;
        this.screenFilterMain = screenFilterMain;
        this.screenFilterProject = screenFilterProject;
        this.screenFilterProvince = screenFilterProvince;
    }

    /**
     * root may be null; the inflated view is added to it only when attachToRoot is true.
     */
    @NonNull
    public static FragmentProjectFilterBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * This method is deprecated.
     * Use {@link FragmentProjectFilterBinding#inflate(LayoutInflater, ViewGroup, boolean)}
     */
    @Deprecated
    @NonNull
    public static FragmentProjectFilterBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<FragmentProjectFilterBinding>inflateInternal(inflater, R.layout.fragment_project_filter, root, attachToRoot, component);
    }

    /**
     * Inflates with no parent and without attaching, through the overload that takes a component.
     */
    @NonNull
    public static FragmentProjectFilterBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * This method is deprecated.
     * Use {@link FragmentProjectFilterBinding#inflate(LayoutInflater)}
     */
    @Deprecated
    @NonNull
    public static FragmentProjectFilterBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable Object component) {
        return ViewDataBinding.<FragmentProjectFilterBinding>inflateInternal(inflater, R.layout.fragment_project_filter, null, false, component);
    }

    /**
     * Wraps an already inflated view instead of inflating a new one.
     */
    public static FragmentProjectFilterBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * This method is deprecated.
     * Use {@link FragmentProjectFilterBinding#bind(View)}
     */
    @Deprecated
    public static FragmentProjectFilterBinding bind(@NonNull View view, @Nullable Object component) {
        // The result is cast to this type, so the view must come from the fragment_project_filter
        // layout.
        return (FragmentProjectFilterBinding)bind(component, view, R.layout.fragment_project_filter);
    }
}
