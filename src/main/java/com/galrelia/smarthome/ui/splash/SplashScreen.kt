/*
 * Runs the app's entry screen. On the first launch it shows a three-page intro pager with
 * previous/next buttons and a sliding indicator; on later launches it goes straight to
 * DashboardActivity. Launch and re-delivered intents are checked for notification extras, which
 * are serialized to JSON and stored in preferences under "notification_trigger". Page changes from
 * the ViewPager update indexPage, which onClick and showButtonBySituation both read to choose
 * navigation and button labels. Every exit path goes through moveToDashboard, which resets the
 * openHAB availability flag, calls AppUtils.setFirstOpenApp and finishes this activity.
 */
package com.galrelia.smarthome.ui.splash

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.viewpager.widget.ViewPager
import com.galrelia.smarthome.R
import com.galrelia.smarthome.SmartApplication
import com.galrelia.smarthome.base.BaseActivity
import com.galrelia.smarthome.service.common.OpenhabConnectService
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.invitation.NotificationModel
import com.galrelia.smarthome.ui.dashboard.DashboardActivity
import com.galrelia.smarthome.ui.introduce.IntroduceFragment
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.CustomToast
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.UserPreferencesUtils

class SplashScreen : BaseActivity(), View.OnClickListener, IntroduceFragment.OnSkipbuttonClick {
    /**
     * Index of the page currently selected in the pager. It is updated only from onPageSelected
     * and starts at 0.
     */
    private var indexPage = 0
    private var isStop = false
    /**
     * Filled once by initListFragment and shared with IntroAdapter, so its size is the page count
     * used for the last-page checks.
     */
    private val lstFragment: MutableList<IntroduceFragment> = ArrayList()

