/*
 * Builds the monthly GST reminder list for a given date. tasks labels each task with the previous
 * month's short name, and key makes a per-month id. due keeps tasks whose day window holds today
 * and whose key is not in the done set, so a task marked done comes back next month.
 */
package com.telsarex.meeshowatch

import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

/**
 * Monthly GST reminder tasks.
 * Each task is shown between its from and until day of the month.
 */
object Gst {
    data class Task(val id: String, val from: Int, val until: Int, val title: String, val text: String)

    // Tasks for last month's return period, all due this month
    fun tasks(today: LocalDate): List<Task> {
        /**
         * Previous month's short English name. In January, minusMonths rolls back to December, so
         * the titles read "Dec".
         */
        val p = today.minusMonths(1).month
            .getDisplayName(TextStyle.SHORT, Locale.ENGLISH)
        return listOf(
            Task("zip", 3, 4,
                "📥 Download Meesho GST report for $p",
                "Meesho panel → Payments/Reports → GST report zip (tcs_sales + returns)."),
            Task("r1", 9, 11,
                "🧾 File GSTR-1 for $p — due 11th",
                "Use the Meesho zip in GST Filer, then file on the GST portal with EVC."),
            Task("itc", 15, 16,
                "💰 Check input tax credit for $p",
                "GSTR-2B is ready: check Meesho/Valmo fees, Amazon Business buys and bank charges, and accept Meesho TCS credit."),
            Task("r3", 18, 20,
                "🧾 File GSTR-3B for $p — due 20th",
                "Take ITC from GSTR-2B, set off tax, then file with EVC.")
        )
    }

    /**
     * Month is unpadded, so a March key ends in "-3-r1".
     */
    fun key(today: LocalDate, t: Task) = "${today.year}-${today.monthValue}-${t.id}"

    /**
     * Both ends are inclusive: on day 10 only r1 (9..11) passes, and on day 12 or 17 nothing is
     * due.
     */
    fun due(today: LocalDate, done: Set<String>): List<Task> =
        tasks(today).filter { it.from <= today.dayOfMonth && today.dayOfMonth <= it.until && key(today, it) !in done }
}
