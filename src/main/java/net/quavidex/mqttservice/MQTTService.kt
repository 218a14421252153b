/*
 * Keeps a single Paho MqttClient alive inside an Android service and drives it through command
 * intents. onStartCommand queues each intent with an action and posts the service as a Runnable,
 * and each run takes one intent and dispatches it by action to a connect, subscribe, unsubscribe,
 * publish, status, disconnect or configuration handler. Results and incoming messages go back as
 * local broadcasts carrying broadcastType and reqId extras. The client uses clean sessions and no
 * automatic reconnect, so a Timer started in connectionLost drives retries, and connectComplete
 * subscribes every topic in mTopicsToAutoResubscribe again. The command thread, Paho callback
 * threads, the Timer thread and Dispatchers.Default coroutines share this state; every write to
 * the topic map is locked, and a set-configuration command has to come before a connect because
 * the broker fields start empty.
 */
package net.quavidex.mqttservice

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.util.Log
import com.galrelia.smarthome.R

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.lang.ref.WeakReference
import java.nio.charset.StandardCharsets
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * Runnable lets onStartCommand hand the service itself to post; as a CoroutineScope it uses a
 * SupervisorJob, so one failing child coroutine does not cancel the others.
 */
internal class MQTTService : BackgroundService(), Runnable, CoroutineScope {

    /**
     * Counts retry ticks that got past the guards since the last connection loss: 0 selects the
     * rebuild path and higher values call reconnect. connectComplete and onDisconnect reset it.
     */
    private var countTryReconnect: Int = 0

    /**
     * The one live client. It is null before the first connect, after a failed connect, and after
     * onDisconnect or a disconnectWithNoClearTopic call made while not connected. Several threads
     * read it without a lock.
     */
    var mClient: MqttClient? = null
    /**
     * Retry Timer created by connectionLost, replaced on every loss and cancelled by
     * connectComplete, onDisconnect and onDestroy.
     */
    private var scheduleReconnect: Timer? = null

    /**
     * Request id of the latest onConnect call, reported by connectComplete when reconnect is
     * false.
     */
    private var mConnectionRequestId: String? = null

    private val job: CompletableJob = SupervisorJob()

    /**
     * Wraps only mqttCallback, which this object holds strongly, so get() returns the callback
     * until onDisconnect clears the reference.
     */
    private var weakMqttCallback: WeakReference<MqttCallbackExtended>? = null

