/*
 * Binds one AirPurifierMqttData model onto the air purifier screen's views for the sw600dp layout,
 * turning device state into icons, visibilities, texts, alpha and enabled flags. The constructor
 * maps the inflated hierarchy into 58 view slots, hands them to the base binding, clears the view
 * tags and schedules a first bind. setModel or invalidateAll set a bit in mDirtyFlags and request
 * a rebind. executeBindings later copies and clears those bits under the object lock, reads the
 * model once, derives every display value, and writes them to the views only when bit 0x1 or 0x2
 * was set. The model is the only bound variable and no observable fields are watched, so changes
 * made inside the model show only after setModel or invalidateAll is called again.
 */
package com.galrelia.smarthome.databinding;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.databinding.adapters.ViewBindingAdapter;

import com.galrelia.smarthome.R;
import com.galrelia.smarthome.service.model.device.airpurifier.AirPurifierMqttData;
import com.galrelia.smarthome.service.model.save.AirPurifierSave;

/**
 * The view fields and mModel that this class assigns are inherited from
 * FragmentAirPurifierBinding; this subclass supplies the slot mapping and the binding logic.
 */
public class FragmentAirPurifierBindingSw600dpImpl extends FragmentAirPurifierBinding  {

    /**
     * No included layouts are mapped, so null is passed as the includes table to mapBindings.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps ids of views that carry no binding expression to slots 39 through 57 of the
        // bindings array; slots 0 to 38 are filled by mapBindings from views the layout tags for
        // binding.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.header, 39);
        sViewsWithIds.put(R.id.guideline1, 40);
        sViewsWithIds.put(R.id.guideline2, 41);
        sViewsWithIds.put(R.id.viewTitle, 42);
        sViewsWithIds.put(R.id.smell_divider, 43);
        sViewsWithIds.put(R.id.tv_stranger_smell, 44);
        sViewsWithIds.put(R.id.textView54, 45);
        sViewsWithIds.put(R.id.textView542, 46);
        sViewsWithIds.put(R.id.viewAqi, 47);
        sViewsWithIds.put(R.id.viewFavorite2, 48);
        sViewsWithIds.put(R.id.viewHumidify2, 49);
        sViewsWithIds.put(R.id.viewFavorite, 50);
        sViewsWithIds.put(R.id.viewFilterScreen, 51);
        sViewsWithIds.put(R.id.viewSleep, 52);
        sViewsWithIds.put(R.id.viewUv, 53);
        sViewsWithIds.put(R.id.viewWater, 54);
        sViewsWithIds.put(R.id.viewTemp, 55);
        sViewsWithIds.put(R.id.viewHumidify, 56);
        // guideline3 takes slot 57, the highest index, which is why the constructor asks
        // mapBindings for 58 slots.
        sViewsWithIds.put(R.id.guideline3, 57);
    }

    /**
     * Public entry point: collects the views under root into an array and passes it to the private
     * constructor.
     */
    public FragmentAirPurifierBindingSw600dpImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 58 is the slot count, covering indices 0 to 57 across both tagged and id-mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 58, sIncludes, sViewsWithIds));
    }
    private FragmentAirPurifierBindingSw600dpImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passes 0 as the count of locally observed fields, matching onFieldChange, which ignores
        // every field change. Each slot is then cast to its widget type in the order the base
        // constructor takes them, and three slots get null instead of an array entry; a slot
        // holding the wrong widget type makes the cast throw ClassCastException.
        super(bindingComponent, root, 0
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[9]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[15]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[22]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[8]
            , (androidx.constraintlayout.widget.Guideline) bindings[40]
            , (androidx.constraintlayout.widget.Guideline) bindings[41]
            , (androidx.constraintlayout.widget.Guideline) bindings[57]
            , null
            , null
            , (android.view.View) bindings[39]
            , (android.widget.ImageButton) bindings[26]
            , (android.widget.ImageButton) bindings[24]
            , (android.widget.ImageButton) bindings[23]
            , (android.widget.ImageButton) bindings[35]
            , (android.widget.ImageButton) bindings[36]
            , (android.widget.ImageButton) bindings[25]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.ImageView) bindings[17]
            , (android.widget.ImageView) bindings[12]
            , (android.widget.ImageView) bindings[18]
            , (android.widget.ImageView) bindings[21]
            , (android.widget.ImageView) bindings[42]
            , null
            , (android.widget.ImageView) bindings[30]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.ImageView) bindings[34]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.ImageView) bindings[37]
            , (android.widget.ImageView) bindings[4]
            , (com.wang.avi.AVLoadingIndicatorView) bindings[56]
            , (com.wang.avi.AVLoadingIndicatorView) bindings[51]
            , (com.wang.avi.AVLoadingIndicatorView) bindings[48]
            , (com.wang.avi.AVLoadingIndicatorView) bindings[50]
            , (com.wang.avi.AVLoadingIndicatorView) bindings[55]
            , (com.wang.avi.AVLoadingIndicatorView) bindings[49]
            , (com.warkiz.tickseekbar.TickSeekBar) bindings[28]
            , (com.warkiz.tickseekbar.TickSeekBar) bindings[33]
            , (android.view.View) bindings[43]
            , (android.widget.TextView) bindings[45]
            , (android.widget.TextView) bindings[46]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[16]
            , (android.widget.TextView) bindings[31]
            , (android.widget.TextView) bindings[52]
            , (android.widget.TextView) bindings[29]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[32]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[19]
            , (android.widget.TextView) bindings[53]
            , (android.widget.TextView) bindings[54]
            , (android.widget.TextView) bindings[38]
            , (android.widget.TextView) bindings[44]
            , (android.widget.TextView) bindings[14]
            , (android.widget.TextView) bindings[20]
            , (android.widget.TextView) bindings[27]
            , (android.widget.TextView) bindings[5]
            , (android.view.View) bindings[47]
            );
        // Clears the binding tags that mapBindings used to find these views, so the markers are
        // not left on the live views.
        this.constrainApi.setTag(null);
        this.constrainApi2.setTag(null);
        this.constrainButton.setTag(null);
        this.constrainTile.setTag(null);
        this.frameLayout8.setTag(null);
        this.groupStrangerSmell.setTag(null);
        this.ibCreateIon.setTag(null);
        this.ibLight.setTag(null);
        this.ibLock.setTag(null);
        this.ibOnOff.setTag(null);
        this.ibSleep.setTag(null);
        this.ibSound.setTag(null);
        this.imageView19.setTag(null);
        this.imageView20.setTag(null);
        this.imageView202.setTag(null);
        this.imageView21.setTag(null);
        this.imageView212.setTag(null);
        this.imageView69.setTag(null);
        this.ivFan.setTag(null);
        this.ivFilterScreen.setTag(null);
        this.ivHumi.setTag(null);
        this.ivLock.setTag(null);
        this.ivMoon.setTag(null);
        this.ivWater.setTag(null);
        this.sbFan.setTag(null);
        this.sbHumidify.setTag(null);
        this.tvAqi.setTag(null);
        this.tvAqi2.setTag(null);
        this.tvAuto.setTag(null);
        this.tvFan.setTag(null);
        this.tvFilterScreen.setTag(null);
        this.tvHumi.setTag(null);
        this.tvHumidify.setTag(null);
        this.tvHumidify2.setTag(null);
        this.tvSleep.setTag(null);
        this.tvTemp.setTag(null);
        this.tvTemp2.setTag(null);
        this.tvUv.setTag(null);
        this.tvWater.setTag(null);
        // Marks root as belonging to this binding so the binding can be looked up from the view
        // later.
        setRootTag(root);
        // Schedules the first bind; until a model is set, executeBindings runs with a null model
        // and shows the default values.
        invalidateAll();
    }

    /**
     * Forces every view to be rewritten on the next pass, whichever variable changed.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, so a pending 0x1 model bit is replaced; both bits pass
                // the same 0x3 test, so the next pass still runs.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    /**
     * Reports true while any dirty bit remains, that is between setModel or invalidateAll and the
     * next executeBindings.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Generic setter used by the binding framework: only variable id 7 is accepted, and its value
     * must be an AirPurifierMqttData or null, otherwise the cast throws ClassCastException.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (7 == variableId) {
            setModel((com.galrelia.smarthome.service.model.device.airpurifier.AirPurifierMqttData) variable);
        }
        else {
            // Any other id is left untouched, and false tells the caller this layout has no such
            // variable.
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Stores the new model, flags it with bit 0x1, announces property 7 and asks for a rebind; the
     * views change only when executeBindings later runs.
     */
    @Override
    public void setModel(@Nullable com.galrelia.smarthome.service.model.device.airpurifier.AirPurifierMqttData Model) {
        // The field is written outside the synchronized block; only the dirty bits are guarded by
        // the lock.
        this.mModel = Model;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    /**
     * No model properties are observed, so field-change callbacks never mark anything dirty.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Recomputes every displayed value from mModel in one pass and writes them to the views. It
     * copies and clears mDirtyFlags under the lock first, so a setModel arriving mid-pass sets
     * fresh bits and triggers another pass instead of being erased.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // mModel is read once into a local, so the whole pass uses the same model even if setModel
        // replaces it meanwhile.
        AirPurifierMqttData model = mModel;
        // These defaults stand when the model or its info is null: every boolean false and every
        // number 0.
        boolean modelCheckBA400 = false;
        boolean modelHasStrangerSmell = false;
        AirPurifierSave modelAirPurifierInfo = null;
        int modelShowColorAQI = 0;
        boolean modelIsDisconnect = false;
        String modelConvertMP25 = null;
        boolean modelVisibilityHumidify = false;
        boolean modelShowOutOfWater = false;
        boolean modelShowActionOff = false;
        boolean modelShowDirtyFilter = false;
        int infoMute = 0;
        float infoTemp = 0.0F;
        int infoUv = 0;
        float infoHumi = 0.0F;
        int infoPwr = 0;
        int infoLock = 0;
        int infoMode = 0;
        int infoAnion = 0;
        int ba400Visibility = 0;
        int strangerSmellVisibility = 0;
        int disconnectVisibility = 0;
        String aqiText = null;
        int humidifyVisibleGone = 0;
        int humidifyVisibleInvisible = 0;
        int outOfWaterVisibility = 0;
        int actionOffVisibility = 0;
        int dirtyFilterVisibility = 0;
        boolean pwr0 = false;
        boolean lock1 = false;
        boolean modeNot1 = false;
        Drawable soundDrawable = null;
        String tempText = null;
        Drawable uvDrawable = null;
        String humiText = null;
        Drawable onOffDrawable = null;
        float controlsAlpha = 0.0F;
        boolean controlsEnabled = false;
        Drawable lockDrawable = null;
        int lockIconVisibility = 0;
        Drawable sleepDrawable = null;
        Drawable ionDrawable = null;
        float moonAlpha = 0.0F;
        boolean disconnectedWhilePowered = false;
        boolean hideControls = false;
        int fanSeekBarVisibility = 0;
        int controlsVisibility = 0;

        if ((dirtyFlags & 0x3L) != 0) {
                // With a null model every check below takes its false branch; for example,
                // checkBA400 false keeps the BA400-dependent temperature and humidity views
                // VISIBLE.
                if (model != null) {
                    // read model.checkBA400()
                    modelCheckBA400 = model.checkBA400();
                    // read model.hasStrangerSmell()
                    modelHasStrangerSmell = model.hasStrangerSmell();
                    // read model.airPurifierInfo
                    modelAirPurifierInfo = model.getAirPurifierInfo();
                    // read model.showColorAQI()
                    modelShowColorAQI = model.showColorAQI();
                    // read model.isDisconnect()
                    modelIsDisconnect = model.isDisconnect();
                    // read model.convertMP25()
                    modelConvertMP25 = model.convertMP25();
                    // read model.visibilityHumidify()
                    modelVisibilityHumidify = model.visibilityHumidify();
                    // read model.showOutOfWater()
                    modelShowOutOfWater = model.showOutOfWater();
                    // read model.showActionOff()
                    modelShowActionOff = model.showActionOff();
                    // read model.showDirtyFilter()
                    modelShowDirtyFilter = model.showDirtyFilter();
                }
            // Each block like this records the branch taken as an extra bit in the local
            // dirtyFlags copy. The copy is never written back, and of these bits only
            // 0x100000000000L is tested again, at the disconnect check further down.
            if((dirtyFlags & 0x3L) != 0) {
                if(modelCheckBA400) {
                        dirtyFlags |= 0x800L;
                }
                else {
                        dirtyFlags |= 0x400L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(modelHasStrangerSmell) {
                        dirtyFlags |= 0x2000000000L;
                }
                else {
                        dirtyFlags |= 0x1000000000L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(modelIsDisconnect) {
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x100L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(modelVisibilityHumidify) {
                        dirtyFlags |= 0x20L;
                        dirtyFlags |= 0x800000000L;
                }
                else {
                        dirtyFlags |= 0x10L;
                        dirtyFlags |= 0x400000000L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(modelShowOutOfWater) {
                        dirtyFlags |= 0x20000000L;
                }
                else {
                        dirtyFlags |= 0x10000000L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(modelShowActionOff) {
                        dirtyFlags |= 0x8000000000L;
                }
                else {
                        dirtyFlags |= 0x4000000000L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(modelShowDirtyFilter) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }
                // BA400, disconnect and out-of-water hide their views with INVISIBLE when true,
                // keeping layout space, while stranger smell uses GONE when false and so frees its
                // space.
                ba400Visibility = ((modelCheckBA400) ? (android.view.View.INVISIBLE) : (android.view.View.VISIBLE));
                strangerSmellVisibility = ((modelHasStrangerSmell) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                disconnectVisibility = ((modelIsDisconnect) ? (android.view.View.INVISIBLE) : (android.view.View.VISIBLE));
                // Because modelConvertMP25 is typed String, this resolves to
                // String.valueOf(Object), which yields the text null for a null value, including
                // when no model is set.
                aqiText = java.lang.String.valueOf(modelConvertMP25);
                // Two visibilities come from one flag: the UV button, UV label and humidify seek
                // bar use GONE, while the humidity icon and label use INVISIBLE so their slot
                // stays.
                humidifyVisibleGone = ((modelVisibilityHumidify) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                humidifyVisibleInvisible = ((modelVisibilityHumidify) ? (android.view.View.VISIBLE) : (android.view.View.INVISIBLE));
                outOfWaterVisibility = ((modelShowOutOfWater) ? (android.view.View.INVISIBLE) : (android.view.View.VISIBLE));
                actionOffVisibility = ((modelShowActionOff) ? (android.view.View.VISIBLE) : (android.view.View.INVISIBLE));
                dirtyFilterVisibility = ((modelShowDirtyFilter) ? (android.view.View.VISIBLE) : (android.view.View.INVISIBLE));
                // airPurifierInfo may be null even with a model present; then every info value
                // below stays 0, so each ==0 test is true, lock1 is false and mode is not 1.
                if (modelAirPurifierInfo != null) {
                    // read airPurifierInfo.getMute()
                    infoMute = modelAirPurifierInfo.getMute();
                    // read airPurifierInfo.getTemp()
                    infoTemp = modelAirPurifierInfo.getTemp();
                    // read airPurifierInfo.getUv()
                    infoUv = modelAirPurifierInfo.getUv();
                    // read airPurifierInfo.getHumi()
                    infoHumi = modelAirPurifierInfo.getHumi();
                    // read airPurifierInfo.getPwr()
                    infoPwr = modelAirPurifierInfo.getPwr();
                    // read airPurifierInfo.getLock()
                    infoLock = modelAirPurifierInfo.getLock();
                    // read airPurifierInfo.getMode()
                    infoMode = modelAirPurifierInfo.getMode();
                    // read airPurifierInfo.getAnion()
                    infoAnion = modelAirPurifierInfo.getAnion();
                }
                boolean mute0 = (infoMute == 0);
                // String.valueOf(float) prints at least one decimal, so a temperature of 25
                // becomes 25.0 and the label reads 25.0℃; a humidity of 45 likewise shows 45.0%.
                java.lang.String tempString = java.lang.String.valueOf(infoTemp);
                boolean uv0 = (infoUv == 0);
                java.lang.String humiString = java.lang.String.valueOf(infoHumi);
                // Power value 0 later selects button_turn_on, hides the controls and leaves unset
                // the branch bit that triggers the disconnect re-read.
                pwr0 = (infoPwr == 0);
                // Only lock value 1 disables and dims the controls, while any value other than 0
                // shows the lock icon; so a lock value of 2 shows the icon yet leaves controls
                // enabled at full alpha.
                lock1 = (infoLock == 1);
                boolean lock0 = (infoLock == 0);
                boolean mode1 = (infoMode == 1);
                // Mode exactly 1 chooses sleep_mode_2 and an undimmed moon; any other mode,
                // including 0 from a null info, uses sleep_mode_1.
                modeNot1 = (infoMode != 1);
                boolean anion0 = (infoAnion == 0);
                if((dirtyFlags & 0x3L) != 0) {
                    if(mute0) {
                            dirtyFlags |= 0x200000000L;
                    }
                    else {
                            dirtyFlags |= 0x100000000L;
                    }
                }
                if((dirtyFlags & 0x3L) != 0) {
                    if(uv0) {
                            dirtyFlags |= 0x800000L;
                    }
                    else {
                            dirtyFlags |= 0x400000L;
                    }
                }
                if((dirtyFlags & 0x3L) != 0) {
                    // A power value other than 0 sets 0x100000000000L here; that bit alone lets
                    // the later block re-read isDisconnect, so disconnection hides controls only
                    // while power is not 0.
                    if(pwr0) {
                            dirtyFlags |= 0x2000000L;
                            dirtyFlags |= 0x200000000000L;
                    }
                    else {
                            dirtyFlags |= 0x1000000L;
                            dirtyFlags |= 0x100000000000L;
                    }
                }
                if((dirtyFlags & 0x3L) != 0) {
                    if(lock1) {
                            dirtyFlags |= 0x2000L;
                            dirtyFlags |= 0x20000L;
                    }
                    else {
                            dirtyFlags |= 0x1000L;
                            dirtyFlags |= 0x10000L;
                    }
                }
                if((dirtyFlags & 0x3L) != 0) {
                    if(lock0) {
                            dirtyFlags |= 0x200000L;
                            dirtyFlags |= 0x80000000L;
                    }
                    else {
                            dirtyFlags |= 0x100000L;
                            dirtyFlags |= 0x40000000L;
                    }
                }
                if((dirtyFlags & 0x3L) != 0) {
                    if(mode1) {
                            dirtyFlags |= 0x80L;
                    }
                    else {
                            dirtyFlags |= 0x40L;
                    }
                }
                if((dirtyFlags & 0x3L) != 0) {
                    if(modeNot1) {
                            dirtyFlags |= 0x80000L;
                    }
                    else {
                            dirtyFlags |= 0x40000L;
                    }
                }
                if((dirtyFlags & 0x3L) != 0) {
                    if(anion0) {
                            dirtyFlags |= 0x80000000000L;
                    }
                    else {
                            dirtyFlags |= 0x40000000000L;
                    }
                }
                // Drawables are resolved through each button's own context on every bind pass, not
                // cached.
                soundDrawable = AppCompatResources.getDrawable(ibSound.getContext(), (mute0) ? (R.drawable.sound_1) : (R.drawable.ic_sound_on));
                // read String.valueOf(airPurifierInfo.getTemp()) + "℃"
                tempText = (tempString) + ("℃");
                uvDrawable = AppCompatResources.getDrawable(ibLight.getContext(), (uv0) ? (R.drawable.uv_1) : (R.drawable.uv_2));
                // read String.valueOf(airPurifierInfo.getHumi()) + "%"
                humiText = (humiString) + ("%");
                // Power 0 shows button_turn_on, and any other power value shows button_turn_off.
                onOffDrawable = (pwr0) ? (AppCompatResources.getDrawable(ibOnOff.getContext(), R.drawable.button_turn_on)) : (AppCompatResources.getDrawable(ibOnOff.getContext(), R.drawable.button_turn_off));
                // Lock value 1 dims to 0.4 alpha and disables the buttons and seek bars; ibLock
                // gets no enabled call here, so it keeps whatever enabled state it had.
                controlsAlpha = ((lock1) ? (0.4F) : (1.0F));
                controlsEnabled = !(lock1);
                // lock_1 is used for value 0, and lock_2 for every other value.
                lockDrawable = AppCompatResources.getDrawable(ibLock.getContext(), (lock0) ? (R.drawable.lock_1) : (R.drawable.lock_2));
                lockIconVisibility = ((lock0) ? (android.view.View.INVISIBLE) : (android.view.View.VISIBLE));
                if (mode1) {
                    sleepDrawable = AppCompatResources.getDrawable(ibSleep.getContext(), R.drawable.sleep_mode_2);
                }
                else {
                    sleepDrawable = AppCompatResources.getDrawable(ibSleep.getContext(), R.drawable.sleep_mode_1);
                }
                ionDrawable = AppCompatResources.getDrawable(ibCreateIon.getContext(), (anion0) ? (R.drawable.ion_1) : (R.drawable.ion_2));
        }
        // Runs on the same 0x3 condition as the block above, so lock1 and modeNot1 hold this
        // pass's values.
        if ((dirtyFlags & 0x3L) != 0) {
            // the moon icon is dimmed while locked or outside sleep mode
            boolean moonDimmed = lock1 || modeNot1;
            if((dirtyFlags & 0x3L) != 0) {
                if(moonDimmed) {
                        dirtyFlags |= 0x8000L;
                }
                else {
                        dirtyFlags |= 0x4000L;
                }
            }
            // Example: lock 0 and mode 1 give alpha 1.0; lock 1, or any mode but 1, gives 0.4.
            moonAlpha = ((moonDimmed) ? (0.4F) : (1.0F));
        }
        // The bit is set above only when flags 0x3 were dirty and power was not 0; when power is
        // 0, hideControls is true anyway, so the re-read is skipped.
        if ((dirtyFlags & 0x100000000000L) != 0) {
                // A null model leaves disconnectedWhilePowered false, so with no model the
                // controls are hidden only through the power-0 default.
                if (model != null) {
                    // read model.isDisconnect()
                    disconnectedWhilePowered = model.isDisconnect();
                }
        }
        // Example: power 1 while connected shows the controls; power 0, or power 1 while
        // disconnected, hides them.
        if ((dirtyFlags & 0x3L) != 0) {
            // controls are hidden while powered off or disconnected
            hideControls = pwr0 || disconnectedWhilePowered;
            if((dirtyFlags & 0x3L) != 0) {
                if(hideControls) {
                        dirtyFlags |= 0x8000000L;
                        dirtyFlags |= 0x20000000000L;
                }
                else {
                        dirtyFlags |= 0x4000000L;
                        dirtyFlags |= 0x10000000000L;
                }
            }
            // Hidden controls differ in kind: the fan seek bar becomes GONE and releases its
            // space, while the other controls become INVISIBLE.
            fanSeekBarVisibility = ((hideControls) ? (android.view.View.GONE) : (android.view.View.VISIBLE));
            controlsVisibility = ((hideControls) ? (android.view.View.INVISIBLE) : (android.view.View.VISIBLE));
        }
        // Every view write sits behind the 0x3 test, so a pass with no dirty bits changes nothing
        // on screen.
        if ((dirtyFlags & 0x3L) != 0) {
            this.constrainApi.setVisibility(controlsVisibility);
            // constrainApi2 is driven by showActionOff alone, independent of the power and
            // disconnect state that governs the neighbouring containers.
            this.constrainApi2.setVisibility(actionOffVisibility);
            this.constrainButton.setVisibility(controlsVisibility);
            this.constrainTile.setVisibility(controlsVisibility);
            this.groupStrangerSmell.setVisibility(strangerSmellVisibility);
            ViewBindingAdapter.setBackground(this.ibCreateIon, ionDrawable);
            this.ibCreateIon.setEnabled(controlsEnabled);
            ViewBindingAdapter.setBackground(this.ibLight, uvDrawable);
            this.ibLight.setEnabled(controlsEnabled);
            this.ibLight.setVisibility(humidifyVisibleGone);
            // ibLock gets its background but no enabled or alpha update.
            ViewBindingAdapter.setBackground(this.ibLock, lockDrawable);
            ViewBindingAdapter.setBackground(this.ibOnOff, onOffDrawable);
            this.ibOnOff.setEnabled(controlsEnabled);
            ViewBindingAdapter.setBackground(this.ibSleep, sleepDrawable);
            this.ibSleep.setEnabled(controlsEnabled);
            this.ibSleep.setVisibility(controlsVisibility);
            ViewBindingAdapter.setBackground(this.ibSound, soundDrawable);
            this.ibSound.setEnabled(controlsEnabled);
            // The two disconnect images turn INVISIBLE when disconnected.
            this.imageView19.setVisibility(disconnectVisibility);
            // When checkBA400 is true these four images plus the temperature and humidity labels
            // all turn INVISIBLE.
            this.imageView20.setVisibility(ba400Visibility);
            this.imageView202.setVisibility(ba400Visibility);
            this.imageView21.setVisibility(ba400Visibility);
            this.imageView212.setVisibility(ba400Visibility);
            this.imageView69.setVisibility(disconnectVisibility);
            this.ivFan.setVisibility(controlsVisibility);
            this.ivFilterScreen.setVisibility(dirtyFilterVisibility);
            this.ivHumi.setVisibility(humidifyVisibleInvisible);
            this.ivLock.setVisibility(lockIconVisibility);
            this.ivMoon.setVisibility(controlsVisibility);
            this.ivWater.setVisibility(outOfWaterVisibility);
            this.sbFan.setVisibility(fanSeekBarVisibility);
            this.sbFan.setEnabled(controlsEnabled);
            this.sbHumidify.setVisibility(humidifyVisibleGone);
            this.sbHumidify.setEnabled(controlsEnabled);
            // Both AQI labels share the same text and color; showColorAQI is used directly as a
            // color int, so 0 from a null model is fully transparent.
            TextViewBindingAdapter.setText(this.tvAqi, aqiText);
            this.tvAqi.setTextColor(modelShowColorAQI);
            TextViewBindingAdapter.setText(this.tvAqi2, aqiText);
            this.tvAqi2.setTextColor(modelShowColorAQI);
            this.tvAuto.setVisibility(controlsVisibility);
            this.tvFan.setVisibility(controlsVisibility);
            this.tvFilterScreen.setVisibility(dirtyFilterVisibility);
            this.tvHumi.setVisibility(humidifyVisibleInvisible);
            // tvHumidify and tvHumidify2 show the humidity text but take their visibility from the
            // BA400 check, not from visibilityHumidify.
            TextViewBindingAdapter.setText(this.tvHumidify, humiText);
            this.tvHumidify.setVisibility(ba400Visibility);
            TextViewBindingAdapter.setText(this.tvHumidify2, humiText);
            this.tvHumidify2.setVisibility(ba400Visibility);
            this.tvSleep.setVisibility(controlsVisibility);
            this.tvTemp.setVisibility(ba400Visibility);
            TextViewBindingAdapter.setText(this.tvTemp, tempText);
            TextViewBindingAdapter.setText(this.tvTemp2, tempText);
            this.tvTemp2.setVisibility(ba400Visibility);
            this.tvUv.setVisibility(humidifyVisibleGone);
            this.tvWater.setVisibility(outOfWaterVisibility);
            // View.setAlpha exists from API level 11, so older devices keep full opacity and only
            // the enabled state reflects the lock.
            if (getBuildSdkInt() >= 11) {
                this.ibCreateIon.setAlpha(controlsAlpha);
                this.ibLight.setAlpha(controlsAlpha);
                this.ibOnOff.setAlpha(controlsAlpha);
                this.ibSleep.setAlpha(controlsAlpha);
                this.ibSound.setAlpha(controlsAlpha);
                // The moon uses its own alpha, which also dims outside sleep mode, unlike the
                // lock-only alpha of the other controls.
                this.ivMoon.setAlpha(moonAlpha);
                this.sbHumidify.setAlpha(controlsAlpha);
                this.tvAuto.setAlpha(controlsAlpha);
            }
        }
    }
    /**
     * Bit 0x1 marks a new model and 0x2 a full invalidation; the all-ones starting value is
     * replaced with 0x2 by invalidateAll in the constructor before any pass runs.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
