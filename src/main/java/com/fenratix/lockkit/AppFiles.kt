package com.fenratix.lockkit

import android.util.Log
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The app's own small files, all in one directory set by [init]. */
object AppFiles {
    private var dir: File? = null
    var appName: String = "lockkit"
        private set

    /** False until [init] has run. */
    val ready: Boolean get() = dir != null

    fun init(appName: String, dir: File) {
        this.appName = appName
        this.dir = dir
    }

    internal fun file(name: String): File = File(checkNotNull(dir) { "AppFiles.init was not called" }, name)

    /** The file's text, or null when it does not exist. */
    fun readText(name: String): String? = file(name).takeIf { it.isFile }?.readText()

    /** Writes through a temporary file and a rename, so a reader never sees half a file. */
    fun writeText(name: String, text: String) {
        val f = file(name)
        f.parentFile?.mkdirs()
        val tmp = File(f.parentFile, "$name.tmp")
        tmp.writeText(text)
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
    }

    fun exists(name: String): Boolean = file(name).exists()

    fun delete(name: String) { file(name).delete() }

    /** Changes whenever the file's content does; null when the file is missing. */
    fun stamp(name: String): String? =
        file(name).takeIf { it.isFile }?.readBytes()?.let { "${it.size}-${it.contentHashCode()}" }
}

/** A timestamped line in AppFiles' log.txt and in android.util.Log. */
object AppLog {
    private val time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT)

    fun write(msg: String) {
        Log.i(AppFiles.appName, msg)
        if (AppFiles.ready) try {
            AppFiles.file("log.txt").apply { parentFile?.mkdirs() }
                .appendText("${LocalDateTime.now().format(time)}  $msg\n")
        } catch (e: Exception) {
            Log.w(AppFiles.appName, "couldn't write the log: ${e.message}")
        }
    }
}