    /**
     * Coroutines launched in this scope run on Dispatchers.Default as children of job, and
     * onDestroy cancels them.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + job

    /**
     * Paho calls these methods on its own threads, not on the thread that executes run.
     */
    private val mqttCallback = object : MqttCallbackExtended {
        override fun connectComplete(reconnect: Boolean, serverURI: String?) {
            // A finished connect ends the retry cycle. The counter goes back to 0 so that a later
            // loss starts again with a rebuild, and the Timer stops ticking.
            this@MQTTService.countTryReconnect = 0

            this@MQTTService.scheduleReconnect?.cancel()

            // Only the broker URL and user name part of the configuration is logged
            Log.i(
                "MQTTService", "Connection complete with request ID " +
                        "$mConnectionRequestId:" +
                        "\n\r${currentConfig.substringBefore("\r\n")}"
            )

            // When reconnect is true, no request is waiting for this connection, so it gets a
            // fresh UUID. Otherwise the id recorded by onConnect is reported.
            val idReconnect: String? =
                if (reconnect) {
                    UUID.randomUUID().toString()
                } else {
                    mConnectionRequestId
                }

            idReconnect?.let {
                // Clean sessions make the broker forget subscriptions on each connect, so every
                // remembered topic is subscribed again with its stored QoS. This also overwrites
                // the shared requestId used by the command handlers.
                requestId = it
                // Re subscribe topic
                if (mTopicsToAutoResubscribe.isNotEmpty()) {
                    // A copy is iterated, as subscribe commands add topics from other threads.
                    for (entry: Map.Entry<String, Int> in synchronized(mTopicsToAutoResubscribe) { mTopicsToAutoResubscribe.toMap() }) {
                        val topic = entry.key
                        val qoS: Int = entry.value
                        onSubscribe(it, qoS, true, topic)
                    }
                }
                // Sent after the resubscribe loop, so a listener receives connectionSuccess only
                // once the topics have been requested again.
                broadcast("connectionSuccess", it)
            }
        }

        // Each accepted message is rebroadcast with a fresh UUID as reqId, so receivers can match
        // it only by topic.
        override fun messageArrived(topic: String?, message: MqttMessage?) {
            if (topic != null && message != null) {
                Log.i(
                    "MQTTService",
                    "messageArrived -  from topic " + topic + " and message: \n" + message
                )

                try {
                // Drops a message whose topic contains telemetry and whose UTF-8 payload holds the
                // type marker plus one of the two source markers. Such messages are logged above
                // but never broadcast.
                if (topic.contains("telemetry") && message.payload.toString(StandardCharsets.UTF_8)
                        .contains("\"type\":\"telemetry\"") && (message.payload.toString(
                        StandardCharsets.UTF_8
                    )
                        .contains("_platform_mqtt_broker") || message.payload.toString(
                        StandardCharsets.UTF_8
                    ).contains("_persistence_gw"))
                ) return
                }catch(e: Exception){

                }

                // The payload goes out as raw bytes, and receivers decode it themselves.
                this@MQTTService.broadcastPayload(
                    "messageArrived",
                    UUID.randomUUID().toString(),
                    message.payload,
                    topic
                )
            }
        }

        // Because automatic reconnect is off, this Timer is the only way back to a connection
        // other than a new connect command.
        override fun connectionLost(cause: Throwable?) {
            // Cancels any earlier Timer so that only one retry loop is ticking.
            if (this@MQTTService.scheduleReconnect != null) {
                this@MQTTService.scheduleReconnect?.cancel()
            }

            this@MQTTService.scheduleReconnect = Timer()
            // Ticks every 1000 ms after a first delay of 1000 ms and keeps ticking after early
            // returns. Only connectComplete, onDisconnect or onDestroy stop it.
            this@MQTTService.scheduleReconnect?.schedule(object : TimerTask() {
                override fun run() {

                    // After the first tick drops mClient, later ticks return here until the
                    // delayed handleActionConnect has built a new client.
                    if (mClient == null || mClient?.isConnected() == true) {
                        return
                    }

                    // With no remembered topics there is nothing to restore, so the tick does
                    // nothing and the counter stays put.
                    if (mTopicsToAutoResubscribe == null || mTopicsToAutoResubscribe.isEmpty()) {
                        return
                    }

                    // Needs Wi-Fi switched on or mobile data connected. A tick without a network
                    // neither retries nor counts.
                    if (!isDeviceOpenWifiOrCellular()) {
                        return
                    }
                    // Example: the first passing tick sees 0 and rebuilds, then the counter
                    // becomes 1, so every later passing tick, one second apart, calls reconnect.
                    if (countTryReconnect > 0) {
                        MQTTServiceLogger.info(
                            this.javaClass.simpleName,
                            "connectionLost with cause ${cause?.localizedMessage}, try reconnect"
                        )
                        // A failed reconnect is only logged, and the next tick tries again.
                        try {
                            mClient?.reconnect()
                        } catch (e: Exception) {
                            MQTTServiceLogger.info(
                                this.javaClass.simpleName,
                                "connectionLost with has try reconnect with cause $e"
                            )
                        }
                    } else {
                        // On the first tick the client is dropped, and the connect is retried 300 ms
                        // later with no intent, so the last requestId and clientId are reused. Later
                        // ticks only ask the client to reconnect, so no second connect runs beside it.
                        disconnectWithNoClearTopic()
                        // Runs in this service's scope on Dispatchers.Default, so onDestroy
                        // cancels a connect that is still waiting. With no intent,
                        // handleActionConnect takes its broker-choosing path with useOpenHab true.
                        launch {
                            delay(300)
                            handleActionConnect()
                        }
                    }
                    countTryReconnect++
                }
            }, 1000, 1000)


            // Fresh UUIDs are used because no request caused the loss. The connected extra will be
            // false unless the client recovered in the meantime.
            broadcastConnectionStatus(UUID.randomUUID().toString())
            // Wrapping the cause means the broadcast always carries a non-null Exception, even
            // when cause is null.
            broadcastException(
                type = "exception",
                requestId = UUID.randomUUID().toString(),
                exception = Exception(cause)
            )
        }

        override fun deliveryComplete(token: IMqttDeliveryToken?) {

        }
    }

    /**
     * onStartCommand offers one intent per post call, and each run takes one, blocking while the
     * queue is empty.
     */
    private val mIntents = LinkedBlockingQueue<Intent>()
    /**
     * Request id of the command being handled. Handlers overwrite it, and handleActionConnect
     * falls back to it when the intent has no reqId.
     */
    private var requestId: String = ""

