/*
 * Drives each job of AppRepository against BackendStandIn and checks what the repository then
 * holds and stores. setUp sets the default time zone to Asia/Shanghai, starts and resets the
 * backend, and builds a fresh repository; tearDown disconnects MQTT, drains the main looper and
 * restores the zone. Tests sign in through signIn, which by default also runs loadAfterLogin so
 * groups, itinerary, lecture, conversations and alerts are cached before any assertion. Changes
 * made on the backend as another user go through callBackendAs; the repository sees them only
 * after an explicit refresh or load, or, for MQTT pushes, by polling in awaitRealtime.
 */
package com.taldefen.travelguard.data

import android.os.Looper
import com.taldefen.travelguard.callBackendAs
import com.taldefen.travelguard.core.mqtt.MqttRealtimeClient
import com.taldefen.travelguard.core.storage.AuthStorage
import com.taldefen.travelguard.model.AlertLevel
import com.taldefen.travelguard.model.GroupDraft
import com.taldefen.travelguard.model.GroupMember
import com.taldefen.travelguard.model.ScheduleType
import com.taldefen.travelguard.model.UserRole
import java.time.LocalDate
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.backend.BackendStandIn

/** One test per repository job, run against the backend stand-in (seed: group 1 of 8001 with 8002). */
@RunWith(RobolectricTestRunner::class)
class RepositoryJobsTest {
    /**
     * A getter rather than a stored value, so each use reads the application Robolectric set up
     * for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Captured when the test instance is built, before setUp switches the default, so tearDown can
     * put the runner's zone back.
     */
    private val zone = TimeZone.getDefault()
    private lateinit var repo: AppRepository

    @Before
    fun setUp() {
        // The stand-in's seed times are in Asia/Shanghai.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
        BackendStandIn.start()
        // Puts the seed data back, so changes one test makes on the backend, such as a changed
        // password, a finished group or a kicked member, do not carry into the next.
        BackendStandIn.reset()
        // Built only after the reset, so its first calls meet the seed state.
        repo = AppRepository(app)
    }

    @After
    fun tearDown() {
        // Disconnecting before the drain stops new realtime messages arriving while the looper is
        // being emptied.
        MqttRealtimeClient.disconnect()
        // Runs what the state writes left on the main looper before Robolectric resets it.
        shadowOf(Looper.getMainLooper()).idle()
        TimeZone.setDefault(zone)
    }

    /**
     * runBlocking runs the suspend calls on the test thread. The third login argument is the
     * privacy-consent flag, and when login returns null the assertion shows repo.authError.
     * loadAll = false leaves only a session, for tests that need nothing cached.
     */
    private fun signIn(account: String, loadAll: Boolean = true) = runBlocking {
        assertNotNull(repo.authError, repo.login(account, "123456", true))
        if (loadAll) repo.loadAfterLogin()
    }

    /**
     * Reads the repository's cached copy of group 1, not the backend; it is null when the group or
     * the member is missing.
     */
    private fun member(userId: String): GroupMember? = repo.findGroup("1")?.members?.firstOrNull { it.id == userId }

    /**
     * Reports a position as user 8002 straight to the backend, bypassing the repository, which
     * only learns of it through a later refresh, load or MQTT message.
     */
    private fun touristAt(latitude: Double, longitude: Double) =
        callBackendAs("8002", "/api/location/report", JSONObject().put("latitude", latitude).put("longitude", longitude))

    @Test
    fun loginAcceptsUserNameOrMobileAndIsRestoredOnStart() = runBlocking {
        // Without consent, login stops with the consent message before any credentials are
        // checked.
        assertNull(repo.login("8001", "123456", false))
        assertEquals("请先勾选隐私协议", repo.authError)
        assertNull(repo.login("13800000002", "bad", true))
        assertEquals("密码错误", repo.authError)
        // The guide's mobile number logs in just as the user name 8001 does.
        val session = repo.login("13800000001", "123456", true)!!.session
        assertEquals(UserRole.GUIDE, session.role)
        assertEquals("王导游", session.displayName)
        assertFalse(repo.authLoading)
        // A second repository on the same application restores the saved session when it is built.
        assertEquals(session, AppRepository(app).session)
        // The password is not kept on the device.
        assertFalse(app.getSharedPreferences("travel_guard_auth", 0).all.containsValue("123456"))
    }

