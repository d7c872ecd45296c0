// Backend stand-in (stubs/backend), not the real server: one HTTP server on 127.0.0.1:18080 for the
// REST and push-token APIs (envelope {"code":0,"message":..,"data":..}; errors carry another code)
// and the legal pages under /public (plain HTML), and an embedded MQTT broker (moquette) on
// 127.0.0.1:11883 that relays location reports and publishes alert and group-state messages.
// For tests and local runs only; loopback only.
// Run alone: mvn -o -q test-compile exec:java -Dexec.mainClass=standin.backend.BackendStandIn -Dexec.classpathScope=test
package standin.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import io.moquette.interception.AbstractInterceptHandler
import io.moquette.interception.messages.InterceptPublishMessage
import io.netty.buffer.Unpooled
import io.netty.handler.codec.mqtt.MqttMessageBuilders
import io.netty.handler.codec.mqtt.MqttQoS
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Properties
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object BackendStandIn {
    const val HOST = "127.0.0.1"
    const val HTTP_PORT = 18080
    const val MQTT_PORT = 11883
    const val GUIDE_USER_ID = 1L
    const val TOURIST_USER_ID = 2L
    const val SEED_GROUP_ID = 1L

    private val lock = Any()
    private var store = Store()
    private var http: HttpServer? = null
    private var httpThreads: ExecutorService? = null
    private var broker: Server? = null
    private var brokerDir: File? = null

    /**
     * Robolectric loads this object again in each sandbox class loader. The servers live once per
     * JVM, in the copy of the system class loader; the other copies hand every call to it.
     */
    private val home: Any? by lazy {
        val system = ClassLoader.getSystemClassLoader()
        if (BackendStandIn::class.java.classLoader === system) null
        else runCatching { system.loadClass(BackendStandIn::class.java.name).getField("INSTANCE").get(null) }.getOrNull()
    }

    private fun relay(name: String, vararg args: Any?): Any? {
        val target = home!!
        return target.javaClass.methods.first { it.name == name && it.parameterCount == args.size }.invoke(target, *args)
    }

    /** Starts the HTTP server and the broker with the seed data; does nothing when they already run. */
    @Synchronized
    fun start(): BackendStandIn {
        if (home != null) {
            relay("start")
            return this
        }
        if (http != null) return this
        val dir = Files.createTempDirectory("standin-mqtt").toFile()
        val config = Properties().apply {
            setProperty("host", HOST)
            setProperty("port", MQTT_PORT.toString())
            setProperty("allow_anonymous", "true")
            setProperty("persistence_enabled", "false")
            setProperty("data_path", dir.absolutePath)
            setProperty("telemetry_enabled", "false")
            setProperty("immediate_buffer_flush", "true")
        }
        broker = Server().apply { startServer(MemoryConfig(config), listOf(LocationRelay)) }
        brokerDir = dir
        httpThreads = Executors.newFixedThreadPool(4) { task -> Thread(task, "standin-http").apply { isDaemon = true } }
        http = HttpServer.create(InetSocketAddress(HOST, HTTP_PORT), 0).apply {
            createContext("/", ::handle)
            executor = httpThreads
            start()
        }
        println("Backend stand-in: REST http://$HOST:$HTTP_PORT, MQTT tcp://$HOST:$MQTT_PORT")
        println(synchronized(lock) { store.seedText() })
        return this
    }

    /** Back to the seed data (new tokens are needed: every session is dropped). */
    fun reset() {
        if (home != null) {
            relay("reset")
            return
        }
        synchronized(lock) { store = Store() }
    }

    @Synchronized
    fun stop() {
        if (home != null) {
            relay("stop")
            return
        }
        http?.stop(0)
        httpThreads?.shutdownNow()
        broker?.stopServer()
        brokerDir?.deleteRecursively()
        http = null
        httpThreads = null
        broker = null
        brokerDir = null
    }

    /** Publishes a release: GET /api/app/version/latest offers it to callers with an older version. */
    fun setLatestVersion(versionCode: Long, versionName: String, force: Boolean = false, notes: String = "") {
        if (home != null) {
            relay("setLatestVersion", versionCode, versionName, force, notes)
            return
        }
        synchronized(lock) { store.latest = AppVersion(versionCode, versionName, force, notes) }
    }

    /** The content of a group's join QR code, as GET /api/guide/groups/{id}/join-qr gives it to the guide. */
    fun joinQrContent(groupId: Long): String {
        if (home != null) return relay("joinQrContent", groupId) as String
        return synchronized(lock) { store.groups[groupId]?.let(store::qrContent) } ?: error("no group $groupId")
    }

    /** The push tokens registered for a user. */
    fun pushTokens(userId: Long): List<String> {
        @Suppress("UNCHECKED_CAST")
        if (home != null) return relay("pushTokens", userId) as List<String>
        return synchronized(lock) { store.pushTokens.values.filter { it["userId"] == userId }.map { "${it["token"]}" } }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        start()
        println("Press Ctrl+C to stop.")
        Thread.currentThread().join()
    }

    // ---- HTTP ----

    private class Route(val method: String, pattern: String, val handler: (Store, Call) -> Any?) {
        private val names = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
        private val regex = Regex(pattern.replace(Regex("\\{\\w+}"), "([^/]+)"))

        fun match(method: String, path: String): Map<String, String>? =
            if (method != this.method) null else regex.matchEntire(path)?.let { names.zip(it.groupValues.drop(1)).toMap() }
    }

    private val routes = listOf(
        Route("POST", "/api/auth/login") { s, c -> s.login(c.body) },
        Route("POST", "/api/auth/register") { s, c -> s.register(c.body) },
        Route("POST", "/api/auth/logout") { s, c -> s.logout(c) },
        Route("GET", "/api/profile/me") { s, c -> s.profile(c.me()) },
        Route("POST", "/api/profile/change-password") { s, c -> s.changePassword(c.me(), c.body) },
        Route("GET", "/api/guide/groups/options") { s, c -> s.ownedGroups(c.me()) },
        Route("POST", "/api/guide/groups") { s, c -> s.createGroup(c.me(), c.body) },
        Route("PUT", "/api/guide/groups/{group}") { s, c -> s.updateGroup(c.me(), c.id("group"), c.body) },
        Route("GET", "/api/guide/groups/{group}/join-qr") { s, c -> s.joinQr(c.me(), c.id("group")) },
        Route("GET", "/api/tourist/current-group") { s, c -> s.currentGroup(c.me()) },
        Route("GET", "/api/tourist/groups/history") { s, c -> s.history(c.me()) },
        Route("POST", "/api/groups/join") { s, c -> s.join(c.me(), c.body) },
        Route("POST", "/api/groups/scan-register-join") { s, c -> s.scanRegisterJoin(c.body) },
        Route("POST", "/api/groups/{group}/finish") { s, c -> s.finish(c.me(), c.id("group")) },
        Route("POST", "/api/groups/{group}/temporary-dismiss") { s, c -> s.temporaryDismiss(c.me(), c.id("group")) },
        Route("POST", "/api/groups/{group}/transfer") { s, c -> s.transfer(c.me(), c.id("group"), c.body) },
        Route("POST", "/api/groups/{group}/leave") { s, c -> s.leave(c.me(), c.id("group")) },
        Route("POST", "/api/groups/{group}/members/{user}/kick") { s, c -> s.kick(c.me(), c.id("group"), c.id("user")) },
        Route("POST", "/api/groups/{group}/members/{user}/alert-exempt") { s, c ->
            s.alertExempt(c.me(), c.id("group"), c.id("user"), c.body)
        },
        Route("POST", "/api/groups/{group}/attendance/start") { s, c -> s.startAttendance(c.me(), c.id("group")) },
        Route("POST", "/api/groups/{group}/attendance/confirm") { s, c -> s.confirmAttendance(c.me(), c.id("group")) },
        Route("POST", "/api/location/report") { s, c -> s.report(c.me(), c.body) },
        Route("GET", "/api/location/{group}/member-locations") { s, c -> s.memberLocations(c.me(), c.id("group")) },
        Route("GET", "/api/alerts/groups/{group}") { s, c -> s.alerts(c.me(), c.id("group")) },
        Route("POST", "/api/alerts/{alert}/close") { s, c -> s.closeAlert(c.me(), c.id("alert"), c.body) },
        Route("GET", "/api/messages/conversations") { s, c -> s.conversations(c.me()) },
        Route("GET", "/api/messages/conversations/{chat}/messages") { s, c -> s.messages(c.me(), c.id("chat")) },
        Route("POST", "/api/messages/conversations/{chat}/messages") { s, c -> s.send(c.me(), c.id("chat"), c.body) },
        Route("GET", "/api/groups/{group}/itinerary") { s, c -> s.itinerary(c.me(), c.id("group")) },
        Route("GET", "/api/health/groups/{group}/reports") { s, c -> s.healthReports(c.me(), c.id("group")) },
        Route("POST", "/api/health/reports") { s, c -> s.submitHealth(c.me(), c.body) },
        Route("GET", "/api/groups/{group}/lectures") { s, c -> s.lecture(c.me(), c.id("group")) },
        Route("POST", "/api/ai/lecture/chat") { s, c -> s.askLecture(c.me(), c.body) },
        Route("POST", "/api/push/register-token") { s, c -> s.registerPush(c.body) },
        Route("POST", "/api/push/unregister-token") { s, c -> s.unregisterPush(c.body) },
        Route("GET", "/api/app/version/latest") { s, c -> s.latestVersion(c.query, c.baseUrl) },
        Route("GET", "/api/app/download/{file}") { s, _ -> Raw("application/vnd.android.package-archive", s.apkBytes()) },
        Route("GET", "/public/privacy.html") { _, _ ->
            page("隐私政策", "本应用在你同意后收集位置、电量和推送标识，只用于团队的安全提醒、签到和消息通知；离开或结束团队后不再上报位置。")
        },
        Route("GET", "/public/agreement.html") { _, _ ->
            page("用户协议", "使用本应用即表示你同意服从导游的安全安排，如实上报位置与健康信息，并不利用本应用从事违法活动。")
        },
    )

    /** A reply sent as it is, outside the JSON envelope. */
    private class Raw(val contentType: String, val bytes: ByteArray)

    /** A legal page under /public: a title and a short paragraph. */
    private fun page(title: String, text: String) = Raw(
        "text/html; charset=utf-8",
        ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>$title</title></head>" +
            "<body><h1>$title</h1><p>$text</p></body></html>\n").toByteArray(),
    )

    private fun handle(exchange: HttpExchange) = try {
        respond(exchange)
    } finally {
        exchange.close()
    }

    private fun respond(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        var status = 200
        val reply: Any? = try {
            val (route, params) = routes.firstNotNullOfOrNull { r -> r.match(method, path)?.let { r to it } }
                ?: throw ApiError(404, "接口不存在: $method $path").also { status = 404 }
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) emptyMap() else Json.parseObject(text) ?: throw ApiError(400, "请求体不是 JSON")
            val query = queryMap(exchange.requestURI.rawQuery.orEmpty())
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()?.ifEmpty { null }
            val baseUrl = "http://" + (exchange.requestHeaders.getFirst("Host") ?: "$HOST:$HTTP_PORT")
            val (data, messages) = synchronized(lock) {
                val s = store
                route.handler(s, Call(s, token, body, query, params, baseUrl)) to s.drain()
            }
            publish(messages)
            if (data is Raw) {
                exchange.responseHeaders.add("Content-Type", data.contentType)
                exchange.sendResponseHeaders(200, data.bytes.size.toLong())
                exchange.responseBody.write(data.bytes)
                return
            }
            mapOf("code" to 0, "message" to "success", "data" to data)
        } catch (e: ApiError) {
            mapOf("code" to e.code, "message" to e.message)
        } catch (e: Exception) {
            status = 500
            mapOf("code" to 500, "message" to "服务器错误: ${e.message}")
        }
        val bytes = Json.write(reply).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    // ---- MQTT ----

    private fun publish(messages: List<Pair<String, Any?>>) {
        val server = broker ?: return
        messages.forEach { (topic, payload) ->
            val message = MqttMessageBuilders.publish()
                .topicName(topic)
                .retained(false)
                .qos(MqttQoS.AT_MOST_ONCE)
                .payload(Unpooled.copiedBuffer(Json.write(payload).toByteArray()))
                .build()
            server.internalPublish(message, "standin-backend")
        }
    }

    /** Takes each `travelguard/group/{id}/location/up` message into the store, which relays it to `.../location/down`. */
    private object LocationRelay : AbstractInterceptHandler() {
        override fun getID() = "standin-location-relay"

        override fun onPublish(msg: InterceptPublishMessage) {
            val text = try {
                msg.payload.toString(Charsets.UTF_8)
            } finally {
                msg.payload.release()
            }
            if (!msg.topicName.endsWith("/location/up")) return
            val payload = Json.parseObject(text) ?: return
            publish(synchronized(lock) { store.mqttLocation(msg.topicName, payload); store.drain() })
        }

        override fun onSessionLoopError(error: Throwable) = Unit
    }
}
