/*
 * Holds the views of the screen_filter_province layout and the static factories that build them.
 * The inflate overloads end in ViewDataBinding.inflateInternal and the bind overloads end in
 * ViewDataBinding.bind, all with R.layout.screen_filter_province. Any overload called without a
 * component passes DataBindingUtil's default one. A concrete subtype looks up the views and hands
 * them to the protected constructor, which fixes them in final fields.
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
import androidx.recyclerview.widget.RecyclerView;

import com.galrelia.smarthome.R;

public abstract class ScreenFilterProvinceBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout contentSwipe;

  /**
   * This is the binding of an included layout, not a view; the included views are reached through
   * it.
   */
  @NonNull
  public final LayoutFilterSearchBinding loSearch;

  @NonNull
  public final RecyclerView rvItems;

  /**
   * _localFieldCount is the number of observed slots the base class must reserve, and the subtype
   * supplies it along with the views.
   */
  protected ScreenFilterProvinceBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout contentSwipe, LayoutFilterSearchBinding loSearch, RecyclerView rvItems) {
    super(_bindingComponent, _root, _localFieldCount);
    this.contentSwipe = contentSwipe;
    this.loSearch = loSearch;
    this.rvItems = rvItems;
  }

  @NonNull
  public static ScreenFilterProvinceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #inflate(LayoutInflater, ViewGroup, boolean)}
   */
  @NonNull
  @Deprecated
  public static ScreenFilterProvinceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ScreenFilterProvinceBinding>inflateInternal(inflater, R.layout.screen_filter_province, root, attachToRoot, component);
  }

  @NonNull
  public static ScreenFilterProvinceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #inflate(LayoutInflater)}
   */
  @NonNull
  @Deprecated
  public static ScreenFilterProvinceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With no parent and attachToRoot false, the returned root is detached and must be added to a
    // container by the caller.
    return ViewDataBinding.<ScreenFilterProvinceBinding>inflateInternal(inflater, R.layout.screen_filter_province, null, false, component);
  }

  public static ScreenFilterProvinceBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #bind(View)}
   */
  @Deprecated
  public static ScreenFilterProvinceBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Lookup is by layout id, so the cast holds only for a view that is the root of a
    // screen_filter_province tree.
    return (ScreenFilterProvinceBinding)bind(component, view, R.layout.screen_filter_province);
  }
}
