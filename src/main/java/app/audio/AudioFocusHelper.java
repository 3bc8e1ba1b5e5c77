package app.audio;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Audio focus for the app's own audio (a voice message, the meet's audio), and, while it is
 * started, the listeners told whether the audio is available and muted.
 */
public class AudioFocusHelper {

    /** Told whether the audio is available, and whether the audio and the video are muted. */
    public interface StateListener {
        void onStateChanged(boolean available, boolean isAudioMuted, boolean isVideoMuted);
    }

    private final AudioManager audioManager;
    /** True asks for the focus for a short while only. */
    private final boolean transientFocus;
    private final Handler handler;
    private final List<StateListener> listeners = new CopyOnWriteArrayList<>();
    private boolean available;
    private boolean audioMuted;
    private boolean videoMuted;

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            available = focusChange == AudioManager.AUDIOFOCUS_GAIN;
            notifyListeners();
        }
    };

    public AudioFocusHelper(Context context, boolean transientFocus, Handler handler) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.transientFocus = transientFocus;
        this.handler = handler;
    }

    /** Asks for the audio focus; false when it is refused. */
    public boolean requestFocus(AudioManager.OnAudioFocusChangeListener listener) {
        if (audioManager == null) {
            return false;
        }
        int result = audioManager.requestAudioFocus(listener, AudioManager.STREAM_VOICE_CALL,
                transientFocus ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT : AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandonFocus(AudioManager.OnAudioFocusChangeListener listener) {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(listener);
        }
    }

    public void addListener(StateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    /** Takes the focus and tells the listeners the state. */
    public void start() {
        available = requestFocus(focusListener);
        notifyListeners();
    }

    /** Gives the focus back. */
    public void stop() {
        abandonFocus(focusListener);
        available = false;
        notifyListeners();
    }

    public void setMuted(boolean audioMuted, boolean videoMuted) {
        this.audioMuted = audioMuted;
        this.videoMuted = videoMuted;
        notifyListeners();
    }

    private void notifyListeners() {
        final boolean isAvailable = available;
        final boolean isAudioMuted = audioMuted;
        final boolean isVideoMuted = videoMuted;
        Runnable notify = new Runnable() {
            @Override
            public void run() {
                for (StateListener listener : listeners) {
                    listener.onStateChanged(isAvailable, isAudioMuted, isVideoMuted);
                }
            }
        };
        if (handler != null) {
            handler.post(notify);
        } else {
            notify.run();
        }
    }
}
