// Backend stand-in (stubs/backend), not the real server: the in-memory state and rules behind the
// REST API and the MQTT topics that the app uses: accounts and tokens, groups and their members,
// attendance, locations and the alerts raised from them, chat, itinerary, health reports,
// lectures with a question answerer that quotes the lecture text (no AI service), push tokens and
// the app's update info. Field names follow what the app's repository parsers read.
// Lost contact: when a group's alerts or member locations are read, each watched member whose last
// report is older than the group's alertAfterSeconds gets an open lost_contact alert (a member who
// never reported gets none); his next report recovers it. On the same clock a member entry's online
// is true while his last report is no older than alertAfterSeconds (never reported: false).
package standin.backend

import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** An error envelope: `{"code": code, "message": message}`. */
internal class ApiError(val code: Int, message: String) : Exception(message)

internal val ZONE: ZoneId = ZoneId.of("Asia/Shanghai")
private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")
internal fun now(): String = OffsetDateTime.now(ZONE).format(ISO)

internal fun queryMap(query: String): Map<String, String> = query.split('&').filter { it.isNotEmpty() }.associate {
    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
}

internal class User(
    val id: Long,
    var realName: String,
    val userName: String?,
    val mobile: String,
    var password: String,
    val roleCode: String,
) {
    var latitude: Double? = null
    var longitude: Double? = null
    var battery: Int? = null
    var seenAt: String? = null
}

internal class Member(val userId: Long) {
    var active = true
    var signedIn = false
    var confirmed = false
    var alertExempt = false
}

internal class Group(val id: Long, var ownerId: Long, val joinToken: String) {
    val info = LinkedHashMap<String, Any?>()
    val members = LinkedHashMap<Long, Member>()
    var status = "active"
    var supervision = true
    var attendanceOpen = false
    var centerLat: Double? = null
    var centerLng: Double? = null
    val isActive get() = status == "active"
    val radius get() = info.double("radiusM") ?: 0.0
    fun member(userId: Long) = members[userId]?.takeIf { it.active }
    fun belongs(userId: Long) = ownerId == userId || member(userId) != null
}

internal class Alert(val id: Long, val groupId: Long, val userId: Long, val type: String, val level: String) {
    val startedAt = now()
    var status = "open"
    var battery: Int? = null
    var distance: Int? = null
    var offlineSeconds: Long? = null
    var endedAt: Instant? = null
    var note = ""
    val isOpen get() = status == "open"
}

internal class Message(val id: Long, val senderId: Long, val content: String, val createdAt: String = now())

internal class Conversation(val id: Long, val groupId: Long) {
    val messages = mutableListOf<Message>()
    val readCount = mutableMapOf<Long, Int>()
}

internal class ItineraryStop(
    val id: Long,
    val title: String,
    val subtitle: String,
    val location: String,
    val start: ZonedDateTime,
    val end: ZonedDateTime,
)

internal class Lecture(val scenicName: String, val title: String, val subtitle: String, val text: String, val questions: List<String>)

internal class AppVersion(val code: Long, val name: String, val force: Boolean, val notes: String)

/** A request as the handlers see it: the bearer token, the JSON body, the query and the path's {names}. */
internal class Call(
    private val store: Store,
    val token: String?,
    val body: Obj,
    val query: Map<String, String>,
    val params: Map<String, String>,
    val baseUrl: String,
) {
    fun me(): User = store.userByToken(token) ?: throw ApiError(401, "未登录或登录已过期")
    fun id(name: String): Long = params[name]?.toLongOrNull() ?: throw ApiError(404, "资源不存在")
}

internal class Store {
    val users = LinkedHashMap<Long, User>()
    private val tokens = HashMap<String, Long>()
    val groups = LinkedHashMap<Long, Group>()
    private val alerts = mutableListOf<Alert>()
    private val conversations = LinkedHashMap<Long, Conversation>()
    private val itinerary = HashMap<Long, List<ItineraryStop>>()
    private val healthReports = mutableListOf<Map<String, Any?>>()
    private val lectures = HashMap<Long, Lecture>()
    val pushTokens = LinkedHashMap<String, Map<String, Any?>>()
    var latest: AppVersion? = null
    private val sequences = HashMap<String, Long>()

    /** MQTT messages (topic to payload) produced by the last operation; sent after the lock is released. */
    private val outbox = mutableListOf<Pair<String, Any?>>()

    fun drain(): List<Pair<String, Any?>> = outbox.toList().also { outbox.clear() }

    private fun next(kind: String): Long = sequences.merge(kind, 1L, Long::plus)!!

    init {
        seed()
    }

    // ---- accounts ----

    fun userByToken(token: String?): User? = token?.let { tokens[it] }?.let { users[it] }

    fun login(body: Obj): Obj {
        val name = body.str("loginName") ?: body.str("account") ?: throw ApiError(400, "请输入账号")
        val user = users.values.firstOrNull {
            when (body.str("loginType")) {
                "mobile" -> it.mobile == name
                "username" -> it.userName == name
                else -> it.mobile == name || it.userName == name
            }
        } ?: throw ApiError(404, "账号不存在")
        if (user.password != body["password"]) throw ApiError(401, "密码错误")
        return session(user)
    }

