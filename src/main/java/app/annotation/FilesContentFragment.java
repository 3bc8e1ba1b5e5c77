/*
 * Builds a binder's file list screen in code and serves as the view that a FilesPresenter drives.
 * onCreate reads the binder and starting folder from the arguments, creates a Board that carries
 * only the board id, and subscribes to that board's events. onViewCreated then hands the presenter
 * the starting folder and attaches this view. The presenter's answers arrive through
 * onCurrentFolderChanged and showItems. These refill the shared items list that the inner adapter
 * reads. Row taps and menu choices become presenter calls, dialogs or other screens, and the file
 * and folder change events only ask for a reload.
 */
package app.annotation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.view.Menu;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import addfile.FileImportFragment;
import app.binder.files.FilterPickerFragment;
import app.interactor.BinderFileFolderInteractorImpl;
import app.interactor.BoardInteractor;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.Entity;
import app.model2.FileItem;
import app.model2.FolderItem;
import app.model2.UserBinder;
import app.page.BaseActivity;
import app.res.R;
import app.share.ShareDialogLauncher;
import app.util.PathUtils;
import app.workflow.ViewMode;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import parcel.ParcelUtils;
import selectfolder.SelectFolderFragment;
import share.ShareHelper;

/**
 * The file list of a binder's files tab, the child of FilesFragment, and the view of its
 * FilesPresenter: the folders, then the files, of the current folder ("BinderFolderVO" in the
 * arguments, else the root). A folder opens on a tap and back returns to its parent; a file opens in
 * the page viewer. A file row's more button offers rename, move, copy, delete and share; a folder
 * row's offers rename, delete and share. The add button shows the add-file list, whose choice goes to the
 * parent FilesFragment. The filters button opens the filter picker, whose kind (folders or files;
 * none picked, both) the list shows. Any change to the binder's files or folders reloads the current
 * folder.
 */
public class FilesContentFragment extends Fragment implements WorkflowRules, BaseActivity.Listener {
    private static final String TAG = "FilesContentFragment";

    /**
     * Null when the arguments carry no UserBinderVO, in which case the Board built in onCreate
     * gets no board id.
     */
    private UserBinder userBinder;
    /**
     * Made in onCreate with only the board id set. The interactor subscribes to it, the presenter
     * works on it, and opening a file passes it to the page viewer.
     */
    private Board binder;
    /**
     * The folder on screen, with null meaning the root. onCurrentFolderChanged keeps it in step
     * with the presenter, and showItems compares incoming answers against it by reference.
     */
    private FolderItem currentFolder;
    private BinderFileFolderInteractorImpl folderInteractor;
    /**
     * Rows in display order, with folders before files. The adapter reads this list directly, so
     * it is only cleared and refilled inside showItems, right before notifyDataSetChanged.
     */
    private final List<Entity> items = new ArrayList<>();
    private FilesAdapter adapter;
    private Button addButton;
    /**
     * Stored apart from the button so setAddVisible can be called before onCreateView builds the
     * button. onCreateView then applies the stored value.
     */
    private boolean addVisible = true;
    /**
     * Enabled only while a subfolder is on screen, so back moves up one level. At the root the
     * callback is off and back goes to the activity's other handlers.
     */
    private OnBackPressedCallback upCallback;
    private FilesPresenter presenter;
    /** The kinds the filter picker offers; the list shows the one picked (its index), -1 all. */
    private static final int[] KINDS = {R.string.files_filter_folders, R.string.files_filter_files};
    /**
     * Request code that lets onActivityResult tell the filter picker's answer apart from other
     * results.
     */
    private static final int REQUEST_FILTER = 9;
    private int kind = -1;