    @Test
    fun registerSignsInTheNewTourist() = runBlocking {
        // Registration takes only a name, a mobile number and the consent flag, and signs the new
        // tourist in at once.
        val session = repo.register("张三", "13900000009", true)!!.session
        assertEquals(UserRole.TOURIST, session.role)
        assertEquals("13900000009", session.account)
        // The mobile number is kept as the last login name.
        assertEquals("13900000009", AuthStorage(app).getLastLoginName())
        assertEquals(session.userId, AppRepository(app).session?.userId)
    }

    @Test
    fun guideLoadAfterLoginFillsTheGroupAndItsBundle() {
        signIn("8001")
        val group = repo.currentGuideGroup()!!
        assertEquals("1", group.id)
        assertEquals("西湖一日游", group.name)
        assertEquals("13800000001", group.guidePhone)
        assertEquals(30, group.totalLimit)
        assertEquals(500, group.safeRadiusMeters)
        // The seed trip starts on the current date, compared here in the zone set in setUp.
        assertEquals(LocalDate.now().toString(), group.tripStartDate)
        assertEquals(setOf("1", "2"), group.members.map { it.id }.toSet())
        assertTrue(group.members.single { it.id == "1" }.isGuide)
        val itinerary = repo.itineraryForGroup("1")
        assertEquals(listOf("断桥残雪", "三潭印月", "午餐", "苏堤春晓与雷峰塔"), itinerary.map { it.title })
        // Itinerary start times come out as local date-time text with seconds.
        assertEquals("${LocalDate.now()} 09:00:00", itinerary.first().startTime)
        assertEquals("西湖十景导览", repo.lectureForGroup("1")?.title)
        assertEquals("西湖一日游", repo.conversations.single().title)
        assertTrue(repo.alertsForGroup("1").isEmpty())
        // Both loading flags are cleared once loadAfterLogin has returned.
        assertFalse(repo.guideLoading || repo.extrasLoading)
    }

    @Test
    fun touristLoadAfterLoginSelectsHisCurrentGroup() {
        signIn("8002")
        assertEquals("1", repo.currentTouristGroup()?.id)
        // Member 2 in group 1 is the signed-in tourist 8002.
        assertEquals("2", repo.currentTouristMember()?.id)
    }

    @Test
    fun createdGroupIsSelectedAndAnUpdateIsReloaded() = runBlocking {
        signIn("8001")
        val draft = GroupDraft("新团", "2030-01-01", "2030-01-03", 20, "备注", ScheduleType.DAILY_WINDOW, "08:00", "18:00", 800, 60, 120, 30)
        val created = repo.createGroup(draft)
        // Creating a group also selects it as the guide's current group.
        assertEquals(created.id, repo.selectedGuideGroupId)
        assertEquals("新团", repo.findGroup(created.id)?.name)
        // Only the name and radius change in the update; the reloaded group must still carry the
        // draft's schedule type, daily start and trip start.
        repo.updateGroup(created.id, draft.copy(groupName = "改名", radiusMeters = 900))
        val updated = repo.findGroup(created.id)!!
        assertEquals("改名", updated.name)
        assertEquals(900, updated.safeRadiusMeters)
        assertEquals(ScheduleType.DAILY_WINDOW, updated.scheduleType)
        assertEquals("08:00", updated.dailyStartTime)
        assertEquals("2030-01-01", updated.tripStartDate)
    }

    @Test
    fun guideGetsTheJoinQr() = runBlocking {
        // The QR needs only a session, so the bundle load is skipped.
        signIn("8001", loadAll = false)
        val qr = repo.loadGroupQr("1")!!
        assertEquals(BackendStandIn.joinQrContent(1), qr.qrContent)
        assertEquals("西湖一日游", qr.groupName)
        // The loaded QR is also kept as the repository's current QR.
        assertEquals(qr, repo.currentQrInfo)
    }

    @Test
    fun joinByQrMakesTheGroupTheTouristGroup() = runBlocking {
        repo.register("王五", "13900000010", true)
        val joined = repo.joinGroup(BackendStandIn.joinQrContent(1))
        assertEquals("1", joined?.id)
        assertEquals("西湖一日游", joined?.name)
        assertEquals("1", repo.touristGroupId)
        // The joined group id is also written to AuthStorage as the active group.
        assertEquals("1", AuthStorage(app).getActiveGroupId())
        assertTrue(repo.currentTouristGroup()!!.members.any { it.name == "王五" })
    }

