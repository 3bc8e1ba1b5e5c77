package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import resource.Resource;

/**
 * Drives one speech-to-text session for an input bar: records from the mic with SpeechRecorder,
 * hands the recorded file to the VoiceToTextViewModel and keeps the model's SttState in step
 * (IDLE -> LISTENING -> RECOGNIZING -> IDLE). The owning screens observe that state and the
 * text result; this helper only runs the session.
 */
public class STTViewHelper {
    private static final String TAG = "STTViewHelper";

    private VoiceToTextViewModel viewModel;
    private final Observer<Resource<String>> resultObserver = this::onTextResult;

    public STTViewHelper(Context context, View rootView, VoiceToTextViewModel viewModel,
                         LifecycleOwner owner) {
        this.viewModel = viewModel;
        if (viewModel != null && owner != null) {
            viewModel.getTextResult().observe(owner, resultObserver);
        }
    }

    /** Starts listening when idle. */
    public void start() {
        if (viewModel == null || viewModel.getSttState() != SttState.STT_IDLE) {
            return;
        }
        Log.d(TAG, "start: ");
        RecordResult result = SpeechRecorder.INSTANCE.startRecording((data, offset, length) -> kotlin.Unit.INSTANCE);
        if (result != RecordResult.SUCCESS) {
            Log.w(TAG, "start: recording failed " + result);
            SpeechRecorder.INSTANCE.stopRecording(true);
            viewModel.getSttStateLiveData().setValue(SttState.STT_ERROR);
            viewModel.getSttStateLiveData().setValue(SttState.STT_IDLE);
            return;
        }
        viewModel.getSttStateLiveData().setValue(SttState.STT_LISTENING);
    }

    public void startListening() {
        start();
    }

    /**
     * Ends listening and sends the recording for recognition. When nothing is being listened to,
     * a new session starts, so the same button both starts and ends a session.
     */
    public void stop() {
        if (viewModel == null) {
            return;
        }
        if (viewModel.getSttState() != SttState.STT_LISTENING) {
            start();
            return;
        }
        Log.d(TAG, "stop: ");
        SpeechRecorder.INSTANCE.stopRecording(false);
        String path = SpeechRecorder.INSTANCE.getRecordPath();
        if (TextUtils.isEmpty(path)) {
            viewModel.getSttStateLiveData().setValue(SttState.STT_IDLE);
            return;
        }
        viewModel.setAudioPath(path);
        viewModel.getSttStateLiveData().setValue(SttState.STT_RECOGNIZING);
        viewModel.startRecognizing(path);
    }

    /** Ends a running session so the recognized text can be edited. */
    public void startEditing() {
        if (viewModel != null && viewModel.getSttState() == SttState.STT_LISTENING) {
            stop();
        }
    }

    /** Drops the running session: the recording is discarded and recognition cancelled. */
    public void reset() {
        if (SpeechRecorder.INSTANCE.isRecording()) {
            SpeechRecorder.INSTANCE.stopRecording(true);
        }
        if (viewModel != null) {
            viewModel.cancelRecognition();
            if (viewModel.getSttState() != SttState.STT_IDLE) {
                viewModel.getSttStateLiveData().setValue(SttState.STT_IDLE);
            }
        }
    }

    /** Another recorder wants the mic. */
    public void dismiss() {
        reset();
    }

    public void release() {
        reset();
        if (viewModel != null) {
            viewModel.getTextResult().removeObserver(resultObserver);
            viewModel = null;
        }
    }

    private void onTextResult(Resource<String> res) {
        if (res == null || viewModel == null) {
            return;
        }
        Resource.ResourceStatus status = res.getStatus();
        if (status == Resource.ResourceStatus.COMPLETED || status == Resource.ResourceStatus.FAILED) {
            SpeechRecorder.INSTANCE.deleteRecord();
            viewModel.getSttStateLiveData().setValue(SttState.STT_IDLE);
        }
    }
}
