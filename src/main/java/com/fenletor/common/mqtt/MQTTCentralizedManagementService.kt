/*
 * Runs an Android service that owns one MQTT client and lets the app subscribe, unsubscribe and
 * publish through EventBus events. onStartCommand reads a Launcher from the intent, builds the
 * client and posts the first connect to a background HandlerThread; results come back through
 * listeners that hold the service by WeakReference. Broker messages are parsed as JSON and
 * re-posted as OutgoingMessage events, and so are status reports. Requests are queued on a second
 * HandlerThread, where each runnable retries until it succeeds or the service is destroyed. The
 * live subscription list, its parallel QoS array and a resubscription cache are shared state that
 * is replaced whole on each change.
 */
package com.fenletor.common.mqtt

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.util.Log
import android.widget.Toast
import com.orhanobut.logger.Logger
import java.io.Serializable
import java.lang.ref.WeakReference
import java.util.Arrays
import java.util.concurrent.CountDownLatch
import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.MqttPersistenceException
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

/**
 * A started service with no binding. A component starts it with an intent that carries a Launcher
 * under Launcher.name, and stops it to tear the connection down.
 */
class MQTTCentralizedManagementService : Service() {
    companion object {
        val TAG = "MQTTCentralizedManagementService"
        /**
         * Set at the start of every onStartCommand, before the intent is checked, and cleared in
         * onDestroy. Because it lives in the companion, the whole process shares it.
         */
        var isServiceRunning = false
    }

    /**
     * Generated fresh on each start by MqttClient.generateClientId. It names the client, appears
     * in log lines and forms part of the client's own topic.
     */
    private lateinit var clientId: String
    private lateinit var brokerURI: String
    /**
     * Most of these lateinit fields are set only in onStartCommand. Code that can run without a
     * successful start, such as onDestroy after a start that threw, has to check isInitialized
     * before using them.
     */
    private lateinit var mMQTTAndroidClient: MqttAndroidClient
    private lateinit var mMQTTConnectionListener: MQTTConnectionListener
    private lateinit var mCallback: MQTTCallback
    private lateinit var mMqttConnectOptions: MqttConnectOptions
    /**
     * The background thread runs connect attempts and their 15-second retries. The communication
     * thread runs subscribe, unsubscribe and publish runnables one at a time, so a request stuck
     * retrying delays every request queued after it.
     */
    private lateinit var mBackgroundThread: HandlerThread
    private lateinit var mCommunicationThread: HandlerThread
    private lateinit var mBackgroundHandler: Handler
    private lateinit var mCommunicationHandler: Handler
    /**
     * Set at the end of onDestroy. The retry loops in the runnables poll it so they can stop.
     */
    private var isDestroyed = false
    /**
     * Becomes true at the first connectComplete and is never reset. It means the client has
     * connected at least once, not that it is connected now, and the runnables and
     * sendOutMQTTStatus use it as a gate before calling the client.
     */
    private var isConnectionCompletedOnce = false
    private var isAutomaticReconnect = false
    private var isCleanSession = true
    /**
     * The value is in seconds. It is also passed to each communication runnable as its retry
     * delay.
     */
    private var keepAliveInterval = 60
    /**
     * Holds the Launcher topics plus this client's own topic. They are subscribed after an
     * explicit connect completes, and again on a reconnect until the broker has confirmed them.
     */
    private lateinit var mInitializeSubscriptionTopic: Array<String>
    private lateinit var mInitializeSubscritionQoS: IntArray
    /**
     * Holds topics that connectionLost moved out of the live list under a clean session, waiting
     * to be resubscribed on reconnect. It is emptied when a resubscription through
     * MQTTSubscriptionListener succeeds.
     */
    private lateinit var mCachedSubscriptionTopic: Array<String>
    private lateinit var mCachedQoS: IntArray
    /**
     * Live list of topics the broker has confirmed. Entry i of mSubscriptionQoS is the QoS for
     * entry i here, so every change must update both arrays in step.
     */
    private lateinit var mSubscriptionTopic: Array<String>
    private lateinit var mSubscriptionQoS: IntArray

