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
import app.interactor.ResultCallback;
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
import com.belrazo.util.Log;
import parcel.ParcelUtils;

/**
 * The file list of a binder's files tab, the child of FilesFragment: the folders, then the files,
 * of the current folder ("BinderFolderVO" in the arguments, else the root). A folder opens on a
 * tap and back returns to its parent; a file opens in the page viewer. The add button shows the
 * add-file list, whose choice goes to the parent FilesFragment. Any change to the binder's files or
 * folders reloads the current folder.
 */
public class FilesContentFragment extends Fragment implements BoardInteractor.MemberEventListener {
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
        folderInteractor.subscribeEvents(binder, this, null);
        upCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                openFolder(currentFolder != null ? currentFolder.getParent() : null);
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
        openFolder(currentFolder);
    }

    /** Reloads the current folder. */
    public void handleLibraryAction() {
        openFolder(currentFolder);
    }

    public void setAddVisible(boolean visible) {
        addVisible = visible;
        if (addButton != null) {
            addButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void onItemClick(Entity item) {
        if (item instanceof FolderItem) {
            openFolder((FolderItem) item);
        } else if (item instanceof FileItem) {
            Navigator.navigateToFolderPageView(getContext(), binder, item, false, -1L, folderVO());
        }
    }

    private void openFolder(FolderItem folder) {
        currentFolder = folder;
        upCallback.setEnabled(folder != null);
        final List<FolderItem> folders = new ArrayList<>();
        folderInteractor.subscribeSubFolders(folder, new ResultCallback<List<FolderItem>>() {
            @Override
            public void onSuccess(List<FolderItem> result) {
                if (result != null) {
                    folders.addAll(result);
                }
                loadFiles(folder, folders);
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "subscribeSubFolders(), errorCode={}, message={}", errorCode, message);
                loadFiles(folder, folders);
            }
        });
    }

    private void loadFiles(final FolderItem folder, final List<FolderItem> folders) {
        folderInteractor.fetchMember(folder, new ResultCallback<List<FileItem>>() {
            @Override
            public void onSuccess(List<FileItem> files) {
                showItems(folder, folders, files);
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "fetchMember(), errorCode={}, message={}", errorCode, message);
                showItems(folder, folders, null);
            }
        });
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

    @Override
    public void onDestroy() {
        folderInteractor.clearCache();
        super.onDestroy();
    }
}
