package com.fenratix.prayerlock

import android.content.Context
import android.net.Uri

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions

import kotlin.math.abs
import kotlin.math.max

/**
 * Reads an image's text using Google ML Kit (on-device). Returns top-to-bottom text lines.
 * Failures surface via callback.
 */
object Ocr {

    /**
     * The callback gets either lines or an error message, never both. The message can itself be
     * null.
     */
    fun lines(ctx: Context, uri: Uri, done: (List<String>?, String?) -> Unit) {
        try {
            val image = InputImage.fromFilePath(ctx, uri)
            val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
            recognizer.process(image)
                .addOnSuccessListener { linesFrom(done, it) }
                .addOnFailureListener { done(null, it.message) }
        } catch (e: Exception) {
            // This catches synchronous failures, such as an unreadable file in fromFilePath, and
            // reports them through the same callback.
            done(null, e.message)
        }
    }

    // Regroups the recognised words into visual rows, top-to-bottom; words in a row are joined with two spaces.
    private fun linesFrom(done: (List<String>?, String?) -> Unit, text: Text) {
        val words = text.textBlocks.flatMap { it.lines }.flatMap { it.elements }.mapNotNull {
            // Words without a bounding box cannot be placed in a row, so they are dropped.
            val box = it.boundingBox ?: return@mapNotNull null
            Word(it.text, box.left, box.centerY(), box.height())
        }
        // Cluster into vertical rows relative to each row's own average word height, THEN order words within
        // a row left-to-right by X.
        val rows = mutableListOf<MutableList<Word>>()
        // Sorting by centre Y means each word only needs comparing with the latest row.
        for (w in words.sortedBy { it.y }) {
            val last = rows.lastOrNull()
            if (last != null) {
                val avgY = last.map { it.y }.average()
                // A word with height 20 joins a row whose mean centre is within 11 px. Small text
                // still gets at least 4 px.
                if (abs(avgY - w.y) < max(4.0, last.map { it.h }.average() * 0.55)) {
                    last += w; continue
                }
            }
            rows += mutableListOf(w)
        }
        // If nothing is recognised, this delivers an empty list, not null.
        done(rows.map { row -> row.sortedBy { it.x }.joinToString("  ") { it.text } }, null)
    }

    private data class Word(val text: String, val x: Int, val y: Int, val h: Int)
}