    /**
     * Start parameters, passed as a Serializable intent extra. topic and qos are parallel arrays,
     * and the client's own topic is topicPrefix + clientId + "/".
     */
    data class Launcher(
        val brokerURI: String,
        val topicPrefix: String,
        val topic: Array<String>,
        val qos: IntArray,
        val isAutomaticReconnect: Boolean,
        val isCleanSession: Boolean,
        val keepAliveInterval: Int
    ) : Serializable {
        companion object {
            /**
             * Key of the intent extra that onStartCommand reads.
             */
            const val name = "Launcher"
        }
    }

    /**
     * Events carried on the default EventBus. The Topic subclasses are requests the service
     * handles, OutgoingMessage is what it posts back, and GetConnectionStatus asks for a status
     * OutgoingMessage.
     */
    sealed class MQTTEvent {
        sealed class Topic {
            /**
             * topic and qos are parallel. SubscriptionRunnable reads qos at the same index as each
             * topic it keeps, so qos must be at least as long as topic.
             */
            data class Subscribe(val topic: Array<String>, val qos: IntArray) : Topic()
            data class Unsubscribe(val topic: Array<String>) : Topic()
            /**
             * message is sent as its UTF-8 bytes, since Kotlin's toByteArray uses UTF-8 by
             * default.
             */
            data class PublishMessage(
                val topic: String,
                val message: String,
                val qos: Int,
                val isRetained: Boolean
            ) : Topic()
        }
        /**
         * Carries either a broker message parsed as a JSON object or a connectionStatus report
         * built by sendOutMQTTStatus.
         */
        data class OutgoingMessage(val jsonObject: JSONObject) : MQTTEvent()
        object GetConnectionStatus : MQTTEvent()
    }

    /**
     * Only the two worker threads are started here. The client is built in onStartCommand because
     * its settings come from the start intent.
     */
    override fun onCreate() {
        mBackgroundThread = HandlerThread("MQTTCentralizedManagementService-BackgroundThread", Process.THREAD_PRIORITY_BACKGROUND)
        mBackgroundThread.start()
        mBackgroundHandler = Handler(mBackgroundThread.looper)

        mCommunicationThread = HandlerThread("MQTTCentralizedManagementService-SubscriptionThread", Process.THREAD_PRIORITY_BACKGROUND)
        mCommunicationThread.start()
        mCommunicationHandler = Handler(mCommunicationThread.looper)
    }

