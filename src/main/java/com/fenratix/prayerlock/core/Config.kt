/*
 * Holds the prayer-time, lock and reminder settings as one mutable serializable data class that is
 * stored as JSON in config.json. Callers get an instance from load, may change its fields, and
 * write it back with save. Loading keeps the last successfully read config in memory so that a
 * later read which returns null can fall back to it.
 */
package com.fenratix.prayerlock.core

import com.fenratix.lockkit.AppFiles
import com.fenratix.lockkit.JsonStore
import com.fenratix.lockkit.lockJson
import kotlinx.serialization.Serializable

/** All the settings. Persisted as JSON. */
@Serializable
data class Config(
    var locationName: String = "",
    var latitude: Double = 0.0,
    var longitude: Double = 0.0,
    var method: String? = null,
    var fajrAngle: Double = 18.0,
    var ishaAngle: Double = 17.0,
    var ishaMinutes: Double? = null,
    var asrFactor: Double = 1.0,
    var maghribAngle: Double? = null,
    var lockMinutes: Double = 15.0,
    var lockLeadMinutes: Double? = 5.0,
    var nudgeOffsetsMinutes: List<Double> = listOf(20.0, 10.0, 5.0, 2.0),
    var prayerOverrides: Map<String, String>? = emptyMap(),
    var jumuahEnabled: Boolean? = true,
    var jumuahTime: String? = "13:30",
    var jumuahLockMinutes: Double? = 45.0,
    var ramadanMode: Boolean? = true,
    var weeklyReport: Boolean? = true,
    var travelMode: Boolean? = false,
    var adhanEnabled: Boolean? = true,
    var callGraceMinutes: Double? = 20.0,
    var excusedMaxDays: Double? = 15.0,
    var calendarSync: Boolean? = false,
    var calendarID: String? = null,
    var focusShortcuts: Boolean? = false,
    var strictMode: Boolean? = false,
    var combineWhenTravelling: Boolean? = false,
    var silenceDuringLock: Boolean? = true
) {
    /**
     * Zero for both coordinates counts as no location because that is the default, so a real place
     * at exactly 0,0 would also read as unset.
     */
    val hasLocation: Boolean
        get() = latitude != 0.0 || longitude != 0.0

    /** A detached copy, made by a JSON round trip. */
    fun clone(): Config = lockJson.decodeFromString(
        serializer(), lockJson.encodeToString(serializer(), this)
    )

    fun save() { JsonStore.save(FILE, this, serializer()) }

    companion object {
        const val FILE = "config.json"
        val exists: Boolean get() = AppFiles.exists(FILE)

        /** The last config that loaded, used when the file can't be read. */
        private var lastGood: Config? = null

        /**
         * When the file is missing, fresh defaults are returned and lastGood stays as it was.
         */
        fun load(): Config {
            if (!exists) return Config()
            val loaded = JsonStore.load(FILE, serializer())
            // Only a non-null result replaces lastGood, so a failed read never erases it.
            if (loaded != null) lastGood = loaded
            // If the first load succeeds and a later one returns null, the first result is
            // returned again; with no earlier success, fresh defaults are returned.
            return loaded ?: lastGood ?: Config()
        }
    }
}
