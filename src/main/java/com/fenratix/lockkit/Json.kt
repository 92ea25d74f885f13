package com.fenratix.lockkit

import java.time.LocalDateTime
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/** The JSON format of every stored file: unknown keys are skipped, defaults are written. */
val lockJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/** Typed JSON files in [AppFiles]. */
object JsonStore {
    /** The stored value, or [default] when the file is missing or unreadable. */
    fun <T> read(name: String, serializer: KSerializer<T>, default: () -> T): T = load(name, serializer) ?: default()

    /** The stored value, or null when the file is missing or unreadable (which is logged). */
    fun <T> load(name: String, serializer: KSerializer<T>): T? {
        val text = AppFiles.readText(name) ?: return null
        return try {
            lockJson.decodeFromString(serializer, text)
        } catch (e: Exception) {
            AppLog.write("couldn't read $name: ${e.message}")
            null
        }
    }

    fun <T> save(name: String, value: T, serializer: KSerializer<T>) =
        AppFiles.writeText(name, lockJson.encodeToString(serializer, value))

    inline fun <reified T> write(name: String, value: T) = save(name, value, serializer<T>())
}

/** A [LocalDateTime] as ISO-8601 text, e.g. "2026-03-20T13:05". */
object LocalDateTimeIso : KSerializer<LocalDateTime> {
    override val descriptor = PrimitiveSerialDescriptor("LocalDateTimeIso", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: LocalDateTime) = encoder.encodeString(value.toString())
    override fun deserialize(decoder: Decoder): LocalDateTime = LocalDateTime.parse(decoder.decodeString())
}