    /**
     * Returns null, so the service cannot be bound and is driven only through start intents and
     * EventBus.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        isServiceRunning = true

        // A start with no intent, or with no Launcher as checked below, quits both worker threads
        // and throws before any client is built.
        if (intent == null) {
            mBackgroundThread.quit()
            mCommunicationThread.quit()
            throw NoSuchElementException()
        }

        val launcher = intent.getSerializableExtra(Launcher.name) as? Launcher ?: run {
            mBackgroundThread.quit()
            mCommunicationThread.quit()
            throw NoSuchElementException()
        }

        // A repeated start while the service is already registered returns before any setup. The
        // existing client, id and topics are kept and the new Launcher is ignored.
        if (EventBus.getDefault().isRegistered(this)) return START_NOT_STICKY
        EventBus.getDefault().register(this)

        // 初始化MQTT連線
        clientId = MqttClient.generateClientId()
        // In the next lines, Launcher topics ["a"] with prefix "p/" become ["a", "p/<clientId>/"],
        // and QoS [0] becomes [0, 1]. Both arrays keep the same length.
        brokerURI = launcher.brokerURI
        // 加上此客戶端專屬的主題
        mInitializeSubscriptionTopic = launcher.topic.plus("${launcher.topicPrefix}$clientId/")
        // 專屬主題的QoS
        mInitializeSubscritionQoS = launcher.qos.plus(1)
        // The live and cached lists all start empty. They fill only after the broker confirms
        // subscriptions.
        mSubscriptionTopic = arrayOf()
        mSubscriptionQoS = intArrayOf()
        mCachedSubscriptionTopic = arrayOf()
        mCachedQoS = intArrayOf()

        isAutomaticReconnect = launcher.isAutomaticReconnect
        isCleanSession = launcher.isCleanSession
        keepAliveInterval = launcher.keepAliveInterval

        // The callback starts with isInitialized false. MQTTInitializeSubscriptionListener sets it
        // once the initial topics are confirmed, and connectComplete reads it to decide what to
        // subscribe on a reconnect.
        mCallback = MQTTCallback(false, isCleanSession, WeakReference(this), clientId)
        mMQTTConnectionListener = MQTTConnectionListener(WeakReference(this), clientId)
        // The client takes its id from the callback, which holds the clientId generated above.
        // setCallback wires up connectionLost, messageArrived, deliveryComplete and
        // connectComplete before the first connect is posted.
        mMQTTAndroidClient = MqttAndroidClient(applicationContext, brokerURI, mCallback.clientId).also { it.setCallback(mCallback) }

        mMqttConnectOptions = MqttConnectOptions()
        mMqttConnectOptions.isAutomaticReconnect = isAutomaticReconnect
        mMqttConnectOptions.isCleanSession = isCleanSession // cleanSession: true，表示斷開連接後不保留狀態訊息
        mMqttConnectOptions.keepAliveInterval = keepAliveInterval // 心跳維持間隔
        // The connect is posted to the background thread instead of running here. Its outcome
        // arrives through mMQTTConnectionListener and mCallback.
        mBackgroundHandler.post(ConnectMQTTServerRunnable(WeakReference(this)))
        Toast.makeText(applicationContext, "Start MQTT Service", Toast.LENGTH_SHORT).show()
        Logger.i("MQTT Service Has Started\nClient Id: $clientId")
        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // new start intents are pending.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        isServiceRunning = false

        EventBus.getDefault().unregister(this)

        Toast.makeText(applicationContext, "Stop MQTT Service", Toast.LENGTH_SHORT).show()

        // Pending connect retries and queued requests are dropped before the threads quit. A
        // runnable already inside its retry loop ends only when it next sees isDestroyed, which is
        // set at the end of this method.
        mBackgroundHandler.removeCallbacksAndMessages(null)
        mBackgroundThread.quit()
        mCommunicationHandler.removeCallbacksAndMessages(null)
        mCommunicationThread.quit()
        // A client that ever connected is disconnected with a quiesce time of zero. One that was
        // built but never connected is only closed.
        if (isConnectionCompletedOnce) {
            try {
                mMQTTAndroidClient.disconnect(0L)
            } catch (e: MqttException) {
                Logger.e(e, "throwable")
            }
        } else if (::mMQTTAndroidClient.isInitialized) {
            // paho's disconnect already drops the client's connection, so close only one never connected.
            mMQTTAndroidClient.close()
        }
        // unregisterResources runs in both cases. It is guarded because a start that threw leaves
        // the client unset.
        if (::mMQTTAndroidClient.isInitialized) mMQTTAndroidClient.unregisterResources()

        super.onDestroy()

        // This is set after super.onDestroy, so during teardown a retry loop can still read false.
        isDestroyed = true

        Logger.i("MQTT Has Been Service Destroyed\nClient Id: $clientId")
    }

    /**
     * Runs on the background thread. A thrown MqttException stops the service, while a failure
     * reported later goes to MQTTConnectionListener.onFailure, which schedules another attempt.
     */
    private fun connectMQTTServer() {
        try {
            Logger.i("Start Connecting To The Broker: $brokerURI, Client Id: $clientId")
            mMQTTAndroidClient.connect(mMqttConnectOptions, null, mMQTTConnectionListener)
        } catch (e: MqttException) {
            Toast.makeText(applicationContext, "MQTT Service Error", Toast.LENGTH_LONG).show()
            Logger.e(e, "throwable")
            stopSelf()
        }
    }

