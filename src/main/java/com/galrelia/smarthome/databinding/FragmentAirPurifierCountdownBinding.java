/*
 * Declares the typed view holder for the fragment_air_purifier_countdown layout: one final field
 * per view the code needs, plus a bindable model slot of type AirPurifierMqttData. Callers get an
 * instance through the static inflate or bind methods, which pass that layout resource to the data
 * binding library. The library then builds a concrete subclass, such as
 * FragmentAirPurifierCountdownBindingImpl, whose constructor fills these fields. That subclass
 * reads mModel in executeBindings to show, hide and enable the countdown controls, so assigning a
 * model through setModel is what drives the screen state.
 */
package com.galrelia.smarthome.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.model.device.airpurifier.AirPurifierMqttData;

public abstract class  FragmentAirPurifierCountdownBinding extends ViewDataBinding {
    /**
     * Visible only while the model's timer is nonzero, and enabled unless lock equals 1.
     */
    @NonNull
    public final AppCompatButton btnCancelAir;
    /**
     * Shown only when the timer is 0 and the model reports isPO800 or isPO600; btnPrevious always
     * gets this same visibility.
     */
    @NonNull
    public final ImageView btnNext;
    @NonNull
    public final ImageView btnPrevious;
    /**
     * Visible only while the timer is 0, the same as constrainButtonCountDown and tvCoutDownAir,
     * and enabled unless lock equals 1.
     */
    @NonNull
    public final AppCompatButton btnStartAir;
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout constrainButtonCountDown;
    @NonNull
    public final RadioGroup groupRadioCountdown;
    @NonNull
    public final Guideline guideline1;
    @NonNull
    public final Guideline guideline2;
    @NonNull
    public final View header;
    @NonNull
    public final ImageView imgBG;
    @NonNull
    public final ImageView imgBG1;
    @NonNull
    public final ImageView imgBG3;
    /**
     * executeBindings sets none of the twelve radio buttons, nor groupRadioCountdown or
     * scrollView; their state comes only from code that holds this binding.
     */
    @NonNull
    public final RadioButton rdEight;
    @NonNull
    public final RadioButton rdEleven;
    @NonNull
    public final RadioButton rdFive;
    @NonNull
    public final RadioButton rdFour;
    @NonNull
    public final RadioButton rdNine;
    @NonNull
    public final RadioButton rdOne;
    @NonNull
    public final RadioButton rdSeven;
    @NonNull
    public final RadioButton rdSix;
    @NonNull
    public final RadioButton rdTen;
    @NonNull
    public final RadioButton rdThree;
    @NonNull
    public final RadioButton rdTwelve;
    @NonNull
    public final RadioButton rdTwo;
    @NonNull
    public final HorizontalScrollView scrollView;
    @NonNull
    public final TextView tvCoutDownAir;
    @NonNull
    public final TextView tvTitle;
    @NonNull
    public final TextView txtTimeCountdown;
    /**
     * Written by setModel in the subclasses and read once per binding pass; null is allowed and
     * makes the bindings treat timer and lock as 0.
     */
    @Bindable
    protected AirPurifierMqttData mModel;

    /**
     * Only subclasses call this, passing views already found in the inflated hierarchy;
     * _localFieldCount is the number of observable fields the subclass tracks, which is 0 in both
     * implementations shown.
     */
    protected FragmentAirPurifierCountdownBinding(Object _bindingComponent, View _root, int _localFieldCount,
        AppCompatButton btnCancelAir, ImageView btnNext, ImageView btnPrevious,
        AppCompatButton btnStartAir,
        androidx.constraintlayout.widget.ConstraintLayout constrainButtonCountDown,
        RadioGroup groupRadioCountdown, Guideline guideline1, Guideline guideline2, View header,
        ImageView imgBG, ImageView imgBG1, ImageView imgBG3, RadioButton rdEight,
        RadioButton rdEleven, RadioButton rdFive, RadioButton rdFour, RadioButton rdNine,
        RadioButton rdOne, RadioButton rdSeven, RadioButton rdSix, RadioButton rdTen,
        RadioButton rdThree, RadioButton rdTwelve, RadioButton rdTwo, HorizontalScrollView scrollView,
        TextView tvCoutDownAir, TextView tvTitle, TextView txtTimeCountdown) {
        super(_bindingComponent, _root, _localFieldCount);
        this.btnCancelAir = btnCancelAir;
        this.btnNext = btnNext;
        this.btnPrevious = btnPrevious;
        this.btnStartAir = btnStartAir;
        this.constrainButtonCountDown = constrainButtonCountDown;
        this.groupRadioCountdown = groupRadioCountdown;
        this.guideline1 = guideline1;
        this.guideline2 = guideline2;
        this.header = header;
        this.imgBG = imgBG;
        this.imgBG1 = imgBG1;
        this.imgBG3 = imgBG3;
        this.rdEight = rdEight;
        this.rdEleven = rdEleven;
        this.rdFive = rdFive;
        this.rdFour = rdFour;
        this.rdNine = rdNine;
        this.rdOne = rdOne;
        this.rdSeven = rdSeven;
        this.rdSix = rdSix;
        this.rdTen = rdTen;
        this.rdThree = rdThree;
        this.rdTwelve = rdTwelve;
        this.rdTwo = rdTwo;
        this.scrollView = scrollView;
        this.tvCoutDownAir = tvCoutDownAir;
        this.tvTitle = tvTitle;
        this.txtTimeCountdown = txtTimeCountdown;
    }

    /**
     * Implementations store the model, mark it dirty and request a rebind, so the views change on
     * the next binding pass rather than inside this call.
     */
    public abstract void setModel(@Nullable AirPurifierMqttData model);

    /**
     * Returns whatever setModel last stored, which may be null before any model is assigned.
     */
    @Nullable
    public AirPurifierMqttData getModel() {
        return mModel;
    }

    /**
     * Uses the default component set on DataBindingUtil; with attachToRoot false, root only
     * supplies layout parameters and the new view is not added to it.
     */
    @NonNull
    public static FragmentAirPurifierCountdownBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentAirPurifierCountdownBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<FragmentAirPurifierCountdownBinding>inflateInternal(inflater, R.layout.fragment_air_purifier_countdown, root, attachToRoot, component);
    }

    /**
     * Inflates with no parent, so the root view gets no layout parameters until a container adds
     * it.
     */
    @NonNull
    public static FragmentAirPurifierCountdownBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentAirPurifierCountdownBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable Object component) {
        return ViewDataBinding.<FragmentAirPurifierCountdownBinding>inflateInternal(inflater, R.layout.fragment_air_purifier_countdown, null, false, component);
    }

    /**
     * Wraps a view that was already inflated from fragment_air_purifier_countdown, using the
     * default component.
     */
    public static FragmentAirPurifierCountdownBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Casts the library's result to this type, so the view must come from the same layout
     * resource.
     */
    @Deprecated
    public static FragmentAirPurifierCountdownBinding bind(@NonNull View view,
        @Nullable Object component) {
        return (FragmentAirPurifierCountdownBinding)bind(component, view, R.layout.fragment_air_purifier_countdown);
    }
}
