/*
 * Binding for the fragment_air_purifier layout: it holds a non-null reference to each view with an
 * id, plus a bindable AirPurifierMqttData model. A concrete subclass supplies the views through
 * the protected constructor and implements setModel, while getModel returns the stored model. The
 * static inflate and bind overloads create that subclass for this layout through ViewDataBinding,
 * using the default DataBindingComponent unless one is passed.
 */
package com.galrelia.smarthome.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.model.device.airpurifier.AirPurifierMqttData;
import com.wang.avi.AVLoadingIndicatorView;
import com.warkiz.tickseekbar.TickSeekBar;

public abstract class FragmentAirPurifierBinding extends ViewDataBinding {
  @Bindable
  protected AirPurifierMqttData mModel;

  /**
   * Each view field below is final and assigned once in the constructor, so it points at the same
   * view for the life of this binding.
   */
  @NonNull
  public final ConstraintLayout constrainApi;

  @NonNull
  public final ConstraintLayout constrainApi2;

  @NonNull
  public final ConstraintLayout constrainButton;

  @NonNull
  public final ConstraintLayout constrainTile;

  @NonNull
  public final ConstraintLayout frameLayout8;

  @NonNull
  public final ConstraintLayout groupStrangerSmell;

  /**
   * Guidelines are layout anchors inside a ConstraintLayout and draw nothing themselves.
   */
  @NonNull
  public final Guideline guideline1;

  @NonNull
  public final Guideline guideline2;

  @NonNull
  public final Guideline guideline3;

  @NonNull
  public final Guideline guideline5;

  @NonNull
  public final Guideline guideline7;

  /**
   * Typed as a plain View, so callers must cast it to reach anything beyond View methods.
   */
  @NonNull
  public final View header;

  /**
   * This class sets no listeners on these ImageButtons.
   */
  @NonNull
  public final ImageButton ibCreateIon;

  @NonNull
  public final ImageButton ibLight;

  @NonNull
  public final ImageButton ibLock;

  @NonNull
  public final ImageButton ibOnOff;

  @NonNull
  public final ImageButton ibSleep;

  @NonNull
  public final ImageButton ibSound;

  /**
   * Image views; this class changes none of their drawables.
   */
  @NonNull
  public final ImageView imageView19;

  @NonNull
  public final ImageView imageView20;

  @NonNull
  public final ImageView imageView202;

  @NonNull
  public final ImageView imageView21;

  @NonNull
  public final ImageView imageView212;

  @NonNull
  public final ImageView imageView69;

  @NonNull
  public final ImageView imgSmellCensor;

  /**
   * Also a plain View rather than a nested binding, so its children are reached through
   * findViewById on it.
   */
  @NonNull
  public final View include33;

  @NonNull
  public final ImageView ivFan;

  @NonNull
  public final ImageView ivFilterScreen;

  @NonNull
  public final ImageView ivHumi;

  @NonNull
  public final ImageView ivLock;

  @NonNull
  public final ImageView ivMoon;

  @NonNull
  public final ImageView ivWater;

  /**
   * Loading indicators from the AVLoadingIndicatorView library; this class neither shows nor hides
   * them.
   */
  @NonNull
  public final AVLoadingIndicatorView pbCmd;

  @NonNull
  public final AVLoadingIndicatorView pbCmdIon;

  @NonNull
  public final AVLoadingIndicatorView pbCmdLock;

  @NonNull
  public final AVLoadingIndicatorView pbCmdMute;

  @NonNull
  public final AVLoadingIndicatorView pbCmdSleep;

  @NonNull
  public final AVLoadingIndicatorView pbCmdUv;

  /**
   * TickSeekBar sliders; their progress is neither read nor written in this class.
   */
  @NonNull
  public final TickSeekBar sbFan;

  @NonNull
  public final TickSeekBar sbHumidify;

  /**
   * Another plain View, reachable only through View methods.
   */
  @NonNull
  public final View smellDivider;

  /**
   * Text views; this class never sets their text.
   */
  @NonNull
  public final TextView textView54;

  @NonNull
  public final TextView textView542;

  @NonNull
  public final TextView tvAqi;

  @NonNull
  public final TextView tvAqi2;

  @NonNull
  public final TextView tvAuto;

  @NonNull
  public final TextView tvCreateIon;

  @NonNull
  public final TextView tvFan;

  @NonNull
  public final TextView tvFilterScreen;

  @NonNull
  public final TextView tvHumi;

  @NonNull
  public final TextView tvHumidify;

  @NonNull
  public final TextView tvHumidify2;

  @NonNull
  public final TextView tvLock;

  @NonNull
  public final TextView tvMute;

  @NonNull
  public final TextView tvSleep;

  @NonNull
  public final TextView tvStrangerSmell;

  @NonNull
  public final TextView tvTemp;

  @NonNull
  public final TextView tvTemp2;

  @NonNull
  public final TextView tvUv;

  @NonNull
  public final TextView tvWater;

  @NonNull
  public final View viewAqi;

