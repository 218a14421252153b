/*
 * Lets the user pick a city from the province list, filter it by typed text, and post the chosen
 * entry through EventBus before going back. The list is fetched from the area API when the view is
 * created and on pull-to-refresh. A successful reply is cached in companion fields and synced into
 * ProvinceViewModel, and both that reply and each LiveData emission re-run handleSearch. Because
 * handleSearch fills the adapter, the adapter has to exist (it is created in onViewCreated) before
 * data can be shown.
 */
package com.galrelia.smarthome.ui.home

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.model.area.ProvinceCity
import com.galrelia.smarthome.service.model.area.ProvinceCityResponse
import com.galrelia.smarthome.service.vm.ProvinceViewModel
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.StringUtils
import com.galrelia.smarthome.utils.view.CustomSwipeToRefresh
import com.galrelia.smarthome.utils.view.SearchEditText

import org.greenrobot.eventbus.EventBus

class ProvinceCityFragment : BaseFragment() {

    companion object {

        private const val KEY_CITY_ID = "city_id"
        private const val API_NAME_GET_LIST_PROVINCE = "GetListProvince"
        /**
         * These live in the companion, so every instance of this fragment shares them and they
         * outlast any one instance; a new instance starts with the list left by an earlier one.
         */
        private var mProvinceViewModel: ProvinceViewModel? = null
        private var mProvinceCities: List<ProvinceCity>? = null
        private var mCityId: String? = null

        /**
         * The city id, which may be null, travels in the arguments bundle and is read back in
         * onCreateView.
         */
        fun newInstance(cityId: String?): ProvinceCityFragment {
            val fragment = ProvinceCityFragment()
            val args = Bundle()
            args.putString(KEY_CITY_ID, cityId)
            fragment.arguments = args
            return fragment
        }
    }

