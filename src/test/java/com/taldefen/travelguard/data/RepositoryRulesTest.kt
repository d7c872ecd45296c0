/*
 * Checks the parsing rules under AppRepository's jobs without any backend: the response-envelope
 * check requireSuccess, the file-level extractArray, the date formatters, and private mappers for
 * alerts, MQTT alerts, group summaries, member locations and join content. Private members are
 * reached by reflection: member calls the first declared method of AppRepository with the given
 * name and argument count, and extractArray calls the top-level function on the AppRepositoryKt
 * class. setUp sets the default zone to Asia/Shanghai and tearDown restores it, so every expected
 * local time is UTC+8.
 */
package com.taldefen.travelguard.data

import com.taldefen.travelguard.core.network.requireSuccess
import com.taldefen.travelguard.model.AlertLevel
import com.taldefen.travelguard.model.GroupMember
import com.taldefen.travelguard.model.SafetyAlert
import com.taldefen.travelguard.model.TourGroup
import com.taldefen.travelguard.util.formatDateText
import com.taldefen.travelguard.util.formatDateTimeText
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The parsing rules under the repository's jobs: envelopes, arrays, times, alerts, groups, members and QR content. */
@RunWith(RobolectricTestRunner::class)
class RepositoryRulesTest {
    /**
     * Captured before setUp changes it, so tearDown restores the runner's own zone.
     */
    private val zone = TimeZone.getDefault()
    private lateinit var repo: AppRepository

