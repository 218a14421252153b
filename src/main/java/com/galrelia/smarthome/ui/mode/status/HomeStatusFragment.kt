/*
 * Lets the user pick the home status value of an automation command from two options and hands the
 * edited command back. Setup in onViewCreated fills the adapter from a string array and then reads
 * the device and command from the arguments to preselect the matching row. Saving maps the
 * selected label to a value string, writes it into the command's values, posts the command on
 * EventBus and goes back. Separately, onActivityCreated starts a device-list request that fills
 * mItemName from an area-status device's channels. loadStatus must run before initData so that the
 * preselection applies to rows that already exist.
 */
package com.galrelia.smarthome.ui.mode.status

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.galrelia.smarthome.R
import com.galrelia.smarthome.base.DeviceBaseFragment
import com.galrelia.smarthome.service.api.ApiCallListener
import com.galrelia.smarthome.service.api.ApiResponseListener
import com.galrelia.smarthome.service.api.ApiUtils
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.DeviceEntity
import com.galrelia.smarthome.service.model.mode.Command
import com.galrelia.smarthome.service.model.mode.CommandValues
import com.galrelia.smarthome.utils.AppTokenManager
import com.galrelia.smarthome.utils.AppUtils
import com.galrelia.smarthome.utils.LogUtils

import org.greenrobot.eventbus.EventBus

import java.util.Locale

class HomeStatusFragment : DeviceBaseFragment(), HomeStatusAdapter.ItemClickListener {
    private var mAdapter: HomeStatusAdapter? = null
    private var mDevice: DeviceEntity? = null
    /**
     * Read from the arguments. On save it is changed in place and then posted, so its
     * commandValues end up holding the chosen value.
     */
    private var mHomeCommand: Command? = null

    override fun getDevice(): DeviceEntity? {
        return mDevice
    }

    /**
     * Set to the first element of an area-status device's channel array, or to an empty string
     * when parsing that response throws.
     */
    private var mItemName: String? = null

