/*
 * Presenter for file actions on a binder: it builds share links, exports pages, deletes files,
 * emails public links and reads a page's signature elements. onBinderReady calls initService,
 * which swaps in a fresh BinderFileFolderInteractorImpl subscribed to the binder; the export,
 * delete and member-update calls all go through that service, so they need the binder to be ready
 * first. shareFile records the shared page in pendingFiles, and a later email event of type 1
 * sends that page to the chosen addresses. release drops the service and the cached elements.
 */
package app.action2;

import org.greenrobot.eventbus.Subscribe;

import android.text.TextUtils;

import app.annotation.AnnotationStore;
import app.contact.ContactInfo;
import app.interactor.AppContext;
import app.model.Payload;
import app.interactor.BinderFileFolderInteractorImpl;
import app.interactor.BoardInteractor;
import app.interactor.Listener;
import app.interactor.BinderInteractor;
import app.interactor.PageInteractorImpl;
import app.interactor.ResultCallback;
import app.livechat.MEPClientDelegate;
import app.model2.BinderPage;
import app.model2.Entity;
import app.model2.FileItem;
import app.model2.FileResource;
import app.model2.SignatureElement;
import app.participant.ParticipantHelper;
import binder.fileaction.FileActionView;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import app.binder2.AclManager;
import app.binder2.MepCoreManager;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public abstract class FileSharePresenter<T extends Entity> extends BaseFlowPresenter<FileActionView, T> implements
        BoardInteractor.MemberEventListener,
        AnnotationStore {
    private static final String TAG = "a";
    protected BoardInteractor shareService;
    /**
     * Written by the retrieveElements callback in getPageElements. release() resets it to null.
     */
    private AtomicReference<List<SignatureElement>> elements = new AtomicReference<>();
    /**
     * Pages from the last successful shareFile, waiting for an email event; cleared once the
     * member update succeeds or fails.
     */
    private List<BinderPage> pendingFiles = null;

    /**
     * Subclasses receive the binder object once its file is ready.
     */
    public abstract void onFileReady(final T binder);

    /** The original may be opened when the binder lets files be downloaded (or has no ACL). */
    public boolean isShowShareEnabled() {
        AclManager acl = MepCoreManager.getInstance().getNotificationManager();
        return acl == null || acl.canDownload();
    }

    /** Files may go to another binder when this one lets content be exported (or has no ACL). */
    public boolean canCopyMoveToAnotherBinder() {
        AclManager acl = MepCoreManager.getInstance().getNotificationManager();
        return acl == null || acl.canExport();
    }

    /**
     * Returns false here whatever the privilege and messages.
     */
    public boolean checkPermission(String privilege, String errMsg, String errTitle) {
        return false;
    }

    /**
     * Can run more than once: each call clears the previous service's cache and replaces it with a
     * new one bound to binderObject, using the custom content handler as its listener.
     */
    public void initService() {
        if (shareService != null) {
            shareService.clearCache();
        }
        shareService = new BinderFileFolderInteractorImpl();
        shareService.subscribeEvents(binderObject, this, null);
        shareService.setListener(MEPClientDelegate.getCustomContentHandler());
    }

    /**
     * Refreshes participant data and always returns false.
     */
    public boolean onRequestResult(int requestCode, String errorMsg) {
        ParticipantHelper.refresh();
        return false;
    }

    public void deleteFile(FileItem file) {
        if (file == null) {
            Log.w(TAG, "< file> cannot be null!");
            return;
        }
        // Deletes just this one file; both outcomes are only logged and nothing reaches the view.
        shareService.deleteBinders(Arrays.asList(file), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                com.belrazo.util.Log.e(TAG, "deleteFile(), success!");
            }

            @Override
            public void onError2(int errorCode, String message) {
                com.belrazo.util.Log.e(TAG, "deleteFile(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void onBinderReady(boolean isReady) {
        super.onBinderReady(isReady);
        initService();
    }

    /**
     * Needs a binderInteractor; without one nothing happens, not even the progress indicator.
     * Progress shows before the request and is hidden in both callbacks.
     */
    public void shareFileViaLink(final String actionName, final FileResource resource) {
        if (resource == null) {
            return;
        }
        final String name = resource.getFullName();
        if (binderInteractor != null) {
            if (view != null) {
                view.showProgress();
            }

            binderInteractor.fetchPublicViewUrl(resource, new Listener() {
                @Override
                public void onDone(String fullViewUrl, String thumbViewUrl, String downloadUrl) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", fullViewUrl, thumbViewUrl, downloadUrl);
                    // The link is the base URL, "/board/" and the board id, then actionName, then
                    // the download URL from its last "&t=" on; a download URL ending in "&t=abc"
                    // adds "&t=abc".
                    String url = AppContext.getInstance().getBaseUrl() + "/board/" + binderObject.getBoardId();
                    url += actionName;
                    // keep only the token part of the download link
                    url += downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                    if (view != null) {
                        view.openUri(url, name, resource.getResourceFile());
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, message);
                    if (view != null) {
                        view.onOpenFailed(errorCode, message);
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void release() {
        super.release();
        if (shareService != null) {
            shareService.clearCache();
            shareService = null;
        }
        elements.set(null);
    }

    /**
     * Only the first page names the file, though every page in the list is exported. The name
     * falls back to the page's sequence number when the file has no name, and without audio
     * everything from the first dot on becomes ".pdf": "report.v2.docx" becomes "report.pdf", and
     * an unnamed page with sequence 3 becomes "3.pdf".
     */
    public void requestPublicViewUrl(final String actionName, List<BinderPage> pagelist, boolean containAudioFile) {
        if (pagelist != null && !pagelist.isEmpty()) {
            final BinderPage binderPage = pagelist.get(0);
            final FileItem fileItem = binderPage.getFileResource();
            String name = "";
            if (fileItem != null) {
                name = fileItem.getName();
            }
            if (TextUtils.isEmpty(name)) {
                name = String.valueOf(binderPage.getSequence());
            }
            // With containAudioFile false the suffix is replaced just below, so "clip" ends as
            // "clip.pdf"; with it true it stays "clip.mp4".
            if (binderPage.getPageType() == 70) {
                name += ".mp4";
            }
            if (!containAudioFile) {
                int idx = name.contains(".") ? name.indexOf(".") : name.length();
                name = name.substring(0, idx) + ".pdf";
            }
            if (view != null) {
                view.showProgress();
            }
            final String finalName = name;
            // Passes no file list, so only the pages are exported; the name built above is what
            // the view opens.
            shareService.exportBinders(null, pagelist, new Listener() {
                @Override
                public void onDone(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d(TAG, "requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                    String url = AppContext.getInstance().getBaseUrl() + "/board/" + binderObject.getBoardId();
                    url += actionName;
                    url += downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                    if (view != null) {
                        view.hideProgress();
                        view.openUri(url, finalName, fileItem);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", errorCode, errorMessage);
                    if (view != null) {
                        view.hideProgress();
                        view.onOpenFailed(errorCode, errorMessage);
                    }

                }
            });
        }
    }

    @Override
    @Subscribe
    public void onSubscribeEvent(final Payload payload) {
        // Handles only code 112 here; every payload, this one included, still reaches the
        // superclass handler exactly once on each path.
        if (payload.getCode() == 112) {
            int type = payload.getExtras().getInt("email_public_link_type");
            List<ContactInfo> contacts = (List<ContactInfo>) payload.getTarget();
            // Collects each contact's email; a null contact list gives an empty email list.
            final List<String> emails = new ArrayList<>();
            if (contacts != null) {
                for (ContactInfo contact : contacts) {
                    emails.add(contact.getEmail2());
                }
            }

            if (type == 1) {
                if (pendingFiles == null) {
                    super.onSubscribeEvent(payload);
                    return;
                }
                // Adds the collected emails as members for the pending pages; pendingFiles is
                // cleared on either outcome, so a later event won't resend them unless shareFile
                // runs again.
                shareService.updateMembers(null, null, pendingFiles, emails, null, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Log.d(TAG, "emailPublicViewUrl onCompleted");
                        pendingFiles = null;
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, message);
                        pendingFiles = null;
                    }
                });
            }
        }
        super.onSubscribeEvent(payload);
    }

    /**
     * A GIF page exports its file resource, any other page exports the page itself. On success the
     * view opens the page viewer with the three URLs and the page is kept for a later email event.
     */
    public void shareFile(final BinderPage page) {
        if (view != null) {
            view.showProgress();
        }
        List<FileItem> files = null;
        List<BinderPage> pages = null;
        if (page.isGif()) {
            files = Arrays.asList(page.getFileResource());
        } else {
            pages = Arrays.asList(page);
        }

        shareService.exportBinders(files, pages, new Listener() {
            @Override
            public void onDone(String viewUrl, String pictureUrl, String downloadUrl) {
                if (view != null) {
                    view.hideProgress();
                    view.openPageViewer(page, viewUrl, pictureUrl, downloadUrl);
                }
                pendingFiles = Arrays.asList(page);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                    // Failures reach the view as copy failures.
                    view.onCopyFailed(errorCode, message);
                }
            }
        });
    }

    @Override
    public List<SignatureElement> getPageElements(BinderPage page) {
        // A new page interactor is made on each call and bound to the page before its elements are
        // requested.
        BinderInteractor pageInteractor = new PageInteractorImpl();
        pageInteractor.attachPage(page, null);
        pageInteractor.retrieveElements(new ResultCallback<List<SignatureElement>>() {
            @Override
            public void onSuccess(List<SignatureElement> result) {
                elements.set(result);
            }

            @Override
            public void onError2(int errorCode, String message) {
                com.belrazo.util.Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errorCode, message);
            }
        });

        // Returns whatever the shared reference holds at this point; the success callback stores
        // its list there, so the result depends on whether that callback has already run, and is
        // null until one has.
        return elements.get();
    }
}
