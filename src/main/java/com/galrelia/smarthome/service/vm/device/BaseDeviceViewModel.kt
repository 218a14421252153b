/*
 * Gives device screens one view model that reads and writes the local device table, fetches server
 * data through a remote repo that exists only after initRepo, and exposes results and a debounced
 * search text as LiveData. Remote callbacks post into protected *Temp fields that screens observe
 * through read-only views. The search subscription is released by destroy, which onCleared also
 * calls.
 */
package com.galrelia.smarthome.service.vm.device

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.galrelia.smarthome.SmartApplication
import com.galrelia.smarthome.service.api.ResultOf
import com.galrelia.smarthome.service.database.OnExecuteCompleteListener
import com.galrelia.smarthome.service.database.area.DeviceRepository
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.device.info.DeviceProductInfo
import com.galrelia.smarthome.service.model.ota.OtaDeviceFirmwareVersion
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * Devices of the local database (DeviceRepository, built from the application, so no screen is
 * held) and of the server (DeviceRemoteRepo, which needs the activity that initRepo hands in).
 * Server results are posted to LiveData, so they may arrive from any thread.
 */
abstract class BaseDeviceViewModel : ViewModel() {

    /**
     * Kotlin's default lazy is synchronized, so concurrent first uses still build a single
     * repository, and none is built if only server calls are made.
     */
    private val mDeviceRepository: DeviceRepository by lazy { DeviceRepository(SmartApplication.self()) }

    /**
     * Stays null until initRepo receives an activity; every remote call goes through ?., so calls
     * made before that do nothing and post no result.
     */
    protected var mDeviceRemoteRepo: DeviceRemoteRepo? = null

    /**
     * postValue delivers on the main thread later; if startLoading and finishLoading both post
     * before that runs, observers see only the last value, false.
     */
    val isLoading: MutableLiveData<Boolean> by lazy { MutableLiveData() }

    /**
     * Subclasses post through the protected mutable field while screens observe the read-only
     * view; deviceFull and deviceVersion follow the same split.
     */
    protected val deviceTemp: MutableLiveData<ResultOf<DeviceProductInfo>> by lazy { MutableLiveData() }
    val device: LiveData<ResultOf<DeviceProductInfo>> get() = deviceTemp

    protected val deviceFullTemp: MutableLiveData<ResultOf<DeviceEntity>> by lazy { MutableLiveData() }
    val deviceFull: LiveData<ResultOf<DeviceEntity>> get() = deviceFullTemp

    protected val deviceVersionTemp: MutableLiveData<ResultOf<OtaDeviceFirmwareVersion>> by lazy { MutableLiveData() }
    val deviceVersion: LiveData<ResultOf<OtaDeviceFirmwareVersion>> get() = deviceVersionTemp

    /** The server's device list of the last getListDeviceServer; mListDeviceEvent fires after each. */
    val mListDevice: MutableLiveData<List<DeviceEntity>> by lazy { MutableLiveData() }
    /**
     * Posted true after every completion, success or failure, right after mListDevice; both posts
     * run on the main thread in order, so an observer of this event reads the new list. An empty
     * list can mean either a failure or a home with no devices.
     */
    val mListDeviceEvent: MutableLiveData<Boolean> by lazy { MutableLiveData() }

    val bandwidthEvent: MutableLiveData<String> by lazy { MutableLiveData() }

    val searchingText: MutableLiveData<String> by lazy { MutableLiveData() }
    /**
     * Holds the one live search subscription; each setUpSearchObservable replaces it and destroy
     * releases it.
     */
    private var mSearchDisposable: Disposable? = null

    fun initRepo(activity: FragmentActivity?) {
        // A null activity leaves any earlier remote repo in place, and a second call replaces it.
        activity?.let { mDeviceRemoteRepo = DeviceRemoteRepo(it) }
    }

    fun startLoading() {
        isLoading.postValue(true)
    }

    fun finishLoading() {
        isLoading.postValue(false)
    }

    protected fun getDeviceDetailBlock(deviceToken: String) {
        // Posts the result whatever its outcome, so deviceTemp carries failures as well as
        // successes.
        mDeviceRemoteRepo?.getDeviceDetail(deviceToken) { _, result -> deviceTemp.postValue(result) }
    }

