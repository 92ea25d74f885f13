package com.fenratix.prayerlock.core

import com.fenratix.lockkit.AppFiles
import com.fenratix.lockkit.AppLog
import com.fenratix.lockkit.lockJson
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Per-day prayer marks (date → prayer name → status, e.g. "qada"), stored in
 * marks.json. Completions without a mark count as "locked".
 */
object Marks {
    fun load(): MutableMap<String, MutableMap<String, String>> {
        // A missing file means no marks yet, so this returns an empty, writable map.
        val text = AppFiles.readText("marks.json") ?: return mutableMapOf()
        return try {
            lockJson.decodeFromString<Map<String, Map<String, String>>>(text)
                .mapValues { (_, v) -> v.toMutableMap() }.toMutableMap()
        } catch (e: Exception) {
            // Unreadable content is logged and treated as empty, so a later save replaces the
            // file.
            AppLog.write("couldn't read marks.json: ${e.message}")
            mutableMapOf()
        }
    }

    /**
     * Writes the whole map, replacing every earlier mark.
     */
    fun save(m: Map<String, Map<String, String>>) {
        AppFiles.writeText("marks.json", lockJson.encodeToString(m))
    }
}
