/*
 * Asserts nothing: it runs the app in the test host and prints what it loaded and what it posts.
 * Without the token property it stops after the launch lines.
 */
package com.jalvinex.app

import android.Manifest
import android.os.Looper
import android.view.View
import java.time.Duration
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The start: Robolectric is the host, doing its part as Android would (HostTest starts the
 * manifest's providers; an online device; MainActivity launched from the launcher intent), and
 * it prints what the app shows. -Deventbar.api=URL points the app at that backend; with -Deventbar.token=T
 * the page holds that token, PushService runs as Android runs it, the user leaves the app, and
 * for -Deventbar.seconds (default 60) each notification that the app posts is printed.
 */
class Start : HostTest() {
    @Test
    fun start() {
        online()
        System.getProperty("eventbar.api")?.let { BuildConfig.API_BASE = it; BuildConfig.PUSH_BASE = it }
        val controller = launch()
        val web = page(controller)
        println("loaded: ${web.lastLoadedUrl}")
        println("splash shown: ${controller.get().findViewById<View>(R.id.splash).visibility == View.VISIBLE}")

        val token = System.getProperty("eventbar.token") ?: return
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"$token\"")
        // Robolectric only records the service that the token read started, so it is built from
        // that intent and started here. If nothing was started, this step is skipped.
        shadowOf(app).nextStartedService?.let { Robolectric.buildService(PushService::class.java, it).create().startCommand(0, 1) }
        controller.pause().stop()
        println("session token: ${SessionStore(app).token}; the app is in the background")
        var shown = 0
        // The run ends after that many seconds of wall-clock time; for example, "60" ends it 60
        // 000 ms from now. A value that is not a number throws NumberFormatException.
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("eventbar.seconds") ?: "60").toLong()
        while (System.currentTimeMillis() < end) {
            // Each round advances 100 ms of looper time and sleeps 100 ms of real time, so
            // main-thread work and the network threads both make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            val posted = posted()
            // posted() returns the full list each time, so dropping the first shown prints each
            // notification only once.
            for (n in posted.drop(shown)) {
                // The open path is read from the intent saved in the notification's PendingIntent.
                val opens = shadowOf(n.contentIntent).savedIntent.getStringExtra(Notifier.EXTRA_OPEN_PATH)
                println("notification: ${n.extras.getString("android.text")} (a tap opens $opens)")
            }
            shown = posted.size
        }
        println("session token: ${SessionStore(app).token}")
    }
}