    @Test
    fun scanRegisterJoinCreatesTheAccountInTheGroup() = runBlocking {
        val result = repo.scanRegisterJoin(BackendStandIn.joinQrContent(1), "赵六", "13900000011")
        assertEquals("赵六", result?.session?.displayName)
        assertEquals("1", repo.currentTouristGroup()?.id)
        // A wrong joinToken makes the call return null and leaves the backend's message in
        // authError.
        assertNull(repo.scanRegisterJoin("travelguard://join?groupId=1&joinToken=wrong", "钱七", "13900000012"))
        assertEquals("二维码无效或已过期", repo.authError)
    }

    @Test
    fun attendanceRoundSignsInTheMemberInsideTheFence() = runBlocking {
        signIn("8001")
        repo.startAttendance("1")
        // Opening a round does not sign anyone in by itself.
        assertFalse(member("2")!!.signedIn)
        // A position inside group 1's fence is what signs member 2 in.
        touristAt(30.2590, 120.1300)
        // The repository learns of the sign-in only through this refresh.
        repo.refreshSingleGroupDetail("1")
        assertTrue(member("2")!!.signedIn)
        assertFalse(member("2")!!.confirmed)
        repo.confirmAttendance("1")
        assertTrue(member("2")!!.confirmed)
    }

    @Test
    fun alertOutsideTheFenceIsShownAndAcknowledged() = runBlocking {
        // Reported before the guide signs in, so loadAfterLogin already finds the out-of-fence
        // alert.
        touristAt(31.0, 121.0)
        signIn("8001")
        val alert = repo.allActiveAlerts().single()
        assertEquals("out_of_fence", alert.type)
        assertEquals(AlertLevel.CRITICAL, alert.level)
        assertEquals("李游客", alert.memberName)
        assertEquals(1, repo.findGroup("1")?.alertCount)
        repo.acknowledgeAlert(alert.id)
        // Acknowledging keeps the alert in the group's list, now marked resolved, while it drops
        // out of the active alerts and the group's alert count falls from 1 to 0.
        assertTrue(repo.alertsForGroup("1").single().resolved)
        assertTrue(repo.allActiveAlerts().isEmpty())
        assertEquals(0, repo.findGroup("1")?.alertCount)
    }

    @Test
    fun chatLoadsAndSendsMessages() = runBlocking {
        signIn("8002")
        val conversation = repo.conversations.single()
        repo.loadChatMessages(conversation.id)
        val welcome = repo.chatMessages(conversation.id).single()
        assertEquals("王导游", welcome.senderName)
        assertFalse(welcome.mine)
        // Sent as "  收到 " but stored as "收到", so the text is trimmed before sending, and the
        // conversation subtitle follows the last message.
        repo.sendMessage(conversation.id, "  收到 ")
        val sent = repo.chatMessages(conversation.id).last()
        assertEquals("收到", sent.content)
        assertTrue(sent.mine)
        assertEquals("收到", repo.conversations.single().subtitle)
    }

    @Test
    fun healthReportIsSubmittedAndListed() = runBlocking {
        signIn("8002")
        val report = repo.submitHealthReport("1", "不适", "37.8", listOf("咳嗽"), "")!!
        assertEquals("李游客", report.userName)
        repo.loadHealthReports("1")
        val listed = repo.latestMyHealthReport("1")!!
        assertEquals(listOf("咳嗽"), listed.symptoms)
        assertEquals("37.8", listed.temperature)
        // The creation time is formatted as date and time with seconds.
        assertTrue(listed.createdAtLabel.matches(Regex("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")))
    }

    @Test
    fun lectureIsLoadedAndAnswersQuestions() = runBlocking {
        signIn("8002")
        assertEquals(3, repo.lectureForGroup("1")?.questions?.size)
        val answer = repo.askLectureAi("1", "苏堤是谁修筑的？")!!
        assertTrue(answer.answer, answer.answer.contains("苏轼"))
        // Each answer is also recorded in the group's lecture chat.
        assertEquals(listOf(answer), repo.lectureChatsForGroup("1"))
    }

