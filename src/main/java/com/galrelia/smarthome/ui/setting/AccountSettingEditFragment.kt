/*
 * Lets the user view and edit their stored account profile (name, phone, email, address and
 * avatar) and send the changes to the server. When the view is created, stored user data fills the
 * fields and is copied into mSourceInforData. Text watchers and the image-picker result then write
 * edits into mChangeInforData, so the save button is enabled only while the two differ. Tapping
 * the avatar asks for camera and storage permission, then a menu starts either camera capture into
 * a new file or the gallery. Saving validates the fields, builds a UserData, uploads the picked
 * image first if there is one, then calls the update endpoint; on success the response is stored,
 * a dialog is shown and an EventBus message is posted before going back.
 */
package com.galrelia.smarthome.ui.setting

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.model.area.ImageUploadResponse
import com.galrelia.smarthome.service.model.constant.ParamsConstant
import com.galrelia.smarthome.service.model.user.UserData
import com.galrelia.smarthome.ui.dialog.AcceptDialog
import com.galrelia.smarthome.ui.dialog.ContextMenuDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.CallApiHelper
import com.galrelia.smarthome.utils.FileUtils
import com.galrelia.smarthome.utils.ImageUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PermissionUtil
import com.galrelia.smarthome.utils.UserPreferencesUtils
import com.galrelia.smarthome.utils.VerifyUtils
import com.galrelia.smarthome.utils.view.SearchEditText
import com.galrelia.smarthome.utils.view.setSafeOnClickListener
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

/**
 * Implements PermissionUtil.PermissionResult so askPermission's outcome arrives in onGrantedAll or
 * onError, and View.OnClickListener for the back, cancel and avatar views; save has its own
 * listener.
 */
class AccountSettingEditFragment : BaseFragment(), PermissionUtil.PermissionResult, View.OnClickListener {
    private var mCameraFilePath: String? = null
    private var mUserData: UserData? = null

    /**
     * Holds the five values that isEnableSave compares; the same type is used for the loaded
     * snapshot and the edited copy.
     */
    class InforData {
        var fullName: String = ""
        var phoneNumber: String = ""
        var email: String = ""
        var address: String = ""
        var profileImageUrl: String = ""
        /**
         * Deep copy made by a Gson round trip, so later edits to the copy never touch the
         * original; every field is a String, so the round trip restores all of them.
         */
        fun clone(): InforData {
            val clone = Gson().toJson(this, InforData::class.java)
            return Gson().fromJson<InforData>(clone, InforData::class.java)
        }

        /**
         * Used only by the debug log in isEnableSave.
         */
        override fun toString(): String {
            return "InforData(fullName='$fullName', phoneNumber='$phoneNumber', email='$email', address='$address', profileImageUrl='$profileImageUrl')"
        }


    }

