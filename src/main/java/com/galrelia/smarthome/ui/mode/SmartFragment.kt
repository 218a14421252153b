/*
 * Hosts a two-page screen, scenes at index 0 and automations at index 1, in a ViewPager kept in
 * step with a RadioGroup tab bar. It also connects that screen to home data, MQTT and EventBus.
 * After the activity is created it fetches the current home, stores its gateway id, token, name
 * and area JSON through AppTokenManager, then loads roles to decide whether the add button shows.
 * A caller must invoke initData to build the pages, after which a timer polls for the scene,
 * scene-execute and rule topics and subscribes to them. Incoming MQTT scene and automation values
 * are reposted on EventBus, while EventBus device and string events refresh the add button or
 * switch pages.
 */
package com.galrelia.smarthome.ui.mode

import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.device.PersistenceService
import com.galrelia.smarthome.service.event.automation.MsgSyncAuto
import com.galrelia.smarthome.service.event.device.MsgAddDevice
import com.galrelia.smarthome.service.event.device.MsgDeleteDevice
import com.galrelia.smarthome.service.event.mode.MsgSyncScene
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.area.AreaEntity
import com.galrelia.smarthome.service.model.area.GetAreaEntityResponse
import com.galrelia.smarthome.service.model.area.ImageIconResponse
import com.galrelia.smarthome.service.model.automation.AutomationMqtt
import com.galrelia.smarthome.service.model.thing.sitewhere.SceneInfo
import com.galrelia.smarthome.service.model.thing.sitewhere.automation.AutomationInfo
import com.galrelia.smarthome.service.mqtt.MqttResponseImpl
import com.galrelia.smarthome.service.vm.AreaViewModel
import com.galrelia.smarthome.service.vm.ImageIconViewModel
import com.galrelia.smarthome.ui.automation.ModeAutomationFragment
import com.galrelia.smarthome.ui.mode.base.BaseModeAutomationFragment
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SmartFragment : BaseFragment(), View.OnClickListener {

    companion object {
        private const val TAG = "SmartFragment"

        private const val DATA_SCENE = "scene"
        private const val MQTT_TOPIC_RULE_RESULT = "ruleResult"
        private const val API_NAME_GET_IMAGE_ICON_ALL = "get_image_icon_all"
    }

    private val tagName = SmartFragment::class.simpleName
    /**
     * Created in onCreateView and reused for every post, so onAutomationDisplayValue and
     * onSceneDisplayValue overwrite and repost the same object each time.
     */
    private var mMsgSyncAuto: MsgSyncAuto? = null
    private var mMsgSyncScene: MsgSyncScene? = null
    private var mParentTab: RadioGroup? = null
    /**
     * Null until initData builds it, and null again after onDestroyView. Index 0 holds a
     * ModeFragment and index 1 a ModeAutomationFragment; handleExecuteSceneResult and
     * getListSceneIdOfAdapter rely on this when they cast the first entry.
     */
    private var mListFragments: MutableList<BaseModeAutomationFragment>? = null
    private var mViewPager: ViewPager? = null
    private var mView: View? = null
    private lateinit var areaViewModel: AreaViewModel
    /**
     * Guards initData so the pages, pager, tab listener and topic timer are set up once per view;
     * onDestroyView clears it.
     */
    private var isLoaded = false
    /**
     * Filled by checkSubTopic on each timer tick; an empty or null value keeps that topic out of
     * the subscription list.
     */
    private var mSceneTopic: String? = ""
    private var mSceneExecuteTopic: String? = ""
    private var mRuleTopic: String? = ""
    /**
     * Polls checkSubTopic; it is cancelled once all three topics are known, or when the fragment
     * detaches.
     */
    private var countDownTimer: CountDownTimer? = null
    /**
     * Last gateway value read by showOrHideAddButton; an empty string hides the add button.
     */
    private var gwId: String = ""
    /**
     * Lazy, so the view model is only resolved on first use in onCreateView.
     */
    private val mImageIconViewModel: ImageIconViewModel? by lazy {
        ViewModelProvider(this).get(ImageIconViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only when the fragment instance is created; with retainInstance set, a
        // configuration change keeps the instance and does not repeat this.
        initParamForMQTT()
        retainInstance = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mView = inflater.inflate(R.layout.fragment_mode_container, container, false)
        // Returning true consumes touches on the root, so a tap outside child views only hides the
        // keyboard.
        mView?.setOnTouchListener { view: View, motionEvent: MotionEvent ->
            AppUtils.hideSoftKeyboard(requireActivity())
            true
        }
        setMarginStatusBar(mView!!, R.id.height_status_bar)
        mParentTab = mView?.findViewById(R.id.tab_mode)
        mViewPager = mView?.findViewById(R.id.home_viewpager)
        // An empty or null icon list triggers a fetch; once the view model holds a non-empty list,
        // this observer requests nothing more.
        mImageIconViewModel?.imageIconAll?.observe(viewLifecycleOwner, { imageIcons ->
            if (imageIcons == null || imageIcons.isEmpty()) {
                getImageIconAll()
            }
        })
        // These event holders must exist before any MQTT display callback, because those callbacks
        // dereference them with !!.
        mMsgSyncAuto = MsgSyncAuto()
        mMsgSyncScene = MsgSyncScene()
        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<ImageView>(R.id.btn_add).setOnClickListener(this)
        // Must be assigned before the success path of getLatestHome uses it; onActivityCreated,
        // which starts that request, runs after onViewCreated.
        areaViewModel = ViewModelProvider(this).get(AreaViewModel::class.java)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The button is first set from whatever gateway value is already stored, then set again
        // once the home and role requests finish.
        showOrHideAddButton()
        getLatestHome()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Forwards the hint to both pages only when both exist, that is, after initData and before
        // onDestroyView.
        mListFragments?.let {
            if (it.size > 1) {
                it[0].userVisibleHint = isVisibleToUser
                it[1].userVisibleHint = isVisibleToUser
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        // The topic timer is not stopped in onDestroyView, so a poll that is still running ends
        // here.
        countDownTimer?.cancel()
    }

    private fun getImageIconAll() {
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        val call = ApiUtils.getResourceService().getListResourceImageIcon(accessToken)
        ApiCallListener.callApi(
            activity,
            call,
            API_NAME_GET_IMAGE_ICON_ALL,
            object : ApiResponseListener<ImageIconResponse> {
                override fun success(strApiName: String, response: ImageIconResponse) {
                    val data = response.data
                    // Empty results are ignored, and nothing is written once the fragment has left
                    // its host, since the reply can arrive after the screen closes.
                    if (data != null && data.size > 0 && isAdded && !isDetached) {
                        mImageIconViewModel?.syncImageIcons(data)
                    }
                }

                override fun error(strApiName: String, error: String) {
                    Log.d(tagName, "$strApiName failure: $error")
                }

                override fun failure(strApiName: String, message: String) {
                    Log.d(tagName, "$strApiName failure: $message")
                }

                override fun refreshTokenCompleted(strApiName: String) {
                    // After a token refresh the same request is issued again, matched by its API
                    // name.
                    if (API_NAME_GET_IMAGE_ICON_ALL == strApiName) getImageIconAll()
                }
            }
        )
    }

    override fun handleExecuteSceneResult(data: String) {
        // Index 0 is the ModeFragment created in initChildFragments, so the cast holds while the
        // list exists; before initData or after onDestroyView the result is dropped.
        if (!mListFragments.isNullOrEmpty()) {
            ((mListFragments!![0]) as ModeFragment).handleExecSceneResult(data)
        }
    }

    /**
     * Repeated calls do nothing until onDestroyView resets isLoaded. initChildFragments must run
     * before setupViewPager, because the adapter takes the page list.
     */
    fun initData() {
        if (!isLoaded) {
            initChildFragments()
            setupViewPager()
            configChangeTab()
            countDownCheckSubTopic()
            isLoaded = true
        }
    }

    private fun countDownCheckSubTopic() {
        // Ticks every 2000 ms over 20000 ms unless a tick finds all three topics and cancels
        // early. onFinish does nothing, so topics still missing at the end are not retried until
        // initData runs again.
        countDownTimer = object : CountDownTimer(20000, 2000) {
            override fun onTick(l: Long) {
                checkSubTopic()
            }

            override fun onFinish() {}
        }
        countDownTimer?.start()
    }

    private fun checkSubTopic() {
        val gwPw: String? = AppTokenManager.getInstance().getGatewayPw(context)
        // Until a gateway value is stored, for example by getLatestHome, each tick returns without
        // subscribing.
        if (gwPw.isNullOrEmpty()) return
        mSceneTopic = PersistenceService.getSceneTopic()
        mSceneExecuteTopic = getExecuteSceneTopic()
        mRuleTopic = PersistenceService.getRuleRopic()
        val topics: MutableList<String> = ArrayList()
        mSceneTopic?.let { if (it.isNotEmpty()) topics.add(it) }
        mSceneExecuteTopic?.let { if (it.isNotEmpty()) topics.add(it) }
        mRuleTopic?.let { if (it.isNotEmpty()) topics.add(it) }
        // With all three topics present the polling stops. With one or two, the tick still
        // subscribes to those it found and keeps polling for the rest.
        if (topics.size == 3) countDownTimer?.cancel()
        setTopic(topics)
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onMessageEvent(device: MsgDeleteDevice) {
        if (device.isSuccess) {
            // Only gateway changes matter here, because the add button depends on a stored gateway
            // value.
            if (device.deviceTypeToken == ThingType.Gateway.type) {
                showOrHideAddButton()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onMessageEvent(update: String) {
        // "transit_to_scene" jumps to the scenes page and "UPDATE_SMART_SCREEN" re-evaluates the
        // add button; any other string is ignored.
        if ("transit_to_scene" == update) {
            mViewPager!!.currentItem = 0
        } else if ("UPDATE_SMART_SCREEN" == update) {
            showOrHideAddButton()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onMessageEvent(result: MsgAddDevice) {
        if (result.isAdded) {
            if (ThingType.Gateway.type == result.getDeviceType()) {
                showOrHideAddButton()
            }
        }
    }

    fun getListSceneIdOfAdapter(): List<String> {
        if (!mListFragments.isNullOrEmpty()) {
            // Falls back to an empty list when the scene page returns null, so callers never
            // receive null.
            return ((mListFragments!![0]) as ModeFragment).getListSceneIDOfAdapter() ?: ArrayList()
        }
        return ArrayList()
    }

    private fun initChildFragments() {
        mListFragments = ArrayList()
        mListFragments!!.add(ModeFragment())
        mListFragments!!.add(ModeAutomationFragment())
    }

    /*
    * There are 2 tabs in the "Mode" Fragment
    * Tab Scenes defined at Index 0
    * Tab Automation defined at Index 1
    * */
    private fun configChangeTab() {
        // Any checked id other than tab_scenes selects the automation page, so the tab bar is
        // treated as holding exactly these two choices.
        if (mParentTab != null) {
            mParentTab!!.setOnCheckedChangeListener { _, i ->
                if (i == R.id.tab_scenes) {
                    mViewPager!!.setCurrentItem(0, true)
                } else {
                    mViewPager?.setCurrentItem(1, true)
                }
            }
        }
    }

    private fun setupViewPager() {
        if (mViewPager != null) {
            val adapter: SmartPagerAdapter = SmartPagerAdapter(
                childFragmentManager,
                mListFragments
            )
            mViewPager!!.adapter = adapter
            // A limit of 2 keeps both pages alive, so switching tabs does not recreate them.
            mViewPager!!.offscreenPageLimit = 2
            mViewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(i: Int, v: Float, i1: Int) {}
                override fun onPageSelected(i: Int) {
                    if (AppUtils.isKeyboardOpen(context, mView)) {
                        AppUtils.hideSoftKeyboard(activity)
                    }
                    // Child i of the tab bar is taken as the radio button for page i, so the bar's
                    // child order must match the page order.
                    val radioButton = mParentTab!!.getChildAt(i)
                    if (radioButton is RadioButton) radioButton.setChecked(true)

                    // Stops before indexing when the list is gone or shorter than the selected
                    // position.
                    if ((mListFragments?.size ?: 0) <= i) return

                    mListFragments?.get(i)?.needClearSearchText()
                    // Only the automation page reloads on selection; the scenes page just has its
                    // search text cleared.
                    if (i == 1) {
                        mListFragments?.get(i)?.onRefresh()
                    }
                }

                override fun onPageScrollStateChanged(i: Int) {}
            })
        }
    }

    internal fun getLatestHome() {
        // Returns early when detached, because the token reads need a context.
        if (context == null || !isAdded) return
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        val call = ApiUtils.getAreaService().getArea(accessToken, homeToken)
        ApiCallListener.callApi(
            activity,
            call,
            "API_NAME_GET_HOME",
            object : ApiResponseListener<GetAreaEntityResponse?> {
                override fun success(strApiName: String, response: GetAreaEntityResponse?) {
                    // The reply may arrive after the fragment is removed, and nothing is stored in
                    // that case.
                    if (!isAdded || isDetached) return
                    if (response != null) {
                        val area: AreaEntity? = response.data
                        if (area != null) {
                            if (!isAdded || isDetached) return
                            // The gateway id is stored under the gateway value that checkSubTopic
                            // and showOrHideAddButton read, which lets topic subscription go
                            // ahead.
                            AppTokenManager.getInstance()
                                .setGatewayPw(context, area.getGatewayId())
                            AppTokenManager.getInstance().setHomeToken(context, area.getToken())
                            AppTokenManager.getInstance().setHomeName(context, area.getName())
                            AppTokenManager.getInstance().setArea(context, mGson.toJson(area))
                            areaViewModel.updateAreaEntity(area, null)
                        }
                    }
                    // Roles are loaded even when no area came back, and the add button is
                    // refreshed after they arrive.
                    getListRole(
                        { showOrHideAddButton() }
                    )
                }

                override fun error(strApiName: String, error: String) {
                    LogUtils.d("API_NAME_GET_HOME error: $error")
                }

                override fun failure(strApiName: String, message: String) {
                    LogUtils.d("API_NAME_GET_HOME failure: $message")
                }

                override fun refreshTokenCompleted(strApiName: String) {
                    // A token refresh replays this request when it names this API.
                    if ("API_NAME_GET_HOME" == strApiName) getLatestHome()
                }
            }
        )
    }

    override fun getDarkMode(): Boolean {
        return false
    }

    private fun setTopic(topic: List<String>) {
        try {
            // Without a response service nothing is subscribed; a null from the service or from
            // the cast is caught as a NullPointerException and logged.
            if (mMqttResponseService != null) {
                for (subtopic in topic) {
                    if (!mMqttResponseService!!.isSubscribedTopic(subtopic)) {
                        mMqttResponseService!!.setupSubscribedTopic(subtopic)
                    }
                }
                // Every subscribed topic is passed on, not just the new ones. For example, topics
                // A and B already subscribed plus a new topic C start the connection with A, B and
                // C.
                val subtopics =
                    (mMqttResponseService as MqttResponseImpl?)!!.getListSubscribed().toTypedArray()
                startMQTT(*subtopics)
            }
        } catch (e: NullPointerException) {
            LogUtils.e(e.message)
        }
    }

    private fun startMQTT(vararg topic: String) {
        // Connecting is skipped once the fragment is no longer added.
        if (isAdded) {
            startConnectMQTT(
                "mqtt.iot-hub.example",
                false,
                *topic
            )
        }
    }

    internal fun showOrHideAddButton() {
        if (!isAdded) return
        gwId = AppTokenManager.getInstance().getGatewayPw(context)
        // The button shows only for an owner or admin on a non-demo account with a stored gateway;
        // every other combination hides it.
        if (isOwnerOrAdmin && !isDemoAccount && gwId.isNotEmpty()) {
            val buttonTab: ImageView? = view!!.findViewById(R.id.btn_add)
            if (buttonTab != null) buttonTab.visibility = View.VISIBLE
        } else {
            val buttonTab: ImageView? = view!!.findViewById(R.id.btn_add)
            if (buttonTab != null) buttonTab.visibility = View.GONE
        }
    }

    override fun onAutomationDisplayValue(info: AutomationInfo) {
        // Wraps the automation info and posts it for the automation page and any other subscriber.
        mMsgSyncAuto!!.setData(AutomationMqtt(data = info))
        EventBus.getDefault().post(mMsgSyncAuto)
    }

    override fun onSceneDisplayValue(info: SceneInfo) {
        mMsgSyncScene!!.data = info
        EventBus.getDefault().post(mMsgSyncScene)
    }

    override fun onClick(view: View?) {
        when {
            view == null -> return
            view.id == R.id.btn_add -> {
                // The add action goes to whichever page is showing; with no pager it goes to page
                // 0, and positions beyond the list are ignored.
                val currentPos = mViewPager?.currentItem ?: 0
                if (currentPos >= (mListFragments?.size ?: 0)) return
                mListFragments?.get(currentPos)?.onAddAddButtonClick()
            }
        }
    }

    /**
     * Detaches the adapter and drops the page list so they are not held past the view. isLoaded
     * is reset so initData rebuilds them and restarts the subscribe timer for the next view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        if (mViewPager != null) {
            mViewPager!!.adapter = null
            mViewPager = null
        }
        mListFragments = null
        isLoaded = false
    }

    fun getCurrentTabFragment(): BaseModeAutomationFragment? {
        // The current page's onBackPressed runs before that page is returned, so calling this has
        // that side effect; with no pager, page 0 is used.
        mListFragments?.get(mViewPager?.currentItem ?: 0)?.onBackPressed()
        return mListFragments?.get(mViewPager?.currentItem ?: 0)
    }

    class SmartPagerAdapter(fm: FragmentManager?, fragments: List<Fragment>?) :
        FragmentPagerAdapter(
            fm!!
        ) {
        /**
         * The adapter copies the given list, so later changes to mListFragments do not reach it; a
         * null manager or list throws during construction.
         */
        private val list: MutableList<Fragment> =
            ArrayList()

        init {
            list.addAll(fragments!!)
        }

        override fun getCount(): Int {
            return list.size
        }

        override fun getItem(position: Int): Fragment {
            return list[position]
        }

        override fun getPageTitle(position: Int): CharSequence? {
            // Titles are only the word Page followed by the position number.
            return "Page $position"
        }
    }
}