  /**
   * Parameters follow the field order, alphabetical by name, and are assigned positionally; two
   * swapped arguments of the same type would compile and bind the wrong views.
   */
  protected FragmentAirPurifierBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout constrainApi, ConstraintLayout constrainApi2,
      ConstraintLayout constrainButton, ConstraintLayout constrainTile,
      ConstraintLayout frameLayout8, ConstraintLayout groupStrangerSmell, Guideline guideline1,
      Guideline guideline2, Guideline guideline3, Guideline guideline5, Guideline guideline7,
      View header, ImageButton ibCreateIon, ImageButton ibLight, ImageButton ibLock,
      ImageButton ibOnOff, ImageButton ibSleep, ImageButton ibSound, ImageView imageView19,
      ImageView imageView20, ImageView imageView202, ImageView imageView21, ImageView imageView212,
      ImageView imageView69, ImageView imgSmellCensor, View include33, ImageView ivFan,
      ImageView ivFilterScreen, ImageView ivHumi, ImageView ivLock, ImageView ivMoon,
      ImageView ivWater, AVLoadingIndicatorView pbCmd, AVLoadingIndicatorView pbCmdIon,
      AVLoadingIndicatorView pbCmdLock, AVLoadingIndicatorView pbCmdMute,
      AVLoadingIndicatorView pbCmdSleep, AVLoadingIndicatorView pbCmdUv, TickSeekBar sbFan,
      TickSeekBar sbHumidify, View smellDivider, TextView textView54, TextView textView542,
      TextView tvAqi, TextView tvAqi2, TextView tvAuto, TextView tvCreateIon, TextView tvFan,
      TextView tvFilterScreen, TextView tvHumi, TextView tvHumidify, TextView tvHumidify2,
      TextView tvLock, TextView tvMute, TextView tvSleep, TextView tvStrangerSmell, TextView tvTemp,
      TextView tvTemp2, TextView tvUv, TextView tvWater, View viewAqi) {
    // _localFieldCount tells ViewDataBinding how many observable fields the subclass tracks.
    super(_bindingComponent, _root, _localFieldCount);
    this.constrainApi = constrainApi;
    this.constrainApi2 = constrainApi2;
    this.constrainButton = constrainButton;
    this.constrainTile = constrainTile;
    this.frameLayout8 = frameLayout8;
    this.groupStrangerSmell = groupStrangerSmell;
    this.guideline1 = guideline1;
    this.guideline2 = guideline2;
    this.guideline3 = guideline3;
    this.guideline5 = guideline5;
    this.guideline7 = guideline7;
    this.header = header;
    this.ibCreateIon = ibCreateIon;
    this.ibLight = ibLight;
    this.ibLock = ibLock;
    this.ibOnOff = ibOnOff;
    this.ibSleep = ibSleep;
    this.ibSound = ibSound;
    this.imageView19 = imageView19;
    this.imageView20 = imageView20;
    this.imageView202 = imageView202;
    this.imageView21 = imageView21;
    this.imageView212 = imageView212;
    this.imageView69 = imageView69;
    this.imgSmellCensor = imgSmellCensor;
    this.include33 = include33;
    this.ivFan = ivFan;
    this.ivFilterScreen = ivFilterScreen;
    this.ivHumi = ivHumi;
    this.ivLock = ivLock;
    this.ivMoon = ivMoon;
    this.ivWater = ivWater;
    this.pbCmd = pbCmd;
    this.pbCmdIon = pbCmdIon;
    this.pbCmdLock = pbCmdLock;
    this.pbCmdMute = pbCmdMute;
    this.pbCmdSleep = pbCmdSleep;
    this.pbCmdUv = pbCmdUv;
    this.sbFan = sbFan;
    this.sbHumidify = sbHumidify;
    this.smellDivider = smellDivider;
    this.textView54 = textView54;
    this.textView542 = textView542;
    this.tvAqi = tvAqi;
    this.tvAqi2 = tvAqi2;
    this.tvAuto = tvAuto;
    this.tvCreateIon = tvCreateIon;
    this.tvFan = tvFan;
    this.tvFilterScreen = tvFilterScreen;
    this.tvHumi = tvHumi;
    this.tvHumidify = tvHumidify;
    this.tvHumidify2 = tvHumidify2;
    this.tvLock = tvLock;
    this.tvMute = tvMute;
    this.tvSleep = tvSleep;
    this.tvStrangerSmell = tvStrangerSmell;
    this.tvTemp = tvTemp;
    this.tvTemp2 = tvTemp2;
    this.tvUv = tvUv;
    this.tvWater = tvWater;
    this.viewAqi = viewAqi;
  }

  /**
   * Abstract here; storing the value into mModel is left to the subclass, since getModel reads
   * only that field.
   */
  public abstract void setModel(@Nullable AirPurifierMqttData model);

  @Nullable
  public AirPurifierMqttData getModel() {
    // Returns null until a model has been set.
    return mModel;
  }

  @NonNull
  public static FragmentAirPurifierBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates to the four-argument overload with the default DataBindingComponent; with
    // attachToRoot true and a non-null root, the view is added to root.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentAirPurifierBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates fragment_air_purifier and builds the binding for it; a non-null
    // root supplies layout parameters even when the view is not attached.
    return ViewDataBinding.<FragmentAirPurifierBinding>inflateInternal(inflater, R.layout.fragment_air_purifier, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentAirPurifierBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the result is detached and has no parent layout parameters.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentAirPurifierBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Same parentless path as above, with an explicit component.
    return ViewDataBinding.<FragmentAirPurifierBinding>inflateInternal(inflater, R.layout.fragment_air_purifier, null, false, component);
  }

  public static FragmentAirPurifierBinding bind(@NonNull View view) {
    // The view must already be the root of an inflated fragment_air_purifier layout, since the
    // result is cast to this type.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentAirPurifierBinding bind(@NonNull View view, @Nullable Object component) {
    return (FragmentAirPurifierBinding)bind(component, view, R.layout.fragment_air_purifier);
  }
}
