/*
 * Process-wide flag; while true, NotificationSync records items as seen without notifying.
 */
package com.jalvinex.app

object AppForeground {
    @Volatile
    var resumed = false
}
