/*
 * Lets the user pick automation rules to add into a scene. It loads the rule list from the
 * automation service, drops pending and "deleting" rules, and marks rules whose uid is in mIds
 * (taken from the arguments) as chosen before showing them in a two-column grid. The chosen state
 * lives in two places, mIds and each RuleModel's isChoose flag, and both are updated whenever an
 * item or the check-all row is toggled. After each change the check-all box is recomputed by the
 * HandleEventCheckChange task. Search mode replaces the adapter contents with name matches from
 * mListAuto. The done button posts MsgAutoSelected with the uids of chosen rules and then
 * navigates back.
 */
package com.galrelia.smarthome.ui.mode

import android.graphics.PorterDuff
import android.os.AsyncTask
import android.os.Bundle
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.event.mode.MsgAutoSelected
import com.galrelia.smarthome.service.model.StateItemCheck
import com.galrelia.smarthome.service.model.automation.AutomationResponse
import com.galrelia.smarthome.service.model.automation.RuleModel
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.vm.ImageIconViewModel
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.mode.add.ConfigAutoAdapter
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.StringUtils
import com.galrelia.smarthome.utils.isConnected
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh
import com.galrelia.smarthome.utils.view.SafeClickListener
import com.galrelia.smarthome.utils.view.SearchEditText
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import retrofit2.Call
import java.util.Locale

/**
 * Implements ConfigAutoAdapter.ItemClickListener so that taps on a grid cell reach
 * onDeviceAddOrRemove with the cell's position and its new state.
 */
class AutoModeFragment : BaseFragment(), ConfigAutoAdapter.ItemClickListener {
    /**
     * Created in onViewCreated and set to null in onDestroy. The !! uses further down rely on the
     * view still being alive when they run.
     */
    internal var mConfigAutoAdapter: ConfigAutoAdapter? = null
    /**
     * Holds the last successful API result with pending rules removed, and stays null until the
     * first success. Search always filters from this full list, and saveDeviceChoose reads the
     * isChoose flags from it.
     */
    internal var mListAuto: MutableList<RuleModel>? = null
    /**
     * Holds the uids of the chosen rules. Rules whose uid is in this list are marked chosen when a
     * response is handled.
     */
    private var mIds: MutableList<String>? = null

    private var mImageIconViewModel: ImageIconViewModel? = null

    override fun getDarkMode(): Boolean {
        return isNightMode
    }

    /**
     * Returning true consumes the back press so that search mode is closed first. False lets the
     * host handle navigation.
     */
    override fun onBackPressed(): Boolean {
        if (searchModeEnable) {
            disableSearchMode()
            return true
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mIds = ArrayList()
        mScreenSize = sizeScreen
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_auto_mode, container, false)
    }
    /**
     * Set once a response has been handled, or after the offline delay. Until then
     * saveDeviceChoose posts nothing.
     */
    private var isLoaded = false
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A view holds only one touch listener, so this one is replaced further down by the
        // listener that hides the keyboard and returns false.
        view.setOnTouchListener { _, _ -> true }
        setMarginStatusBar(view, R.id.height_status_bar)
        // Tapping anywhere on the row flips the check-all box and applies the new state to every
        // item. The true argument marks the change as coming from the user.
        requireView().findViewById<RelativeLayout>(R.id.outer)?.setOnClickListener {
            requireView().findViewById<CheckBox>(R.id.choose_all)?.isChecked =
                !requireView().findViewById<CheckBox>(R.id.choose_all).isChecked
            handleEventCheckAllChange(requireView().findViewById<CheckBox>(R.id.choose_all).isChecked, true)
        }
        requireView().findViewById<AppCompatButton>(R.id.btn_done)
            ?.let {
                DeviceUtils.setPushDownAnim(it, SafeClickListener {
                    saveDeviceChoose()
                    backFragment(1)
                })
            }

        // The layout manager is kept in a local so the scroll listener below can ask it for the
        // first visible position.
        val mLayoutManager = GridLayoutManager(context, 2, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_automation)?.let {
            it.layoutManager = mLayoutManager
        }
        mConfigAutoAdapter = ConfigAutoAdapter(requireContext())
        mConfigAutoAdapter?.setItemClickListener(this)
        requireView().findViewById<RecyclerView>(R.id.list_automation)?.let {
            it.adapter = mConfigAutoAdapter
        }

