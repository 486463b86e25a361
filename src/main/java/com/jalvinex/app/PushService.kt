/*
 * Keeps one authenticated WebSocket to the notifications endpoint open inside a foreground service
 * and treats every incoming message only as a signal to run NotificationSync. A message triggers
 * kickSync, which debounces a burst of messages into one sync on a new thread. A close or failure
 * clears the socket and posts a delayed reconnect with doubling backoff, and a successful open
 * resets that backoff. The main-looper handler holds both timers, and the connecting, socket,
 * backoffMs and destroyed fields connect the listener callbacks to these timers. Each connect or
 * reconnect path stops the service once the stored token is missing.
 */
package com.jalvinex.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Foreground service holding the live notifications WebSocket.
 */
class PushService : Service() {

    companion object {
        private const val CONNECT_CHANNEL = "eventbar_live"
        /**
         * The same id is passed on every startForeground call, so repeated starts update one
         * ongoing notification instead of adding new ones.
         */
        private const val FGS_ID = 7

        fun start(context: Context) {
            val intent = Intent(context, PushService::class.java)
            // startForegroundService obliges the service to call startForeground shortly
            // afterwards; onCreate does that before it connects.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, PushService::class.java))
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by the one connect call that wins compareAndSet, and cleared on open, close, failure or
     * just before a scheduled reconnect, so that two attempts never run at once.
     */
    private val connecting = AtomicBoolean(false)
    private var socket: WebSocket? = null
    /**
     * The delay for the next reconnect, starting at one second and doubled after each scheduling.
     */
    private var backoffMs = 1000L
    private var kickPending = false
    private var destroyed = false

    /**
     * Built lazily on the first connect and then reused for every reconnect.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            // Ping keeps the socket alive; no read timeout on a long-lived socket.
            .pingInterval(25, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        startInForeground()
        connect()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val session = SessionStore(this)
        // Returning START_NOT_STICKY here keeps the system from recreating a service that has no
        // session to serve.
        if (session.token.isNullOrBlank()) {
            // Not logged in: nothing to push. Stop and let the system clean up.
            stopSelf()
            return START_NOT_STICKY
        }
        // Re-assert foreground state on every start.
        startInForeground()
        // Repeated start commands reuse a live or pending connection instead of opening a second
        // one.
        if (socket == null && !connecting.get()) connect()
        // START_STICKY asks the system to recreate the service after it kills the process.
        return START_STICKY
    }

    override fun onDestroy() {
        // Drops any pending debounce or reconnect timer so that none fires after teardown.
        handler.removeCallbacksAndMessages(null)
        // The close below still ends in onClosed, which posts a reconnect; the flag stops it.
        destroyed = true
        // Code 1000 is a normal closure.
        socket?.close(1000, "stop")
        socket = null
        super.onDestroy()
    }

    private fun startInForeground() {
        ensureConnectChannel()
        // Request code 1 with a plain MainActivity intent, so tapping the ongoing notification
        // just opens the app without a path extra.
        val pending = PendingIntent.getActivity(
            this, 1,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, CONNECT_CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle("باشه")
            .setContentText("اعلان‌های لحظه‌ای فعاله")
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(pending)
            .build()
        // Android 14+ may reject the remoteMessaging type; fall back
        // so the process keeps running rather than crash.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                startForeground(FGS_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
            } catch (e: Exception) {
                startForeground(FGS_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            }
        } else {
            // Before Android 14 no foreground service type argument is passed.
            startForeground(FGS_ID, notification)
        }
    }

    private fun ensureConnectChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mgr = getSystemService(NotificationManager::class.java) ?: return
            mgr.createNotificationChannel(
                NotificationChannel(
                    CONNECT_CHANNEL,
                    "اتصال اعلان‌ها",
                    NotificationManager.IMPORTANCE_MIN
                ).apply {
                    description = "برای رسیدن اعلان در لحظه، اتصال باز می‌ماند"
                    setShowBadge(false)
                    enableVibration(false)
                    setSound(null, null)
                }
            )
        }
    }

    private fun connect() {
        val token = SessionStore(this).token
        if (token.isNullOrBlank()) {
            stopSelf()
            return
        }
        // Only the caller that flips the flag from false to true goes on, and every other
        // concurrent caller returns at once.
        if (!connecting.compareAndSet(false, true)) return
        socket?.cancel()

        // Maps the HTTP base to its WebSocket scheme: an https base ending in "/" becomes a wss
        // base without the slash before the endpoint path is added.
        val base = BuildConfig.PUSH_BASE
            .trimEnd('/')
            .replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://")
        val url = "$base/api/v1/ws/notifications"

        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .build()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                connecting.set(false)
                // A successful open resets the backoff, so the next drop retries after one second
                // again.
                backoffMs = 1000L
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Any message means something new arrived → sync now.
                kickSync()
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answering the server's close completes the close handshake, and OkHttp then
                // reports onClosed, which schedules the reconnect.
                webSocket.close(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                connecting.set(false)
                socket = null
                scheduleReconnect()
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                connecting.set(false)
                socket = null
                scheduleReconnect()
            }
        })
    }

    /** Coalesce a burst of pushes into a single sync ~200ms later. */
    private fun kickSync() {
        // The first message arms a 200 ms timer, and further messages before it fires are ignored;
        // clearing the flag when the timer runs opens the next window.
        if (kickPending) return
        kickPending = true
        handler.postDelayed({
            kickPending = false
            // Sync does network work; run off the main thread.
            Thread { NotificationSync.dispatch(applicationContext) }.start()
        }, 200L)
    }

    private val reconnect = Runnable {
        if (destroyed) return@Runnable
        // Cleared so that the compareAndSet in connect can succeed even if an earlier attempt left
        // the flag set.
        connecting.set(false)
        connect()
    }

    private fun scheduleReconnect() {
        val token = SessionStore(this).token
        if (token.isNullOrBlank()) {
            stopSelf()
            return
        }
        // Removing any earlier reconnect first leaves at most one pending at a time.
        handler.removeCallbacks(reconnect)
        // The current delay is used before doubling: successive drops wait 1, 2, 4, 8 and 16
        // seconds, then the doubled 32 seconds is capped to 30, which holds from then on.
        handler.postDelayed(reconnect, backoffMs)
        // Exponential backoff capped at 30s.
        backoffMs = (backoffMs * 2).coerceAtMost(30_000L)
    }
}
