package com.belrazo.mepsdk.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.res.R;

/**
 * Account settings for a client (guest) user, shown by ProfileDetailsActivity. Its listener takes
 * the back and action requests back to the activity: the toolbar's back, and the settings row,
 * which opens the account's settings.
 */
public class ClientAccountFragment extends Fragment {

    private ClientAccountListener listener;

    public void setListener(ClientAccountListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_client_account, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.<Toolbar>findViewById(R.id.toolbar).setNavigationOnClickListener(v -> listener.onBack());
        view.findViewById(R.id.settings).setOnClickListener(v -> listener.onAction());
    }

    public interface ClientAccountListener {
        void onBack();

        void onAction();
    }
}
