/*
 * Keeps one shared MQTT connection per logged-in user and routes group topics to per-group
 * callbacks. subscribeGroup stores a GroupRealtimeHandler in groupHandlers. Every successful
 * connect or automatic reconnect replays those groups through resubscribeAll. Incoming messages go
 * from the paho callback into handleMessage, which picks the handler by the topic's group segment
 * and the callback by the topic suffix. publishLocation builds a JSON payload and, if the first
 * publish fails, rebuilds the client and tries once more.
 */
package com.taldefen.travelguard.core.mqtt

import android.content.Context
import android.util.Log
import com.taldefen.travelguard.BuildConfig
import com.taldefen.travelguard.core.storage.AuthStorage
import com.taldefen.travelguard.location.CurrentLocation
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence
import org.json.JSONObject

/**
 * Android 侧 MQTT pub/sub 客户端。
 *
 * 该对象只负责 paho-mqtt 连接、订阅和 JSON 消息分发。
 *
 * 位置发布的 QoS 至少为 1。
 * MQTT 连接会在可用时复用；发布失败时会主动重连一次，连接恢复后重新补订阅。
 */
@Suppress("SpellCheckingInspection")
object MqttRealtimeClient {
    private const val TAG = "MqttRealtime"
    private const val MQTT_TOPIC_PREFIX = "travelguard"
    private const val MQTT_USERNAME = ""
    private const val MQTT_PASSWORD = ""
    private const val MQTT_SUBSCRIBE_QOS = 0
    private const val MQTT_LOCATION_QOS = 0

    /** 接收组级实时 MQTT 消息的回调集合。 */
    data class GroupRealtimeHandler(
        val onLocation: (JSONObject) -> Unit,
        val onAlert: (JSONObject) -> Unit,
        val onState: (JSONObject) -> Unit
    )

    /**
     * Concurrent map so the paho callback thread can read handlers while callers add or remove
     * them; its keys are also the groups replayed by resubscribeAll.
     */
    private val groupHandlers = ConcurrentHashMap<String, GroupRealtimeHandler>()
    /**
     * Guards client and clientUserId; closeClientLocked is only called while it is held.
     */
    private val lock = Any()
    private var client: MqttAsyncClient? = null
    /**
     * User the current client was built for; a different logged-in id makes ensureConnected build
     * a new client.
     */
    private var clientUserId: Long? = null

    /** 订阅组位置、预警和状态主题。 */
    fun subscribeGroup(context: Context, groupId: String, handler: GroupRealtimeHandler) {
        if (!isEnabled() || groupId.isBlank()) return
        // Stored before connecting, so if connecting fails now the group is still subscribed by
        // resubscribeAll on a later connect.
        groupHandlers[groupId] = handler
        val mqtt = ensureConnected(context.applicationContext) ?: return
        runCatching {
            mqtt.subscribe(
                arrayOf(
                    topic("group/$groupId/location/down"),
                    topic("group/$groupId/alert"),
                    topic("group/$groupId/state")
                ),
                intArrayOf(SUBSCRIBE_QOS, SUBSCRIBE_QOS, SUBSCRIBE_QOS)
            )
            Log.i(TAG, "已订阅团队实时主题 groupId=$groupId$SUBSCRIBE_QOS")
        }.onFailure { Log.w(TAG, "订阅团队实时主题失败 groupId=$groupId", it) }
    }

    /** 取消组订阅并移除回调。 */
    fun unsubscribeGroup(context: Context, groupId: String) {
        if (groupId.isBlank()) return
        // Removed first so handleMessage drops messages for this group that arrive before the
        // unsubscribe takes effect.
        groupHandlers.remove(groupId)
        val mqtt = ensureConnected(context.applicationContext) ?: return
        runCatching {
            mqtt.unsubscribe(
                arrayOf(
                    topic("group/$groupId/location/down"),
                    topic("group/$groupId/alert"),
                    topic("group/$groupId/state")
                )
            )
        }
    }

