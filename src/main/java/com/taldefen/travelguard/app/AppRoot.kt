/*
 * Builds the app's root screen: it picks a start route from saved privacy consent and the session
 * role, runs post-login setup, and hosts the navigation graph whose routes share one repository,
 * coroutine scope and consent state. Once consent is given and a session exists, the session is
 * saved, push login is registered and the permission flow starts, in that order. Two global
 * effects run beside the graph: one polls alerts for every active group every five seconds, the
 * other starts or stops the alert foreground service from the repository's active alerts. The
 * profile route bumps a counter that is handed to the update gate as its session nonce.
 */
package com.taldefen.travelguard.app

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.taldefen.travelguard.AlertForegroundService
import com.taldefen.travelguard.MainActivity
import com.taldefen.travelguard.PushLoginRegistrar
import com.taldefen.travelguard.core.privacy.PrivacyConsentStore
import com.taldefen.travelguard.core.storage.AuthStorage
import com.taldefen.travelguard.data.AppRepository
import com.taldefen.travelguard.model.UserRole
import com.taldefen.travelguard.navigation.AppRoutes
import com.taldefen.travelguard.ui.common.AppUpdateGate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

@Composable
fun TravelGuardApp() {
    val navController = rememberNavController()
    val context = LocalContext.current
    // remember keeps a single AppRepository for this composition, so every route and effect below
    // reads the same session and groups.
    val repository = remember { AppRepository(context) }
    val scope = rememberCoroutineScope()
    var appUpdateSession by remember { mutableStateOf(0) }
    // 是否已同意隐私协议；未同意时始终从登录页开始
    val privacyAccepted = remember { mutableStateOf(PrivacyConsentStore.isAccepted(context)) }

    // Without consent the start is always Login, even with a stored session; with consent a null
    // session goes to Login and each role to its home route, and the when needs no else because it
    // covers null and both roles.
    val start = if (privacyAccepted.value) {
        when (repository.session?.role) {
            null -> AppRoutes.Login
            UserRole.GUIDE -> AppRoutes.GuideHome
            UserRole.TOURIST -> AppRoutes.TouristHome
        }
    } else {
        AppRoutes.Login
    }

    // Keyed on user id and consent, so it reruns when another user logs in or consent turns true,
    // but not again for the same user with consent unchanged.
    LaunchedEffect(repository.session?.userId, privacyAccepted.value) {
        // Nothing is saved or registered before consent, so no SDK work starts early.
        if (!privacyAccepted.value) return@LaunchedEffect
        val loginSession = repository.session ?: return@LaunchedEffect
        AuthStorage(context).saveSession(loginSession)
        PushLoginRegistrar.registerAfterLogin(context, loginSession)
        startPostLoginPermissionFlow(context)
    }

    AppUpdateGate(
        repository = repository,
        loginUserId = repository.session?.userId,
        sessionNonce = appUpdateSession,
        privacyAccepted = privacyAccepted.value,
    )

    // 登录态期间每 5 秒轮询全部活跃团组的告警数据。
    GlobalAlertSyncEffect(repository = repository)

    GlobalAlertAlarmEffect(repository = repository)

    NavHost(navController = navController, startDestination = start) {

        composable(AppRoutes.Login) {
            LoginDestination(repository, context, scope, navController, privacyAccepted).invoke(this, it)
        }
        composable(AppRoutes.GuideHome) {
            TravelGuardAppNavContent(repository, navController, scope, context, privacyAccepted)(this, it)
        }
        composable(AppRoutes.TouristHome) {
            TouristHomeEntry(it, repository, context, navController, scope, privacyAccepted)
        }
        composable(AppRoutes.CreateGroup) {
            GroupEditorEntry(it, navController, scope, repository, context)
        }
        composable(AppRoutes.EditGroup, arguments = listOf(navArgument("groupId") { type = NavType.StringType })) {
            GroupEditorDestination(repository, navController, scope, context)(this, it)
        }
        composable(AppRoutes.GroupQr, arguments = listOf(navArgument("groupId") { type = NavType.StringType })) {
            GroupQrDestination(repository, navController)(this, it)
        }
        composable(AppRoutes.GroupDetail, arguments = listOf(navArgument("groupId") { type = NavType.StringType })) {
            GroupDetailDestination(repository, navController).invoke(this, it)
        }
        composable(AppRoutes.Attendance, arguments = listOf(navArgument("groupId") { type = NavType.StringType })) {
            AttendanceRouteContent(repository, navController, scope, context, it)
        }
        composable(AppRoutes.Alerts, arguments = listOf(navArgument("groupId") { type = NavType.StringType })) {
            AlertCenterRoute(repository, navController, context, scope).Content(this, it)
        }
        composable(AppRoutes.Messages) {
            ConversationListRoute(repository, navController).Content(this, it)
        }
        composable(
            AppRoutes.Chat,
            arguments = listOf(navArgument("conversationId") { type = NavType.StringType }),
        ) {
            ChatRouteContent(repository, navController, scope, context)(this, it)
        }
        composable(AppRoutes.ScanJoin) {
            ScanJoinRouteContent(navController, scope, repository, context)(this, it)
        }
        composable(AppRoutes.ScanRegisterJoin) {
            RegisterRouteContent(repository, navController, context, privacyAccepted)(this, it)
        }
        composable(AppRoutes.Profile) {
            // Each profile callback raises appUpdateSession by one, e.g. 0 to 1, which changes the
            // nonce given to AppUpdateGate.
            ProfileRoute(repository, navController, scope, context) { appUpdateSession += 1 }(this, it)
        }
        composable(AppRoutes.History) {
            GroupHistoryRoute(repository, navController)(this, it)
        }
        composable(AppRoutes.PrivacyPolicy) {
            PrivacyPolicyRoute(navController)(this, it)
        }
        composable(AppRoutes.UserAgreement) {
            UserAgreementRoute(navController)(this, it)
        }
        composable(AppRoutes.AccountCancel) {
            AccountCancelRoute(repository, navController)(this, it)
        }
    }
}

