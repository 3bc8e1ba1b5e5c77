package app.home;

import androidx.fragment.app.Fragment;

/**
 * A profile-related page restored into ProfileDetailsActivity; it takes no listener.
 */
public class ProfileRelatedFragment extends Fragment {
}
