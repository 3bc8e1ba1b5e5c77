package home;

import android.content.Context;

import com.belrazo.mepsdk.dashboard.RecentBindersAdapter;

/**
 * The dashboard's group (team) binders: a row opens the binder's chat.
 */
public class TeamListAdapter extends RecentBindersAdapter {

    public TeamListAdapter(Context context) {
        super(context, null);
    }
}
