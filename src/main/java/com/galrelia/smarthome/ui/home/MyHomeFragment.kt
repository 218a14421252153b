/*
 * Runs the home picker screen shown after sign-in. It greets the user, lists all homes plus a
 * carousel of recent ones, and opens the chosen home. The home list comes from AreaViewModel's
 * cached LiveData first, and from the server through getListHome only when the cache is empty.
 * handleResponse then either creates a default home, opens a home directly, or fills both lists.
 * Opening a home runs transitToDashBoard, then getLatestHome, then
 * AccountViewModel.getMqttAccServer, and finally the mqttAccServer observer in initVm calls
 * goToDashboard. Every request's refreshTokenCompleted callback re-sends that same request when
 * the reported API name matches.
 */
package com.galrelia.smarthome.ui.home

import android.os.Bundle
import android.os.SystemClock
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.auth0.android.jwt.JWT
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.api.ResultOf
import com.galrelia.smarthome.service.common.OpenhabConnectService
import com.galrelia.smarthome.service.database.OnExecuteCompleteListener
import com.galrelia.smarthome.service.model.area.AreaEntity
import com.galrelia.smarthome.service.model.area.AreaEntityResponse
import com.galrelia.smarthome.service.model.area.AreaResponse
import com.galrelia.smarthome.service.model.area.GetAreaEntityResponse
import com.galrelia.smarthome.service.model.others.MqttAccountServer
import com.galrelia.smarthome.service.model.user.ListRoleResponse
import com.galrelia.smarthome.service.model.user.MqttUserData
import com.galrelia.smarthome.service.model.user.RoleModel
import com.galrelia.smarthome.service.vm.AreaViewModel
import com.galrelia.smarthome.service.vm.account.AccountViewModel
import com.galrelia.smarthome.ui.dashboard.ContentFragment
import com.galrelia.smarthome.ui.dashboard.DashboardActivity
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.UserPreferencesUtils
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh
import com.yarolegovich.discretescrollview.DSVOrientation
import com.yarolegovich.discretescrollview.DiscreteScrollView
import com.yarolegovich.discretescrollview.transform.ScaleTransformer
import retrofit2.Call

/**
 * Acts as the listener for both home adapters and for the recent carousel. The carousel's
 * item-change callback has an empty body, so scrolling the carousel alone triggers nothing.
 */