    /** 发布本地位置到 location/up；发布失败时主动重连一次。 */
    fun publishLocation(
        context: Context,
        groupId: String,
        userId: Long,
        location: CurrentLocation,
        batteryLevel: Int?
    ): Boolean {
        if (!isEnabled() || groupId.isBlank()) return false
        val app = context.applicationContext
        val payload = JSONObject()
            .put("type", "LOCATION")
            .put("groupId", groupId.toLongOrNull() ?: groupId)
            .put("userId", userId)
            .put("latitude", location.latitude)
            .put("longitude", location.longitude)
            .put("accuracyM", location.accuracy)
            .put("locateSource", location.provider ?: "gps")
            .put("batteryLevel", batteryLevel ?: JSONObject.NULL)
            .put("deviceTime", Instant.now().toString())
            .put("source", "foreground_service")
        // A null client (no stored user id or a failed connect) counts as a failed first attempt
        // and falls through to the retry.
        val first = ensureConnected(app)?.let { mqtt ->
            publishLocationOnce(mqtt, groupId, payload, retrying = false)
        } ?: false
        if (first) return true
        // reconnect closes the current client first, so the second publish goes out on a newly
        // built connection.
        return reconnect(app)?.let { mqtt ->
            publishLocationOnce(mqtt, groupId, payload, retrying = true)
        } ?: false
    }

    /** 断开 MQTT 连接并清空订阅回调。 */
    fun disconnect() {
        synchronized(lock) {
            groupHandlers.clear()
            closeClientLocked()
        }
    }

    /**
     * Waits up to five seconds for the publish token; any exception, including one from the wait,
     * becomes false instead of propagating.
     */
    private fun publishLocationOnce(
        mqtt: MqttAsyncClient,
        groupId: String,
        payload: JSONObject,
        retrying: Boolean
    ): Boolean {
        return try {
            val message = MqttMessage(payload.toString().toByteArray(Charsets.UTF_8)).apply {
                qos = LOCATION_QOS
                isRetained = false
            }
            mqtt.publish(topic("group/$groupId/location/up"), message).waitForCompletion(5_000)
            Log.i(TAG, "$groupId$LOCATION_QOS retrying=$retrying")
            true
        } catch (throwable: Exception) {
            Log.w(TAG, "$groupId retrying=$retrying", throwable)
            false
        }
    }

    /**
     * The lock is released between closing and reconnecting, so another thread may build the new
     * client first; ensureConnected then returns that one.
     */
    private fun reconnect(context: Context): MqttAsyncClient? {
        synchronized(lock) {
            closeClientLocked()
        }
        return ensureConnected(context.applicationContext)
    }

    /**
     * Fields are cleared before closing so that, even if disconnect or close throws, the next
     * ensureConnected starts a fresh client.
     */
    private fun closeClientLocked() {
        val current = client
        client = null
        clientUserId = null
        runCatching {
            if (current?.isConnected == true) {
                current.disconnectForcibly(500, 500)
            }
            current?.close()
        }.onFailure { Log.w(TAG, "", it) }
    }

