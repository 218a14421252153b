/*
 * Adds a camera to the home by serial number and display name. Pressing confirm validates the
 * fields, clears allowConfirmButton, shows progress and asks AddCameraViewModel for a trust check.
 * The isTrustDevice observer then either shows an untrusted alert or passes the returned string to
 * doAddCamera. doAddCamera registers the device through AddDeviceSiteWhereService, saves the
 * entity in DeviceViewModel and moves on to ScanDeviceCameraFragment. The home device list
 * observed in onActivityCreated fills lstDeviceHome, which the duplicate-name check reads.
 */
package com.galrelia.smarthome.ui.device.addsmart.camera

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.ViewModelProvider
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseCameraFragment
import com.galrelia.smarthome.service.adddevice.AddDeviceSiteWhereImpl
import com.galrelia.smarthome.service.adddevice.AddDeviceSiteWhereListener
import com.galrelia.smarthome.service.adddevice.AddDeviceSiteWhereService
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.vm.device.DeviceViewModel
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.CustomToast
import com.galrelia.smarthome.utils.FragmentUtils
import com.galrelia.smarthome.utils.isConnected
import com.galrelia.smarthome.utils.VerifyUtils
import com.galrelia.smarthome.utils.view.setSafeOnClickListener
import com.galrelia.smarthome.utils.view.SearchEditText

class AddCameraFragment : BaseCameraFragment<AddCameraViewModel>() {

    /**
     * Scoped to this fragment through ViewModelProvider(this) and created on first access.
     */
    private val mDeviceViewModel: DeviceViewModel by lazy { ViewModelProvider(this)[DeviceViewModel::class.java] }
    /**
     * Lazy because requireContext only works once the fragment is attached.
     */
    private val token by lazy { AppTokenManager.getInstance().getHomeToken(requireContext()) }

    private var addSwService: AddDeviceSiteWhereService? = null
    /**
     * Cache for the duplicate-name check. It is replaced only when the observer delivers a
     * non-empty list, so an empty emission keeps the previous contents.
     */
    private var lstDeviceHome = mutableListOf<DeviceEntity>()

    /**
     * Set when a serial argument arrives and forwarded to ScanDeviceCameraFragment.
     */
    private var isFromScanQrCode = false

    private var confirmDialog: ChooseDialog? = null

    /**
     * Blocks a second submission while a trust check or add is in flight. Volatile so that writes
     * made in service callbacks are seen by the click handler.
     */
    @Volatile
    private var allowConfirmButton = true

