/*
 * Lets the user view and change an environment sensor's screen settings: whether the display is
 * off or on, which of four readings it shows, and whether it stays on or dims after a chosen time.
 * The device passed to newInstance is read back from the arguments, then a full device fetch is
 * requested. On success, the configuration map is parsed off the main thread into mScreenMode and
 * mScreenAlwaysOn, the list items are marked, and a child time fragment is placed in dim_content.
 * Taps on the three lists update the same two fields, and Save writes them into the argument
 * device's map before sending the update.
 */
package com.galrelia.smarthome.ui.device.sensor.env.dim

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.DeviceBaseFragment
import com.galrelia.smarthome.service.api.ResultOf
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.sensor.EnvSetting
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.service.vm.device.sensor.EnvConfigViewModel
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.device.sensor.env.config.EnvTypeParamAdapter
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.view.SafeClickListener
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EnvConfigFragment : DeviceBaseFragment() {
	companion object {
		/**
		 * Use this factory method to create a new instance of
		 * this fragment using the provided parameters.
		 *
		 * @return A new instance of fragment EnvConfigFragment.
		 */
		fun newInstance(device: DeviceEntity): EnvConfigFragment {
			val fragment = EnvConfigFragment()
			val bundle = Bundle()
			// The key "device_data" must match the one read in initDataDevice, or the fragment
			// starts with no device.
			bundle.putSerializable("device_data", device)
			fragment.arguments = bundle
			return fragment
		}
	}

	/**
	 * Filled from the arguments in initDataDevice and mutated in place on save, so getDevice
	 * returns the device with any values written by the last save.
	 */
	private var mEnvDevice: DeviceEntity? = null
	/**
	 * 0 means screen off; 1 to 4 mean on, with the value minus one as the index of the selected
	 * type icon.
	 */
	private var mScreenMode = 0
	/**
	 * Starts true, so until the fetched configuration says otherwise a save sends 0 as the dim
	 * time.
	 */
	internal var mScreenAlwaysOn = true

	/**
	 * lazy caches its first result, so the context must be attached on first access in
	 * setupDisplayMode; if it were null then, the adapter would stay null.
	 */
	internal val mDisplayAdapter by lazy {
		context?.let { context ->
			SettingDisplayAdapter(context) { i ->
				handleShowTypeDisplay(i)
			}
		}
	}

	internal val mDimAdapter by lazy {
		context?.let { context ->
			SettingEnvAdapter(context) { isChecked, data ->
				handleDimChangeSetting(isChecked, data)
			}
		}
	}

	internal var mTypeAdapter: EnvTypeParamAdapter? = null
	private var mTimeDimFragment: EnvConfigTimeDimFragment? = null
	/**
	 * Both view models are scoped to this fragment, not to the activity.
	 */
	private val mEnvConfigViewModel by lazy { ViewModelProvider(this)[EnvConfigViewModel::class.java] }
	private val mDeviceViewModel by lazy { ViewModelProvider(this)[DeviceViewModel::class.java] }

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		initParamForMQTT()
		//init processing dialog
		initProgressDialog(getString(R.string.processing))
	}

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?,
	): View? {
		// Inflate the view for this fragment
		return inflater.inflate(R.layout.fragment_config_env, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		setMarginStatusBar(view, R.id.height_status_bar)
		requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener {
			backFragment(1)
		}
		DeviceUtils.setPushDownAnim(
			requireView().findViewById<AppCompatButton>(R.id.btn_save),
			SafeClickListener {
				updateDimConfigDevice()
			})
		initVm()
		setupDisplayMode()
		setupDimMode()
		setupListType()
		setupType()
		// Runs after the adapters exist, because the fetch it starts can emit into the observers
		// that mark their items.
		initDataDevice(view)
		val deviceName = view.findViewById<View>(R.id.txt_name_device) as TextView
		deviceName.text = mEnvDevice?.deviceName ?: ""
	}

	private fun initVm() {
		mEnvConfigViewModel.initRepo(activity)
		mDeviceViewModel.initRepo(activity)
		mDeviceViewModel.isLoading.observe(viewLifecycleOwner) { isLoading ->
			if (isLoading) {
				showProcessDialog()
			} else {
				dismissProcessDialog()
			}
		}
		mDeviceViewModel.deviceFull.observe(viewLifecycleOwner) { result ->
			if (result is ResultOf.Success) {
				// An empty token is treated as no usable device, so neither the lists nor the time
				// fragment are filled.
				if (!result.value.deviceToken.isNullOrEmpty()) {
					handleDisplayMode(result.value.configurationGatewayHashMap)
					handleDimMode(result.value.configurationGatewayHashMap)
					setupDimSetting(result.value)
				}
			}
			if (result is ResultOf.Failure) {
				// A null message is shown as an empty error.
				showError(result.message ?: "")
			}
		}
	}

	private fun setupDisplayMode() {
		val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
		requireView().findViewById<RecyclerView>(R.id.list_display)?.layoutManager = layoutManager
		requireView().findViewById<RecyclerView>(R.id.list_display)?.adapter = mDisplayAdapter
		mDisplayAdapter?.addItems(mEnvConfigViewModel.getListDisplay()?.toMutableList())
	}

	private fun setupDimMode() {
		val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
		requireView().findViewById<RecyclerView>(R.id.list_dim)?.layoutManager = layoutManager
		requireView().findViewById<RecyclerView>(R.id.list_dim)?.adapter = mDimAdapter
		mDimAdapter?.addItems(mEnvConfigViewModel.getListDimSetting()?.toMutableList())
	}

	private fun setupListType() {
		val layoutManager = GridLayoutManager(
			context, 4, LinearLayoutManager.VERTICAL, false
		)
		requireView().findViewById<RecyclerView>(R.id.list_param_type)?.layoutManager = layoutManager
		mTypeAdapter = context?.let { context ->
			EnvTypeParamAdapter(context) { pos ->
				mScreenMode = pos + 1
				LogUtils.d("EnvConfig Screen: $mScreenMode")
				handleTypeChoose(pos)
			}
		}
		requireView().findViewById<RecyclerView>(R.id.list_param_type)?.adapter = mTypeAdapter
	}

	private fun setupType() {
		val list = arrayListOf(
			R.drawable.ic_dust_env,
			R.drawable.ic_temp_env,
			R.drawable.ic_hud_env,
			R.drawable.ic_br_env,
		)
		// Set before the items are added, so the first icon is preselected until the fetched mode
		// overrides it.
		mTypeAdapter?.posSelected = 0
		mTypeAdapter?.addItems(list)
	}

	private fun setupDimSetting(device: DeviceEntity?) {
		// Each successful fetch builds and swaps in a fresh time fragment, so a later
		// getTimeSelected reads from the newest one.
		mTimeDimFragment = EnvConfigTimeDimFragment.newInstance(device)
		mTimeDimFragment?.let { fragment ->
			FragmentUtils.replaceFragment(
				childFragmentManager, fragment, R.id.dim_content, true
			)
		}
	}

	private fun initDataDevice(view: View) {
		arguments?.let { bundle ->
			mEnvDevice = bundle.getSerializable("device_data") as DeviceEntity?
			val deviceName = mEnvDevice?.deviceName ?: ""
			setTitle(view, deviceName)
			// A missing device counts as disconnected, which disables Save.
			val isDisconnected = mEnvDevice?.isDisconnected ?: true
			requireView().findViewById<AppCompatButton>(R.id.btn_save).isEnabled = !isDisconnected
			// With no device token an empty string is passed to the fetch.
			mDeviceViewModel.getDeviceDetailFull(mEnvDevice?.deviceToken ?: "")
		}
	}

	/**
	 * Handle setting when true or false -> hide or show layout
	 */
	internal fun handleDimChangeSetting(isChecked: Boolean, data: EnvSetting) {
		// Any IndexOutOfBoundsException thrown here is swallowed without changing state.
		try {
			when (data.id) {
				//screen on
				11 -> {
					// The time picker shows only when always-on is unchecked, the reverse of the
					// checkbox.
					val isDimOn = !isChecked
					handleScreenOnChange(isDimOn)
					mScreenAlwaysOn = isChecked
					LogUtils.d("EnvConfig ScreenAlwaysOn: $mScreenAlwaysOn")
				}
			}
		} catch (e: IndexOutOfBoundsException) {
		}
	}

	internal fun handleScreenOnChange(isDimOn: Boolean) {
		visibleDimSetting(isDimOn)
	}

	private fun visibleDimSetting(isShow: Boolean) {
		val visible = if (isShow) View.VISIBLE else View.GONE
		view?.findViewById<FrameLayout>(R.id.dim_content)?.visibility = visible
	}

	private fun handleDisplayMode(map: HashMap<String, String>) = lifecycleScope.launch {
		withContext(Dispatchers.Default) {
			processDisplayMode(map)
		}
	}

	/**
	 * Called on Dispatchers.Default from handleDisplayMode; only the notify and visibility changes
	 * switch to Main. Example: a stored mode of 3 marks the "on" item (index 1), selects icon 2
	 * and shows the type grid.
	 */
	internal suspend fun processDisplayMode(map: HashMap<String, String>) {
		//get mode screen
		mScreenMode = mEnvConfigViewModel.getDisplayMode(map)
		LogUtils.d("EnvConfig Screen: $mScreenMode")
		val index = when (mScreenMode) {
			//off
			0 -> 0
			//on
			else -> 1
		}
		//set active display mode by 0=off, other=on
		mDisplayAdapter?.getData()?.forEachIndexed { pos, item ->
			item.isActive = pos == index
		}
		//if screen on -> update ui
		if (index == 1) {
			// Turns the mode back into an icon position, e.g. mode 4 selects position 3.
			mTypeAdapter?.posSelected = mScreenMode - 1
		}
		withContext(Dispatchers.Main) {
			mDisplayAdapter?.notifyDataSetChanged()
			requireView().findViewById<RecyclerView>(R.id.list_param_type)?.visibility =
				if (index == 1) View.VISIBLE else View.GONE
			mTypeAdapter?.notifyDataSetChanged()
		}
	}

	private fun handleDimMode(map: HashMap<String, String>) = lifecycleScope.launch {
		withContext(Dispatchers.Default) {
			processDimMode(map)
		}
	}

	/**
	 * Called on Dispatchers.Default; the first dim item is active when always-on and the second
	 * otherwise, and the picker is shown only in the second case.
	 */
	internal suspend fun processDimMode(map: HashMap<String, String>) {
		try {
			mScreenAlwaysOn = mEnvConfigViewModel.isScreenAlwaysOn(map)
			LogUtils.d("EnvConfig ScreenAlwaysOn: $mScreenAlwaysOn")
			// getOrNull leaves the state unchanged instead of throwing when the adapter has fewer
			// items.
			mDimAdapter?.getData()?.getOrNull(0)?.isActive = mScreenAlwaysOn
			mDimAdapter?.getData()?.getOrNull(1)?.isActive = !mScreenAlwaysOn
			withContext(Dispatchers.Main) {
				mDimAdapter?.notifyDataSetChanged()
				handleScreenOnChange(!mScreenAlwaysOn)
			}
		} catch (e: IndexOutOfBoundsException) {
		}
	}

	/**
	 * pos is the display list position: 1 is on and shows the type grid, any other value is off
	 * and hides it.
	 */
	internal fun handleShowTypeDisplay(pos: Int) {
		lifecycleScope.launch {
			withContext(Dispatchers.Main) {
				requireView().findViewById<RecyclerView>(R.id.list_param_type)?.visibility =
					if (pos == 1) View.VISIBLE else View.GONE
				updateScreenMode(pos)
			}
		}
	}

	internal fun updateScreenMode(pos: Int) {
		// Example: turning the display on while icon 2 is selected gives mode 3; any other
		// position gives 0.
		mScreenMode = when (pos) {
			//on
			1 -> 1 + (mTypeAdapter?.posSelected ?: 0)
			//off
			else -> 0
		}
		LogUtils.d("EnvConfig Screen: $mScreenMode")
	}

	/**
	 * Only moves the highlight; mScreenMode was already set by the click callback in
	 * setupListType.
	 */
	private fun handleTypeChoose(pos: Int) {
		mTypeAdapter?.posSelected = pos
		mTypeAdapter?.notifyDataSetChanged()
	}

	private fun updateDimConfigDevice() {
		// The 10 * 1000L argument equals 10000.
		showProcessDialog(false, true, 10 * 1000L, getString(R.string.wating_update_device))
		//get time dim setting
		val timeDim = when (mScreenAlwaysOn) {
			//choose on every time
			true -> 0
			//choose manual time
			else -> mTimeDimFragment?.getTimeSelected()?.value?.toInt() ?: 0
		}
		LogUtils.d("EnvConfig TimeDime: $timeDim")
		//update param
		mEnvDevice?.configurationGatewayHashMap?.put("screen", mScreenMode.toString())
		mEnvDevice?.configurationGatewayHashMap?.put("onscreen", timeDim.toString())
		val deviceName = mEnvDevice?.deviceName ?: ""
		callUpdateDevice(deviceName, mEnvDevice)
	}

	override fun getDevice(): DeviceEntity? {
		return mEnvDevice
	}

	override fun isScreenConfigEnv(): Boolean {
		return true
	}

	override fun getDarkMode(): Boolean {
		return isNightMode()
	}
}
