/*
 * Turns social activity records into Persian notification text and in-app deep-link paths, then
 * posts them as tappable notifications that reopen MainActivity. label and path are pure string
 * builders, and show posts the results that a caller passes in. show makes sure the channel exists
 * and checks the posting permission before it builds anything, and it returns silently when
 * posting is not allowed. The notification id string keys the tap intent and the posted
 * notification, so repeating an id updates the existing entry instead of adding another.
 */
package com.jalvinex.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Builds and shows device notifications for real-time social events.
 * A tap opens [MainActivity] with the "open_path" intent extra.
 */
object Notifier {

    /**
     * Must match the channel id given to NotificationCompat.Builder in show; a mismatch would post
     * to a channel that was never created.
     */
    const val CHANNEL_ID = "eventbar_social"
    const val EXTRA_OPEN_PATH = "open_path"

    /** Create the notification channel (idempotent; safe to call repeatedly). */
    fun ensureChannel(context: Context) {
        // Channels exist only from Android 8; on older versions this does nothing and the builder
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mgr = context.getSystemService(NotificationManager::class.java) ?: return
            val channel = NotificationChannel(
                CHANNEL_ID,
                "اعلان‌های باشه",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "فالو، لایک، می‌رم، کامنت و چک‌این"
                enableVibration(true)
            }
            // Re-creating an existing channel id only updates its name and description, so the
            // user's importance and vibration choices survive repeated calls.
            mgr.createNotificationChannel(channel)
        }
    }

    /** True if we're allowed to post (Android 13+ notification permission). */
    fun canPost(context: Context): Boolean {
        // Before Android 13 posting needs no runtime permission, so it is always allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    /** Show a notification for a newly-arrived social activity. */
    fun show(
        context: Context,
        id: String,
        title: String,
        body: String,
        path: String
    ) {
        ensureChannel(context)
        if (!canPost(context)) return

        val intent = Intent(context, MainActivity::class.java).apply {
            // With these flags an already running MainActivity on top gets the intent through
            // onNewIntent instead of a new instance being stacked.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_OPEN_PATH, path)
        }
        // The request code comes from the id, and FLAG_UPDATE_CURRENT makes a repeated id replace
        // the stored path extra rather than keep the old one.
        val pending = PendingIntent.getActivity(
            context,
            id.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // The tag plus numeric id pair identifies the notification, so showing the same id again
        // replaces it, and setAutoCancel removes it once tapped.
        NotificationManagerCompat.from(context).notify(id, id.hashCode(), notification)
    }

    /** Build the Persian title/body for an activity item. */
    fun label(
        type: String,
        actor: String,
        eventTitle: String,
        venueName: String
    ): String {
        // A blank actor name is replaced by a generic placeholder word, so every actor-based
        // sentence still reads whole.
        val who = actor.ifBlank { "کسی" }
        val event = eventTitle.trim()
        // Check-ins fall back to the event title when the venue name is blank; they use the
        // generic wording only when both are blank.
        val venue = venueName.trim().ifBlank { event }
        // Venue announcements use the venue name without falling back to the event title.
        val venueOnly = venueName.trim()
        // Any type not listed, including a misspelled or differently cased one, gets the generic
        // new-notification text.
        return when (type) {
            "FOLLOW" -> "$who همراهت شد"
            "EVENT_LIKE" ->
                if (event.isNotEmpty()) "$who ایونت «$event» را لایک کرد"
                else "$who ایونتت را لایک کرد"
            "EVENT_GOING" ->
                if (event.isNotEmpty()) "$who همراه «$event» شد"
                else "$who همراه ایونتی شد"
            "EVENT_COMMENT" ->
                if (event.isNotEmpty()) "$who برای «$event» نظر گذاشت"
                else "$who برای ایونتت نظر گذاشت"
            "EVENT_CHECKIN" ->
                if (venue.isNotEmpty()) "$who در «$venue» چک‌این کرد"
                else "$who جایی چک‌این کرد"
            "CONTENT_APPROVED" ->
                if (event.isNotEmpty()) "«$event» تأیید و منتشر شد" else "محتوایت تأیید و منتشر شد"
            "CONTENT_REJECTED" ->
                if (event.isNotEmpty()) "«$event» رد شد" else "محتوایت رد شد"
            "COMMENT_REPLY" -> "$who به نظرت پاسخ داد"
            "COMMENT_MENTION" -> "$who ازت منشن کرد"
            "VENUE_EVENT" ->
                if (venueOnly.isNotEmpty() && event.isNotEmpty()) "«$venueOnly» ایونت جدید گذاشت: «$event»"
                else if (event.isNotEmpty()) "ایونت جدید: «$event»"
                else "کسب‌وکار همراهت ایونت جدید گذاشت"
            "VENUE_DEAL" ->
                if (venueOnly.isNotEmpty() && event.isNotEmpty()) "«$venueOnly» تخفیف جدید گذاشت: «$event»"
                else if (event.isNotEmpty()) "تخفیف جدید: «$event»"
                else "کسب‌وکار همراهت تخفیف جدید گذاشت"
            else -> "اعلان جدید"
        }
    }

    /** Deep-link path for an activity item. */
    fun path(
        type: String,
        actorId: String,
        eventId: String,
        commentId: String
    ): String = when {
        // FOLLOW always links to the actor, and so does any item without an event, even if it has
        // a comment id: EVENT_LIKE with eventId "" and actorId "42" gives "/users/42", while
        // eventId "9" with commentId "5" gives "/events/9?comment=5".
        type == "FOLLOW" || eventId.isBlank() -> "/users/$actorId"
        commentId.isNotBlank() -> "/events/$eventId?comment=$commentId"
        else -> "/events/$eventId"
    }
}