    @Test
    fun profileLoadsAndPasswordChanges() = runBlocking {
        signIn("8002", loadAll = false)
        assertEquals("李游客", repo.loadProfile()?.realName)
        assertEquals("13800000002", repo.profileInfo?.mobile)
        try {
            // A wrong old password surfaces as IllegalStateException carrying the backend's
            // message.
            repo.changePassword("wrong", "654321")
            fail()
        } catch (e: IllegalStateException) {
            assertEquals("原密码错误", e.message)
        }
        repo.changePassword("123456", "654321")
        // Logging out and in again with the new password shows the change reached the backend.
        repo.logout()
        assertNotNull(repo.login("8002", "654321", true))
    }

    @Test
    fun finishedGroupMovesToHistory() = runBlocking {
        signIn("8001")
        repo.finishGroup("1")
        repo.loadGroupHistory()
        // After finishing, the group leaves the active list, shows up in history as inactive and
        // is no longer the guide's current group.
        assertTrue(repo.groups.none { it.id == "1" })
        assertFalse(repo.historicalGroups.single { it.id == "1" }.isActive)
        assertNull(repo.currentGuideGroup())
    }

    @Test
    fun temporaryDismissStopsSupervision() = runBlocking {
        signIn("8001")
        repo.temporaryDismissGroup("1")
        // Temporary dismissal turns supervision off and sets the stage to "dismissed".
        assertFalse(repo.findGroup("1")!!.supervisionEnabled)
        assertEquals("dismissed", repo.findGroup("1")!!.groupStage)
    }

    @Test
    fun transferMakesTheGuideAMember() = runBlocking {
        signIn("8001")
        repo.transferGroup("1", "2")
        // After handing the group to member 2, the former guide becomes a tourist of group 1 and
        // the group's guide name is member 2's.
        assertEquals("1", repo.touristGroupId)
        assertEquals("李游客", repo.findGroup("1")?.guideName)
    }

    @Test
    fun leavingClearsTheTouristGroup() = runBlocking {
        signIn("8002")
        repo.leaveGroup("1")
        assertNull(repo.touristGroupId)
        assertNull(repo.currentTouristGroup())
    }

    @Test
    fun kickRemovesTheMember() = runBlocking {
        signIn("8001")
        repo.kickMember("1", "2")
        // Only the kicked member disappears; the guide stays.
        assertNull(member("2"))
        assertNotNull(member("1"))
    }

    @Test
    fun exemptMemberIsMarked() = runBlocking {
        signIn("8001")
        repo.setMemberExempt("1", "2", true)
        assertTrue(member("2")!!.alertExempt)
    }

    @Test
    fun logoutClearsTheSessionButKeepsTheLoginName() = runBlocking {
        signIn("8001")
        repo.logout()
        assertNull(repo.session)
        assertTrue(repo.groups.isEmpty() && repo.conversations.isEmpty())
        // The token is removed while the last login name is kept for the login screen.
        assertNull(AuthStorage(app).getToken())
        assertEquals("8001", AuthStorage(app).getLastLoginName())
        assertNull(AppRepository(app).session)
    }

    /** Waits for MQTT messages, which the repository applies on the main thread. */
    private fun awaitRealtime(poke: () -> Unit, condition: () -> Boolean) {
        // Up to 80 rounds of 100 ms, about 8 s. poke runs in rounds 0, 20, 40 and 60 so a report
        // sent before the subscription is ready is repeated, and each round first drains the main
        // looper, where the repository applies the messages, then checks the condition.
        repeat(80) { round ->
            if (round % 20 == 0) poke()
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(100)
        }
        fail("no realtime update")
    }

    @Test
    fun realtimeMessagesUpdateMembersAlertsAndGroupState() {
        signIn("8001")
        // No refresh happens here, so the new position and the out-of-fence alert can reach the
        // repository only as MQTT messages.
        awaitRealtime({ touristAt(31.0, 121.0) }) {
            member("2")?.latitude == 31.0 && repo.allActiveAlerts().any { it.type == "out_of_fence" }
        }
        // The same push also marks member 2 as online.
        assertTrue(member("2")!!.online)
        // Sent once: a second dismiss would resume supervision.
        callBackendAs("8001", "/api/groups/1/temporary-dismiss", JSONObject())
        // The poke does nothing because the dismiss must not be sent again.
        awaitRealtime({}) { repo.findGroup("1")?.supervisionEnabled == false }
        // Dismissal also leaves no active alerts.
        assertTrue(repo.allActiveAlerts().isEmpty())
    }
}
