/*
 * Lets the user pick which scenes of the current home are favourites, shown as a two-column
 * checkable grid with a search box. On view creation the fragment fetches the favourite records
 * from the server and stores them in mFavInfo and the FavDataViewModel. Only then does it request
 * the mode list, which goes to handleResponseModes and is synced into ModeAreaViewModel; while
 * offline, the modes stored in that view model are used instead. Ticking an item calls the create
 * endpoint and unticking calls delete; a refused or failed call puts the checkbox back.
 * countModeChoose mirrors the number of favourites and caps creation at 20, and searchModeEnable
 * decides whether back and cancel close the search before the screen is left.
 */
package com.galrelia.smarthome.ui.setting.favmode

import android.graphics.PorterDuff
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.annimon.stream.Stream
import com.google.gson.Gson
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.model.mode.FavSceneCreate
import com.galrelia.smarthome.service.model.mode.FavoriteData
import com.galrelia.smarthome.service.model.mode.FavouriteDataResponse
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo
import com.galrelia.smarthome.service.model.mode.FavouriteSceneResponse
import com.galrelia.smarthome.service.model.mode.ModeHomeResponse
import com.galrelia.smarthome.service.vm.FavDataViewModel
import com.galrelia.smarthome.service.vm.ImageIconViewModel
import com.galrelia.smarthome.service.vm.ModeAreaViewModel
import com.galrelia.smarthome.ui.mode.add.AddModeFragment
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.CustomToast
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.view.SearchEditText

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Relies on BaseFragment for launch, the progress dialog, swipeLayout, connectivity and
 * click-debounce state. Every server call goes through ApiCallListener.callApi with a tag from the
 * companion, so a token refresh repeats only the matching request.
 */
class FavouriteModeFragment : BaseFragment() {
    /**
     * Set to null in onDestroy, so callbacks that finish after the fragment is gone reach no
     * adapter through the mAdapter?. calls.
     */
    internal var mAdapter: FavModeAdapter? = null

    private var mRootView: View? = null

    /**
     * Taken once from BaseFragment's sizeScreen in onCreate.
     */
    private var mScreenSize: Double = 0.toDouble()
    private var mLayoutManager: GridLayoutManager? = null

    /**
     * Modes of the current home as shown in the grid. The search filters this list, and whether it
     * is empty decides which empty-state views showNotFoundData shows.
     */
    internal lateinit var mModeInfoDb: MutableList<ModeHomeInfo>
    /**
     * Favourite records from the server. Each record's reference holds the id of a mode, and the
     * record's own id is what the delete call needs.
     */
    internal lateinit var mFavInfo: MutableList<FavoriteData>

    companion object {
        // Each tag is passed to callApi and compared in refreshTokenCompleted, so after a token
        // refresh only the request with the same tag is repeated.
        private const val API_NAME_GET_LIST_MODE = "GetListMode"
        private const val API_NAME_GET_FAV_SCENE = "GetFavScene"
        private const val API_NAME_CREATE_FAV_SCENE = "CreateFavScene"
        const val API_NAME_DELETE_FAV_SCENE = "DeleteFavScene"
    }


    /**
     * Number of favourites. It is set to the server count in loadFavScene and moved by one after
     * each create or delete, and it drives the limit of 20 in isAllowToCreateFavourite.
     */
    internal var countModeChoose: Int = 0
    private lateinit var mModeViewModel: ModeAreaViewModel
    private var mImageIconViewModel: ImageIconViewModel? = null
    internal lateinit var mFavDataViewModel: FavDataViewModel

    /**
     * True from the moment the search box gains focus until disableSearchMode runs. The back
     * button, system back and the empty-state views all check it.
     */
    internal var searchModeEnable = false
    /**
     * Names of the home's modes, handed to AddModeFragment by onCreateScene.
     */
    internal var mModeNameMap: MutableList<String> = ArrayList()
    internal val listModeInfo = HashMap<String, MutableList<ModeHomeInfo>>()
    /**
     * Gateway value read once in onCreate; showNotFoundData picks the empty-state message by
     * whether it is empty.
     */
    private var gwId: String = ""


    override fun getDarkMode(): Boolean
        = false

