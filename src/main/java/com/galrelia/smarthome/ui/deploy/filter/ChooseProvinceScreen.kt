/*
 * Adds the province-picker step to a multi-screen project filter: opening it shows the province
 * panel, fetches provinces only when none are held yet, restores the saved search text and wires
 * search, clear, cancel and swipe-down handling. Typing only stores the key in the view model, and
 * the list follows it only when a new ListProvinceAdapter is set. Each adapter computes its
 * filtered provinces once, on first use, so updateScreenChooseProvince swaps in a fresh adapter
 * instead of notifying the old one. Tapping an unselected row, or swiping the panel down, returns
 * to the main filter screen.
 */
package com.galrelia.smarthome.ui.deploy.filter

import android.animation.Animator
import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.deploy.ProvinceEntity
import com.galrelia.smarthome.service.vm.deploy.ProjectFilterViewModel
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.StringUtils
import com.galrelia.smarthome.utils.view.OnSwipeTouchListener

import unnamed.BaseFilterProjectScreen

interface ChooseProvinceScreen: BaseFilterProjectScreen{
     fun openScreenFilterProvinceHelper(){
         Log.d(TAG, "openScreenFilterProvinceHelper: ")

        // Only a null value triggers the fetch; an already loaded empty list counts as loaded and
        // is not requested again.
        if(viewmodel.liveProvinces.value == null) viewmodel.getProvinces()

        val screenBinding = binding.screenFilterProvince
        screenBinding.apply {
            root.visibility = View.VISIBLE

            (loSearch.etEnterText.tag as? TextWatcher)?.let { loSearch.etEnterText.removeTextChangedListener(it) }
            // The old watcher has been removed and the new one is not yet attached, so restoring
            // the saved key here does not run onTextChanged or rewrite the key.
            loSearch.etEnterText.setText(viewmodel.liveProvinceKeySearch.value)
            val searchWatcher = object: TextWatcher{
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Each keystroke only updates liveProvinceKeySearch; the adapter's list is not
                    // refiltered here.
                    viewmodel.liveProvinceKeySearch.value = s.toString()

                    // A non-empty key shows both clear and cancel, but emptying the text hides
                    // only the clear icon, so cancel stays visible until it is tapped.
                    if(!s.isNullOrEmpty()) {
                        loSearch.ivClearText.visibility = View.VISIBLE
                        loSearch.tvCancel.visibility = View.VISIBLE
                    }
                    else loSearch.ivClearText.visibility = View.GONE
                }

                override fun afterTextChanged(s: Editable?) {
                }
            }
            loSearch.etEnterText.addTextChangedListener(searchWatcher)
            // The watcher is kept in the view's tag so the next call to this method can find and
            // detach it, keeping only one watcher attached across repeated opens.
            loSearch.etEnterText.tag = searchWatcher

            loSearch.ivClearText.setOnClickListener {
                // This setText fires the watcher, which stores an empty key and sets the icon to
                // GONE; the next line then makes it INVISIBLE.
                loSearch.etEnterText.setText("")
                loSearch.ivClearText.visibility = View.INVISIBLE
            }

            loSearch.tvCancel.setOnClickListener{
                loSearch.etEnterText.setText("")
                loSearch.ivClearText.visibility = View.INVISIBLE
                loSearch.tvCancel.visibility = View.GONE

                // Focus moves to the list before the keyboard is hidden; mContext must be an
                // Activity for the cast to succeed.
                rvItems.requestFocus()
                AppUtils.hideSoftKeyboard(mContext as Activity)
            }

            //rv
            rvItems.setHasFixedSize(false)
            rvItems.layoutManager = LinearLayoutManager(mContext)
            // A new adapter is built on every open so its lazily computed list reflects the
            // current provinces and search key.
            rvItems.adapter = ListProvinceAdapter(this@ChooseProvinceScreen.inflater,this@ChooseProvinceScreen.viewmodel, fragment)

            //swipe
            val swipeListener = object: OnSwipeTouchListener(this@ChooseProvinceScreen.mContext,contentSwipe){
                override val onSwipeListener: OnSwipeTouchListener.OnSwipeListener = object: OnSwipeTouchListener.OnSwipeListener{
                    override fun swipeBottom() {
                        startHideListViewAnimation()
                    }

                    // Slides the list down out of view, then returns to the main filter screen
                    private fun startHideListViewAnimation(){
                        AppUtils.hideSoftKeyboard(this@ChooseProvinceScreen.mContext as Activity)
                        // The keyboard is hidden first, then the panel slides down with an
                        // accelerating motion.
                        contentSwipe.animate().translationY(2500f)
                            .setInterpolator(AccelerateInterpolator())
                            .setListener(object: Animator.AnimatorListener{
                                override fun onAnimationEnd(animation: Animator?) {
                                    // Translation is reset before switching screens so the panel
                                    // is back in place the next time it is shown.
                                    contentSwipe.translationY = 0f
                                    this@ChooseProvinceScreen.gotoScreen(BaseFilterProjectScreen.ScreenType.FILTER_MAIN)
                                }

                                override fun onAnimationCancel(animation: Animator?) {
                                }

                                override fun onAnimationRepeat(animation: Animator?) {
                                }

                                override fun onAnimationStart(animation: Animator?) {
                                }
                            }).start()
                    }

                    override fun swipeLeft() {
                    }

                    override fun swipeRight() {
                    }

                    override fun swipeTop() {
                    }
                }
            }
        }
    }

     /**
      * Rebuilds the adapter instead of notifying the existing one, because an adapter's provinces
      * list is computed only once.
      */
     fun updateScreenChooseProvince(){
        LogUtils.d(TAG, "updateScreenChooseProvince: ")
        val screenBinding = binding.screenFilterProvince
        screenBinding.apply {
            rvItems.adapter = ListProvinceAdapter(this@ChooseProvinceScreen.inflater,this@ChooseProvinceScreen.viewmodel, fragment)
        }
    }

    class ListProvinceAdapter(
        override val inflater: LayoutInflater,
        override val viewmodel: ProjectFilterViewModel,
        override val fragment: ProjectFilterFragment
    ): RecyclerView.Adapter<ProvinceItemViewHolder>(), BaseFilterProjectScreen.BaseFilterAdapterInterface{
        private val TAG = javaClass.simpleName

        // Provinces matching the current search key, compared lower-cased and without accents
        val provinces: List<ProvinceEntity> by lazy {
            // A null province list yields an empty list; an empty key returns the view model's
            // list itself. Example: key "Ha" becomes "ha", and a name such as "Alpha" lowered to
            // "alpha" contains it and is kept.
            viewmodel.liveProvinces.value?.let {
                val keySearch = viewmodel.liveProvinceKeySearch.value
                if(!keySearch.isNullOrEmpty()){
                    val r: ArrayList<ProvinceEntity> = ArrayList()
                    val rSeach = keySearch.toLowerCase()
                    val rSeachUnaccent = StringUtils.unaccent(rSeach)

                    for(item in it){
                        // When a key is set, every province must have a non-null name, or this
                        // throws.
                        val provinceName = item.provinceName!!.toLowerCase()
                        val provinceNameUnaccent = StringUtils.unaccent(provinceName)

                        if(provinceNameUnaccent.contains(rSeachUnaccent)) r.add(item)
                    }
                    r
                }
                else it
            } ?: ArrayList<ProvinceEntity>()
        }

        //overrides
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProvinceItemViewHolder {
            val v = inflater.inflate(R.layout.layout_filter_province_item, parent, false)
            return ProvinceItemViewHolder(v)
        }

        override fun onBindViewHolder(holder: ProvinceItemViewHolder, position: Int) {
            // Positions index the same lazily built list whose size getItemCount reports.
            val item = provinces[position]

            holder.tvName.text = item.provinceName

            //Check Selected
            if(viewmodel.liveSelectedProvince.value?.id == item.id) {
                holder.ivSelected.visibility = View.VISIBLE
                holder.loItem.setOnClickListener(null)
            }
            else{
                holder.ivSelected.visibility = View.INVISIBLE

                holder.loItem.setOnClickListener{
                    //chose
                    viewmodel.liveSelectedProvince.value = item
                    fragment.gotoScreen(BaseFilterProjectScreen.ScreenType.FILTER_MAIN)
                }
            }
        }

        override fun getItemCount(): Int {
            // Reading provinces here triggers the lazy filtering on the first call.
            LogUtils.d(TAG, "getItemCount: ${provinces.size}")
            return provinces.size
        }
    }
    /**
     * Each property getter calls findViewById on every access; the views are not cached.
     */
    class ProvinceItemViewHolder(val view: View): RecyclerView.ViewHolder(view){
        //fields
        val tvName: TextView
        get() = view.findViewById(R.id.tvName)

        val ivSelected: ImageView
        get() = view.findViewById(R.id.ivSelected)

        val loItem: View
        get() = view.findViewById(R.id.loClickable)
    }
}
