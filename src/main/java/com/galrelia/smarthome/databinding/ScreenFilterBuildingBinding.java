/*
 * Declares the binding type for the screen_filter_building layout: a container, a nested
 * search-bar binding and a RecyclerView, each held as a public final field that a subclass fills
 * once. The static inflate and bind methods pass this layout's id to the data binding library,
 * which builds the matching subclass.
 */
package com.galrelia.smarthome.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public abstract class ScreenFilterBuildingBinding extends ViewDataBinding {

    //views
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout contentSwipe;
    /**
     * Nested binding for the included search layout; its inner views are reached through its own
     * fields.
     */
    @NonNull
    public final LayoutFilterSearchBinding loSearch;
    @NonNull
    public final androidx.recyclerview.widget.RecyclerView rvItems;

    /**
     * _localFieldCount is the number of observed child bindings the base class must track.
     */
    protected ScreenFilterBuildingBinding(@NonNull Object _bindingComponent, @NonNull View _root, int _localFieldCount
        , @NonNull androidx.constraintlayout.widget.ConstraintLayout ContentSwipe
        , @NonNull LayoutFilterSearchBinding LoSearch
        , @NonNull androidx.recyclerview.widget.RecyclerView RvItems
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.contentSwipe = ContentSwipe;
        this.loSearch = LoSearch;
        this.rvItems = RvItems;
    }
    /**
     * Delegates to the four-argument overload with the default component.
     */
    @NonNull
    public static ScreenFilterBuildingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    /**
     * Inflates screen_filter_building under root, attaching it only when attachToRoot is true.
     */
    @NonNull
    @Deprecated
    public static ScreenFilterBuildingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return androidx.databinding.ViewDataBinding.<ScreenFilterBuildingBinding>inflateInternal(inflater, com.galrelia.smarthome.R.layout.screen_filter_building, root, attachToRoot, component);
    }

    /**
     * Inflates with no parent, so the caller must attach the root view.
     */
    @NonNull
    public static ScreenFilterBuildingBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ScreenFilterBuildingBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return androidx.databinding.ViewDataBinding.<ScreenFilterBuildingBinding>inflateInternal(inflater, com.galrelia.smarthome.R.layout.screen_filter_building, null, false, component);
    }

    /**
     * For a view that already came from screen_filter_building; it uses the default component.
     */
    @NonNull
    public static ScreenFilterBuildingBinding bind(@NonNull View view) {
        return bind(view, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ScreenFilterBuildingBinding bind(@NonNull View view, @Nullable Object component) {
        return (ScreenFilterBuildingBinding)bind(component, view, com.galrelia.smarthome.R.layout.screen_filter_building);
    }
}
