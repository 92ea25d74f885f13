// Stand-in for the services Net asks: OpenStreetMap Nominatim's /search and /reverse, and ipapi.co's
// /json/ (where the caller's network address is). A small HTTP server on 127.0.0.1 that answers in
// their JSON shapes from the place list below; tests and the start run it and point Net at it with
// the system property prayerlock.server. See README.md.
package stubs.geocoder

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sqrt

object GeocoderStub {
    class Place(val name: String, val lat: Double, val lon: Double, val country: String, vararg val aliases: String)

    val places = listOf(
        Place("London", 51.5074, -0.1278, "gb"),
        Place("Birmingham", 52.4862, -1.8904, "gb"),
        Place("Manchester", 53.4808, -2.2426, "gb"),
        Place("Makkah", 21.4225, 39.8262, "sa", "Mecca", "Makkah al-Mukarramah"),
        Place("Madinah", 24.4686, 39.6142, "sa", "Medina"),
        Place("Cairo", 30.0444, 31.2357, "eg"),
        Place("Istanbul", 41.0082, 28.9784, "tr"),
        Place("Karachi", 24.8607, 67.0011, "pk"),
        Place("Dhaka", 23.8103, 90.4125, "bd"),
        Place("Jakarta", -6.2088, 106.8456, "id"),
        Place("Kuala Lumpur", 3.1390, 101.6869, "my"),
        Place("Dubai", 25.2048, 55.2708, "ae"),
        Place("New York", 40.7128, -74.0060, "us", "New York City", "NYC"),
        Place("Toronto", 43.6532, -79.3832, "ca"),
        Place("Paris", 48.8566, 2.3522, "fr"),
    )

    /** Network address ranges (IPv4 CIDR) and the place of the list each is in. */
    val ranges = listOf("127.0.0.0/8" to "Makkah", "10.0.0.0/8" to "Dubai", "192.168.0.0/16" to "London")

    /** The server's address, e.g. http://127.0.0.1:41234; started on first use. */
    val url: String by lazy {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/search") { answer(it, search(query(it)["q"].orEmpty())?.let { p -> "[${json(p)}]" } ?: "[]") }
        server.createContext("/reverse") { ex ->
            val q = query(ex)
            answer(ex, json(nearest(q.getValue("lat").toDouble(), q.getValue("lon").toDouble())))
        }
        server.createContext("/json") { ex ->
            val ip = ex.remoteAddress.address.hostAddress
            val p = ranges.firstOrNull { (cidr, _) -> inRange(ip, cidr) }?.let { (_, name) -> places.first { it.name == name } }
            answer(ex, if (p == null) """{"ip":"$ip","error":true,"reason":"Unknown address"}"""
                else """{"ip":"$ip","city":"${p.name}","country_code":"${p.country.uppercase()}","latitude":${p.lat},"longitude":${p.lon}}""")
        }
        server.start()
        "http://127.0.0.1:${server.address.port}"
    }

    private fun fold(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")
        .lowercase().replace(Regex("[^a-z0-9]+"), " ").trim()

    /** The place whose name (or another name of it) is the query's first part, else the first that starts with it. */
    fun search(q: String): Place? {
        val wanted = fold(q.substringBefore(','))
        if (wanted.isEmpty()) return null
        val names = places.flatMap { p -> (listOf(p.name) + p.aliases).map { fold(it) to p } }
        return names.firstOrNull { it.first == wanted }?.second ?: names.firstOrNull { it.first.startsWith(wanted) }?.second
    }

    fun nearest(lat: Double, lon: Double): Place = places.minBy {
        val dx = (it.lon - lon) * cos((it.lat + lat) / 2 * PI / 180)
        sqrt(dx * dx + (it.lat - lat) * (it.lat - lat))
    }

    private fun inRange(ip: String, cidr: String): Boolean {
        fun bits(a: String) = a.split('.').takeIf { it.size == 4 }?.fold(0L) { acc, b -> acc * 256 + b.toLong() }
        val (net, len) = cidr.split('/')
        val mask = (0xFFFFFFFFL shl (32 - len.toInt())) and 0xFFFFFFFFL
        return bits(ip)?.let { it and mask == bits(net)!! and mask } == true
    }

    private fun json(p: Place) = """{"lat":"${p.lat}","lon":"${p.lon}","name":"${p.name}",""" +
        """"display_name":"${p.name}, ${p.country.uppercase()}","address":{"city":"${p.name}","country_code":"${p.country}"}}"""

    private fun query(ex: HttpExchange): Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&')
        .filter { '=' in it }.associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun answer(ex: HttpExchange, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
