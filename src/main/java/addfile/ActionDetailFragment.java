/*
 * Builds a name field and a create button in code, hands a non-empty name to the folder
 * interactor, and finishes the host activity when the interactor reports success. onCreate has to
 * run before any click, because it reads binder_id and the optional BinderFolderVO from the
 * arguments and subscribes the interactor. onDestroy clears the interactor's cache.
 */
package addfile;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.interactor.AppContext;
import app.interactor.BinderFileFolderInteractorImpl;
import app.interactor.ResultCallback;
import app.model2.Board;
import app.model2.FolderItem;
import app.res.R;
import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import parcel.ParcelUtils;

/**
 * The screen of the add-file list's entry 500 (a new folder) when the caller does not create the
 * folder itself: a name field and a button that creates the folder in the binder "binder_id",
 * under the folder in "BinderFolderVO" (the root without one), then closes.
 */
public class ActionDetailFragment extends Fragment {

    /**
     * Created and subscribed in onCreate and cleared in onDestroy; every click uses this one
     * instance.
     */
    private BinderFileFolderInteractorImpl folderInteractor;
    /**
     * Stays null when the arguments carry no BinderFolderVO, and is passed to findMember as it is.
     */
    private FolderItem parentFolder;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments an empty Bundle is used instead, so binder_id reads as null and no
        // folder is found, and nothing is dereferenced on null.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        Board binder = new Board();
        binder.setBoardId(args.getString("binder_id"));
        folderInteractor = new BinderFileFolderInteractorImpl();
        // Subscribed here, so the interactor is bound to the binder before createFolder can run.
        folderInteractor.subscribeEvents(binder, null, null);
        BinderFolderVO folderVO = (BinderFolderVO) ParcelUtils.unwrap(args.getParcelable("BinderFolderVO"));
        if (folderVO != null) {
            parentFolder = folderVO.toBinderFolder();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 density units to pixels, truncating the fraction: at density 2.0 this gives
        // 32, and at 1.5 it gives 24.
        int padding = (int) (16 * AppContext.getDensity());
        layout.setPadding(padding, padding, padding, padding);
        final EditText nameInput = new EditText(inflater.getContext());
        nameInput.setHint(R.string.select_folder_name_hint);
        layout.addView(nameInput, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button create = new Button(inflater.getContext());
        create.setText(R.string.select_folder_create);
        create.setOnClickListener(v -> {
            // The name is trimmed first, so a name of only spaces counts as empty and the click
            // does nothing, with no message shown.
            String name = nameInput.getText().toString().trim();
            if (!TextUtils.isEmpty(name)) {
                createFolder(name);
            }
        });
        layout.addView(create, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    private void createFolder(String name) {
        // The returned folder is not read; success only closes the screen.
        folderInteractor.findMember(name, parentFolder, new ResultCallback<FolderItem>() {
            @Override
            public void onSuccess(FolderItem folder) {
                // Is null once the fragment is detached, and then the success is dropped.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                // The error dialog needs an attached context; a failure that arrives after detach
                // is dropped without being shown.
                if (getContext() != null) {
                    DialogUtils.showError(getContext(), errorCode, message);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        folderInteractor.clearCache();
        super.onDestroy();
    }
}
