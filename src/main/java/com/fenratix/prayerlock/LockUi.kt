/*
 * Holds Compose-observable state for the lock screen, which the UI reads and these functions
 * change. show enters Lock mode with a fresh prayer, quote and end time, ask enters Strict mode,
 * and digit collects keypad input into a six-digit code that Guardian checks, calling onOk on
 * success.
 */
package com.fenratix.prayerlock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.fenratix.lockkit.Guardian
import com.fenratix.prayerlock.core.Quote
import java.time.LocalDateTime

object LockUi {
    enum class Mode { None, Lock, Strict }

    var mode by mutableStateOf(Mode.None)
    var prayer by mutableStateOf("")
    var countdown by mutableStateOf("")
    var quote by mutableStateOf<Quote?>(null)
    var end by mutableStateOf<LocalDateTime?>(null)
    var steppedAside by mutableStateOf(false)
    var codeOpen by mutableStateOf(false)
    var entered by mutableStateOf("")
    var codeMessage by mutableStateOf("")

    fun show(prayer: String, quote: Quote, end: LocalDateTime?) {
        this.prayer = prayer
        this.quote = quote
        this.end = end
        countdown = ""
        codeOpen = false
        entered = ""
        codeMessage = ""
        mode = Mode.Lock
    }

    fun ask(prayer: String) {
        this.prayer = prayer
        codeOpen = false
        // Unlike show, this leaves entered, codeMessage, quote and end as they were.
        mode = Mode.Strict
    }

    fun digit(d: Char, onOk: () -> Unit) {
        codeMessage = ""
        entered += d
        // Digits pile up until six. For example, "12345" plus '6' gives "123456", and entered is
        // cleared before checking, so every attempt starts empty whether it passes or not.
        if (entered.length < 6) return
        val code = entered.take(6)
        entered = ""
        when (Guardian.verify(code)) {
            Guardian.Check.Ok -> {
                codeOpen = false
                onOk()
            }
            Guardian.Check.Wrong -> codeMessage = "That code didn't work"
            Guardian.Check.TooManyTries -> codeMessage = "Too many tries. Try again in 5 minutes"
        }
    }
}
