/*
 * Polls the notifications endpoint and posts unseen, unread items as notifications, returning
 * false only when the caller should retry. A 401 ends the session, and other results merge the ids
 * into the store's seen set. Calls are serialized on the object so two runs cannot overlap.
 */
package com.jalvinex.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object NotificationSync {
    fun dispatch(context: Context): Boolean = synchronized(this) {
        val store = SessionStore(context)
        // No stored token means signed out, so it reports done rather than retrying.
        val token = store.token ?: return true
        val res = fetch(token)
        // A 401 clears the session and stops scheduled and push syncing; true prevents retries
        // with the dead token.
        if (res.dead) {
            endSession(context)
            return true
        }
        // Null items means the request threw, so false requests a retry; other non-2xx statuses
        // arrive as an empty list.
        val items = res.items ?: return false
        val ids = items.map { it.id }
        // The first sync only records what already exists, without notifying.
        if (!store.primed()) {
            store.addSeen(ids)
            store.markPrimed()
            return true
        }
        // While set, new ids are recorded as seen, so later runs won't notify them either.
        if (AppForeground.resumed) {
            store.addSeen(ids)
            return true
        }
        val seen = store.seenIds()
        val fresh = items.filter { it.id !in seen && it.readAt.isNullOrBlank() }
        // Caps posts at 8: with 12 fresh items the first 8 are shown, yet all 12 are marked seen
        // below.
        for (item in fresh.take(8)) {
            Notifier.show(
                context,
                item.id,
                "Sample Events",
                Notifier.label(item.type, item.actorName, item.eventTitle, item.venueName),
                Notifier.path(item.type, item.actorId, item.eventId, item.commentId),
            )
        }
        store.addSeen(ids)
        return true
    }

    private fun endSession(context: Context) {
        SessionStore(context).clear()
        NotificationWorker.cancelPeriodic(context)
        PushService.stop(context)
    }

    private class Fetched(val items: List<Item>?, val dead: Boolean = false)

    private fun fetch(token: String): Fetched {
        /**
         * Trimming trailing slashes keeps exactly one slash before the path.
         */
        val conn = URL(BuildConfig.API_BASE.trimEnd('/') + "/api/v1/notifications?limit=20")
            .openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("Accept", "application/json")
        return try {
            when (conn.responseCode) {
                401 -> Fetched(null, dead = true)
                in 200..299 -> {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    val arr = JSONObject(body).optJSONArray("items") ?: return Fetched(emptyList())
                    Fetched((0 until arr.length()).mapNotNull { i ->
                        val o = arr.optJSONObject(i) ?: return@mapNotNull null
                        // Missing keys give empty strings; readAt also treats the literal text
                        // "null", which optString yields for JSON null, as unread.
                        Item(
                            o.optString("id"),
                            o.optString("type"),
                            o.optString("actorId"),
                            o.optString("actorName"),
                            o.optString("eventId"),
                            o.optString("eventTitle"),
                            o.optString("venueName"),
                            o.optString("commentId"),
                            o.optString("readAt").takeIf { it.isNotBlank() && it != "null" },
                        )
                    })
                }
                else -> Fetched(emptyList())
            }
        } catch (e: Exception) {
            Fetched(null)
        } finally {
            conn.disconnect()
        }
    }

    private data class Item(
        val id: String,
        val type: String,
        val actorId: String,
        val actorName: String,
        val eventId: String,
        val eventTitle: String,
        val venueName: String,
        val commentId: String,
        val readAt: String?,
    )
}
