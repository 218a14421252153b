/*
 * Runs the apartment-choice panel of the project filter. Opening it asks the viewmodel to load
 * apartments and installs an adapter that reads the viewmodel's live apartment list directly
 * instead of holding a copy. It also subscribes an observer that redraws the rows, the header and
 * the message on each new list. updateView switches between the found and not-found layouts and
 * builds a two-colour message from the count and the entered keyword. Tapping a row records the
 * apartment in the viewmodel, copies its name and token into the apartment info and hands off to
 * the fragment's goToHome.
 */
package com.galrelia.smarthome.ui.deploy.filter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.deploy.ApartmentEntity
import com.galrelia.smarthome.service.vm.deploy.ProjectFilterViewModel
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.StringUtils
import unnamed.BaseFilterProjectScreen

interface ChooseApartmentScreen: BaseFilterProjectScreen {
    fun openScreenFilterApartmentHelper(){
        val projects = viewmodel.liveApartments.value
        // The load is requested before the observer is attached. LiveData delivers its latest
        // value to a new active observer, so the panel refreshes whether the result arrives before
        // or after the subscription below.
        viewmodel.getApartments()
        binding.screenFilterApartment.let { it1 ->
            it1.root.visibility = View.VISIBLE
            it1.loHeader.let {
                it.setHeaderTitle(viewmodel.liveSelectedProject.value?.projectName)
            }
            it1.rvItems.let {
                it.setHasFixedSize(false)
                it.layoutManager = LinearLayoutManager(mContext)
                it.adapter = ListApartmentAdapter(
                    inflater,
                    viewmodel,
                    fragment
                )
            }
            // Each emission rebinds all rows and recomputes the header and count message, since
            // the adapter reads the live value directly.
            // Only the observer of the previous opening is removed; the fragment's own observer
            // on the same owner stays.
            (it1.rvItems.getTag(R.id.rvItems) as? Observer<List<ApartmentEntity>>)?.let {
                viewmodel.liveApartments.removeObserver(it)
            }
            val apartmentsObserver = Observer<List<ApartmentEntity>> {
                it1.rvItems.adapter?.notifyDataSetChanged()
                updateView(this)
            }
            // Keeping the observer on the view itself is what lets the next opening find it and
            // unsubscribe it.
            it1.rvItems.setTag(R.id.rvItems, apartmentsObserver)
            viewmodel.liveApartments.observe(mLifeCycleOwner, apartmentsObserver)
            it1.loGreenBottomBtn.let { it ->
                it.button.let {
                    it.setText(R.string.back_to_search)
                    it.setOnClickListener {
                        gotoScreen(BaseFilterProjectScreen.ScreenType.FILTER_MAIN)
                    }
                }
            }
        }
    }


    /**
     * Performs the same refresh as the observer, for callers that need it without a new list being
     * emitted.
     */
    fun updateScreenChooseApartment(){
        updateView(this)
        binding.screenFilterApartment.rvItems.adapter?.notifyDataSetChanged()
    }
    /**
     * A list that is not yet loaded counts as empty, so the panel shows the no-apartment message
     * until data arrives.
     */
    private fun getApartments(screen: ChooseApartmentScreen): List<ApartmentEntity> {
        return screen.viewmodel.liveApartments.value ?: arrayListOf()
    }
    private fun updateView(screen: ChooseApartmentScreen){
        screen.binding.screenFilterApartment.let {
            it.loHeader.let {
                it.setHeaderTitle(screen.viewmodel.liveSelectedProject.value?.projectName)
                // This is rewired on every update, so the header's back button always leads to the
                // filter main screen.
                it.btnBack.setOnClickListener {
                    screen.gotoScreen(BaseFilterProjectScreen.ScreenType.FILTER_MAIN)
                }
            }
            if (getApartments(screen).isEmpty()){
                it.groupFoundItems.visibility = View.GONE
                it.groupFoundNoItem.visibility=View.VISIBLE
                it.tvMsg.let {
                    // The text is cleared first because append adds to the existing text; without
                    // this, each update would stack another message.
                    it.text = ""
                    it.append(StringUtils.getColoredString(screen.mContext.resources.getString(R.string.no_apartment_found_with_key),screen.mContext.resources.getColor(android.R.color.black)))
                    it.append(" ")
                    // The keyword goes through toString, so a null keyword appears as the word
                    // null.
                    it.append(StringUtils.getColoredString(screen.viewmodel.enteredKeySearch.toString(), screen.mContext.resources.getColor(R.color.color_filter_accent)))
                }
            }else{
                it.groupFoundItems.visibility = View.VISIBLE
                it.groupFoundNoItem.visibility = View.GONE
                it.tvMsg.let {
                    it.text = ""
                    // For 3 apartments and keyword abc, the black part reads the found text, 3,
                    // the apartments-with-keyword text and a trailing space, followed by abc in
                    // the accent colour.
                    it.append(StringUtils.getColoredString(screen.mContext.resources.getString(R.string.found)+" "+getApartments(screen).size +" "+screen.mContext.resources.getString(R.string.apartments_with_keyword)+" ",screen.mContext.resources.getColor(android.R.color.black)))
                    it.append(StringUtils.getColoredString(screen.viewmodel.enteredKeySearch.toString(), screen.mContext.resources.getColor(R.color.color_filter_accent)))
                }
            }
        }
    }
    /**
     * Both properties call findViewById on each access rather than caching the views.
     */
    class ApartmentItemViewHolder(val view : View): RecyclerView.ViewHolder(view){
        val tvName: TextView
            get() = view.findViewById(R.id.tvName)

        val loItem: View
            get() = view.findViewById(R.id.loClickable)
    }
    /**
     * The adapter holds no list of its own. Count and rows always come from the live value, so
     * they stay consistent only if notifyDataSetChanged follows each change.
     */
    class ListApartmentAdapter(override val inflater: LayoutInflater, override val viewmodel: ProjectFilterViewModel, override val fragment: ProjectFilterFragment) : RecyclerView.Adapter<ApartmentItemViewHolder>(), BaseFilterProjectScreen.BaseFilterAdapterInterface {
        private val TAG = "ChooseApartmentScreen"
        fun getApartments():List<ApartmentEntity>{
            return viewmodel.liveApartments.value ?: arrayListOf()
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ApartmentItemViewHolder {
            val view = inflater.inflate(R.layout.layout_filter_apartment_item,parent,false)
            return ApartmentItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: ApartmentItemViewHolder, position: Int) {
            // Position indexes the current live list, which must still be the list the item count
            // was taken from.
            val apartment = getApartments()[position]
            holder.tvName.text = apartment.homeName
            holder.loItem.setOnClickListener {
                // Ignore further clicks once an apartment has been chosen
                holder.loItem.setOnClickListener {  }
                viewmodel.liveSelectedApartment.value = apartment
                // If no apartment info is set, the selection is stored but no navigation happens,
                // and the row stays unclickable.
                viewmodel.liveApartmentInfo.value?.let { apInfo ->

                    apInfo.apartmentName = apartment.homeName
                    apInfo.homeToken = apartment.homeToken
                    LogUtils.d(TAG,"onBindViewHolder: homeName ${apInfo.apartmentName} address ${apInfo.address} project ${apInfo.project}")
                    fragment.goToHome(apartment.homeToken, apartment.homeName)
                }
            }
        }

        override fun getItemCount(): Int {
            return getApartments().size
        }

    }
}