    companion object {
        const val KEY_SERIAL = "KEY_SERIAL"
        const val TAG = "AddCameraFragment"
        /**
         * The serial is stored under KEY_SERIAL and read back in onViewCreated.
         */
        fun newInstance(serial: String): AddCameraFragment {
            val fragment = AddCameraFragment()
            val bundle = Bundle()
            bundle.putString(KEY_SERIAL, serial)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_add_camera_two
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Prepares the progress dialog before any showProcessDialog call.
        initProgressDialog()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If there is no activity, addSwService stays null and the safe call in doAddCamera does
        // nothing.
        activity?.let { addSwService = AddDeviceSiteWhereImpl(it) }

        val serial = arguments?.getString(KEY_SERIAL) ?: ""
        // A serial from the arguments is locked, and its drawables are removed so the clear icon
        // disappears.
        if (serial.isNotEmpty()) {
            isFromScanQrCode = true
            requireView().findViewById<SearchEditText>(R.id.add_camera_two_frag_edt_serial)?.setText(serial)
            requireView().findViewById<SearchEditText>(R.id.add_camera_two_frag_edt_serial)?.isEnabled = false
            requireView().findViewById<SearchEditText>(R.id.add_camera_two_frag_edt_serial)?.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0,
                0,
                0,
                0
            )
        }
        // The name defaults to the serial, or is empty when no argument was given.
        requireView().findViewById<SearchEditText>(R.id.add_camera_two_frag_edt_name)?.setText(serial)

        requireView().findViewById<SearchEditText>(R.id.add_camera_two_frag_edt_name)?.setMaxLength(50)
        requireView().findViewById<SearchEditText>(R.id.add_camera_two_frag_edt_name)
            ?.onRightDrawableClicked {
                it.text.clear()
            }

        // The field allows 20 characters, while isValidateLenInput accepts up to 50 after
        // separators are stripped.
        requireView().findViewById<SearchEditText>(R.id.add_camera_two_frag_edt_serial)?.setMaxLength(20)
        requireView().findViewById<SearchEditText>(R.id.add_camera_two_frag_edt_serial)
            ?.onRightDrawableClicked {
                it.text.clear()
            }

        requireView().findViewById<ImageView>(R.id.action_bar_ic_right)?.setSafeOnClickListener {
            selectGuideInstall()
        }

        requireView().findViewById<AppCompatButton>(R.id.add_camera_two_frag_btn_confirm)
            ?.setSafeOnClickListener {
                // The trust check receives the raw text, with separators not stripped.
                val serialAdvertisement = requireView().findViewById<SearchEditText>(R.id.add_camera_two_frag_edt_serial)?.text?.toString()
                    ?: return@setSafeOnClickListener
                // Validation runs first, so a rejected input never clears the guard.
                if (!validateFiledInput() || !allowConfirmButton) return@setSafeOnClickListener
                allowConfirmButton = false
                showProcessDialog(false)
                viewModel().checkTrustCamera(requireActivity(), serialAdvertisement)
            }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Reacts only while a confirm is pending. A value LiveData redelivers to a new observer is
        // ignored once the guard is back to true. A non-empty result is passed on as the mac for
        // doAddCamera.
        viewModel().isTrustDevice.observe(viewLifecycleOwner, {
            if (!allowConfirmButton) {
                dismissProcessDialog()
                if (it.isNotEmpty()) {//Trust camera
                    doAddCamera(it)
                } else { // untrusted
                    allowConfirmButton = true
                    val message = getString(R.string.camera_untrusted)
                    showDialogAddFailed(message)
                }
            }
        })

        // getDeviceHome may return null, and then nothing is observed.
        mDeviceViewModel.getDeviceHome(token)?.observe(viewLifecycleOwner, {
            it?.let {
                if (it.isNotEmpty()) {
                    lstDeviceHome.clear()
                    lstDeviceHome.addAll(it)
                }
            }
        })
    }


    internal fun transitToConfigCamera(entity: DeviceEntity, mac: String?) {
        // A null mac is sent as an empty string.
        FragmentUtils.replaceFragment(
            fragmentManager,
            ScanDeviceCameraFragment.newInstance(entity, isFromScanQrCode, mac ?: ""),
            com.mukesh.R.id.content,
            true
        )
    }

    private fun isValidateNameOfCamera(name: String?): Boolean {
        return !name.isNullOrBlank()
    }

    private fun isValidateSerialAddress(serialNo: String?): Boolean {
        return !serialNo.isNullOrBlank()
    }

    private fun isValidateLenInput(name: String, serial: String): Boolean {
        // Limits the name and the normalized serial to 50 characters each.
        return name.length <= 50 && serial.length <= 50
    }


    private fun doAddCamera(mac: String?) {
        val name = view?.findViewById<SearchEditText>(R.id.add_camera_two_frag_edt_name)?.text?.toString()
        // Separators are removed, so "AB:CD-12 34" becomes "ABCD1234".
        val serial = view?.findViewById<SearchEditText>(R.id.add_camera_two_frag_edt_serial)?.text?.toString()?.replace(":", "")?.replace("-", "")?.replace(" ", "")
        showProcessDialog(false)
        // The thing type is the enum constant name, "VsmCamera".
        addSwService?.addBleToSiteWhere(serial, ThingType.VsmCamera.name, name, object : AddDeviceSiteWhereListener {
            override fun onDeviceWifiAddSuccess(entity: DeviceEntity?) {
                dismissProcessDialog()
                if (entity != null) {
                    mDeviceViewModel?.insertDeviceEntity(entity)
                    // Navigation waits 500 ms, and the guard resets only after the transition is
                    // issued.
                    mHandler?.postDelayed({
                        transitToConfigCamera(entity, mac)
                        allowConfirmButton = true
                    }, 500)
                } else {
                    // No entity is returned, so the button is unlocked without navigating.
                    allowConfirmButton = true
                }
            }

            override fun onDeviceAddSwSuccess() {
                dismissProcessDialog()
                allowConfirmButton = true
            }

            override fun onDeviceAddSwFailed(msg: String) {
                dismissProcessDialog()
                // The failure message from the service is shown in an alert before the button is
                // unlocked.
                showDialogAddFailed(msg)
                allowConfirmButton = true
            }
        })
    }