    fun register(body: Obj): Obj = session(newTourist(body.str("realName"), body.str("mobile")))

    fun logout(call: Call): Obj {
        call.me()
        tokens.remove(call.token)
        return mapOf("loggedOut" to true)
    }

    fun profile(user: User): Obj = mapOf(
        "userId" to user.id,
        "userName" to user.userName,
        "realName" to user.realName,
        "mobile" to user.mobile,
        "roleCode" to user.roleCode,
        "roleName" to if (user.roleCode == "guide") "导游" else "游客",
        "orgId" to if (user.roleCode == "guide") 1 else null,
        "orgName" to if (user.roleCode == "guide") "示范旅行社" else null,
    )

    fun changePassword(user: User, body: Obj): Obj {
        if (user.password != body["oldPassword"]) throw ApiError(400, "原密码错误")
        val next = body["newPassword"]?.toString().orEmpty()
        if (next.length < 6) throw ApiError(400, "新密码至少 6 位")
        user.password = next
        return mapOf("userId" to user.id)
    }

    private fun session(user: User): Obj {
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = user.id
        return profile(user) + ("token" to token)
    }

    private fun newTourist(realName: String?, mobile: String?): User {
        if (realName == null) throw ApiError(400, "请输入姓名")
        if (mobile == null || !mobile.matches(Regex("^1\\d{10}$"))) throw ApiError(400, "手机号格式不正确")
        if (users.values.any { it.mobile == mobile }) throw ApiError(409, "该手机号已注册，请直接登录")
        return User(next("user"), realName, null, mobile, DEFAULT_PASSWORD, "tourist").also { users[it.id] = it }
    }

    // ---- groups ----

    private fun group(id: Long) = groups[id] ?: throw ApiError(404, "团队不存在")

    private fun owned(user: User, id: Long) = group(id).also {
        if (it.ownerId != user.id) throw ApiError(403, "只有本团导游可以操作")
    }

    private fun running(user: User, id: Long) = owned(user, id).also {
        if (!it.isActive) throw ApiError(400, "团队已结束")
    }

    /** The owner and anyone who has been a member (a removed member still sees the roster without himself). */
    private fun visible(user: User, id: Long) = group(id).also {
        if (it.ownerId != user.id && user.id !in it.members) throw ApiError(403, "你不在该团队中")
    }

    private fun stage(group: Group): Triple<String, String, Int> = when {
        !group.isActive -> Triple("finished", "已结束", 3)
        !group.supervision -> Triple("dismissed", "临时解散", 2)
        group.info["tripStartDate"]?.toString().orEmpty() > LocalDate.now(ZONE).toString() -> Triple("not_started", "未开始", 0)
        else -> Triple("ongoing", "进行中", 1)
    }

    fun summary(group: Group): Obj {
        val owner = users.getValue(group.ownerId)
        val members = group.members.values.filter { it.active }
        val (stage, stageName, stageSort) = stage(group)
        return group.info + mapOf(
            "id" to group.id,
            "groupId" to group.id,
            "groupNo" to "TG%06d".format(group.id),
            "status" to group.status,
            "groupStage" to stage,
            "groupStageName" to stageName,
            "groupStageSort" to stageSort,
            "supervisionEnabled" to group.supervision,
            "attendanceOpen" to group.attendanceOpen,
            "guideUserId" to owner.id,
            "guideName" to owner.realName,
            "ownerName" to owner.realName,
            "guidePhone" to owner.mobile,
            "ownerPhone" to owner.mobile,
            "memberCount" to members.size,
            "signedCount" to members.count { it.signedIn },
            "alertCount" to alerts.count { it.groupId == group.id && it.isOpen },
            "centerLatitude" to group.centerLat,
            "centerLongitude" to group.centerLng,
        )
    }

    fun ownedGroups(user: User): Obj =
        mapOf("groups" to groups.values.filter { it.ownerId == user.id }.sortedByDescending { it.id }.map(::summary))

    fun currentGroup(user: User): Obj {
        val group = groups.values.filter { it.isActive && it.member(user.id) != null }.maxByOrNull { it.id }
        return mapOf("hasActiveGroup" to (group != null), "group" to group?.let(::summary))
    }

    fun history(user: User): Obj = mapOf(
        "groups" to groups.values.filter { !it.isActive && user.id in it.members }.sortedByDescending { it.id }.map(::summary),
    )

