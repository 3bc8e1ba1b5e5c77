/*
 * Records microphone audio as AAC in an MPEG-4 file through one shared instance. prepareOutputFile
 * picks a fresh file path, and start requests audio focus and records into the path it last chose.
 * stop ends recording, optionally deletes the file and gives focus back. The app-wide recording
 * flag is set only after a successful start and is cleared by stop.
 */
package com.belrazo.binder.ui.chat;

import app.audio.AudioFocusHelper;
import app.interactor.AppContext;

import android.media.AudioManager;
import android.media.MediaRecorder;
import android.text.TextUtils;

import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;

public class VoiceRecorder {
    private MediaRecorder recorder;
    private String recordPath;
    private String recordDir;
    /**
     * Only logs focus changes; losing focus does not stop a recording.
     */
    private AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int i) {
            Log.d(TAG, "onAudioFocusChange(), focusChange:{}", i);
        }
    };
    private AudioFocusHelper audioFocus;
    private static final String TAG = "k";

    public static VoiceRecorder getInstance() {
        return VoiceRecorderHolder.instance;
    }

    /**
     * The directory defaults to the app cache path when it is unset or empty. Each call builds a
     * new name from the current time in milliseconds under a chat subfolder, creates the parent
     * folders and an empty file, and stores the absolute path even if creating the file failed.
     */
    public void prepareOutputFile() {
        if (recordDir == null || TextUtils.isEmpty(recordDir)) {
            recordDir = AppContext.getCacheDirPath();
        }

        String fileName = "chat/voice" + System.currentTimeMillis() + ".m4a";
        File file = new File(recordDir, fileName);
        if (!file.exists()) {
            file.getParentFile().mkdirs();

            try {
                boolean ret = file.createNewFile();
                Log.d(TAG, "create new file is ={}", ret);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        recordPath = file.getAbsolutePath();
    }

    public String getOutputPath() {
        return recordPath;
    }

    /**
     * On any prepare or start failure the recorder is released and nulled, so stop then does
     * nothing.
     */
    public boolean start() {
        recorder = new MediaRecorder();
        // Source, format and encoder are set before the output file, in the order MediaRecorder
        // requires.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // Focus is requested before preparing, so a refused request never touches the output file.
        if (!audioFocus.requestFocus(focusChangeListener)) {
            Log.w(TAG, "request audio focus failed.");
            recorder.release();
            recorder = null;
            return false;
        } else {
            Log.d(TAG, "request audio focus successful.");
            boolean failed = false;

            try {
                recorder.setOutputFile(recordPath);
                recorder.prepare();
                recorder.start();
                AppContext.getInstance().setRecording(true);
            } catch (IllegalStateException e) {
                failed = true;
                Log.e(TAG, "start recording error", e);
            } catch (IOException e) {
                failed = true;
                Log.e(TAG, "start recording error", e);
            } catch (RuntimeException e) {
                failed = true;
                Log.e(TAG, "start recording error", e);
            } finally {
                // On failure, the focus taken above is given back, so a failed start leaves no
                // focus held.
                if (failed) {
                    recorder.release();
                    recorder = null;
                    audioFocus.abandonFocus(focusChangeListener);
                }

            }

            return !failed;
        }
    }

    public void stop(boolean discard) {
        // With no active recorder, stop does nothing, and the file is kept even when discard is
        // true.
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Throwable e) {
                Log.e(TAG, "AudioRecorder", "stop()", e);
            } finally {
                // Release runs even when stop throws, for example when stop follows start too
                // quickly to have recorded any data.
                recorder.release();
                recorder = null;
                AppContext.getInstance().setRecording(false);
            }

            if (discard && !TextUtils.isEmpty(recordPath)) {
                File file = new File(recordPath);
                if (file.exists()) {
                    boolean ret = file.delete();
                    Log.d(TAG, "file is deleted={}", ret);
                }
            }

            audioFocus.abandonFocus(focusChangeListener);
        }
    }

    /**
     * Private; the holder class creates the single instance lazily, on the first getInstance call.
     */
    private VoiceRecorder() {
        audioFocus = new AudioFocusHelper(AppContext.getAppContext(), false, DialogUtils.getHandler(AppContext.getAppContext()));
    }

    private static class VoiceRecorderHolder {
        private static final VoiceRecorder instance = new VoiceRecorder();
    }
}
