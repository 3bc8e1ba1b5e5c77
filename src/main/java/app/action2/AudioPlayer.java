/*
 * Plays the audio attached to chat items one at a time through a single PlayerEngine. togglePlay
 * picks the item, a DownloadCallback fetches its media path, and playFile starts the engine with a
 * listener that writes progress into the item's PlaybackState. Every mode change goes through
 * updateState, which also sets the app-wide audio-playing flag and asks the AudioPlayerListener to
 * redraw. playingItem is the shared marker: download and progress callbacks act only while their
 * item is still the selected one.
 */
package app.action2;

import app.interactor.AppContext;

import android.text.TextUtils;

import app.audio.PlayerEngine;
import app.contact.ChatItem;
import app.contact.PlaybackMode;
import app.media2.StatusMessages;
import app.model2.Entity;
import app.model2.Feed;
import app.model2.Note;
import app.page.PlaybackState;
import app.res.R;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.util.Log;

public class AudioPlayer {

    private static final String TAG = "i0";

    private PlayerEngine player;

    /**
     * The item selected for playback. It is set as soon as togglePlay picks it, before its media
     * has downloaded, and cleared on stop, completion, toggle-off, download error and release.
     */
    private ChatItem playingItem;

    private AudioPlayerListener listener;

    /**
     * Current download callback; togglePlay detaches the old one and makes a new one for each
     * newly chosen item.
     */
    private DownloadCallback downloader;

    /**
     * Download callback bound to one target. clearTarget detaches it, so a late onSuccess plays
     * nothing.
     */
    private class DownloadCallback implements Entity.Callback {
        private ChatItem target;

        public void clearTarget() {
            this.target = null;
        }

        /**
         * Marks the item DOWNLOAD so its row shows a spinner, then asks the feed's primary note
         * for its media path; without such a note with media no request is made and the item stays
         * in DOWNLOAD.
         */
        public void startDownload(ChatItem target) {
            if (target == null) {
                return;
            }
            updateState(target, PlaybackMode.DOWNLOAD);
            this.target = target;
            Note note = StatusMessages.getPrimaryItem(target.getFeed());
            if (note != null && note.hasMedia()) {
                note.ensureMediaPath(this);
            }
        }

        @Override
        public void onSuccess(String fileId, String file) {
            Log.d(TAG, "onSuccess(), result = {}", file);
            // Uses equals, so a result for an item the user has since switched away from is
            // dropped.
            if (target != null && target.equals(playingItem)) {
                playFile(target, file);
                clearTarget();
            }
        }

        @Override
        public void onError(String fileId, int errorCode, String errorMessage) {
            Log.e(TAG, "onError errorCode={},errorMessage={}", errorCode, errorMessage);
            if (target != null && target.equals(playingItem)) {
                updateState(target, PlaybackMode.NORMAL);
                playingItem = null;
                clearTarget();
                UiUtils.showShortToastRes(AppContext.getAppContext(), R.string.audio_play_failed);
            }
        }

        @Override
        public void onProgress(String s, long l, long l1) {

        }
    };

    public interface AudioPlayerListener {

        void onPlayProgress(ChatItem item);

        void onPlayStopped(ChatItem item);

    }

    public AudioPlayer(AudioPlayerListener listener) {
        this.listener = listener;
        player = PlayerEngine.create(AppContext.getAppContext());
    }

