/*
 * Lets the user tick files of one binder and hands the ticked files on through the event bus.
 * onCreate subscribes a file interactor to the board named by the "binder_id" argument.
 * onViewCreated asks it for the files and fills the files list and the adapter's names in the same
 * order. The Done button maps the checked rows back to those files, posts a Payload whose shape
 * depends on "action_id", and finishes the activity. The interactor's cache is cleared when the
 * fragment is destroyed.
 */
package selectfile;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import app.annotation.FileEntry;
import app.interactor.BinderFileFolderInteractorImpl;
import app.interactor.ResultCallback;
import app.model.Payload;
import app.model2.Board;
import app.model2.FileItem;
import app.model2.UserBinder;
import app.res.R;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;
import parcel.ParcelUtils;

/**
 * Picks files of the binder "binder_id" (its root folder) for the "action_id" that opened the
 * binder picker. The choice is posted on the event bus as a Payload of the chosen binder under
 * that action id, with the files as its data and the arguments as its extras (for the live meet's
 * file share, action 140, the picked files as entries with the arguments as its data), and the
 * screen closes.
 */
public class SelectFileFragment extends Fragment {
    private static final String TAG = "SelectFileFragment";

    /**
     * Created and subscribed in onCreate, so it exists before onViewCreated fetches through it and
     * before onDestroy clears it.
     */
    private BinderFileFolderInteractorImpl fileInteractor;
    /**
     * Parallel to the adapter's rows: index i here is the file whose display name is row i, and
     * onDone relies on this to map checked positions back to files.
     */
    private final List<FileItem> files = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView listView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Board binder = new Board();
        // Only the id is set on the board; requireArguments throws if the fragment was created
        // without arguments.
        binder.setBoardId(requireArguments().getString("binder_id"));
        fileInteractor = new BinderFileFolderInteractorImpl();
        fileInteractor.subscribeEvents(binder, null, null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        listView = new ListView(inflater.getContext());
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_multiple_choice,
                new ArrayList<>());
        listView.setAdapter(adapter);
        // Height 0 with weight 1 lets the list take all the height the button leaves free, so Done
        // stays visible under a long list.
        layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        Button done = new Button(inflater.getContext());
        done.setText(R.string.Done);
        done.setOnClickListener(v -> onDone());
        layout.addView(done, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fileInteractor.fetchMember(null, new ResultCallback<List<FileItem>>() {
            @Override
            public void onSuccess(List<FileItem> result) {
                // The old list is dropped before the adapter check, so if the adapter is not set
                // yet, files stays empty; otherwise files and adapter are refilled together, and a
                // null result leaves both empty.
                files.clear();
                if (adapter == null) {
                    return;
                }
                adapter.clear();
                if (result != null) {
                    for (FileItem file : result) {
                        files.add(file);
                        adapter.add(file.getDisplayName());
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError2(int errorCode, String message) {
                // Failures are only logged; the list keeps whatever it showed before.
                Log.e(TAG, "fetchMember(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    private void onDone() {
        List<FileItem> selected = new ArrayList<>();
        // Checked positions are read against files, and the loop stops at files.size(), so no
        // position past the loaded files is read.
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < files.size(); i++) {
            if (checked != null && checked.get(i)) {
                selected.add(files.get(i));
            }
        }
        // With nothing ticked, Done does nothing: no event is posted and the screen stays open.
        if (selected.isEmpty()) {
            return;
        }
        Bundle args = requireArguments();
        // When unwrap yields null, the payload carries a null binder instead of failing.
        UserBinderVO binderVO = (UserBinderVO) ParcelUtils.unwrap(args.getParcelable("UserBinderVO"));
        UserBinder binder = binderVO != null ? binderVO.toUserBinder() : null;
        Payload event = new Payload(binder, args.getInt("action_id"));
        event.setData(selected);
        // For action 140 the payload built above is replaced: its object becomes the list of
        // FileEntry wrappers, its data a copy of the arguments, and the binder is not carried.
        if (args.getInt("action_id") == 140) {
            // the live meet's file share reads the picked entries and the binder id ("binder_id")
            List<FileEntry> entries = new ArrayList<>();
            for (FileItem file : selected) {
                entries.add(new FileEntry(file));
            }
            event = new Payload(entries, 140);
            event.setData(new Bundle(args));
        }
        // Every posted payload gets its own copy of the arguments as extras, so changes to the
        // extras' mappings do not reach this fragment's Bundle.
        event.setExtras(new Bundle(args));
        EventBus.getDefault().post(event);
        // getActivity is null once the fragment is detached; in that case only the event is
        // posted.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onDestroy() {
        fileInteractor.clearCache();
        super.onDestroy();
    }
}
