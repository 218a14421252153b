package com.galrelia.smarthome.ui.mode

import android.graphics.PorterDuff
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.event.mode.MsgAddMode
import com.galrelia.smarthome.service.event.mode.MsgDeleteMode
import com.galrelia.smarthome.service.event.mode.MsgUpdateMode
import com.galrelia.smarthome.service.model.area.ImageIcon
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.ModeDeleteResponse
import com.galrelia.smarthome.service.model.mode.ModeHomeAddNew
import com.galrelia.smarthome.service.model.mode.ModeHomeInfo
import com.galrelia.smarthome.service.model.mode.ModeHomeRequest
import com.galrelia.smarthome.service.model.mode.ModeUpdateResponse
import com.galrelia.smarthome.service.vm.ImageIconViewModel
import com.galrelia.smarthome.service.vm.ModeAreaViewModel
import com.galrelia.smarthome.ui.device.DeviceUtils
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import com.galrelia.smarthome.ui.dialog.ChooseDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.PreferencesUtiles
import com.galrelia.smarthome.utils.view.SearchEditText
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import retrofit2.Call

class EditModeFragment : BaseFragment(), View.OnClickListener,DeviceModeAdapter.ItemClickListener,AutoAdapter.ItemClickListener {
    var mModeInfo: ModeHomeInfo? = null
    private var mSelectColor: Int = 0
    private var mImageId: String? = null
    private var mAvatarRes: String? = null
    private var mCoordinatorDevice: DeviceEntity? = null
    private lateinit var mModeViewModel: ModeAreaViewModel
    private var mImageIconViewModel: ImageIconViewModel? = null
    private var mModeChooseFragment: ModeChooseFragment? = null
    private fun callApiCreateScene(mode: ModeHomeRequest) {
        val token = AppTokenManager.getInstance().getAccessToken(context)
        val call = ApiUtils.getModeService().createMode(token, mode)
        ApiCallListener.callApi(activity, call, "SaveModeAs", object : ApiResponseListener<ModeHomeAddNew> {
            override fun success(strApiName: String?, response: ModeHomeAddNew) {
                if (response.isSuccess) {
                    showResult(true, "")
                }
            }

            override fun error(strApiName: String, error: String) {
                showResult(false, error)
            }

            override fun failure(strApiName: String, message: String) {
                showResult(false, message)
            }

            // The name check must match the tag passed to callApi, so only a token refresh
            // triggered by this request resends the same mode.
            override fun refreshTokenCompleted(strApiName: String?) {
                if ("SaveModeAs" == strApiName) {
                    callApiCreateScene(mode)
                }
            }
        })
    }

    private fun callApiUpdateScene(modeInfo: ModeHomeInfo) {
        val token = AppTokenManager.getInstance().getAccessToken(context) ?: ""
        val call = ApiUtils.getModeService().updateMode(token, modeInfo.id, modeInfo)
        ApiCallListener.callApi(activity, call, "UpdateMode", object : ApiResponseListener<ModeUpdateResponse> {
            override fun success(strApiName: String?, response: ModeUpdateResponse?) {
                if (response != null && response.isSuccess) {
                    showDialogResult(true)
                } else {
                    showDialogResult(false, response?.message ?: "")
                }
            }

            override fun error(strApiName: String?, error: String?) {
                showDialogResult(false, error ?: "")
            }

            override fun failure(strApiName: String?, message: String?) {
                showDialogResult(false, if (message != null) message else getString(R.string.account_data_error))
            }

            override fun refreshTokenCompleted(strApiName: String?) {
                if ("UpdateMode" == strApiName) {
                    callApiUpdateScene(modeInfo)
                }
            }
        })
    }

    /**
     * Mutates and returns the same instance. A selected color of 0 means none was picked, so the
     * existing backgroundColor is kept. The coordinator fields are always overwritten, from empty
     * tokens when no coordinator device is set.
     */
    private fun updateModeBeforeSave(mode: ModeHomeInfo): ModeHomeInfo {
        val selectColor = mSelectColor
        mode.imageId = mImageId
        mode.imageUrl = mAvatarRes
        if (selectColor != 0) {
            mode.backgroundColor = AppUtils.hex2Rgb(context, selectColor)
        }
        val coordinatorType = DeviceUtils.getCoordinatorType(mCoordinatorDevice?.deviceTypeToken
                ?: "")
        val coordinatorId = mCoordinatorDevice?.token ?: ""
        mode.coordinatorType = coordinatorType
        mode.assignmentIdCoordinator = coordinatorId
        return mode
    }