    public static FilesContentFragment newInstance() {
        return new FilesContentFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments become an empty bundle, so the lookups below run against a bundle
        // rather than against null.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        // The arguments hold wrapped parcelables. unwrap returns the value object, which is then
        // converted to the model object.
        UserBinderVO userBinderVO = (UserBinderVO) ParcelUtils.unwrap(args.getParcelable("UserBinderVO"));
        if (userBinderVO != null) {
            userBinder = userBinderVO.toUserBinder();
        }
        BinderFolderVO folderVO = (BinderFolderVO) ParcelUtils.unwrap(args.getParcelable("BinderFolderVO"));
        if (folderVO != null) {
            currentFolder = folderVO.toBinderFolder();
        }
        // Created even without a UserBinder, so the subscription and the presenter always have a
        // Board to work on.
        binder = new Board();
        if (userBinder != null) {
            binder.setBoardId(userBinder.getBoardId());
        }
        folderInteractor = new BinderFileFolderInteractorImpl();
        // boardEvents is an instance field, so its initializer has already run in the constructor
        // and it is non-null here, even though it is declared further down.
        folderInteractor.subscribeEvents(binder, boardEvents, null);
        presenter = new FilesPresenter();
        presenter.setBinder(binder);
        // Starts disabled, and onCurrentFolderChanged turns it on. It is registered with this
        // fragment as its lifecycle owner, so the dispatcher drops it when the fragment is
        // destroyed.
        upCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                // The fragment does not work out the parent folder itself. It leaves that to the
                // presenter.
                presenter.navigateToParentFolder();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, upCallback);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // A FrameLayout holds a vertical column (the filter button above the list), and the add
        // button floats over the column's bottom end corner.
        FrameLayout root = new FrameLayout(inflater.getContext());
        LinearLayout content = new LinearLayout(inflater.getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        Button filterButton = new Button(inflater.getContext());
        filterButton.setText(R.string.Filters);
        // Opens the picker in a stack activity with the current kind preselected and KINDS as the
        // choices. The answer comes back to onActivityResult under REQUEST_FILTER.
        filterButton.setOnClickListener(v -> UiUtils.startStackFromFragment(getContext(), this, REQUEST_FILTER,
                MXStackActivity.class, FilterPickerFragment.class.getName(), FilterPickerFragment.newInstance(R.string.Filters, kind, KINDS)));
        content.addView(filterButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new FilesAdapter();
        list.setAdapter(adapter);
        // A height of zero with a weight of 1 lets the list fill whatever height the filter button
        // leaves.
        content.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addButton = new Button(inflater.getContext());
        addButton.setText(R.string.Add);
        addButton.setOnClickListener(v -> showAddFiles());
        // Applies any setAddVisible call that came before this view existed.
        addButton.setVisibility(addVisible ? View.VISIBLE : View.GONE);
        root.addView(addButton, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.BOTTOM | android.view.Gravity.END));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set before attachView, so the presenter already holds the starting folder when the view
        // is attached. A null folder means the root.
        presenter.setCurrentFolder(currentFolder);
        presenter.attachView(this);
    }

    /** The filter picker's answer: the index of the kind picked, none when it was cleared. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or a result with no data, leaves kind unchanged.
        if (requestCode == REQUEST_FILTER && resultCode == Activity.RESULT_OK && data != null) {
            // If the extra is missing, kind falls back to -1, which shows both folders and files.
            kind = data.getIntExtra("selected_index", -1);
            // The filter is only applied inside showItems, so changing kind needs a reload before
            // the rows reflect it.
            handleLibraryAction();
        }
    }

    /** Reloads the current folder. */
    public void handleLibraryAction() {
        presenter.reloadCurrentFolder();
    }