    /**
     * Both start empty and are replaced in displayAccInfo. That runs only when stored user data
     * exists, and the text watchers and isEnableSave read them.
     */
    private var mSourceInforData: InforData = InforData()
    private var mChangeInforData: InforData = InforData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initProgressDialog()
        // Restores the camera path kept in onSaveInstanceState; without it, onActivityResult after
        // a recreation would have no path to parse.
        if (savedInstanceState != null) {
            mCameraFilePath = savedInstanceState.getString(CAMERA_FILE_PATH)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(CAMERA_FILE_PATH, mCameraFilePath)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_account_setting_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener returns true, so the root view consumes every touch it receives, and it
        // hides the keyboard when the user taps outside the inputs.
        view.setOnTouchListener { _, _ ->
            AppUtils.hideSoftKeyboard(activity)
            true
        }
        setMarginStatusBar(view, R.id.height_status_bar)
        val strTitle = getString(R.string.my_acc)
        setTitle(view, strTitle)
        requireView().findViewById<LinearLayout>(R.id.content)?.let {
            it.setOnClickListener {
                AppUtils.hideSoftKeyboard(context, view)
            }
        }
        // Username length is capped by an integer resource; email is capped at 50 and address at
        // 100 below, and phone at 15 in displayAccInfo.
        requireView().findViewById<SearchEditText>(R.id.edt_username)?.setMaxLength(
            resources.getInteger(
                R.integer.area_max_length
            )
        )
        // Clearing through the right-hand icon changes the text, so the watcher added in
        // initTextChangeListener also updates mChangeInforData and the save button.
        requireView().findViewById<SearchEditText>(R.id.edt_username)?.onRightDrawableClicked {
            it.text.clear()
        }

        requireView().findViewById<SearchEditText>(R.id.edt_phone_number)?.onRightDrawableClicked {
            it.text.clear()
        }

        requireView().findViewById<SearchEditText>(R.id.edt_email)?.onRightDrawableClicked {
            it.text.clear()
        }

        requireView().findViewById<SearchEditText>(R.id.edt_email)?.setMaxLength(50)
        requireView().findViewById<SearchEditText>(R.id.edt_address)?.setMaxLength(100)
        requireView().findViewById<SearchEditText>(R.id.edt_address)?.onRightDrawableClicked {
            it.text?.clear()
        }
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back)?.setOnClickListener(this)
        requireView().findViewById<SimpleDraweeView>(R.id.img_avatar)?.setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btn_save)?.let {
            it.setSafeOnClickListener { validateUpdateAccount() }
        }
        requireView().findViewById<TextView>(R.id.btn_cancel)?.setOnClickListener(this)
        // Order matters here. The fields are filled and the snapshot is taken before the watchers
        // are attached, so the setText calls in displayAccInfo do not write into mChangeInforData
        // or toggle the save button.
        getAccountInfo()
        initTextChangeListener()
    }

    /**
     * Each of the four watchers copies the full, untrimmed text into its field of mChangeInforData
     * and then recomputes whether save is enabled. Because the text is not trimmed, adding only a
     * trailing space counts as a change.
     */
    private fun initTextChangeListener() {
        requireView().findViewById<SearchEditText>(R.id.edt_username)?.addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable?) {
                // A null Editable is stored as "", so it compares equal to an empty source value.
                mChangeInforData.fullName = p0?.toString() ?: ""
                requireView().findViewById<AppCompatButton>(R.id.btn_save)?.isEnabled =
                    isEnableSave()
            }
        })

        requireView().findViewById<SearchEditText>(R.id.edt_phone_number)?.addTextChangedListener(
            object :
                TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun afterTextChanged(p0: Editable?) {
                    mChangeInforData.phoneNumber = p0?.toString() ?: ""
                    requireView().findViewById<AppCompatButton>(R.id.btn_save)?.isEnabled =
                        isEnableSave()
                }
            })

        requireView().findViewById<SearchEditText>(R.id.edt_email)?.addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable?) {
                mChangeInforData.email = p0?.toString() ?: ""
                requireView().findViewById<AppCompatButton>(R.id.btn_save)?.isEnabled =
                    isEnableSave()
            }
        })

        requireView().findViewById<SearchEditText>(R.id.edt_address)?.addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun afterTextChanged(p0: Editable?) {
                mChangeInforData.address = p0?.toString() ?: ""
                requireView().findViewById<AppCompatButton>(R.id.btn_save)?.isEnabled =
                    isEnableSave()
            }
        })
    }

    /**
     * Cancel and back both pop one fragment with nothing saved; the avatar starts the permission,
     * then pick-image flow.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btn_cancel -> backFragment(1)
            R.id.img_avatar -> askPermission()
            R.id.btn_back -> backFragment(1)
        }

    }

    /**
     * Checks run in a fixed order: phone format, phone-or-email present, email format, name,
     * address. The first failure shows an alert and returns before any network call.
     */
    private fun validateUpdateAccount() {
        val lastName = requireView().findViewById<SearchEditText>(R.id.edt_username)?.text?.toString()?.trim()
        val email = requireView().findViewById<SearchEditText>(R.id.edt_email)?.text?.toString()?.trim()

        // A missing view or empty text both give "", which makes the phone optional here.
        var phoneNumber = requireView().findViewById<SearchEditText>(R.id.edt_phone_number)?.text?.toString()?.trim()?:""
        // For example, "+84912345678" becomes "0912345678". String.replace swaps every occurrence
        // of "+84", not only a leading one.
        if (phoneNumber.isNotEmpty() && phoneNumber.contains("+84")) {
            phoneNumber = phoneNumber.replace("+84", "0")
        }
        if (!TextUtils.isEmpty(phoneNumber)){
            if(!VerifyUtils.isPhoneNumberValid(phoneNumber)){
                AppUtils.showAlertMsg(
                    context, getString(R.string.notification),
                    getString(R.string.phone_number_invalid)
                )
                return
            }
        }
        // The customer token is sent as the username, and whether it is empty decides the
        // activated flag below.
        val username = AppTokenManager.getInstance().getCustomerToken(context)
        // Passes as long as either the phone or the email is non-empty. A null email counts as
        // empty to TextUtils.isEmpty.
        if (TextUtils.isEmpty(phoneNumber) && TextUtils.isEmpty(email)) {
            AppUtils.showAlertMsg(
                context, getString(R.string.notification),
                getString(
                    R.string.field_cannot_blank,
                    getString(R.string.email)
                )
            )
            return
        }
        if (!TextUtils.isEmpty(email)) {
            if (!VerifyUtils.isEmailValid(email)) {
                AppUtils.showAlertMsg(
                    context, getString(R.string.notification),
                    getString(R.string.error_invalid_email_mesage)
                )
                return
            }
        }
        // The name and the address are both checked with the same isMatchingNameRegex, each with
        // its own message.
        if(!VerifyUtils.isMatchingNameRegex(lastName)) {
            AppUtils.showAlertMsg(
                context, getString(R.string.notification),
                getString(R.string.user_name_not_allow_contain_special_character)
            )
            return
        }
        // The address view is read without a safe call, unlike the other fields.
        var address = requireView().findViewById<SearchEditText>(R.id.edt_address).text.toString()
        address=address.trim()
        if(!VerifyUtils.isMatchingNameRegex(address)) {
            AppUtils.showAlertMsg(
                context, getString(R.string.notification),
                getString(R.string.string_not_allow_contain_special_character)
            )
            return
        }

        // The whole displayed name goes into lastName and firstName is blanked. This mirrors
        // displayAccInfo, which joins last and first names into one field.
        val userData = UserData().apply {
            this.setUsername(username)
            this.setFirstName("")
            this.setLastName(lastName)
            this.setPhone(phoneNumber)
            this.setEmail(email)
            this.setAddress(address)
            this.setActivated(!TextUtils.isEmpty(username))
        }
        // A picked image forces the upload path; updateAccount then runs from the upload's success
        // callback. If the resolved path is empty, neither the upload nor the update runs.
        if (mSelectImage != null && !TextUtils.isEmpty(mSelectImage!!.path)) {
            // Resolve the file path off the main thread, then upload the image before updating the account
            launch(Dispatchers.IO) {
                // FileUtils.getPath turns the picked Uri into a file path string; the call runs on
                // the IO dispatcher.
                var imagePath: String? = FileUtils.getPath(mSelectImage!!, requireContext())
                // Switches back to Main because uploadImageAccount shows the progress dialog.
                withContext(Dispatchers.Main) {
                    Log.d(TAG, "imagePath:" + imagePath)
                    if (!TextUtils.isEmpty(imagePath)) {
                        uploadImageAccount(imagePath!!, userData)
                    }
                }
            }
        } else {
            updateAccount(userData)
        }

    }

    /**
     * Returns true as soon as any of the five fields differs. For example, typing one letter into
     * an unchanged email enables save, and deleting it again disables save.
     */
    private fun isEnableSave(): Boolean {
        LogUtils.d(
            "AccountSettingEdit",
            "compare data infor: ${mSourceInforData.toString()}; ${mChangeInforData.toString()}"
        )
        if (mSourceInforData.fullName == mChangeInforData.fullName &&
            mSourceInforData.phoneNumber == mChangeInforData.phoneNumber &&
            mSourceInforData.email == mChangeInforData.email &&
            mSourceInforData.address == mChangeInforData.address &&
            mSourceInforData.profileImageUrl == mChangeInforData.profileImageUrl
        ) {
            return false
        }
        return true
    }

    /**
     * Reads the access token on each call, so a retry after token refresh uses the new token with
     * the same userData.
     */
    private fun updateAccount(userData: UserData) {
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        val call = ApiUtils.getUserServiceOauth2().updateAccount(accessToken, userData)
        // Any dialog still open (such as the one from uploadImageAccount) is dismissed before a
        // new one is created and shown, so dialogs do not stack.
        dismissProcessDialog()
        initProgressDialog()
        showProcessDialog()
        // The API name passed here is the one refreshTokenCompleted checks before retrying.
        ApiCallListener.callApiUat(
            activity, call, API_NAME_UPDATE_ACCOUNT_INFO,
            object : ApiResponseListener<UserData> {
                private val TAG = "AccountSettingEditFragm"

                override fun refreshTokenCompleted(strApiName: String?) {
                    // Retries the whole update with the same payload, but only for this request's
                    // API name.
                    if (API_NAME_UPDATE_ACCOUNT_INFO == strApiName) {
                        updateAccount(userData)
                    }
                }

                override fun success(strApiName: String, response: UserData?) {
                    dismissProcessDialog()
                    // A null response closes the progress dialog and shows nothing else.
                    if (response != null) {
                        //update user token
                        AppTokenManager.getInstance()
                            .setCustomerToken(context, userData.getUsername())
                        Log.d(TAG, "success: ")
                        UserPreferencesUtils.setUserData(context, response)
                        mUserData = response
                        showDialogUpdateSuccess()
                    }
                }

                override fun error(strApiName: String, error: String) {
                    // The isAdded guard skips the error dialog if the fragment has already left
                    // its activity.
                    if (isAdded) {
                        handleError(error)
                    }
                }

                override fun failure(strApiName: String, message: String) {
                    if (isAdded) {
                        handleError(message)
                    }
                }

            }
        )

    }

    /**
     * The dialog cannot be dismissed any other way; confirming posts a Message with what set to
     * ACCOUNT_UPDATE on the default EventBus for any subscribers, then pops this fragment.
     */
    private fun showDialogUpdateSuccess() {
        val dialog = AcceptDialog.newInstance(
            getString(R.string.notification),
            getString(R.string.update_profile_success),
            getString(R.string.close)
        )
        dialog.setConfirmListener {
            val message = Message().apply {
                what = ParamsConstant.ACCOUNT_UPDATE
            }
            EventBus.getDefault().post(message)
            backFragment(1)
        }
        dialog.show(requireFragmentManager(), "UpdateProfileSuccess")
        dialog.isCancelable = false
    }

    /**
     * Always closes the progress dialog. An empty message, or a fragment that is no longer added,
     * gives no error dialog.
     */
    private fun handleError(msg: String?) {
        dismissProcessDialog()
        if (!TextUtils.isEmpty(msg) && isAdded) {
            val dialog = AcceptDialog.newInstance(
                getString(R.string.notification),
                msg, getString(R.string.close)
            )
            dialog.show(requireFragmentManager(), "UpdateAccountError")
            dialog.isCancelable = false
            LogUtils.e(msg)
        }
    }

    /**
     * Menu index 0 opens the camera and index 1 opens the gallery; any other index does nothing.
     */
    private fun showDialogPickImage() {
        val devMenu = resources.getStringArray(R.array.image_account_menu)
        val contextMenuDialog = ContextMenuDialog.newInstance(devMenu)
        contextMenuDialog.setOnMenuClickListener {
            when (it) {
                0 -> {
                    try {
                        // createImageFile runs before the capture starts, so mCameraFilePath is
                        // already set when the camera result returns. If it throws IOException,
                        // the error is logged and no capture starts.
                        ImageUtils.startCapture(
                            this@AccountSettingEditFragment,
                            createImageFile(), CAMERA_REQUEST
                        )
                    } catch (exI: IOException) {
                        exI.printStackTrace()
                    }
                }
                1 -> {
                    ImageUtils.openGallery(this@AccountSettingEditFragment, GALLERY_REQUEST)
                }
            }
        }
        contextMenuDialog.show(requireFragmentManager(), "ImageChooseMenu")
    }


    /**
     * Fills the fields from userData, locks the phone or email field when it equals the username,
     * and then takes the source snapshot.
     */
    private fun displayAccInfo(userData: UserData) {
        // For example, last "A" and first "B" show as "A B", and last "A" with a null first name
        // shows as "A" after trim. If both are empty, the field is left untouched.
        val hasNameInfo = !TextUtils.isEmpty(userData.getLastName())
                || !TextUtils.isEmpty(userData.getFirstName());
        if (hasNameInfo) {
            requireView().findViewById<SearchEditText>(R.id.edt_username)?.setText(
                "${userData.getLastName()
                    ?: ""} ${userData.getFirstName() ?: ""}".trim()
            )
        }
        // Phone input is limited to 15 characters of the number input type.
        requireView().findViewById<SearchEditText>(R.id.edt_phone_number).setMaxLength(15)
        requireView().findViewById<SearchEditText>(R.id.edt_phone_number).inputType =
            InputType.TYPE_CLASS_NUMBER
        // When the stored phone equals the username, the field is greyed, its compound drawables
        // (the clear icon among them) are removed, and it is disabled. The same is done for email
        // below.
        if (!TextUtils.isEmpty(userData.getPhone()) && userData.getPhone() == userData.getUsername()) {
            requireView().findViewById<SearchEditText>(R.id.edt_phone_number)
                .background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_edt_room_gray)
            requireView().findViewById<SearchEditText>(R.id.edt_phone_number)
                .setCompoundDrawables(null, null, null, null)
            requireView().findViewById<SearchEditText>(R.id.edt_phone_number).isEnabled = false
        }
        requireView().findViewById<SearchEditText>(R.id.edt_phone_number)?.setText(userData.getPhone())
        if (!TextUtils.isEmpty(userData.getEmail()) && userData.getEmail() == userData.getUsername()) {
            requireView().findViewById<SearchEditText>(R.id.edt_email)
                .background = ContextCompat.getDrawable(requireContext(), R.drawable.bg_edt_room_gray)
            requireView().findViewById<SearchEditText>(R.id.edt_email)
                .setCompoundDrawables(null, null, null, null)
            requireView().findViewById<SearchEditText>(R.id.edt_email).isEnabled = false
        }
        requireView().findViewById<SearchEditText>(R.id.edt_email)
            ?.setText(userData.getEmail())
        requireView().findViewById<SearchEditText>(R.id.edt_address)
            ?.setText(userData.getAddress())
        // An empty URL leaves the avatar view's current image in place.
        if (!TextUtils.isEmpty(userData.getProfileImageUrl())) {
            requireView().findViewById<SimpleDraweeView>(R.id.img_avatar)
                ?.setImageURI(userData.getProfileImageUrl())
        }
        // The snapshot is read back from the views rather than from userData, so it matches
        // exactly what is shown, for example the joined and trimmed name.
        mSourceInforData = InforData().apply {
            fullName = requireView().findViewById<SearchEditText>(R.id.edt_username)?.text?.toString().orEmpty()
            phoneNumber = requireView().findViewById<SearchEditText>(R.id.edt_phone_number)?.text?.toString().orEmpty()
            email = requireView().findViewById<SearchEditText>(R.id.edt_email)?.text?.toString().orEmpty()
            address = requireView().findViewById<SearchEditText>(R.id.edt_address)?.text?.toString().orEmpty()
            profileImageUrl = userData?.getProfileImageUrl() ?: ""
        }
        // Both snapshots start equal, so isEnableSave is false until the user edits something.
        mChangeInforData = mSourceInforData.clone()
    }


    /**
     * With no stored user data, the fields stay empty and both snapshots remain empty InforData
     * objects.
     */
    private fun getAccountInfo() {
        mUserData = UserPreferencesUtils.getUserData(context)
        if (mUserData != null) {
            displayAccInfo(mUserData!!)
        }
    }

    /**
     * Set only by onActivityResult; it decides whether validateUpdateAccount uploads an image
     * first.
     */
    private var mSelectImage: Uri? = null


    /**
     * Uploads the file, copies the returned file URL into userData, and then chains into
     * updateAccount. A token refresh reported under "UploadImage" restarts the upload with the
     * same arguments.
     */
    fun uploadImageAccount(filePath: String, userData: UserData) {
        initProgressDialog()
        showProcessDialog()
        CallApiHelper.uploadImage(activity, filePath,
            object : ApiResponseListener<ImageUploadResponse> {
                override fun refreshTokenCompleted(strApiName: String?) {
                    if ("UploadImage" == strApiName) {
                        uploadImageAccount(filePath, userData)
                    }
                }

                override fun success(strApiName: String, response: ImageUploadResponse) {
                    LogUtils.d("ImageURL: ${response.getData()?.getFileUrl()}")
                    // If getData() is null, the profile image URL is set to null and the update
                    // still proceeds.
                    userData.setProfileImageUrl(response.getData()?.getFileUrl())
                    updateAccount(userData)
                }

                override fun error(strApiName: String, error: String) {
                    // handleError closes the progress dialog and, while the fragment is added,
                    // shows the message.
                    handleError(error)
                }

                override fun failure(strApiName: String, message: String) {
                    handleError(message)
                }

            })
    }


    /**
     * Both the camera and storage permissions are requested together; the outcome comes back
     * through setPermissionResult(this) to onGrantedAll or onError.
     */
    private fun askPermission() {
        val permissionUtil = PermissionUtil(this)
        permissionUtil.setPermissionResult(this)
        permissionUtil.requestPermission(
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        )
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Names follow "JPEG_yyyyMMdd_HHmmss" in the device's local time.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_$timeStamp"
        var file: File? = null
        val storageDir =
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
        try {
            file = File.createTempFile(imageFileName, ".jpg", storageDir)
        } catch (exI: Exception) {
            exI.printStackTrace()
            if (file == null) {
                file = File(storageDir.toString() + "/" + imageFileName + ".jpg")
            }
        }
        mCameraFilePath = "file://" + file!!.absolutePath
        return file!!
    }


    /**
     * Only after the permission result reports success does the camera/gallery menu appear.
     */
    override fun onGrantedAll() {
        showDialogPickImage()
    }

    /**
     * Any denial shows a long toast, and no menu opens.
     */
    override fun onError() {
        Toast.makeText(
            context,
            resources.getString(R.string.denied_permission),
            Toast.LENGTH_LONG
        ).show()
    }

    override fun getDarkMode(): Boolean {
        return false
    }

    /**
     * The two request codes let onActivityResult tell a camera result from a gallery one.
     * CAMERA_FILE_PATH is the Bundle key for the camera path, and the API name ties updateAccount
     * to its refresh callback.
     */
    companion object {
        internal val TAG = AccountSettingEditFragment::class.java.simpleName
        private const val CAMERA_REQUEST = 100
        private const val GALLERY_REQUEST = 101
        private const val CAMERA_FILE_PATH = "camera_file_path"
        const val API_NAME_UPDATE_ACCOUNT_INFO = "UpdateAccountInfo"
    }

    /**
     * Only RESULT_OK is handled, so a cancelled pick keeps any earlier selection. An OK result
     * with some other request code clears it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            mSelectImage = null
            when (requestCode) {
                CAMERA_REQUEST -> {
                    // The camera result comes from the path saved before the capture, not from the
                    // Intent.
                    mSelectImage = Uri.parse(mCameraFilePath)
                }
                GALLERY_REQUEST -> {
                    mSelectImage = data!!.data
                }
            }
            if (mSelectImage != null) {
                requireView().findViewById<SimpleDraweeView>(R.id.img_avatar)?.visibility =
                    View.VISIBLE
                requireView().findViewById<SimpleDraweeView>(R.id.img_avatar)
                    ?.setImageURI(mSelectImage, context)

                // Stores the Uri string as the image value. It differs from the loaded URL, so
                // picking any image enables save even if no text changed.
                mChangeInforData.profileImageUrl = mSelectImage.toString()
                requireView().findViewById<AppCompatButton>(R.id.btn_save)?.isEnabled =
                    isEnableSave()
            }
        }
    }
}
