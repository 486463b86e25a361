/*
 * Hosts one WebView that loads the web app, keeps app-host navigation inside it and hands other
 * links, shares and file picks to Android. The WebViewClient and WebChromeClient send page events
 * back into the activity: each page start injects STANDALONE_JS, each page finish hides the splash
 * and reads the session token, and a main-frame error swaps in ERROR_HTML. While resumed, a
 * self-reposting runnable on the main-thread handler re-reads the token every 20 seconds. Whether
 * a token is present decides if notification work and the push service are started or stopped.
 * Pending geolocation and file-chooser callbacks wait in fields until their activity-result
 * launchers answer.
 */
package com.jalvinex.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import org.json.JSONTokener

/**
 * Thin WebView host for the web app.
 *
 * Offline handling: when the WebView reports a main-frame error we load a
 * built-in Persian "no connection" page, so the app never shows a blank screen.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var web: WebView
    private lateinit var splash: View
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The WebView's pending file-chooser reply; it is answered once and then cleared, and a newer
     * chooser request first answers the old one with null.
     */
    private var fileCallback: ValueCallback<Array<Uri>?>? = null
    /**
     * Set when the notification permission dialog has been launched, so pullToken, which runs on
     * every page finish and every 20 seconds, asks at most once per activity instance.
     */
    private var notificationAsked = false
    /**
     * One page geolocation request waiting for the runtime permission dialog, paired with
     * pendingGeoOrigin; a newer request denies the older one before replacing it.
     */
    private var pendingGeoCallback: GeolocationPermissions.Callback? = null
    private var pendingGeoOrigin: String? = null

    companion object {
        /**
         * Loaded with the app base URL as its base, so the error page is treated as part of the
         * app origin rather than as a blank data URL.
         */
        private const val ERROR_HTML = """
            <!doctype html><html lang="fa" dir="rtl"><head>
            <meta charset="utf-8"/>
            <meta name="viewport" content="width=device-width,initial-scale=1"/>
            <style>
              body{font-family:Tahoma,sans-serif;background:#fff;color:#171a2e;margin:0;
                   min-height:100vh;display:flex;align-items:center;justify-content:center;padding:24px;text-align:center}
              p{line-height:1.9;max-width:22rem}
            </style></head><body>
            <p>سایت در دسترس نیست. اتصال اینترنت را چک کن و دوباره باز کن.</p>
            </body></html>
        """

        /** Closes an open JS overlay or navigates back in the page; returns 'overlay', 'back' or 'root'. */
        private const val HANDLE_BACK_JS = """
            (function(){
              try {
                if (typeof window.__ebNativeBack === 'function' && window.__ebNativeBack()) {
                  return 'overlay';
                }
                var closes = document.querySelectorAll(
                  '[role="dialog"] [aria-label="بستن"], [aria-modal="true"] [aria-label="بستن"], .cm-drawer-backdrop, .ss-root [aria-label="بستن"]'
                );
                for (var i = closes.length - 1; i >= 0; i--) {
                  var el = closes[i];
                  if (!el) continue;
                  var st = window.getComputedStyle(el);
                  if (st.display === 'none' || st.visibility === 'hidden') continue;
                  var box = el.getBoundingClientRect();
                  if (box.width < 1 || box.height < 1) continue;
                  el.click();
                  return 'overlay';
                }
                var path = (location.pathname || '/').replace(/\/+$/, '') || '/';
                var atRoot = path === '/' || path === '';
                if (!atRoot || location.search || location.hash) {
                  if (window.history.length > 1) {
                    history.back();
                    return 'back';
                  }
                  location.assign('/');
                  return 'back';
                }
                return 'root';
              } catch (e) {
                return 'root';
              }
            })();
        """

        /** Makes the page see itself as an installed standalone app. */
        private const val STANDALONE_JS = """
            (function(){
              try {
                Object.defineProperty(navigator, 'standalone', { get: function(){ return true; }, configurable: true });
                var orig = window.matchMedia.bind(window);
                window.matchMedia = function(q) {
                  if (String(q).indexOf('display-mode') !== -1) {
                    return {
                      matches: true, media: q, onchange: null,
                      addEventListener: function(){}, removeEventListener: function(){},
                      addListener: function(){}, removeListener: function(){},
                      dispatchEvent: function(){ return false; }
                    };
                  }
                  return orig(q);
                };
              } catch (e) {}
            })();
        """
    }

    /**
     * The result is ignored because only the system dialog matters; like the other launchers it is
     * registered as a property initializer, before the activity starts.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { /* result unused */ }

    /**
     * A grant of either fine or coarse location counts as allowed; the page's callback is answered
     * with retain set to false, so the WebView does not remember the decision.
     */
    private val locationLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants: Map<String, Boolean> ->
        val allowed =
            grants[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                grants[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // Answers the waiting page request, then clears both fields so a later result cannot
        // answer it twice.
        pendingGeoCallback?.invoke(pendingGeoOrigin, allowed, false)
        pendingGeoCallback = null
        pendingGeoOrigin = null
    }

    /**
     * A cancelled pick leaves result.data null, so uris is null and the WebView is told the
     * chooser closed with no files.
     */
    private val filePicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        // Several picked files come as clip data, one as data.
        val uris = result.data?.clipData?.let { clip -> Array(clip.itemCount) { clip.getItemAt(it).uri } }
            ?: result.data?.data?.let { arrayOf(it) }
        // For example, picking three files gives clipData with itemCount 3 and an array of three
        // URIs, while a single pick without clipData gives an array of one.
        fileCallback?.onReceiveValue(uris)
        fileCallback = null
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With true, the content is laid out inside the status and navigation bars rather than
        // under them.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        setContentView(R.layout.activity_main)

        Notifier.ensureChannel(this)
        web = findViewById(R.id.web)
        splash = findViewById(R.id.splash)

        CookieManager.getInstance().setAcceptCookie(true)
        // Third-party cookies are enabled per WebView, so this call needs the web view looked up
        // above.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            setJavaScriptCanOpenWindowsAutomatically(false)
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            // With multiple windows off, target=_blank links load in this same WebView instead of
            // asking for a new window.
            setSupportMultipleWindows(false)
            useWideViewPort = true
            loadWithOverviewMode = true
            // Tag the user agent so the site can tell it runs inside the native shell
            userAgentString = userAgentString + " EventbarNative/1.0"
        }
        // Consume long presses on links and images so no context menu appears
        web.setOnLongClickListener { view ->
            val wv = view as WebView
            // Returns true, consuming the press, only for link and image hit types; other long
            // presses such as text selection go on to the WebView.
            val type = wv.hitTestResult.type
            type == WebView.HitTestResult.SRC_ANCHOR_TYPE ||
                type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE ||
                type == WebView.HitTestResult.IMAGE_TYPE
        }

        // Page scripts can call window.EventbarNative.share(...) and openAppSettings(); these
        // calls arrive off the main thread, which is why JsBridge posts its work to the UI thread.
        web.addJavascriptInterface(JsBridge(), "EventbarNative")

        // Keep touches inside the WebView instead of letting parents intercept them
        web.overScrollMode = WebView.OVER_SCROLL_NEVER
        web.isNestedScrollingEnabled = false
        web.setOnTouchListener { v, _ ->
            v.parent?.requestDisallowInterceptTouchEvent(true)
            // Returning false still lets the WebView handle the touch; only the parent's ability
            // to intercept it is turned off.
            false
        }

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?,
            ): Boolean {
                val uri = request?.url ?: return false
                if (uri.scheme.equals("eventbar", ignoreCase = true) &&
                    uri.host.equals("share", ignoreCase = true)
                ) {
                    openShareSheet(
                        uri.getQueryParameter("title"),
                        uri.getQueryParameter("text"),
                        uri.getQueryParameter("url"),
                    )
                    return true
                }
                val host = uri.host ?: return false
                // App hosts and localhost stay in the WebView; URIs without a host are also left
                // to the WebView.
                if (isAppHost(host) || host == "localhost") return false
                try {
                    // Any other host goes to an external app; the method returns true either way,
                    // so the WebView never navigates there itself.
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (_: Exception) { /* no app for the link */ }
                return true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Runs on every page start because each navigation gets a fresh window: the script
                // makes navigator.standalone return true and wraps matchMedia so any query
                // containing 'display-mode' reports a match with no-op listeners, while other
                // queries go to the original.
                view?.evaluateJavascript(STANDALONE_JS, null)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                splash.visibility = View.GONE
                // Flushes cookies to persistent storage after each load, then reads the token from
                // the newly loaded page.
                CookieManager.getInstance().flush()
                pullToken()
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                // Failed subresources are ignored; only a failed main document replaces the page,
                // and the splash is hidden so the error text is visible.
                if (request?.isForMainFrame == true) {
                    splash.visibility = View.GONE
                    view?.loadDataWithBaseURL(
                        "https://app-home.example",
                        ERROR_HTML,
                        "text/html",
                        "utf-8",
                        null,
                    )
                }
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?,
            ) {
                // Without a callback there is nothing to answer.
                if (callback == null) return
                // Origins outside the app hosts are denied at once, without showing a system
                // dialog.
                if (!isAppOrigin(origin)) {
                    callback.invoke(origin, false, false)
                    return
                }
                if (hasLocationPermission()) {
                    callback.invoke(origin, true, false)
                    return
                }
                // Denies any older request still waiting so its page is not left without a reply.
                pendingGeoCallback?.invoke(pendingGeoOrigin, false, false)
                pendingGeoOrigin = origin
                pendingGeoCallback = callback
                locationLauncher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                )
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>?>?,
                fileChooserParams: FileChooserParams?,
            ): Boolean {
                fileCallback?.onReceiveValue(null)
                fileCallback = filePathCallback
                // The chooser params build an intent that honours the page's accept types; without
                // them, a generic openable any-type picker is used.
                val intent = fileChooserParams?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                }
                return try {
                    filePicker.launch(intent)
                    true
                } catch (_: Exception) {
                    // Returning false tells the WebView no chooser was shown, so the stored
                    // callback is dropped rather than answered later.
                    fileCallback = null
                    false
                }
            }
        }

        // The callback stays enabled, so every system back press goes through handleAppBack.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    handleAppBack()
                }
            },
        )

        // After config change / process restore, keep the page state.
        val path = destFromIntent(intent)
        // On recreation, restoreState brings back the WebView history, and a destination in the
        // intent is still loaded on top; returning early skips the home load that would replace
        // the restored page.
        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState)
            splash.visibility = View.GONE
            if (!path.isNullOrBlank()) {
                web.loadUrl(absoluteUrl(path))
            }
            return
        }

        // Cold start: opens the intent's destination if there is one, otherwise the app home.
        if (!path.isNullOrBlank()) {
            web.loadUrl(absoluteUrl(path))
        } else {
            web.loadUrl("https://app-home.example")
        }
    }

    /** Saves the WebView state so it can be restored after recreation. */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The state can be saved before onCreate has assigned the web view, hence the guard.
        if (::web.isInitialized) {
            web.saveState(outState)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of intent return this newest one.
        setIntent(intent)
        // Intents with no app destination are ignored and the current page stays.
        val path = destFromIntent(intent) ?: return
        if (::web.isInitialized) {
            web.loadUrl(absoluteUrl(path))
            splash.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        AppForeground.resumed = true
        if (::web.isInitialized) {
            web.onResume()
            // A cold start resumes while the page still loads; onPageFinished hides the splash then.
            if (web.progress == 100) splash.visibility = View.GONE
        }
        // Removing before posting keeps a single grabToken chain; the post reads the token on the
        // next loop pass, then every 20 seconds.
        handler.removeCallbacks(grabToken)
        handler.post(grabToken)
    }

    override fun onPause() {
        AppForeground.resumed = false
        // Stops the token polling while the activity is hidden.
        handler.removeCallbacks(grabToken)
        if (::web.isInitialized) web.onPause()
        // Make sure a background sync is queued while app is hidden.
        NotificationWorker.enqueueOnce(this)
        super.onPause()
    }

    /**
     * Path (+ query) to open inside the WebView, taken from the "open_path"
     * extra or from a link to one of the app hosts.
     */
    private fun destFromIntent(src: Intent?): String? {
        // The open_path extra wins when it is non-blank after trimming; eventbar links and links
        // to other hosts return null.
        src ?: return null
        src.getStringExtra("open_path")?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        val uri = src.data ?: return null
        if (uri.scheme.equals("eventbar", ignoreCase = true)) return null
        if (!isAppOrigin(uri.toString())) return null
        val path = uri.encodedPath?.takeIf { it.isNotBlank() } ?: "/"
        val query = uri.encodedQuery?.takeIf { it.isNotBlank() }
        return if (query != null) "$path?$query" else path
    }

    private fun absoluteUrl(path: String): String {
        val base = "https://app-home.example"
        // Only the path, query and fragment of the argument are kept, so a full URL is reduced to
        // those parts and placed on the base host.
        val u = Uri.parse(path)
        val p = (u.encodedPath ?: "").trimStart('/')
        val sb = StringBuilder(p)
        u.encodedQuery?.let { sb.append('?').append(it) }
        u.encodedFragment?.let { sb.append('#').append(it) }
        return "$base/$sb"
    }

    private fun openShareSheet(rawTitle: String?, rawText: String?, rawUrl: String?) {
        val title = rawTitle?.trim().orEmpty()
        val text = rawText?.trim().orEmpty()
        val url = rawUrl?.trim().orEmpty()
        val shareText = buildString {
            if (title.isNotBlank()) append(title)
            // Text is skipped when it repeats the title or the URL: title "Concert", text
            // "Concert" and url U give "Concert\nU".
            if (text.isNotBlank() && text != title && text != url) {
                if (isNotEmpty()) append('\n')
                append(text)
            }
            if (url.isNotBlank()) {
                if (isNotEmpty()) append('\n')
                append(url)
            }
        }
        // If the title, text and URL are all blank, no chooser is opened.
        if (shareText.isBlank()) return
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, shareText)
        }
        try {
            // The chooser heading is the title, which may be empty.
            startActivity(Intent.createChooser(send, title))
        } catch (_: Exception) { /* no share target */ }
    }

    /**
     * Asks the page first: HANDLE_BACK_JS calls the page's __ebNativeBack hook, then clicks the
     * last visible matching dialog close control or drawer backdrop, skipping hidden or sub-pixel
     * ones. Otherwise, off the root path or with a query or hash, it goes back in history or to
     * "/". A trailing slash is ignored, so "/events/" counts as "/events".
     */
    private fun handleAppBack() {
        if (!::web.isInitialized) {
            moveTaskToBack(true)
            return
        }
        // "root", also returned when the script throws, moves the task to the background instead
        // of finishing the activity; any other result, such as null, falls back to native WebView
        // history.
        web.evaluateJavascript(HANDLE_BACK_JS) { raw ->
            when (decodeJsString(raw)) {
                "overlay", "back" -> Unit
                "root" -> moveTaskToBack(true)
                else -> {
                    if (web.canGoBack()) {
                        web.goBack()
                    } else {
                        moveTaskToBack(true)
                    }
                }
            }
        }
    }

    /**
     * Either a fine or a coarse location grant is enough.
     */
    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun requestNotificationPermission() {
        // The POST_NOTIFICATIONS runtime permission exists only from API 33.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (notificationAsked) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        notificationAsked = true
        permissionLauncher.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
    }

    /**
     * Opens this app's system details screen; the page reaches it through JsBridge.
     */
    private fun openAppSettings() {
        try {
            startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.fromParts("package", packageName, null)
                },
            )
        } catch (_: Exception) { /* settings screen unavailable */ }
    }

    /** Read the session token from the WebView's localStorage. */
    private fun pullToken() {
        if (!::web.isInitialized) return
        // localStorage is read only while the current page is on an app host, so another site's
        // storage is never read.
        if (!isAppOrigin(web.url)) return
        // evaluateJavascript returns the value JSON-encoded, for example "\"abc\"", which
        // decodeJsString unwraps to abc.
        web.evaluateJavascript("localStorage.getItem('eb_token')") { raw ->
            val js = decodeJsString(raw)
            val store = SessionStore(this)
            if (!js.isNullOrBlank()) {
                // The store is cleared and rewritten only when the token differs from the stored
                // one; the same token writes nothing.
                if (store.token != js) {
                    store.clear()
                    store.token = js
                }
                // Once a token is known, ask for notification
                // permission (Android 13+) so reminders can post.
                requestNotificationPermission()
                // These calls repeat on every page finish and every 20 seconds while a token is
                // present.
                NotificationWorker.schedule(this)
                PushService.start(this)
            } else {
                // A missing or blank token clears the store, cancels periodic work and stops the
                // push service.
                store.clear()
                NotificationWorker.cancelPeriodic(this)
                PushService.stop(this)
            }
        }
    }

    private fun decodeJsString(raw: String?): String? {
        // A missing or undefined result comes back as the text null, which maps to null.
        if (raw.isNullOrBlank() || raw == "null") return null
        return try {
            // A JSON string such as "\"root\"" gives root; a number such as 42 parses to a
            // non-string, so the result is null.
            JSONTokener(raw).nextValue() as? String
        } catch (_: Exception) {
            // If the text cannot be parsed, the trimmed raw text is used unless it is blank or
            // null.
            raw.trim().takeIf { it.isNotBlank() && it != "null" }
        }
    }

    private fun isAppOrigin(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val host = Uri.parse(url).host ?: return false
        return isAppHost(host)
    }

    private fun isAppHost(host: String): Boolean {
        // Lowercasing with Locale.ROOT makes the comparison case-insensitive, whatever the device
        // locale.
        val h = host.lowercase(java.util.Locale.ROOT)
        return h == "app-home.example" ||
            h == "" ||
            h == "legacy-home.example" ||
            h == "www.legacy-home.example"
    }

    private val grabToken = object : Runnable {
        override fun run() {
            pullToken()
            // Reposts itself every 20,000 ms, so only removeCallbacks in onPause or onResume stops
            // the chain.
            handler.postDelayed(this, 20_000)
        }
    }

    /** Bridge exposed to the page as "EventbarNative". */
    inner class JsBridge {
        @android.webkit.JavascriptInterface
        fun share(title: String?, text: String?, url: String?) {
            // Bridge calls arrive on a WebView background thread, so the share sheet is opened on
            // the UI thread.
            runOnUiThread {
                openShareSheet(title, text, url)
            }
        }

        @android.webkit.JavascriptInterface
        fun openAppSettings() {
            runOnUiThread { this@MainActivity.openAppSettings() }
        }
    }
}
