/*
 * Enumerates four Stt phases, and two flags test for the listening and recognizing states.
 */
package com.belrazo.binder.ui.chat

enum class SttState {
    STT_IDLE,
    STT_LISTENING,
    STT_RECOGNIZING,
    STT_ERROR;

    val isListening: Boolean
        get() = this == STT_LISTENING

    val isRecognizing: Boolean
        get() = this == STT_RECOGNIZING

}
