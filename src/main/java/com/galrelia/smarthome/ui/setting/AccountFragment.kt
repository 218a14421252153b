/*
 * Shows the signed-in user's stored profile for editing and sends the edited profile to the
 * account service. It can also attach a new avatar taken with the camera or picked from the
 * gallery. Pressing Done runs validateUpdateAccount, then optionally resolves the image path and
 * calls uploadImageAccount, then updateAccount, then getListHome; Skip jumps straight to
 * getListHome. The home list goes to handleResponse, or to createHomeEmptyDefault when it is
 * empty, and either path ends in getListRole, onChangeHomeSuccess and the dashboard. Every API
 * listener here repeats its own call when refreshTokenCompleted reports a matching API name, and
 * mSelectImage and mCameraFilePath carry the avatar choice between the picker, onActivityResult
 * and the update.
 */
package com.galrelia.smarthome.ui.setting

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.facebook.drawee.view.SimpleDraweeView
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.BaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.database.OnExecuteCompleteListener
import com.galrelia.smarthome.service.model.area.AreaEntity
import com.galrelia.smarthome.service.model.area.AreaEntityResponse
import com.galrelia.smarthome.service.model.area.AreaResponse
import com.galrelia.smarthome.service.model.area.ImageUploadResponse
import com.galrelia.smarthome.service.model.user.UserData
import com.galrelia.smarthome.service.vm.AreaViewModel
import com.galrelia.smarthome.ui.dashboard.DashboardActivity
import com.galrelia.smarthome.ui.dialog.ContextMenuDialog
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.CallApiHelper
import com.galrelia.smarthome.utils.FileUtils
import com.galrelia.smarthome.utils.ImageUtils
import com.galrelia.smarthome.utils.LogUtils
import com.galrelia.smarthome.utils.PermissionUtil
import com.galrelia.smarthome.utils.UserPreferencesUtils
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Registers itself as the PermissionUtil result receiver, so onGrantedAll and onError arrive here,
 * and as the single click listener whose onClick dispatches on view id.
 */
class AccountFragment : BaseFragment(), PermissionUtil.PermissionResult, View.OnClickListener {

    companion object {
        /**
         * Both values are stored under USER_ID and PHONE_EMAIL and read back in onViewCreated,
         * where a missing key yields an empty string.
         */
        fun newInstance(userId: String, phoneOrEmail: String): Fragment {
            val mFragment = AccountFragment()
            val bundle = Bundle();
            bundle.putSerializable(USER_ID, userId)
            bundle.putSerializable(PHONE_EMAIL, phoneOrEmail)
            mFragment.arguments = bundle
            return mFragment
        }

        /**
         * These names are passed to ApiCallListener and compared in refreshTokenCompleted, so each
         * listener retries only the call it owns.
         */
        private const val API_NAME_UPDATE_ACCOUNT = "UpdateAccount"
        private const val API_NAME_GET_LIST_HOME = "GetListHome"
        private const val API_NAME_CREATE_AREA_HOME = "CreateAreaHome"
        private const val USER_ID = "user_id"
        private const val PHONE_EMAIL = "phone_email"
        /**
         * Request codes are matched in onActivityResult to decide whether the result URI comes
         * from the saved camera path or from the returned intent.
         */
        private const val CAMERA_REQUEST = 100
        private const val GALLERY_REQUEST = 101
        /**
         * Bundle key used by onSaveInstanceState and onCreate to keep the camera output path
         * across fragment recreation.
         */
        private const val CAMERA_FILE_PATH = "camera_file_path"
    }