    private var mCityAdapter: ProvinceCityAdapter? = null
    private var mSearchView: SearchEditText? = null
    private var mSwipeContainer: CustomSwipeToRefresh? = null
    private lateinit var token: String

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_province_city, container, false)
        setMarginStatusBar(view, R.id.height_status_bar)
        val title = resources.getString(R.string.setup_location)
        setTitle(view, title)
        // Returning true consumes every touch on the root view, and the soft keyboard is hidden
        // when the user taps outside the search field.
        view.setOnTouchListener { view: View?, event: MotionEvent ->
            AppUtils.hideSoftKeyboard(activity)
            return@setOnTouchListener true
        }
        val currentCityArgument = arguments
        // Overwrites the shared companion value on each view creation; a null or empty id leaves
        // the adapter's selection unchanged in handleSearch.
        mCityId = currentCityArgument?.getString(KEY_CITY_ID)
        token = AppTokenManager.getInstance().getAccessToken(context)
        getListProvinceInDatabase()
        return view
    }

    private fun getListProvinceInDatabase() {
        val model = ViewModelProvider(this).get(ProvinceViewModel::class.java)
        mProvinceViewModel = model
        // The emitted list itself is ignored: each emission only re-filters the cached
        // mProvinceCities with the current search text. The observer stops when the view's
        // lifecycle ends.
        model.getListProvincesLive().observe(viewLifecycleOwner, Observer {
            handleSearch(mSearchView?.text.toString())
        })
    }

    private fun handleSearch(searchText: String) {
        // Nothing is shown until a fetch has filled the cache; isNullOrEmpty covers both the null
        // case and the empty case.
        if (mProvinceCities == null || mProvinceCities.isNullOrEmpty()) return

        // Every call selects the city from the arguments again whenever one was passed.
        if (!TextUtils.isEmpty(mCityId)) {
            mCityAdapter!!.setSelectedCityId(mCityId!!)
        }
        if (!TextUtils.isEmpty(searchText)) {
            // The match is a lowercase substring test after StringUtils.unaccent is applied to
            // both sides, and entries with a null id are dropped. For example, the text "AN"
            // becomes "an" and matches a name such as "Hanoi". The no-data label appears only when
            // nothing matches.
            val filteredList =
                mProvinceCities!!.filter {
                    if (it.id != null) {
                        StringUtils.unaccent(it.name?.toLowerCase())
                            .contains(StringUtils.unaccent(searchText.toLowerCase()))
                    } else {
                        false
                    }
                }.toMutableList()
            val txtNoData = requireView().findViewById<TextView?>(R.id.txtNoData)
            txtNoData?.visibility = if (filteredList.size != 0) View.GONE else View.VISIBLE
            mCityAdapter!!.addAll(filteredList)
        } else {
            // Empty text restores the full cached list, including entries with a null id, and
            // hides the no-data label.
            mCityAdapter!!.addAll(mProvinceCities!!)
            val txtNoData = requireView().findViewById<TextView?>(R.id.txtNoData)
            txtNoData?.visibility = View.GONE
        }
    }

    /**
     * Pull-to-refresh fetches again from the API instead of reading the view model.
     */
    override fun onRefresh() {
        getListProvince()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mCityAdapter = ProvinceCityAdapter(context)
        mCityAdapter!!.addItemClickListener(object : ProvinceCityAdapter.ItemClickListener {
            override fun onCityChosen(cityId: String) {
                val list = requireView().findViewById<RecyclerView>(R.id.list_province)
                // RecyclerView throws if the adapter is notified while it is computing a layout,
                // so a tap that arrives then is dropped and does not change the selection.
                if (!list.isComputingLayout) {
                    mCityAdapter!!.setSelectedCityId(cityId)
                    val button = requireView().findViewById<AppCompatButton>(R.id.btn_action_bottom)
                    button.isEnabled = true
                }
            }
        })
        mSearchView = view.findViewById(R.id.edt_search)
        // Clearing the text fires the watcher below with an empty string, which restores the full
        // list.
        mSearchView?.onRightDrawableClicked {
            it.text?.clear()
        }
        mSearchView?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                handleSearch(s.toString())
            }

            override fun afterTextChanged(s: Editable) {}
        })
        // A vertical grid with one column lays the rows out like a plain list.
        val layoutManager = GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_province).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.list_province).adapter = mCityAdapter
        mSwipeContainer = view.findViewById(R.id.swipe_container)
        setupSwipeRefresh(mSwipeContainer!!)
        // The first fetch starts after the adapter is attached, so the handleSearch call on
        // success has an adapter to fill.
        getListProvince()
        val backButton = view.findViewById<View?>(R.id.backBtn)
        backButton?.setOnClickListener {
            backFragment(1)
        }
        val actionButton = requireView().findViewById<AppCompatButton>(R.id.btn_action_bottom)
        actionButton.setOnClickListener {
            // Posts the cached ProvinceCity whose id matches the selection, or null if none
            // matches. It then goes back one step whether or not anything was selected.
            val selectedId = mCityAdapter!!.getSelectedCityId()
            if (!TextUtils.isEmpty(selectedId)) {
                EventBus.getDefault()
                    .post(mProvinceCities?.firstOrNull { it.id == selectedId })
            }
            backFragment(1)
        }
    }

    private fun getListProvince() {
        // No request is made once isDestroyed is set.
        if (isDestroyed) {
            return
        }
        // The token is read again on every call, so a retry after a token refresh sends the new
        // token.
        token = AppTokenManager.getInstance().getAccessToken(context)
        val apiInterface = ApiUtils.getAreaService()
        val call = apiInterface.getListProvince(token)
        LogUtils.d("URL homeApi: " + call.request().url())
        val swipLayout = swipeLayout
        swipLayout?.isRefreshing = true
        ApiCallListener.callApi(
            activity,
            call,
            API_NAME_GET_LIST_PROVINCE,
            object : ApiResponseListener<ProvinceCityResponse?> {
                override fun success(strApiName: String, response: ProvinceCityResponse?) {
                    swipeLayout?.isRefreshing = false
                    response?.let {
                        if (it.data != null) {
                            // The reply replaces the shared cache and is written to the view
                            // model, whose LiveData can run handleSearch again through the
                            // observer. The direct call below is skipped when the view is already
                            // gone.
                            mProvinceCities = it.data
                            mProvinceViewModel!!.syncProvinces(mProvinceCities!!)
                            if (view != null) handleSearch(mSearchView?.text.toString())
                        }
                    }
                }

                // Errors and failures only stop the spinner; the cache and the visible list stay
                // as they were.
                override fun error(strApiName: String, error: String) {
                    swipeLayout?.isRefreshing = false
                }

                override fun failure(strApiName: String, message: String) {
                    swipeLayout?.isRefreshing = false
                }

                override fun refreshTokenCompleted(strApiName: String) {
                    // Repeats this fetch after a token refresh, but only when the refreshed call
                    // carries this API name.
                    if (API_NAME_GET_LIST_PROVINCE == strApiName) {
                        getListProvince()
                    }
                }
            })
    }

    override fun getDarkMode(): Boolean
        = false
}
