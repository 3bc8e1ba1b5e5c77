package stickyheader;

import android.view.View;

/**
 * What a sticky list header shows for an adapter position: its title, which rows of one group
 * share, and the view drawn as the header; null for a position without one.
 */
public interface HeaderProvider {
    String getHeaderTitle(int position);

    View getHeaderView(int position);
}
