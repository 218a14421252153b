/*
 * Binds an AirPurifierMqttData model onto the air purifier screen's views, turning device readings
 * and status checks into texts, text colors, icon drawables, enabled states, alpha and visibility.
 * The public constructor maps the inflated layout into a 60-slot array, hands the views to the
 * parent binding, and calls invalidateAll, which marks everything dirty and schedules a rebind.
 * setModel, called directly or through setVariable with id 7, stores the model, sets dirty bit 0x1
 * and schedules a rebind. executeBindings later snapshots and clears the dirty bits under the
 * object's lock, derives every value from the model, and writes all views in one pass whenever bit
 * 0x1 or 0x2 was set. Changes made inside the model object are not observed, so a new reading
 * reaches the screen only when setModel or invalidateAll is called again.
 */
package com.galrelia.smarthome.databinding;

import android.view.View;

import com.galrelia.smarthome.R;

/**
 * Fills the view fields declared by FragmentAirPurifierBinding and supplies the binding logic for
 * its single variable, the model, tracked with two 64-bit dirty words.
 */
public class FragmentAirPurifierBindingImpl extends FragmentAirPurifierBinding {

    /**
     * Null because no included layout gets its own binding here; the view under R.id.include33 is
     * mapped as a plain View at slot 39.
     */
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps the layout ids of views that get no binding expression to their slots in the bindings
     * array, 38 through 59; the lower slots are filled by mapBindings from the layout itself, so
     * the two ranges must not overlap and must stay below the array size of 60.
     */
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Each slot number here must match the index read in the private constructor, e.g.
        // R.id.header at slot 38 is passed on as bindings[38] cast to android.view.View.
        sViewsWithIds.put(R.id.header, 38);
        sViewsWithIds.put(R.id.include33, 39);
        sViewsWithIds.put(R.id.guideline1, 40);
        sViewsWithIds.put(R.id.guideline2, 41);
        sViewsWithIds.put(R.id.imageView43, 42);
        sViewsWithIds.put(R.id.smell_divider, 43);
        sViewsWithIds.put(R.id.tv_stranger_smell, 44);
        sViewsWithIds.put(R.id.textView54, 45);
        sViewsWithIds.put(R.id.textView542, 46);
        sViewsWithIds.put(R.id.viewAqi, 47);
        sViewsWithIds.put(R.id.avi_dust, 48);
        sViewsWithIds.put(R.id.avi_pm, 49);
        sViewsWithIds.put(R.id.avi_smog, 50);
        sViewsWithIds.put(R.id.avi_staff, 51);
        sViewsWithIds.put(R.id.tvAQIScreen, 52);
        sViewsWithIds.put(R.id.tvPollutedScreen, 53);
        sViewsWithIds.put(R.id.tvStrandSceen, 54);
        sViewsWithIds.put(R.id.avi_ul, 55);
        sViewsWithIds.put(R.id.avini_smoke, 56);
        sViewsWithIds.put(R.id.guideline3, 57);
        sViewsWithIds.put(R.id.guideline5, 58);
        sViewsWithIds.put(R.id.guideline7, 59);
    }

    public FragmentAirPurifierBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root) {
        // Collects the inflated views into an array of 60 entries indexed by slot; the private
        // constructor then casts each slot to the type the parent expects.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 60, sIncludes, sViewsWithIds));
    }
    /**
     * Receives the filled array; a slot left empty stays null, and casting null succeeds, so the
     * parent field would simply be null.
     */
    private FragmentAirPurifierBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Views are passed in the parent constructor's parameter order, not slot order, so a
        // layout change means updating both the slot numbers and this order; one position receives
        // null because no slot maps to it. The 0 is the number of observable fields this binding
        // listens to, matching onFieldChange, which reacts to none.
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
            , (androidx.constraintlayout.widget.Guideline) bindings[58]
            , (androidx.constraintlayout.widget.Guideline) bindings[59]
            , (android.view.View) bindings[38]
            , (android.widget.ImageButton) bindings[26]
            , (android.widget.ImageButton) bindings[24]
            , (android.widget.ImageButton) bindings[23]
            , (android.widget.ImageButton) bindings[34]
            , (android.widget.ImageButton) bindings[35]
            , (android.widget.ImageButton) bindings[25]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.ImageView) bindings[18]
            , (android.widget.ImageView) bindings[12]
            , (android.widget.ImageView) bindings[19]
            , (android.widget.ImageView) bindings[16]
            , (android.widget.ImageView) bindings[42]
            , (android.view.View) bindings[39]
            , (android.widget.ImageView) bindings[29]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.ImageView) bindings[33]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.ImageView) bindings[36]
            , (android.widget.ImageView) bindings[4]
            , (com.wang.avi.AVLoadingIndicatorView) bindings[56]
            , (com.wang.avi.AVLoadingIndicatorView) bindings[51]
            , (com.wang.avi.AVLoadingIndicatorView) bindings[48]
            , (com.wang.avi.AVLoadingIndicatorView) bindings[50]
            , (com.wang.avi.AVLoadingIndicatorView) bindings[55]
            , (com.wang.avi.AVLoadingIndicatorView) bindings[49]
            , (com.warkiz.tickseekbar.TickSeekBar) bindings[28]
            , (com.warkiz.tickseekbar.TickSeekBar) bindings[32]
            , (android.view.View) bindings[43]
            , (android.widget.TextView) bindings[45]
            , (android.widget.TextView) bindings[46]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[17]
            , null
            , (android.widget.TextView) bindings[52]
            , (android.widget.TextView) bindings[30]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[31]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[20]
            , (android.widget.TextView) bindings[53]
            , (android.widget.TextView) bindings[54]
            , (android.widget.TextView) bindings[37]
            , (android.widget.TextView) bindings[44]
            , (android.widget.TextView) bindings[14]
            , (android.widget.TextView) bindings[21]
            , (android.widget.TextView) bindings[27]
            , (android.widget.TextView) bindings[5]
            , (android.view.View) bindings[47]
            );
        // Clears the tag on each view that executeBindings later writes, once mapBindings has
        // located it.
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
        // Records this binding on the root view so it can be looked up from that view.
        setRootTag(root);
        // Marks everything dirty and schedules the first executeBindings, so the views show the
        // null-model defaults before any setModel arrives.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 0x2 stands for full invalidation; executeBindings treats it like a model
                // change because it tests the 0x3 mask. Assigning instead of OR-ing drops any
                // pending 0x1 bit and the all-ones start value, which is harmless since 0x2 alone
                // recomputes everything.
                mDirtyFlags = 0x2L;
                mDirtyFlags_1 = 0x0L;
        }
        // Runs after the lock is released, so the scheduled pass can take the lock itself.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Both words are read under the same lock that setModel and executeBindings use, so a bit
        // set on another thread is seen here.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
            if (mDirtyFlags_1 != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Id 7 is the only variable this binding accepts; any other id leaves state unchanged and
        // returns false so the caller knows it was not handled. The cast throws ClassCastException
        // for an object of another type, while null is accepted and bound as an absent model.
        if (7 == variableId) {
            setModel((com.galrelia.smarthome.service.model.device.airpurifier.AirPurifierMqttData) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setModel(com.galrelia.smarthome.service.model.device.airpurifier.AirPurifierMqttData Model) {
        this.mModel = Model;
        synchronized(this) {
            // Bit 0x1 marks the model as changed; executeBindings clears it after recomputing.
            mDirtyFlags |= 0x1L;
        }
        // Notifies listeners of property id 7, the same id setVariable accepts, then schedules a
        // rebind; several setModel calls before the pass runs collapse into one pass using the
        // last model.
        notifyPropertyChanged(7);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so field change callbacks never cause a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        // The flags are copied to a local and both words zeroed under the lock, so a setModel
        // arriving while this pass runs sets a fresh bit and triggers another pass instead of
        // being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
            mDirtyFlags_1 = 0;
        }
        // The model is read once into a local so the whole pass uses one object even if setModel
        // swaps it midway.
        com.galrelia.smarthome.service.model.device.airpurifier.AirPurifierMqttData model = mModel;
        // These defaults apply when the model or its info is null; a visibility of 0 is
        // View.VISIBLE.
        com.galrelia.smarthome.service.model.save.AirPurifierSave modelAirPurifierInfo = null;
        boolean modelCheckBA400 = false;
        boolean pwrOff = false;
        boolean lockOn = false;
        boolean notSleepMode = false;
        boolean controlsEnabled = false;
        float controlsAlpha = 0f;
        int modelShowColorAQI = 0;
        java.lang.String modelAqi = null;
        java.lang.String humiText = null;
        java.lang.String tempText = null;
        android.graphics.drawable.Drawable ibCreateIonBackground = null;
        android.graphics.drawable.Drawable ibLightBackground = null;
        android.graphics.drawable.Drawable ibLockBackground = null;
        android.graphics.drawable.Drawable ibOnOffBackground = null;
        android.graphics.drawable.Drawable ibSleepBackground = null;
        android.graphics.drawable.Drawable ibSoundBackground = null;
        int groupStrangerSmellVisibility = 0;
        int constrainApi2Visibility = 0;
        int humidifyFeatureVisibility = 0;
        int ivLockVisibility = 0;
        int disconnectVisibility = 0;
        int ba400GoneVisibility = 0;
        int ba400InvisibleVisibility = 0;
        int dirtyFilterVisibility = 0;
        int outOfWaterVisibility = 0;

        // Every value below is derived only when bit 0x1 (setModel) or 0x2 (invalidateAll) is set;
        // otherwise the defaults stay and the view writes at the end are skipped as well.
        if ((dirtyFlags & 0x3L) != 0) {
            boolean modelHasStrangerSmell = false;
            boolean modelDisconnect = false;
            java.lang.String modelConvertMP25 = null;
            boolean modelVisibilityHumidify = false;
            boolean modelShowOutOfWater = false;
            boolean modelShowActionOff = false;
            boolean modelShowDirtyFilter = false;

                // With a null model every reading keeps its default: not BA400, no stranger smell,
                // connected, humidify features hidden, no warnings, color 0 and a null AQI string.
                if (model != null) {
                    // read model.checkBA400
                    modelCheckBA400 = model.checkBA400();
                    // read model.hasStrangerSmell
                    modelHasStrangerSmell = model.hasStrangerSmell();
                    // read model.airPurifierInfo
                    modelAirPurifierInfo = model.getAirPurifierInfo();
                    // read model.showColorAQI
                    modelShowColorAQI = model.showColorAQI();
                    // read model.isDisconnect
                    modelDisconnect = model.isDisconnect();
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
            // Each status picks one of two bits and ORs it into the local copy of the flags; later
            // blocks test some of them (0x4000, 0x400000, 0x100000000000000, 0x4000000000000000)
            // to decide whether to read isDisconnect or the fan speed. The inner 0x3 test repeats
            // the outer one, so it passes whenever this code runs.
            if((dirtyFlags & 0x3L) != 0) {
                if(modelCheckBA400) {
                        dirtyFlags |= 0x800L;
                        dirtyFlags |= 0x80000000000000L;
                }
                else {
                        dirtyFlags |= 0x400L;
                        dirtyFlags |= 0x40000000000000L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(modelHasStrangerSmell) {
                        dirtyFlags |= 0x2000000000000L;
                }
                else {
                        dirtyFlags |= 0x1000000000000L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(modelDisconnect) {
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x100L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(modelVisibilityHumidify) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(modelShowOutOfWater) {
                        dirtyFlags |= 0x200000L;
                }
                else {
                        dirtyFlags |= 0x100000L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(modelShowActionOff) {
                        dirtyFlags |= 0x8000000000000L;
                }
                else {
                        dirtyFlags |= 0x4000000000000L;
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
            // Visibility codes follow android.view.View: 0 VISIBLE, 4 INVISIBLE, 8 GONE. A BA400
            // model hides both readout sets, the first as GONE so the layout closes the gap and
            // the second as INVISIBLE so it keeps its space.
            ba400InvisibleVisibility = modelCheckBA400 ? 4 : 0;
            ba400GoneVisibility = modelCheckBA400 ? 8 : 0;
            groupStrangerSmellVisibility = modelHasStrangerSmell ? 0 : 8;
            disconnectVisibility = modelDisconnect ? 4 : 0;
            // A null from convertMP25 becomes the text "null" through String.valueOf(Object); this
            // is also what a null model produces.
            modelAqi = String.valueOf(modelConvertMP25);
            humidifyFeatureVisibility = modelVisibilityHumidify ? 0 : 8;
            // Warnings show only while the model reports them; when cleared, the water, filter and
            // actionOff views turn INVISIBLE and keep their space.
            outOfWaterVisibility = modelShowOutOfWater ? 0 : 4;
            constrainApi2Visibility = modelShowActionOff ? 0 : 4;
            dirtyFilterVisibility = modelShowDirtyFilter ? 0 : 4;

            int mute = 0;
            float temp = 0f;
            int uv = 0;
            float humi = 0f;
            int pwr = 0;
            int anion = 0;
            int lock = 0;
            int mode = 0;
                // With no device info every field stays 0, so mute, uv, pwr, lock, mode and anion
                // all count as their 0 state and temp and humi render as 0.0.
                if (modelAirPurifierInfo != null) {
                    mute = modelAirPurifierInfo.getMute();
                    temp = modelAirPurifierInfo.getTemp();
                    uv = modelAirPurifierInfo.getUv();
                    humi = modelAirPurifierInfo.getHumi();
                    pwr = modelAirPurifierInfo.getPwr();
                    lock = modelAirPurifierInfo.getLock();
                    mode = modelAirPurifierInfo.getMode();
                    anion = modelAirPurifierInfo.getAnion();
                }
            boolean muteOff = mute == 0;
            java.lang.String stringValueOfModelTemp = String.valueOf(temp);
            boolean uvOff = uv == 0;
            java.lang.String stringValueOfModelHumi = String.valueOf(humi);
            pwrOff = pwr == 0;
            // Lock uses two separate tests: lock 1 disables and dims controls, lock 0 selects the
            // lock_1 icon and makes ivLock INVISIBLE; any other value, say 2, is neither, so
            // controls stay enabled while the lock_2 icon and ivLock still show.
            lockOn = lock == 1;
            boolean lockOff = lock == 0;
            // Only mode 1 counts as sleep; sleepMode and notSleepMode are always opposites.
            boolean sleepMode = mode == 1;
            notSleepMode = mode != 1;
            boolean anionOff = anion == 0;
            if((dirtyFlags & 0x3L) != 0) {
                if(muteOff) {
                        dirtyFlags |= 0x80000000000L;
                }
                else {
                        dirtyFlags |= 0x40000000000L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(uvOff) {
                        dirtyFlags |= 0x8000000L;
                }
                else {
                        dirtyFlags |= 0x4000000L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(pwrOff) {
                        dirtyFlags |= 0x8000L;
                        dirtyFlags |= 0x200000000L;
                        dirtyFlags |= 0x200000000000L;
                        dirtyFlags |= 0x8000000000000000L;
                }
                else {
                        dirtyFlags |= 0x4000L;
                        dirtyFlags |= 0x100000000L;
                        dirtyFlags |= 0x100000000000L;
                        dirtyFlags |= 0x4000000000000000L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(lockOn) {
                        dirtyFlags |= 0x20000L;
                        dirtyFlags |= 0x20000000000000L;
                }
                else {
                        dirtyFlags |= 0x10000L;
                        dirtyFlags |= 0x10000000000000L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(lockOff) {
                        dirtyFlags |= 0x2000000L;
                        dirtyFlags |= 0x20000000000L;
                }
                else {
                        dirtyFlags |= 0x1000000L;
                        dirtyFlags |= 0x10000000000L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(sleepMode) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(notSleepMode) {
                        dirtyFlags |= 0x200000000000000L;
                }
                else {
                        dirtyFlags |= 0x100000000000000L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(anionOff) {
                        dirtyFlags |= 0x2000000000000000L;
                }
                else {
                        dirtyFlags |= 0x1000000000000000L;
                }
            }
            ibSoundBackground = androidx.appcompat.content.res.AppCompatResources.getDrawable(this.ibSound.getContext(),
                    muteOff ? R.drawable.sound_1 : R.drawable.ic_sound_on);
            // Example: temp 23.5 gives "23.5℃"; humi 45 gives "45.0%" because String.valueOf on a
            // float keeps a decimal part.
            tempText = stringValueOfModelTemp + "\u2103";
            ibLightBackground = androidx.appcompat.content.res.AppCompatResources.getDrawable(this.ibLight.getContext(),
                    uvOff ? R.drawable.uv_1 : R.drawable.uv_2);
            humiText = stringValueOfModelHumi + "%";
            // pwr 0 selects button_turn_off; any nonzero pwr selects button_turn_on.
            if (pwrOff) {
                ibOnOffBackground = androidx.appcompat.content.res.AppCompatResources.getDrawable(this.ibOnOff.getContext(), R.drawable.button_turn_off);
            } else {
                ibOnOffBackground = androidx.appcompat.content.res.AppCompatResources.getDrawable(this.ibOnOff.getContext(), R.drawable.button_turn_on);
            }
            // With lock 1, ibCreateIon, ibLight, ibOnOff, ibSleep, ibSound, sbFan and sbHumidify
            // are disabled and the five buttons fade to 0.3 alpha; ibLock's enabled state is not
            // set anywhere in this pass.
            controlsEnabled = !lockOn;
            controlsAlpha = lockOn ? 0.3f : 1.0f;
            ibLockBackground = androidx.appcompat.content.res.AppCompatResources.getDrawable(this.ibLock.getContext(),
                    lockOff ? R.drawable.lock_1 : R.drawable.lock_2);
            // ivLock shows unless lock is exactly 0.
            ivLockVisibility = lockOff ? 4 : 0;
            if (sleepMode) {
                ibSleepBackground = androidx.appcompat.content.res.AppCompatResources.getDrawable(this.ibSleep.getContext(), R.drawable.sleep_mode_2);
            } else {
                ibSleepBackground = androidx.appcompat.content.res.AppCompatResources.getDrawable(this.ibSleep.getContext(), R.drawable.sleep_mode_1);
            }
            ibCreateIonBackground = androidx.appcompat.content.res.AppCompatResources.getDrawable(this.ibCreateIon.getContext(),
                    anionOff ? R.drawable.ion_1 : R.drawable.ion_2);
        }

        boolean disconnect = false;
        boolean offOrDisconnected = false;
        // Bits 0x4000 and 0x4000000000000000 are set only when power is on, so isDisconnect is
        // read here only for a powered device; offOrDisconnected then means powered and
        // disconnected, and the power-off case is folded in further down.
        if ((dirtyFlags & 0x4000000000004000L) != 0) {
                if (model != null) {
                    // read model.isDisconnect
                    disconnect = model.isDisconnect();
                }
            offOrDisconnected = (dirtyFlags & 0x4000000000000000L) != 0 && disconnect;
        }
        // read model.airPurifierInfo.spd
        boolean notSleepOrFanRunning = (dirtyFlags & 0x100000000000000L) != 0
                && (modelAirPurifierInfo != null ? modelAirPurifierInfo.getSpd() : 0) != 0;

        boolean offOrBA400 = false;
        if ((dirtyFlags & 0x3L) != 0) {
            // Power off or a BA400 model both hide the humidify controls; the bit 0x400000, chosen
            // when neither holds, marks the case where isDisconnect still has to be checked.
            offOrBA400 = pwrOff || modelCheckBA400;
            if((dirtyFlags & 0x3L) != 0) {
                if(offOrBA400) {
                        dirtyFlags |= 0x800000L;
                }
                else {
                        dirtyFlags |= 0x400000L;
                }
            }
        }

        int ivFanVisibility = 0;
        int sbFanVisibility = 0;
        int controlPanelVisibility = 0;
        if ((dirtyFlags & 0x3L) != 0) {
            // disconnect holds isDisconnect only when power is on; with power off it stays false,
            // but pwrOff alone already hides the fan.
            boolean fanHidden = pwrOff || disconnect;
            // Completes two ORs: notSleepOrFanRunning becomes notSleepMode || spd != 0, and
            // offOrDisconnected becomes pwrOff || isDisconnect. Example: pwr 0 makes
            // offOrDisconnected true without isDisconnect ever being read.
            if (notSleepMode) {
                notSleepOrFanRunning = true;
            }
            if (pwrOff) {
                offOrDisconnected = true;
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(fanHidden) {
                        dirtyFlags |= 0x20000000L;
                }
                else {
                        dirtyFlags |= 0x10000000L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(notSleepOrFanRunning) {
                        dirtyFlags |= 0x2000000000L;
                }
                else {
                        dirtyFlags |= 0x1000000000L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(offOrDisconnected) {
                        dirtyFlags |= 0x80000L;
                        dirtyFlags |= 0x800000000L;
                        dirtyFlags |= 0x800000000000000L;
                }
                else {
                        dirtyFlags |= 0x40000L;
                        dirtyFlags |= 0x400000000L;
                        dirtyFlags |= 0x400000000000000L;
                }
            }
            // When off or disconnected, ivFan and sbFan become GONE and the control panel views
            // INVISIBLE.
            ivFanVisibility = fanHidden ? 8 : 0;
            sbFanVisibility = offOrDisconnected ? 8 : 0;
            controlPanelVisibility = offOrDisconnected ? 4 : 0;
        } else {
            // Without bit 0x1 or 0x2 nothing is written to the views, so these resets only keep
            // the locals consistent.
            notSleepOrFanRunning = false;
            offOrDisconnected = false;
        }

        float ivMoonAlpha = 0f;
        int ivMoonVisibility = 0;
        if ((dirtyFlags & 0x3L) != 0) {
            // ivMoon is INVISIBLE when off, disconnected or BA400, and drawn at full alpha only in
            // sleep mode with spd 0 while not locked, else at 0.3. Example: mode 1, spd 0, lock 0
            // gives 1.0; mode 1, spd 2 gives 0.3.
            boolean moonHidden = offOrDisconnected || modelCheckBA400;
            boolean moonDimmed = notSleepOrFanRunning || lockOn;
            if((dirtyFlags & 0x3L) != 0) {
                if(moonHidden) {
                        dirtyFlags |= 0x2000L;
                }
                else {
                        dirtyFlags |= 0x1000L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(moonDimmed) {
                        dirtyFlags |= 0x800000000000L;
                }
                else {
                        dirtyFlags |= 0x400000000000L;
                }
            }
            ivMoonAlpha = moonDimmed ? 0.3f : 1.0f;
            ivMoonVisibility = moonHidden ? 4 : 0;
        }

        // Bit 0x400000 is set only when power is on and the model is not BA400, so disconnect is
        // reread from the model just in that case.
        if ((dirtyFlags & 0x400000L) != 0 && model != null) {
            // read model.isDisconnect
            disconnect = model.isDisconnect();
        }
        int sbHumidifyVisibility = 0;
        int humiVisibility = 0;
        if ((dirtyFlags & 0x3L) != 0) {
            // From here disconnect is reused to mean power off, BA400 or disconnected, which makes
            // sbHumidify GONE and ivHumi and tvHumi INVISIBLE.
            if (offOrBA400) {
                disconnect = true;
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(disconnect) {
                        dirtyFlags |= 0x80000000L;
                        dirtyFlags |= 0x8000000000L;
                }
                else {
                        dirtyFlags |= 0x40000000L;
                        dirtyFlags |= 0x4000000000L;
                }
            }
            sbHumidifyVisibility = disconnect ? 8 : 0;
            humiVisibility = disconnect ? 4 : 0;
        }

        // All views are written together, even those whose inputs did not change, because any
        // model bit recomputes everything.
        if ((dirtyFlags & 0x3L) != 0) {
            // api target 1

            this.constrainApi.setVisibility(controlPanelVisibility);
            this.constrainApi2.setVisibility(constrainApi2Visibility);
            this.constrainButton.setVisibility(controlPanelVisibility);
            this.constrainTile.setVisibility(controlPanelVisibility);
            this.groupStrangerSmell.setVisibility(groupStrangerSmellVisibility);
            // Each ImageButton's background is picked from one device field as derived above, e.g.
            // anion 0 gives ion_1 and any other value ion_2.
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.ibCreateIon, ibCreateIonBackground);
            this.ibCreateIon.setEnabled(controlsEnabled);
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.ibLight, ibLightBackground);
            this.ibLight.setEnabled(controlsEnabled);
            this.ibLight.setVisibility(humidifyFeatureVisibility);
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.ibLock, ibLockBackground);
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.ibOnOff, ibOnOffBackground);
            this.ibOnOff.setEnabled(controlsEnabled);
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.ibSleep, ibSleepBackground);
            this.ibSleep.setEnabled(controlsEnabled);
            // ibSleep takes both the lock-driven enabled state and the off-or-disconnected
            // visibility.
            this.ibSleep.setVisibility(controlPanelVisibility);
            androidx.databinding.adapters.ViewBindingAdapter.setBackground(this.ibSound, ibSoundBackground);
            this.ibSound.setEnabled(controlsEnabled);
            this.imageView19.setVisibility(disconnectVisibility);
            this.imageView20.setVisibility(ba400GoneVisibility);
            this.imageView202.setVisibility(ba400InvisibleVisibility);
            this.imageView21.setVisibility(ba400GoneVisibility);
            this.imageView212.setVisibility(ba400InvisibleVisibility);
            this.imageView69.setVisibility(disconnectVisibility);
            this.ivFan.setVisibility(ivFanVisibility);
            this.ivFilterScreen.setVisibility(dirtyFilterVisibility);
            this.ivHumi.setVisibility(humiVisibility);
            this.ivLock.setVisibility(ivLockVisibility);
            this.ivMoon.setVisibility(ivMoonVisibility);
            this.ivWater.setVisibility(outOfWaterVisibility);
            this.sbFan.setEnabled(controlsEnabled);
            this.sbFan.setVisibility(sbFanVisibility);
            this.sbHumidify.setEnabled(controlsEnabled);
            this.sbHumidify.setVisibility(sbHumidifyVisibility);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvAqi, modelAqi);
            // showColorAQI is used as a packed color int; with a null model it is 0, a fully
            // transparent color, so the "null" text is not visible.
            this.tvAqi.setTextColor(modelShowColorAQI);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvAqi2, modelAqi);
            this.tvAqi2.setTextColor(modelShowColorAQI);
            this.tvFan.setVisibility(controlPanelVisibility);
            this.tvFilterScreen.setVisibility(dirtyFilterVisibility);
            this.tvHumi.setVisibility(humiVisibility);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvHumidify, humiText);
            this.tvHumidify.setVisibility(ba400GoneVisibility);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvHumidify2, humiText);
            this.tvHumidify2.setVisibility(ba400InvisibleVisibility);
            this.tvSleep.setVisibility(controlPanelVisibility);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvTemp, tempText);
            this.tvTemp.setVisibility(ba400GoneVisibility);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvTemp2, tempText);
            this.tvTemp2.setVisibility(ba400InvisibleVisibility);
            this.tvUv.setVisibility(humidifyFeatureVisibility);
            this.tvWater.setVisibility(outOfWaterVisibility);
            // View.setAlpha exists from API level 11, so the dimming is skipped on older platforms
            // and those views keep their previous alpha.
            if(getBuildSdkInt() >= 11) {
                this.ibCreateIon.setAlpha(controlsAlpha);
                this.ibLight.setAlpha(controlsAlpha);
                this.ibOnOff.setAlpha(controlsAlpha);
                this.ibSleep.setAlpha(controlsAlpha);
                this.ibSound.setAlpha(controlsAlpha);
                this.ivMoon.setAlpha(ivMoonAlpha);
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /**
     * Second flag word: it starts all ones, is zeroed by invalidateAll and executeBindings, and
     * counts as pending in hasPendingBindings while nonzero; mDirtyFlags also starts all ones
     * until the constructor's invalidateAll replaces it with 0x2.
     */
    private  long mDirtyFlags_1 = 0xffffffffffffffffL;
}
