/*
 * Runs an Esptouch smart-config scan in an AsyncTask that shows a cancellable progress dialog and
 * reports results to a SmartConfigListener. initSmartConfig must run before startScan, since it
 * sets the lateinit configuration and the device listener. The task, the device listener and the
 * result listener live in the companion object because the nested task class holds no reference to
 * the outer instance. startScan and cancelAllTask replace or clear them, and a finished task
 * clears them too.
 */
package com.galrelia.smarthome.service.smartconfig

import android.os.AsyncTask
import androidx.appcompat.app.AppCompatActivity
import com.espressif.iot.esptouch.EsptouchTask
import com.espressif.iot.esptouch.IEsptouchListener
import com.espressif.iot.esptouch.IEsptouchResult
import com.espressif.iot.esptouch.IEsptouchTask
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.model.others.SmartConfigInfo
import com.galrelia.smarthome.ui.dialog.ProcessDialog
import com.galrelia.smarthome.utils.LogUtils
import java.lang.ref.WeakReference

class SmartConfigImpl(private val mActivity: AppCompatActivity, val listener: SmartConfigListener) :
    SmartConfigService {

    /**
     * Set only by initSmartConfig, so calling startScan before that throws because the property is
     * not initialized.
     */
    private lateinit var mSmartInfo: SmartConfigInfo

    override fun initSmartConfig(config: SmartConfigInfo?) {
        mSmartConfigListener = listener

        myListener = IEsptouchListener {
            mSmartConfigListener?.onDeviceConnected(it)
        }
        // A null config fails here with a NullPointerException instead of failing at scan time.
        mSmartInfo = config!!
    }

    override fun startScan() {
        // Stops any earlier scan first, and reassigns the listener because cancelAllTask and
        // onPostExecute set it to null.
        mTask?.cancelEsptouch()
        mSmartConfigListener = listener
        mTask = EsptouchAsyncTask(mActivity)

        // The five byte arrays must stay in this order, since doInBackground reads them by
        // position 0 to 4.
        mTask?.execute(mSmartInfo.ssid,
            mSmartInfo.bssid,
            mSmartInfo.password,
            mSmartInfo.deviceCount,
            mSmartInfo.broadcast
        )
    }

    override fun cancelAllTask() {
        mTask?.cancelEsptouch()
        mTask = null
        mSmartConfigListener = null
    }

    private class EsptouchAsyncTask(activity: AppCompatActivity) :
        AsyncTask<ByteArray, Void, List<IEsptouchResult>>() {
        // without the lock, if the user tap confirm and cancel quickly enough,
        // the bug will arise. the reason is follows:
        // 0. task is starting created, but not finished
        // 1. the task is cancel for the task hasn't been created, it do nothing
        // 2. task is created
        // 3. Oops, the task should be cancelled, but it is running
        private val mLock: Any = Any()
        /**
         * Held weakly so a running scan does not keep the activity alive, which means get() may
         * return null.
         */
        private val mActivity: WeakReference<AppCompatActivity>
        private var mProgressDialog: ProcessDialog? = null
        private var mEsptouchTask: IEsptouchTask? = null

        /**
         * cancel(true) makes AsyncTask skip onPostExecute, so the shared fields it would clear are
         * left to the caller, such as cancelAllTask.
         */
        fun cancelEsptouch() {
            cancel(true)
            mProgressDialog?.dismiss()
            mEsptouchTask?.interrupt()
        }

        override fun onPreExecute() {
            val activity = mActivity.get()

            if (mProgressDialog?.isShowing == true) {
                mProgressDialog?.dismiss()
                try {
                    Thread.sleep(400)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }

            mProgressDialog =
                ProcessDialog.Builder(activity)
                    .setMsg(
                        activity?.resources?.getString(R.string.processing)
                    )
                    .showProgressBar(true).showCancelButton(true)
                    .build()

            // Runs under the same lock as task creation, so it either sees no task yet or
            // interrupts a fully built one.
            mProgressDialog?.setCancelActionListener {
                synchronized(mLock) {
                    LogUtils.d("SmartConfig: progress dialog back pressed canceled")
                    if (mEsptouchTask != null) {
                        mEsptouchTask?.interrupt()
                    }
                    mSmartConfigListener?.onCancelTask()
                }
            }
            mProgressDialog?.setCancelable(false)
            mProgressDialog?.show()
        }

        override fun doInBackground(vararg params: ByteArray): List<IEsptouchResult> {
            val activity = mActivity.get()
            val resultInList: Int

            synchronized(mLock) {
                val apSsid = params[0]
                val apBssid = params[1]
                val apPassword = params[2]
                val deviceCountData = params[3]
                val packageBroadcastData = params[4]
                // The device count arrives as decimal text, so the bytes of "3" give 3, while an
                // empty array gives -1.
                resultInList = if (deviceCountData.isNotEmpty()) {
                    Integer.parseInt(String(deviceCountData))
                } else -1
                mEsptouchTask =
                    EsptouchTask(
                        apSsid,
                        apBssid,
                        apPassword,
                        activity!!.applicationContext
                    )

                // Broadcast is on only when the first byte equals 1, and an empty array throws
                // here.
                mEsptouchTask?.setPackageBroadcast(packageBroadcastData[0].toInt() == 1)
                mEsptouchTask?.setEsptouchListener(myListener)
            }
            // Runs outside the lock so the cancel action can take the lock and interrupt the task
            // while this call blocks.
            return mEsptouchTask!!.executeForResults(resultInList)
        }

        override fun onPostExecute(result: List<IEsptouchResult>?) {
            mProgressDialog?.dismiss()

            if (result == null) {
                mSmartConfigListener?.onFailed()
            } else {
                // Only the first result decides success. A cancelled or unsuccessful first result
                // both go to onFailed, and an empty list would throw here.
                val firstResult = result[0]
                // check whether the task is cancelled
                if (!firstResult.isCancelled) {
                    if (firstResult.isSuc) {
                        mSmartConfigListener?.onConfigSuccess(result)
                    } else {
                        mSmartConfigListener?.onFailed()
                    }
                } else {
                    mSmartConfigListener?.onFailed()
                }
            }
            // Clearing the shared fields means a later startScan must set the listener again,
            // which it does.
            mTask = null
            mSmartConfigListener = null
        }

        init {
            mActivity = WeakReference(activity)
        }
    }

    companion object {
        private var mTask: EsptouchAsyncTask? = null

        private var myListener: IEsptouchListener? = null

        private var mSmartConfigListener: SmartConfigListener? = null
    }
}
