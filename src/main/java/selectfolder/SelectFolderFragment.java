/*
 * Drives a folder browser over one binder through a SelectFolderContract presenter, which calls
 * back into the SelectFolderView methods here. onCreate builds the presenter and loads the
 * binder's board, and onViewCreated attaches the view and asks for the root with
 * selectFolder(null). Each showSelectedFolder call records the current folder, sets the title and
 * turns the back callback on or off. Folder taps, back presses and folder creation all go through
 * presenter.selectFolder, so the presenter decides what is listed. The view detaches in
 * onDestroyView and the presenter is cleaned up in onDestroy.
 */
package selectfolder;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.vo.UserBinderVO;

import java.util.ArrayList;
import java.util.List;

import app.media2.BinderUtil;
import app.model2.Board;
import app.model2.FileItem;
import app.model2.FolderItem;
import app.model2.UserBinder;
import app.page.PresenterFragment;
import app.res.R;
import parcel.ParcelUtils;

/**
 * Chooses a folder of a binder as the destination of a file action. It lists the current folder's
 * sub-folders and files, opens a sub-folder on a tap (back goes to the parent), creates a folder,
 * and posts the choice through SelectFolderPresenter.postSelectionAction before closing. Opened in
 * a stack activity with the binder in "UserBinderVO" and the action in "action_id".
 */
public class SelectFolderFragment extends PresenterFragment<SelectFolderContract> implements SelectFolderView {

    private UserBinder userBinder;
    /**
     * Null means the binder's root; it is set only by showSelectedFolder and read by the back
     * handling and onFolderCreated.
     */
    private FolderItem currentFolder;
    private TextView titleView;
    private final FolderAdapter adapter = new FolderAdapter();
    /**
     * Enabled only while a sub-folder is shown, so at the root a back press falls through to the
     * activity's normal handling.
     */
    private OnBackPressedCallback upCallback;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        UserBinderVO binderVO = ParcelUtils.unwrap((Parcelable) args.getParcelable("UserBinderVO"));
        // The "UserBinderVO" argument is required here: its binder supplies the board id, the root
        // title and the binder posted with the selection.
        userBinder = binderVO.toUserBinder();
        // The "lazy_unload_board" flag goes to the presenter unchanged; a missing key reads as
        // false.
        presenter = new SelectFolderPresenter(args.getBoolean("lazy_unload_board"), false);
        presenter.loadBoard(new Board(userBinder.getBoardId()));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_folder, container, false);
        titleView = view.findViewById(R.id.select_folder_title);
        RecyclerView list = view.findViewById(R.id.select_folder_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        view.findViewById(R.id.select_folder_new).setOnClickListener(v -> showCreateFolderDialog());
        view.findViewById(R.id.select_folder_confirm).setOnClickListener(v -> onConfirm());
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts disabled, and showSelectedFolder turns it on once a non-null folder is shown;
        // because it is registered with the view's lifecycle owner, it is removed when the view is
        // destroyed.
        upCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                // Goes one level up by asking the presenter to select the parent; a null parent
                // lists the root again.
                presenter.selectFolder(currentFolder == null ? null : currentFolder.getParent());
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), upCallback);
        // Attached before the first selectFolder, so the presenter has a view to report the root
        // listing to; upCallback already exists by then for showSelectedFolder to toggle.
        presenter.attachView(this);
        presenter.selectFolder(null);
    }

    @Override
    public void onDestroyView() {
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        presenter.cleanup();
        super.onDestroy();
    }

    private void onConfirm() {
        // Passes a copy of the arguments, so the presenter gets "action_id" and the rest without
        // sharing this fragment's Bundle.
        presenter.postSelectionAction(userBinder, new Bundle(requireArguments()));
        // Finishes right after posting, without waiting for any result.
        requireActivity().finish();
    }

    private void showCreateFolderDialog() {
        final EditText nameInput = new EditText(requireContext());
        nameInput.setHint(R.string.select_folder_name_hint);
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.select_folder_new)
                .setView(nameInput)
                .setPositiveButton(R.string.select_folder_create, (dialog, which) -> {
                    String name = nameInput.getText().toString().trim();
                    // Names that are empty after trimming, such as "   ", are ignored and the
                    // dialog just closes.
                    if (!TextUtils.isEmpty(name)) {
                        presenter.createFolder(name);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void showFolders(List<FolderItem> folders) {
        // Only the folders change; the files already shown are passed back in, and setItems copies
        // them before clearing.
        adapter.setItems(folders, adapter.files);
    }

    @Override
    public void showFolderContents(List<FolderItem> folders, List<FileItem> files) {
        adapter.setItems(folders, files);
    }

    @Override
    public void showSelectedFolder(FolderItem folder) {
        currentFolder = folder;
        if (titleView != null) {
            // At the root the title is the binder's display name; otherwise it is the folder's
            // name.
            titleView.setText(folder == null ? BinderUtil.getDisplayName(userBinder) : folder.getName());
        }
        if (upCallback != null) {
            upCallback.setEnabled(folder != null);
        }
    }

    @Override
    public void onSelectedFolderChanged(FolderItem prev, FolderItem cur) {
    }

    @Override
    public void onFolderCreated(FolderItem folder) {
        // The answer holds only the new folder's id, so the current folder is listed again to
        // show it by name.
        presenter.selectFolder(currentFolder);
    }

    private class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<FolderItem> folders = new ArrayList<>();
        private final List<FileItem> files = new ArrayList<>();

        void setItems(List<FolderItem> newFolders, List<FileItem> newFiles) {
            // Copied first because newFiles may be this adapter's own files list, as showFolders
            // passes it; clearing files before copying would empty it.
            List<FileItem> keptFiles = newFiles == null ? new ArrayList<>() : new ArrayList<>(newFiles);
            folders.clear();
            if (newFolders != null) {
                folders.addAll(newFolders);
            }
            files.clear();
            files.addAll(keptFiles);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_folder, parent, false);
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            TextView name = holder.itemView.findViewById(R.id.select_folder_item_name);
            // Rows list all folders first, then all files: with 2 folders and 3 files, positions 0
            // and 1 are folders and position 3 is files.get(1).
            if (position < folders.size()) {
                // Folders open on a tap; files are listed for orientation only.
                final FolderItem folder = folders.get(position);
                name.setText(folder.getName());
                holder.itemView.setEnabled(true);
                holder.itemView.setOnClickListener(v -> presenter.selectFolder(folder));
            } else {
                name.setText(files.get(position - folders.size()).getName());
                // The row view may be recycled from a folder row, so the enabled state and the
                // listener are reset rather than left as they were.
                holder.itemView.setEnabled(false);
                holder.itemView.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            return folders.size() + files.size();
        }
    }
}
