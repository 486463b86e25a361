package com.jalvinex.app

import android.content.Context
import android.content.SharedPreferences

/**
 * Thin SharedPreferences wrapper holding the session token and the
 * notification sync state.
 */
class SessionStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("eb_session", Context.MODE_PRIVATE)

    /**
     * Blank values are stored as null, which removes the key, so token is either null or
     * non-blank.
     */
    var token: String?
        get() = prefs.getString("token", null)?.takeIf { it.isNotBlank() }
        set(value) = prefs.edit().putString("token", value?.takeIf { it.isNotBlank() }).apply()

    /** Notification ids already seen. */
    fun seenIds(): MutableSet<String> =
        prefs.getStringSet("seen", emptySet())?.toMutableSet() ?: mutableSetOf()

    fun addSeen(ids: Collection<String>) {
        val next = seenIds()
        // Stored sets keep no order: re-adding the given ids puts them last, so the trim keeps them.
        next.removeAll(ids)
        next.addAll(ids)
        // Keep the set bounded so prefs never grow without limit.
        val trimmed = if (next.size > 200) next.toList().takeLast(200).toSet() else next
        prefs.edit().putStringSet("seen", trimmed).apply()
    }

    /** True once [markPrimed] has been called. */
    fun primed(): Boolean = prefs.getBoolean("primed", false)
    fun markPrimed() = prefs.edit().putBoolean("primed", true).apply()

    /**
     * Also resets the seen ids and the primed flag, not only the token.
     */
    fun clear() = prefs.edit().clear().apply()
}