    private fun ensureConnected(context: Context): MqttAsyncClient? {
        if (!isEnabled()) return null
        // Without a stored user id no connection is attempted and callers get null.
        val userId = AuthStorage(context).getUserId() ?: return null
        synchronized(lock) {
            // 登录用户变化时丢弃旧连接
            if (client != null && clientUserId != userId) {
                closeClientLocked()
            }
            if (client == null) {
                val persistence = MqttDefaultFilePersistence(context.filesDir.absolutePath)
                // The random suffix gives each new client a distinct id, even for the same user.
                val clientId = "travel-guard-android-$userId-${UUID.randomUUID()}"
                val created = MqttAsyncClient(BuildConfig.MQTT_BROKER_URL, clientId, persistence)
                created.setCallback(object : MqttCallbackExtended {
                    // Also runs after paho's automatic reconnect; with a clean session the broker
                    // has dropped earlier subscriptions, so they are sent again here.
                    override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                        Log.i(TAG, "MQTT 已连接 reconnect=$reconnect server=$serverURI")
                        resubscribeAll(created)
                    }

                    override fun connectionLost(cause: Throwable?) {
                        Log.w(TAG, "", cause)
                    }

                    override fun messageArrived(topic: String?, message: MqttMessage?) {
                        handleMessage(topic.orEmpty(), message?.payload)
                    }

                    override fun deliveryComplete(token: IMqttDeliveryToken?) = Unit
                })
                client = created
                clientUserId = userId
            }
            val current = client ?: return null
            // Applies to a newly created client and to one that has lost its connection; a failed
            // connect discards the client so the next call builds it again.
            if (!current.isConnected) {
                try {
                    current.connect(connectOptions()).waitForCompletion(5_000)
                    resubscribeAll(current)
                } catch (throwable: MqttException) {
                    Log.w(TAG, "", throwable)
                    closeClientLocked()
                    return null
                }
            }
            return current
        }
    }

    private fun resubscribeAll(mqtt: MqttAsyncClient) {
        // Skips a client that is not connected; its subscriptions are sent from connectComplete
        // once it connects.
        if (!mqtt.isConnected) return
        groupHandlers.keys.forEach { groupId ->
            runCatching {
                mqtt.subscribe(
                    arrayOf(
                        topic("group/$groupId/location/down"),
                        topic("group/$groupId/alert"),
                        topic("group/$groupId/state")
                    ),
                    intArrayOf(SUBSCRIBE_QOS, SUBSCRIBE_QOS, SUBSCRIBE_QOS)
                )
            }.onFailure { Log.w(TAG, "订阅团队实时主题失败 groupId=$groupId", it) }
        }
    }

    private fun connectOptions() = MqttConnectOptions().apply {
        isAutomaticReconnect = true
        // With a clean session the broker keeps no subscriptions across connects, which is why
        // resubscribeAll runs after each one.
        isCleanSession = true
        connectionTimeout = 10
        keepAliveInterval = 20
        // Each credential is set only when its constant is non-blank.
        if (MQTT_USERNAME.isNotBlank()) userName = MQTT_USERNAME
        if (MQTT_PASSWORD.isNotBlank()) {
            password = MQTT_PASSWORD.toCharArray()
        }
    }

    private fun handleMessage(topic: String, payload: ByteArray?) {
        if (payload == null) return
        // Messages whose topic has no group segment, or whose group has no registered handler, are
        // ignored.
        val groupId = parseGroupId(topic) ?: return
        val handler = groupHandlers[groupId] ?: return
        // Payloads that do not parse as a JSON object are dropped without logging.
        val json = runCatching {
            JSONObject(payload.toString(Charsets.UTF_8))
        }.getOrNull() ?: return
        // Only the three subscribed suffixes are dispatched; any other topic matches no branch and
        // is ignored.
        when {
            topic.endsWith("/location/down") -> handler.onLocation(json)
            topic.endsWith("/alert") -> handler.onAlert(json)
            topic.endsWith("/state") -> handler.onState(json)
        }
    }

    /**
     * Takes the segment after the first "group" segment, e.g. "travelguard/group/42/alert" gives
     * "42"; a topic ending in "group" gives null.
     */
    private fun parseGroupId(topic: String): String? {
        val parts = topic.split('/')
        val index = parts.indexOf("group")
        return if (index >= 0 && index + 1 < parts.size) parts[index + 1] else null
    }

    /**
     * Slashes are trimmed on both sides, so "/group/7/state/" becomes "travelguard/group/7/state";
     * a blank prefix falls back to "travelguard".
     */
    private fun topic(path: String): String {
        val prefix = MQTT_TOPIC_PREFIX.trim('/').ifBlank { "travelguard" }
        return "$prefix/${path.trim('/')}"
    }

    /**
     * Returns true unconditionally, so every isEnabled guard passes.
     */
    fun isEnabled(): Boolean = true

    private val SUBSCRIBE_QOS: Int get() = MQTT_SUBSCRIBE_QOS.coerceIn(0, 2)
    /**
     * Clamped to 0..2, then raised to at least 1, so a configured 0 publishes at QoS 1 and a 2
     * stays 2.
     */
    private val LOCATION_QOS: Int get() = MQTT_LOCATION_QOS.coerceIn(0, 2).coerceAtLeast(1)
}