    fun createGroup(user: User, body: Obj): Obj {
        if (user.roleCode != "guide") throw ApiError(403, "只有导游可以创建团队")
        val name = body.str("groupName") ?: throw ApiError(400, "请输入团队名称")
        val group = Group(next("group"), user.id, UUID.randomUUID().toString().replace("-", "").take(12))
        group.info.putAll(mapOf("radiusM" to 500L, "scheduleType" to "all_day", "timezoneName" to "Asia/Shanghai"))
        EDITABLE.filter { body.containsKey(it) }.forEach { group.info[it] = body[it] }
        group.info["groupName"] = name
        // The fence is centred where the body says, else where the guide is, else at his next report.
        group.centerLat = body.double("centerLatitude") ?: user.latitude
        group.centerLng = body.double("centerLongitude") ?: user.longitude
        groups[group.id] = group
        Conversation(next("conversation"), group.id).also { conversations[it.id] = it }
        return summary(group)
    }

    fun updateGroup(user: User, id: Long, body: Obj): Obj {
        val group = running(user, id)
        if (body.containsKey("groupName") && body.str("groupName") == null) throw ApiError(400, "请输入团队名称")
        EDITABLE.filter { body.containsKey(it) }.forEach { group.info[it] = body[it] }
        body.double("centerLatitude")?.let { group.centerLat = it }
        body.double("centerLongitude")?.let { group.centerLng = it }
        publishState(group, "updated")
        return summary(group)
    }

    fun qrContent(group: Group) = "travelguard://join?groupId=${group.id}&joinToken=${group.joinToken}"

    fun joinQr(user: User, id: Long): Obj {
        val group = running(user, id)
        return mapOf(
            "groupId" to group.id,
            "groupName" to group.info["groupName"],
            "joinToken" to group.joinToken,
            "qrContent" to qrContent(group),
        )
    }

    /** Reads the QR content: a JSON object or a link, each with groupId and joinToken (or gid/token). */
    private fun parseQr(content: String?): Pair<Long, String>? {
        val text = content?.trim().orEmpty()
        val fields: Obj = Json.parseObject(text) ?: queryMap(text.substringAfter('?', ""))
        val groupId = fields.long("groupId") ?: fields.long("gid") ?: return null
        val token = fields.str("joinToken") ?: fields.str("token") ?: return null
        return groupId to token
    }

    private fun joinable(id: Long, token: String?): Group {
        val group = groups[id] ?: throw ApiError(404, "团队不存在")
        if (token != group.joinToken) throw ApiError(400, "二维码无效或已过期")
        if (!group.isActive) throw ApiError(400, "团队已结束")
        val limit = group.info.long("memberLimit") ?: 0
        if (limit > 0 && group.members.values.count { it.active } >= limit) throw ApiError(400, "团队人数已满")
        return group
    }

    private fun addMember(group: Group, user: User) {
        if (group.ownerId == user.id) throw ApiError(400, "你是本团导游，无需加入")
        if (group.member(user.id) != null) return
        group.members[user.id] = Member(user.id)
        publishState(group, "member_joined", user.id)
    }

    fun join(user: User, body: Obj): Obj {
        val group = joinable(body.long("groupId") ?: throw ApiError(400, "缺少团队编号"), body.str("token") ?: body.str("joinToken"))
        addMember(group, user)
        return summary(group)
    }

    fun scanRegisterJoin(body: Obj): Obj {
        val (groupId, token) = parseQr(body.str("qrContent")) ?: throw ApiError(400, "二维码内容无效")
        val group = joinable(groupId, token)
        val user = newTourist(body.str("realName"), body.str("mobile"))
        addMember(group, user)
        return session(user) + mapOf("groupId" to group.id, "groupName" to group.info["groupName"])
    }

    fun finish(user: User, id: Long): Obj {
        val group = running(user, id)
        group.status = "finished"
        group.attendanceOpen = false
        endAlerts(group, null, "团队已结束")
        publishState(group, "finished")
        return summary(group)
    }

    /** Pauses supervision (free time: no alerts), or resumes it when already paused. */
    fun temporaryDismiss(user: User, id: Long): Obj {
        val group = running(user, id)
        group.supervision = !group.supervision
        if (!group.supervision) endAlerts(group, null, "团队临时解散")
        publishState(group, if (group.supervision) "supervision_resumed" else "temporary_dismissed")
        return summary(group)
    }

    fun transfer(user: User, id: Long, body: Obj): Obj {
        val group = running(user, id)
        val target = body.long("targetUserId")?.takeIf { group.member(it) != null }
            ?: throw ApiError(400, "只能转交给本团成员")
        group.members.remove(target)
        group.members[user.id] = Member(user.id)
        group.ownerId = target
        endAlerts(group, target, "成为本团导游")
        publishState(group, "transferred", target)
        return summary(group)
    }

    fun leave(user: User, id: Long): Obj {
        val group = group(id)
        if (group.ownerId == user.id) throw ApiError(400, "导游请先转交团队再退出")
        val member = group.member(user.id) ?: throw ApiError(400, "你不在该团队中")
        member.active = false
        endAlerts(group, user.id, "已退团")
        publishState(group, "member_left", user.id)
        return mapOf("groupId" to id, "left" to true)
    }

