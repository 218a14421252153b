/*
 * A bottom sheet that lets the user pick an air-quality city from a list loaded through
 * EnvAqiViewModel, preselecting the row that matches the StateLocation passed in its arguments.
 * onViewCreated sets up the adapter, the search box and the LiveData observers before it asks for
 * the list. The last full list is kept so that typed text can be filtered against it. Both full
 * and filtered lists go through displayListCity, which recomputes the selected row. Done dismisses
 * the sheet and passes the adapter's selected item to actionChoose, which callers assign after
 * newInstance.
 */
package com.galrelia.smarthome.ui.device.sensor.env.aqi

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.api.ResultOf
import com.galrelia.smarthome.service.model.device.sensor.CityAqi
import com.galrelia.smarthome.service.model.device.sensor.StateLocation
import com.galrelia.smarthome.service.vm.device.sensor.EnvAqiViewModel
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.view.SearchEditText
import com.galrelia.smarthome.utils.view.setSafeOnClickListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChooseAqiLocationFragment : BottomSheetDialogFragment() {

    /**
     * Lazy, so the ViewModel is created on first use and scoped to this fragment.
     */
    private val mEnvAqiViewModel by lazy { ViewModelProvider(this).get(EnvAqiViewModel::class.java) }
    /**
     * Null if first read while detached. It is first read in initAdapter during onViewCreated,
     * when a context exists.
     */
    private val mLocationAqiAdapter by lazy { context?.let { LocationAqiAdapter(it) } }
    private var searchModeEnable = false
    private var mCurrentCity: StateLocation? = null
    /**
     * The last successful full list. It stays null until the first Success and is the source the
     * search filter works on.
     */
    private var mListCity: List<CityAqi>? = null
    /**
     * Called after dismiss; the default does nothing.
     */
    var actionChoose: (CityAqi?) -> Unit = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_bottom_city_aqi, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These must come before getListCityAqi below, so the observers and adapter exist when
        // results arrive.
        initAdapter()
        initSearchView()
        initVm()

        // Without arguments no list is requested and the sheet stays empty.
        arguments?.let { bundle ->
            mCurrentCity = bundle.getSerializable(CITY_DATA) as StateLocation?
            view.findViewById<TextView>(R.id.txt_city_name)?.text = mCurrentCity?.country ?: ""
            mEnvAqiViewModel.getListCityAqi()
        }

        view.findViewById<TextView>(R.id.txt_done)?.setSafeOnClickListener {
            dismiss()
            actionChoose(mLocationAqiAdapter?.getItem(mLocationAqiAdapter?.mPosSelected ?: 0))
        }
    }

    private fun initAdapter() {
        val lm = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.list_city_state)?.layoutManager = lm
        requireView().findViewById<RecyclerView>(R.id.list_city_state)?.adapter = mLocationAqiAdapter
    }

    private fun initVm() {
        mEnvAqiViewModel.initRepo(activity)

        // Tied to viewLifecycleOwner, so these observers stop when the view is destroyed.
        mEnvAqiViewModel.isLoading.observe(viewLifecycleOwner, { isShow ->
            if (isShow) requireView().findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.VISIBLE
            else requireView().findViewById<ProgressBar>(R.id.progress_bar)?.visibility = View.GONE
        })

        mEnvAqiViewModel.listCity.observe(viewLifecycleOwner, { result ->
            if (result is ResultOf.Success) {
                mListCity = result.value
                displayListCity(result.value)
            }
            // A null message shows an alert with empty text. Any other result type is ignored.
            if (result is ResultOf.Failure) {
                val msg = result.message
                context?.let { AppUtils.showAlertMsg(it, getString(R.string.notification), msg ?: "") }
            }
        })

        // The filtered list replaces what is shown, but mListCity is left intact so later searches
        // still filter the full list.
        mEnvAqiViewModel.listCitySearch.observe(viewLifecycleOwner, { list ->
            displayListCity(list)
        })
    }

    private fun initSearchView() {
        requireView().findViewById<SearchEditText>(R.id.searchView)
            ?.onRightDrawableClicked { it.text.clear() }

        requireView().findViewById<SearchEditText>(R.id.searchView)
            ?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Runs on every edit with trimmed text, and with "" for null. Before the first
                    // load, mListCity is still null.
                    mEnvAqiViewModel.handleDataCitySearch(s?.toString()?.trim() ?: "", mListCity)
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                }
            })

        requireView().findViewById<SearchEditText>(R.id.searchView)
            ?.setOnFocusChangeListener { v, f -> if (f) enableSearchMode() }

        requireView().findViewById<TextView>(R.id.txt_cancel_search)
            ?.setOnClickListener {
                disableSearchMode()
            }
    }

    /**
     * Returns the launched Job. The scan runs off the main thread and the adapter update runs back
     * on it.
     */
    private fun displayListCity(list: List<CityAqi>) = lifecycleScope.launch {
        var selectedPos = -1
        // The row picked in the list shown before takes precedence over the original city.
        val picked = mLocationAqiAdapter?.let { a -> a.mPosSelected.takeIf { it in 0 until a.itemCount }?.let { a.getItem(it) } }
        val targetState = if (picked != null) picked.state ?: "" else mCurrentCity?.state
        val targetCountry = if (picked != null) picked.country ?: "" else mCurrentCity?.country
        withContext(Dispatchers.Default) {
            // The first matching city wins.
            for (pos in list.indices) {
                val city = list[pos]
                // Elvis binds tighter than ==, so a null city state or country compares as "". A
                // null mCurrentCity with no pick never matches, which leaves selectedPos at -1.
                if (city.state ?: "" == targetState && city.country ?: "" == targetCountry) {
                    selectedPos = pos
                    break
                }
            }
        }
        withContext(Dispatchers.Main) {
            // Set before addItems, so rows bind with the new selection. If a filtered list lacks
            // the previous pick, selectedPos is -1. The next list then has no pick and falls back
            // to mCurrentCity.
            mLocationAqiAdapter?.mPosSelected = selectedPos
            mLocationAqiAdapter?.addItems(list.toMutableList())
            handleShowNoData(list.size)
        }
    }

    private fun handleShowNoData(size: Int) {
        // An empty list hides nothing but shows the no-data text.
        requireView().findViewById<TextView>(R.id.txt_no_data)?.visibility = if (size > 0) View.GONE else View.VISIBLE
    }

    private fun enableSearchMode() {
        searchModeEnable = true
        requireView().findViewById<TextView>(R.id.txt_cancel_search)?.visibility = View.VISIBLE
    }

    private fun disableSearchMode() {
        // requireActivity and requireView throw when the fragment is not attached.
        if (!isAdded) return
        searchModeEnable = false
        AppUtils.hideSoftKeyboard(requireActivity(), requireView())
        // Clearing the text fires afterTextChanged with "", which re-runs the filter.
        requireView().findViewById<SearchEditText>(R.id.searchView)?.setText("")
        requireView().findViewById<SearchEditText>(R.id.searchView)?.clearFocus()
        requireView().findViewById<TextView>(R.id.txt_cancel_search)?.visibility = View.GONE
    }

    companion object {
        private const val CITY_DATA = "city_data"
        /**
         * Stores the location under CITY_DATA, where onViewCreated reads it back.
         */
        fun newInstance(cityAqi: StateLocation) = ChooseAqiLocationFragment().apply {
            arguments = Bundle().apply {
                putSerializable(CITY_DATA, cityAqi)
            }
        }
    }
}
