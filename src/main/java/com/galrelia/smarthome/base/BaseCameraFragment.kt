/*
 * Abstract base fragment for camera screens. It builds its view model from the subclass's type
 * argument in onAttach, inflates the layout given by getLayoutId, pads the root below the status
 * bar and wires the back button. setTopic connects to MQTT and subscribes to one topic, then fills
 * mMqttConfig with the server, that topic and the SSL flag.
 */
package com.galrelia.smarthome.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.galrelia.smarthome.R
import com.galrelia.smarthome.service.adddevice.MqttConfigService
import com.galrelia.smarthome.service.model.BaseResponse
import com.galrelia.smarthome.service.model.ThingType
import com.galrelia.smarthome.service.model.device.status.CheckDeviceStatusResponse
import com.galrelia.smarthome.service.model.others.MqttAccountServer
import com.galrelia.smarthome.ui.device.helper.getFileUserManualWithThingName
import com.galrelia.smarthome.utils.AppUtilsKotlin
import java.lang.reflect.ParameterizedType
import net.quavidex.mqttservice.MQTTServiceCommand

/**
 * The reflection in onAttach needs the direct subclass to pass a concrete class as VM. A generic
 * intermediate subclass makes the cast fail.
 */
abstract class BaseCameraFragment<VM : ViewModel> :
    BaseFragment() {

    /**
     * Set only in onAttach, so calling viewModel() before attach throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mViewModel: VM
    lateinit var mTopic: String

    fun viewModel(): VM = mViewModel

    override fun onAttach(context: Context) {
        super.onAttach(context)
        initParamForMQTT()
        // The view model class is taken from the subclass's type argument.
        mViewModel = ViewModelProvider(this)[((javaClass.genericSuperclass as ParameterizedType)
            .actualTypeArguments[0] as Class<VM>)]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(getLayoutId(), container, false)
    }

    /**
     * The cast throws unless the host is a BaseActivity. The status bar's height is the root's top
     * padding, so the root's background also hides what lies beneath the status bar.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setPadding(view.paddingLeft, (activity as BaseActivity).getStatusBarHeight(), view.paddingRight, view.paddingBottom)
        // Layouts without action_bar_back give null, and the safe call then skips the listener.
        requireView().findViewById<ImageView>(R.id.action_bar_back)
            ?.setOnClickListener {
                backFragment(1)
            }
    }

    /**
     * The topic is registered with the response service only when that service is non-null. The
     * connection happens only when the checks in startConnectMQTTToServer pass.
     */
    fun setTopic(topic: String) {
        mMqttResponseService?.setupSubscribedTopic(topic)
        startConnectMQTTToServer(
            "mqtt.broker.example",
            false,
            topic
        )
    }

    private fun startConnectMQTTToServer(
        server: String,
        mustUseOpenhabUrl: Boolean = false,
        topic: String
    ) {
        // Skips everything when the fragment is detached or the account is a demo account, so
        // mMqttConfig stays unchanged.
        if (isAdded && !isDemoAccount()) {
            // With no context or no stored account, empty strings go out as user and password.
            val accountMqttServer: MqttAccountServer? =
                context?.let { AppUtilsKotlin.getAccountMqttServer(mGson, it) }

            MQTTServiceCommand.setMqttConfig(
                this.activity,
                "ssl://mqtt.broker.example:32123",
                accountMqttServer?.mqttU ?: "", accountMqttServer?.mqttP ?: "", "", "", ""
            )

            MQTTServiceCommand.connectAndSubscribeOnlyServer(
                this.activity,
                mustUseOpenhabUrl,
                topic
            )
            // For example, setTopic("a") leaves topics as ["a"] and isSSl false, because the
            // default for mustUseOpenhabUrl is used.
            MqttConfigService.getInstance().config = mMqttConfig
            mMqttConfig.server = server
            mMqttConfig.topics = arrayOf(topic)
            mMqttConfig.isSSl = mustUseOpenhabUrl
        }
    }

    override fun getNameFileManualOfDeviceInstall(): String {
        return getFileUserManualWithThingName(requireContext(), ThingType.VsmCamera.name)
    }

    /**
     * Camera screens always report light mode.
     */
    override fun getDarkMode(): Boolean = false

    abstract fun getLayoutId(): Int

    override fun getStateDevice(
        accessToken: String,
        deviceTokens: List<String>
    ): BaseResponse<List<CheckDeviceStatusResponse?>>? {
        // Returns no device status for camera screens.
        return null
    }
}
