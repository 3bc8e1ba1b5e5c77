package app.agenda.ui;

import android.os.Bundle;

import app.page.BaseFragment;

public class BinderStateFragment extends BaseFragment {

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Adds no state of its own; saving is left entirely to the base fragment.
        super.onSaveInstanceState(outState);
    }
}
