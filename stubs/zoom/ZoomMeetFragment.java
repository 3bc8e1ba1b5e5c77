/*
 * Stand-in for the external video service's meeting screen: the service can't be had here, so the
 * screen only says that it is not available.
 */
package zoom;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.res.R;

public class ZoomMeetFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(inflater.getContext());
        text.setGravity(Gravity.CENTER);
        text.setText(R.string.nav_video_service_unavailable);
        return text;
    }
}