class MyHomeFragment : BaseFragment(), DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder>,
    MyHomeRecentAdapter.ItemClickListener, MyHomeAdapter.ItemClickListener {

    /**
     * The API names are passed to ApiCallListener.callApi and compared again in
     * refreshTokenCompleted, so each name must stay unique per request.
     */
    companion object {
        private val TAG = MyHomeFragment::class.java.simpleName
        private const val API_NAME_CREATE_HOME = "CreateHome"
        private const val API_NAME_GET_LIST_HOME = "GetListHome"
        private const val API_NAME_GET_HOME = "GetAreaApi"
        private const val API_NAME_GET_LIST_ROLE = "GetRoles"
    }

    private var mAreaViewModel: AreaViewModel? = null
    private var swipeContainer: CustomSwipeToRefresh? = null
    private var mHelloUsername: TextView? = null
    private var mHomeTotal: TextView? = null
    private var mHomeTotalRecent: TextView? = null
    private var mListHome: RecyclerView? = null
    private var mListHomeRecent: DiscreteScrollView? = null
    private var mHomeAdapter: MyHomeAdapter? = null
    private var mHomeAdapterRecent: MyHomeRecentAdapter? = null
    /**
     * Holds the homes currently shown, taken from the LiveData or the server. It is null until the
     * first load, and handleResponse, getExistHome and getDefaultHomeRecent all read it.
     */
    private var mAreaHomeEntities: MutableList<AreaEntity>? = null
    /**
     * Created on first access, which happens in initVm. It is scoped to this fragment, so logout
     * and MQTT-server results are only observed while this fragment exists.
     */
    private val mAccountViewModel by lazy {
        ViewModelProvider(this).get(AccountViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The progress dialog is prepared here, before any request can call showProcessDialog.
        // showPopupLogout later re-creates it with different settings.
        initProgressDialog(getString(R.string.processing))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_my_home, container, false)
        setMarginStatusBar(view, R.id.height_status_bar)

        // INVISIBLE hides both views but keeps their layout space, unlike GONE.
        view.findViewById<View>(R.id.btn_back).visibility = View.INVISIBLE
        view.findViewById<View>(R.id.title_bar).visibility = View.INVISIBLE
        val mTxtLogout = view.findViewById<TextView>(R.id.txt_logout)
        DeviceUtils.setPushDownAnim(mTxtLogout, View.OnClickListener { showPopupLogout() })
        mHelloUsername = view.findViewById(R.id.hello_username)
        // The greeting uses the id token's "family_name" claim. When that claim is missing or
        // empty, the customer token string is shown instead.
        val idToken = AppTokenManager.getInstance().getIdToken(context)
        val jwt = JWT(idToken)
        var userName = jwt.getClaim("family_name").asString()
        if (TextUtils.isEmpty(userName)) {
            userName = AppTokenManager.getInstance().getCustomerToken(context)
        }

        mHelloUsername?.text = getString(R.string.hello_username, userName)
        mHomeTotal = view.findViewById(R.id.home_total)
        mHomeTotalRecent = view.findViewById(R.id.home_recently_total)

        mListHome = view.findViewById(R.id.list_my_home)
        // All homes scroll horizontally in a plain list, and tapping one goes through
        // onHomeClicked.
        mListHome?.layoutManager = LinearLayoutManager(
            context, LinearLayoutManager.HORIZONTAL, false
        )
        mHomeAdapter = MyHomeAdapter(context)
        mListHome?.adapter = mHomeAdapter
        mHomeAdapter?.addItemClickListener(this)

        mListHomeRecent = view.findViewById(R.id.list_my_home_recent)
        // The recent carousel animates item changes over 200 ms. Items away from the centre shrink
        // to as little as 80% of full size.
        mListHomeRecent?.orientation = DSVOrientation.HORIZONTAL
        mListHomeRecent?.addOnItemChangedListener(this)
        mHomeAdapterRecent = MyHomeRecentAdapter(context)
        mHomeAdapterRecent?.addItemClickListener(this)
        mListHomeRecent?.adapter = mHomeAdapterRecent
        mListHomeRecent?.setItemTransitionTimeMillis(200)
        mListHomeRecent?.setItemTransformer(
            ScaleTransformer.Builder()
                .setMinScale(0.8f)
                .build()
        )

        swipeContainer = view.findViewById(R.id.swipeContainer)
        setupSwipeRefresh(swipeContainer)

        mAreaViewModel = ViewModelProvider(this).get(
            AreaViewModel::class.java
        )
        // A non-empty cached list skips the network and goes straight to handleResponse, which may
        // navigate away at once. A null or empty list triggers getListHome, whose success handler
        // calls handleResponse itself.
        mAreaViewModel?.getAreaHome()?.observe(viewLifecycleOwner, Observer<List<AreaEntity>?> {
            if (it != null && it.isNotEmpty()) {
                mAreaHomeEntities = mutableListOf()
                mAreaHomeEntities?.addAll(it)
                handleResponse(false)
            } else {
                getListHome()
            }
        })

        // Roles are cached in preferences and fetched only when absent. getLatestHome later reads
        // them to obtain MQTT credentials. When they are already cached, both adapters are simply
        // redrawn.
        val listRole: List<RoleModel>? = UserPreferencesUtils.getListRoleData(context)
        if (listRole == null || listRole.isEmpty()) {
            LogUtils.d("$TAG roles: null or empty")
            getListRole()
        } else {
            LogUtils.d("$TAG roles: " + Gson().toJson(listRole))
            mHomeAdapter?.notifyDataSetChanged()
            mHomeAdapterRecent?.notifyDataSetChanged()
        }

        initVm()
        return view
    }

    /**
     * Wires the two AccountViewModel results. Any logout emission only closes the progress dialog.
     * A successful MQTT account server result is the last step of opening a home, and a failure
     * shows its message, or an empty string if there is none.
     */
    private fun initVm() {
        mAccountViewModel.initRepo(activity)

        mAccountViewModel.actionLogout()?.observe(
            viewLifecycleOwner, Observer {
                dismissProcessDialog()
            }
        )

        mAccountViewModel.mqttAccServer.observe(viewLifecycleOwner, Observer {
            if (it is ResultOf.Success) {
                val mqttAccountServer: MqttAccountServer = it.value
                dismissProcessDialog()
                // The fragment is replaced only after the server result arrives, so the home
                // token, area and OpenHAB account stored in getLatestHome are already saved.
                goToDashboard()
            }

            if (it is ResultOf.Failure) {
                val message = it.message
                showError(message ?: "")
            }
        })
    }

    /**
     * Pull-to-refresh reloads homes only. Roles stay as cached.
     */
    override fun onRefresh() {
        getListHome()
    }

    /**
     * Fetches the role list with an empty JSON body. It returns early when the fragment has no
     * context or is destroyed, because the access token is read from context.
     */
    private fun getListRole() {
        if (context == null || isDestroyed) return
        val accessToken: String? =
            AppTokenManager.getInstance().getAccessToken(context)
        val call: Call<ListRoleResponse?>? = ApiUtils.getUserService().getListRole(
            accessToken, JsonObject()
        )
        LogUtils.d("URL roleApi: " + call?.request()?.url())

        // The refresh spinner is turned on through swipeLayout, while every callback below turns
        // it off through swipeContainer.
        swipeLayout.let {
            it?.setRefreshing(true)
        }

        ApiCallListener.callApi(
            activity, call, API_NAME_GET_LIST_ROLE, object :
                ApiResponseListener<ListRoleResponse?> {

                override fun success(strApiName: String, response: ListRoleResponse?) {
                    swipeContainer.let {
                        it?.setRefreshing(false)
                    }

                    // An empty or missing role list leaves the stored roles unchanged, so the next
                    // onCreateView will try again.
                    if (
                        response?.getData() == null
                        || response.getData().isNullOrEmpty()
                    ) return
                    var list: List<RoleModel>? = response.getData()
                    UserPreferencesUtils.setListRoleData(context, list)

                    mHomeAdapter?.notifyDataSetChanged()
                    mHomeAdapterRecent?.notifyDataSetChanged()
                }

                override fun error(strApiName: String, error: String) {
                    swipeContainer.let {
                        it?.setRefreshing(false)
                    }
                }

                override fun failure(strApiName: String, message: String) {
                    swipeContainer.let {
                        it?.setRefreshing(false)
                    }
                }

                // The access token is read again at the top of getListRole, so the repeated call
                // uses the refreshed token.
                override fun refreshTokenCompleted(strApiName: String) {
                    swipeContainer.let {
                        it?.setRefreshing(false)
                    }
                    if (API_NAME_GET_LIST_ROLE.equals(strApiName)) {
                        getListRole()
                    }
                }
            }
        )
    }

    /**
     * Fetches all homes for the signed-in user and always ends in handleResponse on success. For
     * example, on a first run the cache is empty and the server returns []. mAreaHomeEntities is
     * still null, so handleResponse turns it into an empty list and creates the default home.
     */
    private fun getListHome() {
        if (context == null || isDestroyed) return
        val accessToken: String? = AppTokenManager.getInstance()
            .getAccessToken(context)
        val call: Call<AreaEntityResponse?> = ApiUtils.getAreaService()
            .getListHome(accessToken)
        LogUtils.d("URL homeApi: " + call.request().url())
        ApiCallListener.callApi(
            activity, call, API_NAME_GET_LIST_HOME, object :
                ApiResponseListener<AreaEntityResponse?> {
                override fun success(strApiName: String, response: AreaEntityResponse?) {
                    swipeContainer.let {
                        it?.setRefreshing(false)
                    }

                    // With no data, the previous list is left as it is. handleResponse then works
                    // on that list, or on an empty one if none was loaded.
                    if (
                        response?.getData() == null
                        || response.getData().isNullOrEmpty()
                    ) {

                        handleResponse(false)
                        return
                    }

                    if (mAreaHomeEntities != null) {
                        mAreaHomeEntities?.clear()
                    }
                    // A fresh list object replaces the old one after the old one is cleared, so
                    // the result never mixes old and new entries.
                    mAreaHomeEntities = mutableListOf()
                    mAreaHomeEntities!!.addAll(response.getData())
                    if (
                        !mAreaHomeEntities.isNullOrEmpty()
                    ) {
                        // Writes the server list back into the view model so the next visit can
                        // take the cached path in onCreateView.
                        mAreaViewModel?.syncAreaHomes(mAreaHomeEntities)
                    }
                    handleResponse(false)
                }

                override fun error(strApiName: String, error: String) {
                    handleAreaHomeWhenError(error)
                }

                override fun failure(strApiName: String, message: String) {
                    handleAreaHomeWhenError(message)
                }

                // Stops the spinner before re-sending, and the re-sent request turns the spinner
                // off again in its own callbacks.
                override fun refreshTokenCompleted(strApiName: String) {
                    swipeContainer!!.isRefreshing = false
                    if (API_NAME_GET_LIST_HOME.equals(strApiName)) {
                        getListHome()
                    }
                }
            }
        )
    }

    /**
     * Decides what the screen does with mAreaHomeEntities, in this order: an empty list creates a
     * default home; exactly one home is opened directly; a saved home token matching a listed home
     * opens that home. Otherwise both lists are filled. Each direct-open branch also records the
     * home as recent when its token is non-empty.
     */
    private fun handleResponse(isAnimation: Boolean) {
        val topLatestToken = AppTokenManager.getInstance().getHomeToken(context)

        if (mAreaHomeEntities == null) {
            mAreaHomeEntities = mutableListOf()
        }

        // If home user don't exist, create default example home named Home
        if (isDestroyed) return
        // The isDestroyed check comes first, so a callback that arrives after teardown neither
        // creates a home nor navigates.
        if (
            mAreaHomeEntities.isNullOrEmpty()
        ) {

            createHomeEmptyDefault()
            return
        } else if (
            mAreaHomeEntities != null
            && mAreaHomeEntities?.size == 1
        ) {

            val areaEntity: AreaEntity? = mAreaHomeEntities?.get(0)
            val token: String? = areaEntity?.getToken()
            if (!TextUtils.isEmpty(token)) {
                PreferencesUtiles.updateHomeRecent(context, token)
            }
            transitToDashBoard(areaEntity)
            return
        }

        // getExistHome searches the list by the last opened home's token. A stale token that
        // matches no home falls through and shows the lists instead.
        if (
            !TextUtils.isEmpty(topLatestToken)
            && getExistHome(topLatestToken) != null
        ) {

            val areaEntity: AreaEntity? = getExistHome(topLatestToken)
            val token: String = areaEntity?.getToken().orEmpty()
            if (!TextUtils.isEmpty(token)) {
                PreferencesUtiles.updateHomeRecent(context, token)
            }
            transitToDashBoard(areaEntity)
            return
        }

        mHomeTotal?.text =
            getString(R.string.home_total, mAreaHomeEntities?.size)
        mHomeAdapter?.addAll(mAreaHomeEntities)

        // Recent homes are stored as a comma-separated token string. For example, "C,A,C" becomes
        // [C, A] after distinct(). Filtering keeps the order of the full list, so with homes [A,
        // B, C, D] the carousel shows [A, C] and its total reads 2.
        val listHomeRecent = PreferencesUtiles.getSpString(context, "home_recent_token", "")
        var listRecent: MutableList<AreaEntity>? = null
        if (TextUtils.isEmpty(listHomeRecent)) {
            listRecent = getDefaultHomeRecent()
        } else {
            val listIds: List<String> = listHomeRecent.split(",").distinct()
            listRecent = mAreaHomeEntities
                ?.filter { listIds.contains(it.getToken()) }
                ?.toMutableList()

            // When no stored token matches a current home, for example because the recent homes
            // were deleted, the first three homes are shown instead.
            if (listRecent.isNullOrEmpty()) {
                listRecent = getDefaultHomeRecent()
            }
        }

        mHomeTotalRecent?.text = getString(R.string.home_total, listRecent!!.size)
        mHomeAdapterRecent?.addAll(listRecent)

        // The same layout-animation controller is set on both lists. It only takes effect the next
        // time those lists lay out their children.
        if (isAnimation) {
            val controller = AnimationUtils.loadLayoutAnimation(
                context, R.anim.list_layout_anim
            )
            mListHome?.layoutAnimation = controller
            mListHomeRecent?.layoutAnimation = controller
        }
    }

    /**
     * Returns the first three homes when there are more than three, or the whole list otherwise.
     * Five homes give indices 0 to 2, two homes give both, and a null list gives null.
     */
    private fun getDefaultHomeRecent(): MutableList<AreaEntity>? {
        return if ((mAreaHomeEntities?.size ?: 0) > 3)
            mAreaHomeEntities?.subList(0, 3)
        else mAreaHomeEntities
    }

    /**
     * Linear search by token, returning the first match. An empty or null token, a null list, or
     * no match all give null.
     */
    private fun getExistHome(topHomeToken: String?): AreaEntity? {
        if (!TextUtils.isEmpty(topHomeToken)) {
            val iterator: Iterator<AreaEntity>? = mAreaHomeEntities?.listIterator()
            while (iterator != null && iterator.hasNext()) {
                val areaEntity: AreaEntity = iterator.next()

                if (topHomeToken == areaEntity.getToken()) {
                    return areaEntity
                }
            }
        }
        return null
    }

    /**
     * Creates a home named from the R.string.home resource, with an empty description, on the
     * server. On success it stores the returned area locally, and only after that insert completes
     * does it record the home as recent and open it. A response without data just closes the
     * dialog and stays on this screen.
     */
    internal fun createHomeEmptyDefault() {
        if (context == null || isDestroyed) return
        val areaEntity = AreaEntity()
        areaEntity.setAreaTypeToken(getString(R.string.area_home))
        areaEntity.setName(getString(R.string.home))
        areaEntity.setDescription("")

        showProcessDialog()
        val accessToken: String? = AppTokenManager.getInstance()
            .getAccessToken(context)
        val call: Call<AreaResponse?> = ApiUtils.getAreaService()
            .createArea(accessToken, areaEntity)
        // ViewModelProvider(this) gives back the same AreaViewModel instance that onCreateView
        // stored for this fragment.
        val vmArea = ViewModelProvider(this).get(AreaViewModel::class.java)

        ApiCallListener.callApi(
            activity,
            call,
            API_NAME_CREATE_HOME,
            object : ApiResponseListener<AreaResponse?> {
                override fun success(
                    strApiName: String,
                    response: AreaResponse?
                ) {
                    val area = response?.getData()
                    if (area == null) {
                        dismissProcessDialog()
                        return
                    }

                    vmArea.insertAreaEntity(
                        area,
                        object : OnExecuteCompleteListener {
                            override fun onExecuteCompleted() {
                                dismissProcessDialog()
                                val token: String? = area.getToken()
                                if (!TextUtils.isEmpty(token)) {
                                    PreferencesUtiles.updateHomeRecent(context, token)
                                }
                                transitToDashBoard(area)
                            }
                        })
                }

                override fun error(strApiName: String, error: String) {
                    showError(error)
                }

                override fun failure(strApiName: String, message: String) {
                    showError(message)
                }

                // A token refresh repeats the whole creation, including building the entity and
                // showing the dialog again.
                override fun refreshTokenCompleted(strApiName: String) {
                    if (API_NAME_CREATE_HOME.equals(strApiName)) {
                        createHomeEmptyDefault()
                    }
                }
            })
    }

    /**
     * The progress dialog shown here is dismissed by the mqttAccServer observer on success. A null
     * area sends empty strings for both the token and the name.
     */
    internal fun transitToDashBoard(area: AreaEntity?) {
        showProcessDialog()
        getLatestHome(area?.getToken().orEmpty(), area?.getName().orEmpty())
    }

    /**
     * Starts the OpenHAB availability check, then shows ContentFragment. It passes along the
     * hosting intent's "update_setting" extra, which defaults to false, registers the fragment
     * with DashboardActivity when that is the host, and replaces R.id.container without adding to
     * the back stack.
     */
    private fun goToDashboard() {
        OpenhabConnectService.getInstance().checkOpenHabAvailable(context)
        val it: Boolean? = activity?.intent
            ?.extras
            ?.getBoolean("update_setting", false)
        val fragment: ContentFragment =
            ContentFragment.newInstance(it ?: false)
        if (activity is DashboardActivity) {
            (activity as DashboardActivity?)?.setFragment(fragment)
        }
        val fragmentManager: FragmentManager? = activity?.supportFragmentManager
        fragmentManager
            ?.beginTransaction()
            ?.replace(R.id.container, fragment)
            ?.disallowAddToBackStack()
            ?.commit()
    }

    /**
     * Loads the area of the given home, stores it and its MQTT account,
     * then requests the MQTT account server.
     *
     * @param homeToken home token
     * @param areaName home name
     */
    private fun getLatestHome(homeToken: String, areaName: String) {
        if (context == null) {
            return
        }
        val accessToken: String? =
            AppTokenManager.getInstance().getAccessToken(context)
        val call: Call<GetAreaEntityResponse?> = ApiUtils.getAreaService()
            .getArea(accessToken, homeToken)
        LogUtils.d("URL AreaApi: " + call.request().url())
        ApiCallListener.callApi(
            activity, call, API_NAME_GET_HOME, object :
                ApiResponseListener<GetAreaEntityResponse?> {
                override fun success(
                    strApiName: String, response: GetAreaEntityResponse?
                ) {
                    // The response can arrive after the user has left the screen. Without this
                    // check, getString and context would be used on a fragment that is no longer
                    // attached.
                    if (!isAdded || isDetached) return
                    if (response == null) {
                        showError(getString(R.string.get_data_home_success_but_data_is_null))
                        return
                    }
                    val area: AreaEntity? = response.getData()
                    if (area != null) {
                        if (!isAdded || isDetached) return
                        // The home token, its name, the area's gateway id and the area as JSON are
                        // saved before credentials are taken, so later screens find the selected
                        // home stored.
                        AppTokenManager.getInstance().setHomeToken(context, homeToken)
                        AppTokenManager.getInstance().setHomeName(context, areaName)
                        AppTokenManager.getInstance().setGatewayPw(context, area.getGatewayId())
                        AppTokenManager.getInstance().setArea(context, mGson.toJson(area))

                        val listRole = UserPreferencesUtils.getListRoleData(context)
                        // Passes the cached role list and this home's token to
                        // DeviceUtils.decryptMqttAccount. The returned user and pw become the
                        // OpenHAB account.
                        val mqttUser: MqttUserData = DeviceUtils.decryptMqttAccount(listRole, homeToken)
                        val user = mqttUser.user
                        val pw = mqttUser.pw
                        setAccountOpenhab(user, pw)
                        mAreaViewModel?.updateAreaEntity(area, null)

                        // Requests the MQTT account server for this gateway. The result reaches
                        // the observer in initVm, which opens the dashboard or shows the failure.
                        mAccountViewModel.getMqttAccServer(area.getGatewayId())
                    } else {
                        showError(getString(R.string.get_data_home_success_but_data_is_null))
                    }
                }

                override fun error(strApiName: String, error: String) {
                    showError(error)
                }

                override fun failure(strApiName: String, message: String) {
                    showError(message)
                }

                override fun refreshTokenCompleted(strApiName: String) {
                    if (API_NAME_GET_HOME.equals(strApiName)) {
                        getLatestHome(homeToken, areaName)
                    }
                }
            })
    }

    /**
     * Shared by both failure callbacks of getListHome. It stops the spinner so the user can pull
     * to refresh again.
     */
    private fun handleAreaHomeWhenError(error: String) {
        swipeContainer?.isRefreshing = false
        showError(error)
    }

    override fun onCurrentItemChanged(viewHolder: RecyclerView.ViewHolder?, position: Int) {}

    /**
     * Opens the tapped carousel home after recording its token as recent. Unlike handleHomeClick,
     * this path has no double-tap guard.
     */
    override fun onHomeRecentClicked(position: Int) {
        val area: AreaEntity? = mHomeAdapterRecent!!.getItem(position)
        val homeToken: String? = area?.getToken()
        if (!TextUtils.isEmpty(homeToken)) {
            PreferencesUtiles.updateHomeRecent(context, homeToken)
        }
        transitToDashBoard(area)
    }

    /**
     * A second tap within TIME_CLICK milliseconds of the last accepted one is ignored.
     * elapsedRealtime keeps counting regardless of wall-clock changes, so the gap cannot go
     * negative.
     */
    private fun handleHomeClick(position: Int) {
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()
        val area: AreaEntity? = mHomeAdapter?.getItem(position)
        val homeToken: String = area?.getToken().orEmpty()
        if (!TextUtils.isEmpty(homeToken)) {
            PreferencesUtiles.updateHomeRecent(context, homeToken)
        }
        transitToDashBoard(area)
    }

    override fun onHomeClicked(position: Int) {
        handleHomeClick(position)
    }

    override fun getDarkMode(): Boolean
        = false

    /**
     * Without a connection, logout is refused with an alert and no dialog opens. On confirm, the
     * progress dialog is rebuilt and shown with the logout_fail message, and doLogout's result
     * closes it through the actionLogout observer in initVm.
     */
    private fun showPopupLogout() {
        if (!isConnectedInternet) {
            AppUtils.showAlertMsg(requireContext(), getString(R.string.notification),
                getString(R.string.internet_disconnected)
            )
            return
        }
        val chooseDialog: ChooseDialog = ChooseDialog.newInstance(
            getString(R.string.logout),
            getString(R.string.logout_confirm)
        )
        chooseDialog.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
            override fun onConfirmed() {
                initProgressDialog(getString(R.string.processing), false)
                showProcessDialog(
                    false,
                    true,
                    10000,
                    getString(R.string.logout_fail)
                )
                mAccountViewModel.doLogout()
            }

            override fun onCancel() {}
        })
        chooseDialog.show(requireFragmentManager(), "Logout")
    }
}
