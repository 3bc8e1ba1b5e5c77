/*
 * Builds in code a vertical screen that sums up a recorded clip from its arguments: its name, its
 * length in whole seconds, an optional note, an optional share button and a done button. share
 * hands the file at "path" to a system chooser as an mp4 stream, and done finishes the host
 * activity.
 */
package recording;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.File;

import app.media2.FileUriHelper;
import app.res.R;
import com.belrazo.util.Log;

/**
 * The clip recorded from the page view: its name ("recordName"), length ("duration", ms) and the
 * note that came with it ("message"). The clip at "path" may be shared with another app where
 * "Show_Share" allows it; done closes the screen.
 */
public class SaveRecordingFragment extends Fragment {
    private static final String TAG = "SaveRecording";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Missing arguments become an empty Bundle, so every lookup below gets its default: null
        // strings, a duration of 0 and false for Show_Share.
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = getResources().getDimensionPixelSize(R.dimen.pv_row_padding);
        root.setPadding(pad, pad, pad, pad);

        TextView name = new TextView(inflater.getContext());
        name.setText(args.getString("recordName"));
        root.addView(name);
        TextView length = new TextView(inflater.getContext());
        // Milliseconds are divided by 1000 with integer division: 65400 ms shows as 65, and
        // anything under 1000 shows as 0.
        length.setText(getString(R.string.pv_clip_length, args.getLong("duration") / 1000));
        root.addView(length);
        String message = args.getString("message");
        // The note row is added only for a message that is neither null nor empty.
        if (!TextUtils.isEmpty(message)) {
            TextView note = new TextView(inflater.getContext());
            note.setText(message);
            root.addView(note);
        }
        if (args.getBoolean("Show_Share")) {
            Button share = new Button(inflater.getContext());
            share.setText(R.string.share);
            // The path is read only when the button is tapped, from the same final args.
            share.setOnClickListener(v -> share(args.getString("path")));
            root.addView(share);
        }
        Button done = new Button(inflater.getContext());
        done.setText(R.string.done);
        done.setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().finish();
            }
        });
        root.addView(done);
        return root;
    }

    private void share(String path) {
        Activity activity = getActivity();
        // Without an activity there is no context for the Uri or the chooser, and an empty path
        // gives no file to share.
        if (activity == null || TextUtils.isEmpty(path)) {
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("video/mp4");
        // The file goes out as a Uri from FileUriHelper, and the read-grant flag lets the app that
        // receives it open that Uri.
        send.putExtra(Intent.EXTRA_STREAM, FileUriHelper.getUriForFile(activity, new File(path)));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(Intent.createChooser(send, getString(R.string.share)));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "share: no app takes the clip");
        }
    }
}
