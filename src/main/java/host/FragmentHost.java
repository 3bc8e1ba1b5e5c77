package host;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** The activity that a fragment is shown in, as far as the fragment asks about its window. */
public final class FragmentHost {

    private final Activity activity;

    public FragmentHost(Activity activity) {
        this.activity = activity;
    }

    /** True when the activity's layout fits itself to the system windows (pads for the bars). */
    public boolean fitsSystemWindows() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View root = content != null && content.getChildCount() > 0 ? content.getChildAt(0) : content;
        return root == null || root.getFitsSystemWindows();
    }
}
