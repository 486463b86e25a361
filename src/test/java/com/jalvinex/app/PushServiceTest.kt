/*
 * Tests PushService, built through Robolectric's service controller, against the local backend.
 * Both the API base and the push base point at that backend, and the session is primed with item
 * "1" already seen. The service's network traffic reaches MockWebServer while the test thread
 * waits, but main-looper tasks run only when the test idles the looper. The tests therefore
 * combine await polling, short sleeps and explicit idleFor calls.
 */
package com.jalvinex.app

import android.Manifest
import android.app.Notification
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.NotificationsBackend

class PushServiceTest : HostTest() {
    private val backend = NotificationsBackend()
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun pointAtTheBackend() {
        backend.server.start()
        BuildConfig.API_BASE = backend.base()
        BuildConfig.PUSH_BASE = backend.base()
        AppForeground.resumed = false
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Item "1" is marked seen, so only later items can be posted.
        SessionStore(app).apply { token = "tok"; markPrimed(); addSeen(listOf("1")) }
    }

    @After
    fun stopTheBackend() = backend.server.shutdown()

    private fun item(id: String) = """{"id":"$id","type":"FOLLOW","actorId":"7","actorName":"Sara"}"""

    @Test
    fun serviceStaysForegroundAndSyncsOnceForABurstOfPushes() {
        backend.add("tok", item("1"))
        // startCommand passes flags 0 and start id 1. The service must go foreground at once with
        // an ongoing notification on its own live channel.
        val service = Robolectric.buildService(PushService::class.java).create().startCommand(0, 1).get()
        val ongoing = shadowOf(service).lastForegroundNotification
        assertEquals("eventbar_live", ongoing.channelId)
        assertTrue(ongoing.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals("Bearer tok", backend.server.takeRequest(5, TimeUnit.SECONDS)!!.getHeader("Authorization"))
        await("socket opened") { backend.openSockets("tok") == 1 }

        backend.add("tok", item("2"))
        backend.add("tok", item("3"))
        // The sleep lets both socket messages arrive, and idleFor runs the delayed sync on the
        // main looper. A count of 2 requests means one socket upgrade plus one fetch, so the two
        // pushes led to a single sync.
        Thread.sleep(300)
        looper.idleFor(Duration.ofMillis(200))
        await("notifications posted") { posted().size == 2 }
        assertEquals("/api/v1/notifications?limit=20", backend.server.takeRequest(5, TimeUnit.SECONDS)!!.path)
        assertEquals(2, backend.server.requestCount)
    }

    @Test
    fun withoutATokenTheServiceStops() {
        SessionStore(app).clear()
        val service = Robolectric.buildService(PushService::class.java).create().startCommand(0, 1).get()
        // The service goes foreground even without a token, before it stops itself.
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun failedSocketReconnectsWithBackoffUpToThirtySeconds() {
        Robolectric.buildService(PushService::class.java).create().startCommand(0, 1)
        val delays = mutableListOf<Long>()
        repeat(6) {
            // The token is unknown at the backend, so each upgrade is refused.
            assertEquals("/api/v1/ws/notifications", backend.server.takeRequest(5, TimeUnit.SECONDS)!!.path)
            // Each round measures the delay of the next scheduled main-looper task from now, then
            // advances exactly that far to fire the reconnect.
            await("reconnect scheduled") { looper.nextScheduledTaskTime != Duration.ZERO }
            val next = looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
            delays += next
            looper.idleFor(Duration.ofMillis(next))
        }
        // The delay doubles from 1 s to 16 s, and the next value is capped at 30 s instead of 32
        // s.
        assertEquals(listOf(1000L, 2000L, 4000L, 8000L, 16000L, 30000L), delays)
    }

    @Test
    fun destroyClosesTheSocket() {
        backend.add("tok", item("1"))
        val controller = Robolectric.buildService(PushService::class.java).create().startCommand(0, 1)
        await("socket opened") { backend.openSockets("tok") == 1 }
        controller.destroy()
        await("socket closed") { backend.openSockets("tok") == 0 }
        Thread.sleep(500)
        // After the sleep, 60 s of looper time would fire any pending reconnect. takeRequest
        // drains the first upgrade, so any further request within a second would mean a reconnect.
        looper.idleFor(Duration.ofSeconds(60))
        backend.server.takeRequest()
        assertNull("no reconnect after destroy", backend.server.takeRequest(1, TimeUnit.SECONDS))
    }
}
