package app.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.belrazo.util.Log;

import java.io.IOException;

/**
 * The one player of voice messages in the app: plays a local audio file, reports its progress to
 * the listener every 200 ms on the main thread, and pauses, resumes and stops it. create hands out
 * the same engine each time, so a new screen can pause what another one started.
 */
public final class PlayerEngine {
    private static final String TAG = "PlayerEngine";
    private static PlayerEngine instance;

    /** Hears the playback of the current file. */
    public interface Listener {
        /** Both values in milliseconds. */
        void onProgress(float duration, float currentPosition);

        void onCompletion();

        void onStop();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private Listener listener;
    private boolean paused;

    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                if (listener != null) {
                    listener.onProgress(mediaPlayer.getDuration(), mediaPlayer.getCurrentPosition());
                }
                handler.postDelayed(this, 200);
            }
        }
    };

    private PlayerEngine() {
    }

    public static synchronized PlayerEngine create(Context context) {
        if (instance == null) {
            instance = new PlayerEngine();
        }
        return instance;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Stops what is playing and plays file from its start. */
    public void play(String file) {
        stop();
        MediaPlayer player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        player.setOnCompletionListener(mp -> {
            handler.removeCallbacks(progressTick);
            releasePlayer();
            if (listener != null) {
                listener.onCompletion();
            }
        });
        try {
            player.setDataSource(file);
            player.prepare();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "play(): cannot play {}", file, e);
            player.release();
            if (listener != null) {
                listener.onStop();
            }
            return;
        }
        mediaPlayer = player;
        paused = false;
        player.start();
        handler.post(progressTick);
    }

    /** Pauses a playing file, or resumes a paused one. */
    public void togglePause() {
        if (mediaPlayer == null) {
            return;
        }
        if (paused) {
            mediaPlayer.start();
            paused = false;
            handler.post(progressTick);
        } else if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            paused = true;
            handler.removeCallbacks(progressTick);
        }
    }

    /** Ends the playback; the listener hears onStop. */
    public void stop() {
        if (mediaPlayer == null) {
            return;
        }
        handler.removeCallbacks(progressTick);
        mediaPlayer.stop();
        releasePlayer();
        if (listener != null) {
            listener.onStop();
        }
    }

    /** A file is playing or paused. */
    public boolean isActive() {
        return mediaPlayer != null;
    }

    public boolean isPaused() {
        return mediaPlayer != null && paused;
    }

    /** Ends the playback without telling the listener, and drops it. */
    public void release() {
        handler.removeCallbacks(progressTick);
        releasePlayer();
        listener = null;
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        paused = false;
    }
}
