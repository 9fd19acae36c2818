/*
 * Keeps one private SharedPreferences store named "mw" and the string keys used in it, so every
 * caller reads and writes the same store by constant name rather than by literal.
 */
package com.telsarex.meeshowatch

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    /**
     * Opens the store on each call; every call with this name reaches the same file, so values
     * written through any helper are seen by all of them.
     */
    fun sp(ctx: Context): SharedPreferences = ctx.getSharedPreferences("mw", Context.MODE_PRIVATE)
    /**
     * Writes only Long values; apply() updates memory at once and saves to disk later. Other types
     * go through sp(ctx).edit() directly.
     */
    fun set(ctx: Context, k: String, v: Long) = sp(ctx).edit().putLong(k, v).apply()
    /**
     * Returns 1 when nothing is stored; the value must have been saved as an Int, since getInt
     * throws ClassCastException on a key holding a Long.
     */
    fun remindHours(ctx: Context) = sp(ctx).getInt(REMIND_HOURS, 1)

    /**
     * Each constant is a storage key; changing its string makes values already saved under the old
     * name unreachable.
     */
    const val BROWSER_ID = "browser_id"
    const val LAST_CHECK = "last_check"
    const val LAST_ERROR = "last_error"
    const val ONBOARDED = "onboarded"
    const val SUP_ID = "sup_id"
    const val SUP_NAME = "sup_name"
    const val SUP_IDENT = "sup_ident"
    const val SEEN_PENDING = "seen_pending"
    const val SEEN_AT = "seen_at"
    const val PACKED = "packed"
    const val RTS_ORDERS = "rts_orders"
    const val DEBUG_CHECK = "debug_check"
    const val ASKED_BATTERY = "asked_battery"
    const val LOGGED_OUT = "logged_out"
    const val DEBUG_SPY = "debug_spy"
    const val LOGIN_NOTIFIED_AT = "login_notified_at"
    const val CHECK_ASKED_AT = "check_asked_at"
    const val FAIL_STREAK = "fail_streak"
    const val LAST_NAG = "last_nag"
    const val LAST_REMIND = "last_remind"
    const val PENDING = "pending"
    const val LAST_HANDOVER = "last_handover"
    const val LAST_NOON = "last_noon"
    const val SNOOZE_UNTIL = "snooze_until"
    const val RTS = "rts"
    const val NEW_TODAY = "new_today"
    const val LEFT_TODAY = "left_today"
    const val DAY = "day"
    const val HANDOVER_HOUR = "handover_hour"
    const val QUIET_NIGHT = "quiet_night"
    const val GST_NOTIFIED = "gst_notified"
    const val GST_DONE = "gst_done"
    const val GST_ON = "gst_on"
    const val LAST_SUMMARY = "last_summary"
    const val LAST_PACK_NAG = "last_pack_nag"
    const val HANDOVER_IDS = "handover_ids"
    const val LAST_LABEL_NAG = "last_label_nag"
    const val LAST_SUB_NAG = "last_sub_nag"
    const val LAST_UPDATE_CHECK = "last_update_check"
    const val REMIND_HOURS = "remind_hours"
}
