/*
 * Outcomes that SpeechRecorder.startRecording reports to its caller.
 */
package com.belrazo.binder.ui.chat

internal enum class RecordResult {
    SUCCESS,
    INIT_FAILED,
    MIC_IN_USE,
    UNKNOWN
}
