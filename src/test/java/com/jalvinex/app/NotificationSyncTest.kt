/*
 * Tests the notification sync against NotificationsBackend, which serves on MockWebServer. Setup
 * points API_BASE at it, marks the app as not resumed and the device as online, and grants the
 * notification permission. Items are JSON strings built by item. Most tests call
 * NotificationSync.dispatch directly. Others run the one-off WorkManager job and poll it with
 * awaitWork. The last tests check SessionStore's limits and Notifier's labels and paths as plain
 * functions.
 */
package com.jalvinex.app

import android.Manifest
import android.app.Notification
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.NotificationsBackend

class NotificationSyncTest : HostTest() {
    private val backend = NotificationsBackend()
    /**
     * Each access builds a new SessionStore over the app, so every check reads what was stored
     * rather than one instance's fields.
     */
    private val store get() = SessionStore(app)

    @Before
    fun pointAtTheBackend() {
        backend.server.start()
        BuildConfig.API_BASE = backend.base()
        // With resumed false the sync treats the app as left. The tests that set it to true show
        // that new items are then only marked seen.
        AppForeground.resumed = false
        online()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun stopTheBackend() = backend.server.shutdown()

    /**
     * A null readAt reaches the template as the text null, so the JSON reads "readAt":null. A
     * value is quoted, as in "readAt":"2026-12-01T10:00:00Z".
     */
    private fun item(id: String, type: String = "EVENT_LIKE", readAt: String? = null) =
        """{"id":"$id","type":"$type","actorId":"7","actorName":"Sara","eventId":"9","eventTitle":"Jazz",""" +
            """"venueName":"","commentId":"","readAt":${readAt?.let { "\"$it\"" }}}"""

    /**
     * The wait ends only once the unique work exists and every entry meets done. By default, done
     * means a finished state: succeeded, failed or cancelled.
     */
    private fun awaitWork(name: String, done: (WorkInfo) -> Boolean = { it.state.isFinished }) = await("work $name ran") {
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().let { it.isNotEmpty() && it.all(done) }
    }

    /**
     * The token is set and primed, so the next sync posts new items instead of only recording
     * them.
     */
    private fun signedIn(token: String = "tok") {
        store.token = token
        store.markPrimed()
    }

    @Test
    fun workerPostsWhatArrivesAfterTheAppIsLeft() {
        backend.add("tok", item("1"))
        val c = launch()
        // The token read from the page enqueues the one-off work. Because the change of token
        // cleared priming, that first run marks item 1 seen and posts nothing.
        page(c).lastEvaluatedJavascriptCallback.onReceiveValue("\"tok\"")
        awaitWork("eb-notif-once")
        assertTrue(store.primed())
        assertEquals(0, posted().size)

        backend.add("tok", item("2", "FOLLOW"))
        // Pausing the activity enqueues the one-off work again. With the app not resumed, the new
        // FOLLOW item is posted.
        c.pause()
        awaitWork("eb-notif-once")
        val shown = posted().single()
        assertEquals("Sample Events", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Sara همراهت شد", shown.extras.getString(Notification.EXTRA_TEXT))
        // Requests come out in arrival order. The first is from the run started by the token, and
        // the second from the run after the pause.
        assertEquals("Bearer tok", backend.server.takeRequest().getHeader("Authorization"))
        assertEquals("/api/v1/notifications?limit=20", backend.server.takeRequest().path)
    }

    @Test
    fun tappingANotificationOpensItsPath() {
        signedIn()
        // The comment id is set to "3" so the path gains the comment query.
        backend.add("tok", item("5", "EVENT_COMMENT").replace("\"commentId\":\"\"", "\"commentId\":\"3\""))
        assertTrue(NotificationSync.dispatch(app))
        // Sending the content intent starts an activity. Launching MainActivity with that intent
        // must load the event with its comment.
        posted().single().contentIntent.send()
        val tap = shadowOf(app).nextStartedActivity
        assertEquals("https://app-home.example/events/9?comment=3", page(Robolectric.buildActivity(MainActivity::class.java, tap).setup()).lastLoadedUrl)
    }

    @Test
    fun unknownTokenEndsTheSession() {
        signedIn("stale")
        NotificationWorker.schedule(app)
        // The backend answers 401 to the unknown token. The dispatch still returns true, but the
        // session is ended: the token and priming are cleared, the periodic work is cancelled and
        // PushService is stopped.
        assertTrue(NotificationSync.dispatch(app))
        assertNull(store.token)
        assertFalse(store.primed())
        assertEquals(listOf(WorkInfo.State.CANCELLED), work("eb-notif-periodic"))
        assertEquals(PushService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    }

    @Test
    fun firstSyncAndTheResumedAppOnlyMarkSeen() {
        // The token is set without priming, so the first dispatch only records item 1 and then
        // primes.
        store.token = "tok"
        backend.add("tok", item("1"))
        assertTrue(NotificationSync.dispatch(app))
        assertTrue(store.primed())

        backend.add("tok", item("2"))
        AppForeground.resumed = true
        assertTrue(NotificationSync.dispatch(app))
        AppForeground.resumed = false
        assertTrue(NotificationSync.dispatch(app))

        // Both items are marked seen, so later syncs won't post them either.
        assertEquals(setOf("1", "2"), store.seenIds())
        assertEquals(0, posted().size)
    }

    @Test
    fun atMostEightFreshUnreadItemsAreShownOnce() {
        signedIn()
        // The backend returns all 11 items because the limit is 20. The read one is recorded but
        // not shown, 8 of the 10 unread are posted, and the second dispatch posts nothing more.
        backend.add("tok", item("read", readAt = "2026-12-01T10:00:00Z"))
        for (i in 1..10) backend.add("tok", item("n$i"))
        assertTrue(NotificationSync.dispatch(app))
        assertEquals(8, posted().size)
        assertTrue(NotificationSync.dispatch(app))
        assertEquals(8, posted().size)
        assertEquals(11, store.seenIds().size)
    }

    @Test
    fun failedFetchMakesTheWorkerRetry() {
        signedIn()
        // With the server down the fetch fails. The worker goes back to ENQUEUED after one run,
        // which is a retry, and the token survives, unlike the 401 case.
        backend.server.shutdown()
        NotificationWorker.enqueueOnce(app)
        awaitWork("eb-notif-once") { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 1 }
        assertEquals("tok", store.token)
    }

    @Test
    fun sessionStoreKeepsOneTokenAndItsSyncState() {
        // A blank token is stored as null.
        store.token = "  "
        assertNull(store.token)
        store.token = "tok"
        store.markPrimed()
        // 250 ids are added and 200 remain.
        store.addSeen((1..250).map { "id$it" })
        assertEquals(200, store.seenIds().size)
        store.clear()
        assertNull(store.token)
        assertFalse(store.primed())
        assertEquals(0, store.seenIds().size)
    }

    @Test
    fun labelsArePersianWithFallbacks() {
        val cases = listOf(
            listOf("FOLLOW", "", "", "") to "کسی همراهت شد",
            listOf("EVENT_LIKE", "Sara", "Jazz", "") to "Sara ایونت «Jazz» را لایک کرد",
            listOf("EVENT_LIKE", "Sara", " ", "") to "Sara ایونتت را لایک کرد",
            listOf("EVENT_GOING", "Sara", "Jazz", "") to "Sara همراه «Jazz» شد",
            listOf("EVENT_COMMENT", "Sara", "", "") to "Sara برای ایونتت نظر گذاشت",
            listOf("EVENT_CHECKIN", "Sara", "Jazz", "Blue Note") to "Sara در «Blue Note» چک‌این کرد",
            listOf("EVENT_CHECKIN", "Sara", "Jazz", " ") to "Sara در «Jazz» چک‌این کرد",
            listOf("EVENT_CHECKIN", "Sara", "", "") to "Sara جایی چک‌این کرد",
            listOf("CONTENT_APPROVED", "", "Jazz", "") to "«Jazz» تأیید و منتشر شد",
            listOf("CONTENT_REJECTED", "", "", "") to "محتوایت رد شد",
            listOf("COMMENT_REPLY", "Sara", "", "") to "Sara به نظرت پاسخ داد",
            listOf("COMMENT_MENTION", "Sara", "", "") to "Sara ازت منشن کرد",
            listOf("VENUE_EVENT", "", "Jazz", "Blue Note") to "«Blue Note» ایونت جدید گذاشت: «Jazz»",
            listOf("VENUE_EVENT", "", "Jazz", "") to "ایونت جدید: «Jazz»",
            listOf("VENUE_DEAL", "", "", "Blue Note") to "کسب‌وکار همراهت تخفیف جدید گذاشت",
            listOf("SOMETHING_NEW", "Sara", "Jazz", "") to "اعلان جدید",
        )
        // The arguments are the type, actor name, event title and venue name. Blank fields switch
        // to other wordings; for example, a blank venue on EVENT_CHECKIN falls back to the event
        // title. An unknown type gets the generic label.
        for ((args, label) in cases) assertEquals(label, Notifier.label(args[0], args[1], args[2], args[3]))
    }

    @Test
    fun pathsLinkToTheProfileOrTheEvent() {
        // The arguments are the type, actor id, event id and comment id. FOLLOW always links to
        // the profile, as does any type whose event id is blank. A comment id adds the comment
        // query to the event path.
        assertEquals("/users/7", Notifier.path("FOLLOW", "7", "9", "3"))
        assertEquals("/users/7", Notifier.path("EVENT_LIKE", "7", " ", ""))
        assertEquals("/events/9?comment=3", Notifier.path("COMMENT_REPLY", "7", "9", "3"))
        assertEquals("/events/9", Notifier.path("EVENT_LIKE", "7", "9", ""))
    }
}