    /**
     * Uses its own listener, so a success marks the callback initialized and leaves the cache
     * alone.
     */
    private fun initializeSubscription() {
        subscribeTopic(mInitializeSubscriptionTopic, mInitializeSubscritionQoS, MQTTInitializeSubscriptionListener(WeakReference(this)))
    }

    /**
     * With a null listener, a MQTTSubscriptionListener is created, and its success empties the
     * cache; connectComplete uses this path to resubscribe cached topics. A NullPointerException
     * is taken to mean the service was torn down and is only logged.
     */
    private fun subscribeTopic(topic: Array<String>, qos: IntArray, listener: IMqttActionListener?) {
        val actionListener = listener ?: MQTTSubscriptionListener(WeakReference(this), topic, qos)
        try {
            mMQTTAndroidClient.subscribe(topic, qos, null, actionListener)
        } catch (e: MqttException) {
            Toast.makeText(applicationContext, "MQTT Service Error", Toast.LENGTH_LONG).show()
            Logger.e(e, "throwable")
            stopSelf()
        } catch (e: NullPointerException) {
            Logger.v("MQTT Service Has Been Destroyed And The Above Operations Will Be Cancelled")
        }
    }

    /**
     * The subscribe, unsubscribe and publish handlers run on an EventBus background thread and
     * only enqueue a runnable, so the poster never waits. keepAliveInterval becomes each
     * runnable's retry delay in seconds.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: MQTTEvent.Topic.Subscribe) {
        mCommunicationHandler.post(SubscriptionRunnable(WeakReference(this), event, keepAliveInterval))
    }
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: MQTTEvent.Topic.Unsubscribe) {
        mCommunicationHandler.post(UnsubscribeRunnable(WeakReference(this), event, keepAliveInterval))
    }
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: MQTTEvent.Topic.PublishMessage) {
        mCommunicationHandler.post(PublishMessageRunnable(WeakReference(this), event, keepAliveInterval))
    }
    /**
     * Status requests are answered on the main thread by posting an OutgoingMessage back.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MQTTEvent.GetConnectionStatus) {
        sendOutMQTTStatus()
    }

    /**
     * Before any successful connect the status is false, and the client is not asked. After that
     * it is the client's isConnected, with any exception from that call reported as false. The
     * event looks like {"action":"connectionStatus","status":true}.
     */
    private fun sendOutMQTTStatus() {
        val status = if (isConnectionCompletedOnce) {
            try {
                mMQTTAndroidClient.isConnected
            } catch (e: Exception) {
                false
            }
        } else {
            isConnectionCompletedOnce
        }
        EventBus.getDefault().post(MQTTEvent.OutgoingMessage(JSONObject().apply {
            put("action", "connectionStatus")
            put("status", status)
        }))
    }

    /**
     * Called after each successful explicit connect. Up to 500 messages published while offline
     * are held in memory only; when the buffer is full, the oldest is deleted to make room.
     */
    private fun setupMQTTClientOfflinePublishMessageBuffer() {
        try {
            mMQTTAndroidClient.setBufferOpts(DisconnectedBufferOptions().also {
                it.isBufferEnabled = true
                it.bufferSize = 500
                it.isPersistBuffer = false
                it.isDeleteOldestMessages = true
            })
        } catch (e: NullPointerException) {
            Logger.v("MQTT Service Has Been Destroyed And The Above Operations Will Be Cancelled")
        }
    }

    /**
     * Does nothing once the service has been collected. Otherwise it starts one connect attempt.
     */
    private class ConnectMQTTServerRunnable(val weakReference: WeakReference<MQTTCentralizedManagementService>) : Runnable {
        override fun run() {
            weakReference.get()?.connectMQTTServer() ?: return
        }
    }