    /** Fetches the home's devices from the server into mListDevice (an empty list on failure). */
    fun getListDeviceServer(accessToken: String, homeToken: String) {
        mDeviceRemoteRepo?.getListDevice(accessToken, homeToken) { _, result ->
            mListDevice.postValue(if (result is ResultOf.Success) result.value else emptyList())
            mListDeviceEvent.postValue(true)
        }
    }

    fun getDeviceHome(homeToken: String?) = mDeviceRepository.getDeviceHome(homeToken)

    fun getListDevice() = mDeviceRepository.getListDevice()

    fun getDeviceAvailable(homeToken: String?) = mDeviceRepository.getDeviceAvailable(homeToken)

    fun getDeviceObserve(deviceToken: String?) = mDeviceRepository.getDeviceDetail(deviceToken)

    fun getDeviceByUid(uid: String?) = mDeviceRepository.getDeviceByUid(uid)

    fun getDeviceByDeviceTypeToken(deviceTypeToken: String?, homeToken: String?) =
        mDeviceRepository.getDeviceByDeviceTypeToken(deviceTypeToken, homeToken)

    fun getListDeviceByDeviceTypeToken(deviceTypeToken: String?, homeToken: String?) =
        mDeviceRepository.getListDeviceByDeviceTypeToken(deviceTypeToken, homeToken)

    /** Blocks until the writes queued before it are done; call it off the main thread. */
    fun getDevice(deviceToken: String?): DeviceEntity? = mDeviceRepository.getDevice(deviceToken)

    fun getDeviceSync(deviceToken: String?): DeviceEntity? = mDeviceRepository.getDeviceSync(deviceToken)

    fun getDeviceChosen(deviceTokens: List<String>?): List<DeviceEntity>? =
        mDeviceRepository.getDeviceChoose(deviceTokens)

    fun insertDeviceEntity(deviceEntity: DeviceEntity) {
        // Wraps the entity in a one-element list and passes no completion listener, so the caller
        // is not told when the insert finishes.
        mDeviceRepository.insertDeviceEntities(mutableListOf(deviceEntity), null)
    }

    fun updateDeviceEntity(deviceEntity: DeviceEntity?, listener: OnExecuteCompleteListener?) {
        mDeviceRepository.updateDeviceEntity(deviceEntity, listener)
    }

    fun updateDeviceEntities(deviceEntities: List<DeviceEntity>?, listener: OnExecuteCompleteListener?) {
        mDeviceRepository.updateDeviceEntities(deviceEntities, listener)
    }

    /** Replaces the home's devices in the database with the given list. */
    fun syncDeviceEntities(homeToken: String?, deviceEntities: List<DeviceEntity>?) {
        mDeviceRepository.syncDeviceEntities(homeToken, deviceEntities)
    }

    fun deleteDevice(deviceEntity: DeviceEntity?) {
        mDeviceRepository.deleteDevice(deviceEntity)
    }

    fun deleteDeviceByToken(deviceToken: String?) {
        mDeviceRepository.deleteDeviceByToken(deviceToken)
    }

    /** Runs on the calling thread; call it off the main thread. */
    fun deleteAllDB() {
        mDeviceRepository.deleteAllDB()
    }

    /** The search field's text reaches getSearchingText once typing pauses for 300 ms. */
    fun setUpSearchObservable(searchView: EditText) {
        // Disposing first detaches the earlier watcher through its cancellable, so calling this
        // again does not stack watchers.
        mSearchDisposable?.dispose()
        // debounce restarts its 300 ms timer on each change, so typing "lamp" with 100 ms between
        // keys emits only "lamp", 300 ms after the last key; it emits on RxJava's computation
        // scheduler, which is why the subscriber uses postValue.
        mSearchDisposable = Observable.create<String> { emitter ->
            val watcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    emitter.onNext(s?.toString() ?: "")
                }
            }
            // With no subscribeOn, the watcher is added on the thread that calls
            // setUpSearchObservable, which must be one allowed to touch the EditText.
            searchView.addTextChangedListener(watcher)
            emitter.setCancellable { searchView.removeTextChangedListener(watcher) }
        }.debounce(300, TimeUnit.MILLISECONDS).subscribe { searchingText.postValue(it) }
    }

    fun destroy() {
        mSearchDisposable?.dispose()
        mSearchDisposable = null
    }

    /**
     * Declared public, so other code can call it too; it releases the search subscription before
     * the base class clears.
     */
    public override fun onCleared() {
        destroy()
        super.onCleared()
    }
}
