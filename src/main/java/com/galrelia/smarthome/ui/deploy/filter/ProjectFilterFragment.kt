/*
 * Hosts a multi-step filter flow in one fragment: a main screen plus province, project, building
 * and apartment choice screens, all sub-views of one binding that are shown or hidden by
 * gotoScreen. The shared state lives in ProjectFilterViewModel's LiveData (lists, search keys and
 * selections). Observers redraw screens and clear every downstream selection when an upstream one
 * changes. onCreateView must read registerLiveDataObserver before it opens the main screen and
 * requests provinces, so no update is missed. Back navigation returns to the main screen first;
 * from there it either goes back to settings or logs out, and goToHome stores a chosen home and
 * restarts the host activity.
 */
package com.galrelia.smarthome.ui.deploy.filter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseActivity
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.databinding.FragmentProjectFilterBinding
import com.galrelia.smarthome.service.database.DeleteTableService
import com.galrelia.smarthome.service.model.deploy.ApartmentEntity
import com.galrelia.smarthome.service.model.deploy.BuildingEntity
import com.galrelia.smarthome.service.model.deploy.ProjectEntity
import com.galrelia.smarthome.service.model.deploy.ProvinceEntity
import com.galrelia.smarthome.service.vm.account.AccountViewModel
import com.galrelia.smarthome.service.vm.deploy.ProjectFilterViewModel
import com.galrelia.smarthome.ui.dashboard.DashboardActivity
import com.galrelia.smarthome.ui.deploy.DeployInterface
import com.galrelia.smarthome.ui.dialog.ProcessDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.CustomToast
import unnamed.BaseFilterProjectScreen
import unnamed.BaseFilterProjectScreen.ScreenType

