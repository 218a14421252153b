/*
 * Declares the binding type for the screen_filter_apartment layout: nine public final view
 * references, two of them nested bindings for the header and the bottom button, are filled once by
 * a subclass constructor. The static inflate and bind methods hand the layout id to the data
 * binding library, which builds the matching subclass. Callers inflate or bind once and then read
 * the public fields directly.
 */
package com.galrelia.smarthome.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public abstract class ScreenFilterApartmentBinding extends ViewDataBinding {

    //views
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout contentSwipe;
    /**
     * The two Group fields toggle the visibility of whole sets of views at once, one for the
     * found-items state and one for the no-items state.
     */
    @NonNull
    public final androidx.constraintlayout.widget.Group groupFoundItems;
    @NonNull
    public final androidx.constraintlayout.widget.Group groupFoundNoItem;
    @NonNull
    public final android.widget.ImageView ivFoundNo;
    /**
     * Nested binding for an included layout; its views are reached through its own fields, not
     * directly through this class.
     */
    @NonNull
    public final LayoutBottomButtonBinding loGreenBottomBtn;
    @NonNull
    public final LayoutHeaderBlackBinding loHeader;
    @NonNull
    public final androidx.recyclerview.widget.RecyclerView rvItems;
    @NonNull
    public final android.widget.TextView tvMsg;
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout vBottomSpacing;

    /**
     * _localFieldCount tells the base class how many observed fields to track; the subclass passes
     * the number of included child bindings.
     */
    protected ScreenFilterApartmentBinding(@NonNull Object _bindingComponent, @NonNull View _root, int _localFieldCount
        , @NonNull androidx.constraintlayout.widget.ConstraintLayout ContentSwipe
        , @NonNull androidx.constraintlayout.widget.Group GroupFoundItems
        , @NonNull androidx.constraintlayout.widget.Group GroupFoundNoItem
        , @NonNull android.widget.ImageView IvFoundNo
        , @NonNull LayoutBottomButtonBinding LoGreenBottomBtn
        , @NonNull LayoutHeaderBlackBinding LoHeader
        , @NonNull androidx.recyclerview.widget.RecyclerView RvItems
        , @NonNull android.widget.TextView TvMsg
        , @NonNull androidx.constraintlayout.widget.ConstraintLayout VBottomSpacing
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.contentSwipe = ContentSwipe;
        this.groupFoundItems = GroupFoundItems;
        this.groupFoundNoItem = GroupFoundNoItem;
        this.ivFoundNo = IvFoundNo;
        this.loGreenBottomBtn = LoGreenBottomBtn;
        this.loHeader = LoHeader;
        this.rvItems = RvItems;
        this.tvMsg = TvMsg;
        this.vBottomSpacing = VBottomSpacing;
    }
    /**
     * Uses the default binding component and delegates to the four-argument overload.
     */
    @NonNull
    public static ScreenFilterApartmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    /**
     * inflateInternal inflates screen_filter_apartment under root, attaching it only when
     * attachToRoot is true, and returns the binding for the new views.
     */
    @NonNull
    @Deprecated
    public static ScreenFilterApartmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return androidx.databinding.ViewDataBinding.<ScreenFilterApartmentBinding>inflateInternal(inflater, com.galrelia.smarthome.R.layout.screen_filter_apartment, root, attachToRoot, component);
    }

    /**
     * Builds the views without a parent; the caller must attach the result to a container itself.
     */
    @NonNull
    public static ScreenFilterApartmentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ScreenFilterApartmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return androidx.databinding.ViewDataBinding.<ScreenFilterApartmentBinding>inflateInternal(inflater, com.galrelia.smarthome.R.layout.screen_filter_apartment, null, false, component);
    }

    /**
     * For a view that was already inflated from screen_filter_apartment; it uses the default
     * component.
     */
    @NonNull
    public static ScreenFilterApartmentBinding bind(@NonNull View view) {
        return bind(view, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    /**
     * Looks up or creates the binding for that view using this layout's id, then casts it to this
     * type.
     */
    @NonNull
    @Deprecated
    public static ScreenFilterApartmentBinding bind(@NonNull View view, @Nullable Object component) {
        return (ScreenFilterApartmentBinding)bind(component, view, com.galrelia.smarthome.R.layout.screen_filter_apartment);
    }
}