        requireView().findViewById<RecyclerView>(R.id.list_automation)?.addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Pull-to-refresh is enabled only while item 0 is the first visible item, so a
                // downward swipe in the middle of the list scrolls instead of reloading.
                val position: Int = mLayoutManager.findFirstVisibleItemPosition()
                requireView().findViewById<CustomSwipeToRefresh>(R.id.swipeContainer)?.let {
                    it.setEnabled(position == 0)

                }

            }
        })
        //get ImageAuto
        mImageIconViewModel = ViewModelProvider(this).get(ImageIconViewModel::class.java)
        // Icons that arrive while the screen is shown are handed to the adapter. Null or empty
        // lists are ignored.
        mImageIconViewModel?.listImageAuto?.observe(
            viewLifecycleOwner,
            Observer { images ->
                if (images != null && images.isNotEmpty()) {
                    mConfigAutoAdapter!!.addImageIconScenes(images)
                }
            }
        )

        setupSwipeRefresh(requireView().findViewById(R.id.swipeContainer))
        view.setOnTouchListener { _: View?, _: MotionEvent? ->
            AppUtils.hideSoftKeyboard(activity)
            false
        }
        requireView().findViewById<RelativeLayout>(R.id.devicesContainer)
            ?.setOnTouchListener { _, _ ->
                AppUtils.hideSoftKeyboard(activity)
                false
            }
        // Loading starts only when arguments exist, and newInstance always supplies them. The
        // argument list replaces the empty list created in onCreate.
        arguments?.let { bundle ->
            mIds = bundle.getStringArrayList(IDS_CHOSEN)
            loadAutomation()
        }
    }

    /**
     * The search field and header are wired here, after onViewCreated, so requireView already
     * returns the inflated layout.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initSearch()
        initHeader()
    }

    private var mEventCheckChange: HandleEventCheckChange? = null

    private var mScreenSize = 0.toDouble()
    /**
     * Takes the item count before the adapter is updated, rewrites mIds and every item's flag,
     * then waits 100 ms before relabeling the button. For example, with 5 items and checked true,
     * updateNumChoose(5) runs, which matches a 5-item mListAuto and shows the "all" wording. With
     * checked false it shows 0.
     */
    private fun handleEventCheckAllChange(checked: Boolean, isControl: Boolean) {
        lifecycleScope.launchWhenCreated {
            val size = mConfigAutoAdapter?.allData?.size ?: 0
            updateIdsSelected(mConfigAutoAdapter?.allData, checked)
            mConfigAutoAdapter?.updateAllItemCheckChange(
                checked,
                isControl // control from user view
            )
            delay(100)
            updateNumChoose(if (checked) size else 0)
        }

    }

    /**
     * Clears mIds in both cases, so unchecking empties the selection and checking refills it with
     * every uid of the given list. A null list leaves mIds untouched.
     */
    fun updateIdsSelected(list: List<RuleModel>?, checked: Boolean) {
        if (list == null) return
        mIds?.clear() // Clear old ID list
        if (checked && list.isNotEmpty()) {
            // Add all IDs from new list if checked is true
            list.forEach { item ->
                mIds?.add(item.uid)
            }
        }
    }

    /**
     * With ThreadMode.POSTING the handler runs on the thread that posted the event. Only
     * TYPE_DIMENSION_CHANGE is handled, and it redraws every cell.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onMessageEvent(event: Message?) {
        // update data
        if (event != null) {
            when (event.what) {
                ParamsConstant.TYPE_DIMENSION_CHANGE -> {
                    mConfigAutoAdapter!!.notifyDataSetChanged()
                }
            }
        }
    }


    /**
     * Cancels the outstanding check-all task and drops the adapter, so late task results skip the
     * checkbox update.
     */
    override fun onDestroy() {
        super.onDestroy()
        mConfigAutoAdapter = null
        mEventCheckChange?.cancel(true)
        mEventCheckChange = null
    }

    companion object {
        private const val IDS_CHOSEN = "ids_chosen"
        /**
         * The ids are copied into an ArrayList because Bundle.putStringArrayList requires one.
         */
        fun newInstance(ids: MutableList<String>): AutoModeFragment {
            val fragment = AutoModeFragment()
            val args = Bundle()
            args.putStringArrayList(IDS_CHOSEN, ArrayList(ids))
            fragment.arguments = args
            return fragment
        }

        /**
         * Used as the request key. refreshTokenCompleted compares against it to decide whether to
         * reissue this request.
         */
        private val API_NAME_LIST_AUTO_SCENES = "GetListAutomationScenes"
    }

    /**
     * Shows the refresh spinner, then takes one of two paths. Offline, it alerts the user, stops
     * the spinner after 1 s and still sets isLoaded. Online, it requests the rule list with the
     * access and home tokens and reports the outcome through the four callbacks below.
     */
    private fun loadAutomation() {
        requireView().findViewById<CustomSwipeToRefresh>(R.id.swipeContainer)?.isRefreshing = true
        if (!requireContext().isConnected) {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.internet_disconnected)
            )
            launch {
                delay(1000)
                requireView().findViewById<CustomSwipeToRefresh>(R.id.swipeContainer)?.isRefreshing =
                    false
                isLoaded = true
            }

            return
        }
        val accessToken =
            AppTokenManager.getInstance().getAccessToken(context)
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        val call: Call<AutomationResponse> =
            ApiUtils.getAutomationSceneService()
                .getListAutomationSiteWhere(accessToken, homeToken)
        ApiCallListener.callApi(
            activity, call,
            API_NAME_LIST_AUTO_SCENES,
            object : ApiResponseListener<AutomationResponse?> {
                // After a token refresh, the same request is sent again, but only if the refreshed
                // call was this list request.
                override fun refreshTokenCompleted(strApiName: String?) {
                    if (strApiName.equals(API_NAME_LIST_AUTO_SCENES))
                        loadAutomation()
                }

                override fun success(
                    strApiName: String?,
                    response: AutomationResponse?
                ) {
                    requireView().findViewById<CustomSwipeToRefresh>(R.id.swipeContainer)?.isRefreshing =
                        false
                    // A response that arrives while search is active is dropped, and mListAuto
                    // keeps its old value. This keeps the displayed search results from being
                    // overwritten.
                    if (searchModeEnable) return
                    mListAuto = response?.data
                    // Only pending rules are removed here. handleResponse also removes rules with
                    // status "deleting" before display.
                    if (!mListAuto.isNullOrEmpty()) mListAuto = mListAuto!!
                        .filter { !it.isPending }.toMutableList()
                    handleResponse(mListAuto)
                    isLoaded = true
                }

                override fun error(strApiName: String?, message: String?) {
                    requireView().findViewById<CustomSwipeToRefresh>(R.id.swipeContainer)?.isRefreshing =
                        false
                    showError(message!!)
                    showNotFoundData(true)
                }

                override fun failure(strApiName: String?, messageFailure: String?) {
                    requireView().findViewById<CustomSwipeToRefresh>(R.id.swipeContainer)?.isRefreshing =
                        false
                    showError(messageFailure!!)
                    showNotFoundData(true)
                }
            })
    }

    /**
     * mNumAutoChoose counts preselected rules on the first response only. mFirstUpdateChoose then
     * stays true, so later refreshes do not add to the count again.
     */
    private var mNumAutoChoose = 0
    private var mFirstUpdateChoose = false
    /**
     * Rebuilds the grid from a response. The adapter is cleared, an empty list shows the no-data
     * state, and "deleting" rules are dropped. Each rule whose uid is in mIds is flagged as
     * chosen. For example, with mIds [a, c] and rules a, b, c, two are flagged and the button
     * shows the plural label with "2". The task then unchecks check-all because the selection is
     * partial.
     */
    private fun handleResponse(list: MutableList<RuleModel>?): Job = launch {
        mConfigAutoAdapter?.clearData()
        if (list.isNullOrEmpty()) {
            showNotFoundData(true)
            return@launch
        }
        var listAutomation = list
            .filter { (it.status?.status.equals("deleting", true).not()) }.toMutableList()

        listAutomation.forEach { scene ->
            if (mIds!!.contains(scene.uid)) {
                scene.isChoose = true
                if (!mFirstUpdateChoose) mNumAutoChoose++
            }
        }
        if (!mFirstUpdateChoose) {
            // The counter text is filled in here, but the view is hidden.
            requireView().findViewById<TextView>(R.id.num_automation)?.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.num_automation)?.text =
                "( ${getString(R.string.choose)} $mNumAutoChoose/${listAutomation.size})"
            mFirstUpdateChoose = true
        }
        // The count is taken from the flags rather than mNumAutoChoose, so it stays correct on
        // later refreshes too.
        updateNumChoose(listAutomation.count { it.isChoose })
        showNotFoundData(listAutomation.size <= 0)
        mConfigAutoAdapter?.addAll(listAutomation)
        if (listAutomation.size > 0)
            // The title shows how many rules remain after "deleting" rules are removed, or just
            // the word when there are none.
            requireView().findViewById<TextView>(R.id.txt_auto)?.text = "${listAutomation.size} " + this@AutoModeFragment.resources.getString(R.string.automation)
        else requireView().findViewById<TextView>(R.id.txt_auto)?.text = this@AutoModeFragment.resources.getString(R.string.automation)

        // The check-all state is recomputed off the main thread from the adapter's current data.
        mEventCheckChange =
            HandleEventCheckChange()
        mEventCheckChange?.execute(mConfigAutoAdapter?.allData)
    }

    private var searchModeEnable = false

    /**
     * Replaces the grid with the matches from getSearchData. The done button is shown only when
     * there is at least one match. The chosen count passed to the button comes from the full list,
     * not from the matches, so hidden chosen rules still count.
     */
    private fun handleSearch(search: String, list: MutableList<RuleModel>?): Job =
        launch {
            val listAreas: MutableList<RuleModel>? =
                getSearchData(search, list)

            requireView().findViewById<AppCompatButton>(R.id.btn_done)?.visibility =
                if ((listAreas?.size
                        ?: 0) > 0
                ) View.VISIBLE else View.GONE

            mConfigAutoAdapter?.clearData()
            if (!listAreas.isNullOrEmpty()) {
                mConfigAutoAdapter?.addAll(listAreas)
                updateNumChoose(list?.count { it.isChoose } ?: 0)
            }



            if (searchModeEnable) {
                // The count and a singular or plural word fill the found message. For example, 3
                // matches use "automations", while 0 or 1 use "automation".
                val text = this@AutoModeFragment.resources.getString(
                    R.string.search_found, listAreas?.size ?: "0",
                    ((listAreas?.size ?: 0) > 1).let {
                        if (it) getString(R.string.automations) else getString(
                            R.string.automation
                        )
                    }
                )

                // The color span starts at the length of the message formatted with empty
                // arguments and trimmed, and runs to the end of the text. Only the characters past
                // that length are colored.
                StringUtils.setTextColorSpan(
                    requireView().findViewById<TextView>(R.id.txt_auto), text,
                    this@AutoModeFragment.resources.getString(
                        R.string.search_found,
                        "",
                        ""
                    ).trim { it <= ' ' }.length, text.length,
                    this@AutoModeFragment.resources.getColor(R.color.colorPrimary)
                )
                requireView().findViewById<TextView>(R.id.num_automation)?.let {
                    it.visibility = View.GONE
                }
            } else {
                // Outside search mode, the title shows the number of listed rules, or just the
                // word when there are none.
                if (listAreas != null && (listAreas?.size ?: 0) > 0) requireView().findViewById<TextView>(
                    R.id.txt_auto
                )?.text =
                    "${listAreas?.size ?: ""} " + this@AutoModeFragment.resources.getString(R.string.automation)
                else requireView().findViewById<TextView>(R.id.txt_auto)?.text =
                    this@AutoModeFragment.resources.getString(R.string.automation)

                requireView().findViewById<TextView>(R.id.num_automation)?.let {
                    it.visibility = View.GONE
                }
                // Writes chosen/total for the listed rules into the counter view, which stays
                // hidden.
                requireView().findViewById<TextView>(R.id.num_automation)?.let {
                    it.text =
                        "(${getString(R.string.choose) + ": " + (listAreas?.count { it.isChoose }
                            ?: 0)}/${(listAreas?.size ?: 0)})"
                }
            }

            showNotFoundData(listAreas.isNullOrEmpty())
        }

    /**
     * Here "visible" means there is nothing to list. Together with the search flag, the query
     * length and whether mListAuto is empty, it sets every state view. For example, in search mode
     * with an empty query and a loaded list, the matches are empty. The choose-all row and title
     * are then hidden, the search icon shows, and the no-data text asks for keywords.
     */
    private fun showNotFoundData(visible: Boolean = false) {
        val isSearchMode = searchModeEnable

        // Update the main title TextView visibility
        requireView().findViewById<TextView>(R.id.txt_auto)?.let {
            it.visibility = when {
                visible && isSearchMode -> View.INVISIBLE
                else -> View.VISIBLE
            }
        }

        // Update the "Choose all" layout visibility
        requireView().findViewById<RelativeLayout>(R.id.rl_choose_all)?.let {
            // In search mode the choose-all row is always hidden, so select-all applies only to
            // the full list.
            it.visibility = when {
                isSearchMode -> View.GONE
                !visible -> View.VISIBLE
                else -> View.GONE
            }
        }

        // Update the "No Data" layout visibility
        requireView().findViewById<LinearLayout>(R.id.layout_no_data)?.visibility = when {
            visible -> View.VISIBLE
            else -> View.GONE
        }

        // Update the main device layout visibility
        requireView().findViewById<View>(R.id.layout_device)?.visibility = when {
            visible -> View.GONE
            else -> View.VISIBLE
        }

        // Update the "Add device" button layout visibility
        requireView().findViewById<LinearLayout>(R.id.ln_add_device)?.let {
            it.visibility = when {
                // The add button shows whenever the loaded list is empty, even if the caller
                // passed false.
                mListAuto.isNullOrEmpty() -> View.VISIBLE
                visible && !isSearchMode -> View.VISIBLE
                else -> View.GONE
            }
        }

        // Update the search icon visibility
        requireView().findViewById<ImageView>(R.id.img_search)?.visibility = when {
            // The search icon shows only in search mode, with an empty query and a loaded list.
            isSearchMode && requireView().findViewById<SearchEditText>(R.id.action_search)?.text?.length == 0 -> {
                if (mListAuto.isNullOrEmpty()) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            }
            else -> View.GONE
        }

        // Update the "No Data Found" image visibility
        requireView().findViewById<ImageView>(R.id.img_no_data_found)?.visibility = when {
            // The not-found image shows only when a query has been typed and rules exist to
            // search.
            isSearchMode && (requireView().findViewById<SearchEditText>(R.id.action_search)?.text?.length ?: 0) > 0 &&
                    !mListAuto.isNullOrEmpty() -> View.VISIBLE
            else -> View.GONE
        }

        // Update the "No data yet" text visibility
        requireView().findViewById<TextView>(R.id.no_data_yet)?.visibility = when {
            !mListAuto.isNullOrEmpty() && isSearchMode -> View.VISIBLE
            else -> View.GONE
        }

        // Update the "No data yet" text content
        requireView().findViewById<TextView>(R.id.no_data_yet)?.text = when {
            // The keyword prompt is used only in search mode with an empty query and a non-empty
            // list. Every other case shows the no-automation text.
            isSearchMode -> when {
                requireView().findViewById<SearchEditText>(R.id.action_search)?.text?.length == 0 -> {
                    if (!mListAuto.isNullOrEmpty()) {
                        this@AutoModeFragment.resources.getText(R.string.please_enter_search_keywords)
                    } else {
                        this@AutoModeFragment.resources.getText(R.string.no_automation_found)
                    }
                }
                else -> this@AutoModeFragment.resources.getText(R.string.no_automation_found)
            }
            else -> this@AutoModeFragment.resources.getText(R.string.no_automation_found)
        }
    }


    /**
     * Outside search mode every rule of the list is returned. In search mode
     * an empty query matches nothing. Otherwise both name and query are lowercased with the
     * default locale and passed through StringUtils.unaccent before a substring test, so "nig"
     * matches "Night". Rules with status "deleting" are always excluded.
     */
    private fun getSearchData(search: String, list: MutableList<RuleModel>?): MutableList<RuleModel>? = list?.run {
        if (searchModeEnable)
            filter { item ->
                search.isNotEmpty() && StringUtils.unaccent(item.name.lowercase(Locale.getDefault()))
                    .contains(StringUtils.unaccent(search.lowercase(Locale.getDefault())))
                        && item.status?.status.equals("deleting", true).not()
            }.toMutableList()
        else filter { item -> item.status?.status.equals("deleting", true).not() }.toMutableList()
    }

    /**
     * A tap on a cell adds or removes that rule's uid in mIds and then updates its flag. Positions
     * with no item, or items without a uid, are ignored.
     */
    override fun onDeviceAddOrRemove(position: Int, isAdd: Boolean) {
        val mAuto: RuleModel? = mConfigAutoAdapter?.getItem(position)
        if (mAuto != null) {
            val id: String? = mAuto.uid
            id?.let {
                if (isAdd) mIds?.add(it)
                else mIds?.remove(it)
                updateStateDevices(position, isAdd)
            }
        }
    }

    /**
     * Back leaves search mode first and navigates away only when search is off.
     */
    private fun initHeader() {
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back).setOnClickListener {
            if (searchModeEnable)
                disableSearchMode()
            else backFragment(1)
        }

        requireView().findViewById<AppCompatImageButton>(R.id.btn_back).setColorFilter(
            resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP
        )
        val title = requireView().findViewById<TextView>(R.id.title_bar)
        title.text = getString(R.string.add_automation_into_scene)
    }

    private fun initSearch() {
        requireView().findViewById<SearchEditText>(R.id.action_search)?.onRightDrawableClicked { }
        requireView().findViewById<SearchEditText>(R.id.action_search)
            ?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {

                    // Every keystroke reruns the search against the full mListAuto. The text is
                    // trimmed of characters at or below space.
                    handleSearch(s.toString().trim { it <= ' ' }, mListAuto)
                }

                override fun afterTextChanged(editable: Editable) {}
            })
        // Gaining focus enters search mode. Losing focus does not leave it; only cancel or back
        // does.
        requireView().findViewById<SearchEditText>(R.id.action_search)
            ?.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    enableSearchMode()
                }
            }
        requireView().findViewById<TextView>(R.id.txt_cancel_search)?.setOnClickListener {
            disableSearchMode()
        }
    }

    /**
     * Sets the flag on the adapter's item at that position, redraws that cell, updates the button
     * and check-all box, and starts the check-all task. An IndexOutOfBoundsException, for example
     * from a position that is stale after the list was replaced, is caught and only logged.
     */
    private fun updateStateDevices(position: Int, state: Boolean) {
        try {
            val list =
                mConfigAutoAdapter?.allData
            if (list.isNullOrEmpty()) return
            list[position].isChoose = state
            mConfigAutoAdapter?.notifyItemChanged(position)
            updateNumDeviceChoose(state)
            mEventCheckChange =
                HandleEventCheckChange()
            mEventCheckChange?.execute(mConfigAutoAdapter?.allData)
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }
    }

    /**
     * The chosen count is recomputed from the adapter. Check-all is ticked when every item is
     * chosen and unticked when none are. A partial selection leaves the box for the background
     * task to settle.
     */
    private fun updateNumDeviceChoose(isAdd: Boolean) {
        lifecycleScope.launchWhenCreated {
            val list = mConfigAutoAdapter?.allData
            if (list.isNullOrEmpty()) return@launchWhenCreated
            val listFilter = list.filter { it.isChoose == true }
            updateNumChoose(listFilter.size)
            if (list.size == listFilter.size) {
                requireView().findViewById<CheckBox>(R.id.choose_all)?.isChecked = true
            } else if (listFilter.isNullOrEmpty()) {
                requireView().findViewById<CheckBox>(R.id.choose_all)?.isChecked = false
            }
        }
    }

    /**
     * Chooses the button wording from the count. Zero comes first, so an empty list never reads
     * "all". For example, with 4 rules in mListAuto, 4 gives "all", 3 gives the plural label with
     * "3", and 1 gives the singular label. The "all" test uses mListAuto's size, not the
     * adapter's.
     */
    fun updateNumChoose(numDevice: Int) {
        if (numDevice == 0) requireView().findViewById<AppCompatButton>(R.id.btn_done)
            ?.let { it.text = getString(R.string.add_num_auto_to_scene, numDevice.toString()) }
        else if (numDevice == mListAuto?.size)
            requireView().findViewById<AppCompatButton>(R.id.btn_done)
                ?.let {
                    it.text =
                        getString(R.string.add_num_auto_to_scene, getString(R.string.all).lowercase(Locale.getDefault()))
                }
        else if (numDevice > 1)
            requireView().findViewById<AppCompatButton>(R.id.btn_done)?.let {
                it.text = getString(R.string.add_num_autos_to_scene, numDevice.toString())
            }
        else requireView().findViewById<AppCompatButton>(R.id.btn_done)
            ?.let { it.text = getString(R.string.add_num_auto_to_scene, numDevice.toString()) }
    }

    /**
     * A pull-to-refresh reruns the full load. While search is active, the response is ignored.
     */
    override fun onRefresh() {
        loadAutomation()
    }

    /**
     * Sends the uids flagged in mListAuto, not the contents of mIds. Nothing is posted before
     * loading completes or when the list is null.
     */
    private fun saveDeviceChoose() {
        if (isLoaded) {
            val selectedIds = mListAuto
                ?.filter { it.isChoose }
                ?.map { it.uid } ?: return
            EventBus.getDefault().post(MsgAutoSelected(selectedIds))
        }
    }

    /**
     * The flag is set before handleSearch, so the search branch runs. With an empty field this
     * yields no matches and shows the keyword prompt.
     */
    private fun enableSearchMode() {
        searchModeEnable = true
        requireView().findViewById<TextView>(R.id.txt_cancel_search)?.visibility =
            View.VISIBLE

        handleSearch(
            (requireView().findViewById<SearchEditText>(R.id.action_search)?.text).toString()
                .trim(), mListAuto
        )
    }

    /**
     * searchModeEnable must be false before the text is cleared below, because setText("") fires
     * onTextChanged. handleSearch then takes its non-search branch: getSearchData returns
     * mListAuto less the rules being deleted, so the list shown after loading is restored and the
     * title shows its count again.
     */
    private fun disableSearchMode() {
        // Once the fragment is detached, requireActivity and requireView would throw, so the
        // method returns early.
        if (!isAdded) return
        searchModeEnable = false
        AppUtils.hideSoftKeyboard(requireActivity())

        requireView().findViewById<SearchEditText>(R.id.action_search)?.setText("")
        requireView().findViewById<SearchEditText>(R.id.action_search)?.clearFocus()

        requireView().findViewById<TextView>(R.id.txt_cancel_search)?.visibility = View.GONE
    }

    /**
     * Classifies the selection in the background. No chosen rules gives NothingCheck, all chosen
     * gives AllCheck, and a partial selection gives NoChange. A null or empty list also gives
     * NoChange.
     */
    private inner class HandleEventCheckChange :
        AsyncTask<List<RuleModel>?, Void?, StateItemCheck?>() {
        override fun doInBackground(vararg params: List<RuleModel>?): StateItemCheck {
            // The list passed to execute arrives as the first vararg.
            val list: List<RuleModel> = params.first() ?: return StateItemCheck.NoChange
            if (list.isNullOrEmpty()) return StateItemCheck.NoChange
            val countSelected = list.filter { it.isChoose }.toList().size
            return if (countSelected > 0 && countSelected < list.size) StateItemCheck.NoChange
            else if (countSelected == 0) StateItemCheck.NothingCheck
            else StateItemCheck.AllCheck
        }

        override fun onPostExecute(result: StateItemCheck?) {
            // Skips the update once isDestroyed is set or the adapter has been cleared in
            // onDestroy. Otherwise check-all is ticked only for AllCheck, so NoChange also unticks
            // it.
            if (!isDestroyed && mConfigAutoAdapter != null) {
                requireView().findViewById<CheckBox>(R.id.choose_all)?.let {
                    it.isChecked = result == StateItemCheck.AllCheck
                }
            }
        }
    }
}
