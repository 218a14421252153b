/*
 * Lets the user pick a city from a province list and saves it as the city of the stored home area.
 * When the view is created, a background task reads provinces from ProvinceViewModel. At the same
 * time a network fetch, also run on swipe-to-refresh, downloads the list and passes it to that
 * view model. Both paths end in handleResponse, which keeps the full list in mProvinceCities for
 * search filtering and for the action button. Choosing a city enables the bottom button, which
 * uploads the stored area with the new cityId. On success it updates the local copy, posts a
 * HOME_UPDATE message on EventBus and goes back one step.
 */
package com.galrelia.smarthome.ui.home

import android.os.AsyncTask
import android.os.Bundle
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.database.OnExecuteCompleteListener
import com.galrelia.smarthome.service.model.area.AreaEntity
import com.galrelia.smarthome.service.model.area.AreaResponse
import com.galrelia.smarthome.service.model.area.ProvinceCity
import com.galrelia.smarthome.service.model.area.ProvinceCityResponse
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.vm.AreaViewModel
import com.galrelia.smarthome.service.vm.ProvinceViewModel
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.StringUtils
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh
import com.galrelia.smarthome.utils.view.SearchEditText
import java.lang.ref.WeakReference
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import retrofit2.Call

class WeatherProvinceFragment : BaseFragment() {

    private var mCityId: String? = null
    /**
     * Holds the full list from the last non-empty load, from either the database or the network.
     * It stays null until a load returns at least one item, so until then search and the action
     * button do nothing.
     */
    private var mProvinceCities: List<ProvinceCity>? = null
    private lateinit var mCityAdapter: ProvinceCityAdapter
    private lateinit var mSwipeContainer: CustomSwipeToRefresh
    /**
     * Re-read from AppTokenManager before each request, so a retry after a token refresh sends the
     * current token.
     */
    private lateinit var token: String
    private lateinit var mProvinceTask: ProvinceTask
    private lateinit var mProvinceViewModel: ProvinceViewModel
    /**
     * Created on first use and scoped to this fragment; it is only used after an update succeeds.
     */
    internal val mAreaViewModel: AreaViewModel by lazy {
        ViewModelProvider(this).get(AreaViewModel::class.java)
    }

    override fun getDarkMode(): Boolean {
        return isNightMode()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_province_city, container, false)
        setMarginStatusBar(view, R.id.height_status_bar)
        val title = resources.getString(R.string.setup_location)
        setTitle(view, title)
        // Consumes every touch on the root view, so tapping outside the input hides the soft
        // keyboard.
        view.setOnTouchListener { _, _ ->
            AppUtils.hideSoftKeyboard(activity)
            true
        }

        token = AppTokenManager.getInstance().getAccessToken(context)

        mProvinceViewModel = ViewModelProvider(this).get(ProvinceViewModel::class.java)