class ProjectFilterFragment :
    BaseFragment(),
    ChooseApartmentScreen,
    FilterMainScreen,
    ChooseProvinceScreen,
    ChooseProjectScreen,
    ChooseBuildingScreen
{
    // On the main screen, back press calls callback.backToSettingFragment when this is true and
    // logout otherwise.
    var isFromSetting = false
    // Must be assigned before a back press on the main screen with isFromSetting true, or the
    // lateinit access throws.
    override lateinit var callback: DeployInterface

    override val fragment = this
    override val binding: FragmentProjectFilterBinding by lazy {
        FragmentProjectFilterBinding.inflate(layoutInflater)
    }

    // setActivity runs only once, on first access; mContext uses requireContext, so that first
    // access must happen while the fragment is attached.
    override val viewmodel: ProjectFilterViewModel by lazy {
        ViewModelProvider(this).get(ProjectFilterViewModel::class.java).also {
            it.setActivity(mContext as Activity)
        }
    }

    // Observes the view model's live data once, on first access
    private val registerLiveDataObserver: Unit by lazy<Unit> {
        // Being a lazy property, this block runs at most once per fragment instance, so observers
        // are never registered twice.
        viewmodel.apply {
            liveIsFetching.observe(mLifeCycleOwner, Observer<Boolean> { isFetching ->
                if (isFetching) {
                    try {
                        processDialog?.show()
                    } catch (e: Exception) {
                    }
                } else if (!isFetching) {
                    try {
                        // Handler() binds to the current thread's looper, which is the main thread
                        // for LiveData observers; dismissal waits 300 ms after fetching ends.
                        Handler().postDelayed({
                            processDialog?.dismiss()
                        }, 300L)
                    } catch (e: Exception) {
                    }
                }
            })
            // A new province list clears the selected province, and that observer then clears
            // projects and the project and building selections.
            liveProvinces.observe(mLifeCycleOwner, Observer<List<ProvinceEntity>> {
                updateScreenChooseProvince()
                liveSelectedProvince.value = null
            })
            liveProvinceKeySearch.observe(mLifeCycleOwner, Observer<String> {
                updateScreenChooseProvince()
            })
            liveProjects.observe(mLifeCycleOwner, Observer<List<ProjectEntity>> {
                updateScreenChooseProject()
                liveSelectedProject.value = null
            })
            liveProjectKeySearch.observe(mLifeCycleOwner, Observer<String> {
                updateScreenChooseProject()
            })
            liveBuildings.observe(mLifeCycleOwner, Observer<List<BuildingEntity>> {
                updateScreenChooseBuilding()
                liveSelectedBuilding.value = null
            })
            liveBuildingKeySearch.observe(mLifeCycleOwner, Observer<String> {
                updateScreenChooseBuilding()
            })
            liveApartments.observe(mLifeCycleOwner, Observer<List<ApartmentEntity>> {
                updateScreenChooseApartment()
                liveSelectedApartment.value = null
            })
            // Cascade example: picking a province sets the project to null, which sets the
            // building to null, which empties apartments and the apartment search box.
            liveSelectedProvince.observe(mLifeCycleOwner, Observer<ProvinceEntity> {
                updateScreenFilterMain()
                updateScreenChooseProvince()
                liveProjects.value = null
                liveSelectedProject.value = null
                liveSelectedBuilding.value = null
            })
            // The building is cleared for any value, but a null project stops there; a non-null
            // one also needs liveApartmentInfo to hold a value, or the !! throws.
            liveSelectedProject.observe(mLifeCycleOwner, Observer<ProjectEntity> { entity ->
                liveSelectedBuilding.value = null
                if (entity != null) {
                    updateScreenFilterMain()
                    updateScreenChooseProject()
                    liveBuildings.value = null
                    liveApartmentInfo.value!!.project = entity.projectName
                    liveApartmentInfo.value!!.address = entity.address
                }
            })
            // Runs for null as well, so each building change, including a reset, empties the
            // apartment list and its search text.
            liveSelectedBuilding.observe(mLifeCycleOwner, Observer<BuildingEntity> {
                updateScreenFilterMain()
                updateScreenChooseBuilding()
                liveApartments.value = null
                binding.screenFilterMain.loSelectedApartment
                    .findViewById<EditText>(R.id.etKeySearch).setText("")
            })
        }
    }

    // Built from activity on first show or dismiss and reused after that.
    private val processDialog by lazy {
        ProcessDialog.Builder(activity).showOnlyProgressBar(true).build()
    }

    // Scoped to this fragment and set up with initRepo only on first use, which happens in logout.
    private val accountViewModel: AccountViewModel by lazy {
        ViewModelProvider(this).get(AccountViewModel::class.java).apply {
            initRepo(activity)
        }
    }

    override val mContext: Context
        get() = requireContext()
    override val mLifeCycleOwner: LifecycleOwner
        get() = this
    override val inflater: LayoutInflater get() = layoutInflater

    override fun getDarkMode(): Boolean
        = false


    // currentScreen is set first so onBackPressed can read it. Only the four choice screens are
    // hidden here; the main screen's visibility is left to its helper, and unlisted screen types
    // just leave everything hidden.
    override fun gotoScreen(screen: BaseFilterProjectScreen.ScreenType) {
        viewmodel.currentScreen = screen

        binding.screenFilterProvince.root.visibility = View.GONE
        binding.screenFilterProject.root.visibility = View.GONE
        binding.screenFilterBuilding.root.visibility = View.GONE
        binding.screenFilterApartment.root.visibility = View.GONE

        when (screen) {
            ScreenType.FILTER_MAIN ->
                openScreenFilterMainHelper()

            ScreenType.FILTER_PROVINCE ->
                openScreenFilterProvinceHelper()

            ScreenType.FILTER_PROJECT ->
                openScreenFilterProjectHelper()

            ScreenType.FILTER_BUILDING ->
                openScreenFilterBuildingHelper()

            ScreenType.FILTER_APARTMENT ->
                openScreenFilterApartmentHelper()

            ScreenType.HOME_MANAGEMENT -> {
                gotoHomeScreen()
            }

            else -> {
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val root: View = binding.root
        // Reading the property forces the lazy block, attaching all observers before any data is
        // requested.
        registerLiveDataObserver

        // Open Screen Filter Main (first)
        gotoScreen(ScreenType.FILTER_MAIN)
        // Province results arrive through liveProvinces, whose observer redraws the province
        // screen.
        viewmodel.getProvinces()

        return root
    }

    // Clears the filtered flag and finishes the host before starting DashboardActivity, and resets
    // currentScreen to FILTER_MAIN.
    override fun gotoHomeScreen() {
        BaseActivity.isProjectFiltered = false
        activity?.finish()
        viewmodel.currentScreen = ScreenType.FILTER_MAIN
        val intent = Intent(context, DashboardActivity::class.java)
        mContext.startActivity(intent)
    }

    override fun onBackPressed(): Boolean {
        // Open Screen Filter Main
        if (viewmodel.currentScreen != ScreenType.FILTER_MAIN) {
            gotoScreen(ScreenType.FILTER_MAIN)
        } else {
            if (isFromSetting) {
                callback.backToSettingFragment()
            } else {
                logout()
            }
        }
        // Always true, so the back press is consumed in every case.
        return true
    }

    fun logout() {
        // Shows a processing dialog with the processing title before accountViewModel.doLogout
        // starts the logout.
        val title: String = getString(R.string.processing)
        initProgressDialog(title, false)
        showProcessDialog()
        accountViewModel.doLogout()
    }

    // Clears local tables, stores the chosen home and restarts the hosting activity
    fun goToHome(homeToken: String?, homeName: String?) {
        // A null token only shows an error toast; nothing is cleared or stored.
        if (homeToken == null) {
            CustomToast.makeText(
                activity,
                getString(R.string.server_data_error_no_home_token), Toast.LENGTH_LONG,
                CustomToast.TypeToast.ERROR
            ).show()
        } else {
            // Local tables are deleted before the new home token and name are saved, then the host
            // is finished and restarted with its own intent, with isProjectFiltered now true.
            DeleteTableService.deleteAllTable(requireActivity().application)
            AppTokenManager.getInstance().setHomeToken(mContext, homeToken)
            AppTokenManager.getInstance().setHomeName(mContext, homeName)
            activity?.finish()
            BaseActivity.isProjectFiltered = true
            val intent = activity?.intent
            mContext.startActivity(intent)
        }
    }

}