    private var mPhoneOrEmail: String? = null
    private var mUserId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The progress dialog must exist before showProcessDialog and dismissProcessDialog are
        // used by the API calls below.
        initProgressDialog()
        // The fragment can be recreated while the camera app is in front; restoring the path lets
        // a CAMERA_REQUEST result still find the captured file.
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
    ): View? {
        return inflater.inflate(R.layout.fragment_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view,R.id.height_status_bar)
        val strServiceName = getString(R.string.my_acc)
        setTitle(view, strServiceName)
        requireView().findViewById<AppCompatImageButton>(R.id.btn_back).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.img_bg).setOnClickListener(this)
        requireView().findViewById<SimpleDraweeView>(R.id.img_avatar).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.img_camera).setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btn_skip).setOnClickListener(this)
        requireView().findViewById<AppCompatButton>(R.id.btn_done).setOnClickListener(this)
        if (arguments != null) {
            // The arguments set by newInstance are read back here; without them both fields stay
            // null.
            mUserId = requireArguments().getString(USER_ID, "")
            mPhoneOrEmail = requireArguments().getString(PHONE_EMAIL, "")
        }
        // Fills the form from locally stored user data, or leaves the screen when none is stored.
        getAccountInformation()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back -> backFragment(1)
            R.id.btn_done -> validateUpdateAccount()
            // Skip bypasses the profile update and goes directly to loading the user's homes and
            // opening the dashboard.
            R.id.btn_skip -> getListHome()
            // Every image view asks for permissions first; the picker dialog opens only from
            // onGrantedAll.
            R.id.img_avatar, R.id.img_camera, R.id.img_bg -> askPermission()
        }
    }

    /**
     * Builds a default home area from string resources with an empty description and posts it with
     * createArea. On success the area is inserted locally first, and only once that insert
     * completes are the home token, name, gateway value and area JSON stored and roles loaded.
     */
    internal fun createHomeEmptyDefault() {
        val paramHome = AreaEntity()
        paramHome.setAreaTypeToken(getString(R.string.area_home));
        paramHome.setName(getString(R.string.home))
        paramHome.setDescription("")
        showProcessDialog()
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        AppTokenManager.getInstance().getCustomerToken(context)
        val createHomeRequestCall = ApiUtils.getAreaService().createArea(accessToken, paramHome)

        // The view model is scoped to this fragment and is captured by the success callback below.
        val areaViewModel = ViewModelProvider(this)[AreaViewModel::class.java]
        ApiCallListener.callApi(
            activity,
            createHomeRequestCall,
            API_NAME_CREATE_AREA_HOME,
            object : ApiResponseListener<AreaResponse> {
                override fun refreshTokenCompleted(strApiName: String?) {
                    if (API_NAME_CREATE_AREA_HOME == strApiName) {
                        // A token refresh reruns the whole method, which shows the dialog again
                        // and builds a fresh call with the new access token.
                        createHomeEmptyDefault()
                    }
                }

                override fun success(strApiName: String, response: AreaResponse) {
                    val mAreaEntity = response.data
                    // Preferences are written inside the completion callback, so they are updated
                    // only after the local row exists.
                    areaViewModel.insertAreaEntity(
                        mAreaEntity,
                        object: OnExecuteCompleteListener{
                            override fun onExecuteCompleted() {
                                dismissProcessDialog()
                                AppTokenManager.getInstance()
                                    .setHomeToken(context, mAreaEntity.getToken());
                                AppTokenManager.getInstance().setHomeName(
                                    context,
                                    mAreaEntity.getName()
                                )
                                AppTokenManager.getInstance().setGatewayPw(
                                    context,
                                    mAreaEntity.getGatewayId()
                                )
                                AppTokenManager.getInstance()
                                    .setArea(context, mGson.toJson(mAreaEntity));
                                // Loads the roles for the newly stored home; onChangeHomeSuccess
                                // then moves to the dashboard.
                                getListRole({ onChangeHomeSuccess() }, true)
                            }
                        }
                    )
                }

                override fun error(strApiName: String, error: String) {
                    dismissProcessDialog()
                    showError(error)
                }

                override fun failure(strApiName: String, message: String) {
                    dismissProcessDialog()
                    showError(message)
                }
            })
    }

    /**
     * Fetches the user's homes and passes a successful list to handleResponse. This method does
     * not show the progress dialog itself: after updateAccount the dialog is still open, while
     * after Skip none is showing. Error and failure both dismiss it and show the message.
     */
    private fun getListHome() {
        // Returns early when the fragment is already destroyed, for example when a token-refresh
        // retry lands after the screen closed.
        if (isDestroyed)
            return
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        val customerToken: String? = AppTokenManager.getInstance().getCustomerToken(context)
        val isEmptyCustomerToken = TextUtils.isEmpty(customerToken)
        val homeApi = ApiUtils.getAreaService().getListHome(accessToken)

        LogUtils.d("URL homeApi: " + homeApi.request().url())
        ApiCallListener.callApi(activity, homeApi, API_NAME_GET_LIST_HOME, object :
            ApiResponseListener<AreaEntityResponse> {
            override fun refreshTokenCompleted(strApiName: String?) {
                // Repeats the request after a token refresh so that it picks up the new access
                // token.
                if (API_NAME_GET_LIST_HOME == strApiName) getListHome()
            }

            // A null or unsuccessful response, or one with null data, dismisses the progress
            // dialog and shows a service error instead of navigating.
            override fun success(strApiName: String, response: AreaEntityResponse?) {
                if (response != null && response.isSuccess() && response.data != null) {
                    handleResponse(response.data)
                } else {
                    dismissProcessDialog()
                    showError(getString(R.string.service_error))
                }
            }

            override fun error(strApiName: String, error: String) {
                dismissProcessDialog()
                showError(error)
            }

            override fun failure(strApiName: String, message: String) {
                dismissProcessDialog()
                showError(message)
            }
        })
    }

    /**
     * An empty list creates a default home instead. Otherwise every returned home is synced into
     * local storage and the first one becomes the current home. For example, with homes [A, B],
     * both are synced and A's token, name and JSON are stored.
     */
    private fun handleResponse(areaHomeEntities: MutableList<AreaEntity>) {
        // Guards against a response that arrives after the fragment was destroyed.
        if (isDestroyed)
            return
        if (areaHomeEntities.isEmpty()) {
            createHomeEmptyDefault()
            return
        }

        val areaViewModel = ViewModelProvider(this)[AreaViewModel::class.java]
        areaViewModel.syncAreaHomes(areaHomeEntities)
        // The current home is always index 0 of the server's order; the isEmpty check above
        // guarantees that this index exists.
        val mAreaEntity = areaHomeEntities[0]
        AppTokenManager.getInstance().setHomeToken(context, mAreaEntity.getToken());
        AppTokenManager.getInstance().setHomeName(context, mAreaEntity.getName())
        AppTokenManager.getInstance().setArea(context, mGson.toJson(mAreaEntity));
        getListRole({ onChangeHomeSuccess() }, true)
    }

    internal fun onChangeHomeSuccess() {
        jumpToDashBoard()
    }

    /**
     * Waits 100 ms on the current thread's looper, then starts DashboardActivity and finishes the
     * host activity, so Back does not return to this screen.
     */
    private fun jumpToDashBoard() {
        Handler().postDelayed({
            val intent = Intent(
                activity,
                DashboardActivity::class.java
            )
            startActivity(intent)
            activity?.finish()
        }, 100)
    }

    /**
     * First and last name are required after trimming, and each blank field shows its own alert
     * and stops. Email, phone and address may be empty. The username is the stored customer token,
     * and the account is flagged activated only when that token is non-empty.
     */
    private fun validateUpdateAccount() {
        val etFirstName = requireView().findViewById<EditText>(R.id.first_name)
        val firstName = etFirstName.text.toString().trim()
        if (TextUtils.isEmpty(firstName)) {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.field_cannot_blank, getString(R.string.first_name))
            )
            return
        }
        val etLearName = requireView().findViewById<EditText>(R.id.last_name)
        val lastName = etLearName.text.toString().trim()
        if (TextUtils.isEmpty(lastName)) {
            AppUtils.showAlertMsg(
                context,
                getString(R.string.notification),
                getString(R.string.field_cannot_blank, getString(R.string.last_name))
            )
            return
        }
        val etEmailName = requireView().findViewById<EditText>(R.id.email_name)
        val emailName = etEmailName.text.toString().trim()
        val userName = AppTokenManager.getInstance().getCustomerToken(context)

        val phoneNumberName = requireView().findViewById<EditText>(R.id.phone_number)

        val phoneNumber = phoneNumberName.text.toString().trim()
        val addressName = requireView().findViewById<EditText>(R.id.address_name)
        val address = addressName.text.toString().trim()
        val userData = UserData()
        userData.setId(mUserId)
        userData.setUsername(userName)
        userData.setFirstName(firstName);
        userData.setLastName(lastName);
        userData.setPhone(phoneNumber);
        userData.setEmail(emailName);
        userData.setAddress(address);
        userData.setActivated(!TextUtils.isEmpty(userName))
        // With a picked image, the URI is resolved to a file path on the IO dispatcher and the
        // upload runs back on Main; updateAccount then runs from the upload's success. When
        // FileUtils.getPath returns null, neither the upload nor the update runs.
        if (mSelectImage != null && !TextUtils.isEmpty(mSelectImage!!.path)) {
            launch(Dispatchers.IO) {
                val filePath = FileUtils.getPath(
                    mSelectImage!!,
                    requireContext()
                )
                if (filePath != null) {
                    withContext(Dispatchers.Main) {
                        uploadImageAccount(filePath, userData)
                    }
                }
            }
        } else {
            // Without a picked image the profile is sent directly.
            updateAccount(userData)
        }
    }

    /**
     * Shows the dialog and sends the profile through callApiUat. On a non-null response it stores
     * the returned username as the customer token and the whole user data in preferences, then
     * loads homes while the dialog stays up. Error and failure dismiss the dialog and show an
     * alert instead of a toast-style error.
     */
    private fun updateAccount(userData: UserData) {
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        val updateCall = ApiUtils.getUserServiceOauth2().updateAccount(accessToken, userData)
        showProcessDialog()
        ApiCallListener.callApiUat(activity, updateCall, API_NAME_UPDATE_ACCOUNT, object :
            ApiResponseListener<UserData> {
            private val TAG = "AccountFragment"
            override fun refreshTokenCompleted(strApiName: String?) {
                // The retry reuses the same UserData, including any profile image URL set by
                // uploadImageAccount.
                if (API_NAME_UPDATE_ACCOUNT == strApiName) updateAccount(userData)
            }

            override fun success(strApiName: String, response: UserData?) {
                if (response != null) {
                    AppTokenManager.getInstance()
                        .setCustomerToken(context, response.getUsername())
                    Log.d(TAG, "success: ");
                    UserPreferencesUtils.setUserData(context, response)
                    getListHome()
                } else showError(getString(R.string.service_error))
            }

            override fun error(strApiName: String, error: String) {
                dismissProcessDialog()
                AppUtils.showAlertMsg(
                    context,
                    getString(R.string.notification), error
                )
            }

            override fun failure(strApiName: String, message: String) {
                dismissProcessDialog()
                AppUtils.showAlertMsg(context, getString(R.string.notification), message)
            }
        })
    }

    /**
     * Menu positions map to actions by index: 0 captures with the camera and 1 opens the gallery,
     * so the order of the image_account_menu string array must match.
     */
    private fun showDialogPickImage() {
        val options = resources.getStringArray(R.array.image_account_menu)
        val chooseMenu = ContextMenuDialog.newInstance(options)
        chooseMenu.setOnMenuClickListener(object : ContextMenuDialog.OnMenuClickListener {
            override fun onClick(pos: Int) {
                when (pos) {
                    0 -> {
                        // Open the camera and get the photo
                        try {
                            // createImageFile also records mCameraFilePath as a side effect, and
                            // onActivityResult relies on that path; if it throws IOException, the
                            // error is only printed and no capture starts.
                            ImageUtils.startCapture(
                                this@AccountFragment, createImageFile(),
                                CAMERA_REQUEST
                            )
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                    1 -> {
                        // Pick from gallery
                        ImageUtils.openGallery(
                            this@AccountFragment,
                            GALLERY_REQUEST
                        )
                    }
                    else -> {}
                }
            }
        })
        chooseMenu.show(requireFragmentManager(), "ImageChooseMenu")
    }

    /**
     * Copies the stored profile into both the editable fields and the read-only text views for
     * phone and email.
     */
    private fun displayAccInfo(userData: UserData) {
        val etFirstName = requireView().findViewById<EditText>(R.id.first_name)
        etFirstName.setText(userData.getFirstName())
        val etLastName = requireView().findViewById<EditText>(R.id.last_name)
        etLastName.setText(userData.getLastName())
        val etPhoneNumber = requireView().findViewById<EditText>(R.id.phone_number)
        etPhoneNumber.setText(userData.getPhone())
        val tvPhoneNumberText = requireView().findViewById<TextView>(R.id.phone_number_text)
        tvPhoneNumberText.setText(userData.getPhone())
        val tvEmailName = requireView().findViewById<EditText>(R.id.email_name)
        tvEmailName.setText(userData.getEmail())
        val etEmailNameText = requireView().findViewById<TextView>(R.id.email_name_text)
        etEmailNameText.setText(userData.getEmail())
        val etEmailName = requireView().findViewById<EditText>(R.id.email_name)
        etEmailName.setText(userData.getEmail())
        val etAddressName = requireView().findViewById<EditText>(R.id.address_name)
        etAddressName.setText(userData.getAddress());

        // When the stored username equals the email, the email block is disabled and grayed and
        // the phone field stays editable. Otherwise the phone block is disabled and grayed and the
        // email EditText is shown instead of its text view.
        if (userData.getUsername() == userData.getEmail()) {
            requireView().findViewById<LinearLayout>(R.id.layout_email).setEnabled(false)
            requireView().findViewById<TextView>(R.id.email_name_text).setBackgroundColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.layout_gray
                )
            )
            requireView().findViewById<TextView>(R.id.email_name_text)
                .setTextColor(Color.WHITE)
            requireView().findViewById<EditText>(R.id.email_name).setBackgroundColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.layout_gray
                )
            )
            requireView().findViewById<EditText>(R.id.email_name)
                .setTextColor(Color.WHITE)
            requireView().findViewById<TextView>(R.id.viewEmail)
                .setTextColor(Color.WHITE)
            requireView().findViewById<TextView>(R.id.phone_number_text).visibility = View.GONE
            requireView().findViewById<EditText>(R.id.phone_number).visibility = View.VISIBLE

        } else {
            requireView().findViewById<LinearLayout>(R.id.layout_phone).setEnabled(false)
            requireView().findViewById<TextView>(R.id.phone_number_text).setBackgroundColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.layout_gray
                )
            )
            requireView().findViewById<TextView>(R.id.phone_number_text)
                .setTextColor(Color.WHITE)
            requireView().findViewById<EditText>(R.id.phone_number).setBackgroundColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.layout_gray
                )
            )
            requireView().findViewById<EditText>(R.id.phone_number)
                .setTextColor(Color.WHITE)
            requireView().findViewById<TextView>(R.id.viewPhone)
                .setTextColor(Color.WHITE)
            requireView().findViewById<TextView>(R.id.email_name_text).visibility = View.GONE
            requireView().findViewById<EditText>(R.id.email_name).visibility = View.VISIBLE
        }
    }

    /**
     * Without stored user data there is nothing to edit, so the screen navigates back one step.
     */
    private fun getAccountInformation() {
        val userData = UserPreferencesUtils.getUserData(context)
        if (userData == null) backFragment(1)
        else displayAccInfo(userData)
    }

    /**
     * Uploads the file at filePath through CallApiHelper. On success the returned file URL, which
     * is null when the response has no data, is set on the profile before updateAccount runs. The
     * retry check compares against the literal name "UploadImage" instead of a constant.
     */
    internal fun uploadImageAccount(filePath: String?, userData: UserData) {
        showProcessDialog()
        CallApiHelper.uploadImage(
            activity,
            filePath,
            object : ApiResponseListener<ImageUploadResponse> {
                override fun refreshTokenCompleted(strApiName: String?) {
                    if ("UploadImage" == strApiName) uploadImageAccount(
                        filePath,
                        userData
                    )
                }

                override fun success(strApiName: String, response: ImageUploadResponse) {
                    val data = response.data
                    LogUtils.d("ImageURL: " + data?.getFileUrl())
                    userData.setProfileImageUrl(data?.getFileUrl())
                    updateAccount(userData)
                }

                override fun error(strApiName: String, error: String) {
                    dismissProcessDialog()
                    showError(error)
                }

                override fun failure(strApiName: String, message: String) {
                    dismissProcessDialog()
                    showError(message)
                }
            })
    }

    private var mCameraFilePath: String? = null
    /**
     * Requests camera and external-storage write permissions together; the outcome arrives through
     * onGrantedAll or onError.
     */
    private fun askPermission() {
        val permissionUtil = PermissionUtil(this@AccountFragment)
        permissionUtil.setPermissionResult(this)
        val permissions = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        permissionUtil.requestPermission(permissions)
    }

    /**
     * Creates the capture target in DCIM/Camera named from the JPEG_ prefix plus a yyyyMMdd_HHmmss
     * timestamp. createTempFile inserts extra characters before the .jpg suffix to keep the name
     * unique.
     */
    @SuppressLint("SimpleDateFormat")
    @Throws(IOException::class)
    private fun createImageFile(): File? {
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_$timeStamp"
        val d = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        val f = File(d, "Camera")
        val image: File = try {
            File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",  /* suffix */f /* directory */
            )
        } catch (ex: Exception) {
            ex.printStackTrace()
            // If the temp file cannot be created, it falls back to a plain File object with the
            // same prefix and .jpg; this file is not created on disk here.
            File(f.toString() + "/" + imageFileName + ".jpg")
        }
        mCameraFilePath = "file://" + image.absolutePath
        return image
    }

    /**
     * URI of the newly chosen avatar; while it is null, validateUpdateAccount skips the upload and
     * sends the profile directly.
     */
    var mSelectImage: Uri? = null

    override fun onGrantedAll() {
        showDialogPickImage()
    }

    override fun onError() {
        val errorMsg = resources.getString(R.string.denied_permission)
        Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show()
    }

    /**
     * Only RESULT_OK is handled, so a cancelled pick keeps the previous selection. On success the
     * old selection is cleared first, the new URI is taken from the camera path or the intent
     * data, and it is shown in the avatar view; an unknown request code leaves it null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            mSelectImage = null
            when (requestCode) {
                CAMERA_REQUEST -> mSelectImage = Uri.parse(mCameraFilePath)
                GALLERY_REQUEST -> mSelectImage = data!!.data
            }
            if (mSelectImage != null) {
                requireView().findViewById<SimpleDraweeView>(R.id.img_avatar)?.visibility =
                    View.VISIBLE
                requireView().findViewById<SimpleDraweeView>(R.id.img_avatar)
                    ?.setImageURI(mSelectImage, context)
            }
        }
    }

    override fun getDarkMode(): Boolean {
        return false
    }
}
