/*
 * Compose UI tests that log in through MainActivity's login screen and walk one user job per test.
 * Each step waits on visible text, because it ends in a backend round trip. MainActivityFlow
 * resets the backend to its seed data before each test, so every test starts from the same seeded
 * group, member and itinerary.
 */
package com.taldefen.travelguard.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Drives MainActivity's own screens against the backend stand-in, one job per test. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp")
class AppFlowTest : MainActivityFlow() {
    /**
     * Waits for the seeded member as well as the title, so the group data has loaded, not just the
     * screen.
     */
    private fun loginAsGuide() {
        enterLogin("8001")
        waitFor("带队首页")
        waitFor("李游客", substring = true)
    }

    /**
     * The tourist logs in by phone number; an itinerary entry shows that the group data arrived.
     */
    private fun loginAsTourist() {
        enterLogin("13800000002")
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
        // No account was typed, so the refusal toast appears and the login button stays.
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
        // Waits up to 15 s until no node mentions the removed member; ending the group then moves
        // it to the history list.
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
        // Matched as a substring because the line also carries symptoms and a time label.
        waitFor("最近：正常 36.6", substring = true)
        // The preset question button only fills the field; the ask button sends it, and the
        // question then appears in the chat list.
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
