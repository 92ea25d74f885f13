// Stand-in for the Task that ML Kit's recognizer returns (Google Play services' tasks API); see
// README.md. Own code: only the members PrayerLock calls.
package com.google.android.gms.tasks

/** A result to come; listeners run on the thread that completes it (the main thread here). */
class Task<T> {
    private var outcome: Result<T>? = null
    private val listeners = mutableListOf<(Result<T>) -> Unit>()

    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> = listen { it.onSuccess(listener) }

    fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> =
        listen { r -> r.exceptionOrNull()?.let { listener(it as? Exception ?: RuntimeException(it)) } }

    private fun listen(listener: (Result<T>) -> Unit): Task<T> {
        val done = outcome
        if (done != null) listener(done) else listeners += listener
        return this
    }

    fun complete(result: Result<T>) {
        outcome = result
        listeners.forEach { it(result) }
    }
}
