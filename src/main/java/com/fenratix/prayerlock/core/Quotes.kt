/*
 * Keeps a fixed list of quotes and chooses one for a prayer name. Quotes tagged with that name are
 * preferred; otherwise one of the untagged general quotes is drawn. The list is built once, when
 * the object is first used, and both pick and find only read it. Prayer names are matched by exact
 * string comparison, so spelling and case must match the tags.
 */
package com.fenratix.prayerlock.core

import kotlin.random.Random

/**
 * A small collection of short verses and hadith, each with its named
 * Qur'an passage or hadith source.
 */
object Quotes {
    /**
     * find returns the first entry whose source matches, so sources should stay distinct. pick
     * draws from the untagged entries, so at least one must remain or pick cannot return.
     */
    val all: List<Quote> = listOf(
        Quote(
            "Indeed, performing prayers is a duty on the believers at the appointed times.",
            "Qur'an 4:103", listOf(),
        ),
        Quote(
            "Indeed, prayer restrains from shameful and unjust deeds, and the remembrance of Allah is greater.",
            "Qur'an 29:45", listOf(),
        ),
        Quote(
            "Seek help through patience and prayer. Indeed, it is burdensome except for the humble.",
            "Qur'an 2:45", listOf(),
        ),
        Quote(
            "Successful indeed are the believers: those who humble themselves in prayer.",
            "Qur'an 23:1–2", listOf(),
        ),
        Quote(
            "Establish prayer for My remembrance.",
            "Qur'an 20:14", listOf(),
        ),
        Quote(
            "Verily, in the remembrance of Allah do hearts find rest.",
            "Qur'an 13:28", listOf(),
        ),
        Quote(
            "O you who believe! Do not let your wealth or your children divert you from the remembrance of Allah.",
            "Qur'an 63:9", listOf(),
        ),
        Quote(
            "And enjoin prayer upon your family and be steadfast therein.",
            "Qur'an 20:132", listOf(),
        ),
        Quote(
            "The first thing a servant will be asked about on the Day of Judgment is his prayer. If it is sound, the rest of his deeds will be sound.",
            "Jami` at-Tirmidhi 413", listOf(),
        ),
        Quote(
            "If there were a river at your door in which you bathed five times a day, would any dirt remain on you? Such is the example of the five daily prayers — Allah wipes away sins with them.",
            "Sahih al-Bukhari 528", listOf(),
        ),
        Quote(
            "The closest a servant is to his Lord is while he is prostrating.",
            "Sahih Muslim 482", listOf(),
        ),
        Quote(
            "Whoever guards the five prayers, they will be a light, a proof and salvation for him on the Day of Resurrection.",
            "Musnad Ahmad 6576", listOf(),
        ),
        Quote(
            "The coolness of my eyes is in prayer.",
            "Sunan an-Nasa'i 3939", listOf(),
        ),
        Quote(
            "Between a man and shirk and disbelief is the abandonment of prayer.",
            "Sahih Muslim 82", listOf(),
        ),
        Quote(
            "Whoever prays the morning prayer is under the protection of Allah.",
            "Sahih Muslim 657", listOf("Fajr"),
        ),
        Quote(
            "The two rak'ahs of dawn are better than this world and all it contains.",
            "Sahih Muslim 725", listOf("Fajr"),
        ),
        Quote(
            "Whoever prays the two cool prayers — Fajr and Asr — will enter Paradise.",
            "Sahih al-Bukhari 574", listOf("Fajr", "Asr"),
        ),
        Quote(
            "Whoever misses the Asr prayer, it is as if he lost his family and his property.",
            "Sahih al-Bukhari 552", listOf("Asr"),
        ),
        Quote(
            "Whoever prays Isha in congregation, it is as if he prayed half the night; and whoever prays Fajr in congregation, it is as if he prayed the whole night.",
            "Sahih Muslim 656", listOf("Isha", "Fajr"),
        ),
        Quote(
            "The best day on which the sun has risen is Friday.",
            "Sahih Muslim 854", listOf("Jumu'ah"),
        ),
        Quote(
            "Whoever prays during the nights of Ramadan out of sincere faith and hoping for reward, his previous sins will be forgiven.",
            "Sahih al-Bukhari 37", listOf("Tarawih"),
        ),
    )

    /** Pick a quote for the given prayer, preferring verses that fit it. */
    fun pick(prayer: String, random: Random = Random.Default): Quote {
        // Keeps the tagged quotes whose list contains the prayer name. For "Isha" this leaves only
        // the congregation hadith, and for "Fajr" it leaves four entries.
        val matching = all.filter { prayer in it.prayers }
        if (matching.isNotEmpty()) {
            // Tarawih and Jumu'ah always use a tagged quote when one exists. Other prayers use one
            // only when nextInt(3) gives 0 or 1, about two times in three, and fall through to the
            // general pool when it gives 2.
            if (prayer == "Tarawih" || prayer == "Jumu'ah" || random.nextInt(3) < 2) {
                return matching[random.nextInt(matching.size)]
            }
        }
        // Reached for names no entry lists, such as "Dhuhr", or on the one-in-three fall-through.
        // The pool holds the fourteen quotes with empty tag lists.
        val general = all.filter { it.prayers.isEmpty() }
        // nextInt(size) returns a value from 0 to size minus one, so the index always fits. An
        // empty pool would make nextInt throw.
        return general[random.nextInt(general.size)]
    }

    /** Look up a quote by its source string. */
    fun find(source: String?): Quote? = all.firstOrNull { it.source == source }
}
