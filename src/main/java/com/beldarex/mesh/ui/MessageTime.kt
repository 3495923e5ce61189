package com.beldarex.mesh.ui

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Contextual timestamps, measured against the device's clock.
 *
 * A message is never labelled “yesterday” by counting 24-hour blocks of time — a message sent
 * at 17:00 yesterday is still yesterday when read at 09:00 today. Day membership is therefore
 * computed on calendar dates in the user's own zone, anchored to the present moment.
 *
 * Pure functions over epoch millis.
 */
object MessageTime {

    /**
     * The time of day, e.g. `"17:42"`.
     */
    fun timeOfDay(epochMillis: Long, zone: ZoneId = ZoneId.systemDefault(), locale: Locale = Locale.getDefault()): String =
        formatter("HH:mm", locale).format(at(epochMillis, zone))

    /**
     * A date-separator label, measured against [now]:
     * `"Today"`, `"Yesterday"`, or a short date such as `"28 Apr"` — with the year only when it
     * is not the current one.
     */
    fun dayLabel(
        epochMillis: Long,
        now: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
        locale: Locale = Locale.getDefault(),
    ): String {
        // Both instants are turned into calendar dates in the same zone before comparing. A
        // message sent at 17:00 and read at 09:00 the next day is 16 hours old and still
        // "Yesterday". One sent at 23:00 and read at 01:00 is only 2 hours old and is also
        // "Yesterday".
        val day = at(epochMillis, zone).toLocalDate()
        val today = at(now, zone).toLocalDate()
        return when {
            day == today -> "Today"
            day == today.minusDays(1) -> "Yesterday"
            // A date after today, such as one from a skewed clock, is neither Today nor Yesterday
            // and falls through to a plain date.
            day.year == today.year -> formatter("d MMM", locale).format(day)
            else -> formatter("d MMM yyyy", locale).format(day)
        }
    }

    /**
     * The date and time of a message (e.g. `"Yesterday 17:42"`, or, across years,
     * `"3 Nov 2025 17:42"`). Always includes the time.
     */
    fun stamp(
        epochMillis: Long,
        now: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
        locale: Locale = Locale.getDefault(),
    ): String {
        // stamp detects today by matching the literal "Today", so that text must change in both
        // places together.
        val time = timeOfDay(epochMillis, zone, locale)
        val day = dayLabel(epochMillis, now, zone, locale)
        // Today's messages show the time alone; past days carry the day label.
        return if (day == "Today") time else "$day $time"
    }

    /** True when both epochs fall on the same calendar day in [zone]. */
    fun isSameDay(a: Long, b: Long, zone: ZoneId = ZoneId.systemDefault()): Boolean =
        at(a, zone).toLocalDate() == at(b, zone).toLocalDate()

    /** The calendar date an epoch sits on. */
    fun dayOf(epochMillis: Long, zone: ZoneId = ZoneId.systemDefault()): LocalDate =
        at(epochMillis, zone).toLocalDate()

    private fun at(epochMillis: Long, zone: ZoneId): ZonedDateTime =
        Instant.ofEpochMilli(epochMillis).atZone(zone)

    /**
     * The locale supplies the month names, e.g. "d MMM" gives "28 Apr" in English.
     */
    private fun formatter(pattern: String, locale: Locale): DateTimeFormatter =
        DateTimeFormatter.ofPattern(pattern, locale)
}
