package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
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
 * text result; this helper only runs the session. Listening ends at the end of speech: once the
 * recording has been quiet for 1.5 s after speech, or for 5 s without any.
 */
public class STTViewHelper {
    private static final String TAG = "STTViewHelper";
    /** SpeechRecorder's 16-bit mono samples at 44.1 kHz, per millisecond. */
    private static final long SAMPLES_PER_MS = 44;
    /** The mean sample level (of 32768) above which a piece of the recording is speech. */
    private static final int SPEECH_LEVEL = 500;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private VoiceToTextViewModel viewModel;
    /** Counts the sessions, so that the end of an earlier one's speech ends no later one. */
    private int session;
    private boolean heardSpeech;
    private long quietSamples;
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
        final int current = ++session;
        heardSpeech = false;
        quietSamples = 0;
        RecordResult result = SpeechRecorder.INSTANCE.startRecording((data, offset, length) -> {
            if (isEndOfSpeech(data, offset, length)) {
                mainHandler.post(() -> endListening(current));
            }
            return kotlin.Unit.INSTANCE;
        });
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

    /**
     * Reads the next piece of the recording (on the recorder's thread): true once, when the quiet
     * after speech reaches 1.5 s, or the quiet with no speech 5 s.
     */
    private boolean isEndOfSpeech(byte[] data, int offset, int length) {
        long level = 0;
        int samples = length / 2;
        for (int i = offset; i + 1 < offset + length; i += 2) {
            level += Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8)));
        }
        boolean speech = samples > 0 && level / samples > SPEECH_LEVEL;
        heardSpeech |= speech;
        long before = quietSamples;
        quietSamples = speech ? 0 : quietSamples + samples;
        long end = (heardSpeech ? 1500 : 5000) * SAMPLES_PER_MS;
        return before < end && quietSamples >= end;
    }

    /** The session, if it is still the one listening, ends and its recording is recognized. */
    private void endListening(int ended) {
        if (ended == session && viewModel != null && viewModel.getSttState() == SttState.STT_LISTENING) {
            stop();
        }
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
