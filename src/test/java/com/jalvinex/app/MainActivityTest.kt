/*
 * Checks MainActivity's web shell in Robolectric, mostly through the WebView's shadow. It verifies
 * the URL loaded for launcher intents and deep links, the WebView's settings and JavaScript
 * bridge, the splash, and the calls to the WebViewClient and WebChromeClient that are made by
 * hand. It also covers link routing, sharing, back handling, geolocation and file picking. The
 * last test covers the session token that the page returns to the activity's evaluateJavascript
 * callback: setting or clearing it starts or stops the periodic sync work and PushService. Started
 * activities queue up in the shadow application, and sharedText pops the next one from that queue.
 */
package com.jalvinex.app

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class MainActivityTest : HostTest() {

    @Test
    fun launchShowsTheWebAppWithTheNativeShellSetUp() {
        val c = launch()
        val web = web(c)
        val splash = c.get().findViewById<View>(R.id.splash)
        // A plain launch loads the home with no trailing slash.
        assertEquals("https://app-home.example", page(c).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        // The user agent must keep the native marker at its end, after a space.
        assertTrue(web.settings.userAgentString.endsWith(" EventbarNative/1.0"))
        assertNotNull(page(c).getJavascriptInterface("EventbarNative"))
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel(Notifier.CHANNEL_ID))
        assertEquals(View.VISIBLE, splash.visibility)
        // Calling onPageFinished directly stands in for the page finishing. The splash stays
        // VISIBLE until then.
        page(c).webViewClient.onPageFinished(web, "https://app-home.example")
        assertEquals(View.GONE, splash.visibility)
    }

    @Test
    fun deepLinksOpenTheirPathOnTheAppHost() {
        // The spaces around the open_path extra are trimmed away, and the path and query are put
        // on the app host.
        val c = launch(Intent(app, MainActivity::class.java).putExtra("open_path", " /events/9?comment=3 "))
        assertEquals("https://app-home.example/events/9?comment=3", page(c).lastLoadedUrl)

        val running = launch()
        // newIntent hands the link to the live activity. The www legacy host is mapped onto the
        // app host, with the path and query kept.
        running.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.legacy-home.example/users/4?tab=going")))
        assertEquals("https://app-home.example/users/4?tab=going", page(running).lastLoadedUrl)
        // The page is added to the shadow's back/forward list so that recreate has history to
        // restore. After recreate the current item must still be that page, and the splash stays
        // GONE.
        page(running).pushEntryToHistory("https://app-home.example/users/4?tab=going")
        running.recreate()
        assertEquals("https://app-home.example/users/4?tab=going", web(running).copyBackForwardList().currentItem?.url)
        assertEquals(View.GONE, running.get().findViewById<View>(R.id.splash).visibility)
    }

    @Test
    fun linksOfOtherSchemesAndHostsOpenTheHome() {
        // A custom scheme and a foreign host both fall back to the bare home.
        for (link in listOf("eventbar://app-home.example/events/1", "https://elsewhere.example/events/1")) {
            assertEquals("https://app-home.example", page(launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))).lastLoadedUrl)
        }
        // The scheme and host match regardless of case. The blank open_path is ignored, so the
        // empty path of the legacy link yields the home plus "/".
        val c = launch(Intent(Intent.ACTION_VIEW, Uri.parse("HTTPS://Legacy-Home.example")).putExtra("open_path", " "))
        assertEquals("https://app-home.example/", page(c).lastLoadedUrl)
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/x")))
        // The URL still ends in "/", so the foreign link did not trigger a fresh home load, which
        // would read without the slash.
        assertEquals("https://app-home.example/", page(c).lastLoadedUrl)
        // An intent with no action uses only open_path. The missing leading slash is added, and
        // the fragment is kept.
        c.newIntent(Intent().putExtra("open_path", "events/2#top"))
        assertEquals("https://app-home.example/events/2#top", page(c).lastLoadedUrl)
    }

    @Test
    fun pageLinksStayInsideOnlyForAppHosts() {
        val c = launch()
        val client = page(c).webViewClient
        for (url in listOf("https://app-home.example/e/1", "https://LEGACY-home.example/", "http://localhost:3000/")) {
            // A false answer lets the WebView load the URL itself. This holds for the app host,
            // the legacy host in any case, and http on localhost:3000.
            assertFalse(url, client.shouldOverrideUrlLoading(web(c), request(url)))
        }
        assertNull(shadowOf(app).nextStartedActivity)

        // A foreign https link returns true and is handed to an ACTION_VIEW intent with the URL
        // unchanged.
        assertTrue(client.shouldOverrideUrlLoading(web(c), request("https://maps.example/place?q=1")))
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://maps.example/place?q=1", view.dataString)

        // The share link's title, text and URL-decoded url parameters are joined with newlines
        // into the shared text.
        assertTrue(client.shouldOverrideUrlLoading(web(c), request("eventbar://share?title=Jazz&text=Tonight&url=https%3A%2F%2Fapp-home.example%2Fevents%2F9")))
        assertEquals("Jazz\nTonight\nhttps://app-home.example/events/9", sharedText())

        // With checkActivities(true), Robolectric's startActivity throws ActivityNotFoundException
        // when nothing resolves the intent. The market link must still return true, so that
        // failure must not escape the client.
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web(c), request("market://details?id=app.example")))
    }

    @Test
    fun pageSharesThroughTheBridgeWithoutRepeats() {
        val bridge = page(launch()).getJavascriptInterface("EventbarNative") as MainActivity.JsBridge
        // The trimmed title equals the text, so "Jazz" appears only once.
        bridge.share(" Jazz ", "Jazz", "https://app-home.example/events/9")
        assertEquals("Jazz\nhttps://app-home.example/events/9", sharedText())
        // A text equal to the url is dropped in favour of the single URL.
        bridge.share(null, "https://u.example", "https://u.example")
        assertEquals("https://u.example", sharedText())
        bridge.share("", "Only text", null)
        assertEquals("Only text", sharedText())
        // When title, text and url are all blank or null, no share sheet is opened.
        bridge.share(" ", null, "")
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun pageOpensTheAppSettings() {
        val bridge = page(launch()).getJavascriptInterface("EventbarNative") as MainActivity.JsBridge
        bridge.openAppSettings()
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The data is a package: URI naming this app's package.
        assertEquals("package:com.jalvinex.app", settings.dataString)
    }

    @Test
    fun mainFrameErrorShowsThePersianOfflinePage() {
        val c = launch()
        // An error on a subresource (mainFrame false) must not replace the page. The error
        // argument is null in both calls.
        page(c).webViewClient.onReceivedError(web(c), request("https://app-home.example/img.png", mainFrame = false), null)
        assertNull(page(c).lastLoadDataWithBaseURL)
        page(c).webViewClient.onReceivedError(web(c), request("https://app-home.example/"), null)
        val offline = page(c).lastLoadDataWithBaseURL
        // The offline page is loaded as data with the home as its base URL, so relative references
        // on it resolve against the app host.
        assertEquals("https://app-home.example", offline.baseUrl)
        assertTrue(offline.data.contains("سایت در دسترس نیست"))
    }

    @Test
    fun eachPageStartInjectsTheStandaloneScript() {
        val c = launch()
        page(c).webViewClient.onPageStarted(web(c), "https://app-home.example/", null)
        // The script is evaluated on every page start and defines navigator.standalone.
        assertTrue(page(c).lastEvaluatedJavascript.contains("navigator, 'standalone'"))
    }

    @Test
    fun backFollowsThePagesAnswer() {
        // Each case uses a fresh activity. It presses back, expects the page to be asked through
        // __ebNativeBack, feeds the JSON answer to the evaluation callback, and returns whether
        // the task moved back and how many times goBack ran.
        fun back(answer: String?, canGoBack: Boolean): Pair<Boolean, Int> {
            val c = launch()
            page(c).setCanGoBack(canGoBack)
            c.get().onBackPressedDispatcher.onBackPressed()
            assertTrue(page(c).lastEvaluatedJavascript.contains("__ebNativeBack"))
            page(c).lastEvaluatedJavascriptCallback.onReceiveValue(answer)
            return shadowOf(c.get()).isTaskMovedToBack to page(c).goBackInvocations
        }
        // The results per answer are as follows. "overlay" and "back" mean the page handled back
        // itself. "root" sends the task back. "null" with history calls goBack once. An unknown
        // answer with no history sends the task back.
        assertEquals(false to 0, back("\"overlay\"", true))
        assertEquals(false to 0, back("\"back\"", true))
        assertEquals(true to 0, back("\"root\"", true))
        assertEquals(false to 1, back("null", true))
        assertEquals(true to 0, back("{}", false))
    }

    @Test
    fun geolocationIsGrantedToTheAppOriginOnly() {
        val c = launch()
        val answers = mutableListOf<Pair<String?, Boolean>>()
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> answers += origin to allow }
        val chrome = page(c).webChromeClient

        // An origin other than the app's is refused at once, with no permission request.
        chrome.onGeolocationPermissionsShowPrompt("https://elsewhere.example", callback)
        chrome.onGeolocationPermissionsShowPrompt("https://app-home.example", callback)
        val asked = shadowOf(c.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), asked.requestedPermissions.toList())
        // The result grants only coarse location, and that is enough for the app origin to be
        // allowed.
        c.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Once coarse location is already granted, the prompt is answered true right away.
        chrome.onGeolocationPermissionsShowPrompt("https://app-home.example", callback)

        assertEquals(listOf("https://elsewhere.example" to false, "https://app-home.example" to true, "https://app-home.example" to true), answers)
    }

    @Test
    fun fileChooserHandsThePickedFilesOrNullToThePage() {
        val c = launch()
        val picked = mutableListOf<List<Uri>?>()
        // The callback records the picked URIs, or null when the picker hands back nothing.
        val callback = ValueCallback<Array<Uri>?> { picked += it?.toList() }
        val file = Uri.parse("content://media/picked/1")

        // The true return means the activity has taken over the callback and opened an
        // ACTION_GET_CONTENT picker for a result.
        assertTrue(page(c).webChromeClient.onShowFileChooser(web(c), callback, null))
        val picker = shadowOf(c.get()).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        shadowOf(c.get()).receiveResult(picker, Activity.RESULT_OK, Intent().setData(file))
        page(c).webChromeClient.onShowFileChooser(web(c), callback, null)
        // A cancelled pick must still call back, with null, so the page is not left waiting.
        shadowOf(c.get()).receiveResult(shadowOf(c.get()).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        val second = Uri.parse("content://media/picked/2")
        page(c).webChromeClient.onShowFileChooser(web(c), callback, null)
        // Several files arrive through clipData and are handed over in clip order.
        shadowOf(c.get()).receiveResult(shadowOf(c.get()).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().apply { clipData = ClipData.newRawUri(null, file).apply { addItem(ClipData.Item(second)) } })

        assertEquals(listOf(listOf(file), null, listOf(file, second)), picked)
    }

    /** The text of the share sheet that the app opened last. */
    private fun sharedText(): String {
        // The next started activity must be a chooser that wraps a text/plain send intent. The !!
        // makes a missing extra fail the test.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain", send.type)
        return send.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    @Test
    fun sessionTokenFromThePageStartsAndStopsTheSync() {
        // The starting state is an earlier token that is already primed.
        SessionStore(app).apply { token = "old"; markPrimed() }
        val c = launch()
        // The first JavaScript evaluation after launch reads the token. Its JSON string answer
        // replaces "old", which clears the primed flag and asks for POST_NOTIFICATIONS. It also
        // enqueues the periodic work and starts PushService.
        page(c).lastEvaluatedJavascriptCallback.onReceiveValue("\"new\"")
        val store = SessionStore(app)
        assertEquals("new", store.token)
        assertFalse(store.primed())
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(c.get()).lastRequestedPermission.requestedPermissions.single())
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work("eb-notif-periodic"))
        assertEquals(PushService::class.java.name, shadowOf(app).nextStartedService.component?.className)

        store.markPrimed()
        val read = page(c).lastEvaluatedJavascriptCallback
        // Twenty seconds of main-looper time must bring a new token read; the new callback
        // instance proves it ran.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS)
        assertNotSame(read, page(c).lastEvaluatedJavascriptCallback)
        // Reading back the same token leaves the primed flag set, so only a change of token resets
        // it.
        page(c).lastEvaluatedJavascriptCallback.onReceiveValue("\"new\"")
        assertTrue(store.primed())

        // A JSON null ends the session: the token is cleared, the periodic work is cancelled and
        // PushService is stopped.
        page(c).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertNull(store.token)
        assertEquals(listOf(WorkInfo.State.CANCELLED), work("eb-notif-periodic"))
        assertEquals(PushService::class.java.name, shadowOf(app).nextStoppedService.component?.className)

        // The one-off work is cancelled first, so the ENQUEUED state seen afterwards must come
        // from the pause.
        WorkManager.getInstance(app).cancelUniqueWork("eb-notif-once")
        c.pause()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work("eb-notif-once"))
    }
}
