/*
 * Holds the views of the screen_filter_project layout and the static entry points that produce
 * them. Every inflate overload ends in ViewDataBinding.inflateInternal and every bind overload
 * ends in ViewDataBinding.bind, both with R.layout.screen_filter_project. The shorter overloads
 * only supply DataBindingUtil's default component. A concrete subtype resolves the views and
 * passes them to the protected constructor, after which the final fields never change.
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

public abstract class ScreenFilterProjectBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout contentSwipe;

  /**
   * This field holds an included layout's binding object rather than a view; the included layout's
   * own views are reached through it.
   */
  @NonNull
  public final LayoutFilterSearchBinding loSearch;

  @NonNull
  public final RecyclerView rvItems;

  /**
   * Subtypes pass in views they have already looked up, and _localFieldCount tells the base class
   * how many observed slots to reserve.
   */
  protected ScreenFilterProjectBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout contentSwipe, LayoutFilterSearchBinding loSearch, RecyclerView rvItems) {
    super(_bindingComponent, _root, _localFieldCount);
    this.contentSwipe = contentSwipe;
    this.loSearch = loSearch;
    this.rvItems = rvItems;
  }

  @NonNull
  public static ScreenFilterProjectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #inflate(LayoutInflater, ViewGroup, boolean)}
   */
  @NonNull
  @Deprecated
  public static ScreenFilterProjectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ScreenFilterProjectBinding>inflateInternal(inflater, R.layout.screen_filter_project, root, attachToRoot, component);
  }

  @NonNull
  public static ScreenFilterProjectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #inflate(LayoutInflater)}
   */
  @NonNull
  @Deprecated
  public static ScreenFilterProjectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with attachToRoot false yields a detached tree, which the caller must add to a
    // container itself.
    return ViewDataBinding.<ScreenFilterProjectBinding>inflateInternal(inflater, R.layout.screen_filter_project, null, false, component);
  }

  public static ScreenFilterProjectBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * @deprecated use {@link #bind(View)}
   */
  @Deprecated
  public static ScreenFilterProjectBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The base lookup resolves the binding by layout id, so the cast holds only when the view is
    // the root of a screen_filter_project tree.
    return (ScreenFilterProjectBinding)bind(component, view, R.layout.screen_filter_project);
  }
}
