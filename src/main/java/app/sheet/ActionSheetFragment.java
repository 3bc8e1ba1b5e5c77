package app.sheet;

import android.view.View;

import androidx.fragment.app.DialogFragment;

/** A sheet of actions over a screen; refreshSheet redraws it after the screen's state changed. */
public class ActionSheetFragment extends DialogFragment {

    public void refreshSheet() {
        View view = getView();
        if (view != null) {
            view.invalidate();
        }
    }
}
