/*
 * Runs a project-picker screen inside a filter flow. Opening it loads projects once, restores the
 * saved search key into the search field, and installs a list adapter over the view model's data.
 * Typing writes the key back to the view model. The adapter filters the list again on every count
 * and bind, marks the selected project and, on a tap, stores the selection and returns to the main
 * filter screen. Swiping down slides the panel off and also returns to that screen.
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

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.deploy.ProjectEntity
import com.galrelia.smarthome.service.vm.deploy.ProjectFilterViewModel
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.StringUtils
import com.galrelia.smarthome.utils.view.OnSwipeTouchListener

import java.util.Locale

import unnamed.BaseFilterProjectScreen
import unnamed.BaseFilterProjectScreen.ScreenType
import unnamed.BaseFilterProjectScreen.BaseFilterAdapterInterface

interface ChooseProjectScreen : BaseFilterProjectScreen {

    /**
     *  Screen Choose Project
     */

    fun openScreenFilterProjectHelper(){
        // Only a null list triggers a fetch; an already loaded empty list is not fetched again.
        if(viewmodel.liveProjects.value==null){
            viewmodel.getProjects()
        }

        binding.screenFilterProject.apply {
            root.visibility = View.VISIBLE
            loSearch.apply {
                (etEnterText.getTag(R.id.etEnterText) as? TextWatcher)?.let {
                    etEnterText.removeTextChangedListener(it)
                }
                // The old watcher is already detached, so restoring the saved key here does not
                // call back into the view model.
                etEnterText.setText(viewmodel.liveProjectKeySearch.value)
                val searchWatcher = object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        viewmodel.liveProjectKeySearch.value = s.toString()
                        // Clearing the text hides only the clear icon; the cancel button stays
                        // until it is tapped.
                        if(s==null||s.isEmpty()){
                            binding.screenFilterProject.loSearch.ivClearText.visibility = View.GONE
                        }else{
                            binding.screenFilterProject.loSearch.ivClearText.visibility = View.VISIBLE
                            binding.screenFilterProject.loSearch.tvCancel.visibility = View.VISIBLE
                        }
                        LogUtils.d(TAG,"onTextChanged: ${viewmodel.liveProjectKeySearch.value}")
                    }
                    override fun afterTextChanged(s: Editable?) {}
                }
                etEnterText.addTextChangedListener(searchWatcher)
                etEnterText.setTag(R.id.etEnterText, searchWatcher)

                ivClearText.setOnClickListener {
                    // setText("") triggers the watcher, which empties the key and sets the icon to
                    // GONE; the next line then leaves it INVISIBLE.
                    etEnterText.setText("")
                    ivClearText.visibility = View.INVISIBLE
                }

                tvCancel.setOnClickListener {
                    etEnterText.setText("")
                    ivClearText.visibility = View.INVISIBLE
                    tvCancel.visibility = View.GONE
                    // Focus moves to the list before the keyboard is hidden, so the search field
                    // no longer holds focus.
                    binding.screenFilterProject.rvItems.requestFocus()
                    AppUtils.hideSoftKeyboard(mContext as Activity)
                }
            }
            rvItems.apply {
                setHasFixedSize(false)
                layoutManager = LinearLayoutManager(mContext)
                // Each open builds a new adapter, so rows reflect the current key and selection.
                adapter = ListProjectAdapter(inflater,viewmodel,fragment)
            }
        }
        // The listener is built only for its effect on contentSwipe; no reference to it is kept.
        object : OnSwipeTouchListener(mContext, binding.screenFilterProject.contentSwipe) {
            override val onSwipeListener: OnSwipeListener = object : OnSwipeListener {
                    override fun swipeRight() {}

                    override fun swipeLeft() {}

                    override fun swipeBottom() {
                        startHideListViewAnimation()
                    }

                    override fun swipeTop() {}

                    private fun startHideListViewAnimation() {
                        AppUtils.hideSoftKeyboard(mContext as Activity)
                        // The panel slides 2500 pixels down with an accelerating curve. On end its
                        // offset is reset to 0, so the next open shows it in place, before
                        // navigation.
                        binding.screenFilterProject.contentSwipe.animate()
                            .translationY(2500f)
                            .setInterpolator(AccelerateInterpolator())
                            .setListener(object : Animator.AnimatorListener {
                                override fun onAnimationStart(animation: Animator) {
                                }

                                override fun onAnimationEnd(animation: Animator) {
                                    binding.screenFilterProject.contentSwipe.translationY = 0f
                                    gotoScreen(ScreenType.FILTER_MAIN)
                                }

                                override fun onAnimationCancel(animation: Animator) {
                                }

                                override fun onAnimationRepeat(animation: Animator) {
                                }

                            }).start()

                    }


                }

        }
    }
    fun updateScreenChooseProject(){
        // Replacing the adapter rebuilds every row from the view model's current list, key and
        // selection.
        binding.screenFilterProject.rvItems.adapter = ListProjectAdapter(inflater,viewmodel,fragment)
    }

    /**
     * Each getter calls findViewById again on every use; nothing is cached.
     */
    class ProjectItemViewHolder(val view : View) : RecyclerView.ViewHolder(view) {

        fun getTvName() : TextView { return view.findViewById(R.id.tvName ) }
        fun getTvAddress() : TextView { return view.findViewById(R.id.tvAddress ) }
        fun getIvSelected() : ImageView { return view.findViewById(R.id.ivSelected ) }
        fun getLoItem() : View { return view.findViewById(R.id.loClickable) }
    }


    class ListProjectAdapter(
        override val inflater: LayoutInflater,
        override val viewmodel: ProjectFilterViewModel,
        override val fragment: ProjectFilterFragment): RecyclerView.Adapter<ProjectItemViewHolder>(),BaseFilterAdapterInterface{
        // Projects whose unaccented, lower-cased name contains the search key
        private fun getProjects() : List<ProjectEntity>{
            // A null list gives an empty result, and a null or empty key returns the whole list
            // unfiltered.
            if(viewmodel.liveProjects.value==null|| viewmodel.liveProjectKeySearch.value.isNullOrEmpty()){
                return viewmodel.liveProjects.value.orEmpty()
            }
            val list : MutableList<ProjectEntity> = ArrayList()
            viewmodel.liveProjects.value.orEmpty().forEach {item->
                if(StringUtils.unaccent(item.projectName!!.lowercase(Locale.getDefault()))
                        .contains(
                            StringUtils.unaccent(viewmodel.liveProjectKeySearch.value!!.lowercase(Locale.getDefault()))
                        )){
                    list.add(item)
                }
            }
            return list
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProjectItemViewHolder {
            val itemView = inflater.inflate(
                R.layout.layout_filter_project_item,
                parent, false)
            return ProjectItemViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: ProjectItemViewHolder, position: Int) {
            // The position indexes a list filtered again from the same state that getItemCount
            // used, so the two agree unless the key or list changed in between.
            val item : ProjectEntity = getProjects()[position]
            holder.getTvName().text = item.projectName

            holder.getTvAddress().text = item.address

            // The row of the selected project gets no click action, so tapping it again does
            // nothing.
            if (viewmodel.liveSelectedProject.value?.id == item.id) {
                holder.getIvSelected().visibility = View.VISIBLE
                // A recycled holder may still carry another item's listener
                holder.getLoItem().setOnClickListener(null)
            }else{
                holder.getIvSelected().visibility = View.INVISIBLE
                holder.getLoItem().setOnClickListener {
                    // Stores the choice and copies its name and address into the apartment info,
                    // if any, before returning to the main filter screen.
                    viewmodel.liveSelectedProject.value = item
                    viewmodel.liveApartmentInfo.value?.project = item.projectName
                    viewmodel.liveApartmentInfo.value?.address = item.address
                    fragment.gotoScreen(ScreenType.FILTER_MAIN)

                }
            }

        }
        override fun getItemCount(): Int {
            // The row count follows the filtered list, not the full project list.
            return getProjects().size
        }
    }
}
