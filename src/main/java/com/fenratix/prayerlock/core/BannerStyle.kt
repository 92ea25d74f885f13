package com.fenratix.prayerlock.core

/**
 * Urgency level of the banner.
 */
enum class BannerStyle { Normal, Urgent, Critical }
