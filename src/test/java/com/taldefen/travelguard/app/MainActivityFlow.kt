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
import androidx.compose.ui.test.performTextReplacement
import com.taldefen.travelguard.MainActivity
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Before
import org.junit.Rule
import standin.backend.BackendStandIn

/** MainActivity against the backend stand-in back at its seed data, with the steps the UI test classes share. */
@OptIn(ExperimentalTestApi::class)
abstract class MainActivityFlow {
    /**
     * Order 0 is the outer rule, so it starts before the compose rule and ends after it.
     */
    @get:Rule(order = 0)
    val settle = SettleInFlightWork()

    @get:Rule(order = 1)
    // Effects resume on the test thread, as on the main thread in the app (toasts need its looper).
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @Before
    fun startBackend() {
        // Reset, so every test sees the same seed users, group and itinerary.
        BackendStandIn.start()
        BackendStandIn.reset()
    }

    /**
     * Fails after 15 s. With substring set, a node only has to contain the text.
     */
    protected fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    // A click through semantics: scrolling needs the scroll coroutine to run on the test dispatcher.
    protected fun tap(text: String) = rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    protected fun agree() =
        rule.onNodeWithText("我已阅读并同意", substring = true).performSemanticsAction(SemanticsActions.OnClick)

    /** Logs in as a user would: account, password, consent to the privacy terms, then the button. */
    protected fun enterLogin(account: String) {
        // The account field is first and the password second, by screen order. Replacement clears
        // any account already filled in.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(account)
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("123456")
        agree()
        rule.onNodeWithText("立即登录").performClick()
    }
}
