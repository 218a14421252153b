/*
 * Caches the error message list for the app, fed by an ErrorMessageViewModel whose LiveData is
 * observed on a FragmentActivity. initErrorMessages attaches the observer, setErrorMessageList
 * pushes a list to both the ViewModel and the cache, and onClear drops the ViewModel.
 */
package com.galrelia.smarthome.service.device

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.galrelia.smarthome.service.model.error.ErrorMessage
import com.galrelia.smarthome.service.vm.ErrorMessageViewModel
import java.lang.ref.WeakReference

object ErrorMessageService {

    /**
     * Volatile so a list written by the observer or the setter is seen by reads on other threads.
     */
    @Volatile
    private var mErrorMessageList: List<ErrorMessage>? = null
    /**
     * Weak, so this object does not keep the activity alive.
     */
    private var weakReference: WeakReference<FragmentActivity>? = null
    private var mErrorMessageViewModel: ErrorMessageViewModel? = null

    fun initErrorMessages(activity: FragmentActivity){
        weakReference = WeakReference(activity)
        weakReference?.get()?.let {

            // The ViewModel is taken from the activity of this call, so it lives and is cleared
            // with that activity, not with an earlier one.
            mErrorMessageViewModel = ViewModelProvider(it).get(ErrorMessageViewModel::class.java)

           mErrorMessageViewModel!!.getListErrorMessage().observe(it,
                    Observer { listErrorMessage ->
                        if (listErrorMessage != null && listErrorMessage.isNotEmpty()) {
                            // Null or empty emissions are ignored, so the last cached list stays
                            // in place.
                            mErrorMessageList = listErrorMessage
                        }
                    })
        }
    }

    fun getErrorMessageList(): List<ErrorMessage> {
        // Before any list arrives, a new empty list is returned instead of null.
        if (mErrorMessageList == null) return ArrayList()
        return mErrorMessageList!!
    }

    fun setErrorMessageList(errorMessageList: List<ErrorMessage>){
        // Before initErrorMessages or after onClear, the ViewModel is null, so only the cache is
        // updated.
        mErrorMessageViewModel?.syncErrorMessage(errorMessageList)
        mErrorMessageList = errorMessageList
    }

    fun onClear(){
        mErrorMessageViewModel?.onCleared()
        mErrorMessageViewModel = null
    }
}