    /**
     * The lists and Gson are created here, before any view or callback can read the lateinit
     * fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mModeInfoDb = ArrayList()
        mFavInfo = ArrayList()
        mGson = Gson()
        initProgressDialog()
        mScreenSize = sizeScreen
        gwId = AppTokenManager.getInstance().getGatewayPw(context)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        mRootView = inflater.inflate(
            com.galrelia.smarthome.R.layout.fragment_favourite_mode, container, false
        )
        return mRootView
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setMarginStatusBar(view, com.galrelia.smarthome.R.id.height_status_bar)
        setTitle(view, getString(com.galrelia.smarthome.R.string.favourite_mode))

        // Each of these touch listeners hides the keyboard and returns true, so the touch is
        // consumed rather than passed on.
        requireView().findViewById<View>(com.galrelia.smarthome.R.id.rlParentView).setOnTouchListener { _, _ ->
            AppUtils.hideSoftKeyboard(activity)
            true
        }
        requireView().findViewById<View>(com.galrelia.smarthome.R.id.layout_no_data).setOnTouchListener { _, _ ->
            AppUtils.hideSoftKeyboard(activity)
            true
        }

        requireView().findViewById<View>(com.galrelia.smarthome.R.id.refresh_layout)?.setOnTouchListener { _, _ ->
            AppUtils.hideSoftKeyboard(activity)
            true
        }
        requireView().findViewById<AppCompatImageButton>(com.galrelia.smarthome.R.id.btn_back)?.apply {
            setOnClickListener {
                // Back first leaves search mode; only outside search mode does the fragment pop.
                if (searchModeEnable) {
                    disableSearchMode()
                } else {
                    backFragment(1)
                }
            }
        }
        requireView().findViewById<AppCompatImageButton>(com.galrelia.smarthome.R.id.btn_back)?.apply {
            setColorFilter(
                resources.getColor(com.galrelia.smarthome.R.color.black), PorterDuff.Mode.SRC_ATOP
            )
        }

        setupSwipeRefresh(requireView().findViewById(com.galrelia.smarthome.R.id.refresh_layout))
        // Two columns with vertical scrolling.
        mLayoutManager = GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(com.galrelia.smarthome.R.id.list_scenes)?.apply {
            layoutManager = mLayoutManager
        }
        requireView().findViewById<RecyclerView>(com.galrelia.smarthome.R.id.list_scenes)?.apply {
            setHasFixedSize(true)
        }
        mAdapter = FavModeAdapter(requireContext(), isDemoAccount)
        requireView().findViewById<RecyclerView>(com.galrelia.smarthome.R.id.list_scenes)?.apply {
            adapter = mAdapter
        }
        // Check changes from the adapter become server calls, and search results report their size
        // back here.
        mAdapter?.setItemCheckChangeListener(object :
            FavModeAdapter.ItemCheckChangeListener {
            override fun onItemCheckChange(isCheck: Boolean, position: Int) {
                doCreateOrDelFavScene(position, isCheck)
            }

            override fun onSearchResult(size: Int) {
                // With no modes loaded at all, the empty state already set by checkHasScenes is
                // left as it is.
                if (mModeInfoDb.isEmpty()) {
                    return
                }
                showNotFoundData(size <= 0, "")
            }
        })

        mImageIconViewModel = ViewModelProvider(this).get(ImageIconViewModel::class.java)
        // Scene icons are passed to the adapter only when the list has entries.
        mImageIconViewModel?.getListImageScene()?.observe(viewLifecycleOwner, Observer { result ->
            if (!result.isNullOrEmpty()) {
                mAdapter?.addImageIconScenes(result)
            }
        })

        mFavDataViewModel = ViewModelProvider(this).get(FavDataViewModel::class.java)

        // A null or empty local list is ignored, so it never clears favourites already fetched
        // from the server.
        mFavDataViewModel.getAllFavScenes().observe(viewLifecycleOwner, Observer { result ->
            if (!result.isNullOrEmpty()) {
                mFavInfo = result
            }
        })

        mModeViewModel = ViewModelProvider(this).get(ModeAreaViewModel::class.java)
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        // Locally stored modes are used only while offline; when online, loadModes supplies the
        // list instead.
        mModeViewModel.getAllModes(homeToken).observe(viewLifecycleOwner, Observer { modes ->
            if (!isConnectedInternet) {
                launch { handleResponseModes(modes?.toMutableList()) }
            }
        })

        requireView().findViewById<androidx.appcompat.widget.AppCompatButton>(com.galrelia.smarthome.R.id.btn_done)
            .setOnClickListener { backFragment(1) }

        requireView().findViewById<androidx.appcompat.widget.AppCompatButton>(com.galrelia.smarthome.R.id.btn_add_scene)
            .setOnClickListener { onCreateScene() }

        // Starts the chain of favourites first, then modes; every refresh repeats the same chain.
        loadFavScene()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Search listeners are attached here, after the view exists.
        initSearch()
    }

    private fun initSearch() {
        requireView().findViewById<SearchEditText>(com.galrelia.smarthome.R.id.action_search)
            ?.onRightDrawableClicked { it.text.clear() }
        requireView().findViewById<SearchEditText>(com.galrelia.smarthome.R.id.action_search)
            ?.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Whitespace at both ends is dropped, so a query made only of spaces matches
                    // every mode.
                    handleSearch(s.toString().trim())
                }

                override fun beforeTextChanged(
                    s: CharSequence, start: Int, count: Int, after: Int
                ) {
                }

                override fun afterTextChanged(s: Editable) {}
            })

        requireView().findViewById<SearchEditText>(com.galrelia.smarthome.R.id.action_search)
            ?.setOnFocusChangeListener { _, b ->
                if (b) {
                    enableSearchMode()
                }
            }

        requireView().findViewById<TextView>(com.galrelia.smarthome.R.id.txt_cancel_search)
            ?.setOnClickListener {
                disableSearchMode()
            }

    }

    /**
     * Replaces the scene list's layout manager with a new two-column vertical grid.
     */
    internal fun setLayoutManager(numberItem: Int) {
        mLayoutManager = GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(com.galrelia.smarthome.R.id.list_scenes)?.apply {
            layoutManager = mLayoutManager
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mAdapter = null
    }

    override fun onBackPressed(): Boolean {
        // Returning true tells the caller that the back press was handled by closing search.
        return if (searchModeEnable) {
            disableSearchMode()
            true
        } else {
            false
        }
    }


    /**
     * Fetches the favourite records and chains to loadModes on success. A null data list stops the
     * chain with a system error, and error or failure shows the server detail through handleError.
     */
    private fun loadFavScene() {
        if (isDestroyed) {
            return
        }
        // The spinner stays on until loadModes succeeds or an error path turns it off.
        swipeLayout?.isRefreshing = true

        val paToken = AppTokenManager.getInstance().getAccessToken(context)
        val mApiService = ApiUtils.getModeService()
        val call = mApiService.getListFavouriteData(paToken, "SCENE")
        ApiCallListener.callApi(
            activity,
            call,
            API_NAME_GET_FAV_SCENE,
            object : ApiResponseListener<FavouriteDataResponse> {
                override fun success(apiName: String?, response: FavouriteDataResponse?) {
                    if (response != null) {
                        val listFavorite = response.data
                        if (listFavorite != null) {
                            mFavInfo = listFavorite
                            // The count restarts from the server's list size, so any earlier
                            // increment or decrement is overwritten here.
                            countModeChoose = listFavorite.size
                            syncFav(listFavorite)
                            // Modes are requested only after favourites are stored, so mFavInfo is
                            // current when the mode list arrives.
                            loadModes()
                        } else {
                            swipeLayout?.isRefreshing = false
                            handleError(getString(com.galrelia.smarthome.R.string.system_error))
                        }
                    } else {
                        handleError(getString(com.galrelia.smarthome.R.string.system_error))
                    }
                }

                override fun error(apiName: String?, detail: String?) {
                    handleError(detail!!)
                }

                override fun refreshTokenCompleted(apiName: String?) {
                    // Only a refresh for this request repeats it; refreshes reported for other
                    // tags are ignored here.
                    if (API_NAME_GET_FAV_SCENE == apiName) {
                        loadFavScene()
                    }
                }

                override fun failure(apiName: String?, detail: String?) {
                    handleError(detail!!)
                }
            })
    }

    /**
     * Saves the favourites into the view model, whose getAllFavScenes observer in onViewCreated
     * may then update mFavInfo again.
     */
    private fun syncFav(data: MutableList<FavoriteData>) {
        mFavDataViewModel.syncData(data)
    }

    /**
     * Shared error path: it closes the progress dialog, stops the spinner and shows an error
     * toast.
     */
    internal fun handleError(msg: String) {
        dismissProcessDialog()
        swipeLayout?.isRefreshing = false
        CustomToast.makeText(activity, msg, Toast.LENGTH_SHORT, CustomToast.TypeToast.ERROR)
            .show()
    }

    /**
     * Requests the mode list for the current home token, using the access token for authorisation.
     */
    private fun loadModes() {
        if (isDestroyed) {
            return
        }
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        val paToken = AppTokenManager.getInstance().getAccessToken(context)
        val mApiService = ApiUtils.getModeService()
        val call = mApiService.getListMode(paToken, homeToken)
        ApiCallListener.callApi(activity,
            call,
            API_NAME_GET_LIST_MODE,
            object : ApiResponseListener<ModeHomeResponse> {


                override fun success(apiName: String, response: ModeHomeResponse?) {
                    // The spinner stops before the list is handled; a null response leaves the
                    // grid unchanged.
                    swipeLayout?.isRefreshing = false
                    if (response != null) {
                        val modeList = response.data
                        // Display runs in a coroutine while the same list is saved to
                        // ModeAreaViewModel, which the offline observer in onViewCreated reads.
                        launch { handleResponseModes(modeList) }
                        handleSyncData(modeList)
                    }
                }

                override fun error(apiName: String, detail: String) {
                    handleError(detail)
                }

                override fun refreshTokenCompleted(apiName: String?) {
                    if (API_NAME_GET_LIST_MODE == apiName) {
                        loadModes()
                    }
                }

                override fun failure(apiName: String, detail: String) {
                    handleError(detail)
                }
            })
    }

    /**
     * Keeps only modes of the current home, rebuilds the name list passed to AddModeFragment,
     * and touches the adapter and views on the main thread.
     */
    private fun handleResponse(datas: List<ModeHomeInfo>?) = launch {
        // A null list does nothing. For example, of three modes with home tokens H1, H2 and H1,
        // where H1 is current, two are kept, and their names fill mModeNameMap in the same order,
        // with a null name stored as an empty string.
        datas?.let { list ->
            mModeInfoDb = getModesOfArea(list).toMutableList()
            mModeNameMap = mModeInfoDb.map { it.name ?: "" }.toMutableList()
            displayNumOfChoose(list, mModeInfoDb)
            val results = mModeInfoDb
            withContext(Dispatchers.Main) {
                mAdapter?.setData(results)
            }
            // A size of 0 shows the empty state.
            checkHasScenes(results.size)
        }
    }

    /**
     * Switches to the main thread because it is called from the handleResponseModes coroutine.
     */
    internal suspend fun checkHasScenes(size: Int) {
        withContext(Dispatchers.Main) {
            showNotFoundData(size <= 0, "")
        }
    }


    /**
     * Collects the reference of each favourite record, which gives the ids of the chosen modes. A
     * NullPointerException while building the list yields an empty list.
     */
    internal fun getIdModeChosen(): MutableList<String> {
        return try {
            Stream.of(mFavInfo)
                .map { m -> m.reference }
                .toList()
        } catch (e: NullPointerException) {
            ArrayList()
        }

    }


    /**
     * Stores the fetched modes under the current home token; a null list is skipped.
     */
    private fun handleSyncData(api: List<ModeHomeInfo>?) {
        api?.let {
            val homeToken = AppTokenManager.getInstance().getHomeToken(context)
            mModeViewModel.syncData(it, homeToken)
        }
    }

    /**
     * Keeps the items whose home token equals the stored one, in their original order, comparing a
     * null token as an empty string. For example, tokens H1, null and H2 with H1 stored keep only
     * the first item.
     */
    internal fun getModesOfArea(datas: List<ModeHomeInfo>): List<ModeHomeInfo> {
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        val areaModes = ArrayList<ModeHomeInfo>()
        for (data in datas) {
            val tempHomeToken = if (data.homeToken != null) data.homeToken else ""
            if (tempHomeToken == homeToken) {
                areaModes.add(data)
            }
        }
        return areaModes.toList()
    }


    /**
     * isActive is true when the item was just ticked.
     */
    private fun doCreateOrDelFavScene(position: Int, isActive: Boolean) {
        if (isActive) {
            doCreateFavScene(position)
        } else {
            deleteFavScene(position)
        }
    }

    /**
     * The guards run in order: fragment attached, limit not reached, then online. The last two
     * untick the item before returning.
     */
    internal fun doCreateFavScene(position: Int) {
        if (!isAdded) {
            return
        }
        if (!isAllowToCreateFavourite) {
            // For example, with countModeChoose at 20, 20 < 20 is false, so the tick is undone and
            // the limit message is shown.
            showError(requireContext().getString(com.galrelia.smarthome.R.string.maximum_scene_device))
            setStateByPosition(position, false)
            return
        }

        if (!isConnectedInternet) {
            showError(requireContext().getString(com.galrelia.smarthome.R.string.internet_disconnected))
            setStateByPosition(position, false)
            return
        }
        showProcessDialog()

        var itemCount = mAdapter?.itemCount
        // An out-of-range position or a missing adapter closes the dialog and returns without a
        // call.
        if (itemCount == null || position < 0 || position >= itemCount) {
            dismissProcessDialog()
            return
        }
        val modeItem = mAdapter?.getItem(position)
        if (modeItem == null) {
            dismissProcessDialog()
            return
        }
        // A null mode id is sent as an empty string.
        val modeId = modeItem.id ?: ""
        val favSceneCreate = FavSceneCreate(modeId, "SCENE")

        val paToken = AppTokenManager.getInstance().getAccessToken(context)
        val mApiService = ApiUtils.getModeService()
        val call = mApiService.createFavScene(paToken, favSceneCreate)
        ApiCallListener.callApi(
            activity, call, API_NAME_CREATE_FAV_SCENE, object : ApiResponseListener<FavouriteSceneResponse> {
                override fun success(apiName: String?, response: FavouriteSceneResponse?) {
                    dismissProcessDialog()
                    // This increment is soon replaced by the server count that loadFavScene sets.
                    countModeChoose++
                    // reload so the new favourite record (and its id) is known locally
                    loadFavScene()
                }

                override fun error(apiName: String?, detail: String?) {
                    // The item is unticked again because the server did not store the favourite.
                    setStateByPosition(position, false)
                    handleError(detail ?: "")
                }

                override fun refreshTokenCompleted(apiName: String?) {
                    if (API_NAME_CREATE_FAV_SCENE == apiName) {
                        // Repeats the call with the same position after a token refresh.
                        doCreateFavScene(position)
                    }
                }

                override fun failure(apiName: String?, detail: String?) {
                    setStateByPosition(position, false)
                    handleError(detail ?: "")
                }
            }
        )
    }

    /**
     * Deletes the favourite record that points at the mode in this position. When offline, the
     * item is ticked again and nothing is sent.
     */
    internal fun deleteFavScene(position: Int) {
        if (!isConnectedInternet) {
            showError(requireContext().getString(com.galrelia.smarthome.R.string.internet_disconnected))
            setStateByPosition(position, true)
            return
        }
        showProcessDialog()
        val paToken = AppTokenManager.getInstance().getAccessToken(context)
        val mApiService = ApiUtils.getModeService()
        if (mAdapter != null) {
            val modeItem = mAdapter?.getItem(position)
            if (modeItem != null) {
                val modeId = modeItem.id ?: ""
                // The delete call needs the favourite record's own id, found by matching the
                // record's reference to the mode id; with no match, the id passed is null.
                val modeFav = mFavInfo.find { it.reference == mAdapter!!.getItem(position)?.id }
                val call = mApiService.deleteFavScene(paToken, modeFav?.id)
                ApiCallListener.callApi(
                    activity, call, API_NAME_DELETE_FAV_SCENE, object : ApiResponseListener<FavouriteSceneResponse> {
                        override fun success(apiName: String?, response: FavouriteSceneResponse?) {
                            dismissProcessDialog()
                            // Unlike create, success updates local state directly instead of
                            // reloading. The count drops, every record for this mode is removed,
                            // and the remaining records are saved to the view model.
                            countModeChoose--
                            mFavInfo.removeAll { it.reference == modeId }
                            syncFav(mFavInfo)
                        }

                        override fun error(apiName: String?, detail: String?) {
                            // A failed call ticks the item again because the favourite still
                            // exists.
                            setStateByPosition(position, true)
                            handleError(detail ?: "")
                        }

                        override fun refreshTokenCompleted(apiName: String?) {
                            if (API_NAME_DELETE_FAV_SCENE == apiName) {
                                deleteFavScene(position)
                            }
                        }

                        override fun failure(apiName: String?, detail: String?) {
                            setStateByPosition(position, true)
                            handleError(detail ?: "")
                        }
                    }
                )
            }
        }

    }

    /**
     * Clears the loaded modes and redraws the adapter before reloading favourites and modes.
     */
    override fun onRefresh() {
        mModeInfoDb.clear()
        mAdapter?.notifyDataSetChanged()
        loadFavScene()
    }

    /**
     * Filters mModeInfoDb by a case-insensitive substring match on the name, treating a null name
     * as empty, then updates the adapter and empty state on the main thread. For example, the
     * query "liv" keeps "Living room" and "Olive lights", and an empty query keeps every mode.
     */
    internal fun handleSearch(text: String) = launch {
        val listSearch = Stream.of(mModeInfoDb)
            .filter { (it.name ?: "").contains(text, true) }
            .toList()
        val results = listSearch
        withContext(Dispatchers.Main) {
            if (results.isEmpty()) {
                mAdapter?.setData(ArrayList())
                // The query is passed so showNotFoundData can tell an empty query apart from one
                // with no matches.
                showNotFoundData(true, text)
            } else {
                mAdapter?.setData(results)
                showNotFoundData(false, text)
            }
        }

    }

    /**
     * For each item of the second list marked as chosen, marks as chosen the first item of the
     * first list with the same id; other items are left untouched. The loop runs on
     * Dispatchers.Default.
     */
    internal suspend fun displayNumOfChoose(
        listDisplay: List<ModeHomeInfo>, mListFavScenes: List<ModeHomeInfo>
    ) = withContext(Dispatchers.Default) {

        for (display in mListFavScenes) {
            if (display.isChoose) {
                for (i in listDisplay.indices) {
                    if (display.id.equals(listDisplay[i].id)) {
                        listDisplay[i].setChoose(true)
                        break
                    }
                }
            }
        }
    }

    /**
     * Drops every adapter item with the given id and puts the rest back on the main thread.
     */
    internal fun removeFavItem(idItem: String) = launch {
        val listSearch =
            Stream.of(mAdapter?.data ?: emptyList()).filterIndexed { _, item -> item.id != idItem }.toList()
        val results = listSearch
        withContext(Dispatchers.Main) {
            mAdapter?.setData(results)
            mAdapter?.notifyDataSetChanged()
        }
    }


    /**
     * An empty query makes handleSearch list every mode, so entering search shows the full grid.
     */
    private fun enableSearchMode() {
        searchModeEnable = true
        requireView().findViewById<TextView>(com.galrelia.smarthome.R.id.txt_cancel_search)?.visibility =
            View.VISIBLE
        handleSearch("")
    }

    /**
     * Returns early when detached, since requireActivity and requireView would throw.
     */
    private fun disableSearchMode() {
        if (!isAdded) {
            return
        }
        searchModeEnable = false
        AppUtils.hideSoftKeyboard(requireActivity())
        // Setting empty text fires the TextWatcher, which runs handleSearch with an empty query
        // and restores the full list.
        requireView().findViewById<SearchEditText>(com.galrelia.smarthome.R.id.action_search)
            ?.setText("")
        // Clearing focus lets the next tap on the box fire the focus listener and turn search mode
        // on again.
        requireView().findViewById<SearchEditText>(com.galrelia.smarthome.R.id.action_search)
            ?.clearFocus()
        requireView().findViewById<TextView>(com.galrelia.smarthome.R.id.txt_cancel_search)?.visibility =
            View.GONE
    }

    /**
     * When show is true, this hides the header text and done button and picks which empty-state
     * views to show; when false, it shows them again and hides the empty layout.
     */
    internal fun showNotFoundData(show: Boolean = false, searchContent: String) {
        if (show) {
            requireView().findViewById<LinearLayout>(com.galrelia.smarthome.R.id.layout_no_data)?.visibility =
                View.VISIBLE
            requireView().findViewById<androidx.appcompat.widget.AppCompatButton>(com.galrelia.smarthome.R.id.btn_done)?.visibility =
                View.GONE
            requireView().findViewById<TextView>(com.galrelia.smarthome.R.id.txt_scene)?.visibility =
                View.GONE
            // The add-scene area appears only when the home has no modes, not when a search merely
            // found none.
            requireView().findViewById<LinearLayout>(com.galrelia.smarthome.R.id.ln_add_scene)?.visibility =
                if (mModeInfoDb.isEmpty()) View.VISIBLE else View.GONE
            requireView().findViewById<androidx.appcompat.widget.AppCompatButton>(com.galrelia.smarthome.R.id.btn_add_scene)?.visibility =
                View.GONE
            requireView().findViewById<TextView>(com.galrelia.smarthome.R.id.txt_scene_has_not_found)?.text =
                if (gwId.isNotEmpty()) resources.getString(com.galrelia.smarthome.R.string.no_scene_has_found_to_add_favourite) else resources.getString(
                    com.galrelia.smarthome.R.string.add_gateway_to_add_scene
                )
            // For example, in search mode with modes loaded, an empty query shows the search image
            // and the keyword prompt, while the query "xyz" with no match shows the not-found
            // image and the no-scene text.
            requireView().findViewById<ImageView>(com.galrelia.smarthome.R.id.img_search)?.visibility =
                if (searchModeEnable && searchContent.isEmpty() && mModeInfoDb.isNotEmpty()) View.VISIBLE else View.GONE
            requireView().findViewById<ImageView>(com.galrelia.smarthome.R.id.img_no_data_found)?.visibility =
                if (searchModeEnable && searchContent.isNotEmpty() && mModeInfoDb.isNotEmpty()) View.VISIBLE else View.GONE
            requireView().findViewById<TextView>(com.galrelia.smarthome.R.id.no_data_yet)?.visibility =
                if (mModeInfoDb.isNotEmpty()) View.VISIBLE else View.GONE
            requireView().findViewById<TextView>(com.galrelia.smarthome.R.id.no_data_yet)?.text =
                if (searchModeEnable && searchContent.isNotEmpty() && mModeInfoDb.isNotEmpty()) resources.getText(
                    com.galrelia.smarthome.R.string.no_scene_found
                ) else resources.getText(com.galrelia.smarthome.R.string.please_enter_search_keywords)
        } else {
            requireView().findViewById<LinearLayout>(com.galrelia.smarthome.R.id.layout_no_data)?.visibility =
                View.GONE
            requireView().findViewById<TextView>(com.galrelia.smarthome.R.id.txt_scene)?.visibility =
                View.VISIBLE
            requireView().findViewById<androidx.appcompat.widget.AppCompatButton>(com.galrelia.smarthome.R.id.btn_done)?.visibility =
                View.VISIBLE
        }

    }

    private fun onCreateScene() {

        // Taps that come sooner than TIME_CLICK after the last accepted tap are ignored.
        if (SystemClock.elapsedRealtime() - lastClickTime < TIME_CLICK) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()
        val lstArea = mModeNameMap
        // Passes the names of this home's modes to the add screen.
        val fragment = AddModeFragment.newInstance(lstArea, "")
        FragmentUtils.replaceFragment(
            fragmentManager, fragment, com.mukesh.R.id.content, true
        )
    }

    /**
     * For example, with 19 favourites, creation is allowed; after that success the count becomes
     * 20, and the next tick is refused.
     */
    private val isAllowToCreateFavourite: Boolean
        get() = countModeChoose < 20

    //set state by position
    internal fun setStateByPosition(position: Int, isCheck: Boolean) {
        // Sets the checked flag of the item at this position and redraws only that row. It acts
        // only when the list is non-empty and the position is below its size.
        mAdapter?.run {
            if (!data?.isEmpty()!! && data?.size!! > position) {
                data?.get(position)?.let {
                    it.isChoose = isCheck
                    mAdapter?.notifyItemChanged(position)
                }
            }
        }
    }


}
