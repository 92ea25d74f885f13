/*
 * Holds a fixed table of prayer-time calculation methods and maps a Config to and from it. apply
 * writes a method's angles into a mutable Config and records its id. forConfig reads that id back,
 * or matches the raw angles against the table when the id is null, and summary turns the result
 * into a label. The suggested map pairs a two-letter country code with a method id from the table
 * and a flag. Lookups use firstOrNull, so list order decides which entry is found.
 */
package com.fenratix.prayerlock.core

/** A standard calculation method. `ishaMinutes`, when set, is used instead of the isha angle. */
data class CalcMethod(
    val id: String,
    val name: String,
    val fajr: Double,
    val isha: Double,
    val ishaMinutes: Double? = null,
    val maghribAngle: Double? = null,
) {
    companion object {
        /**
         * For entries with ishaMinutes, the 0.0 isha angle is never copied by apply nor compared
         * by forConfig; the minutes take its place.
         */
        val all: List<CalcMethod> = listOf(
            CalcMethod("MWL", "Muslim World League", 18.0, 17.0),
            CalcMethod("ISNA", "ISNA (North America)", 15.0, 15.0),
            CalcMethod("Egypt", "Egyptian General Authority", 19.5, 17.5),
            CalcMethod("Makkah", "Umm al-Qura (Makkah)", 18.5, 0.0, ishaMinutes = 90.0),
            CalcMethod("Karachi", "Karachi (Univ. of Islamic Sciences)", 18.0, 18.0),
            CalcMethod("Gulf", "Gulf Region", 19.5, 0.0, ishaMinutes = 90.0),
            CalcMethod("Kuwait", "Kuwait", 18.0, 17.5),
            CalcMethod("Qatar", "Qatar", 18.0, 0.0, ishaMinutes = 90.0),
            CalcMethod("Singapore", "Singapore, Malaysia, Indonesia", 20.0, 18.0),
            CalcMethod("France", "UOIF (France)", 12.0, 12.0),
            CalcMethod("Russia", "Spiritual Administration of Russia", 16.0, 15.0),
            CalcMethod("Jafari", "Shia Ithna-Ashari (Jafari)", 16.0, 14.0, maghribAngle = 4.0),
            CalcMethod("Tehran", "Institute of Geophysics, Tehran", 17.7, 14.0, maghribAngle = 4.5),
        )

        /** Detect which known standard a config's angles/method correspond to, or null (custom). */
        fun forConfig(cfg: Config): CalcMethod? {
            // A non-null method is matched by id only, so "Custom" or any unknown id yields null
            // even when the angles equal a listed method.
            if (cfg.method != null) return all.firstOrNull { it.id == cfg.method }
            // Without an id, fajr, maghrib and isha must all match as exact Doubles; e.g. fajr
            // 18.0, maghrib null, ishaMinutes null and isha 17.0 finds MWL, while isha 17.5 finds
            // Kuwait.
            return all.firstOrNull {
                it.fajr == cfg.fajrAngle &&
                    it.maghribAngle == cfg.maghribAngle &&
                    (if (it.ishaMinutes != null) it.ishaMinutes == cfg.ishaMinutes
                     else cfg.ishaMinutes == null && it.isha == cfg.ishaAngle)
            }
        }

        /** Human summary of the current calculation setup, e.g. "Hanafi, Muslim World League". */
        fun summary(cfg: Config): String {
            // A factor of 2.0 or above reads as Hanafi; 1.0 with MWL angles gives "Standard Asr,
            // Muslim World League".
            val school = if (cfg.asrFactor >= 2.0) "Hanafi" else "Standard Asr"
            return forConfig(cfg)?.let { "$school, ${it.name}" } ?: "$school, custom angles"
        }

        /** Country (ISO-3166-1 alpha-2) → suggested method id and a flag. */
        val suggested: Map<String, Pair<String, Boolean>> = mapOf(
            "BD" to ("Karachi" to true), "PK" to ("Karachi" to true), "IN" to ("Karachi" to true),
            "AF" to ("Karachi" to true), "NP" to ("Karachi" to true),
            "US" to ("ISNA" to false), "CA" to ("ISNA" to false),
            "EG" to ("Egypt" to false), "SD" to ("Egypt" to false), "LY" to ("Egypt" to false),
            "SA" to ("Makkah" to false), "YE" to ("Makkah" to false),
            "AE" to ("Gulf" to false), "OM" to ("Gulf" to false), "BH" to ("Gulf" to false),
            "KW" to ("Kuwait" to false), "QA" to ("Qatar" to false),
            "SG" to ("Singapore" to false), "MY" to ("Singapore" to false),
            "ID" to ("Singapore" to false), "BN" to ("Singapore" to false),
            "FR" to ("France" to false), "RU" to ("Russia" to false),
            "TR" to ("MWL" to true), "AZ" to ("MWL" to true), "UZ" to ("MWL" to true),
            "KZ" to ("MWL" to true), "TJ" to ("MWL" to true), "KG" to ("MWL" to true),
            "TM" to ("MWL" to true),
            "IR" to ("Tehran" to false),
        )

        /** Copies the method's angles into [cfg], or marks it "Custom" when [id] is unknown. */
        fun apply(cfg: Config, id: String) {
            val m = all.firstOrNull { it.id == id }
            if (m != null) {
                cfg.method = m.id
                cfg.fajrAngle = m.fajr
                // Minute-based methods leave the stored isha angle untouched, so a later custom
                // setup keeps the earlier angle.
                if (m.ishaMinutes == null) cfg.ishaAngle = m.isha
                cfg.ishaMinutes = m.ishaMinutes
                cfg.maghribAngle = m.maghribAngle
            } else {
                // Unknown ids keep the current fajr and isha angles, and the "Custom" id makes
                // forConfig return null, so summary reports custom angles.
                cfg.method = "Custom"
                cfg.ishaMinutes = null
                cfg.maghribAngle = null
            }
        }
    }
}
