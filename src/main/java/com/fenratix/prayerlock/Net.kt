package com.fenratix.prayerlock

import com.fenratix.lockkit.lockJson
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Places by name and by position (OpenStreetMap's Nominatim), and where this device's network
 * address is (ipapi.co). The system property "prayerlock.server" points every request at one
 * other server, such as the stand-in on 127.0.0.1.
 */
object Net {
    data class Place(val name: String, val latitude: Double, val longitude: Double, val country: String?)

    private fun base(real: String) = System.getProperty("prayerlock.server") ?: real
    private val geo get() = base("https://nominatim.openstreetmap.org")
    private val ip get() = base("https://ipapi.co")

    /** The best match for [name], or null when there is none; throws when the service can't be reached. */
    fun search(name: String): Place? {
        val found = get("$geo/search?format=jsonv2&addressdetails=1&limit=1&q=${URLEncoder.encode(name, "UTF-8")}").jsonArray
        return found.firstOrNull()?.jsonObject?.let { place(it, null, null) }
    }

    /** The place at a position, keeping that position. */
    fun reverse(lat: Double, lon: Double): Place? {
        val found = get("$geo/reverse?format=jsonv2&addressdetails=1&lat=$lat&lon=$lon").jsonObject
        return if ("error" in found) null else place(found, lat, lon)
    }

    /** Where this device's network address is: (lat, lon, place name), or null; answered on the main thread. */
    fun travelLocation(cb: (Triple<Double, Double, String>?) -> Unit) = background({
        try {
            val o = get("$ip/json/").jsonObject
            Triple(o.number("latitude"), o.number("longitude"), o.text("city") ?: "Travelling")
        } catch (e: Exception) {
            null
        }
    }, cb)

    private fun place(o: JsonObject, lat: Double?, lon: Double?): Place {
        val address = o["address"]?.jsonObject
        val name = listOf("city", "town", "village").firstNotNullOfOrNull { address?.text(it) }
            ?: o.text("name")?.takeIf { it.isNotEmpty() } ?: o.text("display_name")!!.substringBefore(',')
        return Place(name, lat ?: o.number("lat"), lon ?: o.number("lon"), address?.text("country_code")?.uppercase())
    }

    private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.content
    private fun JsonObject.number(key: String) = text(key)!!.toDouble()

    private fun get(url: String): JsonElement {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 15_000
        c.readTimeout = 15_000
        c.setRequestProperty("User-Agent", "PrayerLock/1.0 (Android)")
        try {
            if (c.responseCode != 200) throw java.io.IOException("HTTP ${c.responseCode}")
            return lockJson.parseToJsonElement(c.inputStream.bufferedReader().readText())
        } finally {
            c.disconnect()
        }
    }
}
