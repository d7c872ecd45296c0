/*
 * Robolectric tests of the app's background work against the local backend run by BackendStandIn.
 * They cover the location service reporting a device fix, the boot receiver restarting that
 * service, a backend alert starting the alarm service and its stop path, push token registration
 * and message display, and the mapping from device brand to push channel. Before each test, setUp
 * resets the backend to seed data, stores privacy consent and grants location and notification
 * permissions. Work on background threads is awaited with waitUntil, which keeps advancing the
 * main looper so callbacks posted there run.
 */
package com.taldefen.travelguard

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.huawei.hms.push.RemoteMessage
import com.taldefen.travelguard.core.mqtt.MqttRealtimeClient
import com.taldefen.travelguard.core.privacy.PrivacyConsentStore
import com.taldefen.travelguard.data.AppRepository
import com.taldefen.travelguard.location.LocationForegroundService
import com.taldefen.travelguard.location.LocationRestartReceiver
import com.taldefen.travelguard.location.LocationStore
import com.taldefen.travelguard.model.UserSession
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import standin.backend.BackendStandIn

/** The background jobs (location sharing, alert alarm, vendor push) against the backend and SDK stand-ins. */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        BackendStandIn.start()
        // Reset follows start so each test begins from the seed data, whatever earlier tests
        // changed.
        BackendStandIn.reset()
        PrivacyConsentStore.accept(app)
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
    }

    @After
    fun tearDown() {
        // The client is reached statically, so its connection would otherwise carry into the next
        // test.
        MqttRealtimeClient.disconnect()
        // Runs what the state writes left on the main looper before Robolectric resets it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper (and its clock) while background threads work, until [done] holds. */
    private fun waitUntil(seconds: Long = 20, done: () -> Boolean) {
        // The default of 20 s is wall-clock time. Each round moves the looper clock 100 ms and
        // sleeps 50 ms so background threads can progress, and the assert fails once the deadline
        // passes.
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
    }

    /**
     * Logs in the guide seed account and loads post-login data under runBlocking, so the test
     * starts with a session and loaded groups.
     */
    private fun loginGuide(): AppRepository = AppRepository(app).also { repo ->
        runBlocking {
            assertNotNull(repo.login("8001", "123456", true))
            repo.loadAfterLogin()
        }
    }

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun positionFromTheDeviceReachesTheBackendAndComesBackIntoTheGuideMemberList() {
        val repo = loginGuide()
        val groupId = BackendStandIn.SEED_GROUP_ID.toString()
        // Under Robolectric, start only records the intent. The service is built from that
        // recorded intent and driven through create and startCommand by hand.
        LocationForegroundService.start(app)
        val service = Robolectric.buildService(LocationForegroundService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)

        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 30.2611
            longitude = 120.1322
            accuracy = 6f
            time = System.currentTimeMillis()
        }
        // Delivers the fix to listeners registered with the shadow LocationManager.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)

        // Passes only when the guide's own member entry carries these exact coordinates, meaning
        // the fix went from the service to the backend and back into the repository.
        waitUntil {
            repo.findGroup(groupId)?.members.orEmpty()
                .any { it.id == BackendStandIn.GUIDE_USER_ID.toString() && it.latitude == 30.2611 && it.longitude == 120.1322 }
        }
        assertEquals(6f, LocationStore.currentLocation?.accuracy)
    }

    @Test
    fun locationServiceFlagDecidesWhetherTheRestartReceiverStartsIt() {
        LocationForegroundService.start(app)
        // Cleared so the only started service seen next comes from the receiver.
        shadowOf(app).clearStartedServices()
        // After start the boot broadcast must restart the service; after stop, the same broadcast
        // must start nothing.
        LocationRestartReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(
            LocationForegroundService::class.java.name,
            shadowOf(app).nextStartedService?.component?.className,
        )

        LocationForegroundService.stop(app)
        LocationRestartReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun alertRaisedByTheBackendStartsTheAlarmAndItsStopActionEndsIt() {
        loginGuide()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Cleared so only services started after the report below are inspected.
        shadowOf(app).clearStartedServices()

        // The tourist's phone reports a position far outside the seed group's 500 m fence.
        callBackendAs("8002", "/api/location/report", JSONObject().put("latitude", 30.30).put("longitude", 120.20).put("batteryLevel", 80))

        var start: Intent? = null
        waitUntil(30) {
            // Drains every recorded start until nextStartedService returns null and keeps the last
            // ACTION_START. When a round finds none, the earlier value is kept.
            start = generateSequence { shadowOf(app).nextStartedService }
                .lastOrNull { it.action == AlertForegroundService.ACTION_START } ?: start
            start != null
        }
        assertEquals("出圈预警", start!!.getStringExtra(AlertForegroundService.EXTRA_TITLE))
        val body = start!!.getStringExtra(AlertForegroundService.EXTRA_BODY).orEmpty()
        // Only the prefix is checked; the backend may append more text.
        assertTrue(body, body.startsWith("李游客 已离开安全范围"))

        // The alarm service is built from the captured intent, and its foreground notification
        // must show the same body.
        val controller = Robolectric.buildService(AlertForegroundService::class.java, start).create().startCommand(0, 1)
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals(body, notification.extras.getString(NotificationCompat.EXTRA_TEXT))

        // The notification's stop action goes through AlertStopReceiver back to the service.
        shadowOf(app).clearStartedServices()
        // The single action's PendingIntent is unwrapped and fed to AlertStopReceiver, which must
        // start the service with ACTION_STOP. Start id 2 delivers it, after which the service must
        // have stopped itself.
        shadowOf(notification.actions.single().actionIntent).savedIntent.let { AlertStopReceiver().onReceive(app, it) }
        val stop = shadowOf(app).nextStartedService
        assertEquals(AlertForegroundService.ACTION_STOP, stop.action)
        controller.withIntent(stop).startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        activity.finish()
    }

    @Test
    fun xiaomiDeviceRegistersItsTokenAndShowsAPushMessage() {
        // Sets the Build fields that channel selection reads before the login and registration
        // below.
        ShadowBuild.setManufacturer("Xiaomi")
        ShadowBuild.setBrand("Redmi")
        val repo = loginGuide()
        PushLoginRegistrar.registerAfterLogin(app, repo.session!!)
        // Waits until the backend stores a token for the guide, which must equal the SDK's
        // registration id.
        waitUntil { BackendStandIn.pushTokens(BackendStandIn.GUIDE_USER_ID).isNotEmpty() }
        assertEquals(
            com.xiaomi.mipush.sdk.MiPushClient.getRegId(app),
            BackendStandIn.pushTokens(BackendStandIn.GUIDE_USER_ID).single(),
        )

        shadowOf(app).clearStartedServices()
        // The expected text is the "body" entry of the extras map, not the message's second
        // argument.
        app.sendBroadcast(
            Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(app.packageName).putExtra(
                PushMessageReceiver.EXTRA_MESSAGE,
                MiPushMessage("出圈预警", "李游客 已离开安全范围", null, hashMapOf("body" to "李游客 已离开安全范围，请确认")),
            )
        )
        // Runs the receiver's posted work so the notification and the service start exist.
        shadowOf(Looper.getMainLooper()).idle()

        val shown = notifications().single()
        assertEquals("出圈预警", shown.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("李游客 已离开安全范围，请确认", shown.extras.getString(NotificationCompat.EXTRA_TEXT))
        val started = shadowOf(app).nextStartedService
        assertEquals(AlertForegroundService.ACTION_START, started.action)
        assertEquals("出圈预警", started.getStringExtra(AlertForegroundService.EXTRA_TITLE))
    }

    @Test
    fun deviceProfileRoutesEachBrandToOneVendor() {
        // Sets both Build fields, then reads a fresh profile, so each call reflects only its own
        // brand.
        fun profile(manufacturer: String, brand: String): PushDeviceProfile {
            ShadowBuild.setManufacturer(manufacturer)
            ShadowBuild.setBrand(brand)
            return PushDeviceProfile.from(app)
        }
        // Honor runs on Huawei hardware names too, and is checked first.
        assertEquals(listOf(PushChannel.HONOR), profile("HUAWEI", "HONOR").preferredChannels)
        assertEquals(PushChannel.HONOR, HuaweiPushProvider.resolveUploadChannel(app))
        assertEquals(listOf(PushChannel.HUAWEI), profile("HUAWEI", "HUAWEI").preferredChannels)
        assertEquals(PushChannel.HUAWEI, HuaweiPushProvider.resolveUploadChannel(app))

        // A brand name different from the manufacturer still maps by manufacturer, and only that
        // vendor's provider reports support.
        assertEquals(listOf(PushChannel.XIAOMI), profile("Xiaomi", "POCO").preferredChannels)
        assertTrue(XiaomiPushProvider.isSupported(app))
        assertFalse(VivoPushProvider.isSupported(app))
        assertFalse(HuaweiPushProvider.isSupported(app))

        assertEquals(listOf(PushChannel.VIVO), profile("vivo", "iQOO").preferredChannels)
        assertTrue(VivoPushProvider.isSupported(app))
        assertFalse(XiaomiPushProvider.isSupported(app))

        // An unlisted brand yields no preferred channel, and no provider reports support.
        val other = profile("samsung", "samsung")
        assertTrue(other.preferredChannels.isEmpty())
        assertFalse(XiaomiPushProvider.isSupported(app) || VivoPushProvider.isSupported(app) || HuaweiPushProvider.isSupported(app))
    }

    @Test
    fun huaweiDataMessageShowsItsTitleAndBodyAndStartsTheAlarm() {
        // onMessageReceived is called directly with a data-only message; the notification and the
        // alarm start both carry its title and body.
        val service = Robolectric.buildService(TravelGuardHuaweiMessageService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(mapOf("title" to "出圈预警", "body" to "李游客 已离开安全范围")))

        val shown = notifications().single()
        assertEquals("出圈预警", shown.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("李游客 已离开安全范围", shown.extras.getString(NotificationCompat.EXTRA_TEXT))
        val started = shadowOf(app).nextStartedService
        assertEquals("出圈预警", started.getStringExtra(AlertForegroundService.EXTRA_TITLE))
        assertEquals("李游客 已离开安全范围", started.getStringExtra(AlertForegroundService.EXTRA_BODY))
    }
}
