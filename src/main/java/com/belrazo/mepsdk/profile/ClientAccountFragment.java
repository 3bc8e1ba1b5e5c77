package com.belrazo.mepsdk.profile;

import androidx.fragment.app.Fragment;

/**
 * Account settings for a client (guest) user, shown by ProfileDetailsActivity. Its listener takes
 * the back and action requests back to the activity.
 */
public class ClientAccountFragment extends Fragment {

    private ClientAccountListener listener;

    public void setListener(ClientAccountListener listener) {
        this.listener = listener;
    }

    public interface ClientAccountListener {
        void onBack();

        void onAction();
    }
}
