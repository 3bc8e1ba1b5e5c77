/*
 * Binds one audio chat row's icon, loading spinner, progress bar and time text to a ChatItem's
 * PlaybackState, choosing the look from its playback mode. A null mode is drawn as NORMAL, and a
 * missing state leaves the views untouched.
 */
package app.action2;

import app.util.DateFormatter;

import app.res.R;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.media2.ViewUtils;

import app.contact.ChatItem;
import app.contact.PlaybackMode;

import app.page.PlaybackState;

public class ItemViewHolder {
    public final ImageView icon;
    private final ProgressBar spinner;
    private final ProgressBar progressBar;
    private final TextView timeText;
    /**
     * When true, bind keeps the progress bar's current width instead of sizing it from the
     * duration.
     */
    private boolean selected = false;

    public ItemViewHolder(View container) {
        icon = ((ImageView) container.findViewById(R.id.audio_play_icon));
        spinner = ((ProgressBar) container.findViewById(R.id.audio_loading));
        progressBar = ((ProgressBar) container.findViewById(R.id.audio_progress));
        timeText = ((TextView) container.findViewById(R.id.audio_time));
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setTimeColor(int color) {
        if (timeText != null) {
            timeText.setTextColor(color);
        }
    }

    public void bind(ChatItem item) {
        PlaybackState state = item.getPlayback();
        if (state == null) {
            return;
        }
        long sec = state.getDuration();
        PlaybackMode mode = state.getMode() == null ? PlaybackMode.NORMAL : state.getMode();
        // Feeds already on the server hide the spinner in NORMAL mode; unsent ones keep it
        // visible.
        boolean isSent = item.getFeed() != null && item.getFeed().isServerFeed();

        // Tagging both views with the item lets code holding either view get the item back through
        // getTag.
        icon.setTag(item);
        progressBar.setTag(item);
        if (mode == PlaybackMode.NORMAL) {
            icon.setImageResource(R.drawable.ic_audio_play);
            // NORMAL and DOWNLOAD show the clip's full duration formatted as m:ss.
            timeText.setText(DateFormatter.format(sec, "m:ss"));
            if (!selected) {
                ViewGroup.LayoutParams lp = progressBar.getLayoutParams();
                // The bar's width follows the clip's length through ViewUtils.durationToWidth.
                lp.width = ViewUtils.durationToWidth(sec);
                progressBar.setLayoutParams(lp);
            }
            progressBar.setProgress(0);
            if (spinner != null) {
                spinner.setVisibility(isSent ? View.GONE : View.VISIBLE);
            }
        } else if (mode == PlaybackMode.DOWNLOAD) {
            icon.setImageResource(R.drawable.ic_audio_play);
            if (spinner != null) {
                spinner.setVisibility(View.VISIBLE);
            }
            timeText.setText(DateFormatter.format(sec, "m:ss"));
            progressBar.setProgress(0);
        } else if (mode == PlaybackMode.PLAYING) {
            icon.setImageResource(R.drawable.ic_audio_pause);
            if (spinner != null) {
                spinner.setVisibility(View.GONE);
            }
            progressBar.setProgress(state.getProgress());
            timeText.setText(DateFormatter.format((long) state.getRemaining(), "m:ss"));
        } else if (mode == PlaybackMode.RECORDING) {
            icon.setImageResource(R.drawable.ic_audio_recording);
            if (spinner != null) {
                spinner.setVisibility(View.GONE);
            }
            progressBar.setProgress(state.getProgress());
            timeText.setText(DateFormatter.format((long) state.getRemaining(), "m:ss"));
        } else {
            icon.setImageResource(0);
            timeText.setText("0");
            progressBar.setProgress(0);
            if (spinner != null) {
                spinner.setVisibility(View.GONE);
            }
        }
    }
}