    fun kick(user: User, id: Long, target: Long): Obj {
        val group = owned(user, id)
        val member = group.member(target) ?: throw ApiError(404, "成员不存在")
        member.active = false
        endAlerts(group, target, "已移出团队")
        publishState(group, "member_kicked", target)
        return mapOf("groupId" to id, "userId" to target, "kicked" to true)
    }

    fun alertExempt(user: User, id: Long, target: Long, body: Obj): Obj {
        val group = owned(user, id)
        val member = group.member(target) ?: throw ApiError(404, "成员不存在")
        member.alertExempt = body.bool("exempt") ?: true
        if (member.alertExempt) endAlerts(group, target, "已免报警")
        return mapOf("groupId" to id, "userId" to target, "alertExempt" to member.alertExempt)
    }

    // ---- attendance ----

    private fun inside(group: Group, user: User?): Boolean =
        user != null && distance(group, user)?.let { it <= group.radius } == true

    private fun attendance(group: Group): Obj {
        val members = group.members.values.filter { it.active }
        return mapOf(
            "groupId" to group.id,
            "attendanceOpen" to group.attendanceOpen,
            "memberCount" to members.size,
            "signedCount" to members.count { it.signedIn },
            "confirmedCount" to members.count { it.confirmed },
        )
    }

    /** Opens a round: members already inside the fence count as signed in, the rest sign in on arrival. */
    fun startAttendance(user: User, id: Long): Obj {
        val group = running(user, id)
        group.attendanceOpen = true
        group.members.values.filter { it.active }.forEach {
            it.signedIn = inside(group, users[it.userId])
            it.confirmed = false
        }
        publishState(group, "attendance_started")
        return attendance(group)
    }

    /** The guide closes the round (signed-in members become confirmed); a member signs himself in. */
    fun confirmAttendance(user: User, id: Long): Obj {
        val group = group(id)
        if (!group.isActive) throw ApiError(400, "团队已结束")
        if (!group.attendanceOpen) throw ApiError(400, "当前没有进行中的签到")
        if (group.ownerId == user.id) {
            group.attendanceOpen = false
            group.members.values.filter { it.active }.forEach { it.confirmed = it.signedIn }
        } else {
            val member = group.member(user.id) ?: throw ApiError(403, "你不在该团队中")
            member.signedIn = true
            member.confirmed = true
        }
        publishState(group, "attendance_confirmed", user.id)
        return attendance(group)
    }

    // ---- locations and alerts ----

