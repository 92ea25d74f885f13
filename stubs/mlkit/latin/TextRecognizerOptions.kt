// Stand-in for ML Kit's Latin-script recognizer options; see ../TextRecognition.kt and README.md.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
