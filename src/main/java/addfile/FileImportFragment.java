package addfile;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import app.interactor.AppContext;
import app.res.R;

/**
 * The list of ways to add content to a binder (camera, photo and video pickers, files, scan,
 * contact, location, whiteboard, note, web clip, content library, e-sign envelope and, in the files tab, a new folder; in the live meet, a binder's files). It is
 * shown as a dialog or placed in a container of the screen; a tap hands the entry's id, the tapped
 * view and the fragment's arguments (REQUEST_FROM and the rest the caller gave) to the callback.
 */
public class FileImportFragment extends DialogFragment {

    /** Hears which entry was tapped. */
    public interface Callback {
        void onItemClick(View.OnClickListener listener, int entryId, View view, Bundle data);
    }

    /** A Callback that also hears when a module of the list is switched on or off. */
    public interface FileSelectorListener extends Callback {
        void onModuleChanged(String module, boolean enabled);
    }

    /** Entry ids and their labels, in the order shown. */
    private static final int[][] ENTRIES = {
            {320, R.string.import_take_photo},
            {330, R.string.import_take_video},
            {300, R.string.import_photos},
            {310, R.string.import_videos},
            {40, R.string.import_files},
            {11, R.string.import_scan},
            {100, R.string.import_contact},
            {110, R.string.import_location},
            {60, R.string.import_whiteboard},
            {50, R.string.import_note},
            {80, R.string.import_web_clip},
            {8, R.string.import_content_library},
            {36, R.string.import_esign},
            {500, R.string.import_new_folder},
            {9, R.string.import_binder_files},
    };

    private Callback callback;

    public static FileImportFragment newInstance(Callback callback, String binderId, boolean dismissOnClick, Bundle args) {
        FileImportFragment fragment = new FileImportFragment();
        Bundle arguments = args != null ? new Bundle(args) : new Bundle();
        arguments.putString("binder_id", binderId);
        arguments.putBoolean("dismiss_on_click", dismissOnClick);
        fragment.setArguments(arguments);
        fragment.callback = callback;
        return fragment;
    }

    public void setListener(Callback callback) {
        this.callback = callback;
    }

    /**
     * Readies the panel before it is shown: tells a FileSelectorListener whether the module it is
     * opened from (REQUEST_FROM) has entries to add, so that the module shows or hides its add
     * button.
     */
    public void prepare(Context context) {
        if (callback instanceof FileSelectorListener) {
            Bundle args = getArguments() != null ? getArguments() : new Bundle();
            String module = args.getString("REQUEST_FROM");
            // The new-folder entry shows only in the Files module.
            int shown = "FILES".equals(module) ? ENTRIES.length : ENTRIES.length - 1;
            ((FileSelectorListener) callback).onModuleChanged(module, shown > 0);
        }
    }

    /** Brings the list back to its first entry, so that the panel opens at the top next time. */
    public void reset() {
        View view = getView();
        if (view != null) {
            view.scrollTo(0, 0);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        boolean inFiles = "FILES".equals(args.getString("REQUEST_FROM"));
        ScrollView scroll = new ScrollView(inflater.getContext());
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        int padding = (int) (16 * AppContext.getDensity());
        for (int[] entry : ENTRIES) {
            final int entryId = entry[0];
            if (entryId == 500 && !inFiles) {
                continue;
            }
            // a binder's files are picked for the live meet's share only
            if (entryId == 9 && !"MEET".equals(args.getString("REQUEST_FROM"))) {
                continue;
            }
            TextView item = new TextView(inflater.getContext());
            item.setText(entry[1]);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(padding, padding, padding, padding);
            item.setOnClickListener(v -> onEntryClick(entryId, v));
            list.addView(item, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return scroll;
    }

    private void onEntryClick(int entryId, View view) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        Callback target = callback;
        if (target == null && getParentFragment() instanceof Callback) {
            target = (Callback) getParentFragment();
        }
        if (getShowsDialog() || args.getBoolean("dismiss_on_click")) {
            dismissAllowingStateLoss();
        }
        if (target != null) {
            target.onItemClick(null, entryId, view, new Bundle(args));
        }
    }

    /** The panel that holds this list was hidden: the list goes back to its first entry. */
    public void onPanelHidden() {
        View view = getView();
        if (view instanceof ScrollView) {
            ((ScrollView) view).scrollTo(0, 0);
        }
    }
}