        // The task's result arrives in onPostExecute on the main thread, after onCreateView and
        // onViewCreated have returned, so mCityAdapter already exists when handleResponse runs.
        getListProvinceInDatabase()
        return view
    }

    private fun getListProvinceInDatabase() {
        mProvinceTask = ProvinceTask(this)
        mProvinceTask.execute()
    }

    /**
     * Swipe-to-refresh always fetches from the network, not from the database.
     */
    override fun onRefresh() {
        getListProvince()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mCityAdapter = ProvinceCityAdapter(context)
        mCityAdapter.addItemClickListener(object : ProvinceCityAdapter.ItemClickListener {
            override fun onCityChosen(pCityId: String) {
                // If the list is still computing layout, the click returns early and leaves the
                // button and the selection unchanged.
                if (requireView().findViewById<RecyclerView>(R.id.list_province).isComputingLayout) return
                val buttonAction = requireView().findViewById<AppCompatButton>(R.id.btn_action_bottom)
                buttonAction.isEnabled = true
                mCityAdapter.setSelectedCityId(pCityId)
                mCityId = pCityId
            }
        })

        val actionSearch = requireView().findViewById<SearchEditText>(R.id.action_search)
        // Clearing the text fires onTextChanged with an empty string, and handleSearch then
        // restores the full list.
        actionSearch?.onRightDrawableClicked { it.text.clear() }

        val actionSearchView = requireView().findViewById<SearchEditText>(R.id.action_search)
        actionSearchView?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val sSearch = s.toString()
                handleSearch(sSearch)
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        // A one-column vertical grid, so it behaves like a plain vertical list.
        val mLayoutManager = GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_province).layoutManager = mLayoutManager
        requireView().findViewById<RecyclerView>(R.id.list_province).adapter = mCityAdapter

        mSwipeContainer = view.findViewById(R.id.swipe_container)
        setupSwipeRefresh(mSwipeContainer)
        // Runs alongside the database task, so whichever one finishes last with a non-empty list
        // decides what the adapter shows.
        getListProvince()

        /**
         * Handle Back
         */
        val btnBack = view.findViewById<View?>(R.id.btn_back)
        btnBack?.setOnClickListener {
            backFragment(1)
        }

        val buttonAction = requireView().findViewById<AppCompatButton>(R.id.btn_action_bottom)
        buttonAction?.setOnClickListener {
            // The selection is read back from the adapter, which setSelectedCityId keeps in step
            // with the chosen row.
            val cityId = mCityAdapter.getSelectedCityId()
            if (TextUtils.isEmpty(cityId)) return@setOnClickListener
            var city: ProvinceCity? = null
            // If no list has loaded yet, the click does nothing.
            for (areaEntity in mProvinceCities ?: return@setOnClickListener) {
                if (cityId == areaEntity.id) {
                    city = areaEntity
                    break
                }
            }
            if (city == null) return@setOnClickListener
            // The stored area is kept as a JSON string in AppTokenManager. Only its cityId is
            // changed here, so every other field is uploaded as stored.
            val home = mGson.fromJson(
                AppTokenManager.getInstance().getArea(context),
                AreaEntity::class.java
            )
            home.cityId = city.id
            processUpdateHome(home)
        }
    }

    /**
     * Shows a progress dialog, sets the area type to "home" and copies the stored gateway value
     * into gatewayId. It then sends the area with the access token and the area's own token. On
     * success the dialog is dismissed only in the database completion callback; failures go to
     * showError.
     */
    internal fun processUpdateHome(home: AreaEntity) {

        val processMessage = getString(R.string.processing)
        initProgressDialog(processMessage)
        showProcessDialog()

        token =
            AppTokenManager.getInstance().getAccessToken(context)

        home.areaTypeToken = "home"
        home.gatewayId =
            AppTokenManager.getInstance().getGatewayPw(context)

        val areaService = ApiUtils.getAreaService()
        val homeApi: Call<AreaResponse> =
            areaService.updateArea(token, home.token, home)
        ApiCallListener.callApi(
            activity,
            homeApi,
            "UpdateAreaHome",
            object : ApiResponseListener<AreaResponse?> {
                override fun success(strApiName: String, pResponse: AreaResponse?) {
                    when {
                        // A null response and a response whose isSuccess is false both go to
                        // showError, using the server message or an empty string.
                        pResponse != null && pResponse.isSuccess -> {
                            mAreaViewModel.updateAreaEntity(home,
                                object : OnExecuteCompleteListener {
                                    override fun onExecuteCompleted() {
                                        dismissProcessDialog()
                                        // The saved home name changes only when the edited area is
                                        // the home currently selected in AppTokenManager.
                                        val currentAreaId = AppTokenManager.getInstance().getHomeToken(context)
                                        if (currentAreaId == home.token) {
                                            AppTokenManager.getInstance().setHomeName(context, home.name)
                                        }
                                        // Overwrites the stored area JSON so that the next edit
                                        // starts from the new cityId.
                                        AppTokenManager.getInstance()
                                            .setArea(context, mGson.toJson(home))

                                        val fragmentMessage = Message()
                                        fragmentMessage.what = ParamsConstant.HOME_UPDATE
                                        // Posts a Message whose what field is HOME_UPDATE, so
                                        // EventBus subscribers learn that the home changed.
                                        EventBus.getDefault().post(fragmentMessage)

                                        backFragment(1)
                                    }
                                })
                        }
                        else -> {
                            showError(pResponse?.message ?: "")
                        }
                    }
                }

                override fun error(strApiName: String, error: String) {
                    showError(error)
                }

                override fun failure(strApiName: String, message: String) {
                    showError(message)
                }

                // After the shared API helper refreshes the token, the same area is sent again.
                // The name check keeps callbacks meant for other calls from resending it.
                override fun refreshTokenCompleted(strApiName: String) {
                    if ("UpdateAreaHome" == strApiName) {
                        processUpdateHome(home)
                    }
                }
            })
    }

    /**
     * Matching lowercases both strings with the default locale, strips accents and uses contains.
     * For example, a search for "NANG" becomes "nang", which is contained in "da nang". Items with
     * a null id are skipped, an empty search restores the full list, and with no list loaded
     * nothing happens.
     */
    private fun handleSearch(pSearchString: String) {
        if (mProvinceCities != null && mProvinceCities!!.isNotEmpty()) {
            if (!TextUtils.isEmpty(pSearchString)) {
                val searchResult: MutableList<ProvinceCity> = ArrayList()
                for (area in mProvinceCities!!) {
                    if (area.id != null) {
                        val sName =
                            StringUtils.unaccent(area.name?.lowercase(Locale.getDefault()))
                        val sSearchString = StringUtils.unaccent(
                            pSearchString.lowercase(
                                Locale.getDefault()
                            )
                        )
                        if (sName.contains(sSearchString)) {
                            searchResult.add(area)
                        }
                    }
                }
                mCityAdapter.addAll(searchResult)
            } else {
                mCityAdapter.addAll(mProvinceCities!!)
            }
        }
    }

    private fun getListProvince() {
        // Returns early once the fragment is destroyed. This also stops the retry that
        // refreshTokenCompleted would start.
        if (isDestroyed) return

        token = AppTokenManager.getInstance().getAccessToken(context)

        val areaService = ApiUtils.getAreaService()
        val homeApi = areaService.getListProvince(token)
        LogUtils.d("URL homeApi: " + homeApi.request().url())

        // The spinner is cleared in success, error and failure. After a token refresh it stays on
        // until the retried call sets it again.
        getSwipeLayout()?.isRefreshing = true

        ApiCallListener.callApi(
            activity,
            homeApi,
            API_NAME_GET_LIST_PROVINCE,
            object : ApiResponseListener<ProvinceCityResponse?> {
                override fun success(strApiName: String, pResponse: ProvinceCityResponse?) {
                    getSwipeLayout()?.isRefreshing = false
                    // A null response or null data leaves the current list as it is.
                    if (pResponse != null && pResponse.data != null) {
                        // Passes the downloaded list to the view model before showing it.
                        mProvinceViewModel.syncProvinces(pResponse.data)
                        handleResponse(pResponse.data)
                    }
                }

                override fun error(strApiName: String, error: String) {
                    getSwipeLayout()?.isRefreshing = false
                }

                override fun failure(strApiName: String, message: String) {
                    getSwipeLayout()?.isRefreshing = false
                }

                override fun refreshTokenCompleted(sApiName: String) {
                    if (API_NAME_GET_LIST_PROVINCE == sApiName) {
                        getListProvince()
                    }
                }
            })
    }

    /**
     * An empty list is ignored, so an empty database read or empty response never clears what is
     * already shown. The list is copied into a new ArrayList before it is stored.
     */
    private fun handleResponse(pProvinces: List<ProvinceCity>) {
        if (pProvinces.isNotEmpty()) {
            mProvinceCities = ArrayList(pProvinces)
            mCityAdapter.addAll(mProvinceCities!!)
        }
    }

    /**
     * Holds the fragment only through a WeakReference, so a pending task does not keep a destroyed
     * fragment alive. doInBackground reads provinces off the main thread and returns an empty list
     * if the fragment is gone or is not a WeatherProvinceFragment.
     */
    private class ProvinceTask internal constructor(fragment: Fragment) :
        AsyncTask<Void?, Void?, MutableList<ProvinceCity>?>() {
        private val weakReference: WeakReference<Fragment> = WeakReference(fragment)

        override fun onPostExecute(pProvinceCities: MutableList<ProvinceCity>?) {
            super.onPostExecute(pProvinceCities)
            // doInBackground never returns null, so the non-null assertion holds. Empty results
            // are dropped here.
            if (pProvinceCities!!.isNotEmpty()) {
                val activity = weakReference.get()
                if (activity != null) {
                    ((activity) as WeatherProvinceFragment).handleResponse(pProvinceCities)
                }
            }
        }

        override fun doInBackground(vararg params: Void?): MutableList<ProvinceCity> {
            val activity = weakReference.get()
            val provinceCities: MutableList<ProvinceCity> = arrayListOf()
            if (activity != null && activity is WeatherProvinceFragment) {
                provinceCities.addAll(activity.mProvinceViewModel.getListProvinces())
            }
            return provinceCities
        }
    }

    companion object {
        /**
         * API
         */
        private const val API_NAME_GET_LIST_PROVINCE = "GetListProvince"
        fun newInstance(): WeatherProvinceFragment {
            return WeatherProvinceFragment()
        }
    }
}
