/*
 * Adds a building picker panel to the project filter screens. Opening the panel fetches buildings
 * when none are cached and restores the saved search text. It then attaches a text watcher that
 * writes each change into the view model's search key, and an observer on the building list. The
 * adapter builds its filtered list once, so a new adapter is needed to show a new list or search
 * key. Swiping down or picking an unselected building returns to the main filter screen. Old
 * watchers and observers are kept in view tags, so reopening replaces them instead of adding more.
 */
package com.galrelia.smarthome.ui.deploy.filter

import android.animation.Animator
import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.deploy.BuildingEntity
import com.galrelia.smarthome.service.vm.deploy.ProjectFilterViewModel
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.StringUtils
import com.galrelia.smarthome.utils.view.OnSwipeTouchListener
import unnamed.BaseFilterProjectScreen
import unnamed.BaseFilterProjectScreen.ScreenType
import unnamed.BaseFilterProjectScreen.BaseFilterAdapterInterface

interface ChooseBuildingScreen : BaseFilterProjectScreen {

    fun openScreenFilterBuildingHelper() {
        // Fetch only when nothing has been loaded. An already loaded empty list is not fetched
        // again.
        if (viewmodel.liveBuildings.value == null) {
            viewmodel.getBuildings()
        }
        val screenBinding = binding.screenFilterBuilding
        screenBinding.root.visibility = View.VISIBLE
        val loSearch = screenBinding.loSearch
        (loSearch.etEnterText.tag as? TextWatcher)?.let { loSearch.etEnterText.removeTextChangedListener(it) }
        // The new watcher is not attached yet, so restoring the saved key does not write it back
        // into the view model.
        loSearch.etEnterText.setText(viewmodel.liveBuildingKeySearch.value)
        val searchWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                viewmodel.liveBuildingKeySearch.value = s.toString()
                // Non-empty text shows both the clear and cancel buttons. Empty text hides only
                // the clear button, so cancel stays visible until it is tapped.
                if (s.isNullOrEmpty().not()) {
                    loSearch.ivClearText.visibility = View.VISIBLE
                    loSearch.tvCancel.visibility = View.VISIBLE
                } else {
                    loSearch.ivClearText.visibility = View.GONE
                }
                LogUtils.d(TAG, "onTextChanged: ${viewmodel.liveBuildingKeySearch.value}")
            }

