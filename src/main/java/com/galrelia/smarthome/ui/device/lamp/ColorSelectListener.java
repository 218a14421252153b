/*
 * Receives picked colors; the slider-taking variant defaults to an empty body.
 */
package com.galrelia.smarthome.ui.device.lamp;

import com.marcinmoskala.arcseekbar.ArcSeekBar;

public interface ColorSelectListener {
  void onColorSelected(int color);

    default void onColorSelected(int color, ArcSeekBar brightnessSlider) {

    }
}