    /**
     * Kept between connects so that retries without an intent reuse the last client id.
     */
    private var clientId: String = ""
    /**
     * Maps each topic to the QoS it is subscribed with again after every connect.
     */
    private val mTopicsToAutoResubscribe = mutableMapOf<String, Int>()

    // Server ---------------------------------------
    private var serverUrl: String = ""
    /**
     * The server and openhab fields are set only by handleActionSetConfig, which stores an empty
     * string for any missing extra.
     */
    private var serverUser: String = ""
    private var serverPassword: String = ""
    // Open hab -------------------------------------------
    private var openhabUrl: String = ""
    /**
     * hasOpenhabConfig allows the openhab broker only when all three openhab fields are non-empty.
     */
    private var openhabUser: String = ""
    private var openhabPassword: String = ""

    override fun onCreate() {
        super.onCreate()
        // Kept in the companion object so that other code in the process can check it.
        isMqttServiceRunning = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            // An intent with no action is only logged, and a null intent is skipped.
            if (intent.action.isNullOrEmpty()) {
                MQTTServiceLogger.error(
                    this.javaClass.simpleName,
                    "onStartCommand null or empty Intent passed, ignoring it!"
                )
            } else {
                // Every queued command clears a pending shutdown. Since onDisconnect sets
                // mShutdown later, in run, the stop below happens only on a later start with a
                // null or action-less intent.
                mShutdown = false
                mIntents.offer(intent)
                this.post(this)
            }
        }
        if (mShutdown) {
            MQTTServiceLogger.debug(this.javaClass.simpleName, "Shutting down service")
            stopSelf()
        }
        // The system does not recreate the service after its process is killed, and intents still
        // in mIntents are lost with it.
        return Service.START_NOT_STICKY
    }

    /**
     * Handles exactly one queued intent per call.
     */
    override fun run() {
        try {
            // Get next intent
            val intent = mIntents.take()
            // Actions are matched as exact strings, and an unknown action is dropped without a log
            // entry.
            when (intent.action) {
                ".mqtt.connect-and-subscribe" -> handleActionConnectAndSubscribe(
                    intent
                )
                ".mqtt.connect" -> handleActionConnect(
                    intent
                )
                ".mqtt.disconnect" -> handleActionDisconnect(
                    intent
                )
                ".mqtt.subscribe" -> handleActionSubscribe(
                    intent
                )
                ".mqtt.unsubscribe" -> handleActionUnSubscribe(
                    intent
                )
                ".mqtt.publish" -> handleActionPublish(
                    intent
                )
                ".mqtt.check-connection" -> handleCheckConnection(
                    intent
                )
                ".mqtt.set.configuration" -> handleActionSetConfig(
                    intent
                )
            }
        } catch (e: Throwable) {
            // Errors from any handler are logged and not rethrown.
            MQTTServiceLogger.error(
                this.javaClass.simpleName,
                "Error while processing command",
                e
            )
        }
    }

    /**
     * Only stores values and does not reconnect, so new settings apply on the next connect command
     * or retry.
     */
    private fun handleActionSetConfig(intent: Intent) {
        MQTTServiceLogger.info(this.javaClass.simpleName, "handleActionSetConfig")
        serverUrl = intent.getStringExtra("PARAM_SERVER_BROKER_URL")
            ?: ""
        serverUser = intent.getStringExtra("PARAM_SERVER_USERNAME")
            ?: ""
        serverPassword = intent.getStringExtra("PARAM_SERVER_PASSWORD")
            ?: ""

        openhabUrl = intent.getStringExtra("PARAM_OPENHAB_BROKER_URL")
            ?: ""
        openhabUser = intent.getStringExtra("PARAM_OPENHAB_USERNAME")
            ?: ""
        openhabPassword = intent.getStringExtra("PARAM_OPENHAB_PASSWORD")
            ?: ""

        // The passwords are left out of this log line.
        MQTTServiceLogger.info(
            this.javaClass.simpleName,
            "handleActionSetConfig with params:\n\r$serverUrl - $serverUser" +
                    "\n\r$openhabUrl - $openhabUser"
        )
    }

    /**
     * An intent with TYPE_SUBSCRIBE_TOPIC always targets the server broker without SSL; otherwise
     * the broker is chosen between openhab and server. The retry paths call this with no intent,
     * reusing the stored requestId and clientId.
     */
    private fun handleActionConnect(intent: Intent? = null) {
        val typeTopic = intent?.getStringExtra("TYPE_SUBSCRIBE_TOPIC")
        if (typeTopic != null) {
            MQTTServiceLogger.info(this.javaClass.simpleName, "handleActionConnect")
            //Get requestId
            requestId = intent?.getStringExtra("reqId") ?: requestId
            //Get clientId
            clientId = intent?.getStringExtra("clientId") ?: clientId

            // A non-empty typeTopic passed as thingTypeOnlySubscribeServer makes onConnect build a
            // new client whenever it gets past its already-connected check.
            MQTTServiceLogger.info(this.javaClass.simpleName, "Should connect openhab broker = false")
            // Connect mqtt
            onConnect(
                requestId = requestId,
                brokerUrl = serverUrl,
                clientId = clientId,
                username = serverUser,
                password = serverPassword,
                sslEnable = false,
                thingTypeOnlySubscribeServer = typeTopic
            )
        } else {
            // Defaults to true both when the extra is missing and when there is no intent.
            val useOpenHab = intent?.getBooleanExtra("PARAM_USE_OPEN_HAB", true) ?: true
            // Already connected and openhab not wanted: the current connection is kept, whichever
            // broker it uses.
            if (mClient?.isConnected() == true && !useOpenHab) {
                return
            }
            MQTTServiceLogger.info(this.javaClass.simpleName, "handleActionConnect")

            //Get requestId
            requestId = intent?.getStringExtra("reqId") ?: requestId
            //Get clientId
            clientId = intent?.getStringExtra("clientId") ?: clientId

            // openhab is eligible only when all three openhab fields are set and the intent allows
            // it.
            val isConnectOpenHab = hasOpenhabConfig() && useOpenHab

            // Example: with openhab configured, a first connect finds openhabUrl absent from
            // currentConfig and targets openhab with SSL. A later connect made while on openhab
            // finds openhabUrl there and targets serverUrl instead.
            val shouldConnectOpenHab = isConnectOpenHab && !isConnectOpenHaBroker()
            MQTTServiceLogger.info(
                this.javaClass.simpleName,
                "Should connect openhab broker = $shouldConnectOpenHab"
            )
            // Connect mqtt
            onConnect(
                requestId = requestId,
                brokerUrl = if (shouldConnectOpenHab) openhabUrl else serverUrl,
                clientId = clientId,
                username = if (shouldConnectOpenHab) openhabUser else serverUser,
                password = if (shouldConnectOpenHab) openhabPassword else serverPassword,
                sslEnable = shouldConnectOpenHab,
                thingTypeOnlySubscribeServer = ""
            )
        }
    }

    private fun handleActionSubscribe(intent: Intent) {
        //Get topics list
        val listTopicsDistinct = mutableListOf<String>()
        //Get requestId
        val requestId = intent.getStringExtra("reqId") ?: ""
        this.requestId = requestId
        val qoS = intent.getIntExtra("qos", 0)
        // Get topics
        val topics = intent.getStringArrayExtra("topics") as Array<String>
        Log.i(
            "MQTTService",
            "handleActionSubscribe ${topics.size} topic"
        )
        GlobalScope.launch(Dispatchers.Default) {
            // Distinct topic when change devices in case change subscribe
            for (topic in topics) {
                if (listTopicsDistinct.contains(topic)) {
                    Log.i(
                        "MQTTService",
                        "handleActionSubscribe ignore topic $topic because it's already added"
                    )
                } else {
                    listTopicsDistinct.add(topic)
                    synchronized(mTopicsToAutoResubscribe) { mTopicsToAutoResubscribe[topic] = qoS }
                    onSubscribe(requestId, qoS, true, topic)
                }
            }
        }
    }

    private fun handleActionUnSubscribe(intent: Intent) {
        MQTTServiceLogger.info(this.javaClass.simpleName, "handleActionUnSubscribe")
        // Get topics
        val topics = intent.getStringArrayExtra("topics")
        // UnSubscribe topic
        topics?.let {
            onUnSubscribe(*topics)
        }
    }

    private fun handleActionConnectAndSubscribe(intent: Intent) {
        MQTTServiceLogger.info(this.javaClass.simpleName, "handleActionConnectAndSubscribe")
        handleActionConnect(intent)
        // Subscribe
        handleActionSubscribe(intent)
    }

    private fun handleActionPublish(intent: Intent) {
        MQTTServiceLogger.info(this.javaClass.simpleName, "handleActionPublish")
        //Get requestId
        requestId = intent.getStringExtra("reqId") ?: ""
        // get topic
        val topic = intent.getStringExtra("PARAM_TOPIC") ?: ""
        //Get payload
        val payload =
            intent.getByteArrayExtra("payload")
        // Check payload
        payload?.let {
            onPublish(requestId, topic, payload)
        }
    }

    private fun handleCheckConnection(intent: Intent) {
        MQTTServiceLogger.info(this.javaClass.simpleName, "handleCheckConnection")
        val requestId = intent.getStringExtra("reqId")
        // Check requestId
        requestId?.let {
            this.requestId = it
            broadcastConnectionStatus(this.requestId)
        }
    }

    private fun handleActionDisconnect(intent: Intent) {
        MQTTServiceLogger.info(this.javaClass.simpleName, "handleActionDisconnect")
        val requestId = intent.getStringExtra("reqId")
        // Check requestId
        requestId?.let {
            this.requestId = it
            onDisconnect(requestId)
        }
    }

    @Volatile
    private var currentConfig = ""

    private val oldConfig = hashSetOf<String>()
    private var countConnectException = 0

    /**
     * Returns false when it skips an already-connected identical setup or after an exception, and
     * true otherwise, including when an existing client is kept without connecting.
     */
    private fun onConnect(
        requestId: String,
        brokerUrl: String,
        clientId: String,
        username: String?,
        password: String?,
        sslEnable: Boolean,
        thingTypeOnlySubscribeServer: String
    ): Boolean {
        // Recorded before any attempt, so urlBrokerConnect names the last broker tried even if the
        // connect fails.
        mConnectionRequestId = requestId
        urlBrokerConnect = brokerUrl

        try {
            // Skips only when every current setting has been seen before and the connected
            // client's config already contains brokerUrl.
            if (isSameConfiguration()
                && mClient != null
                && mClient?.isConnected() == true && currentConfig.contains(brokerUrl)
            ) {
                return false
            }
            // oldConfig only grows, so isSameConfiguration stays true until some field takes a
            // value never stored before.
            putConfigToMap()
            currentConfig = "$brokerUrl\n\r$username\r\n$password"
            Log.i("MQTTService", "Trying to connect with:\n\r$brokerUrl\n\r$username")

            // currentConfig was just set from brokerUrl, so the middle test is false here. A new
            // client is built only when mClient is null or thingTypeOnlySubscribeServer is
            // non-empty; otherwise the existing client is left as it is.
            if (this.mClient == null || !currentConfig.contains(brokerUrl) || thingTypeOnlySubscribeServer.isNotEmpty()
            ) {
                Log.i("MQTTService", "Creating new MQTT connection")
                // Disconnect mqtt
                if (mClient != null && mClient?.isConnected() == true) {
                    // Topics are kept, so connectComplete on the new client subscribes them again.
                    disconnectWithNoClearTopic()
                }
                try {
                    // The old client is closed before it is replaced, and an error from close does
                    // not stop the rebuild.
                    mClient?.close()
                } catch (e: Exception) {
                    Log.e("MQTTService", "Close MQTT with exception: $e")
                }
                // MemoryPersistence keeps in-flight message state in memory only, so nothing
                // survives the process.
                this.mClient = MqttClient(brokerUrl, clientId, MemoryPersistence())
                // Because mqttCallback is a field of this object, get() returns it here and the
                // callback is always set.
                weakMqttCallback = WeakReference(mqttCallback)
                weakMqttCallback?.get()?.let {
                    mClient!!.setCallback(it)
                }

                val options = MqttConnectOptions().apply {
                    if (username != null && password != null) {
                        userName = username
                        this.password = password.toCharArray()
                    }
                    // Clean sessions are why connectComplete resubscribes. Automatic reconnect is
                    // off because connectionLost runs its own Timer.
                    isCleanSession = true
                    isAutomaticReconnect = false
                    // KEEP_ALIVE_INTERVAL is in seconds. A CONNECT_TIMEOUT of 0 makes Paho wait
                    // until the connect succeeds or fails, with no timeout of its own.
                    keepAliveInterval = KEEP_ALIVE_INTERVAL
                    connectionTimeout = CONNECT_TIMEOUT
                }

                // Each blocking client call waits at most 3000 ms for its token.
                mClient?.timeToWait = 3000L

                // SSL is on only on the openhab path. Its socket factory comes from SSLUtils,
                // built with the ca_openhab raw resource.
                if (sslEnable) {
                    options.socketFactory = SSLUtils
                        .getSSLConfigSelf(applicationContext, R.raw.ca_openhab)
                        .sslContext.socketFactory
                }

                // connectWithResult blocks this thread until the connect completes or fails, and
                // an incomplete token leads to a retry.
                val token = mClient?.connectWithResult(options)
                val result = token?.isComplete ?: false
                if (!result) {
                    Log.i("MQTTService", "Connect with new MQTT connection fail")
                    // The retry is a nested call on the same thread after 500 ms, taking the
                    // no-intent path that chooses the broker again.
                    Thread.sleep(500)
                    handleActionConnect()
                } else {
                    // Allows disconnectWithNoClearTopic to perform a real disconnect on this
                    // client.
                    canDisconnect = true
                }
            }
        } catch (e: Exception) {
            // Counts failures since the last onDisconnect, and retries continue while the count is
            // at most 30. Example: the 31st consecutive failure stops retrying.
            countConnectException++
            Log.e("MQTTService", "Connect with new MQTT connection fail exception: $e")
            try {
                mClient?.close()
            } catch (e: Exception) {
                Log.e("MQTTService", "Close MQTT with exception: $e")
            } finally {
                // With mClient null, the next attempt builds a new client.
                mClient = null
            }
            // This sleep blocks the calling thread. Retries are nested calls, so the exception
            // broadcasts below go out as those calls return, latest failure first.
            Thread.sleep(2000)
            if (countConnectException <= 30) handleActionConnect()
            broadcastException(
                "exception",
                requestId,
                MqttException(e)
            )
            return false
        }
        return true
    }

    /**
     * Reopens the existing client instead of building a new one. It does nothing when there is no
     * client or the client is already connected.
     */
    @Throws(MqttException::class)
    private fun reconnect(requestId: String) {
        // If the initial connect failed.
        // No need to reconnect.
        mClient ?: return

        // If the client is already connected,
        // don't attempt a reconnect.
        if (mClient != null && mClient?.isConnected() == true) {
            MQTTServiceLogger.debug(this.javaClass.simpleName, "Client already connected, nothing to do")
            return
        }

        MQTTServiceLogger.debug(this.javaClass.simpleName, "Reconnecting MQTT")
        mClient?.reconnect()
        canDisconnect = true
    }

    private fun clientIsConnected() = mClient != null && mClient!!.isConnected()

    /**
     * Runs on the calling thread before returning, and returns the completed Job.
     */
    private fun onDisconnect(requestId: String) = launch(start = CoroutineStart.UNDISPATCHED) {

        // With no client, no retry Timer and no remembered topics, this returns before the try
        // block, so the finally block does not run and mShutdown is not set.
        if (mClient == null && scheduleReconnect == null && mTopicsToAutoResubscribe.isEmpty()) {
            Log.i("MQTTService", "No client connected, nothing to disconnect!")
            return@launch
        }

        try {
            Log.i("MQTTService", "onDisconnect - ")
            // The Timer is stopped first so that no tick can reconnect while the client is being
            // closed.
            scheduleReconnect?.purge()
            scheduleReconnect?.cancel()
            scheduleReconnect = null
            // Removing the callback first means no later callback, such as connectionLost, can
            // restart the Timer or send broadcasts.
            mClient?.setCallback(null)
            weakMqttCallback?.clear()
            // Lets in-flight work finish for up to 2000 ms before the connection closes.
            if (clientIsConnected()) mClient?.disconnect(2000)
            mClient?.close()
        } catch (e: Exception) {
            Log.e("MQTTService", "Error while disconnecting from MQTT. Request Id: $requestId", e)
            try {
                // On failure the connection is dropped, waiting at most 500 ms.
                mClient?.disconnectForcibly(500)
            } catch (e: Exception) {
                MQTTServiceLogger.error(
                    this.javaClass.simpleName,
                    "Error while disconnect forcibly",
                    e
                )
            }
        } finally {
            // Runs even after errors. It resets the counters so a later connect gets all its
            // retries, forgets every topic, and flags the service for shutdown at its next start
            // that has no action.
            countConnectException = 0
            countTryReconnect = 0
            mClient = null
            synchronized(mTopicsToAutoResubscribe) { mTopicsToAutoResubscribe.clear() }
            mShutdown = true
        }
    }


    /**
     * Set after a successful connect or reconnect and cleared by the first real disconnect, so a
     * connected session is disconnected here at most once.
     */
    @Volatile
    private var canDisconnect = false
    /**
     * Keeps mTopicsToAutoResubscribe, so the next connectComplete resubscribes. When not connected
     * or already disconnected, it only closes and drops mClient, which makes onConnect build a new
     * client.
     */
    fun disconnectWithNoClearTopic() {
        if (mClient == null) return

        try {
            // A second call on the same session finds canDisconnect false and goes to the close
            // branch.
            if (mClient?.isConnected() == true && canDisconnect) {
                canDisconnect = false
                mClient?.disconnect(300)
                Log.e("MQTTService", "disconnectWithNoClearTopic success")
            } else {
                // Example: called from the first retry tick, the client is not connected, so it is
                // closed and mClient becomes null. Later ticks then return at their null check.
                Log.e("MQTTService", "disconnectWithNoClearTopic fail, MQTTClient was not connected")
                try {
                    mClient?.close()
                } catch (e: Exception) {
                    Log.e("MQTTService", "Close MQTT with exception: $e")
                } finally {
                    mClient = null
                }
            }
        } catch (e: Exception) {
            Log.e("MQTTService", "disconnectWithNoClearTopic fail: $e ")
        }
    }

    /**
     * Set in onDisconnect's finally block and cleared by every queued command. onStartCommand
     * reads it.
     */
    private var mShutdown = false

    /**
     * Subscribes each topic with the same QoS and reports on each one separately. A failure on one
     * topic does not stop the rest.
     */
    fun onSubscribe(
        requestId: String,
        qoS: Int,
        autoResubscribeOnConnect: Boolean,
        vararg topics: String
    ) {
        // An empty list produces one subscriptionError with an empty topic extra.
        if (topics.isEmpty()) {
            broadcastException(
                "subscriptionError",
                requestId,
                Exception("No topics passed to subscribe!"),
                "topic",
                ""
            )
            return
        }
        // When not connected, each topic gets its own subscriptionError and nothing is stored in
        // the map here.
        if (!clientIsConnected()) {
            for (topic in topics) {
                broadcastException(
                    "subscriptionError",
                    requestId,
                    Exception("Can't subscribe to topics, client not connected!"),
                    "topic",
                    topic
                )
            }
            return
        }
        for (topic: String in topics) {
            try {
                Log.i("MQTTService", "Subscribing to topic: $topic with QoS $qoS")
                mClient?.subscribe(topic, qoS)
                // A topic is remembered here only after subscribe returned. handleActionSubscribe
                // stores its topics beforehand, so those come back on the next connect even if
                // this attempt fails.
                if (autoResubscribeOnConnect) {
                    synchronized(mTopicsToAutoResubscribe) { mTopicsToAutoResubscribe[topic] = qoS }
                }
                Log.i("MQTTService", "Successfully subscribed to topic: $topic")
                broadcast(
                    "subscriptionSuccess",
                    requestId,
                    "topic",
                    topic
                )
            } catch (e: Exception) {
                Log.e("MQTTService", "Fail subscribed to topic: $topic with exception \n$e")
                broadcastException(
                    "subscriptionError",
                    requestId,
                    MqttException(e),
                    "topic",
                    topic
                )
            }
        }
    }

    /**
     * Returns without a log when not connected, which leaves the topics in the resubscribe map.
     */
    private fun onUnSubscribe(vararg topics: String) {
        if (topics.isEmpty()) return
        if (!clientIsConnected()) return
        for (topic: String in topics) {
            try {
                mClient?.unsubscribe(topic)
                Log.i("MQTTService", "UnSubscribe topic $topic success")
            } catch (e: MqttException) {
                Log.e("MQTTService", "UnSubscribe topic $topic fail with message:\n\r$e")
            } finally {
                // Removal is in finally, so a topic is forgotten even when the broker call threw
                // an MqttException.
                synchronized(mTopicsToAutoResubscribe) { mTopicsToAutoResubscribe.remove(topic) }
            }
        }
    }

    /**
     * Publishes with QoS 0 only. publishSuccess means publish returned without throwing, not that
     * anyone received the message.
     */
    private fun onPublish(requestId: String, topic: String, payload: ByteArray) {
        if (!clientIsConnected()) {
            broadcastException(
                "exception",
                requestId,
                Exception("Can't publish to topic: $topic, client not connected!")
            )
            return
        }
        try {
            Log.i("MQTTService", "Publishing to topic: $topic, payload with size ${payload.size}")
            val message = MqttMessage(payload)
            message.qos = 0
            mClient!!.publish(topic, message)
            Log.i("MQTTService", "Successfully published to topic: $topic, payload: $payload")
            broadcast("publishSuccess", requestId, "topic", topic)
        } catch (e: Exception) {
            broadcastException("exception", requestId, MqttException(e))
        }
    }

    /**
     * params are key/value pairs. Example: ("topic", "a/b") adds the extra topic=a/b, while an odd
     * count such as ("topic") sends nothing at all, not even type and reqId.
     */
    fun broadcast(type: String, requestId: String, vararg params: String) {
        if (params != null && params.isNotEmpty() && params.size % 2 != 0) return
        val intent =
            Intent().apply {
                action = MQTTServiceCommand.getBroadcastAction()
                putExtra("broadcastType", type)
                putExtra("reqId", requestId)
                if (params != null && params.isNotEmpty()) {
                    var i = 0

                    while (i < params.size - 1) {
                        val key = params[i]
                        val value = params[i + 1]
                        putExtra(key, value)
                        i += 2
                    }
                }
            }
        // LocalBroadcastManager delivers only to receivers in this process.
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    /**
     * Unlike broadcast, the payload is carried as a byte array extra.
     */
    fun broadcastPayload(type: String, requestId: String, payload: ByteArray, topic: String) {
        val intent =
            Intent().apply {
                action = MQTTServiceCommand.getBroadcastAction()
                putExtra("broadcastType", type)
                putExtra("reqId", requestId)
                putExtra("payload", payload)
                putExtra("topic", topic)
            }
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    /**
     * connected is read when the intent is built, so it reflects the client state at that moment.
     */
    fun broadcastConnectionStatus(requestId: String) {
        val intent =
            Intent().apply {
                action = MQTTServiceCommand.getBroadcastAction()
                putExtra(
                    "broadcastType",
                    "connectionStatus"
                )
                putExtra("reqId", requestId)
                putExtra(
                    "connected",
                    mClient != null && mClient?.isConnected() == true
                )
            }

        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    /**
     * An odd params count is not rejected here. The loop stops before a trailing key, so ("topic")
     * adds no extra and the exception is still sent.
     */
    fun broadcastException(
        type: String,
        requestId: String,
        exception: Exception,
        vararg params: String?
    ) {
        val intent =
            Intent().apply {
                action = MQTTServiceCommand.getBroadcastAction()
                putExtra("broadcastType", type)
                putExtra("reqId", requestId)
                // The exception travels as a Serializable extra.
                putExtra("exception", exception)
                if (params != null && params.isNotEmpty()) {
                    var i = 0

                    while (i < params.size - 1) {
                        val key = params[i]
                        val value = params[i + 1]
                        // A null key throws here, while null values are accepted.
                        putExtra(key!!, value)
                        i += 2
                    }
                }
            }

        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    private fun hasOpenhabConfig() =
        openhabUrl.isNotEmpty() && openhabUser.isNotEmpty() && openhabPassword.isNotEmpty()

    /**
     * Disconnects without clearing topics, cancels coroutines started in this scope such as a
     * delayed connect, and stops any retry Timer.
     */
    override fun onDestroy() {
        disconnectWithNoClearTopic()
        super.onDestroy()
        // cancel coroutine
        coroutineContext.cancelChildren()
        isMqttServiceRunning = false
        if (scheduleReconnect != null) {
            scheduleReconnect?.cancel()
        }
    }

    /**
     * Process-wide mutable values, shared by every instance and by any other code that reads them.
     */
    companion object {
        var NAMESPACE = "net.quavidex.mqtt"
        /**
         * Keep-alive interval in seconds, passed to MqttConnectOptions.
         */
        var KEEP_ALIVE_INTERVAL = 20
        var CONNECT_TIMEOUT = 0

        /**
         * Set by onConnect to the broker URL of the latest attempt, whether or not it succeeds.
         */
        var urlBrokerConnect = ""

        /**
         * True from onCreate until onDestroy.
         */
        var isMqttServiceRunning = false
    }

    /**
     * Substring match against currentConfig, which holds the last attempted broker URL, user name
     * and password.
     */
    private fun isConnectOpenHaBroker() = currentConfig.contains(openhabUrl)

    /**
     * Wi-Fi counts as soon as the radio is enabled, even without a network, while mobile counts
     * only when connected.
     */
    fun isDeviceOpenWifiOrCellular(): Boolean {
        val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val isWifi = wm.isWifiEnabled
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
        val isCellular = info != null && info.isConnected
        return isWifi || isCellular
    }

    /**
     * Adds the current values without removing any older ones.
     */
    private fun putConfigToMap() {
        oldConfig.add(serverUrl)
        oldConfig.add(serverUser)
        oldConfig.add(serverPassword)
        oldConfig.add(openhabUrl)
        oldConfig.add(openhabUser)
        oldConfig.add(openhabPassword)
    }

    /**
     * Checks each current value against every value ever stored, not as a set. Example: after
     * configs A and B, A's URL combined with B's user name counts as the same configuration.
     */
    private fun isSameConfiguration() =
        oldConfig.containsAll(
            arrayListOf<String>(
                serverUrl,
                serverUser,
                serverPassword,
                openhabUrl,
                openhabUser,
                openhabPassword
            )
        )
}