    /**
     * Handles the result of initializeSubscription. On success, the initial topics are appended to
     * the live list and the callback is marked initialized. On failure nothing is retried here,
     * and isInitialized stays false, so the next reconnect tries the initial set again.
     */
    private class MQTTInitializeSubscriptionListener(val weakReference: WeakReference<MQTTCentralizedManagementService>) : IMqttActionListener {
        override fun onSuccess(asyncActionToken: IMqttToken?) {
            weakReference.get()?.let {
                it.mCallback.isInitialized = true
                it.mSubscriptionTopic = it.mSubscriptionTopic.plus(it.mInitializeSubscriptionTopic)
                it.mSubscriptionQoS = it.mSubscriptionQoS.plus(it.mInitializeSubscritionQoS)
                Logger.d("MQTT Initialize Topic${Arrays.toString(it.mInitializeSubscriptionTopic)} Subscription Success\nStatus: ${Arrays.toString(it.mSubscriptionTopic)},${Arrays.toString(it.mSubscriptionQoS)}")
            } ?: return
        }

        override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
            weakReference.get()?.let {
                Logger.w("MQTT Initialize Topic${Arrays.toString(it.mInitializeSubscriptionTopic)} Subscription Failed")
            } ?: return
        }
    }

    /**
     * Handles the resubscription of cached topics after a clean-session reconnect. Success appends
     * topic and qos to the live lists and empties the whole cache. Failure leaves the cache as it
     * is for the next reconnect.
     */
    private class MQTTSubscriptionListener(val weakReference: WeakReference<MQTTCentralizedManagementService>, val topic: Array<String>, val qos: IntArray) : IMqttActionListener {
        override fun onSuccess(asyncActionToken: IMqttToken?) {
            weakReference.get()?.let {
                it.mSubscriptionTopic = it.mSubscriptionTopic.plus(topic)
                it.mSubscriptionQoS = it.mSubscriptionQoS.plus(qos)
                it.mCachedSubscriptionTopic = arrayOf()
                it.mCachedQoS = intArrayOf()
                Logger.d("MQTT Topic${Arrays.toString(topic)} Subscription Success\nStatus: ${Arrays.toString(it.mSubscriptionTopic)},${Arrays.toString(it.mSubscriptionQoS)}")
            } ?: return
        }

        override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
            Logger.w("MQTT Topic${Arrays.toString(topic)} Subscription Failed")
        }
    }

    /**
     * Receives the result of each explicit connect call made by connectMQTTServer.
     */
    private class MQTTConnectionListener(val weakReference: WeakReference<MQTTCentralizedManagementService>, val clientId: String) : IMqttActionListener {
        override fun onSuccess(asyncActionToken: IMqttToken) {
            weakReference.get()?.let {
                Toast.makeText(it.applicationContext, "MQTT Connection Succeeded", Toast.LENGTH_SHORT).show()
                Logger.d("MQTT Connection[$clientId] Succeeded Between ${it.brokerURI}")
                it.setupMQTTClientOfflinePublishMessageBuffer()
            } ?: return
        }
        override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable) {
            weakReference.get()?.let {
                Toast.makeText(it.applicationContext, "MQTT Connection Failed", Toast.LENGTH_SHORT).show()
                Logger.w("MQTT Connection[$clientId] Failed Between ${it.brokerURI}")
                // A failed connect is retried on the background thread every 15000 ms until one
                // succeeds or onDestroy clears the handler queue.
                it.mBackgroundHandler.postDelayed(ConnectMQTTServerRunnable(weakReference), 15000)
            } ?: return
        }
    }

    /**
     * isInitialized records whether the initial topics were confirmed. isCleanSession is a copy of
     * the option fixed at start.
     */
    private class MQTTCallback(var isInitialized: Boolean, val isCleanSession: Boolean, val weakReference: WeakReference<MQTTCentralizedManagementService>, val clientId: String) : MqttCallbackExtended {
        /**
         * With a clean session the broker drops subscriptions on disconnect. The live list is
         * added to the cache, which keeps topics not yet resubscribed, and emptied, so
         * connectComplete can resubscribe from the cache. The
         * emptied list also lets SubscriptionRunnable's duplicate filter accept those topics
         * again. With a persistent session the lists are left as they are.
         */
        override fun connectionLost(cause: Throwable?) {
            Logger.w("MQTT Connection[$clientId] Lost")
            weakReference.get()?.let {
                // The status goes out before the lists change, so listeners hear of the loss even
                // with a persistent session.
                it.sendOutMQTTStatus()
                if (!isCleanSession) return
                // Example: cache ["x"] and live ["a","b"] become cache ["x","a","b"] and live [].
                it.mCachedSubscriptionTopic = it.mCachedSubscriptionTopic.plus(it.mSubscriptionTopic)
                it.mCachedQoS = it.mCachedQoS.plus(it.mSubscriptionQoS)
                it.mSubscriptionTopic = arrayOf()
                it.mSubscriptionQoS = intArrayOf()
            }
        }

        /**
         * Each payload is parsed as JSON object text. Anything else throws JSONException and is
         * logged and dropped, so only parsed objects reach EventBus subscribers.
         */
        override fun messageArrived(topic: String?, message: MqttMessage?) {
            Log.d(TAG, "MQTT Connection[$clientId] Received Message: <topic: $topic, message: $message>")
            // 沒訊息就直接退出
            message ?: return
            try {
                EventBus.getDefault().post(MQTTEvent.OutgoingMessage(JSONObject(message.toString())))
            } catch (e: JSONException) {
                Logger.e(e, "throwable", message)
            }
        }

        /**
         * Only logs the delivery. A null token logs an empty message.
         */
        override fun deliveryComplete(token: IMqttDeliveryToken?) {
            Logger.d("MQTT Connection[$clientId]: Publishing Message<${token?.message ?: ""}> Has Been Completed")
        }

        /**
         * Runs for explicit connects and for automatic reconnects, and marks the client as having
         * connected before the status is sent.
         */
        override fun connectComplete(reconnect: Boolean, serverURI: String?) {
            Logger.d("MQTT Connection[$clientId] Completed")
            weakReference.get()?.let {
                it.isConnectionCompletedOnce = true
                it.sendOutMQTTStatus()
                // On a reconnect before the initial topics were ever confirmed, the initial set is
                // tried again instead of the cache. Otherwise only a clean session needs
                // resubscribing, from the cache that connectionLost filled, because a persistent
                // session keeps its subscriptions on the broker.
                if (reconnect) {
                    if (!isInitialized) {
                        it.initializeSubscription()
                        return
                    }
                    if (!isCleanSession) return
                    it.subscribeTopic(it.mCachedSubscriptionTopic, it.mCachedQoS, null)
                } else if (!reconnect) {
                    it.initializeSubscription()
                }
            }
        }
    }

    /**
     * Runs on the communication thread and blocks it until the subscription succeeds or the
     * service is destroyed.
     */
    private class SubscriptionRunnable(val weakReference: WeakReference<MQTTCentralizedManagementService>, val event: MQTTEvent.Topic.Subscribe, val retryInterval: Int) : Runnable {
        override fun run() {
            weakReference.get()?.let {
                if (it.isDestroyed) return
                // Drops topics already in the live list and keeps the QoS at the same index.
                // Example: request ["a","b"] with QoS [0,1] and live ["a"] leave ["b"] with QoS
                // [1]. If every topic is already live, nothing is sent.
                val filterIndex = mutableListOf<Int>()
                for ((index, topic) in event.topic.withIndex()) {
                    if (!it.mSubscriptionTopic.contains(topic)) filterIndex.add(index)
                }
                if (filterIndex.size == 0) {
                    Logger.w("Subscribe Duplicate Topic: ${Arrays.toString(event.topic)}")
                    return
                }
                val finalTopic = mutableListOf<String>()
                val finalQoS = mutableListOf<Int>()
                for (index in filterIndex) {
                    finalTopic.add(event.topic[index])
                    finalQoS.add(event.qos[index])
                }
                val validSubscriptionTopics = finalTopic.toTypedArray()
                val validQoSs = finalQoS.toIntArray()
                // Each pass sends one subscribe and waits on the latch for its result, so the
                // attempt is finished before the retry decision. Before any connect, the pass
                // counts down at once and only waits out the retry delay.
                while (!it.isDestroyed) {
                    val latch = CountDownLatch(1)
                    var isSuccess = false
                    if (it.isConnectionCompletedOnce) {
                        try {
                            it.mMQTTAndroidClient.subscribe(validSubscriptionTopics, validQoSs, null, object : IMqttActionListener {
                                override fun onSuccess(asyncActionToken: IMqttToken?) {
                                    // Written in the callback and read after await. Because
                                    // countDown follows the write, the value is visible to the
                                    // waiting thread.
                                    isSuccess = true
                                    it.mSubscriptionTopic = it.mSubscriptionTopic.plus(validSubscriptionTopics)
                                    it.mSubscriptionQoS = it.mSubscriptionQoS.plus(validQoSs)
                                    Logger.d("MQTT Topic${Arrays.toString(event.topic)} Subscription Success\nStatus: ${Arrays.toString(it.mSubscriptionTopic)},${Arrays.toString(it.mSubscriptionQoS)}")
                                    latch.countDown()
                                }
                                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                                    Logger.w("MQTT Topic${Arrays.toString(event.topic)} Subscription Failed")
                                    latch.countDown()
                                }
                            })
                        } catch (e: MqttException) {
                            Toast.makeText(it.applicationContext, "Subscribe Error", Toast.LENGTH_LONG).show()
                            Logger.e(e, "throwable")
                            // A thrown exception ends the request with no retry, unlike a failure
                            // reported through onFailure.
                            return
                        } catch (e: NullPointerException) {
                            Logger.v("MQTT Service Has Been Destroyed And The Above Operations Will Be Cancelled")
                            return
                        }
                    } else {
                        Logger.i("Unable To Subscribe To Topic When MQTT Service Is Not Connected Yet")
                        latch.countDown()
                    }
                    latch.await()
                    if (isSuccess) break
                    Logger.w("Retry After $retryInterval Second Interval")
                    // Example: with keepAliveInterval 60, each failed pass sleeps 60000 ms, and
                    // isDestroyed is checked only after the sleep ends.
                    Thread.sleep(retryInterval * 1000L)
                }
            } ?: return
        }
    }

    /**
     * Same blocking retry loop as SubscriptionRunnable, but the live list is trimmed only after
     * the broker confirms the unsubscribe.
     */
    private class UnsubscribeRunnable(val weakReference: WeakReference<MQTTCentralizedManagementService>, val event: MQTTEvent.Topic.Unsubscribe, val retryInterval: Int) : Runnable {
        override fun run() {
            weakReference.get()?.let {
                while (!it.isDestroyed) {
                    val latch = CountDownLatch(1)
                    var isSuccess = false
                    if (it.isConnectionCompletedOnce) {
                        try {
                            // No filter runs first, so every requested topic is sent to the broker
                            // even when it is not in the live list.
                            it.mMQTTAndroidClient.unsubscribe(event.topic, null, object : IMqttActionListener {
                                override fun onSuccess(asyncActionToken: IMqttToken?) {
                                    isSuccess = true
                                    Logger.d("MQTT Topic${Arrays.toString(event.topic)} Unsubscribe Successfully")
                                    latch.countDown()
                                }
                                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                                    Logger.w("MQTT Topic${Arrays.toString(event.topic)} Unsubscribe Failed")
                                    latch.countDown()
                                }
                            })
                        } catch (e: MqttException) {
                            Toast.makeText(it.applicationContext, "Unsubscribe Error", Toast.LENGTH_LONG).show()
                            Logger.e(e, "throwable")
                            return
                        } catch (e: NullPointerException) {
                            Logger.v("MQTT Service Has Been Destroyed And The Above Operations Will Be Cancelled")
                            return
                        }
                    } else {
                        Logger.i("Unable To Unsubscribe Topic When MQTT Service Is Not Connected")
                        latch.countDown()
                    }
                    latch.await()
                    if (isSuccess) {
                        // The live list is trimmed on the main thread, where the connection and
                        // subscription callbacks also update it, and this thread waits for it.
                        val trimLatch = CountDownLatch(1)
                        Handler(Looper.getMainLooper()).post {
                            val finalTopic = mutableListOf<String>()
                            val finalQoS = mutableListOf<Int>()
                            val finalIndex = mutableListOf<Int>()
                            for (topic in event.topic) {
                                // Collects, for each requested topic, the index of its first match
                                // in the live list.
                                val index = it.mSubscriptionTopic.indexOf(topic)
                                if (index != -1) finalIndex.add(index)
                            }
                            // Requested topics missing from the live list are skipped; the ones
                            // found are still removed.
                            if (finalIndex.size != event.topic.size) {
                                Logger.w("Unsubscribe Topic Does Not Match The Topic Of Current Subscribed ${Arrays.toString(it.mSubscriptionTopic)}")
                            }
                            // Keeps every live entry whose index was not collected, along with its
                            // QoS. Example: live ["a","b","c"] with QoS [0,1,2] and request ["b"]
                            // give ["a","c"] and [0,2].
                            for ((index, topic) in it.mSubscriptionTopic.withIndex()) {
                                if (!finalIndex.contains(index)) {
                                    finalTopic.add(topic)
                                    finalQoS.add(it.mSubscriptionQoS[index])
                                }
                            }
                            it.mSubscriptionTopic = finalTopic.toTypedArray()
                            it.mSubscriptionQoS = finalQoS.toIntArray()
                            Logger.d("Topic Status: ${Arrays.toString(it.mSubscriptionTopic)},${Arrays.toString(it.mSubscriptionQoS)}")
                            trimLatch.countDown()
                        }
                        // Waiting here means the next queued runnable, such as a
                        // SubscriptionRunnable running its duplicate filter, sees the trimmed
                        // list.
                        trimLatch.await()
                        break
                    }
                    Logger.w("Retry After $retryInterval Second Interval")
                    Thread.sleep(retryInterval * 1000L)
                }
            } ?: return
        }
    }

    /**
     * A publish call that returns without throwing counts as success; there is no wait for
     * delivery, unlike the subscribe and unsubscribe runnables.
     */
    private class PublishMessageRunnable(val weakReference: WeakReference<MQTTCentralizedManagementService>, val event: MQTTEvent.Topic.PublishMessage, val retryInterval: Int) : Runnable {
        override fun run() {
            weakReference.get()?.let {
                while (!it.isDestroyed) {
                    var result = false
                    // The loop retries only while no connect has ever completed. Once one has, it
                    // ends after a single attempt, whether that attempt succeeds or throws.
                    if (it.isConnectionCompletedOnce) {
                        try {
                            val mqttMessage = MqttMessage().apply {
                                payload = event.message.toByteArray()
                                qos = event.qos
                                isRetained = event.isRetained
                            }
                            it.mMQTTAndroidClient.publish(event.topic, mqttMessage)
                            Logger.d("Publish Message <${event.message}> to <${event.topic}>")
                            // While the client is disconnected after a first connect, the message
                            // goes to the offline buffer set up in
                            // setupMQTTClientOfflinePublishMessageBuffer, and the buffer's size is
                            // logged.
                            if (!it.mMQTTAndroidClient.isConnected) Logger.v("There are ${it.mMQTTAndroidClient.bufferedMessageCount} messages in buffer.")
                            result = true
                        } catch (e: MqttPersistenceException) {
                            Logger.e(e, "When a problem occurs storing the message")
                            return
                        } catch (e: IllegalArgumentException) {
                            Logger.e(e, "If value of QoS is not 0, 1 or 2")
                            return
                        } catch (e: MqttException) {
                            Logger.e(e, "For other errors encountered while publishing the message. For instance, too many messages are being processed.")
                            return
                        } catch (e: NullPointerException) {
                            Logger.v("MQTT Service Has Been Destroyed And The Above Operations Will Be Cancelled")
                            return
                        }
                    } else {
                        Logger.i("Unable To Publish Message When MQTT Service Is Not Connected")
                    }
                    if (result) break
                    Logger.w("Retry After $retryInterval Second Interval")
                    Thread.sleep(retryInterval * 1000L)
                }
            } ?: return
        }
    }
}
