package com.fenratix.prayerlock

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.provider.OpenableColumns
import com.fenratix.lockkit.AppLog
import java.io.File

/** The chosen adhan: one audio file kept in the app's files under its own name. */
object Adhan {
    private fun dir(ctx: Context) = File(ctx.filesDir, "adhan")

    fun file(ctx: Context): File? = dir(ctx).listFiles()?.firstOrNull()

    /** Copies the chosen document into the app's files, replacing the adhan before it. */
    fun save(ctx: Context, uri: Uri) {
        val name = ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: "adhan"
        remove(ctx)
        val target = File(dir(ctx).apply { mkdirs() }, File(name).name)
        ctx.contentResolver.openInputStream(uri)?.use { input -> target.outputStream().use { input.copyTo(it) } }
    }

    fun remove(ctx: Context) { dir(ctx).deleteRecursively() }

    /** Starts playing the adhan; null when none is chosen or it can't be played. */
    fun play(ctx: Context): MediaPlayer? {
        val f = file(ctx) ?: return null
        return try {
            MediaPlayer().apply {
                setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                setDataSource(f.path)
                prepare()
                start()
            }
        } catch (e: Exception) {
            AppLog.write("couldn't play the adhan: ${e.message}")
            null
        }
    }
}
