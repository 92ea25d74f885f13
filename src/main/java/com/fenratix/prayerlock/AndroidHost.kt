package com.fenratix.prayerlock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.fenratix.prayerlock.core.BannerStyle
import com.fenratix.prayerlock.core.EngineHost
import com.fenratix.prayerlock.core.Quote
import com.fenratix.prayerlock.core.StatusTone
import java.time.LocalDateTime

/** The engine's host on Android: status as Compose state, locks through [LockUi] and [LockService], banners through [Notifier]. */
class AndroidHost(private val app: PrayerApp) : EngineHost {
    var status by mutableStateOf("")
        private set
    var tone by mutableStateOf(StatusTone.Normal)
        private set

    override fun setStatus(text: String, tone: StatusTone) {
        status = text
        this.tone = tone
    }

    override fun showLock(displayName: String, end: LocalDateTime, quote: Quote, playAdhan: Boolean) {
        LockUi.show(displayName, quote, end)
        LockService.start(app, playAdhan)
    }

    override fun updateLock(countdown: String) { LockUi.countdown = countdown }

    override fun hideLock(early: Boolean) {
        LockUi.mode = LockUi.Mode.None
        LockService.instance?.stopWhenIdle()
    }

    override fun showBanner(message: String, quote: Quote?, style: BannerStyle) = Notifier.banner(app, message, quote, style)

    override fun askDidPray(displayName: String, answer: (Boolean) -> Unit) {
        LockUi.ask(displayName)
        LockService.start(app, false)
    }
}
