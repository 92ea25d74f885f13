package com.fenratix.prayerlock.core

data class ParsedTime(
    val hour: Int,
    val minute: Int,
    val meridiem: String?, // "am"/"pm" if present
) {
    // Only the minute is padded, so 7, 5, "pm" gives "7:05 pm".
    val label: String get() = "$hour:${"$minute".padStart(2, '0')}${meridiem?.let { " $it" } ?: ""}"

    /**
     * Map this displayed time to a 24h "HH:MM" wall-clock string for the given
     * prayer, or null when the hour or minute is out of range.
     */
    fun clockFor(prayer: String): String? {
        var h = hour
        if (h !in 0..23 || minute !in 0..59) return null
        if (meridiem == null) {
            // No meridiem: guess AM/PM from the prayer. Fajr stays AM,
            // Dhuhr/Jumu'ah are PM only for 1..4, the rest are PM.
            if (h <= 12) {
                // Hours 13..23 skip the guess. Dhuhr 1:30 becomes 13:30, Dhuhr 12:10 stays, and
                // Fajr 12:15 becomes 00:15.
                when (prayer) {
                    "Fajr" -> if (h == 12) h = 0
                    "Dhuhr", "Jumu'ah" -> if (h in 1..4) h += 12
                    else -> if (h < 12) h += 12
                }
            }
        } else {
            // 12 pm stays 12, and 12 am becomes 0.
            if (meridiem == "pm" && h < 12) h += 12
            if (meridiem == "am" && h == 12) h = 0
        }
        return "${h.toString().padStart(2,'0')}:${minute.toString().padStart(2,'0')}"
    }
}
