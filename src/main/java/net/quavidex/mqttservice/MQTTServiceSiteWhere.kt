/*
 * Runs an Android background service that drives one Paho MQTT client from command intents and
 * reports every result as a local broadcast. onStartCommand queues each intent that has a
 * non-empty action and posts the service as a Runnable. run takes one queued intent and dispatches
 * it by action to onConnect, onSubscribe, onPublish, onDisconnect or a status broadcast. Outcomes
 * and callback events (arrived messages, connection loss, reconnects) go out as intents carrying a
 * broadcastType and a reqId. The client, the topic-to-QoS map for resubscription and the shutdown
 * flag are shared between the command path and Paho's callback threads.
 */
package net.quavidex.mqttservice

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * The class is also the Runnable handed to post and its own coroutine scope for onDisconnect.
 */
class MQTTServiceSiteWhere : BackgroundService(), Runnable, CoroutineScope {

    /**
     * These are mutable shared settings. KEEP_ALIVE_INTERVAL and CONNECT_TIMEOUT are read only
     * when a new client connects, and they are in seconds, as MqttConnectOptions expects.
     */
    companion object {
        var NAMESPACE = "net.quavidex.mqtt"
        var KEEP_ALIVE_INTERVAL = 60
        var CONNECT_TIMEOUT = 30
        /**
         * Set true in onCreate and false at the end of onDestroy, so other code can check whether
         * an instance is alive.
         */
        var isMqttServiceRunning = false
    }

    /**
     * Null until the first connect and again after onDisconnect; onConnect builds a new client
     * only while this is null.
     */
    private var mClient: MqttClient? = null
    /**
     * Holds the reqId of the latest connect command, which connectComplete reports for a first
     * connection; reconnects get a fresh UUID instead.
     */
    private var mConnectionRequestId: String? = null
    /**
     * Set by onDisconnect's finally block and cleared by every queued command; onStartCommand
     * stops the service while it is set.
     */
    private var mShutdown: Boolean = false

    /**
     * The getter reads job at each call, so job being declared below it does no harm.
     * SupervisorJob keeps one failed child from cancelling the others.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default + job

    /**
     * Cleared in onDisconnect. mqttCallback itself stays strongly held by this service, so get()
     * is non-null when onConnect registers it.
     */
    private var weakMqttCallback: WeakReference<MqttCallbackExtended>? = null
    private val job = SupervisorJob()

    /**
     * Paho calls these on its own threads, so they read mClient and the resubscribe map at the
     * same time as run does.
     */
    private val mqttCallback = object : MqttCallbackExtended {
        override fun connectComplete(reconnect: Boolean, serverURI: String?) {
            // Example: a first connect with reqId "r1" reports "r1", while an automatic reconnect
            // gets a new UUID. If no connect reqId was ever stored, nothing is broadcast.
            val requestId = if (reconnect) UUID.randomUUID().toString() else mConnectionRequestId
            requestId?.let {
                if (reconnect) {
                    MQTTServiceLogger.debug("MQTTServiceSiteWhere reconnect", "Reconnected to $serverURI")
                    // Because Clean Session is true, we need to re-subscribe
                    mTopicsToAutoResubscribe.let {
                        if (it.isNotEmpty()) {
                            MQTTServiceLogger.debug("MQTTServiceSiteWhere reconnect", "auto resubscribing to topics")
                            // Copying under the lock lets the network subscribe calls below run
                            // without holding it; onSubscribe writes to this same map.
                            val topics = synchronized(mTopicsToAutoResubscribe) { mTopicsToAutoResubscribe.toList() }
                            topics.forEach {
                                // Entries are (topic, qos) pairs. Passing true again re-stores
                                // each entry with its saved QoS, and a failing topic gets its own
                                // subscriptionError while the loop continues.
                                onSubscribe(requestId!!, it.second, true, it.first)
                            }
                        }
                    }
                }
                // Status is sent first, so listeners see the connected flag before
                // connectionSuccess.
                broadcastConnectionStatus(requestId)
                broadcast("connectionSuccess", requestId)
            }
        }

        override fun messageArrived(topic: String?, message: MqttMessage?) {
            if (topic != null && message != null) {
                // Each arrival gets a fresh UUID because it answers no command; the raw payload
                // bytes go out unchanged.
                broadcastPayload("messageArrived", UUID.randomUUID().toString(), message.payload, topic)
            }
        }

        override fun connectionLost(cause: Throwable?) {
            // Status and exception carry two different fresh UUIDs, so receivers cannot pair them
            // by reqId.
            broadcastConnectionStatus(UUID.randomUUID().toString())
            broadcastException(
                "exception",
                UUID.randomUUID().toString(),
                Exception(cause)
            )
       }

        override fun deliveryComplete(token: IMqttDeliveryToken?) {
        }
    }
    /**
     * The queue is unbounded, so offer in onStartCommand never fails, and run removes exactly one
     * intent per post.
     */
    private val mIntents = LinkedBlockingQueue<Intent>()
    /**
     * Maps topic to QoS in insertion order, for topics subscribed with autoResubscribeOnReconnect.
     * Every access locks on the map itself, and it is cleared when a new client is created and on
     * disconnect.
     */
    private val mTopicsToAutoResubscribe = LinkedHashMap<String, Int>()


