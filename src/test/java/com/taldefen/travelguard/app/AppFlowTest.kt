package com.taldefen.travelguard.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.taldefen.travelguard.MainActivity
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import standin.backend.BackendStandIn

/** Drives MainActivity's own screens against the backend stand-in, one job per test. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")
class AppFlowTest {
    @get:Rule(order = 0)
    val settle = SettleInFlightWork()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @Before
    fun setUp() {
        BackendStandIn.start()
        BackendStandIn.reset()
    }

    private fun waitFor(text: String, substring: Boolean = false) {
        rule.waitUntil(15_000) {
            rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
        }
    }

    // A click through semantics: scrolling needs the scroll coroutine to run on the test dispatcher.
    private fun tap(text: String) {
        rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Logs in as a user would: account, password, consent to the privacy terms, then the button. */
    private fun login(account: String) {
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(account)
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("123456")
        rule.onNodeWithText("我已阅读并同意", substring = true).performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("立即登录").performClick()
    }

    private fun loginAsGuide() {
        login("8001")
        waitFor("带队首页")
        waitFor("李游客", substring = true)
    }

    private fun loginAsTourist() {
        login("13800000002")
        waitFor("行程")
        waitFor("断桥残雪", substring = true)
    }

    @Test
    fun guideLoginByUserNameOpensGuideHomeWithSeededGroup() {
        loginAsGuide()
        rule.onNodeWithText("西湖一日游").assertExists()
        rule.onNodeWithText("李游客 · 未签到").assertExists()
    }

    @Test
    fun touristLoginOpensTouristHomeWithJoinedGroup() {
        loginAsTourist()
        rule.onNodeWithText("西湖一日游").assertExists()
        rule.onNodeWithText("退出团队").assertExists()
    }

    @Test
    fun emptyAccountIsRefusedOnTheLoginScreen() {
        rule.onNodeWithText("立即登录").performClick()
        rule.waitForIdle()
        assertEquals("请输入账号或手机号", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("立即登录").assertExists()
    }

    @Test
    fun guideExemptsRemovesMemberAndFinishesGroup() {
        loginAsGuide()
        tap("免告警")
        waitFor("李游客 · 未签到 · 免告警")
        tap("临时解散")
        waitFor("恢复监管")
        tap("移出")
        tap("确定")
        rule.waitUntil(15_000) { rule.onAllNodesWithText("李游客", substring = true).fetchSemanticsNodes().isEmpty() }
        tap("结束团队")
        tap("确定")
        waitFor("暂无进行中的团队")
        tap("历史团队")
        waitFor("西湖一日游")
    }

    @Test
    fun touristReportsHealthAsksLectureAndLeaves() {
        loginAsTourist()
        rule.onNodeWithText("体温").performTextInput("36.6")
        tap("提交健康表")
        waitFor("最近：正常 36.6", substring = true)
        tap("断桥为什么叫断桥残雪？")
        tap("提问")
        waitFor("问：断桥为什么叫断桥残雪？")
        tap("退出团队")
        tap("确定")
        waitFor("尚未加入团队，请扫码入团")
    }

    @Test
    fun messagesButtonOpensConversationList() {
        loginAsGuide()
        tap("消息")
        waitFor("欢迎参加西湖一日游", substring = true)
    }

    @Test
    fun logoutReturnsToLogin() {
        loginAsTourist()
        tap("退出登录")
        waitFor("立即登录")
    }
}
