package com.fenratix.prayerlock

import android.os.Handler
import android.os.Looper

import kotlin.concurrent.thread

// Minimal threading helpers (Handler + plain threads only).

internal val main = Handler(Looper.getMainLooper())

/** Run [work] on a background thread, then deliver the result on the main thread. */
fun <T> background(work: () -> T, done: (T) -> Unit) {
    // Each call starts its own thread. Only done runs on the main looper.
    thread(name = "prayerlock-bg") { val r = work(); main.post { done(r) } }
}