    /**
     * Works before or after onCreateView: the flag is always stored, and the button is updated
     * only once it exists.
     */
    public void setAddVisible(boolean visible) {
        addVisible = visible;
        if (addButton != null) {
            addButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void onItemClick(Entity item) {
        // A folder tap stays in this list and switches the presenter's folder. A file tap opens
        // the page viewer, passing the Board and the current folder as a value object, or null at
        // the root.
        if (item instanceof FolderItem) {
            presenter.setCurrentFolder((FolderItem) item);
        } else if (item instanceof FileItem) {
            Navigator.navigateToFolderPageView(getContext(), binder, item, false, -1L, folderVO());
        }
    }

    /**
     * Takes the folder that the answer is for. The showItems called by the presenter passes
     * currentFolder here, with folders and files swapped into this order.
     */
    private void showItems(FolderItem folder, List<FolderItem> folders, List<FileItem> files) {
        // An answer for a folder that is no longer the current one is dropped.
        if (folder != currentFolder || adapter == null) {
            return;
        }
        // Example: with kind 0, two folders and three files give two rows. With kind 1 they give
        // the three files, and with -1 all five rows, folders first.
        items.clear();
        if (kind != 1) {
            items.addAll(folders);
        }
        // A null file list adds nothing, so only the folders show.
        if (files != null && kind != 0) {
            items.addAll(files);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Converts the current folder into the parcelable value object that other screens take, or
     * returns null at the root. Callers then leave the folder out.
     */
    private BinderFolderVO folderVO() {
        if (currentFolder == null) {
            return null;
        }
        BinderFolderVO folderVO = new BinderFolderVO();
        folderVO.copyFrom(currentFolder);
        return folderVO;
    }

    private void showAddFiles() {
        // The add-file list reports its choice to the parent fragment, so without a parent that
        // implements the callback the button does nothing.
        if (!(getParentFragment() instanceof FileImportFragment.Callback)) {
            return;
        }
        Bundle args = new Bundle();
        // The add-file list is marked as opened from here, and it also gets the current folder
        // unless the list is at the root.
        args.putString("REQUEST_FROM", "FILES");
        BinderFolderVO folderVO = folderVO();
        if (folderVO != null) {
            args.putParcelable("BinderFolderVO", ParcelUtils.wrap(folderVO));
        }
        FileImportFragment.newInstance((FileImportFragment.Callback) getParentFragment(),
                binder.getObjectId(), true, args).show(getParentFragmentManager(), "add_files");
    }

    /** The rows of the current folder: the folders, then the files, with no selection mode. */
    private class FilesAdapter extends ItemAdapter {
        @NonNull
        @Override
        public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_binder_file, parent, false);
            // Rows send their taps back to this fragment, which handles them in onItemClick and
            // onIconClick.
            return new FileItemViewHolder(row, this, FilesContentFragment.this, false);
        }

        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
            ((FileItemViewHolder) holder).bind(new ListItem(items.get(position)), position, false, ViewMode.LIST);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public boolean isEditMode() {
            return false;
        }

        /**
         * Selection is off throughout this adapter, so BaseViewHolder.isChecked is false for every
         * row here.
         */
        @Override
        public boolean isItemChecked(int position, long id) {
            return false;
        }

        @Override
        public boolean allowsAnySelection() {
            return false;
        }

        @Override
        public boolean canSelect(BaseViewHolder holder) {
            return false;
        }
    }

    // The rows' taps (BaseActivity.Listener).

    @Override
    public void onItemClick(View view, int position, long id) {
        // position indexes items directly, which lines up with the rows because the adapter reads
        // that same list.
        onItemClick(items.get(position));
    }

    /** A row's more button: the actions on that file or folder (a folder is renamed, deleted or shared). */
    @Override
    public void onIconClick(View view, int position, long id) {
        Entity item = items.get(position);
        // Menu ids: 4 rename, 15 move, 14 copy, 5 delete, 3 share. onFolderAction and onFileAction
        // branch on these numbers, so the ids must stay in step with them.
        PopupMenu popup = new PopupMenu(requireContext(), view);
        popup.getMenu().add(Menu.NONE, 4, Menu.NONE, R.string.rename);
        // Move and copy are offered only for files, and only when the presenter allows them.
        if (item instanceof FileItem && presenter.isCopyMoveAllowed()) {
            popup.getMenu().add(Menu.NONE, 15, Menu.NONE, R.string.move_to);
            popup.getMenu().add(Menu.NONE, 14, Menu.NONE, R.string.copy_to);
        }
        popup.getMenu().add(Menu.NONE, 5, Menu.NONE, R.string.delete);
        if (presenter.isShareAllowed()) {
            popup.getMenu().add(Menu.NONE, 3, Menu.NONE, R.string.share);
        }
        // The item is captured when the menu opens, so the choice acts on that item even if a
        // reload refills items first.
        popup.setOnMenuItemClickListener(menuItem -> item instanceof FolderItem
                ? onFolderAction((FolderItem) item, menuItem.getItemId()) : onFileAction((FileItem) item, menuItem.getItemId()));
        popup.show();
    }

    private boolean onFolderAction(FolderItem folder, int action) {
        // A folder's menu can only hold 4, 5 or 3, so anything other than rename or delete is
        // taken as share.
        if (action == 4) {
            askName(folder.getName(), name -> presenter.renameFolder(folder, name));
        } else if (action == 5) {
            confirmDelete(R.string.delete_folder_message, () -> presenter.deleteFolder(folder));
        } else {
            // its link comes back to showPublicViewUrl
            presenter.requestFolderPublicViewUrl(folder);
        }
        // Returning true tells the popup that the click has been handled.
        return true;
    }

    /** The rename dialog, showing the name; a blank name leaves the item as it is, as the page viewer's rename does. */
    private void askName(String current, java.util.function.Consumer<String> rename) {
        EditText name = new EditText(requireContext());
        name.setId(R.id.rename_input);
        name.setText(current);
        new AlertDialog.Builder(requireContext()).setTitle(R.string.rename_title).setView(name)
                .setPositiveButton(R.string.rename, (dialog, which) -> {
                    // Example: "  Q3 plan  " renames the item to "Q3 plan", while "   " changes
                    // nothing.
                    if (!name.getText().toString().trim().isEmpty()) {
                        rename.accept(name.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Only the positive button runs the deletion. Cancelling or dismissing just closes the dialog.
     */
    private void confirmDelete(int message, Runnable delete) {
        new AlertDialog.Builder(requireContext()).setTitle(R.string.delete_title).setMessage(message)
                .setPositiveButton(R.string.delete, (dialog, which) -> delete.run())
                .setNegativeButton(R.string.cancel, null).show();
    }

    private boolean onFileAction(FileItem file, int action) {
        if (action == 4) {
            // The dialog is prefilled from PathUtils.getBaseName of the display name, and the
            // presenter gets the typed text, trimmed.
            askName(PathUtils.getBaseName(file.getDisplayName()), name -> presenter.renameFile(file, name));
        } else if (action == 3) {
            // As the page viewer's share: the file goes to the system's share sheet.
            ShareHelper.shareFile(getActivity(), presenter, file);
        } else if (action == 5) {
            // A single file is deleted through the list form.
            confirmDelete(R.string.delete_file_message, () -> presenter.deleteFiles(Collections.singletonList(file)));
        } else {
            // The folder picker posts the choice (126 a move, 125 a copy), which the presenter
            // applies to the files it was handed.
            Bundle args = new Bundle();
            // Only ids 15 and 14 get this far, since rename, share and delete were handled above.
            // Any id other than 15 is treated as a copy.
            args.putString("sourceBoardId", binder.getBoardId());
            args.putBoolean("only_show_folders", true);
            UserBinderVO binderVO = new UserBinderVO();
            // The picker gets the binder wrapped the same way as this fragment's own arguments.
            binderVO.copyFrom(userBinder);
            args.putParcelable("UserBinderVO", ParcelUtils.wrap(binderVO));
            if (action == 15) {
                presenter.setPendingMoveFiles(Collections.singletonList(file));
                args.putString("action_type", "action_move_files");
                args.putInt("action_id", 126);
                // Only a move sets action_module. The copy branch leaves it out.
                args.putInt("action_module", 5);
            } else {
                presenter.setPendingCopyFiles(Collections.singletonList(file));
                args.putString("action_type", "action_copy");
                args.putInt("action_id", 125);
            }
            // Opens the folder picker in a stack activity, tagged SelectFolderFragment.
            UiUtils.startStackActivity(getActivity(), Navigator.getActivityClass(8), SelectFolderFragment.class.getName(), args, "SelectFolderFragment");
        }
        return true;
    }

    /**
     * The remaining row callbacks have no use in this list, so they do nothing.
     */
    @Override
    public void onItemSelectionChanged(View view, int position, long id, boolean checked) {
    }

    @Override
    public void onInfoClick(View view, int position, long id) {
    }

    @Override
    public void onShareClick(View view, int position, long id) {
    }

    @Override
    public void onAcceptClick(int position) {
    }

    @Override
    public void onDeclineClick(int position) {
    }

    /** Any change to the binder's files or folders reloads the current folder. */
    private final BoardInteractor.MemberEventListener boardEvents = new BoardInteractor.MemberEventListener() {
        @Override
        public void onMembersAdded(List<FolderItem> added) {
            handleLibraryAction();
        }

        @Override
        public void onMembersUpdated(List<FolderItem> updated) {
            handleLibraryAction();
        }

        @Override
        public void onMembersRemoved(List<FolderItem> removed) {
            handleLibraryAction();
        }

        // Page-level changes leave the list alone, since its rows are files and folders, not
        // pages.
        @Override
        public void onPagesAdded(List<BinderPage> added) {
        }

        @Override
        public void onFilesAdded(List<FileItem> added) {
            handleLibraryAction();
        }

        @Override
        public void onPagesRemoved(List<BinderPage> removed) {
        }

        @Override
        public void onFilesUpdated(List<FileItem> updated) {
            handleLibraryAction();
        }

        @Override
        public void onPagesUpdated(List<BinderPage> items) {
        }

        @Override
        public void onFilesRemoved(List<FileItem> removed) {
            handleLibraryAction();
        }

        @Override
        public void onRefresh() {
            handleLibraryAction();
        }

        @Override
        public void onMemberChanged(FolderItem folder) {
            handleLibraryAction();
        }
    };

    @Override
    public void onDestroyView() {
        // The presenter is only detached here. It is released in onDestroy, and a recreated view
        // attaches again in onViewCreated.
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The cache is cleared and the presenter released only when the fragment itself is
        // destroyed, not when just its view goes.
        folderInteractor.clearCache();
        presenter.release();
        super.onDestroy();
    }

    // The view that FilesPresenter drives.

    @Override
    public void onCurrentFolderChanged(FolderItem folder) {
        // The presenter's folder becomes the fragment's own. showItems compares answers against it
        // and folderVO converts it, with null meaning the root.
        currentFolder = folder;
        // Example: opening a subfolder enables the back-to-parent callback, and returning to the
        // root (null) disables it so back goes elsewhere.
        upCallback.setEnabled(folder != null);
    }

    @Override
    public void showItems(List<FileItem> files, List<FolderItem> folders) {
        // Treats the presenter's answer as being for the current folder and reorders the arguments
        // into the private form, folders first.
        showItems(currentFolder, folders, files);
    }

    @Override
    public void setUploadEnabled(boolean enabled) {
        // Disabling keeps the button on screen but unresponsive. Whether it shows at all is left
        // to setAddVisible.
        if (addButton != null) {
            addButton.setEnabled(enabled);
        }
    }

    @Override
    public void onFileOrderChanged() {
        // Order changes, creations, updates and deletions all reload the current folder rather
        // than patching items in place.
        handleLibraryAction();
    }

    @Override
    public void onFilesCreated(List<? extends FileItem> files) {
        handleLibraryAction();
    }

    @Override
    public void onFoldersCreated(List<? extends FolderItem> folders) {
        handleLibraryAction();
    }

    @Override
    public void onFilesUpdated(List<? extends FileItem> files) {
        handleLibraryAction();
    }

    @Override
    public void onFoldersUpdated(List<? extends FolderItem> folders) {
        handleLibraryAction();
    }

    @Override
    public void onFoldersDeleted(List<? extends FolderItem> folders) {
        handleLibraryAction();
    }

    @Override
    public void onFilesDeleted(List<? extends FileItem> files) {
        handleLibraryAction();
    }

    @Override
    public void showError(int errorCode, String message) {
        // Without a context, meaning the fragment is not attached, no error is shown.
        if (getContext() != null) {
            com.belrazo.binder.ui.util.DialogUtils.showError(getContext(), errorCode, message);
        }
    }

    @Override
    public void showFolderNotEmpty() {
        // Routed through showError so that the context check applies here too.
        showError(0, getString(R.string.folder_not_empty));
    }

    @Override
    public void onCopyFailed() {
        // Copy, move, decline and lookup failures come with no message, so showError gets code 0
        // and null.
        showError(0, null);
    }

    @Override
    public void onMoveFailed() {
        showError(0, null);
    }

    @Override
    public void onDeclineFailed() {
        showError(0, null);
    }

    @Override
    public void onSignatureNotFound() {
        showError(0, null);
    }

    @Override
    public void showPublicViewUrlError(Entity item, int errorCode, String message) {
        showError(errorCode, message);
    }

    /** A shared folder's link, offered to open or to share as the chat's Share offers a file's. */
    @Override
    public void showPublicViewUrl(Entity item, String viewUrl, String thumbUrl, String downloadUrl) {
        // The launcher is a single shared instance. It is reset, then given this activity and the
        // item, before it shows the view link.
        ShareDialogLauncher.getInstance().reset();
        ShareDialogLauncher.getInstance().setContext(getActivity());
        ShareDialogLauncher.getInstance().setItem(item);
        ShareDialogLauncher.getInstance().show(true, false, viewUrl, 3);
    }

    // What this list has no control for: the busy state, pins, downloads, selection.

    @Override
    public void showLoading() {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void onOperationStarted() {
    }

    @Override
    public void onFilesCopied(UserBinder binder) {
    }

    @Override
    public void onFilesMoved(UserBinder binder) {
    }

    @Override
    public void onShareLinksLoaded(List<app.model2.FeedTag> links) {
    }

    @Override
    public void onShareStateChanged() {
    }

    @Override
    public void showShareUrl(String url, String fileName, FileItem file) {
    }

    @Override
    public void onCollaboratorsLoaded(List<app.model2.BoardCollaborator> members) {
    }

    @Override
    public void onFolderChanged(FolderItem oldFolder, FolderItem newFolder) {
    }

    @Override
    public void showFolderActions(FolderItem folder) {
    }

    @Override
    public void showDownloadedFiles(List<java.io.File> files) {
    }

    @Override
    public void setPinned(boolean pinned) {
    }

    @Override
    public void resetSelection() {
    }
}
