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
 * contact, location, whiteboard, note, web clip, content library, e-sign envelope; in the chat and
 * the files tab a binder clip; in the chat and the Actions tab the new actions (to-do, approval,
 * acknowledgement, file request, meeting request, integration); in the files tab its library
 * action and a new folder; in the live meet, a binder's files). It is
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

    /** The modules a list is opened from (REQUEST_FROM), as bits of an entry's modules; OTHER is any other module. */
    private static final int CHAT = 1, FILES = 2, MEET = 4, ACTIONS = 8, OTHER = 16;
    private static final int ALL = CHAT | FILES | MEET | ACTIONS | OTHER;
    /** The modules that add files: all but the Actions tab, whose content library offers no files either. */
    private static final int FILE = ALL & ~ACTIONS;

    /** Entry ids, their labels and the modules that offer them, in the order shown. */
    private static final int[][] ENTRIES = {
            {320, R.string.import_take_photo, FILE},
            {330, R.string.import_take_video, FILE},
            {300, R.string.import_photos, FILE},
            {310, R.string.import_videos, FILE},
            {40, R.string.import_files, FILE},
            {11, R.string.import_scan, FILE},
            {100, R.string.import_contact, FILE},
            {110, R.string.import_location, FILE},
            {60, R.string.import_whiteboard, FILE},
            {50, R.string.import_note, FILE},
            {80, R.string.import_web_clip, FILE},
            {70, R.string.import_binder_clip, CHAT | FILES},
            {8, R.string.import_content_library, ALL},
            {36, R.string.import_esign, ALL},
            {35, R.string.To_Do_, CHAT | ACTIONS},
            {31, R.string.Approval, CHAT | ACTIONS},
            {32, R.string.Acknowledgement, CHAT | ACTIONS},
            {33, R.string.File_Request, CHAT | ACTIONS},
            {34, R.string.Meeting_Request, CHAT | ACTIONS},
            {37, R.string.integration, CHAT | ACTIONS},
            {10, R.string.import_library_action, FILES},
            {500, R.string.import_new_folder, FILES},
            {9, R.string.import_binder_files, MEET},
    };

    /** The bit of the module the list is opened from. */
    private static int moduleOf(String requestFrom) {
        if ("CHAT".equals(requestFrom)) {
            return CHAT;
        }
        if ("FILES".equals(requestFrom)) {
            return FILES;
        }
        if ("MEET".equals(requestFrom)) {
            return MEET;
        }
        return "actions".equals(requestFrom) ? ACTIONS : OTHER;
    }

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
            int shown = 0;
            for (int[] entry : ENTRIES) {
                shown += (entry[2] & moduleOf(module)) != 0 ? 1 : 0;
            }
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
        int module = moduleOf(args.getString("REQUEST_FROM"));
        ScrollView scroll = new ScrollView(inflater.getContext());
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        int padding = (int) (16 * AppContext.getDensity());
        for (int[] entry : ENTRIES) {
            final int entryId = entry[0];
            if ((entry[2] & module) == 0) {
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
