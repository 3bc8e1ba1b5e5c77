package com.belrazo.binder.ui.chat

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import resource.Resource
import constants.AccountInfo
import app.res.MEPClient
import speech.SpeechService
import java.net.ConnectException
import kotlinx.coroutines.launch
import network.Call

class VoiceToTextViewModel : ViewModel() {
    /** path to the audio file being converted  */
    private var audioPath: String? = null

    /** the recognition call associated with this viewModel  */
    private var recognitionCall: Call<AccountInfo>? = null

    private val recognitionResult: MutableLiveData<Resource<String>?> = MutableLiveData<Resource<String>?>(null)
    /** contains the output of speech to text  */
    private val textResult: MutableLiveData<Resource<String>?> = MutableLiveData<Resource<String>?>(null)
    /** live data of state of stt process  */
    private val sttState: MutableLiveData<SttState> = MutableLiveData(SttState.STT_IDLE)

    /**
     * cancels any recognition operation
     */
    fun cancelRecognition() {
        Log.d("ChatViewModel", "cancelRecognizing: ")
        recognitionCall?.cancel()
        // Clearing the reference makes a repeated cancel a no-op.
        recognitionCall = null
    }

    /**
     * getter for the live data of textResult
     */
    fun getTextResult(): MutableLiveData<Resource<String>?> {
        return textResult
    }

    fun getSttState(): SttState {
        // LiveData may hold null before a value is set, so idle is the fallback.
        return sttState.getValue() ?: SttState.STT_IDLE
    }

    /**
     * getter for the live data of sttState
     */
    fun getSttStateLiveData(): MutableLiveData<SttState> {
        return sttState
    }

    // The chat screen's names for the text result, the state and the state's live data.
    fun getInputState(): MutableLiveData<Resource<String>?> = textResult

    fun getStatus(): SttState = getSttState()

    fun getSpeechState(): MutableLiveData<SttState> = sttState

    /**
     * set reference path to the audio file that is being recognized
     */
    fun setAudioPath(audioPath: String?) {
        this.audioPath = audioPath
    }

    /**
     * starts the recognition process
     */
    fun startRecognizing(audioPath: String) {
        // Observers see the requesting state before the coroutine does any network work.
        textResult.setValue(Resource<String>(Resource.ResourceStatus.REQUESTING))
        viewModelScope.launch {
            var errorCode = 0
            try {
                val tokenResponse = SpeechService.requestToken()
                val response = SpeechService.recognize(
                    audioPath,
                    tokenResponse,
                    MEPClient.getLanguage()) { call: Call<AccountInfo> ->
                    Log.d("ChatViewModel", "toText: ongoing request -> $call")
                    // Keeps the in-flight call so cancelRecognition and onCleared can stop it.
                    recognitionCall = call
                }
                Log.d("ChatViewModel", "toText: response content=$response")
                // Success requires a code that parses to 0. A non-numeric code throws in toInt and
                // is reported as 3.
                if (response != null && response.code != null && response.code!!.toInt() == 0) {
                    var toInput: String = response.text ?: ""
                    toInput = toInput.trim()
                    toInput = toInput.replace("(\\r\\n|\\r|\\n)$".toRegex(), "")
                    textResult.setValue(Resource<String>(toInput, Resource.ResourceStatus.COMPLETED))
                    // Returning skips the shared failure post below.
                    return@launch
                } else {
                    // A missing response or code falls back to error 3.
                    errorCode = response?.code?.toInt() ?: 3
                }
            } catch (ex: ConnectException) {
                // This catch must stay before the Throwable catch, or connection failures would
                // report 3 instead of 3000.
                errorCode = 3000
            } catch (throwable: Throwable) {
                Log.e("ChatViewModel", "toText: e: $throwable")
                errorCode = 3
            }
            // This is reached by every failed path, carrying whichever errorCode was set.
            textResult.setValue(Resource<String>(Resource.ResourceStatus.FAILED, errorCode))
        }
    }

    override fun onCleared() {
        // Stops the pending recognition call before the ViewModel is torn down.
        cancelRecognition()
        super.onCleared()
    }
}