    /**
     * An empty path shows a failure toast and plays nothing; otherwise a fresh engine listener
     * bound to this item is installed on each call.
     */
    private void playFile(final ChatItem item, String file) {
        if (TextUtils.isEmpty(file)) {
            UiUtils.showShortToastRes(AppContext.getAppContext(), R.string.audio_play_failed);
            return;
        }

        if (player != null) {
            player.setListener(new PlayerEngine.Listener() {
                @Override
                public void onProgress(float duration, float currentPosition) {
                    // Runs before the check below, so the item is marked PLAYING on every tick.
                    updateState(item, PlaybackMode.PLAYING);
                    // Reference comparison: ticks for an item that is no longer selected leave its
                    // progress alone.
                    if (!isPlayerActive() || item == null || item != playingItem) {
                        return;
                    }
                    PlaybackState state = item.getPlayback();
                    if (state != null) {
                        // Example: duration 5000 at position 2500 gives progress 50 and remaining
                        // 2500; at position 4700 remaining is 300, under 400, so progress becomes
                        // 100 and remaining 0.
                        float remaining = duration - currentPosition;
                        // close to the end: show as fully played
                        if (remaining < 400) {
                            state.setProgress((int) (100f * duration / duration));
                            state.setRemaining(0);
                        } else {
                            state.setProgress((int) (100f * currentPosition / duration));
                            state.setRemaining(remaining);
                        }
                    }

                    if (item.getFeed() != null && listener != null) {
                        listener.onPlayProgress(item);
                    }
                }

                @Override
                public void onCompletion() {
                    updateState(item, PlaybackMode.NORMAL);
                    playingItem = null;
                    if (listener != null) {
                        listener.onPlayStopped(item);
                    }
                }

                @Override
                public void onStop() {
                    updateState(item, PlaybackMode.NORMAL);
                }
            });
            player.play(file);
        }
    }

    /**
     * Only PLAYING turns the global audio flag on; every other mode turns it off. The listener is
     * told only about items that have a feed.
     */
    private void updateState(ChatItem item, PlaybackMode mode) {
        if (mode == PlaybackMode.PLAYING) {
            AppContext.getInstance().setAudioPlaying(true);
        } else {
            AppContext.getInstance().setAudioPlaying(false);
        }
        if (item != null && item.getPlayback() != null) {
            item.getPlayback().setMode(mode);
        }
        if (item != null && item.getFeed() != null && listener != null) {
            listener.onPlayProgress(item);
        }
    }

    /**
     * After this the listener is gone, so a later togglePlay builds a new engine but has no one to
     * notify.
     */
    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (downloader != null) {
            downloader.clearTarget();
            downloader = null;
        }
        playingItem = null;
        AppContext.getInstance().setAudioPlaying(false);
        listener = null;
    }

    public boolean isPlaying(ChatItem item) {
        // Identity comparison with the selected item, and true only while the engine reports
        // itself active.
        return (item == playingItem && isPlayerActive());
    }

    public boolean isPlayingFile(Feed item) {
        // Matches on the feed's id and object id rather than on the item object.
        return (isPlayerActive() && playingItem != null
                && item.getId().equals(playingItem.getFeed().getId())
                && item.getObjectId().equals(playingItem.getFeed().getObjectId()));
    }

    public boolean isPlayerActive() {
        return player != null && player.isActive();
    }

    public boolean isPaused() {
        if (player != null) {
            return player.isPaused();
        }
        return false;
    }

    /**
     * Re-creates the engine if release dropped it. Choosing the selected item again pauses and
     * deselects it; choosing another item pauses any active playback, resets the old item to
     * NORMAL and starts a download for the new one.
     */
    public void togglePlay(ChatItem item) {
        if (player == null) {
            player = PlayerEngine.create(AppContext.getAppContext());
        }
        if (item == null) {
            return;
        }
        if (isPlaying(item)) {
            if (player != null) {
                player.togglePause();
            }
            updateState(playingItem, PlaybackMode.NORMAL);
            playingItem = null;
        } else {
            if (isPlayerActive()) {
                if (player != null) {
                    player.togglePause();
                }
                updateState(playingItem, PlaybackMode.NORMAL);
            }
            playingItem = item;

            // Detaching the old callback keeps a late result for the previous item from starting
            // playback.
            if (downloader != null) {
                downloader.clearTarget();
                downloader = null;
            }
            downloader = new DownloadCallback();
            downloader.startDownload(playingItem);
        }
    }

    /**
     * Does nothing while the engine is inactive, so an item still in DOWNLOAD keeps its selection.
     */
    public void stop() {
        if (isPlayerActive()) {
            if (player != null) {
                player.stop();
                player.togglePause();
            }
            updateState(playingItem, PlaybackMode.NORMAL);
            playingItem = null;
        }
    }

}