            override fun afterTextChanged(s: Editable?) {
            }
        }
        loSearch.etEnterText.addTextChangedListener(searchWatcher)
        loSearch.etEnterText.tag = searchWatcher
        // Clearing the text fires the watcher, which also clears the search key in the view model.
        loSearch.ivClearText.setOnClickListener {
            loSearch.etEnterText.setText("")
            loSearch.ivClearText.visibility = View.INVISIBLE
        }
        loSearch.tvCancel.setOnClickListener {
            loSearch.etEnterText.setText("")
            loSearch.ivClearText.visibility = View.INVISIBLE
            loSearch.tvCancel.visibility = View.GONE
            // Move focus to the list so the search field no longer holds it when the keyboard is
            // hidden.
            screenBinding.rvItems.requestFocus()
            AppUtils.hideSoftKeyboard(mContext as Activity)
        }

        screenBinding.rvItems.setHasFixedSize(false)
        screenBinding.rvItems.layoutManager = LinearLayoutManager(mContext)
        screenBinding.rvItems.adapter = ListBuildingAdapter(inflater, viewmodel, fragment)

        // swiping down on the list closes this screen
        object : OnSwipeTouchListener(mContext, screenBinding.contentSwipe) {
            override val onSwipeListener: OnSwipeListener = object : OnSwipeListener {
                override fun swipeRight() {
                }

                override fun swipeLeft() {
                }

                override fun swipeBottom() {
                    startHideListViewAnimation()
                }

                override fun swipeTop() {
                }

                private fun startHideListViewAnimation() {
                    AppUtils.hideSoftKeyboard(mContext as Activity)
                    // A 2500 pixel downward translation moves the panel off screen before leaving
                    // it.
                    screenBinding.contentSwipe.animate().translationY(2_500f)
                        .setInterpolator(AccelerateInterpolator())
                        .setListener(object : Animator.AnimatorListener {
                            override fun onAnimationStart(animation: Animator?) {
                            }

                            override fun onAnimationEnd(animation: Animator?) {
                                // Reset the offset once the animation ends, so the panel shows in
                                // place the next time it opens.
                                screenBinding.contentSwipe.translationY = 0f
                                gotoScreen(ScreenType.FILTER_MAIN)
                            }

                            override fun onAnimationCancel(animation: Animator?) {
                            }

                            override fun onAnimationRepeat(animation: Animator?) {
                            }

                        }).start()
                }
            }
        }
        (screenBinding.rvItems.getTag(R.id.rvItems) as? Observer<List<BuildingEntity>>)?.let {
            // Drop the observer from the previous opening so only one observer stays registered.
            viewmodel.liveBuildings.removeObserver(it)
        }
        val buildingsObserver = object : Observer<List<BuildingEntity>> {
            override fun onChanged(t: List<BuildingEntity>?) {
                //nghe building thay đổi thì update adapter
                screenBinding.rvItems.adapter?.notifyDataSetChanged()
            }
        }
        // The observer is stored under the rvItems id as key so the next opening can find it and
        // remove it.
        screenBinding.rvItems.setTag(R.id.rvItems, buildingsObserver)
        viewmodel.liveBuildings.observe(mLifeCycleOwner, buildingsObserver)
    }

    /**
     * Setting a new adapter is what rebuilds the filtered list from the current buildings and
     * search key.
     */
    fun updateScreenChooseBuilding() {
        val screenBinding = binding.screenFilterBuilding
        screenBinding.rvItems.adapter = ListBuildingAdapter(inflater, viewmodel, fragment)
    }

    class ListBuildingAdapter(
        override val inflater: LayoutInflater,
        override val viewmodel: ProjectFilterViewModel,
        override val fragment: ProjectFilterFragment
    ) : RecyclerView.Adapter<BuildingItemViewHolder>(), BaseFilterAdapterInterface {

        /**
         * Computed on first access, normally the first getItemCount, and then kept for the life of
         * this adapter. With key "Tower", the building "Main tower" matches, because both sides
         * are lowercased and passed through StringUtils.unaccent before the contains check.
         */
        val buildings by lazy {
            if (viewmodel.liveBuildings.value != null && viewmodel.liveBuildingKeySearch.value.isNullOrEmpty()
                    .not()
            ) {
                //in case using search
                viewmodel.liveBuildings.value!!.filter {
                    StringUtils.unaccent(it.buildingName!!.toLowerCase()).contains(
                        StringUtils.unaccent(viewmodel.liveBuildingKeySearch.value!!.toLowerCase())
                    )
                }
            } else {
                // With no search key the full list is used. With no list at all the adapter shows
                // no rows.
                viewmodel.liveBuildings.value ?: mutableListOf<BuildingEntity>()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BuildingItemViewHolder {
            val itemView =
                inflater.inflate(R.layout.layout_filter_building_item, parent, false)
            return BuildingItemViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return buildings.size
        }

        /**
         * Rows are recycled, so each branch sets both the checkmark visibility and the click
         * listener.
         */
        override fun onBindViewHolder(holder: BuildingItemViewHolder, position: Int) {
            val item = buildings[position]
            holder.tvName.text = item.buildingName
            // The selected building gets no click listener, so tapping it again does nothing.
            if (item.id == viewmodel.liveSelectedBuilding.value?.id) {
                holder.ivSelected.visibility = View.VISIBLE
                holder.loItem.setOnClickListener(null)
            } else {
                holder.ivSelected.visibility = View.INVISIBLE
                holder.loItem.setOnClickListener {
                    // Store the selection first, then return to the main filter screen.
                    viewmodel.liveSelectedBuilding.value = item
                    fragment.gotoScreen(ScreenType.FILTER_MAIN)
                }
            }
        }
    }

    class BuildingItemViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each access runs findViewById again, because these are getters rather than stored
         * fields.
         */
        val tvName: TextView get() = view.findViewById(R.id.tvName)
        val ivSelected: ImageView get() = view.findViewById(R.id.ivSelected)
        val loItem: View get() = view.findViewById(R.id.loClickable)
    }
}