    private fun getParameter(intent: Intent, parameter: String): String {
        // A missing extra becomes "", so a command without a reqId is answered with reqId "".
        return intent.getStringExtra(parameter)?:""
    }

    private fun getSSLEnable(intent: Intent, parameter: String): Boolean {
        return intent.getBooleanExtra(parameter, false)
    }

    private fun broadcast(type: String, requestId: String, vararg params: String) {
        // Example: ("topic", "a/b") adds the extra topic=a/b, while three values throw before
        // anything is sent.
        if (params.isNotEmpty() && params.size.rem(2) != 0)
            throw IllegalArgumentException("Parameters must be passed in the form: PARAM_NAME, paramValue")
        val intent = Intent()
        intent.action = MQTTServiceCommandSw.getBroadcastActionSw()
        intent.putExtra("broadcastType", type)
        intent.putExtra("reqId", requestId)
        if (params.isNotEmpty()) {
            for (i in 0 until params.size step 2) {
                intent.putExtra(params[i], params[i + 1])
            }
        }
        // A local broadcast reaches only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    private fun broadcastPayload(
        type: String,
        requestId: String,
        payload: ByteArray,
        topic: String
    ) {
        val intent = Intent()
        intent.action = MQTTServiceCommandSw.getBroadcastActionSw()
        intent.putExtra("broadcastType", type)
        intent.putExtra("reqId", requestId)
        intent.putExtra("payload", payload)
        intent.putExtra("topic", topic)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    private fun broadcastConnectionStatus(requestId: String) {
        val intent = Intent()
        intent.action = MQTTServiceCommandSw.getBroadcastActionSw()
        intent.putExtra("broadcastType", "connectionStatus")
        intent.putExtra("reqId", requestId)
        // Reads the live client state at send time; with no client it reports false.
        intent.putExtra("connected", mClient?.isConnected?:false)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    private fun broadcastException(
        type: String,
        requestId: String,
        exception: Exception,
        vararg params: String
    ) {
        val intent = Intent()
        intent.action = MQTTServiceCommandSw.getBroadcastActionSw()
        intent.putExtra("broadcastType", type)
        intent.putExtra("reqId", requestId)
        // The exception travels as a Serializable extra.
        intent.putExtra("exception", exception)
        if (params.isNotEmpty()) {
            // Unlike broadcast, an odd count does not throw. For size 3 only i=0 runs and the last
            // value is dropped; for size 0 the range 0..-2 is empty.
            for (i in 0..params.size - 2 step 2) {
                intent.putExtra(params[i], params[i + 1])
            }
        }
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }


    override fun onCreate() {
        super.onCreate()
        isMqttServiceRunning = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // True when action is null or empty: null?.isEmpty() yields null, and null != false. A
        // null intent, as on a sticky restart, skips both branches.
        if (intent != null && intent.action?.isEmpty() != false) {
            MQTTServiceLogger.error(
                "MQTTServiceSiteWhere onStartCommand",
                "null or empty Intent passed, ignoring it!"
            )
        } else if (intent != null) {
            // A new command cancels a pending stop, so a disconnect followed by a connect keeps
            // the service alive.
            mShutdown = false
            mIntents.offer(intent)
            // There is one post per queued intent and run takes one intent each time, so the
            // counts must stay matched or take() blocks.
            post(this)
        }
        // A valid command has just cleared the flag, so at this check only a null or empty-action
        // start after a disconnect reaches stopSelf.
        if (mShutdown) {
            MQTTServiceLogger.debug(javaClass.simpleName, "Shutting down service")
            stopSelf()
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    override fun run() {
        try {
            // Blocks while the queue is empty.
            val intent = mIntents.take()
            val action = intent.action
            val requestId = getParameter(
                intent,
                "reqId"
            )
            when (action) {
                ".mqtt.connect", ".mqtt.connect-and-subscribe" -> {
                    val connected = onConnect(
                        requestId,
                        getParameter(
                            intent,
                            "brokerUrl"
                        ),
                        getParameter(
                            intent,
                            "clientId"
                        ),
                        getParameter(
                            intent,
                            "username"
                        ),
                        getParameter(
                            intent,
                            "password"
                        ),
                        getSSLEnable(
                            intent,
                            "ssl"
                        )
                    )
                    // Subscribes only when onConnect returned true, meaning its connect or
                    // reconnect threw nothing.
                    if (".mqtt.connect-and-subscribe" == action && connected) {
                        val qos = intent.getIntExtra("qos", 0)
                        // Missing topics become an empty array, which onSubscribe answers with a
                        // single subscriptionError.
                        val topics = intent.getStringArrayExtra("topics")?: arrayOf()
                        val autoResubscribe = intent.getBooleanExtra("autoResubscribeOnReconnect", false)
                        onSubscribe(requestId, qos, autoResubscribe, *topics)
                    }
                }
                ".mqtt.disconnect" -> onDisconnect(requestId)
                ".mqtt.subscribe" -> {
                    val qos = intent.getIntExtra("qos", 0)
                    val autoResubscribeOnConnect = intent.getBooleanExtra("autoResubscribeOnReconnect", false)
                    val topics = intent.getStringArrayExtra("topics")?: arrayOf()
                    onSubscribe(requestId, qos, autoResubscribeOnConnect,*topics)

                }
                ".mqtt.publish" -> {
                    val topic = getParameter(
                        intent,
                        "topic"
                    )
                    // A missing payload throws here, and the outer catch only logs it, so no reply
                    // broadcast is sent.
                    val payload = intent.getByteArrayExtra("payload")!!
                    onPublish(requestId, topic, payload)
                }
                ".mqtt.check-connection" -> broadcastConnectionStatus(requestId)
            }
        } catch (e: Exception) {
            // A failure anywhere in the dispatch is logged and the command dropped; later queued
            // commands still run.
            MQTTServiceLogger.error(javaClass.simpleName, "Error while processing command", e)
        }

    }

    /**
     * Parses base 10; null or non-numeric input such as "12a" is logged and yields 0.
     */
    private fun getInt(string: String?): Int {
        return try {
            Integer.parseInt(string, 10)
        } catch (t: Throwable) {
            MQTTServiceLogger.error(
                javaClass.simpleName,
                "Unparsable string: " + string + ", returning 0"
            )
            0
        }

    }

    private fun onConnect(
        requestId: String,
        brokerUrl: String,
        clientId: String,
        username: String?,
        password: String?,
        sslEnable: Boolean): Boolean {
        MQTTServiceLogger.debug(
            javaClass.simpleName,
            "$requestId Connect to $brokerUrl with user: $username"
        )
        // Stored before connecting so that connectComplete, which Paho calls on success, can
        // report this reqId.
        this.mConnectionRequestId = requestId
        try {
            // With an existing client only reconnect runs, and this command's brokerUrl, clientId
            // and credentials are not applied.
            if (mClient == null) {
                MQTTServiceLogger.debug("MQTTServiceSiteWhere: connect", "Creating new MQTT connection")
                // A new client starts with no remembered topics.
                synchronized(mTopicsToAutoResubscribe) { mTopicsToAutoResubscribe.clear() }
                mClient = MqttClient(
                    brokerUrl,
                    clientId,
                    MemoryPersistence()
                )
                weakMqttCallback = WeakReference(mqttCallback)
                weakMqttCallback?.get()?.let { mClient!!.setCallback(it) }
                val options = MqttConnectOptions()
                // Credentials are sent only when username is non-empty and password is non-null;
                // otherwise no user name or password is set.
                if (!username.isNullOrEmpty() && password != null) {
                    options.userName = username
                    options.password = password.toCharArray()
                }

                options.isCleanSession = true
                // Automatic reconnect makes Paho call connectComplete with reconnect=true, where
                // the saved topics are restored.
                options.isAutomaticReconnect = true
                options.keepAliveInterval = KEEP_ALIVE_INTERVAL
                options.connectionTimeout = CONNECT_TIMEOUT
                // Blocks this thread until connected or failed; a failure goes to the catch below.
                mClient!!.connect(options)

                MQTTServiceLogger.debug("MQTTServiceSiteWhere: connect", "Connected")

            } else {
                reconnect(requestId)
            }
            return true
        } catch (e: Exception) {
            // Any failure, including one from the client constructor, is wrapped in MqttException
            // and broadcast under the command's reqId.
            broadcastException("exception", requestId, MqttException(e))
            return false
        }

    }

    private fun reconnect(requestId: String) {
        // Does nothing when there is no client; a client that is already connected is left alone.
        mClient?.let {
           if (it.isConnected) {
               MQTTServiceLogger.debug("MQTTServiceSiteWhere: reconnect", "Client already connected, nothing to do")
           }
           else {
               MQTTServiceLogger.debug("MQTTServiceSiteWhere: reconnect", "Reconnecting MQTT")
               it.reconnect()
           }
        }
    }

    private fun clientIsConnected(): Boolean {
            // Returns false when no client exists.
            return mClient?.isConnected?:false
    }


    /**
     * Runs on the calling thread before returning, and returns the completed Job.
     */
    private fun onDisconnect(requestId: String) = launch(start = CoroutineStart.UNDISPATCHED) {
        // This early return comes before the try, so the finally block is skipped and mShutdown is
        // left unchanged.
        if (mClient == null) {
            MQTTServiceLogger.info(
                "MQTTServiceSiteWhere: onDisconnect",
                "No client connected, nothing to disconnect!"
            )
            return@launch
        }
        try {
            MQTTServiceLogger.debug("MQTTServiceSiteWhere onDisconnect", "Disconnecting MQTT")
            // Detaching the callback first keeps connectionLost from broadcasting during a
            // deliberate disconnect.
            mClient?.setCallback(null)
            weakMqttCallback?.clear()
            //Wait 2 Seconds for pending publish
            if (clientIsConnected()) mClient?.disconnect(2000)
        }
        catch (e : Exception) {
            MQTTServiceLogger.error("MQTTServiceSiteWhere: onDisconnect",
                "Error while disconnecting from MQTT. Request Id: $requestId", e)
            try {
                // Reached only when the graceful disconnect throws; mClient is non-null here
                // because the null case returned above.
                mClient!!.disconnectForcibly(500) // Wait 500ms at max to complete outgoing messages
            }
            catch (e: Exception) {
                MQTTServiceLogger.error(
                    "MQTTServiceSiteWhere: onDisconnect", "Error while disconnect forcibly", e)
            }
        }
        finally {
            // Runs whenever a client was found, so the next connect builds a new client.
            try {
                // A close error is only logged, so the reset below still happens.
                mClient?.close()
            } catch (e: Exception) {
                MQTTServiceLogger.error("MQTTServiceSiteWhere: onDisconnect", "Error while closing client", e)
            }
            mClient = null
            synchronized(mTopicsToAutoResubscribe) { mTopicsToAutoResubscribe.clear() }
            // The next onStartCommand without a valid command will now stop the service.
            mShutdown = true
        }
    }


    /**
     * Subscribe to all topics in parameter
     * @param requestId request id of the subscription command
     * @param qos of subscription
     * @param autoResubscribeOnConnect flag to enable autoresubscription when connection is (re)established
     */
    private fun onSubscribe(requestId: String, qos: Int, autoResubscribeOnConnect: Boolean, vararg topic: String) {

        // An empty topic list produces one error with an empty topic extra.
        if (topic.isEmpty()) {
            broadcastException(
                "subscriptionError",
                requestId,
                Exception("No topics passed to subscribe!"),
                "topic",
                "")
        } else if (!clientIsConnected()) {
            // When not connected, each topic gets its own error and nothing is recorded for
            // resubscription.
            topic.forEach {
                broadcastException(
                    "subscriptionError",
                    requestId,
                    Exception("Can't subscribe to topics, client not connected!"),
                    "topic",
                    it
                )
            }
        } else {
            topic.forEach {
                // Each topic is tried on its own. For ["a","b"] with "a" failing, a gets
                // subscriptionError and b still gets subscriptionSuccess.
                try {
                    MQTTServiceLogger.debug("MQTTServiceSiteWhere: onSubscribe", "Subscribing to topic: $it with QoS $qos")
                    mClient!!.subscribe(it, qos)
                    // A topic is stored only after its subscribe succeeds; a later subscribe to
                    // the same topic overwrites its QoS.
                    if (autoResubscribeOnConnect)
                        synchronized(mTopicsToAutoResubscribe) { mTopicsToAutoResubscribe[it] = qos }
                    MQTTServiceLogger.debug(
                        "MQTTServiceSiteWhere: onSubscribe",
                        "Successfully subscribed to topic: $it"
                    )
                    broadcast("subscriptionSuccess", requestId,
                        "topic", it
                    )
                } catch (e: Exception) {
                    broadcastException(
                        "subscriptionError",
                        requestId,
                        MqttException(e),
                        "topic",
                        it
                    )
                }
            }
        }
    }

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
            MQTTServiceLogger.debug(
                "onPublish",
                "Publishing to topic: $topic, payload with size ${payload.size}")
            val mqttMessage = MqttMessage(payload)
            // QoS is fixed at 0, so publishSuccess only means that publish returned, not that the
            // broker received the message.
            mqttMessage.qos = 0
            mClient!!.publish(topic, mqttMessage)
            MQTTServiceLogger.debug(
                "onPublish",
                "Successfully published to topic: $topic, payload: $payload"
            )
            broadcast("publishSuccess", requestId,
                "topic", topic
            )

        } catch (e: Exception) {
            broadcastException("exception", requestId, MqttException(e))
        }

    }

    override fun onDestroy() {
        // The disconnect runs to completion before super.onDestroy().
        onDisconnect("MQTTServiceSiteWhere@onDestroy")
        super.onDestroy()
        // Cleared after super.onDestroy, so the flag stays true for the whole teardown.
        isMqttServiceRunning = false
    }

}