    private fun showResult(success: Boolean, msg: String?) {
        // Callbacks can arrive after the fragment is gone, and the getString and dialog calls
        // below need a live fragment.
        if (isDestroyed) return
        dismissProcessDialog()
        if (success) {
            val dialogConfirmAdd: AcceptDialog = AcceptDialog.newInstance(getString(R.string.successfull), getString(R.string.add_mode_success), getString(R.string.ok))
            dialogConfirmAdd.setConfirmListener(object  : AcceptDialog.DialogConfirmListener {
                override fun onConfirmed() {
                    backFragment(1)
                    // The add event is posted only after the user confirms, together with the back
                    // navigation. The update path posts its event before showing the dialog.
                    val mode = MsgAddMode(true)
                    EventBus.getDefault().post(mode)
                }
            })
            dialogConfirmAdd.setCancelable(false)
            dialogConfirmAdd.show(requireActivity().supportFragmentManager, "AddSuccess")
        } else {
            if (msg != null && TextUtils.isEmpty(msg)) {
                AppUtils.showAlertMsg(context, getString(R.string.notification), msg)
            } else {
                AppUtils.showAlertMsg(context, getString(R.string.notification), msg)
            }
        }
    }

    private fun showDialogResult(result: Boolean, msgError: String? = "") {
        if (isDestroyed) return
        dismissProcessDialog()
        if (result) {
            val mode = MsgUpdateMode(true)
            EventBus.getDefault().post(mode)
            val dialogConfirmAdd = AcceptDialog.newInstance(getString(R.string.successfull), getString(R.string.update_mode_success), getString(R.string.ok))
            dialogConfirmAdd.setConfirmListener(object  : AcceptDialog.DialogConfirmListener {
                override fun onConfirmed() {
                    backFragment(1)
                }
            })
            dialogConfirmAdd.setCancelable(false)
            dialogConfirmAdd.show(activity?.supportFragmentManager!!, "SuccessAdd")
            // Stores mModeInfo, the field, in the view model, not the instance that was sent to
            // the server.
            mModeViewModel.updateMode(mModeInfo)
        } else launch {
            AppUtils.showAlertMsg(context, getString(R.string.notification), if (TextUtils.isEmpty(msgError)) getString(R.string.update_mode_fail) else msgError)
        }
    }

    private fun showDialogDelete() {
        val dialog = ChooseDialog.newInstance(getString(R.string.delete_mode), getString(R.string.delete_mode_msg))
        dialog.setOnConfirmListener(object : ChooseDialog.OnConfirmListener {
            override fun onConfirmed() {
                callDeleteModeApi()
            }

            override fun onCancel() {

            }

        })
        dialog.show(activity?.supportFragmentManager!!, EditModeFragment::class.java.simpleName)
    }

    private fun callDeleteModeApi() {
        try {
            // A retry after a token refresh re-enters here and shows the progress dialog again.
            if (isDestroyed) return
            showProcessDialog()
            // Without a mode the request is still sent, with an empty id.
            val modeId = mModeInfo?.id ?: ""
            val token = AppTokenManager.getInstance().getAccessToken(context) ?: ""
            val call: Call<ModeDeleteResponse> = ApiUtils.getModeService().deleteMode(token, modeId)
            ApiCallListener.callApi(activity, call, "DeleteMode", object  : ApiResponseListener<ModeDeleteResponse> {
                override fun success(strApiName: String, response: ModeDeleteResponse) {
                    handleDeleteResult(response.isSuccess, "")
                }

                override fun error(strApiName: String, error: String) {
                    handleDeleteResult(false, error)
                }

                override fun failure(strApiName: String, message: String) {
                    handleDeleteResult(false, message)
                }

                override fun refreshTokenCompleted(strApiName: String?) {
                    if ("DeleteMode" == strApiName) {
                        callDeleteModeApi()
                    }
                }
            })
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }
    }

    private fun handleDeleteResult(success: Boolean, msg: String?) {
        dismissProcessDialog()
        if (success) {
            // The local copy is removed and listeners notified before leaving. The 100 ms delay
            // defers the pop past this callback. If mHandler is null the screen stays open.
            deleteModeInDb()
            val mode = MsgDeleteMode(true)
            EventBus.getDefault().post(mode)
            mHandler?.postDelayed({ backFragment(1) }, 100)
        } else {
            AppUtils.showAlertMsg(context, getString(R.string.notification), msg)
        }
    }

