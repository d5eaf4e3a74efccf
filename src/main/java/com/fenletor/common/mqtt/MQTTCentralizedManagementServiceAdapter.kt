/*
 * Lets callers drive an MQTT service through static calls, hiding the Android service lifecycle
 * and EventBus posting. startService packs the connection settings into a Launcher extra on the
 * start intent, and endService stops the service. Subscribe and unsubscribe requests become
 * MQTTEvent objects posted on the default EventBus, and they are dropped while the service's
 * isServiceRunning flag is false. Publish requests are posted without checking that flag.
 */
package com.fenletor.common.mqtt

import android.content.Context
import android.content.Intent
import org.greenrobot.eventbus.EventBus

class MQTTCentralizedManagementServiceAdapter {

    companion object {

        fun startService(
            context: Context,
            brokerURI: String,
            topicPrefix: String,
            subscriptionTopics: Array<String>,
            qosArray: IntArray,
            isAutomaticReconnect: Boolean,
            isCleanSession: Boolean,
            keepAliveInterval: Int
        ) {
            // A running instance is stopped before the new start request, so the service is
            // started with these Launcher settings.
            if (MQTTCentralizedManagementService.isServiceRunning) endService(context)
            context.startService(
                Intent(
                    context,
                    MQTTCentralizedManagementService::class.java
                ).apply {
                    // The topics and QoS levels go in as parallel arrays, but unlike in
                    // subscribeTopic their sizes are not compared here.
                    putExtra(
                        "Launcher",
                        MQTTCentralizedManagementService.Launcher(
                            brokerURI = brokerURI,
                            topicPrefix = topicPrefix,
                            topic = subscriptionTopics,
                            qos = qosArray,
                            isAutomaticReconnect = isAutomaticReconnect,
                            isCleanSession = isCleanSession,
                            keepAliveInterval = keepAliveInterval
                        )
                    )
                }
            )
        }

        /**
         * There is no running check, so this is also called from startService when restarting.
         */
        fun endService(context: Context) {
            context.stopService(
                Intent(
                    context,
                    MQTTCentralizedManagementService::class.java
                )
            )
        }

        //Posts a subscribe event for a single topic through EventBus.
        fun subscribeTopic(topic: String, qos: Int) =
            subscribeTopic(
                arrayOf(topic),
                IntArray(1) { qos }
            )

        fun subscribeTopic(topic: Array<String>, qos: IntArray) {

            if (!MQTTCentralizedManagementService.isServiceRunning) return

            // Topics and QoS levels pair by index, so two topics need two QoS values. Because the
            // running check comes first, a mismatch throws only while the service runs.
            if (topic.size != qos.size) throw IllegalArgumentException()

            EventBus.getDefault().post(
                MQTTCentralizedManagementService.MQTTEvent.Topic.Subscribe(topic, qos)
            )
        }

        fun unsubscribeTopic(topic: String) =
            unsubscribeTopic(
                arrayOf(topic)
            )

        fun unsubscribeTopic(topic: Array<String>) {

            //Nothing to unsubscribe if the service not running.
            if (!MQTTCentralizedManagementService.isServiceRunning) return

            //Construct Event and post to event bus.
            EventBus.getDefault().post(
                MQTTCentralizedManagementService.MQTTEvent.Topic.Unsubscribe(topic)
            )
        }

        fun publishMessageToBroker(
            topic: String,
            message: String,
            qos: Int,
            retained: Boolean
        ) {
            // This is posted even when the service is not running, because there is no
            // isServiceRunning check.
            EventBus.getDefault().post(
                MQTTCentralizedManagementService.MQTTEvent.Topic.PublishMessage(
                    topic = topic,
                    message = message,
                    qos = qos,
                    isRetained = retained
                )
            )
        }

    }

}
