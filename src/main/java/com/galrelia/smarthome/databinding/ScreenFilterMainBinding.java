/*
 * Declares the binding type for the screen_filter_main layout, which has no included layouts:
 * every field is a plain view. Four selection rows are typed only as View, two TextViews show the
 * home name and a reminder line, and there is also a Group, a back ImageView and a search
 * container. A subclass fills the fields once, and the static inflate and bind methods route this
 * layout's id through the data binding library.
 */
package com.galrelia.smarthome.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public abstract class ScreenFilterMainBinding extends ViewDataBinding {

    //views
    @NonNull
    public final androidx.constraintlayout.widget.Group grFilterItem;
    @NonNull
    public final android.widget.ImageView ivBack;
    /**
     * Here loSearch is a ConstraintLayout in this layout, not a nested binding as on the building
     * screen.
     */
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout loSearch;
    /**
     * The four loSelected fields are typed as View, so a caller can use only base View methods on
     * them without casting.
     */
    @NonNull
    public final android.view.View loSelectedApartment;
    @NonNull
    public final android.view.View loSelectedBuilding;
    @NonNull
    public final android.view.View loSelectedProject;
    @NonNull
    public final android.view.View loSelectedProvince;
    @NonNull
    public final android.widget.TextView tvHomeName;
    @NonNull
    public final android.widget.TextView tvHouseNameRemind;

    /**
     * Every argument is a view of this layout, so the subclass passes 0 observed local fields.
     */
    protected ScreenFilterMainBinding(@NonNull Object _bindingComponent, @NonNull View _root, int _localFieldCount
        , @NonNull androidx.constraintlayout.widget.Group GrFilterItem
        , @NonNull android.widget.ImageView IvBack
        , @NonNull androidx.constraintlayout.widget.ConstraintLayout LoSearch
        , @NonNull android.view.View LoSelectedApartment
        , @NonNull android.view.View LoSelectedBuilding
        , @NonNull android.view.View LoSelectedProject
        , @NonNull android.view.View LoSelectedProvince
        , @NonNull android.widget.TextView TvHomeName
        , @NonNull android.widget.TextView TvHouseNameRemind
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.grFilterItem = GrFilterItem;
        this.ivBack = IvBack;
        this.loSearch = LoSearch;
        this.loSelectedApartment = LoSelectedApartment;
        this.loSelectedBuilding = LoSelectedBuilding;
        this.loSelectedProject = LoSelectedProject;
        this.loSelectedProvince = LoSelectedProvince;
        this.tvHomeName = TvHomeName;
        this.tvHouseNameRemind = TvHouseNameRemind;
    }
    /**
     * Delegates to the four-argument overload with the default component.
     */
    @NonNull
    public static ScreenFilterMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    /**
     * Inflates screen_filter_main under root, attaching it only when attachToRoot is true.
     */
    @NonNull
    @Deprecated
    public static ScreenFilterMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return androidx.databinding.ViewDataBinding.<ScreenFilterMainBinding>inflateInternal(inflater, com.galrelia.smarthome.R.layout.screen_filter_main, root, attachToRoot, component);
    }

    /**
     * Inflates with no parent; the caller attaches the returned root.
     */
    @NonNull
    public static ScreenFilterMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ScreenFilterMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        return androidx.databinding.ViewDataBinding.<ScreenFilterMainBinding>inflateInternal(inflater, com.galrelia.smarthome.R.layout.screen_filter_main, null, false, component);
    }

    /**
     * For a view that already came from screen_filter_main.
     */
    @NonNull
    public static ScreenFilterMainBinding bind(@NonNull View view) {
        return bind(view, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ScreenFilterMainBinding bind(@NonNull View view, @Nullable Object component) {
        return (ScreenFilterMainBinding)bind(component, view, com.galrelia.smarthome.R.layout.screen_filter_main);
    }
}
