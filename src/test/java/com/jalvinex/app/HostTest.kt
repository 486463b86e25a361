/*
 * Gives every Robolectric test here a fresh app process and shared helpers. Before each test it
 * attaches androidx.startup's InitializationProvider so the app's start-up initializers run. After
 * each test it clears the WorkManager and AppInitializer singletons so the next test builds them
 * again. In between, the helpers do several jobs: they launch MainActivity and reach its WebView
 * and shadow, mark the device online, and list the notifications posted on the sync channel. They
 * also read unique-work states, poll for work done on other threads, and build fake
 * WebResourceRequests for driving the WebViewClient by hand.
 */
package com.jalvinex.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView

/** Each test runs in a new app process: the host starts the manifest's providers as Android does. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startProviders() {
        // The second argument is the authority the provider is attached under; the provider's
        // onCreate is what runs the app's androidx.startup initializers.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.jalvinex.app.androidx-startup")
    }

    /** WorkManager and its start-up are one per process, and Robolectric keeps statics between tests. */
    @After
    fun endProcess() {
        for ((owner, name) in listOf(WorkManagerImpl::class.java to "sDelegatedInstance",
            WorkManagerImpl::class.java to "sDefaultInstance", AppInitializer::class.java to "sInstance")) {
            // Static fields take a null receiver, so set(null, null) empties them. If any of these
            // names is absent, getDeclaredField throws NoSuchFieldException and the teardown
            // fails.
            owner.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    /**
     * By default MainActivity is started from the launcher intent, as a tap on the icon would.
     * setup() takes the activity through create, start and resume to visible.
     */
    fun launch(intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    fun web(c: ActivityController<MainActivity>): WebView = c.get().findViewById(R.id.web)

    fun page(c: ActivityController<MainActivity>): ShadowWebView = shadowOf(web(c))

    /** The device is online: WorkManager's network constraint is met. */
    fun online() {
        // Both capabilities are attached to cm.activeNetwork, so code that asks for the active
        // network's capabilities sees an internet-capable, validated network.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** The notifications that the sync has posted. */
    fun posted(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.filter { it.channelId == Notifier.CHANNEL_ID }

    /**
     * get() blocks on WorkManager's future. A name with nothing enqueued gives an empty list.
     */
    fun work(name: String): List<WorkInfo.State> = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().map { it.state }

    /** Waits for what other threads do, running the main looper's due tasks meanwhile. */
    fun await(what: String, check: () -> Boolean) {
        // The loop makes at most 200 rounds with 25 ms of sleep each, so about 5 seconds pass
        // before fail(what) ends the test with that message.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(25)
        }
        fail(what)
    }

    /**
     * Only the URL and the main-frame flag vary. Every request is a GET with a gesture, no headers
     * and no redirect.
     */
    fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
