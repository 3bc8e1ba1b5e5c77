package app.agenda.ui;

import android.os.Bundle;

public class BinderStateFragment extends BinderBaseFragment {

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Adds no state of its own; saving is left entirely to the base fragment.
        super.onSaveInstanceState(outState);
    }
}