    private fun deleteModeInDb() {
        try{
            mModeViewModel.deleteMode(mModeInfo)
        }catch (e: NullPointerException){
            e.printStackTrace()
        }
    }

    private fun updateUI( mode: ModeHomeInfo?) {
        // A null mode leaves every field and view untouched.
        val temp = mode ?: return
        mImageId = temp.imageId
        val edtName = view?.findViewById<SearchEditText>(R.id.edt_mode_name)
        edtName?.setText(temp.name)
        updateIcon(temp)
    // The name must be non-null here. The action text is shown only when it contains "House",
    // matched case-sensitively.
    if (temp.name!!.contains("House")){
        val txtAction = view?.findViewById<TextView>(R.id.txt_action)
        txtAction!!.visibility = View.VISIBLE
    }
    }

    private fun updateIcon(mode: ModeHomeInfo) {
        // Requires mImageIconViewModel to be set first. The observer is bound to the view
        // lifecycle, so it stops with the view and may fire again whenever the icon data changes.
        mImageIconViewModel!!.getImageIcon(mImageId).observe(viewLifecycleOwner, Observer<ImageIcon> { imageIcon ->
            if (imageIcon == null) {
                mAvatarRes = mode.imageUrl ?: ""
                view?.findViewById<SimpleDraweeView>(R.id.mode_url)?.setImageURI(mode.imageUrl ?: "")
            } else {
                // "3D" and "1D" pick those variants. Any other stored value, including the default
                // when nothing is stored, uses the 2D icon.
                val deviceIconType = PreferencesUtiles.getSpString(context, "device_icon_type", "")
                mAvatarRes = when (deviceIconType) {
                    "3D" -> {
                        imageIcon.icon3D
                    }
                    "1D" -> {
                        imageIcon.icon1D
                    }
                    else -> {
                        imageIcon.icon2D
                    }
                }
                // An icon without the chosen variant falls back to the mode's own URL, so
                // mAvatarRes is never left empty when a URL exists.
                if (TextUtils.isEmpty(mAvatarRes)) {
                    mAvatarRes = mode.imageUrl ?: ""
                    view?.findViewById<SimpleDraweeView>(R.id.mode_url)?.setImageURI(mode.imageUrl ?: "")
                } else {
                    view?.findViewById<SimpleDraweeView>(R.id.mode_url)?.setImageURI(mAvatarRes)
                }
            }

            // The tint is reapplied on every emission, whichever source supplied the image.
            view?.findViewById<SimpleDraweeView>(R.id.mode_url)?.setColorFilter(resources.getColor(R.color.colorPrimary),
                PorterDuff.Mode.SRC_ATOP)
        })
    }

    /**
     * Unlike updateIcon, there is no fallback here: an empty variant is assigned and shown as is.
     */
    private fun updateAvatar(imageIcon: ImageIcon) {
        val deviceIconType = PreferencesUtiles.getSpString(context, "device_icon_type", "")
        mImageId = imageIcon.id
        mAvatarRes = when (deviceIconType) {
            "3D" -> {
                imageIcon.icon3D
            }
            "1D" -> {
                imageIcon.icon1D
            }
            else -> {
                imageIcon.icon2D
            }
        }
        view?.findViewById<SimpleDraweeView>(R.id.mode_url)?.setImageURI(mAvatarRes)
    }

    private fun showDialogChooseMode() {
        // A new chooser is built on each open, preselected with the current image id.
        mModeChooseFragment = null
        mModeChooseFragment = ModeChooseFragment()
        mModeChooseFragment?.setCurrentImageId(mImageId)
        mModeChooseFragment?.setModeChooseSelection(object : ModeChooseFragment.ModeChooseSelection {
            override fun onModeSelected(imageIcon: ImageIcon?) {
                // mImageId is set here and then reassigned from imageIcon.id inside updateAvatar.
                // A null selection throws on the next line.
                mImageId = imageIcon?.imageId
                updateAvatar(imageIcon!!)
                enableBtnEdit()
            }

            override fun onImageSkip() {
            }
        })
        mModeChooseFragment?.show(childFragmentManager, ModeChooseFragment::class.java.simpleName)
    }

}
