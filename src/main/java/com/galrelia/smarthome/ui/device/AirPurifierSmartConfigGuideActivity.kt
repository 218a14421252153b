/*
 * Guides the user through putting an air purifier into pairing mode before BLE setup. onCreate
 * builds the instruction text in the saved language and reads the device name and type from the
 * launching intent. The Continue button is enabled only while the acknowledgement checkbox is
 * checked. While the box is unchecked, onResume shows a hint that hides itself after six seconds.
 * Continue opens BleVersion3Activity, and an OK result from it is passed back to this activity's
 * caller before this guide closes.
 */
package com.galrelia.smarthome.ui.device

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseActivity
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.ui.device.addble.BleVersion3Activity
import com.galrelia.smarthome.utils.PreferencesUtiles

class AirPurifierSmartConfigGuideActivity : BaseActivity() {
    /**
     * This screen is not tied to an existing device.
     */
    override fun getDevice(): DeviceEntity?
        = null
    /**
     * Both come from the launching intent extras and are forwarded unchanged to the BLE activity;
     * they stay empty when the extras are missing.
     */
    private var mThingType: String = ""
    private var mThingName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_airpurifier_guide_smart_config)
        setMarginStatusBar(R.id.height_status_bar)
        findViewById<AppCompatImageButton>(R.id.btn_back).setOnClickListener { finish() }

        // tv_guide_1
        val tv1Vi = Html.fromHtml(
            "<font color=#000000>Giữ nút </font>" +
                    "<b><font color=#17ad74>\"CHẾ ĐỘ NGỦ/SLEEP\" </font></b>" +
                    "<font color=#000000>trên thiết bị trong khoảng </font>" +
                    "<b><font color=#17ad74>5 giây </font></b>"
        )

        val tv1En = Html.fromHtml(
            "<font color=#000000>Please hold the </font>" +
                    "<b><font color=#17ad74>\"CHẾ ĐỘ NGỦ/SLEEP\" </font></b>" +
                    "<font color=#000000>button on the device for </font>" +
                    "<b><font color=#17ad74>5 seconds </font></b>"
        )

        // Only the exact value vi selects the Vietnamese text; an empty or any other value falls
        // back to English.
        val lang = PreferencesUtiles.getSpString(
            this,
            "language",
            ""
        )
        findViewById<TextView>(R.id.tv_guide_1).text = if ("vi" == lang) tv1Vi else tv1En

        val btnContinue = findViewById<AppCompatButton>(R.id.btn_guide_continue)
        val cb = findViewById<AppCompatCheckBox>(R.id.cb_air_purifier_accept_guide)
        // Starts from the checkbox's checked state; after that, onResume and onCheckboxClicked set
        // it from the checked state.
        btnContinue.isEnabled = cb.isChecked

        // Get bundle
        val bundle = intent.extras
        bundle?.let {
            mThingName = it.getString("device_name", "")
            mThingType = it.getString("device_type", "")
        }
    }

    override fun onResume() {
        super.onResume()
        // Check intro alert

        val introCb = findViewById<AppCompatCheckBox>(R.id.cb_air_purifier_accept_guide)
        findViewById<AppCompatButton>(R.id.btn_guide_continue).isEnabled = introCb.isChecked
        if (!introCb?.isChecked!!) {
            showAlert()
        }


    }

    /**
     * Shows the hint and schedules it to hide after 6000 ms on the main thread.
     */
    fun showAlert() {
        findViewById<ConstraintLayout>(R.id.cst_guide_alert)?.visibility = View.VISIBLE
        Handler(Looper.getMainLooper()).postDelayed({
            findViewById<ConstraintLayout>(R.id.cst_guide_alert)?.visibility = View.GONE
        }, 6000)
    }

    /**
     * For the guide checkbox, enables Continue to match the checked state; both branches hide the
     * hint, so a tap never shows it.
     */
    fun onCheckboxClicked(view: View) {
        if (view is CheckBox) {
            val checked = view.isChecked

            when (view.getId()) {
                R.id.cb_air_purifier_accept_guide -> {
                    findViewById<AppCompatButton>(R.id.btn_guide_continue).isEnabled = checked
                    if (!checked) {
                        findViewById<ConstraintLayout>(R.id.cst_guide_alert)?.visibility =
                            View.GONE
                    } else {
                        findViewById<ConstraintLayout>(R.id.cst_guide_alert)?.visibility =
                            if (checked) View.GONE else View.VISIBLE
                    }
                }
            }
        }
    }


    /**
     * onActivityResult matches request code 999 to recognize the result from the BLE activity.
     */
    fun onContinue(view: View) {
        val intent = Intent(this, BleVersion3Activity::class.java)
        intent.putExtra("device_name", mThingName)
        intent.putExtra("device_type", mThingType)
        intent.putExtra("ble_version", DeviceUtils.BleVersion.Version3.version)
        startActivityForResult(intent, 999)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK for request 999 closes this guide with RESULT_OK; a cancelled or other
        // result leaves the user on this screen.
        if (resultCode == RESULT_OK) {
            if (999 == requestCode) {
                setResult(RESULT_OK)
                finish()
            }
        }
    }
}