    @Before
    fun setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        repo = AppRepository(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() = TimeZone.setDefault(zone)

    /**
     * Matches on name and argument count only; reflection applies no Kotlin default arguments, so
     * args must fill every parameter. The unchecked cast to T fails only where the result is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> member(name: String, vararg args: Any?): T =
        AppRepository::class.java.declaredMethods.first { it.name == name && it.parameterCount == args.size }
            .apply { isAccessible = true }.invoke(repo, *args) as T

    /**
     * A top-level function compiles to a static method, so it is invoked with a null receiver, and
     * its vararg parameter is an array, which is why names is passed as a single argument.
     */
    private fun extractArray(json: String, vararg names: String): JSONArray? =
        Class.forName("com.taldefen.travelguard.data.AppRepositoryKt").declaredMethods.first { it.name == "extractArray" }
            .apply { isAccessible = true }.invoke(null, JSONObject(json), names) as JSONArray?

    private fun failure(json: String): String? = try {
        // The message returned is null when the envelope is accepted and the exception's text when
        // it is rejected.
        JSONObject(json).requireSuccess("默认失败")
        null
    } catch (e: IllegalStateException) {
        e.message
    }

    @Test
    fun envelopePassesOnlyCodeZeroOr200OrMissingFailure() {
        assertNull(failure("""{"code":0}"""))
        assertNull(failure("""{"code":200,"message":"ok"}"""))
        assertNull(failure("""{"data":{}}"""))
        assertNull(failure("""{"success":true}"""))
        assertEquals("密码错误", failure("""{"code":401,"message":"密码错误"}"""))
        // A code that is not a number fails, and "msg" is read as the message when there is no
        // "message".
        assertEquals("坏了", failure("""{"code":"x","msg":"坏了"}"""))
        // A blank message falls back to the caller's text; "code" wins over "success".
        assertEquals("默认失败", failure("""{"code":500,"message":" ","success":true}"""))
        // success false with no message falls back to the caller's text.
        assertEquals("默认失败", failure("""{"success":false}"""))
    }

    @Test
    fun arrayIsFoundUnderDataThenNamesThenRecordsOrList() {
        // An array sitting directly under data is returned before any named array: 1 element, not
        // 2.
        assertEquals(1, extractArray("""{"data":[1],"alerts":[1,2]}""", "alerts")!!.length())
        // A named array at the top level comes before the same name inside data: 2 elements, not
        // 1.
        assertEquals(2, extractArray("""{"alerts":[1,2],"data":{"alerts":[1]}}""", "alerts")!!.length())
        // A named array inside data comes before data.list: 3 elements, not 1.
        assertEquals(3, extractArray("""{"data":{"list":[1],"alerts":[1,2,3]}}""", "alerts")!!.length())
        // data.records comes before data.list: 2 elements, not 1.
        assertEquals(2, extractArray("""{"data":{"records":[1,2],"list":[1]}}""", "alerts")!!.length())
        assertEquals(1, extractArray("""{"data":{"list":[1]}}""", "alerts")!!.length())
        // A name that holds an object rather than an array gives null.
        assertNull(extractArray("""{"data":{"alerts":{}}}""", "alerts"))
    }

    @Test
    fun serverTimesBecomeLocalDisplayText() {
        // 00:30 UTC becomes 08:30 in the UTC+8 zone set in setUp.
        assertEquals("2024-05-01 08:30:00", formatDateTimeText("2024-05-01T00:30:00Z"))
        assertEquals("2024-05-01 08:30:00", formatDateTimeText("2024-05-01T08:30:00.123456+08:00"))
        assertEquals("2024-05-01 08:30:00", formatDateTimeText(" 2024-05-01 08:30:00 "))
        // Epoch seconds and the same instant in milliseconds give the same text, so the two are
        // told apart.
        assertEquals("2024-05-01 08:30:00", formatDateTimeText("1714523400"))
        assertEquals("2024-05-01 08:30:00", formatDateTimeText("1714523400000"))
        // Blank text and the literal "null" both give the fallback, while text that cannot be
        // parsed comes back unchanged.
        assertEquals("刚刚", formatDateTimeText("", "刚刚"))
        assertEquals("刚刚", formatDateTimeText("null", "刚刚"))
        assertEquals("明天上午", formatDateTimeText("明天上午", "刚刚"))
        // 23:30 at +07:00 is 16:30 UTC, which is 00:30 the next day at UTC+8, so the date moves on
        // to 2024-05-02.
        assertEquals("2024-05-02", formatDateText("2024-05-01T23:30:00+07:00"))
        assertEquals("2024-05-01", formatDateText("2024-05-01"))
        assertEquals("", formatDateText(null))
    }

    @Test
    fun alertTextLevelAndStateFollowThePayload() {
        val lost = member<SafetyAlert>("mapAlert", "g1", JSONObject(
            """{"id":null,"alertId":9,"userId":7,"nickname":"张三","alertType":"lost_contact","level":"high","offlineSeconds":125,"startedAt":"2024-05-01T00:30:00Z"}""",
        ))
        // With id null, alertId is used, and userId becomes the member id.
        assertEquals("9", lost.id)
        assertEquals("7", lost.memberId)
        assertEquals("离线预警", lost.title)
        // 125 offline seconds are shown as 2 minutes 5 seconds.
        assertEquals("张三 超过 2分5秒 未上报位置，请及时确认", lost.message)
        // Level "high" maps to CRITICAL.
        assertEquals(AlertLevel.CRITICAL, lost.level)
        assertEquals("2024-05-01 08:30:00", lost.createdAtLabel)
        assertEquals("lost_contact", lost.type)
        assertFalse(lost.resolved)

        val battery = member<SafetyAlert>("mapAlert", "g1", JSONObject(
            """{"id":3,"memberName":"李四","alertType":"low_battery","alertLevel":"WARNING","batteryLevel":15,"alertStatus":"Recovered"}""",
        ))
        assertEquals("李四 当前电量 15% ，请及时确认", battery.message)
        assertEquals(AlertLevel.WARNING, battery.level)
        // alertStatus "Recovered" marks the alert resolved.
        assertTrue(battery.resolved)
        // An explicit resolved false outranks a "closed" status in mapAlert.
        assertFalse(member<SafetyAlert>("mapAlert", "g1", JSONObject("""{"id":4,"status":"closed","resolved":false}""")).resolved)

        // The MQTT snapshot form: "processing" is still open and a missing id is built from group, member and type.
        val pushed = member<SafetyAlert>("mapMqttAlert", "g1", JSONObject(
            """{"userId":7,"memberName":"张三","alertType":"out_of_fence","distanceM":820,"alertStatus":"processing"}""",
        ))
        // No id in the payload, so the id is built from group g1, user 7 and the alert type.
        assertEquals("mqtt-g1-7-out_of_fence", pushed.id)
        assertEquals("张三 已离开安全范围，当前距离约 820m", pushed.message)
        assertFalse(pushed.resolved)
        // In the MQTT form a "closed" status does resolve the alert.
        assertTrue(member<SafetyAlert>("mapMqttAlert", "g1", JSONObject("""{"id":5,"status":"closed"}""")).resolved)
    }

    @Test
    fun groupSummaryKeepsEachPhoneAndCountUnderItsOwnName() {
        val group = member<TourGroup>("mapGroupSummary", JSONObject(
            """{"id":null,"groupId":12,"groupName":"西湖","guidePhone":"111","ownerPhone":"222","signedCount":3,"alertCount":2,
               "radiusM":300,"tripStartDate":"2024-05-01T20:00:00Z","status":"active","groupStage":"ongoing"}""",
        ))
        // groupId is used when id is null.
        assertEquals("12", group.id)
        assertEquals("111", group.guidePhone)
        assertEquals("222", group.ownerPhone)
        assertEquals(3, group.signedCount)
        assertEquals(2, group.alertCount)
        assertEquals(300, group.safeRadiusMeters)
        // 20:00 UTC is 04:00 the next day at UTC+8, so the trip start date is 2024-05-02.
        assertEquals("2024-05-02", group.tripStartDate)
        assertTrue(group.isActive)
        // A finished stage ends the group whatever the status says.
        assertFalse(member<TourGroup>("mapGroupSummary", JSONObject("""{"id":1,"status":"active","groupStage":"Closed"}""")).isActive)
        // A "finished" status ends the group even with no stage given.
        assertFalse(member<TourGroup>("mapGroupSummary", JSONObject("""{"id":1,"status":"finished"}""")).isActive)
    }

    @Test
    fun memberLocationReadsTheServerFields() {
        val member = member<GroupMember>("mapMemberLocation", JSONObject(
            """{"userId":2,"realName":"李游客","roleCode":"tourist","signedIn":true,"outsideFence":true,"batteryLevel":40,
               "lastSeenAt":"2024-05-01T00:30:00Z","online":true,"lat":"30.5","lng":120.1}""",
        ))
        assertEquals("2", member.id)
        assertEquals("李游客", member.name)
        assertTrue(member.signedIn && member.outsideFence && member.online && !member.isGuide)
        assertEquals(40, member.batteryPercent)
        assertEquals("2024-05-01 08:30:00", member.lastSeenLabel)
        // The latitude is given as a string and still parsed as a number.
        assertEquals(30.5, member.latitude!!, 0.0)
        val guide = member<GroupMember>("mapMemberLocation", JSONObject("""{"userId":1,"role":"tour_guide","latitude":null}"""))
        // role "tour_guide" marks a guide, just as roleCode "tourist" marks a tourist.
        assertTrue(guide.isGuide)
        assertFalse(guide.online)
        assertNull(guide.latitude)
        // With no last-seen time the label falls back to "刚刚", and a missing online flag reads as
        // false.
        assertEquals("刚刚", guide.lastSeenLabel)
    }

    @Test
    fun joinContentIsReadFromJsonOrLink() {
        assertEquals(5 to "t1", member<Pair<Int, String>?>("parseJoinContent", """{"groupId":5,"joinToken":"t1"}"""))
        // The link form also accepts gid and token.
        assertEquals(6 to "t2", member<Pair<Int, String>?>("parseJoinContent", "travelguard://join?gid=6&token=t2"))
        // When both joinToken and token are present, joinToken wins, giving t3.
        assertEquals(7 to "t3", member<Pair<Int, String>?>("parseJoinContent", "https://x.cn/j?groupId=7&joinToken=t3&token=other"))
        // Content without a token, with group id 0, or that is neither JSON nor a link gives null.
        assertNull(member<Pair<Int, String>?>("parseJoinContent", """{"groupId":5}"""))
        assertNull(member<Pair<Int, String>?>("parseJoinContent", "travelguard://join?groupId=0&token=t"))
        assertNull(member<Pair<Int, String>?>("parseJoinContent", "hello"))
    }
}
