package com.taldefen.travelguard.ui.screens

import android.graphics.BitmapFactory
import android.webkit.WebView
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.taldefen.travelguard.R
import com.taldefen.travelguard.app.MainActivityFlow
import com.taldefen.travelguard.callBackendAs
import com.taldefen.travelguard.findView
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.TextureMapView
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import standin.backend.BackendStandIn

/** Drives the secondary screens as MainActivity's navigation opens them, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")
class ScreensFlowTest : MainActivityFlow() {
    /**
     * Only the latest toast is compared, so a toast that a later one has replaced no longer
     * matches; the 15 s limit covers the backend round trip.
     */
    private fun waitForToast(text: String) = rule.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == text }

    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)

    /**
     * The second argument is any text that proves the landing screen has loaded, such as the seed
     * group's name for the guide.
     */
    private fun login(account: String, home: String) {
        enterLogin(account)
        waitFor(home)
    }

    private fun open(button: String, shown: String) {
        tap(button)
        waitFor(shown)
    }

    @Test
    fun guideCreatesGroupAfterEmptyNameIsRefusedAndSeesItsQr() {
        login("8001", "带队首页")
        open("新建团队", "创建团队")
        tap("创建团队")
        waitFor("请输入团队名称")
        type("团队名称", "千岛湖二日游")
        tap("创建团队")
        waitFor("千岛湖二日游")
        // The QR image has no text, so it is found by its content description.
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("团队二维码").fetchSemanticsNodes().isNotEmpty() }
        waitForToast("团队已创建")
    }

    @Test
    fun guideSeesJoinQrOfHisGroup() {
        login("8001", "西湖一日游")
        open("团队二维码", BackendStandIn.joinQrContent(1))
        // single() throws unless exactly one node carries this description.
        rule.onAllNodesWithContentDescription("团队二维码").fetchSemanticsNodes().single()
    }

    @Test
    fun touristJoinsByTypedQrContent() {
        login("13800000002", "退出团队")
        // The seed tourist is already a member of group 1, so he leaves first; only then does his
        // home screen offer scan-to-join.
        tap("退出团队")
        tap("确定")
        waitFor("尚未加入团队，请扫码入团")
        open("扫码入团", "加入团队")
        type("二维码内容", BackendStandIn.joinQrContent(1))
        tap("加入团队")
        waitForToast("加入团队成功")
        waitFor("西湖一日游")
    }

    @Test
    fun scanRegisterJoinLogsTheNewTouristIn() {
        agree()
        open("扫码注册", "注册并加入")
        type("二维码内容", BackendStandIn.joinQrContent(1))
        type("真实姓名", "赵新游")
        type("手机号", "13900000009")
        tap("注册并加入")
        waitForToast("入团成功")
        waitFor("西湖一日游")
    }

    @Test
    fun profileChangesPasswordAndChecksForUpdates() {
        login("13800000002", "退出团队")
        open("我的", "确认修改")
        type("原密码", "123456")
        type("新密码", "654321")
        tap("确认修改")
        waitForToast("密码已修改")
        tap("检查更新")
        waitForToast("当前已是最新版本")
    }

    @Test
    fun forcedUpdateShowsDialogWithoutSkip() {
        BackendStandIn.setLatestVersion(999, "9.9.9", force = true, notes = "修复问题")
        login("13800000002", "发现新版本 9.9.9")
        rule.onNodeWithText("修复问题").assertExists()
        rule.onNodeWithText("立即更新").assertExists()
        // check throws IllegalStateException rather than AssertionError, but the test fails either
        // way.
        check(rule.onAllNodesWithText("以后再说").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun chatSendsMessage() {
        login("8001", "带队首页")
        open("消息", "欢迎参加西湖一日游！9:00 在断桥东侧停车场集合。")
        tap("欢迎参加西湖一日游！9:00 在断桥东侧停车场集合。")
        waitFor("输入消息")
        type("输入消息", "大家准时集合")
        tap("发送")
        waitFor("大家准时集合")
    }

    @Test
    fun guideEditsGroupAndSeesTheChangeInItsDetail() {
        login("8001", "西湖一日游")
        open("编辑团队", "保存修改")
        type("备注", "带好雨具")
        tap("保存修改")
        waitForToast("团队信息已更新")
        open("团队详情", "团员（2）")
        // substring = true because the note appears inside a longer line.
        waitFor("带好雨具", substring = true)
    }

    /**
     * Takes the first TextureMapView under the decor view and fails if there is none.
     */
    private fun map(): TencentMap = findView(TextureMapView::class.java, rule.activity.window.decorView)!!.map

    // The tourist's phone reports a position inside the seed group's fence.
    private val spot = LatLng(30.2600, 120.1310)

    /**
     * Seen from the seed centre (30.2590, 120.1300), the spot is about 111 m north and 96 m east,
     * roughly 147 m away, which is inside the 500 m radius, so no fence alert opens.
     */
    private fun reportSpot() =
        callBackendAs("8002", "/api/location/report", JSONObject().put("latitude", spot.latitude).put("longitude", spot.longitude))

    @Test
    fun guideTapsAMemberAndTheMapComesToHim() {
        reportSpot()
        login("8001", "李游客 · 未签到")
        tap("李游客 · 未签到")
        // Exact equality, so the camera must centre on the reported LatLng itself.
        rule.waitUntil(15_000) { map().cameraPosition!!.target == spot }
        waitFor("查看轨迹")
        // The card above the map and the popup both read 正常: he reported a moment ago.
        assertEquals(2, rule.onAllNodesWithText("正常").fetchSemanticsNodes().size)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun memberWithAnOpenLostContactAlertDrawsTheLostMarker() {
        // His last report grows older than the group's threshold, now one second.
        callBackendAs("8001", "/api/guide/groups/1", JSONObject().put("alertAfterSeconds", 1), "PUT")
        // With the limit at 1 s, a 2 s wait leaves the report at least 2 s old, because seenAt is
        // stored to the whole second. The next read of alerts or member locations then opens
        // lost_contact.
        reportSpot()
        Thread.sleep(2_000)
        login("8001", "李游客 · 未签到")
        tap("李游客 · 未签到")
        waitFor("离线/失联")
        // Focused at zoom 20, a member's pin is his state's image.
        val pin = map().markers.first { it.options.position == spot && it.options.zIndex == 10f }.options.icon!!.bitmap
        // Only the centre pixel of each bitmap is compared. NATIVE graphics mode lets the decoded
        // drawable and the marker icon hold real pixels.
        val lost = BitmapFactory.decodeResource(rule.activity.resources, R.drawable.marker_lost_gray)
        assertEquals(lost.getPixel(lost.width / 2, lost.height / 2), pin.getPixel(pin.width / 2, pin.height / 2))
    }

    @Test
    fun guideStartsRollCall() {
        login("8001", "西湖一日游")
        open("签到", "发起签到")
        tap("发起签到")
        waitForToast("签到已发起，已通知团员")
    }

    @Test
    fun touristConfirmsOpenRollCallFromTheAlertPage() {
        // The guide opens the round before the tourist logs in, so the alert page has something to
        // confirm.
        callBackendAs("8001", "/api/groups/1/attendance/start", JSONObject())
        login("13800000002", "退出团队")
        open("告警", "确认签到")
        tap("确认签到")
        waitForToast("签到已确认")
        waitFor("已确认签到")
    }

    @Test
    fun guideAcknowledgesAnAlertRaisedByTheBackend() {
        login("8001", "西湖一日游")
        // The tourist's phone reports a position far outside the seed group's 500 m fence.
        val far = JSONObject().put("latitude", 30.30).put("longitude", 120.20).put("batteryLevel", 80)
        // This point is about 8 km from the centre, far outside 500 m, so the report opens an
        // out_of_fence alert. A battery level of 80 stays above LOW_BATTERY (20), so no battery
        // alert opens.
        callBackendAs("8002", "/api/location/report", far)
        open("告警", "出圈预警")
        tap("出圈预警")
        waitFor("出圈预警（已处理）")
    }

    @Test
    fun profileOpensLegalPagesAndAccountCancel() {
        login("13800000002", "退出团队")
        open("我的", "隐私政策")
        tap("隐私政策")
        // The profile list shows both legal titles, so seeing only the privacy title means the
        // page screen has replaced it.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("隐私政策").fetchSemanticsNodes().size == 1 && rule.onAllNodesWithText("用户协议").fetchSemanticsNodes().isEmpty() }
        // The page's WebView loads its address from the backend, which answers with the page itself.
        val url = findView(WebView::class.java, rule.activity.window.decorView)!!.url!!
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use {
            assertEquals(200, it.code)
            assertTrue(it.body!!.string().contains("<title>隐私政策</title>"))
        }
        // Going back through the dispatcher returns to the profile screen.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("注销账号")
        open("注销账号", "如需注销账号，请联系您的导游或客服，核实身份后为您办理。")
    }
}