    private fun distance(group: Group, user: User): Double? {
        val lat1 = group.centerLat ?: return null
        val lng1 = group.centerLng ?: return null
        val lat2 = user.latitude ?: return null
        val lng2 = user.longitude ?: return null
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
        return 6371000.0 * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    private fun memberEntry(group: Group, user: User, member: Member?): Obj {
        val distance = distance(group, user)
        val limit = alertAfter(group)
        val silent = silence(user)
        return mapOf(
            "userId" to user.id,
            "displayName" to user.realName,
            "mobile" to user.mobile,
            "roleCode" to if (member == null) "guide" else "tourist",
            "guide" to (member == null),
            "latitude" to user.latitude,
            "longitude" to user.longitude,
            "batteryLevel" to user.battery,
            "lastSeenAt" to user.seenAt,
            "online" to (silent != null && (limit == null || silent <= limit)),
            "distanceMeters" to (distance?.roundToInt() ?: 0),
            "outsideFence" to (member != null && distance != null && group.radius > 0 && distance > group.radius),
            "signedIn" to (member?.signedIn ?: true),
            "confirmed" to (member?.confirmed ?: true),
            "alertExempt" to (member?.alertExempt ?: false),
            "signExempt" to false,
        )
    }

    fun memberLocations(user: User, id: Long): Obj {
        val group = visible(user, id).also(::checkLostContact)
        val entries = listOf(memberEntry(group, users.getValue(group.ownerId), null)) +
            group.members.values.filter { it.active }.mapNotNull { m -> users[m.userId]?.let { memberEntry(group, it, m) } }
        return mapOf("groupId" to id, "members" to entries)
    }

    /** HTTP report: recorded for every active group of the user; relayed over MQTT unless the app already sent it there. */
    fun report(user: User, body: Obj): Obj {
        val latitude = body.double("latitude") ?: throw ApiError(400, "缺少纬度")
        val longitude = body.double("longitude") ?: throw ApiError(400, "缺少经度")
        val groups = record(user, latitude, longitude, body.long("batteryLevel")?.toInt())
        val viaMqtt = body.str("rawJson")?.let(Json::parseObject)?.bool("mqttSent") == true
        if (!viaMqtt) groups.forEach { relayLocation(it, user, body.str("deviceTime")) }
        return mapOf("serverTime" to user.seenAt, "groupIds" to groups.map { it.id })
    }

    /** MQTT `travelguard/group/{id}/location/up`: recorded, then relayed to `.../location/down`. */
    fun mqttLocation(topic: String, payload: Obj) {
        val parts = topic.split('/')
        val group = parts.getOrNull(parts.indexOf("group") + 1)?.toLongOrNull()?.let(groups::get) ?: return
        val user = payload.long("userId")?.let(users::get)?.takeIf { group.isActive && group.belongs(it.id) } ?: return
        val latitude = payload.double("latitude") ?: return
        val longitude = payload.double("longitude") ?: return
        record(user, latitude, longitude, payload.long("batteryLevel")?.toInt())
        relayLocation(group, user, payload.str("deviceTime"))
    }

    private fun record(user: User, latitude: Double, longitude: Double, battery: Int?): List<Group> {
        user.latitude = latitude
        user.longitude = longitude
        if (battery != null) user.battery = battery
        user.seenAt = now()
        val touched = groups.values.filter { it.isActive && it.belongs(user.id) }
        for (group in touched) {
            if (group.ownerId == user.id && group.centerLat == null) {
                group.centerLat = latitude
                group.centerLng = longitude
            }
            val member = group.member(user.id) ?: continue
            val distance = distance(group, user)
            if (group.attendanceOpen && inside(group, user)) member.signedIn = true
            val watched = group.supervision && !member.alertExempt
            val outside = watched && distance != null && group.radius > 0 && distance > group.radius
            val low = watched && (user.battery ?: 100) < LOW_BATTERY
            val fenceChanged = flag(group, user, "out_of_fence", outside) { it.distance = distance?.roundToInt() }
            val batteryChanged = flag(group, user, "low_battery", low) { it.battery = user.battery }
            val contactChanged = flag(group, user, "lost_contact", false) {}
            if (fenceChanged || batteryChanged || contactChanged) publishAlerts(group)
        }
        return touched
    }

    private fun checkLostContact(group: Group) {
        val limit = alertAfter(group)?.takeIf { group.isActive } ?: return
        val changed = group.members.values.filter { it.active }.map { member ->
            val user = users[member.userId] ?: return@map false
            val silent = silence(user) ?: return@map false
            val lost = group.supervision && !member.alertExempt && silent > limit
            flag(group, user, "lost_contact", lost) { it.offlineSeconds = silent.seconds }
        }
        if (true in changed) publishAlerts(group)
    }

    /** The group's alertAfterSeconds, the silence after which a member is lost; none when not positive. */
    private fun alertAfter(group: Group): Duration? = group.info.long("alertAfterSeconds")?.takeIf { it > 0 }?.let(Duration::ofSeconds)

    private fun silence(user: User): Duration? =
        user.seenAt?.let { Duration.between(OffsetDateTime.parse(it).toInstant(), Instant.now()) }

    /** Opens an alert when the condition starts (unless one ended within the cooldown), recovers it when it stops. */
    private fun flag(group: Group, user: User, type: String, on: Boolean, fill: (Alert) -> Unit): Boolean {
        val same = alerts.filter { it.groupId == group.id && it.userId == user.id && it.type == type }
        val open = same.firstOrNull { it.isOpen }
        if (!on) {
            if (open == null) return false
            open.status = "recovered"
            open.endedAt = Instant.now()
            return true
        }
        if (open != null) {
            fill(open)
            return false
        }
        val cooldown = group.info.long("cooldownSeconds") ?: 0
        val lastEnd = same.mapNotNull { it.endedAt }.maxOrNull()
        if (lastEnd != null && lastEnd.plusSeconds(cooldown).isAfter(Instant.now())) return false
        alerts += Alert(next("alert"), group.id, user.id, type, if (type == "out_of_fence") "HIGH" else "WARNING").also(fill)
        return true
    }

    private fun endAlerts(group: Group, userId: Long?, note: String) {
        val ended = alerts.filter { it.groupId == group.id && it.isOpen && (userId == null || it.userId == userId) }
        ended.forEach {
            it.status = "closed"
            it.endedAt = Instant.now()
            it.note = note
        }
        if (ended.isNotEmpty()) publishAlerts(group)
    }

    private fun alertItem(alert: Alert): Obj = mapOf(
        "id" to alert.id,
        "groupId" to alert.groupId,
        "userId" to alert.userId,
        "memberName" to users[alert.userId]?.realName,
        "alertType" to alert.type,
        "alertLevel" to alert.level,
        "alertStatus" to alert.status,
        "batteryLevel" to alert.battery,
        "distanceM" to alert.distance,
        "offlineSeconds" to alert.offlineSeconds,
        "startedAt" to alert.startedAt,
        "endedAt" to alert.endedAt?.atZone(ZONE)?.format(ISO),
        "note" to alert.note.ifEmpty { null },
    )

    private fun groupAlerts(group: Group) =
        alerts.filter { it.groupId == group.id }.sortedByDescending { it.id }.take(100).map(::alertItem)

    fun alerts(user: User, id: Long): Obj = mapOf("groupId" to id, "alerts" to groupAlerts(visible(user, id).also(::checkLostContact)))

    fun closeAlert(user: User, id: Long, body: Obj): Obj {
        val alert = alerts.firstOrNull { it.id == id } ?: throw ApiError(404, "告警不存在")
        val group = owned(user, alert.groupId)
        if (alert.isOpen) {
            alert.status = "closed"
            alert.endedAt = Instant.now()
            alert.note = body.str("note").orEmpty()
            publishAlerts(group)
        }
        return alertItem(alert)
    }

    private fun topic(group: Group, path: String) = "travelguard/group/${group.id}/$path"

    private fun publishAlerts(group: Group) {
        outbox += topic(group, "alert") to mapOf("groupId" to group.id, "alerts" to groupAlerts(group), "serverTime" to now())
    }

    private fun publishState(group: Group, event: String, userId: Long? = null) {
        outbox += topic(group, "state") to mapOf(
            "groupId" to group.id,
            "status" to group.status,
            "supervisionEnabled" to group.supervision,
            "groupStage" to stage(group).first,
            "event" to event,
            "userId" to userId,
            "serverTime" to now(),
        )
    }

    private fun relayLocation(group: Group, user: User, deviceTime: String?) {
        outbox += topic(group, "location/down") to mapOf(
            "type" to "LOCATION",
            "groupId" to group.id,
            "userId" to user.id,
            "memberName" to user.realName,
            "roleCode" to if (group.ownerId == user.id) "guide" else "tourist",
            "mobile" to user.mobile,
            "latitude" to user.latitude,
            "longitude" to user.longitude,
            "batteryLevel" to user.battery,
            "deviceTime" to deviceTime,
            "serverTime" to user.seenAt,
        )
    }

    // ---- chat ----

    private fun conversation(user: User, id: Long): Conversation {
        val conversation = conversations[id] ?: throw ApiError(404, "会话不存在")
        if (groups[conversation.groupId]?.belongs(user.id) != true) throw ApiError(403, "你不在该会话中")
        return conversation
    }

    private fun messageItem(conversation: Conversation, message: Message, viewer: User): Obj = mapOf(
        "id" to message.id,
        "conversationId" to conversation.id,
        "senderUserId" to message.senderId,
        "senderName" to users[message.senderId]?.realName,
        "content" to message.content,
        "messageType" to "text",
        "createdAt" to message.createdAt,
        "mine" to (message.senderId == viewer.id),
    )

    fun conversations(user: User): Obj = mapOf("conversations" to conversations.values
        .filter { groups[it.groupId]?.belongs(user.id) == true }
        .sortedByDescending { it.messages.lastOrNull()?.id ?: 0 }
        .map { c ->
            val last = c.messages.lastOrNull()
            mapOf(
                "id" to c.id,
                "conversationId" to c.id,
                "groupId" to c.groupId,
                "title" to groups[c.groupId]?.info?.get("groupName"),
                "lastMessage" to last?.content,
                "updatedAt" to last?.createdAt,
                "unreadCount" to c.messages.drop(c.readCount[user.id] ?: 0).count { it.senderId != user.id },
            )
        })

    fun messages(user: User, id: Long): Obj {
        val conversation = conversation(user, id)
        conversation.readCount[user.id] = conversation.messages.size
        return mapOf("conversationId" to id, "messages" to conversation.messages.map { messageItem(conversation, it, user) })
    }

    fun send(user: User, id: Long, body: Obj): Obj {
        val conversation = conversation(user, id)
        val content = body.str("content") ?: throw ApiError(400, "消息不能为空")
        val message = Message(next("message"), user.id, content)
        conversation.messages += message
        conversation.readCount[user.id] = conversation.messages.size
        return messageItem(conversation, message, user)
    }

    // ---- itinerary, health, lectures ----

    fun itinerary(user: User, id: Long): Obj {
        visible(user, id)
        val now = ZonedDateTime.now(ZONE)
        return mapOf("itinerary" to itinerary[id].orEmpty().map {
            mapOf(
                "id" to it.id,
                "title" to it.title,
                "subtitle" to it.subtitle,
                "location" to it.location,
                "startTime" to it.start.format(ISO),
                "endTime" to it.end.format(ISO),
                "status" to when {
                    now.isAfter(it.end) -> "已完成"
                    now.isBefore(it.start) -> "未开始"
                    else -> "进行中"
                },
            )
        })
    }

    /** The guide sees every report of the group, a member only his own; newest first. */
    fun healthReports(user: User, id: Long): Obj {
        val group = visible(user, id)
        return mapOf("reports" to healthReports
            .filter { it["groupId"] == id && (group.ownerId == user.id || it["userId"] == user.id) }
            .reversed())
    }

    fun submitHealth(user: User, body: Obj): Obj {
        val group = group(body.long("groupId") ?: throw ApiError(400, "缺少团队编号"))
        if (!group.belongs(user.id)) throw ApiError(403, "你不在该团队中")
        val report = mapOf(
            "id" to next("health"),
            "groupId" to group.id,
            "userId" to user.id,
            "userName" to user.realName,
            "status" to (body.str("status") ?: body.str("bodyStatus") ?: "正常"),
            "temperature" to body.str("temperature").orEmpty(),
            "symptoms" to (body["symptoms"] as? List<*>).orEmpty().mapNotNull { it?.toString() },
            "remark" to body.str("remark").orEmpty(),
            "createdAt" to now(),
        )
        healthReports += report
        return report
    }

    fun lecture(user: User, id: Long): Obj {
        val group = visible(user, id)
        val lecture = lectures[id] ?: return mapOf("scenicName" to group.info["groupName"], "items" to emptyList<Any>())
        return mapOf(
            "scenicName" to lecture.scenicName,
            "items" to listOf(mapOf(
                "scenicName" to lecture.scenicName,
                "title" to lecture.title,
                "subtitle" to lecture.subtitle,
                "content" to lecture.text,
                "durationLabel" to "约${maxOf(1, lecture.text.length / 250)}分钟",
                "questions" to lecture.questions,
            )),
        )
    }

    /** Answers from the lecture text alone: the sentence sharing most words (Han bigrams) with the question. */
    fun askLecture(user: User, body: Obj): Obj {
        val id = body.long("groupId") ?: throw ApiError(400, "缺少团队编号")
        visible(user, id)
        val question = body.str("question") ?: throw ApiError(400, "请输入问题")
        val wanted = words(question)
        val best = lectures[id]?.text.orEmpty()
            .split(Regex("(?<=[。！？!?；;])|\\n")).map { it.trim() }.filter { it.isNotEmpty() }
            .map { it to (words(it) intersect wanted).size }
            .filter { it.second > 0 }.maxByOrNull { it.second }?.first
        return mapOf(
            "id" to next("qa"),
            "question" to question,
            "answer" to (best ?: "讲解内容里没有提到这个问题，请直接咨询导游。"),
            "createdAt" to now(),
        )
    }

    private fun words(text: String): Set<String> = WORD.findAll(text.lowercase())
        .flatMap { if (it.groups[1] != null && it.value.length > 1) it.value.windowed(2) else listOf(it.value) }
        .toSet()

    // ---- push tokens and app version ----

    fun registerPush(body: Obj): Obj {
        val token = body.str("pushToken") ?: body.str("token") ?: throw ApiError(400, "缺少 push token")
        val user = body.long("userId")?.let(users::get)
            ?: users.values.firstOrNull { it.mobile == body.str("mobile") || it.userName == (body.str("account") ?: "-") }
        pushTokens[token] = listOf("channel", "deviceId", "platform", "brand", "model", "appVersion").associateWith { body.str(it) } +
            mapOf("token" to token, "userId" to user?.id, "registeredAt" to now())
        return mapOf("registered" to true, "userId" to user?.id)
    }

    fun unregisterPush(body: Obj): Obj {
        val token = body.str("pushToken") ?: body.str("token")
        val userId = body.long("userId")
        val deviceId = body.str("deviceId")
        val removed = pushTokens.values.filter {
            if (token != null) it["token"] == token else userId != null && it["userId"] == userId && it["deviceId"] == deviceId
        }
        removed.forEach { pushTokens.remove(it["token"]) }
        return mapOf("removed" to removed.size)
    }

    /** The placeholder package of the latest release (no real build is served). */
    fun apkBytes(): ByteArray = latest?.let { "backend stand-in placeholder package ${it.name} (${it.code})".toByteArray() }
        ?: throw ApiError(404, "没有可下载的安装包")

    /**
     * Compares the caller's version (its code if sent, else its name) with the release set by
     * [BackendStandIn.setLatestVersion]; none is set by default, so nothing is newer.
     */
    fun latestVersion(query: Map<String, String>, baseUrl: String): Obj {
        val currentName = query["versionName"] ?: query["currentVersionName"] ?: query["appVersion"]
        val currentCode = (query["versionCode"] ?: query["currentVersionCode"])?.toLongOrNull()
        val version = latest?.takeIf { if (currentCode != null) it.code > currentCode else compareVersions(it.name, currentName.orEmpty()) > 0 }
        val current = mapOf("currentVersionCode" to currentCode, "currentVersionName" to currentName)
        if (version == null) {
            return current + mapOf(
                "hasUpdate" to false,
                "forceUpdate" to false,
                "installMode" to "NO_UPDATE",
                "latestVersionCode" to (latest?.code ?: currentCode),
                "latestVersionName" to (latest?.name ?: currentName),
                "releaseTitle" to "已是最新版本",
            )
        }
        val bytes = apkBytes()
        val fileName = "travelguard-${version.name}.apk"
        return current + mapOf(
            "hasUpdate" to true,
            "forceUpdate" to version.force,
            "installMode" to "DIRECT_APK",
            "latestVersionCode" to version.code,
            "latestVersionName" to version.name,
            "minSupportedVersionCode" to if (version.force) version.code else currentCode,
            "releaseTitle" to "发现新版本 ${version.name}",
            "releaseNotes" to version.notes,
            "releaseId" to version.code,
            "pkg" to mapOf(
                "artifactId" to version.code,
                "fileName" to fileName,
                "downloadUrl" to "$baseUrl/api/app/download/$fileName",
                "fileSize" to bytes.size,
                "sha256" to MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) },
            ),
            "ui" to mapOf("canSkip" to !version.force, "showReleaseNotes" to true),
        )
    }

    private fun compareVersions(a: String, b: String): Int {
        val x = a.split(Regex("\\D+")).mapNotNull { it.toIntOrNull() }
        val y = b.split(Regex("\\D+")).mapNotNull { it.toIntOrNull() }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    // ---- seed ----

    private fun seed() {
        val guide = User(next("user"), "王导游", "8001", "13800000001", DEFAULT_PASSWORD, "guide")
        val tourist = User(next("user"), "李游客", "8002", "13800000002", DEFAULT_PASSWORD, "tourist")
        listOf(guide, tourist).forEach { users[it.id] = it }
        val today = LocalDate.now(ZONE)
        val group = Group(next("group"), guide.id, "westlake-demo")
        group.info.putAll(mapOf(
            "groupName" to "西湖一日游",
            "tripStartDate" to today.toString(),
            "tripEndDate" to today.plusDays(1).toString(),
            "memberLimit" to 30L,
            "note" to "集合地点：断桥东侧停车场",
            "scheduleType" to "all_day",
            "radiusM" to 500L,
            "warnAfterSeconds" to 300L,
            "alertAfterSeconds" to 600L,
            "cooldownSeconds" to 60L,
            "timezoneName" to "Asia/Shanghai",
        ))
        group.centerLat = 30.2590
        group.centerLng = 120.1300
        group.members[tourist.id] = Member(tourist.id)
        groups[group.id] = group
        Conversation(next("conversation"), group.id).also { conversations[it.id] = it }.messages +=
            Message(next("message"), guide.id, "欢迎参加西湖一日游！9:00 在断桥东侧停车场集合。")
        fun at(hour: Int, minute: Int) = today.atTime(hour, minute).atZone(ZONE)
        itinerary[group.id] = listOf(
            ItineraryStop(next("itinerary"), "断桥残雪", "集合后步行游览白堤", "断桥", at(9, 0), at(10, 30)),
            ItineraryStop(next("itinerary"), "三潭印月", "乘船游湖，登小瀛洲", "小瀛洲码头", at(10, 30), at(12, 0)),
            ItineraryStop(next("itinerary"), "午餐", "湖畔餐厅用餐", "楼外楼", at(12, 0), at(13, 30)),
            ItineraryStop(next("itinerary"), "苏堤春晓与雷峰塔", "漫步苏堤，登雷峰塔", "雷峰塔景区", at(13, 30), at(17, 0)),
        )
        lectures[group.id] = Lecture(
            scenicName = "西湖",
            title = "西湖十景导览",
            subtitle = "断桥、苏堤、三潭印月与雷峰塔",
            text = "西湖位于杭州市城区西面，湖面面积约六点四平方千米。" +
                "二〇一一年，杭州西湖文化景观被列入世界遗产名录。" +
                "断桥位于白堤东端，雪后桥面向阳处积雪先化，远看桥身似断非断，所以叫断桥残雪。" +
                "苏堤是北宋苏轼任杭州知州时疏浚西湖、用湖泥堆筑而成，南北长近三千米。" +
                "三潭印月是小瀛洲南面湖中的三座石塔，月夜塔中点灯，灯光与月影倒映湖面。" +
                "雷峰塔始建于北宋，旧塔在一九二四年倒塌，新塔于二〇〇二年在原址重建。" +
                "游览途中请留在导游设定的安全范围内，离团前请先告知导游。",
            questions = listOf("断桥为什么叫断桥残雪？", "苏堤是谁修筑的？", "雷峰塔是什么时候重建的？"),
        )
    }

    fun seedText(): String {
        val group = groups.values.first()
        return buildString {
            appendLine("Seed data (password of every seed account: $DEFAULT_PASSWORD):")
            users.values.forEach { appendLine("  user ${it.id}: ${it.realName}  ${it.userName} / ${it.mobile}  roleCode=${it.roleCode}") }
            appendLine("  group ${group.id}: ${group.info["groupName"]} (guide ${group.ownerId}, members ${group.members.keys}), " +
                "centre ${group.centerLat},${group.centerLng}, radius ${group.info["radiusM"]} m")
            append("  join QR: ${qrContent(group)}")
        }
    }

    companion object {
        const val DEFAULT_PASSWORD = "123456"
        const val LOW_BATTERY = 20
        private val WORD = Regex("(\\p{IsHan}+)|[\\p{L}\\p{N}&&[^\\p{IsHan}]]+")
        val EDITABLE = listOf(
            "groupName", "tripStartDate", "tripEndDate", "memberLimit", "note", "scheduleType", "dailyStartTime",
            "dailyEndTime", "radiusM", "warnAfterSeconds", "alertAfterSeconds", "cooldownSeconds", "timezoneName",
        )
    }
}
