package com.fenratix.prayerlock.core

import java.time.LocalDateTime

/** Supplies the environment-dependent operations the engine needs. */
interface EngineHost {
    fun setStatus(text: String, tone: StatusTone)
    /**
     * showLock gets the end time, but updateLock takes only finished countdown text, so the engine
     * does the countdown formatting.
     */
    fun showLock(displayName: String, end: LocalDateTime, quote: Quote, playAdhan: Boolean)
    fun updateLock(countdown: String)
    fun hideLock(early: Boolean)
    /** Show the reminder banner, drawn in the given [style]. */
    fun showBanner(message: String, quote: Quote?, style: BannerStyle)
    /** Ask whether the prayer was performed; [answer] receives true if it was. */
    fun askDidPray(displayName: String, answer: (Boolean) -> Unit)
}
