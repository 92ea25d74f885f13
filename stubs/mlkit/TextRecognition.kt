// Stand-in for ML Kit's text recognition (com.google.mlkit:text-recognition). The real library
// recognises in Google Play services or in Android-native libraries, neither of which runs on the
// Robolectric host; this one hands the image to Debian's `tesseract` and reads its TSV output (each
// word with its box). See README.md. Own code: only the members PrayerLock calls.
package com.google.mlkit.vision.text

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

/** Recognised text: blocks of lines of words (elements), each word with its box in image pixels. */
class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val elements: List<Element>)
    class Element(val text: String, val boundingBox: Rect?)
}

object TextRecognition {
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}

class TextRecognizer internal constructor() {
    /** Recognises off the main thread; the task completes on the main thread. */
    fun process(image: InputImage): Task<Text> {
        val task = Task<Text>()
        val main = Handler(Looper.getMainLooper())
        thread(name = "tesseract") {
            val result = runCatching { recognise(image.file) }
            image.file.delete()
            main.post { task.complete(result) }
        }
        return task
    }

    private fun recognise(file: File): Text {
        val errors = File.createTempFile("tesseract", ".err")
        try {
            val proc = try {
                ProcessBuilder("tesseract", file.path, "stdout", "tsv").redirectError(errors).start()
            } catch (e: IOException) {
                throw IOException("Text recognition needs tesseract (apt-get install tesseract-ocr)", e)
            }
            val tsv = proc.inputStream.bufferedReader().readLines()
            if (proc.waitFor() != 0) throw IOException("Couldn't read the image: ${errors.readText().trim()}")
            // level page block par line word left top width height conf text; level 5 is a word.
            val words = tsv.drop(1).map { it.split('\t') }.filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }
            return Text(words.groupBy { it[2] }.values.map { block ->
                Text.TextBlock(block.groupBy { it[3] to it[4] }.values.map { line ->
                    Text.Line(line.map { w ->
                        val (left, top, width, height) = w.subList(6, 10).map(String::toInt)
                        Text.Element(w[11], Rect(left, top, left + width, top + height))
                    })
                })
            })
        } finally {
            errors.delete()
        }
    }
}
