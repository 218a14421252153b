/*
 * Declares six bindable values for a layout of four text views: title, major info, two sub-info
 * strings and an Integer visibility for each sub-info line. Each value lives in a protected field
 * with a plain getter and an abstract setter. A subclass must implement the setters so that they
 * store the value and trigger a view update. The static inflate and bind helpers use
 * DataBindingUtil's default component when none is given and forward to ViewDataBinding with
 * R.layout.layout_group4_textview. No child views are exposed as fields, so callers drive the
 * layout only through these values.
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

public abstract class LayoutGroup4TextviewBinding extends ViewDataBinding {
  /**
   * Null until setTitle is called. The getter returns it unchanged.
   */
  @Bindable
  protected String mTitle;

  @Bindable
  protected String mMajorInfo;

  @Bindable
  protected String mFirstSubInfo;

  /**
   * A boxed Integer, so it can hold null until a caller sets it, unlike a primitive int.
   */
  @Bindable
  protected Integer mFirstSubInfoVisibility;

  @Bindable
  protected String mSecondSubInfo;

  @Bindable
  protected Integer mSecondSubInfoVisibility;

  /**
   * Takes no child views, which is why this type declares no view fields.
   */
  protected LayoutGroup4TextviewBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  /**
   * Abstract so that the subclass can record the change and schedule a rebind along with storing
   * the value.
   */
  public abstract void setTitle(@Nullable String title);

  /**
   * Returns the last value stored by setTitle, or null before any call. It does not read the
   * TextView's current text.
   */
  @Nullable
  public String getTitle() {
    return mTitle;
  }

  public abstract void setMajorInfo(@Nullable String majorInfo);

  @Nullable
  public String getMajorInfo() {
    return mMajorInfo;
  }

  public abstract void setFirstSubInfo(@Nullable String firstSubInfo);

  @Nullable
  public String getFirstSubInfo() {
    return mFirstSubInfo;
  }

  /**
   * Takes a boxed Integer, so null is accepted. How null is applied is left to the subclass.
   */
  public abstract void setFirstSubInfoVisibility(@Nullable Integer firstSubInfoVisibility);

  @Nullable
  public Integer getFirstSubInfoVisibility() {
    return mFirstSubInfoVisibility;
  }

  public abstract void setSecondSubInfo(@Nullable String secondSubInfo);

  @Nullable
  public String getSecondSubInfo() {
    return mSecondSubInfo;
  }

  public abstract void setSecondSubInfoVisibility(@Nullable Integer secondSubInfoVisibility);

  @Nullable
  public Integer getSecondSubInfoVisibility() {
    return mSecondSubInfoVisibility;
  }

  @NonNull
  public static LayoutGroup4TextviewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static LayoutGroup4TextviewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<LayoutGroup4TextviewBinding>inflateInternal(inflater, R.layout.layout_group4_textview, root, attachToRoot, component);
  }

  @NonNull
  public static LayoutGroup4TextviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static LayoutGroup4TextviewBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
    return ViewDataBinding.<LayoutGroup4TextviewBinding>inflateInternal(inflater, R.layout.layout_group4_textview, null, false, component);
  }

  /**
   * Wraps a view already inflated from this layout and casts the inherited bind result to this
   * type.
   */
  public static LayoutGroup4TextviewBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static LayoutGroup4TextviewBinding bind(@NonNull View view, @Nullable Object component) {
    return (LayoutGroup4TextviewBinding)bind(component, view, R.layout.layout_group4_textview);
  }
}
