package app.annotation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import addfile.FileImportFragment;
import app.interactor.BinderFileFolderInteractorImpl;
import app.interactor.BoardInteractor;
import app.model2.BinderPage;
import app.model2.Board;
import app.model2.Entity;
import app.model2.FileItem;
import app.model2.FolderItem;
import app.model2.UserBinder;
import app.res.R;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import parcel.ParcelUtils;

/**
 * The file list of a binder's files tab, the child of FilesFragment, and the view of its
 * FilesPresenter: the folders, then the files, of the current folder ("BinderFolderVO" in the
 * arguments, else the root). A folder opens on a tap and back returns to its parent; a file opens in
 * the page viewer. The add button shows the add-file list, whose choice goes to the parent
 * FilesFragment. Any change to the binder's files or folders reloads the current folder.
 */
public class FilesContentFragment extends Fragment implements WorkflowRules {
    private static final String TAG = "FilesContentFragment";

    private UserBinder userBinder;
    private Board binder;
    private FolderItem currentFolder;
    private BinderFileFolderInteractorImpl folderInteractor;
    private final List<Entity> items = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private Button addButton;
    private boolean addVisible = true;
    private OnBackPressedCallback upCallback;
    private FilesPresenter presenter;

    public static FilesContentFragment newInstance() {
        return new FilesContentFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        UserBinderVO userBinderVO = (UserBinderVO) ParcelUtils.unwrap(args.getParcelable("UserBinderVO"));
        if (userBinderVO != null) {
            userBinder = userBinderVO.toUserBinder();
        }
        BinderFolderVO folderVO = (BinderFolderVO) ParcelUtils.unwrap(args.getParcelable("BinderFolderVO"));
        if (folderVO != null) {
            currentFolder = folderVO.toBinderFolder();
        }
        binder = new Board();
        if (userBinder != null) {
            binder.setBoardId(userBinder.getBoardId());
        }
        folderInteractor = new BinderFileFolderInteractorImpl();
        folderInteractor.subscribeEvents(binder, boardEvents, null);
        presenter = new FilesPresenter();
        presenter.setBinder(binder);
        upCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                presenter.navigateToParentFolder();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(this, upCallback);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        ListView list = new ListView(inflater.getContext());
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onItemClick(items.get(position)));
        root.addView(list, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addButton = new Button(inflater.getContext());
        addButton.setText(R.string.Add);
        addButton.setOnClickListener(v -> showAddFiles());
        addButton.setVisibility(addVisible ? View.VISIBLE : View.GONE);
        root.addView(addButton, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.BOTTOM | android.view.Gravity.END));
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter.setCurrentFolder(currentFolder);
        presenter.attachView(this);
    }

    /** Reloads the current folder. */
    public void handleLibraryAction() {
        presenter.reloadCurrentFolder();
    }

    public void setAddVisible(boolean visible) {
        addVisible = visible;
        if (addButton != null) {
            addButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void onItemClick(Entity item) {
        if (item instanceof FolderItem) {
            presenter.setCurrentFolder((FolderItem) item);
        } else if (item instanceof FileItem) {
            Navigator.navigateToFolderPageView(getContext(), binder, item, false, -1L, folderVO());
        }
    }

    private void showItems(FolderItem folder, List<FolderItem> folders, List<FileItem> files) {
        // An answer for a folder that is no longer the current one is dropped.
        if (folder != currentFolder || adapter == null) {
            return;
        }
        items.clear();
        adapter.clear();
        for (FolderItem f : folders) {
            items.add(f);
            adapter.add(f.getName());
        }
        if (files != null) {
            for (FileItem f : files) {
                items.add(f);
                adapter.add(f.getDisplayName());
            }
        }
        adapter.notifyDataSetChanged();
    }

    private BinderFolderVO folderVO() {
        if (currentFolder == null) {
            return null;
        }
        BinderFolderVO folderVO = new BinderFolderVO();
        folderVO.copyFrom(currentFolder);
        return folderVO;
    }

    private void showAddFiles() {
        if (!(getParentFragment() instanceof FileImportFragment.Callback)) {
            return;
        }
        Bundle args = new Bundle();
        args.putString("REQUEST_FROM", "FILES");
        BinderFolderVO folderVO = folderVO();
        if (folderVO != null) {
            args.putParcelable("BinderFolderVO", ParcelUtils.wrap(folderVO));
        }
        FileImportFragment.newInstance((FileImportFragment.Callback) getParentFragment(),
                binder.getObjectId(), true, args).show(getParentFragmentManager(), "add_files");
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
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        folderInteractor.clearCache();
        presenter.release();
        super.onDestroy();
    }

    // The view that FilesPresenter drives.

    @Override
    public void onCurrentFolderChanged(FolderItem folder) {
        currentFolder = folder;
        upCallback.setEnabled(folder != null);
    }

    @Override
    public void showItems(List<FileItem> files, List<FolderItem> folders) {
        showItems(currentFolder, folders, files);
    }

    @Override
    public void setUploadEnabled(boolean enabled) {
        if (addButton != null) {
            addButton.setEnabled(enabled);
        }
    }

    @Override
    public void onFileOrderChanged() {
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
        if (getContext() != null) {
            com.belrazo.binder.ui.util.DialogUtils.showError(getContext(), errorCode, message);
        }
    }

    @Override
    public void showFolderNotEmpty() {
        showError(0, null);
    }

    @Override
    public void onCopyFailed() {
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

    // What this list has no control for: the busy state, sharing, pins, downloads, selection.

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
    public void showPublicViewUrl(Entity item, String viewUrl, String thumbUrl, String downloadUrl) {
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