/**
 * 记录隐私政策已同意，并通知 MainActivity 应用第三方 SDK 的隐私同意。
 */
fun markPrivacyAccepted(context: Context, privacyAccepted: MutableState<Boolean>) {
    // Consent is persisted before the state flips, so the effect keyed on privacyAccepted runs
    // only after the store has been written; the MainActivity call is skipped for any other
    // context.
    PrivacyConsentStore.accept(context)
    privacyAccepted.value = true
    (context as? MainActivity)?.applyThirdPartyPrivacyAgree()
}

@Composable
private fun GlobalAlertSyncEffect(repository: AppRepository) {
    val activeGroupIds = repository.groups
        .filter { it.isActive }
        .map { it.id }
        .filter { it.isNotBlank() }
        .distinct()
    // Blank and duplicate ids are dropped, and ids "a" and "b" give key "a|b", so polling restarts
    // only when the active id list changes.
    val groupKey = activeGroupIds.joinToString("|")
    LaunchedEffect(repository.session?.userId, groupKey) {
        // No session or no active group means no loop at all.
        if (repository.session == null || activeGroupIds.isEmpty()) return@LaunchedEffect
        while (true) {
            activeGroupIds.forEach { groupId ->
                try {
                    repository.loadAlerts(groupId)
                } catch (cause: CancellationException) {
                    // CancellationException is rethrown so a key change or leaving composition
                    // stops the loop; any other failure is ignored and that group is tried again
                    // next round.
                    throw cause
                } catch (_: Exception) {
                    // 下一轮继续重试。
                }
            }
            delay(5_000)
        }
    }
}

@Composable
private fun GlobalAlertAlarmEffect(repository: AppRepository) {
    val context = LocalContext.current
    val activeAlerts = repository.allActiveAlerts()
    // Sorting by id keeps the key stable when the list order changes, and only group, id, type and
    // resolved are in it, so title or message edits alone do not restart the effect.
    val alertKey = activeAlerts.sortedBy { it.id }
        .joinToString("|") { "${it.groupId}:${it.id}:${it.type}:${it.resolved}" }
    LaunchedEffect(repository.session?.userId, alertKey) {
        // With no session or no active alerts the service is stopped instead of started.
        if (repository.session == null || activeAlerts.isEmpty()) {
            AlertForegroundService.stop(context.applicationContext)
            return@LaunchedEffect
        }
        val first = activeAlerts.first()
        val title = if (activeAlerts.size == 1) {
            first.title.ifBlank { "紧急告警" }
        } else {
            "紧急告警（${activeAlerts.size}条）"
        }
        val message = if (activeAlerts.size == 1) {
            first.message.ifBlank { "检测到异常，请立即处理" }
        } else {
            // Each alert gives its member name, or its title if the name is blank; blanks are
            // dropped and duplicates removed before taking three, so names A, B, A, C, D over five
            // alerts give "A、B、C 等 5条安全预警，请立即处理".
            val names = activeAlerts
                .mapNotNull { it.memberName.ifBlank { it.title }.takeIf(String::isNotBlank) }
                .distinct()
                .take(3)
                .joinToString("、")
            if (names.isBlank()) {
                "${activeAlerts.size}条安全预警，请立即处理"
            } else {
                "$names 等 ${activeAlerts.size}条安全预警，请立即处理"
            }
        }
        // The application context is passed so the service is not tied to this screen's context.
        AlertForegroundService.start(
            context = context.applicationContext,
            title = title,
            body = message,
        )
    }
    // Keyed on Unit, this disposable is made once when the effect enters composition and disposed
    // only when it leaves.
    DisposableEffect(Unit) {
        AlertAlarmDisposable(context)
    }
}

/**
 * Does nothing when the context is not a MainActivity.
 */
internal fun startPostLoginPermissionFlow(context: Context) {
    (context as? MainActivity)?.startPostLoginPermissionFlowIfNeeded()
}
