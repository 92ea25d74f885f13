// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common), which runs only with Google Play
// services or Android-native libraries; see README.md. Own code: only the members PrayerLock calls.
package com.google.mlkit.vision.common

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.IOException

/** An image to recognise, copied from its document into a file that tesseract can read. */
class InputImage private constructor(val file: File) {
    companion object {
        /** Throws IOException when the document can't be read. */
        fun fromFilePath(context: Context, uri: Uri): InputImage {
            val input = context.contentResolver.openInputStream(uri) ?: throw IOException("Can't open $uri")
            val file = File.createTempFile("ocr", ".img", context.cacheDir)
            input.use { i -> file.outputStream().use { i.copyTo(it) } }
            return InputImage(file)
        }
    }
}
