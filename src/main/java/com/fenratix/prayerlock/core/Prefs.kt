/*
 * Holds two optional deadlines, pausedUntil and travellingUntil, and stores them as JSON in
 * prefs.json. load rebuilds an instance from that file, and save writes the current values back
 * over it.
 */
package com.fenratix.prayerlock.core

import com.fenratix.lockkit.AppFiles
import com.fenratix.lockkit.AppLog
import com.fenratix.lockkit.LocalDateTimeIso
import com.fenratix.lockkit.lockJson
import java.time.LocalDateTime
import kotlinx.serialization.Serializable

/** Small persisted app state — travel mode and current pause. Stored as
 *  prefs.json using kotlinx.serialization. */
@Serializable
class Prefs(
    @Serializable(with = LocalDateTimeIso::class)
    var pausedUntil: LocalDateTime? = null,
    @Serializable(with = LocalDateTimeIso::class)
    var travellingUntil: LocalDateTime? = null,
) {
    fun save() {
        AppFiles.writeText(
            "prefs.json",
            lockJson.encodeToString(this),
        )
    }

    companion object {
        fun load(): Prefs {
            // A null read gives a default instance with both deadlines null.
            val text = AppFiles.readText("prefs.json") ?: return Prefs()
            return try {
                lockJson.decodeFromString(Prefs.serializer(), text)
            } catch (e: Exception) {
                // Any decode error is logged and replaced with defaults, so unreadable contents
                // clear both deadlines.
                AppLog.write("couldn't read prefs.json: ${e.message}")
                Prefs()
            }
        }
    }
}