    override fun getDarkMode(): Boolean {
        return isNightMode()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This request runs on its own and does not wait for the view setup in onViewCreated.
        getItemNameHomeStatus()
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home_status, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setMarginStatusBar(view, R.id.height_status_bar)

        val title = getString(R.string.choose_status)
        setTitle(view, title)
        // The action text is hidden, yet below it is still wired to the same save path as
        // btn_save.
        requireView().findViewById<TextView?>(R.id.txt_action)?.visibility = View.GONE
        requireView().findViewById<TextView?>(R.id.txt_action)?.setTextColor(
            resources.getColor(
                R.color.btn_login_blue
            )
        )
        requireView().findViewById<TextView?>(R.id.txt_action)?.text = getString(R.string.save)

        requireView().findViewById<TextView?>(R.id.txt_action)?.setOnClickListener {
            handleAirAction()
        }

        requireView().findViewById<AppCompatImageButton>(R.id.btn_back).setOnClickListener {
            backFragment(1)
        }

        requireView().findViewById<AppCompatButton?>(R.id.btn_save)?.setOnClickListener {
            handleAirAction()
        }

        val manager = LinearLayoutManager(this.context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView?>(R.id.list_status)?.layoutManager = manager
        mAdapter = HomeStatusAdapter()
        requireView().findViewById<RecyclerView?>(R.id.list_status)?.adapter = mAdapter
        mAdapter?.setItemClickListener(this)
        // Fills the rows first, because initData's preselection calls setItemSelected on this
        // adapter.
        loadStatus()
        initData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the adapter, so the `?.` calls later in this class do nothing once the fragment
        // is destroyed.
        mAdapter = null
    }

    private fun loadStatus() {
        // Row order matters: handleCommand treats row 0 as the indoor choice and row 1 as every
        // other value, so the array must list the indoor option first.
        val statusList = resources.getStringArray(R.array.automation_home_status).toMutableList()
        mAdapter?.addDatas(statusList)
    }

    private fun initData() {
        val args = arguments
        if (args != null) {
            // A missing key yields null here, and handleCommand then leaves the default row 0
            // selected.
            mDevice = args.getSerializable(ARG_DEVICE_DATA) as DeviceEntity?
            mHomeCommand = args.getSerializable(ARG_COMMAND_DATA) as Command?
            handleCommand(mHomeCommand)
        }
    }

    private fun handleCommand(command: Command?) {
        if (requireView().findViewById<RecyclerView?>(R.id.list_status) != null) {
            val view: RecyclerView = requireView().findViewById<RecyclerView>(R.id.list_status)
            // setItemSelected triggers notifyDataSetChanged, which RecyclerView rejects during a
            // layout pass, so the preselection is skipped and row 0 remains selected.
            if (view.isComputingLayout) {
                return
            }

            // Round-trips commandValues through JSON to read it as CommandValues. A null command
            // serializes to "null", which parses back to null, so no row is chosen.
            val commandValue = mGson.fromJson(mGson.toJson(command?.commandValues),
                CommandValues::class.java)
            if (commandValue != null) {
                // If the value equals value_indoor, row 0 is selected. Any other value, including
                // a null value, selects row 1.
                if (commandValue.value == getString(R.string.value_indoor)) {
                    mAdapter?.setItemSelected(0)
                } else {
                    mAdapter?.setItemSelected(1)
                }
            }
        }
    }

    override fun onItemSelected(position: Int) {
        mAdapter?.setItemSelected(position)
    }

    private fun handleAirAction() {
        try {
            // A fresh copy replaces commandValues on save. If commandValues is null, the parse
            // returns null, and assigning it to this non-null type throws NullPointerException,
            // which the catch below handles.
            val mChangeCommand: CommandValues = mGson.fromJson(mGson.toJson(mHomeCommand?.commandValues),
                CommandValues::class.java)
            // Label of the checked row, or an empty string when there is none. An empty label
            // falls through to the outdoor value.
            val status = mAdapter?.getItem(mAdapter?.getSelectedPos()!!) ?: ""
            var valueType = if (status == getString(R.string.indoor)) {
                getString(R.string.value_indoor)
            } else {
                getString(R.string.value_outdoor)
            }
            // Normalizes the resource string, so a value such as "Indoor Mode" would be sent as
            // "indoormode".
            valueType = valueType.replace(" ", "")
            valueType = valueType.lowercase(Locale.getDefault())
            mChangeCommand.value = valueType
            mHomeCommand?.commandValues = mChangeCommand
            // Posts the same Command instance that came in through the arguments, now edited, to
            // any EventBus subscriber, then leaves the screen.
            EventBus.getDefault().post(mHomeCommand)
            backFragment(1)
        } catch (e: NullPointerException) {
            LogUtils.e("Device null in send command")
            AppUtils.showAlertMsg(requireContext(),
                getString(R.string.notification),
                getString(R.string.retry_process))
        }
    }

    private fun getItemNameHomeStatus() {
        val accessToken = AppTokenManager.getInstance().getAccessToken(context)
        val homeToken = AppTokenManager.getInstance().getHomeToken(context)
        val call =
            ApiUtils.getDeviceService().getDeviceEntitiesString(accessToken, homeToken, 0, 500)
        ApiCallListener.callApi(activity, call, API_GET_DEVICE_STRING, object : ApiResponseListener<JsonObject?> {
            override fun refreshTokenCompleted(strApiName: String?) {
                // After a token refresh, the same request is sent again, but only for this API
                // name.
                if (API_GET_DEVICE_STRING == strApiName) {
                    getItemNameHomeStatus()
                }
            }

            override fun success(strApiName: String?, response: JsonObject?) {
                if (response != null) {
                    val data = response.getAsJsonObject("data")
                    if (data != null) {
                        val assignmentList = data.getAsJsonArray("assignmentList")
                        if (assignmentList != null) {
                            try {
                                // Follows each assignment through
                                // device.deviceType.deviceTypeToken. A missing field throws, the
                                // outer catch sets mItemName to an empty string, and the remaining
                                // assignments are skipped.
                                for (i in 0 until assignmentList.size()) {
                                    val item = assignmentList[i]
                                    val deviceEntity = item.asJsonObject["device"]
                                    val thing = deviceEntity.asJsonObject
                                    val deviceType = thing["deviceType"]
                                    val deviceTypeToken =
                                        deviceType.asJsonObject["deviceTypeToken"]
                                    val type = deviceTypeToken.asString

                                    if (ThingType.AreaStatus.type == type) {
                                        val jsonObject = thing.asJsonObject
                                        val item2 = jsonObject["itemChannelLink"]

                                        LogUtils.d(
                                                "Num of Channel: " + item2.asJsonObject.size())
                                        try {
                                            // Each channel's first element overwrites mItemName,
                                            // so the last non-empty channel wins: for
                                            // {"a":["x"],"b":["y"]} the result is "y". A channel
                                            // that is not an array throws and resets mItemName to
                                            // an empty string.
                                            item2.asJsonObject.entrySet()
                                                .forEach { (_, value) ->
                                                    val channel = value
                                                    val channelArray: JsonArray? =
                                                        channel.asJsonArray
                                                    if (channelArray != null && channelArray.size() > 0) {
                                                        mItemName =
                                                            channelArray[0].asString
                                                    }
                                                }
                                        } catch (e: Exception) {
                                            mItemName = ""
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                mItemName = ""
                            }
                        }
                    }
                }
            }

            // Both failure callbacks pass the text they receive to showError.
            override fun error(strApiName: String?, error: String?) {
                showError(error!!)
            }

            override fun failure(strApiName: String?, message: String?) {
                showError(message!!)
            }
        })
    }

    companion object {

        // Fragment argument keys
        private const val ARG_DEVICE_DATA = "device_data"

        private const val API_GET_DEVICE_STRING = "get_device_string"

        private const val ARG_COMMAND_DATA = "command_data"

        /**
         * Builds the fragment with the device and command that initData reads back from the
         * arguments once the view is created.
         */
        fun newInstance(device: DeviceEntity, command: Command): HomeStatusFragment {
            val fragment = HomeStatusFragment()
            val args = Bundle()
            args.putSerializable(ARG_DEVICE_DATA, device)
            args.putSerializable(ARG_COMMAND_DATA, command)
            fragment.arguments = args
            return fragment
        }
    }
}