    internal fun showDialogAddFailed(msg: String) {
        // A null context is passed straight through when the fragment is detached.
        AppUtils.showAlertMsg(
            context,
            getString(R.string.notification),
            msg
        )
    }

    private fun validateFiledInput(): Boolean {
        val name = requireView().findViewById<SearchEditText>(R.id.add_camera_two_frag_edt_name)?.text?.toString()
        // Uses the same normalization as doAddCamera, so format and length checks apply to the
        // value that is sent.
        val serial = requireView().findViewById<SearchEditText>(R.id.add_camera_two_frag_edt_serial)?.text?.toString()?.replace(":", "")?.replace("-", "")?.replace(" ", "")

        // Connectivity is checked first. A null context skips this check.
        context?.let { context ->
            if (!context.isConnected) {
                CustomToast.makeText(requireActivity(), getString(R.string.add_camera_vsm_no_internet), Toast.LENGTH_SHORT, CustomToast.TypeToast.ERROR).show()
                return false
            }
        }

        // Checks run in a fixed order and stop at the first failure, which shows a single error
        // toast.
        if (!isValidateNameOfCamera(name)) {
            CustomToast.makeText(requireActivity(), getString(R.string.add_camera_vsm_invalid_name), Toast.LENGTH_SHORT, CustomToast.TypeToast.ERROR).show()
            return false
        }

        if (!isValidateSerialAddress(serial)) {
            CustomToast.makeText(requireActivity(), getString(R.string.add_camera_vsm_invalid_serial_address), Toast.LENGTH_SHORT, CustomToast.TypeToast.ERROR).show()
            return false
        }
        // The format check runs only after null and blank serials have been rejected.
        if (!VerifyUtils.isSerialNumberFormat(serial)) {
            CustomToast.makeText(requireActivity(), getString(R.string.add_camera_vsm_wrong_format_serial_address), Toast.LENGTH_SHORT, CustomToast.TypeToast.ERROR).show()
            return false
        }

        // The ?: "" fallbacks never apply here, because the blank checks above already rejected
        // null.
        if (!isValidateLenInput(name ?: "", serial ?: "")) {
            CustomToast.makeText(requireActivity(), getString(R.string.the_length_of_the_input_exceeds_the_limit), Toast.LENGTH_SHORT, CustomToast.TypeToast.ERROR).show()
            return false
        }

        // Exact, case-sensitive comparison against the cached list. "Cam" and "cam" count as
        // different names.
        if (checkNameDeviceExist(name ?: "")) {
            CustomToast.makeText(requireActivity(), getString(R.string.device_name_exist), Toast.LENGTH_SHORT, CustomToast.TypeToast.ERROR).show()
            return false
        }
        // The character rule runs last, so a duplicate name is reported before a special-character
        // error.
        if (!VerifyUtils.isMatchingNameRegex(name ?: "")) {
            CustomToast.makeText(
                requireActivity(),
                getString(R.string.device_name_not_allow_contain_special_character),
                Toast.LENGTH_SHORT,
                CustomToast.TypeToast.ERROR
            ).show()
            return false
        }

        return true
    }

    /**
     * Returns false when the cache is empty, including before the home list has loaded.
     */
    private fun checkNameDeviceExist(name: String): Boolean {
        if (lstDeviceHome.isNotEmpty()) {
            lstDeviceHome.filter {
                it.deviceName == name
            }.let {
                if (it.isNotEmpty()) {
                    return true
                }
            }
        }
        return false
    }


}