    private var mHandler: Handler? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        // These steps run before super.onCreate, so the language flag and back-stack clearing
        // happen before the base activity initialises.
        UserPreferencesUtils.setMustRequestChangeLanguage(this, true)
        val application = application as SmartApplication
        application.clearBackStackAndRemainTop()
        super.onCreate(savedInstanceState)
        // Called by hand so the intent that launched this activity is checked for notification
        // extras too, not only intents delivered later.
        onNewIntent(intent)
        // The layout and pager are only set up on the intro path. On the other path the activity
        // finishes at once without setting any content view.
        if (AppUtils.isFirstOpenApp(this)) {
            setContentView(R.layout.activity_splash_screen)
            findViewById<LinearLayout>(R.id.linear_previous).setOnClickListener(this)
            findViewById<AppCompatButton>(R.id.btn_next).setOnClickListener(this)
            initViewPagerIntroduce()
        } else {
            moveToDashboard()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val bundle = intent?.extras

        // A null or empty extras bundle is ignored. getNotifcationData also returns null when
        // "homeToken" is absent, so nothing is saved then.
        if (bundle != null) {
            val notificationModel = getNotifcationData(bundle)
            if (notificationModel != null) {
                saveNotificationInfo(notificationModel)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        isStop = false

        // Availability is checked again on every start. moveToDashboard sets the same service's
        // flag to false before leaving.
        OpenhabConnectService.getInstance().checkOpenHabAvailable(this)
    }

    override fun onResume() {
        super.onResume()

        if (mHandler == null) {
            mHandler = Handler()
        }
    }

    override fun onStop() {
        super.onStop()
        isStop = true
    }

    override fun onDestroy() {
        super.onDestroy()

        if (mHandler != null) {
            mHandler!!.removeCallbacksAndMessages(null)
            mHandler = null
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Moves one page back from the tracked index. For example, indexPage 2 selects page 1.
            R.id.linear_previous -> findViewById<ViewPager>(R.id.pager_intro).currentItem =
                indexPage - 1
            R.id.btn_next -> {
                // With three fragments, pages 0 and 1 advance the pager, and pressing on page 2
                // leaves for the dashboard.
                if (indexPage < lstFragment.size - 1) {
                    findViewById<ViewPager>(R.id.pager_intro).currentItem = indexPage + 1
                } else {
                    moveToDashboard()
                }
            }
        }
    }

    override fun onSkipClick() {
        moveToDashboard()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.v("App", "OnActivity Result.")
        // The request code 2000 matches the one passed to startActivityForResult for the overlay
        // settings screen.
        if (requestCode == 2000) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    CustomToast.makeText(
                        this,
                        getString(R.string.permission_for_alert_notify),
                        Toast.LENGTH_SHORT,
                        CustomToast.TypeToast.WARNING
                    )
                        .show()
                    // The choice is stored as "2" for denied and "1" for granted under
                    // "overlay_enable".
                    PreferencesUtiles.setSpString(this, "overlay_enable", "2")
                } else {
                    PreferencesUtiles.setSpString(this, "overlay_enable", "1")
                }
            }
        }
    }

    private fun askPermissionOverlay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val enable = PreferencesUtiles.getSpString(this, "overlay_enable", null)
            if (enable == null) {
                checkDrawOverlayPermission()
            }
        }
    }

    private fun checkDrawOverlayPermission() {

        /** check if we already  have permission to draw over other apps */
        val context = applicationContext
        Log.v("App", "Package Name: ${context.packageName}")
        if (!Settings.canDrawOverlays(this)) {
            Log.v("App", "Requesting Permission${Settings.canDrawOverlays(this)}")
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse(
                    "package:" + context
                        .packageName
                )
            )
            startActivityForResult(intent, 2000)
        } else {
            Log.v("App", "We already have permission for it.")
        }
    }

    private fun initListFragment() {
        // All three pages share this activity as their skip listener, so a skip on any page
        // reaches onSkipClick.
        lstFragment.add(IntroduceFragment().setListener(this))
        lstFragment.add(IntroduceFragment().setListener(this))
        lstFragment.add(IntroduceFragment().setListener(this))
    }

    private fun initViewPagerIntroduce() {
        initListFragment()
        val mIntroAdapter = IntroAdapter(supportFragmentManager, lstFragment)
        findViewById<ViewPager>(R.id.pager_intro).adapter = mIntroAdapter
        // The listener keeps indexPage, the button labels and the indicator in step with swipes as
        // well as button presses.
        findViewById<ViewPager>(R.id.pager_intro).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                indexPage = position
                showButtonBySituation()
                moveIndicator(position)
            }

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        })

    }

    private fun getNotifcationData(bundle: Bundle): NotificationModel? {
        // A missing "homeToken" means the intent is not treated as a notification. A missing
        // "camera_id" or "message" falls back to an empty string.
        val homeToken = bundle.getString("homeToken") ?: return null
        val cameraId = bundle.getString("camera_id", "")
        val message = bundle.getString("message", "")
        LogUtils.d("Notification data: HomeToken: $homeToken, CameraId: $cameraId, Message: $message")

        val result = NotificationModel()
        result.homeToken = homeToken
        result.camera_id = cameraId
        result.message = message

        return result
    }

    private fun saveNotificationInfo(homeToken: NotificationModel) {
        // If mGson is null, the safe call yields null and that null is what gets stored.
        val jsonHomeToken = mGson?.toJson(homeToken)
        PreferencesUtiles.setSpString(applicationContext, "notification_trigger", jsonHomeToken)
    }

    private fun moveToDashboard() {
        OpenhabConnectService.getInstance().setOpenHabAvailable(false)
        AppUtils.setFirstOpenApp(this)
        startActivity(Intent(this, DashboardActivity::class.java))
        // Finishing removes the splash from the back stack, so Back from the dashboard does not
        // return here.
        finish()
    }

    private fun showButtonBySituation() {
        // The first page hides "previous". The last page, index 2 with three fragments, relabels
        // the button to the experience text. Middle pages show both controls with "next".
        if (indexPage == 0) {
            findViewById<LinearLayout>(R.id.linear_previous).visibility = View.GONE
            findViewById<AppCompatButton>(R.id.btn_next).text = resources.getString(R.string.next)
        } else if (indexPage == lstFragment.size - 1) {
            findViewById<LinearLayout>(R.id.linear_previous).visibility = View.VISIBLE
            findViewById<AppCompatButton>(R.id.btn_next).text = resources.getString(R.string.experience)
        } else {
            findViewById<LinearLayout>(R.id.linear_previous).visibility = View.VISIBLE
            findViewById<AppCompatButton>(R.id.btn_next).text = resources.getString(R.string.next)
        }
    }

    private fun moveIndicator(position: Int) {
        val longIndicator = findViewById<View>(R.id.long_indicator)
        if (longIndicator != null) {
            val param = longIndicator.layoutParams as RelativeLayout.LayoutParams
            // Page 0 aligns the indicator to the start, page 1 centres it, and any later page
            // aligns it to the end. The other two rules are removed first so that stale alignments
            // from an earlier page do not combine with the new one.
            when(position){
                0 -> {
                    param.removeRule(RelativeLayout.ALIGN_PARENT_END)
                    param.removeRule(RelativeLayout.CENTER_IN_PARENT)
                    // For these parent-alignment rules, the id passed to addRule only serves as a
                    // non-zero value that turns the rule on.
                    param.addRule(RelativeLayout.ALIGN_PARENT_START, R.id.rlIndicator)
                }
                1 -> {
                    param.removeRule(RelativeLayout.ALIGN_PARENT_END)
                    param.removeRule(RelativeLayout.ALIGN_PARENT_START)
                    param.addRule(RelativeLayout.CENTER_IN_PARENT, R.id.rlIndicator)
                }
                else -> {
                    param.removeRule(RelativeLayout.ALIGN_PARENT_START)
                    param.removeRule(RelativeLayout.CENTER_IN_PARENT)
                    param.addRule(RelativeLayout.ALIGN_PARENT_END, R.id.rlIndicator)
                }
            }

            // Assigning the params back makes the view lay out again in the new position.
            longIndicator.layoutParams = param
        }

    }

    /**
     * Returns null, since no device is associated with this screen.
     */
    override fun getDevice(): DeviceEntity? {
        return null
    }
}
