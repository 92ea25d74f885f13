package com.fenratix.lockkit

import android.os.SystemClock
import java.security.MessageDigest
import java.security.SecureRandom

/** The guardian's code that ends a lock early. Only a salted hash of it is stored. */
object Guardian {
    enum class Check { Ok, Wrong, TooManyTries }

    private const val FILE = "guardian.txt"
    private const val MAX_TRIES = 5
    private const val WAIT_MS = 5 * 60_000L

    private var wrongTries = 0
    private var blockedUntil = 0L

    fun isSet(): Boolean = AppFiles.exists(FILE)

    /** Stores a new code, or removes it when [code] is null. */
    fun set(code: String?) {
        wrongTries = 0
        blockedUntil = 0L
        if (code == null) { AppFiles.delete(FILE); return }
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }.toHex()
        AppFiles.writeText(FILE, "$salt:${hash(salt, code)}")
    }

    /** After [MAX_TRIES] wrong codes every try is refused for 5 minutes. */
    fun verify(code: String): Check {
        val now = SystemClock.elapsedRealtime()
        if (now < blockedUntil) return Check.TooManyTries
        val (salt, stored) = AppFiles.readText(FILE)?.split(':') ?: return Check.Wrong
        if (hash(salt, code) == stored) { wrongTries = 0; return Check.Ok }
        if (++wrongTries >= MAX_TRIES) { wrongTries = 0; blockedUntil = now + WAIT_MS }
        return Check.Wrong
    }

    private fun hash(salt: String, code: String): String =
        MessageDigest.getInstance("SHA-256").digest("$salt$code".toByteArray()).toHex()

    private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }
}
