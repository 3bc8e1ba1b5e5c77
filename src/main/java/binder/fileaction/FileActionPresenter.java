/*
 * Runs the file-details screen for one file: it reacts to event-bus payloads, opens the original
 * file through a fetched public URL, and watches file and page change events for its base object.
 * handleCopyResult turns a chosen destination into a copy request, and handleEmailLink emails a
 * public link. The field pendingResource connects onFileReady to handleEmailLink: it is set once a
 * URL is obtained and cleared when the email request ends. initService also fetches the members of
 * the file's parent folder.
 */
package binder.fileaction;

import android.os.Bundle;
import android.text.TextUtils;

import app.action2.FileSharePresenter;
import app.config.BooleanResourceCache;
import app.contact.ContactInfo;
import org.greenrobot.eventbus.Subscribe;
import app.interactor.BoardFlowApi;
import app.interactor.BoardCreator;
import app.interactor.Listener;
import app.interactor.ResultCallback;
import app.media2.MediaUtils;
import app.model.Payload;
import app.model2.BinderPage;
import app.model2.Entity;
import app.model2.FileItem;
import app.model2.FileResource;
import app.model2.FolderItem;
import app.model2.UserBinder;
import parcel.ParcelUtils;
import app.res.R;

import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FileActionPresenter extends FileSharePresenter<FileItem> {

    public static final String TAG = "d";

    /**
     * Set in onFileReady after a public URL is obtained. handleEmailLink sends a link only while
     * it is set and clears it when the request ends, with success or error.
     */
    private FileResource pendingResource = null;

    /**
     * Ignores payloads whose action_module is not 4, the value copyToBinder sends. The target
     * binder and the base object are required, and the folder may be null.
     */
    private void handleCopyResult(Payload pay) {
        Bundle bundle = pay.getExtras();
        int module = bundle.getInt("action_module");
        if (module != 4) {
            return;
        }

        BinderFolderVO vo = (BinderFolderVO) ParcelUtils.unwrap(bundle.getParcelable("BinderFolderVO"));
        FolderItem folder = vo != null ? vo.toBinderFolder() : null;
        UserBinder binder = (UserBinder) pay.getTarget();
        if (binder == null) {
            return;
        }

        FileItem item = this.baseObject;
        if (item == null) {
            return;
        }

        // Names already chosen for the copies arrive under arg_file_list and feed the unique-name
        // step.
        List strings = bundle.getStringArrayList("arg_file_list");
        copyFeedResource(item, binder, folder, strings);
    }

    /**
     * Copies the file into the given folder of the target binder.
     */
    private void copyFeedResource(FileItem file, UserBinder tgt, FolderItem targetFolder, List<String> fileNamesCopy) {

        // The share service takes a list, so the single base file is wrapped in one.
        List<FileItem> files = new ArrayList<>();
        files.add(file);

        showLoading();
        // Whether the copy is encrypted comes from configuration, not from the payload.
        boolean encryptFile = BooleanResourceCache.getInstance().isEnabled(R.bool.encrypt_file);
        // The copy names are computed from the one-file list and the names carried in the payload.
        List<String> fileNameList = MediaUtils.getUniqueNames(files, fileNamesCopy);
        if (shareService != null) {
            shareService.createBinder(files, tgt.getBoardId(), targetFolder, fileNameList, encryptFile, false, null,
                    new ResultCallback<List<FileItem>>() {

                        @Override
                        public void onSuccess(List<FileItem> list) {
                            // The returned list is not used; success only ends the loading state.
                            hideLoading();
                        }

                        @Override
                        public void onError2(int errorCode, String errorMessage) {
                            // An error is only logged, and loading is still hidden so the screen
                            // does not stay busy.
                            Log.e(TAG, "copyFeedResource errorCode = {}, message = {}",
                                    errorCode, errorMessage);
                            hideLoading();
                        }
                    });
        }
    }

    @Override
    public void onFilesAdded(List<FileItem> list) {
        Log.i(TAG, "onBinderFilesCreated");
    }

    @Override
    public void onFilesUpdated(List<FileItem> files) {
        Log.i(TAG, "onBinderFilesUpdated");
        for (FileItem item : files) {
            // Matching is by id against the base object, and the loop stops at the first match.
            if (TextUtils.equals(item.getId(), this.baseObject.getId())) {
                if (view != null) {
                    ((FileActionView) view).showEmpty();
                }
                break;
            }
        }
    }

    @Override
    public void onFilesRemoved(List<FileItem> files) {
        Log.i(TAG, "onBinderFilesDeleted");
        for (FileItem item : files) {
            if (TextUtils.equals(item.getId(), this.baseObject.getId())) {
                if (view != null) {
                    ((FileActionView) view).hideEmpty();
                }
                break;
            }
        }
    }

    @Override
    public void onPagesAdded(List<BinderPage> pages) {
        Log.i(TAG, "onBinderPagesCreated");
    }

    @Override
    public void onPagesUpdated(List<BinderPage> pages) {
        Log.i(TAG, "onBinderPagesUpdated");
        // Pages without a file resource are skipped, and the pages after them are still checked.
        for (BinderPage page : pages) {
            Entity file = page.getFileResource();
            if (file == null) {
                continue;
            }
            // A page matches when its file resource has the same id as the base object.
            if (TextUtils.equals(file.getId(), this.baseObject.getId())) {
                if (view != null) {
                    ((FileActionView) view).showEmpty();
                }
                break;
            }
        }
    }

    @Override
    public void onPagesRemoved(List<BinderPage> pages) {
        Log.i(TAG, "onBinderPagesDeleted");
        for (BinderPage page : pages) {
            Entity file = page.getFileResource();
            if (file == null) {
                continue;
            }
            // Same id match as in onPagesUpdated, stopping at the first page that belongs to the
            // base file.
            if (TextUtils.equals(file.getId(), this.baseObject.getId())) {
                if (view != null) {
                    ((FileActionView) view).hideEmpty();
                }
                break;
            }
        }
    }

    @Override
    public void onMemberChanged(FolderItem folder) {
        // Folder member events are only logged or ignored on this screen.
        Log.i(TAG, "onBinderFileOrderUpdated");
    }

    @Override
    public void onMembersUpdated(List<FolderItem> list) {

    }

    @Override
    public void onMembersAdded(List<FolderItem> list) {

    }

    @Override
    public void onMembersRemoved(List<FolderItem> list) {

    }

    /**
     * Collects one email per contact in the payload target. A link is emailed only when
     * email_public_link_type is 2 and a resource from onFileReady is pending; otherwise the
     * payload is dropped.
     */
    private void handleEmailLink(Payload pay) {
        Bundle bundle = pay.getExtras();
        int result = bundle.getInt("email_public_link_type");
        List<ContactInfo> list = (List<ContactInfo>) pay.getTarget();
        List<String> emails = new ArrayList<>();
        if (list != null) {
            for (ContactInfo contact : list) {
                emails.add(contact.getEmail2());
            }
        }

        if (result == 2) {
            if (pendingResource != null) {
                // A fresh BoardCreator with no listener serves this single request.
                BoardFlowApi api = new BoardCreator();
                api.setListener(null);
                api.emailPublicViewUrl(pendingResource, emails, null, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Log.d(TAG, "emailPublicViewUrl onCompleted");
                        // Clearing on both outcomes means a further email request needs another
                        // onFileReady first.
                        pendingResource = null;
                    }

                    @Override
                    public void onError2(int i, String s) {
                        Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}",
                                i, s);
                        pendingResource = null;
                    }
                });
            }
        }
    }

    @Override
    public void onStateChanged(int status) {

    }

    @Override
    public void onRefresh() {

    }

    public void onReload() {

    }

    /**
     * Code 119 goes to the copy handler and 112 to the email handler; super then sees every
     * payload, including those two.
     */
    @Override
    @Subscribe
    public void onSubscribeEvent(Payload pay) {
        int code = pay.getCode();
        switch (code) {
            case 119:
                handleCopyResult(pay);
                break;

            case 112:
                handleEmailLink(pay);
                break;

            default:
                break;
        }
        super.onSubscribeEvent(pay);
    }

    /**
     * The parent folder's members are fetched only after the base setup and only when a base
     * object exists; otherwise the method only warns.
     */
    @Override
    public void initService() {
        super.initService();
        if (this.baseObject != null) {
            FileItem obj = ((FileItem) baseObject);
            FolderItem folder = obj.getParentFolder();
            shareService.fetchMember(folder, null);
        } else {
            Log.w(TAG, "subscribeFileCallback: no base object!");
        }
    }

    /**
     * A null file only logs a warning. A file with no original resource falls back to shareFile on
     * its first page. Otherwise a public URL is fetched with loading shown: success opens the file
     * viewer and error reports through onOpenFailed.
     */
    @Override
    public void onFileReady(final FileItem file) {
        if (file == null) {
            Log.w(TAG, "< file> cannot be null!");
            return;
        }

        FileResource resource = file.getOriginalResource();
        if (resource == null) {
            Log.w(TAG, "No original resource found!");
            shareFile(file.getFirstPage());
            return;
        }

        if (view != null) {
            ((FileActionView) view).showLoading();
        }

        this.binderInteractor.getPublicUrl(resource, new Listener() {
            @Override
            public void onDone(String url, String name, String path) {
                if (view != null) {
                    ((FileActionView) view).hideLoading();
                    ((FileActionView) view).openFileViewer(file, url, name, path);
                }
                // The resource is remembered even when the view is gone, so a later email request
                // can still use it.
                pendingResource = resource;
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    ((FileActionView) view).hideLoading();
                    ((FileActionView) view).onOpenFailed(errorCode, errorMsg);
                }
            }
        });
    }

}
