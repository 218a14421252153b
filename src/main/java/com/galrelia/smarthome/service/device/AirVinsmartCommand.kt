/*
 * Lists the air-conditioner function keys and the integer codes sent for each setting.
 * AirVinService converts between these codes and readable values.
 */
package com.galrelia.smarthome.service.device

class AirVinsmartCommand {
    enum class AirFunction(val function : String) {
        mode("mode"),
        temp("temp"),
        sw_ud("sw_ud"),
        sw_lr("sw_lr"),
        f_mode("f_mode"), // quat gio
        time_on("time_on"),
        time_off("time_off"),
        sleep("sleep"), // on /off
        temp_cf("temp_cf"), // does or f
        power("power"),
        eco("eco"),
        iclean("iclean"),
        health("health"),
        display("display"),
        mildew("mildew"),
        sleep_curve("sleep_curve"),
    }
    /**
     * Codes are not unique across settings: sleep_on, iclean_on and sle_cu_on are all 4, so a code
     * only has meaning together with its function.
     */
    enum class AirValue(val value : Int) {
        sleep_on(4),
        sleep_off(0),
        temp_c(2),
        temp_f(0),
        pow_on(32),
        pow_off(0),
        eco_on(8), // tiet kiem
        eco_off(0),
        iclean_on(4), // khu trung
        iclean_off(0),
        mildew_on(8), // chong nam
        mildew_off(0),
        sle_cu_on(4),
        sle_cu_off(0),
        cold(32), // mode
        fan(192),
        dry(64),
        auto(0),
        sw_ud_on(0), // Quay lên xuống
        sw_ud_off(7),
        sw_lr_on(0), // Quay trái phải
        sw_lr_off(112),
        fan_mute(104),
        fan_low(96),
        fan_medium(64),
        fan_high(32),
        fan_tur_1(164),
        fan_tur_2(36),
        fan_auto(160),
        health_on(2), // Lọc bụi
        health_off(0),
        dis_on(16), // Man hinh
        dis_off(0),

        /**
         * Temperature codes are computed, not listed: code = temp_16 + (degrees - min_temp) *
         * delta_temp.
         */
        temp_16(64),
        delta_temp(8),
        min_temp(16)
    }
}
