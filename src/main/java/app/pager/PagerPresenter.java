/*
 * Presenter for a binder's page pager. It holds the board and its interactors, turns view requests
 * such as rename, rotate, share, copy, move, delete, annotate and sign into interactor calls, and
 * reports results through the view, checking at each callback that a view is still attached. Calls
 * follow the order initialize, attachView, detachView, cleanup, and cleanup also unregisters from
 * EventBus, whose payloads arrive in onSubscribeEvent. For signing, startSign names and creates a
 * signature file through the callback classes of this package, reloadPages2 loads its pages, and
 * loadSignElements collects the current signee's fields for getNextElement, getPageElement and
 * getPageForElement. The flags binderLoaded, pagesLoaded and signingInProgress order these
 * asynchronous steps against the board listener callbacks.
 */
package app.pager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.ui.util.DialogUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.parceler.Parcels;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import actions.ActionHandler;
import app.action2.ActionObjectSubscriber;
import app.binder2.PinManager;
import app.config.BooleanResourceCache;
import app.contact.ContactInfo;
import app.interactor.AppContext;
import app.feature.FeatureKeys;
import signing.FieldValueResolver;

import app.interactor.BinderFileFolderInteractorImpl;
import app.interactor.BinderFlowInteractor;
import app.interactor.BinderInteractor;
import app.interactor.BoardFlowApi;
import app.interactor.BoardCreator;
import app.interactor.BoardInteractor;
import app.interactor.BoardMemberInteractor;
import app.interactor.Listener;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.PageInteractorImpl;
import app.interactor.PageViewInteractor;
import app.interactor.PageViewInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.TodoProfileInteractor;

import app.annotation.AnnotationStore;
import app.items.Item;

import app.livechat.MEPClientDelegate;

import app.board.LocalBoardManager;

import app.model.Payload;

import app.model2.Board;
import app.model2.BinderPage;
import app.model2.BoardCollaborator;
import app.model2.CommentPositionBinder;
import app.model2.Entity;
import app.model2.Feed;
import app.model2.FeedTag;
import app.model2.FileItem;
import app.model2.FileResource;
import app.model2.FeedEntry;
import app.model2.FolderItem;
import app.model2.KeyValue;
import app.model2.SignatureElement;
import app.model2.SignatureField;
import app.model2.SignDocument;
import app.model2.Submission;
import app.model2.Todo;
import app.model2.UserBinder;

import app.util.PathUtils;

import app.common.Privileges;

import app.sign.SignatureContext;

import app.text.TextReplacements;

import app.res.BinderFeature;
import app.media2.MediaUtils;
import app.media2.DisplayNames;
import app.media2.PagePreviewHelper;
import app.util.FileFeatures;
import app.binder2.MepCoreManager;
import policy.AccessPolicy;
import app.util.SigneeLabels;

import app.workflow.ServiceLocator;

/*
 *  View Presenter in the MVP design pattern.
 */
public class PagerPresenter implements BinderPageView, BoardInteractor.BoardListener, AnnotationStore, BoardInteractor.SignDocumentListener,
        BoardFlowApi.FlowChangeListener, BoardFlowApi.FlowMoveListener, fileinfo.FilePresenter {

    /**
     * Log tag, shared with the callback classes in this package.
     */
    static final String TAG = "PagerPresenter";

    /**
     * Package-private, like binderService, binder, signatureFile and withAnnotation, because the
     * callback classes in this package read them. It is null while no view is attached, and
     * detachView clears it, so every asynchronous result checks it before use.
     */
    BinderPageListView view;
    private PageViewInteractor pageLoader;
    /**
     * A BoardCreator made in initialize, to which attachView hands this presenter as both
     * callbacks. It serves creating, updating, submitting, declining and deleting signature files,
     * feed entry lookups, teams, tags, bots and public view URLs. It is null after cleanup, which
     * several methods test for.
     */
    BoardFlowApi binderService;
    /**
     * The board passed to initialize. The read-only, temporary, feed and access checks all read
     * it, and cleanup does not clear it.
     */
    Board binder;
    /**
     * Subscribed to the board's events in initialize, with this presenter as its listener.
     * fetchBinders on it answers with the board's signature files, which resolveSignatureNames
     * uses to make a new name unique. It is null after cleanup.
     */
    private BoardInteractor referenceService;
    /**
     * A per-page interactor that subscribeEditor(BinderPage) rebuilds before each comment or
     * annotation request. detachView releases it.
     */
    private BinderInteractor pageInteractor;
    /**
     * The board id taken in initialize and passed to binderService.getPages in attachView.
     */
    private String binderId;
    /**
     * Written by the retrieveElements callback in getPageElements. That method returns whatever
     * this holds at the moment it returns. Cleared by cleanup.
     */
    private AtomicReference<List<SignatureElement>> elementsRef = new AtomicReference<>();
    /**
     * Built in initialize for this board id. setPin does nothing while it is null. cleanup resets
     * it but keeps the reference.
     */
    private PinManager pinManager;
    /**
     * The file the user chose or opened. openFile hands it to the view together with a path.
     * onFileDeleted, selectNote and cleanup can clear it.
     */
    private FileItem selectedFile;
    /**
     * Resource to email for link type 2. requestPublicViewUrl sets it for signature files, and
     * the email request clears it when it finishes, whether it succeeds or fails.
     */
    private FileResource pendingEmailFile = null;
    /**
     * Pages to email for link type 1. requestPageUrl sets it to the one page it exported, and the
     * email request clears it whether it succeeds or fails.
     */
    private List<BinderPage> pendingEmailPages = null;
    /**
     * Files to email for link type 3. requestPublicViewUrl replaces the contents with the one
     * file it fetched. It is kept after sending, so a later type 3 email goes to the same file.
     */
    private List<FileItem> pendingEmailFiles = new ArrayList<>();
    /**
     * isAllSigned resets this field and allOthersSigned in event mode 4, and the element callbacks
     * it starts then write them.
     */
    private boolean hasSignElements = false;
    private boolean allOthersSigned = false;
    /**
     * True while a submission from this client is in flight, so onEventsUpdated does not report the
     * resulting server update as signed elsewhere. onEventsUpdated also sets it, so the same remote
     * change is reported only once.
     */
    private boolean signingInProgress = false;
    /**
     * Set by onCompleted, or by onOnlineChanged when the board is up to date, and cleared by
     * cleanup. loadSignElements refuses to run without it unless the board is temporary, and
     * isReady requires it.
     */
    private boolean binderLoaded = false;
    /**
     * False until subscribePages succeeds. onCompleted and onOnlineChanged call reloadPages2
     * only while it is false.
     */
    private boolean pagesLoaded;
    /**
     * The page shown by the pager. getCurrentPage prefers this page's sign document over
     * signatureFile.
     */
    private BinderPage currentPage;
    private Entity displayPage;
    /**
     * These three flags are set from the view, and resetSettings turns all of them off.
     */
    private boolean previewMode;
    private boolean recording;
    private boolean sessionActive;
    /**
     * The signature file being shown or signed. reloadPages2, initSign and
     * SignatureFileCreateCallback set it, and cleanup clears it. onEventsUpdated and
     * onEventsRemoved check incoming lists for it.
     */
    SignDocument signatureFile;
    /**
     * Set while deleteSignatureFile is pending, so onEventsRemoved does not reshow the file being
     * deleted. It is cleared only on success.
     */
    private SignDocument pendingDeleteFile;
    /**
     * The current signee's fields across all pages of signatureFile, in the order the page
     * callbacks of loadSignElements add them. It is null until the first loadSignElements, which
     * clears and refills it on each run.
     */
    private List<SignatureField> signatureElements;
    /**
     * Maps each field in signatureElements to the page it was found on. It is filled alongside
     * that list and read by getPageElement and getPageForElement.
     */
    private Map<SignatureField, BinderPage> elementPages;
    /**
     * Set by initSign and answered once by the loadSignElements run that completes after it. If
     * that run is refused because the board is not loaded, the callback stays set. cleanup drops
     * it.
     */
    private ResultCallback<Void> initCallback;
    /**
     * The privilege sets for the owner, editor and viewer levels. They come from fetchOwnerCap in
     * loadPrivileges, or from fixed defaults when that request fails. getPrivileges picks one by
     * the board's access type.
     */
    private Privileges ownerPrivileges;
    private Privileges editorPrivileges;
    private Privileges viewerPrivileges;
    /**
     * Filled from the owner capabilities that onCompleted fetches. It stays false until a result
     * carries the key.
     */
    private boolean hasBoardOwnerDelegate;
    /**
     * Board tags from the same owner-capability result. canShare and canCopyHere read them, and a
     * missing map or key allows the action.
     */
    private Map<String, String> tags;
    /**
     * Set by setElementColors. onEventsUpdated passes these arrays to applyElementColors when it
     * recolors signees in event mode 3.
     */
    private String[] fillColors;
    private String[] borderColors;
    /**
     * Set from the board tags by checkSocialSuspended. isSignatureRequired returns true while it
     * is set.
     */
    private boolean suspended;
    /**
     * The last combined list from loadTeams. The view receives it with each new annotation.
     */
    private List<BoardCollaborator> teamsList = new ArrayList<>();
    /**
     * The member observer for the feed entry last passed to subscribeEditor(FeedEntry). Each call
     * replaces it, and cleanup clears it.
     */
    private BoardMemberInteractor pageEditorTask;
    /**
     * Recreated on every reloadPages2 and cleaned up by cleanup.
     */
    private ActionObjectSubscriber signatureCache;
    /**
     * Set by startSignWithAnnotation2 and read by SignatureFileCallback when it creates the
     * signature file.
     */
    boolean withAnnotation;

    /**
     * Requires initialize to have run, since binder and binderService are created there. Temporary
     * binders have their signature file list fetched immediately instead of waiting for
     * onOnlineChanged.
     */
    @Override
    public void attachView(BinderPageListView view) {
        this.view = view;
        binderService.setCallbacks(this, this);
        binderService.getPages(binderId, null);
        if (binder.isTemp() && referenceService != null) {
            referenceService.fetchBinders(null);
        }
    }

    /**
     * <p>
     * Start to sign the signature file.
     */
    private void startSign(Entity file, boolean autoStart) {
        // A page stands for the file it belongs to, and any other entity type is ignored.
        FileItem fileItem;
        if (file instanceof FileItem) {
            fileItem = (FileItem) file;
        } else if (file instanceof BinderPage) {
            fileItem = ((BinderPage) file).getFileResource();
        } else
            return;
        // This test comes after the type test, so with no view nothing starts and no progress is
        // shown.
        if (view == null)
            return;
        view.showProgress();
        // The name is formatted and made unique among the board's signature files, and
        // SignatureFileCallback then creates the file. The progress shown above is hidden by
        // whichever callback ends that chain.
        resolveSignatureNames(PathUtils.formatName(fileItem.getName()), new SignatureFileCallback(this,
                fileItem, autoStart));
    }

    /**
     * <p>
     * Generate a unique name for a signature file.
     */
    private void resolveSignatureNames(final String name, final ResultCallback<String> callback) {
        // After cleanup, referenceService is null and the name is used unchanged.
        if (referenceService == null) {
            callback.onSuccess(name);
            return;
        }

        // Collects the names of the board's signature files and makes the given name unique among
        // them. A failed listing still succeeds with the plain name, so the callback's onError2 is
        // never called from here.
        referenceService.fetchBinders(new ResultCallback<List<SignDocument>>() {
            @Override
            public void onSuccess(List<SignDocument> result) {
                List<String> files = new ArrayList<String>(result.size());
                for (SignDocument file : result) {
                    files.add(file.getName());
                }
                callback.onSuccess(MediaUtils.getUniqueName(name, files));
            }

            @Override
            public void onError2(int errorCode, String message) {
                callback.onSuccess(name);
            }
        });
    }

    /**
     * <p>
     * Generate a unique name for a file copied into the given folder of another binder.
     */
    private void lookupSubFiles(String binderId, FolderItem folder, final String name, final ResultCallback<String> callback) {
        // A separate interactor bound to a Board built from the target id, so the listing covers
        // the other binder's folder rather than this board. Its cache is cleared once either
        // answer arrives.
        final BinderFileFolderInteractorImpl folderService = new BinderFileFolderInteractorImpl();
        folderService.subscribeEvents(new Board(binderId), null, null);
        folderService.fetchMember(folder, new ResultCallback<List<FileItem>>() {
            @Override
            public void onSuccess(List<FileItem> result) {
                callback.onSuccess(MediaUtils.getUniqueNameFromItems(name, result));
                folderService.clearCache();
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message);
                // A failure still answers onSuccess, with null, and FileCopyCallback replaces null
                // with the file's own name.
                callback.onSuccess(null);
                folderService.clearCache();
            }
        });
    }

    /**
     * <p>
     * Fetch the current user's submission of the signature file.
     */
    final void refreshSignatureFile(final SignDocument file) {
        // Attaches to the file's first page and asks for the current user's submission. The
        // submission itself is not used. The outcome only chooses between onSignatureFileRefreshed
        // and showError2, and both first hide the progress that startSign showed.
        BinderInteractor pageService = new PageInteractorImpl();
        pageService.attachPage(file.getFirstPage(), null);
        pageService.retrieveSubmission(MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId(), new ResultCallback<Submission>() {
            @Override
            public void onSuccess(Submission result) {
                if (view != null) {
                    view.hideProgress();
                    view.onSignatureFileRefreshed(file);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                    view.showError2();
                }
            }
        });
    }

    /**
     * <p>
     * Update the file reference, then notify the view in either case.
     */
    final void updateFileReference(final Entity reference, final FileItem template) {
        // The view is sent onFileDeleted with the copy on success and on failure alike, so the
        // copy chain always ends in the view whatever attachSignatureFile reports.
        FileFeatures.attachSignatureFile(reference, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.onFileDeleted(template);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                if (view != null) {
                    view.onFileDeleted(template);
                }
            }
        });
    }

    @Override
    public void onPagesAdded(List<BinderPage> pages) {

    }

    @Override
    public void onEventsUpdated(List<SignDocument> list) {
        // Event mode 2 checks the open signature file for remote signing and conflicts, mode 3
        // only recolors its signees, and any other mode ignores the update.
        if (SignatureContext.getInstance().getEventMode() == 2) {
            if (signatureFile != null && list.contains(signatureFile) && view != null) {
                // While no local submission is in flight, a status other than 20 or 40 is reported
                // as signed on another client. Setting signingInProgress here makes later updates
                // skip this branch until a submission from this client resets the flag.
                if (!signingInProgress && signatureFile.getSignStatus() != 20 &&
                        signatureFile.getSignStatus() != 40) {
                    Log.w(TAG, "onSignatureFilesUpdated: Signed on another client.");
                    signingInProgress = true;
                    view.onSignatureFileUpdated(signatureFile, false);
                    return;
                }
                Submission lastSubmission = signatureFile.getMySignee();
                // While the next pending signee still has pending items, an own submission that is
                // not yet submitted is a conflict. Otherwise a conflict is raised when the own
                // submission's element count differs from the loaded fields and the first loaded
                // field's signee has the submission's id. For example, 3 loaded fields against a
                // count of 2 gives a conflict.
                if (signatureFile.getNextPendingSignee() != null && !signatureFile.getNextPendingSignee().getPending().isEmpty()) {
                    if (signatureFile.getMySignee() != null) {
                        if (lastSubmission != null && !lastSubmission.isSubmitted()) {
                            view.showConflict();
                            return;
                        }
                    }
                } else {
                    if (lastSubmission != null && lastSubmission.getElementsCount() != signatureElements.size()
                            && !signatureElements.isEmpty()) {
                        Entity signee = signatureElements.get(0).getSignee();
                        if (signee != null && lastSubmission.getId().equals(signee.getId())) {
                            view.showConflict();
                            return;
                        }
                    }
                }

                // The sign button is enabled only once every element of the own submission is
                // signed. With a count of 4 and 3 signed it stays disabled, and with 4 of 4 it is
                // enabled. Nothing changes here when there is no own submission.
                if (lastSubmission != null) {
                    int elementCount = lastSubmission.getElementsCount();
                    int signedCount = 0;
                    List<SignatureField> elements = lastSubmission.fetchElements();
                    for (SignatureField element : elements) {
                        if (element.isSigned()) {
                            signedCount++;
                        }
                    }
                    view.setSignButtonEnabled(elementCount > signedCount ? false : true);
                }
            }
        } else if (SignatureContext.getInstance().getEventMode() == 3) {
            if (signatureFile != null && list.contains(signatureFile) && view != null) {
                // applyElementColors takes indexes modulo the array lengths, so setElementColors
                // must have supplied non-empty arrays before a mode 3 update arrives.
                applyElementColors(signatureFile, fillColors, borderColors);
                view.refreshSignatureView();
            }
        }
    }

    @Override
    public void onEventsAdded(List<SignDocument> files) {

    }

    @Override
    public void onEventsRemoved(List<SignDocument> files) {
        // Reshows the open signature file when it is among the updated files, except while
        // deleteFile is deleting it.
        if (signatureFile != null && (SignatureContext.getInstance().getEventMode() == 2
                || SignatureContext.getInstance().getEventMode() == 3)) {
            if (files != null && files.contains(signatureFile) &&
                    !signatureFile.equals(pendingDeleteFile)) {
                if (view != null) {
                    view.showSignatureFile(signatureFile);
                }
            }
        }
    }

    @Override
    public void onFilesAdded(List<FileItem> fileItems) {

    }

    @Override
    public void onPagesRemoved(List<BinderPage> pages) {

    }

    @Override
    public void onFilesUpdated(List<FileItem> fileItems) {

    }

    @Override
    public void onPagesUpdated(List<BinderPage> binderPages) {

    }

    @Override
    public void onFilesRemoved(List<FileItem> fileItems) {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onCollaboratorUpdated(BoardCollaborator member, long updateBits) {

    }

    @Override
    public void onFlowChanged(BoardFlowApi.FlowHolder action) {

    }

    @Override
    public void onMemberChanged(FolderItem folder) {

    }

    @Override
    public boolean handleUnknownAction(int code, String params) {
        // Resets the action handler and returns false, so an unknown action is never reported as
        // handled here.
        ActionHandler.reset();
        return false;
    }

    @Override
    public void cleanup() {
        // Each service is released and set to null, so later callbacks and methods that test it
        // for null skip their work. view and binder keep their values, and detachView is what
        // clears the view.
        if (pageLoader != null) {
            pageLoader.release();
            pageLoader = null;
        }

        if (binderService != null) {
            binderService.release();
            binderService = null;
        }

        if (referenceService != null) {
            referenceService.clearCache();
            referenceService = null;
        }

        if (pageEditorTask != null) {
            pageEditorTask.clear();
            pageEditorTask = null;
        }

        // pinManager is reset but not set to null, so setPin still reaches it after cleanup.
        if (pinManager != null) {
            pinManager.reset();
        }

        if (signatureCache != null) {
            signatureCache.cleanup();
            signatureCache = null;
        }

        // Clearing binderLoaded lets the next onCompleted run its signing setup again. pagesLoaded
        // is left as it is.
        selectedFile = null;
        signatureFile = null;
        initCallback = null;
        binderLoaded = false;
        pendingEmailFile = null;
        pendingEmailPages = null;
        elementsRef.set(null);
        // Balances the register call in initialize.
        EventBus.getDefault().unregister(this);
    }

    /**
     * <p>
     * Rotate the page by 90 degrees.
     */
    @Override
    public void rotatePage(BinderPage page) {
        if (page == null) {
            Log.w(TAG, "<page> cannot be null!");
            return;
        }

        // A new page interactor is attached for each call, with no listener. The result is only
        // logged, and the view is not told directly.
        BinderInteractor pageService = new PageInteractorImpl();
        pageService.attachPage(page, null);
        pageService.rotatePage(90L, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.i(TAG, "rotate() success!");
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "rotate(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void updateWebNote(BinderPage page, String content) {
        // Empty content is refused as well as a null page.
        if (page == null || TextUtils.isEmpty(content)) {
            Log.w(TAG, "updateWebNote(), <page> or <path> cannot be null!");
            return;
        }

        BinderInteractor pageService = new PageInteractorImpl();
        pageService.attachPage(page, null);
        // On error 403 the view shows the editor as locked. Any other error is only logged.
        pageService.updateVector(content, true, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.i(TAG, "updateVector(), completed!");
                if (view != null) {
                    view.onPageUpdated(page);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "updateVector(), errorCode={}, message={}", errorCode, message);
                if (errorCode == 403) {
                    if (view != null) {
                        view.showEditorLocked();
                    }
                }
            }
        });
    }

    @Override
    public void onCompleted() {
        if (binderService != null) {
            // This part runs on every completion, unlike the guarded setup below. A result that
            // lacks a key keeps the earlier value of that field.
            binderService.fetchOwnerCap(new ResultCallback<Map<String, Object>>() {
                @Override
                public void onSuccess(Map<String, Object> result) {
                    if (result.containsKey("has_board_owner_delegate")) {
                        hasBoardOwnerDelegate = (Boolean) result.get("has_board_owner_delegate");
                    }
                    if (result.containsKey("tags")) {
                        tags = (Map<String, String>) result.get("tags");
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "fetchOwnerCap errorCode={},message={}", errorCode, message);
                }
            });
        }

        // Runs the signing setup at most once per load. onOnlineChanged with an up-to-date
        // result sets the same flag and runs the same steps, and cleanup clears it.
        if (!binderLoaded) {
            binderLoaded = true;
            if (signatureFile != null) {
                if (!pagesLoaded) {
                    reloadPages2(signatureFile);
                }
                if (view != null) {
                    view.onBinderLoaded(signatureFile);
                }
                loadSignElements();
            }
        }
    }

    /**
     * Returns the first unsigned field after elementId. The backward walk from the end stops at
     * elementId and overwrites next at each unsigned field, so the last one kept is the nearest
     * one after elementId. For example, with A signed, B unsigned, C given, D signed and E
     * unsigned, it returns E. If E were signed too, the forward loop would return B. With a null
     * id, or when nothing unsigned is found, the first field is returned.
     */
    @Override
    public SignatureField getNextElement(String elementId) {
        SignatureField next = null;
        // When signatureFile is set, signatureElements must already exist, which means
        // loadSignElements has run.
        if (signatureFile != null && !signatureElements.isEmpty()) {
            if (elementId != null) {
                ListIterator<SignatureField> iterator = signatureElements.listIterator(signatureElements.size());
                while (iterator.hasPrevious()) {
                    SignatureField element = iterator.previous();
                    if (element.getId().equals(elementId)) {
                        break;
                    }
                    if (!element.isSigned()) {
                        next = element;
                    }
                }
                if (next != null) {
                    return next;
                }
                for (SignatureField element : signatureElements) {
                    if (!element.isSigned() && !element.getId().endsWith(elementId)) {
                        return element;
                    }
                }
            }
            return signatureElements.get(0);
        }
        return null;
    }

    @Override
    public void queryBinder(String binderId, final FolderItem folder, final FileItem file) {
        // A local board is synced first, and BinderIdCallback and BinderQueryResultCallback then
        // call back here with the synced id. Any other board goes straight to making the name
        // unique in the target folder, and FileCopyCallback then copies the file.
        if (new Board(binderId).isLocal()) {
            LocalBoardManager.syncBoard(binderId, new BinderIdCallback(this, binderId, folder, file));
            return;
        }
        lookupSubFiles(binderId, folder, file.getName(), new FileCopyCallback(this, file, binderId, folder));
    }

    @Override
    public void deleteFile(FileItem selectedFile) {
        if (selectedFile == null) {
            Log.w(TAG, "< file> cannot be null!");
            return;
        }

        if (selectedFile instanceof SignDocument) {
            // Marks the file so onEventsRemoved does not reshow it while the delete is pending. A failed
            // delete leaves the mark set.
            pendingDeleteFile = (SignDocument) selectedFile;
            binderService.deleteSignatureFile(selectedFile, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    pendingDeleteFile = null;
                    if (view != null) {
                        view.refreshPages();
                    }

                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "deleteSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);
                }
            });
            return;
        }
        // Other files are deleted through a separate file-folder interactor on this board. The
        // outcome is only logged, and the view is not told.
        final BoardInteractor pageService = new BinderFileFolderInteractorImpl();
        pageService.subscribeEvents(binder, null, null);
        pageService.deleteBinders(Arrays.asList(selectedFile), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.e(TAG, "deleteFile(), success!");
                pageService.clearCache();
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "deleteFile(), errorCode={}, message={}", errorCode, message);
                pageService.clearCache();
            }
        });
    }

    @Override
    public void openPage(Entity file, final Bundle params, final boolean scroll) {

        // Nothing opens when the board does not allow feeds.
        if (FileFeatures.isFeedNotAllowed(binder))
            return;

        if (binderService != null) {
            // A position comment without an id has no entry to look up, so an empty FeedEntry is
            // opened in its place.
            if (file instanceof CommentPositionBinder && TextUtils.isEmpty(file.getId())) {
                if (view != null) {
                    view.openFeed(new FeedEntry(), params, scroll);
                }
                return;
            }
            binderService.findEntry(file, new ResultCallback<FeedEntry>() {
                @Override
                public void onSuccess(FeedEntry result) {
                    if (view != null) {
                        // A lookup that finds no entry opens nothing.
                        if (result != null) {
                            view.openFeed(result, params, scroll);
                        }
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "fetchFlow errorCode={},message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void onOnlineChanged(boolean mode) {
        Log.i(TAG, "onBinderLoadSuccess: upToDate={}", mode);
        // Every call refreshes privileges, the signature file list, teams, tags and bots, whether
        // or not the board is up to date.
        loadPrivileges();
        if (referenceService != null) {
            referenceService.fetchBinders(null);
        }
        if (binderService != null) {
            loadTeams();
            binderService.subscribeTags(new ResultCallback<List<KeyValue>>() {
                @Override
                public void onSuccess(List<KeyValue> result) {
                    checkSocialSuspended(result);
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "subscribeTags errorCode={},message={}", errorCode, message);
                }
            });
            // fetch bots
            binderService.fetchBots(new ResultCallback<List<FeedTag>>() {
                @Override
                public void onSuccess(List<FeedTag> result) {
                    if (view != null) {
                        view.showBots(result);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "fetchBots errorCode={},message={}", errorCode, message);
                }
            });
        }

        // A true mode means the board is up to date. Unlike onCompleted there is no once-only
        // guard, so each up-to-date call loads the sign elements again.
        if (mode) {
            binderLoaded = true;
            if (signatureFile != null) {
                if (!pagesLoaded) {
                    reloadPages2(signatureFile);
                }
                if (view != null) {
                    view.onBinderLoaded(signatureFile);
                }
                loadSignElements();
            }
        }
    }

    @Override
    public void onError(int code, String message) {
        // All three failure callbacks only log at debug level. None of them changes binderLoaded
        // or tells the view.
        Log.d(TAG, "onBinderLoadError==" + message);
    }

    @Override
    public void onRequestFailed(int code, String message) {
        Log.d(TAG, "onBinderLoadFailed==" + message);
    }

    @Override
    public void onFailure(int code, String message) {
        Log.d(TAG, "onBinderUpToDateFailed==" + message);
    }


    /** The sign document of the page on screen, or the board's signature file before one is set. */
    @Override
    public SignDocument getCurrentPage() {
        if (currentPage != null && currentPage.getFile() != null) {
            return currentPage.getFile();
        }
        return signatureFile;
    }

    @Override
    public void setCurrentPage(BinderPage page) {
        currentPage = page;
    }

    @Override
    public void setDisplayPage(Entity page) {
        displayPage = page;
    }

    /** Ready once both the binder and its pages have loaded. */
    @Override
    public boolean isReady() {
        return binderLoaded && pagesLoaded;
    }

    @Override
    public boolean isReadOnly() {
        // With no board yet, everything counts as read-only.
        return binder == null || binder.isReadOnly();
    }

    @Override
    public String getFullName() {
        return MyProfileInteractorImpl.getInstance().getCurrentUser().getName();
    }

    @Override
    public void setPreviewMode(boolean previewMode) {
        this.previewMode = previewMode;
    }

    @Override
    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    @Override
    public void setSessionActive(boolean active) {
        this.sessionActive = active;
    }

    @Override
    public void detachView() {
        // Releases only the page interactor and detaches the view; the binder-level services stay
        // until cleanup.
        if (pageInteractor != null) {
            pageInteractor.release();
            pageInteractor = null;
        }
        view = null;
    }

    @Override
    public void onPaused() {

    }

    @Override
    public void onCountChanged(int pageIndex) {

    }

    @Override
    public void onRefreshed() {

        if (view != null) {
            view.refreshPages();
        }
    }

    /**
     * <p>
     * Rename the specified page.
     */
    @Override
    public void renamePage(BinderPage page, String title) {
        if (page == null) {
            Log.w(TAG, "<page> cannot be null!");
            return;
        }

        BinderInteractor pageService = new PageInteractorImpl();
        pageService.attachPage(page, null);
        // The title is sent as given. On success the view refreshes its file list, and a failure
        // is only logged.
        pageService.renamePage(title, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.i(TAG, "rename(), success!");
                if (view != null) {
                    view.refreshFiles();
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "rename(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void renameFile(FileItem file, String name) {
        if (file == null) {
            Log.w(TAG, "< file> cannot be null!");
            return;
        }

        // The old extension is appended unless it is empty or ends in a digit. A file with
        // extension pdf renamed to Report becomes Report.pdf, while extension 001 leaves Report as
        // typed.
        name = !TextUtils.isEmpty(file.getExtension()) && !Pattern.compile("\\d+$").matcher(file.getExtension()).find() ? name + "." + file.getExtension() : name;
        BoardInteractor pageService = new BinderFileFolderInteractorImpl();
        pageService.subscribeEvents(binder, null, null);
        pageService.renameBinderItem(file, name, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.i(TAG, "renameFile(), success!");
                if (view != null) {
                    view.refreshFiles();
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "renameFile(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * <p>
     * Rotate the page directly, or let the user choose a rotation when the page already has one.
     */
    @Override
    public void rotatePageIfNeeded(BinderPage page) {

        if (page == null) {
            Log.w(TAG, "<page> cannot be null!");
            return;
        }
        if (!BinderFeature.isRotatable(page)) {
            Log.w(TAG, "The page cannot be rotated!");
            return;
        }

        // A page that is already rotated, or has a positive height, gets the rotate dialog. Only a
        // page with neither rotates at once by 90 degrees.
        if (page.getRotate() > 0 || page.getHeight() > 0) {
            if (view != null) {
                view.showRotateDialog(page);
            }
        } else {
            rotatePage(page);
        }
    }

    @Override
    public void submitViewTime() {

        BinderInteractor pageService = new PageInteractorImpl();
        // Requires signatureFile. The view time is recorded for the next pending signee through
        // the file's first page, and the outcome is only logged.
        pageService.attachPage(signatureFile.getFirstPage(), null);
        pageService.submitSigneeViewTime(signatureFile.getNextPendingSignee(), new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.i(TAG, "sumbitSigneeViewTime success");
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.i(TAG, "sumbitSigneeViewTime failed");
            }
        });
    }

    @Override
    public void exportPages(final String fileName, List<BinderPage> pages, boolean isDev) {
        if (pages == null || pages.isEmpty()) {
            return;
        }
        // All given pages are exported, but only the first page decides the shared name and the
        // file passed to the view.
        final BinderPage page = pages.get(0);
        final FileItem file = page.getFileResource();
        // The name is the file's name, else the page sequence. Type 70 adds .mp4 and type 20 adds
        // .html. Outside dev mode everything from the first dot on becomes .pdf. So sequence 3 on
        // a type 20 page gives 3.html in dev mode and 3.pdf otherwise, and report.v2.docx gives
        // report.pdf.
        String pageName = file != null ? file.getName() : "";
        if (TextUtils.isEmpty(pageName)) {
            pageName = String.valueOf(page.getSequence());
        }
        if (page.getPageType() == 70) {
            pageName = pageName + ".mp4";
        }
        if (page.getPageType() == 20) {
            pageName = pageName + ".html";
        }
        if (!isDev) {
            if (pageName.contains(".")) {
                pageName = pageName.substring(0, pageName.indexOf("."));
            }
            pageName = pageName + ".pdf";
        }
        if (view != null) {
            view.showProgress();
        }
        BoardInteractor pageService = new BinderFileFolderInteractorImpl();
        // Requires binderService, so this cannot run after cleanup.
        pageService.subscribeEvents(binderService.getBinder(), null, null);

        final String finalName = pageName;
        pageService.exportBinders(null, pages, new Listener() {
            @Override
            public void onDone(String s, String s1, String s2) {
                Log.d(TAG, "requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}", s, s1, s2);
                // The link is built from the base URL, /board/, the board id and the fileName
                // argument. The part of the returned download URL from its last &t= onward is
                // appended. So a download URL ending in &t=abc yields a link ending in the
                // fileName followed by &t=abc.
                String url = AppContext.getInstance().getBaseUrl() + "/board/" + binder.getBoardId() + fileName;
                String downloadUrl = s2.substring(s2.lastIndexOf("&t="), s2.length());
                url = url + downloadUrl;
                if (view != null) {
                    view.hideProgress();
                    view.shareLink(url, finalName, file);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                    view.showShareError(errorCode, message);
                }
            }
        });
    }

    /**
     * Registers an activity listener on the profile interactor whose callbacks only log.
     * loadSignElements calls this when the user has a signature but no stored description.
     */
    public void requestMyInitials() {

        MyProfileInteractorImpl.getInstance().addActivityListener(new Entity.Callback() {
            @Override
            public void onSuccess(String requestId, String result) {
                Log.i(TAG, "onComplete() called with: requestId = {}, result = {}", requestId, result);
            }

            @Override
            public void onProgress(String requestId, long current, long total) {

            }

            @Override
            public void onError(String requestId, int errorCode, String errorMessage) {
                Log.e(TAG, "onError() called with: requestId = {}, errorCode = {}, errorMessage = {}", requestId, errorCode, errorMessage);
            }
        });
    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void shareFile(final String fileName, final FileResource fileResource, final Entity binderItem) {

        if (fileResource == null) {
            return;
        }

        if (binderService != null) {
            if (view != null) {
                view.showProgress();
            }

            // A sign document given as the item is shared as itself. Otherwise the resource's own
            // file is shared.
            FileItem fileItem;
            if (binderItem != null && binderItem instanceof SignDocument) {
                fileItem = (SignDocument) binderItem;
            } else {
                fileItem = fileResource.getResourceFile();
            }

            // On boards of this type the link is built locally from the base URL, object id and
            // fileName, without asking the server.
            if (binder.getUserBoard().isBoardType500()) {
                String url = AppContext.getInstance().getBaseUrl() + "/board/" + binder.getObjectId() + fileName;
                if (view != null) {
                    String sharefileName = fileResource.getName();
                    // A sign document with a converted PDF is shared under its formatted template
                    // description plus .pdf. Both server answers below apply the same naming rule.
                    if (fileItem instanceof SignDocument) {
                        SignDocument signTemplate = (SignDocument) fileItem;
                        if (signTemplate.getConvertedPdf() != null) {
                            String signTemplateName = PathUtils.formatName(signTemplate.getTemplateDescription());
                            sharefileName = signTemplateName + ".pdf";
                        }
                    }
                    view.shareLink(url, sharefileName, fileItem);
                    view.hideProgress();
                }
            } else {
                final FileItem shareItem = fileItem;
                binderService.fetchPublicViewUrl(fileResource, new Listener() {
                    @Override
                    public void onDone(String viewUrl, String pictureUrl, String downloadUrl) {
                        Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                        if (view != null) {
                            String sharefileName = fileResource.getName();
                            if (shareItem instanceof SignDocument) {
                                SignDocument signTemplate = (SignDocument) shareItem;
                                if (signTemplate.getConvertedPdf() != null) {
                                    String signTemplateName = PathUtils.formatName(((SignDocument) shareItem).getTemplateDescription());
                                    sharefileName = signTemplateName + ".pdf";
                                }
                            }

                            view.shareLink(downloadUrl, sharefileName, shareItem);
                            view.hideProgress();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, message);
                        if (view != null) {
                            // When the public URL cannot be fetched, the resource's own URL is
                            // shared if it has one. The view shows the error only when that URL is
                            // empty.
                            String shareUrl = fileResource.getUrl();
                            if (TextUtils.isEmpty(shareUrl)) {
                                view.showShareError(errorCode, message);
                            } else {
                                String sharefileName = fileResource.getName();
                                if (shareItem instanceof SignDocument) {
                                    SignDocument signTemplate = (SignDocument) shareItem;
                                    if (signTemplate.getConvertedPdf() != null) {
                                        String signTemplateName = PathUtils.formatName(((SignDocument) shareItem).getTemplateDescription());
                                        sharefileName = signTemplateName + ".pdf";
                                    }
                                }
                                view.shareLink(shareUrl, sharefileName, shareItem);
                            }
                            view.hideProgress();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void openFilePicker() {
        if (this.view != null) {
            Bundle params = new Bundle();
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(binder.getUserBoard());
            params.putInt("action_id", 1100);
            params.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
            params.putString("binder_id", binder.getUserBoard().getBoardId());
            params.putBoolean("uploading_select", true);
            // Action id 1100 is also the payload code that onSubscribeEvent answers by showing the
            // selected files. The white list restricts the page types to those isSignableType
            // accepts.
            params.putIntegerArrayList("page_type_white_list", new ArrayList<Integer>(Arrays.asList(pageTypeWhiteList)));
            this.view.openPicker(params);
        }
    }

    @Override
    public void loadPageFlow(Entity entity) {
        if (FileFeatures.isFeedNotAllowed(binder))
            return;

        if (binderService != null) {
            binderService.findEntry(entity, new ResultCallback<FeedEntry>() {
                @Override
                public void onSuccess(FeedEntry result) {
                    if (view != null) {
                        if (result != null) {
                            view.refreshFlow(result.getId());
                        }
                    }
                    // After the flow refresh, the entry's members are observed, so later member
                    // changes refresh the flow again.
                    subscribeEditor(result);
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "errorCode={},message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void validatePassword(final FileItem file, final String password) {
        Log.i(TAG, "validatePassword");
        if (file != null) {
            final FileResource rsc = file.getOriginalResource();
            Log.i(TAG, "validatePassword: rsc={}", rsc);
            if (rsc != null) {
                if (view != null) {
                    // The password dialog opens before the content path is resolved. Once the path
                    // arrives, progress is hidden and the file opens with the given password.
                    view.showPasswordDialog(file);
                }
                rsc.updateContentPath(new Entity.Callback() {
                    @Override
                    public void onSuccess(String requestId, String result) {
                        Log.i(TAG, "validatePassword: file path={}", result);
                        if (view != null) {
                            view.hideProgress();
                            view.openDownloadedFile(file, result, password);
                        }
                    }

                    @Override
                    public void onProgress(String requestId, long current, long total) {

                    }

                    @Override
                    public void onError(String requestId, int errorCode, String errorMessage) {
                        Log.e(TAG, "validatePassword: errorCode={}, errorMessage={}", errorCode, errorMessage);
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                });
            }
        } else {
            Log.w(TAG, "validatePassword: no file object!");
        }
    }

    @Override
    public void requestPublicViewUrl(final FileItem file) {

        // A signature file needs no request. The PDF from getConvertedPdfWithCoc, or else the
        // original resource, is remembered for a type 2 email, and its URL fills all three link
        // slots.
        if (file instanceof SignDocument) {
            pendingEmailFile = ((SignDocument) file).getConvertedPdfWithCoc();
            if (pendingEmailFile == null) {
                pendingEmailFile = file.getOriginalResource();
            }
            if (view != null) {
                view.showPublicUrl(file, pendingEmailFile.getUrl(), pendingEmailFile.getUrl(), pendingEmailFile.getUrl());
            }
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        final BoardInteractor pageService = new BinderFileFolderInteractorImpl();
        pageService.subscribeEvents(binderService.getBinder(), null, null);
        pageService.shareBinder(file, new Listener() {
            @Override
            public void onDone(String viewUrl, String pictureUrl, String downloadUrl) {
                if (view != null) {
                    view.hideProgress();
                    // The shared file replaces any earlier one, but only when a view is still
                    // attached at the time of the answer.
                    pendingEmailFiles.clear();
                    pendingEmailFiles.add(file);
                    view.showPublicUrl(file, viewUrl, pictureUrl, downloadUrl);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                    view.showPublicUrlError(errorCode, message);
                }
            }
        });
    }

    @Override
    public void requestPageUrl(final BinderPage page) {
        if (view != null) {
            view.showProgress();
        }
        List<FileItem> files;
        List<BinderPage> pages;
        // A page that cannot be embedded is exported as its file, and an embeddable page as
        // itself. Exactly one of the two lists is non-null.
        if (!PagePreviewHelper.isEmbeddable(page)) {
            files = Arrays.asList(new FileItem[]{page.getFileResource()});
            pages = null;
        } else {
            pages = Arrays.asList(new BinderPage[]{page});
            files = null;
        }
        BoardInteractor pageService = new BinderFileFolderInteractorImpl();
        pageService.subscribeEvents(binder, null, null);
        pageService.exportBinders(files, pages, new Listener() {
            @Override
            public void onDone(String viewUrl, String pictureUrl, String downloadUrl) {
                if (view != null) {
                    view.hideProgress();
                    view.showPageUrl(page, viewUrl, pictureUrl, downloadUrl);
                }
                // Remembered for a type 1 email even when no view is attached any more.
                pendingEmailPages = Arrays.asList(new BinderPage[]{page});
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                    view.showPageUrlError(errorCode, message);
                }
            }
        });
    }

    /**
     * Handles payload code 126 by moving one file to the target binder and folder named in the
     * payload. The file is rebuilt from the ids of the parcelled BinderFileVO. Payloads without
     * extras, with an action module other than 0, or without such an entity are ignored. The name
     * is made unique against the names listed under arg_file_list, and the view hears of success
     * or failure.
     */
    private void moveFilesToFolder(Payload payload) {
        Bundle param = payload.getExtras();
        if (param == null) {
            return;
        }
        int module = param.getInt("action_module");
        if (module != 0) {
            return;
        }
        Object tmp = Parcels.unwrap(param.getParcelable("entity"));
        if (!(tmp instanceof BinderFileVO)) {
            return;
        }

        FileItem fileItem = new FileItem();
        BinderFileVO binderFileVO = (BinderFileVO) tmp;
        fileItem.setId(binderFileVO.getItemId());
        fileItem.setObjectId(binderFileVO.getObjectId());
        List<FileItem> selectedFiles = new ArrayList<>();
        selectedFiles.add(fileItem);

        BinderFolderVO binderFolderVO = (BinderFolderVO) Parcels.unwrap(payload.getExtras().getParcelable("BinderFolderVO"));
        // A missing folder extra gives a null target folder.
        FolderItem targetFolder = binderFolderVO != null ? binderFolderVO.toBinderFolder() : null;

        final UserBinder targetBinder = (UserBinder) payload.getTarget();
        BoardInteractor pageService = new BinderFileFolderInteractorImpl();
        pageService.subscribeEvents(binderService.getBinder(), null, null);
        List<String> ignorableNames = param.getStringArrayList("arg_file_list");
        List<String> uniqueNames = MediaUtils.getUniqueNames(selectedFiles, ignorableNames);
        pageService.removeMembers(selectedFiles, targetBinder, targetFolder, uniqueNames, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.onFilesMoved(targetBinder);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                if (view != null) {
                    view.onMoveFailed();
                }
                Log.e(TAG, "Error when moveFiles: errorCode = {}, message = {}", errorCode, message);
            }
        });
    }

    /**
     * Finds the first tag with that key and sets suspended to whether its value is "1". Tags after
     * the first match are not read, and a list without the key leaves suspended unchanged.
     */
    private void checkSocialSuspended(List<KeyValue> tags) {

        if (tags != null) {
            for (KeyValue tag : tags) {
                if (tag.getKey().equals("API_BELRAZO_SOCIAL_SUSPENDED")) {
                    suspended = "1".equals(tag.getValue());
                    if (view != null) {
                        view.showSocialSuspended();
                    }
                    return;
                }
            }
        }
    }

    /**
     * Each of the three move callbacks checks the suspended tag again, using the tags it carries.
     */
    @Override
    public void onMoved(List<KeyValue> tags) {
        checkSocialSuspended(tags);
    }

    @Override
    public void onMoveStarted(List<KeyValue> tags) {
        checkSocialSuspended(tags);
    }

    @Override
    public void onMoveFailed(List<KeyValue> tags) {
        checkSocialSuspended(tags);
    }

    @Override
    public void createTodo(String title, List<String> todee, final FileItem file) {
        // Nothing happens after cleanup, when pageLoader is null.
        if (pageLoader != null) {
            pageLoader.createTodo(title, todee, new ResultCallback<Todo>() {
                @Override
                public void onSuccess(Todo result) {
                    final Todo targetTodo = result;
                    if (targetTodo != null) {
                        final TodoProfileInteractor page = new TodoProfileInteractor();
                        page.openBoard(targetTodo, null);
                        List<Entity> attachList = new ArrayList<>();
                        attachList.add(file);
                        page.saveItems(attachList, false, new ResultCallback<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                Log.i(TAG, "addTodoAttachments: success");
                                page.release();
                            }

                            @Override
                            public void onError2(int errorCode, String message) {
                                Log.e(TAG, "createReferences(), errorCode={}, message={}", errorCode, message);
                                page.release();
                            }
                        });
                    }
                    if (view != null) {
                        view.closeTodoDialog();
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "createTodo(), errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.showTodoError(errorCode, message);
                    }
                }
            });
        }
    }

    @Override
    public Privileges getPrivileges() {
        // Access type 300 selects the owner privileges, 200 the editor privileges, and any other
        // type the viewer privileges. The result is null with no board, and also before
        // loadPrivileges has answered.
        if (binder != null) {
            if (binder.getAccessType() == 300) {
                return ownerPrivileges;
            } else if (binder.getAccessType() == 200) {
                return editorPrivileges;
            } else {
                return viewerPrivileges;
            }
        }
        return null;
    }

    private String readWebContent(String path) {

        if (TextUtils.isEmpty(path)) {
            Log.w(TAG, "readWebContent(), <vectorPath> is empty!");
            return null;
        }

        // Lines are joined without their line breaks. A read error returns what was read so far,
        // which is an empty string when it fails at once.
        StringBuilder contentBuilder = new StringBuilder();
        try (BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                contentBuilder.append(line);
            }
        } catch (IOException e) {
            Log.e(TAG, "readWebContent()", e);
        }
        return contentBuilder.toString();
    }

    @Override
    public void lockWebEditor(final BinderPage page, final String html, boolean locked, final String proj) {

        if (page == null) {
            Log.w(TAG, "lockWebEditor(), <page> cannot be null!");
            return;
        }

        BinderInteractor pageService = new PageInteractorImpl();
        pageService.attachPage(page, null);

        // Locking opens the editor only after the server grants the lock, and a refusal shows the
        // editor error. Unlocking only logs its result.
        if (locked) {
            pageService.requestPageEditorLock(new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.i(TAG, "requestPageEditor(), completed!");
                    if (view != null) {
                        view.showPageEditor(page, html, proj);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "requestPageEditor(), errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.showEditorError(errorCode, message);
                    }
                }
            });
        } else {
            pageService.removeEditorLock(new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Log.i(TAG, "removePageEditor(), completed!");
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "removePageEditor(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void setLocalMode(boolean local) {
        // Requires pageLoader, which exists from initialize until cleanup.
        pageLoader.setLocalMode(local, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.i(TAG, "setLocalMode(), completed!");
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.i(TAG, "setLocalMode(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * <p>
     * Check whether the given page can be edited.
     */
    @Override
    public boolean canEditPage(Entity file) {

        // Only a page can be edited, and only on a board that allows both page access and feeds.
        if (!FileFeatures.isBinderAccessibleForPage(binder)) {
            return false;
        }

        if (FileFeatures.isFeedNotAllowed(binder)) {
            return false;
        }

        if (file instanceof BinderPage) {
            return BinderFeature.isPageEditable((BinderPage) file);
        }

        return false;
    }

    /** The file chosen in the picker; onFileDeleted clears it when that file goes. */
    @Override
    public void selectFile(FileItem file) {
        selectedFile = file;
    }

    /** The signed-in user's role in the org, which decides what may be done with pages. */
    @Override
    public AccessPolicy getAccessPolicy() {
        return MepCoreManager.getInstance().getNotificationManager();
    }

    /**
     * The signee's next field to sign: the first unsigned one on the page with that id, else the
     * first unsigned one on another page, else the page's first; null before loadSignElements.
     */
    @Override
    public SignatureField getPageElement(String pageId) {
        if (signatureElements == null || elementPages == null || pageId == null) {
            return null;
        }
        SignatureField first = null;
        SignatureField elsewhere = null;
        for (SignatureField element : signatureElements) {
            BinderPage page = elementPages.get(element);
            boolean here = page != null && pageId.equals(page.getId());
            if (here && !element.isSigned()) {
                return element;
            }
            if (here && first == null) {
                first = element;
            } else if (!here && elsewhere == null && !element.isSigned()) {
                elsewhere = element;
            }
        }
        return elsewhere != null ? elsewhere : first;
    }

    /** Loads the pages of the open signature file again. */
    @Override
    public void reload() {
        if (signatureFile != null) {
            reloadPages2(signatureFile);
        }
    }

    /** Pages can be added only in a binder that is not read-only. */
    @Override
    public boolean hasAddPermission() {
        return !isReadOnly();
    }

    /** A signature can be created on an open signature file of a binder that is not read-only. */
    @Override
    public boolean canCreateSignature() {
        return signatureFile != null && !isReadOnly();
    }

    @Override
    public boolean isPageAccessible() {
        return FileFeatures.isBinderAccessibleForPage(binder);
    }

    @Override
    public boolean hasAnnotatedPages(Entity file) {
        // Looks at every page of the file the given page belongs to, not only that page, and
        // returns true at the first one with elements.
        if (file instanceof BinderPage) {
            for (BinderPage page : ((BinderPage) file).getFileResource().getPages()) {
                if (page.hasElements()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * <p>
     * Verify that the sign button should be displayed in the UI.
     */
    @Override
    public boolean isSignatureRequired() {
        // True while the board is suspended, or on an inactive board that does not allow feeds
        // when it has a bot. Any bot among all users counts. Failing that, the first bot among the
        // active users counts only if it is an org admin.
        if (suspended) {
            return true;
        } else if (FileFeatures.isFeedNotAllowed(binder) && binder.isInactive()) {
            boolean orgAdminBot = false;
            for (BoardCollaborator member : binder.getUsers()) {
                if (member.isBot()) {
                    orgAdminBot = true;
                    break;
                }
            }
            if (!orgAdminBot) {
                for (BoardCollaborator member : binder.getActiveUsers()) {
                    if (member.isBot()) {
                        orgAdminBot = member.isOrgAdmin();
                        break;
                    }
                }
            }
            if (orgAdminBot) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void downloadVectorPath(final BinderPage page) {

        if (page == null) {
            return;
        }

        String vecPath = page.getVectorPath();

        // Pages with no vector path, or with an eml or html one, are not downloaded and show no
        // progress.
        if (vecPath == null || vecPath.endsWith(".eml") ||
                vecPath.endsWith(".html")) {
            return;
        }

        if (view != null) {
            view.showProgress();
        }

        // The callback receives a local path. readWebContent reads it as UTF-8 text, and the view
        // gets both the text and the path.
        page.setVectorPath(new Entity.Callback() {
            @Override
            public void onSuccess(String requestId, String result) {
                Log.i(TAG, "downloadVectorPath(), result={}", result);
                if (view != null) {
                    view.hideProgress();
                    String html = readWebContent(result);
                    view.showWebContent(page, html, result);
                }
            }

            @Override
            public void onProgress(String requestId, long current, long total) {

            }

            @Override
            public void onError(String requestId, int errorCode, String errorMessage) {
                Log.e(TAG, "downloadVectorPath(), errorCode={}, errorMessage={}", errorCode, errorMessage);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Dispatches EventBus payloads by code and ignores unknown codes. Events arrive only between
     * initialize and cleanup.
     */
    @SuppressWarnings("unchecked")
    @Subscribe
    public void onSubscribeEvent(Payload payload) {
        int actionId = payload.getCode();
        // Codes: 169 updates a page, 124 copies a file and 126 moves one, 141 reports a signee
        // change, 112 emails public links, 227 changes the selection, 221 shows the empty state,
        // 1100 shows picked files, and 168 reports changed data.
        if (actionId == 169) {
            BinderPage page = (BinderPage) payload.getTarget();
            if (view != null) {
                view.onPageUpdated(page);
            }
        } else if (actionId == 124) {
            addFilesToFolder(payload);
        } else if (actionId == 126) {
            moveFilesToFolder(payload);
        } else if (actionId == 141) {
            handleSigneeChange(payload);
        } else if (actionId == 112) {

            // The link type picks what is emailed: 1 the pages from requestPageUrl, 2 the resource
            // and 3 the files, both from requestPublicViewUrl. Types 1 and 2 send nothing when
            // nothing is pending.
            int type = payload.getExtras().getInt("email_public_link_type");
            List<ContactInfo> selected = (List<ContactInfo>) payload.getTarget();
            List<String> emails = new ArrayList<>();
            if (selected != null) {
                for (ContactInfo contactInfo : selected) {
                    // A null selection sends to an empty address list.
                    emails.add(contactInfo.getEmail2());
                }
            }

            if (type == 2) {
                if (pendingEmailFile == null) {
                    return;
                }
                BoardFlowApi flowService = new BoardCreator();
                // A separate BoardCreator with no callback sends the type 2 email.
                flowService.setCallback(null);
                flowService.emailPublicViewUrl(pendingEmailFile, emails, null, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Log.d(TAG, "emailPublicViewUrl onCompleted");
                        pendingEmailFile = null;
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        Log.e(TAG, "emailPublicViewUrl emailPublicViewUrl errorCode = {}, message = {}", errorCode, message);
                        pendingEmailFile = null;
                    }
                });
            } else if (type == 1) {
                if (pendingEmailPages == null) {
                    return;
                }

                BoardInteractor pageService = new BinderFileFolderInteractorImpl();
                pageService.subscribeEvents(binder, null, null);
                pageService.updateMembers(null, null, pendingEmailPages, emails, null, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Log.d(TAG, "emailPublicViewUrl onCompleted");
                        pendingEmailPages = null;
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, message);
                        pendingEmailPages = null;
                    }
                });
            }
            // Type 3 sends even when pendingEmailFiles is still empty. The list is kept
            // afterwards.
            if (type == 3) {
                BoardInteractor pageService = new BinderFileFolderInteractorImpl();
                pageService.subscribeEvents(binder, null, null);
                pageService.updateMembers(null, pendingEmailFiles, null, emails, null, new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Log.d(TAG, "emailPublicViewUrl onCompleted");
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, message);
                    }
                });
            }
        } else if (actionId == 227) {
            Entity selected = (Entity) payload.getTarget();
            if (view != null) {
                view.onSelectionChanged(selected);
            }
        } else if (actionId == 221) {
            if (view != null) {
                view.showEmptyState();
            }
        } else if (actionId == 1100) {
            List<Item> selectedFiles = (List<Item>) payload.getTarget();
            int size = selectedFiles.size();
            // An empty selection is only logged. Each picked item is cast to FileItem before the
            // files are shown.
            if (size == 0) {
                Log.w(TAG, "Unexpected file number({}) selected for clip!", size);
            } else {
                if (view != null) {
                    List<FileItem> files = new ArrayList<FileItem>();
                    for (Item file : selectedFiles) {
                        files.add((FileItem) file.getItem());
                    }
                    view.showFiles(files);
                } else {
                    Log.w(TAG, "file selected for clip, but no view exists!");
                }
            }
        } else if (actionId == 168) {
            if (view != null) {
                view.onDataChanged();
            }
        }
    }

    /**
     * <p>
     * Whether sharing is allowed in the current binder.
     */
    @Override
    public boolean canShare() {
        if (FileFeatures.isFeedNotAllowed(binder)) {
            return false;
        }
        // Show_Share blocks sharing only when the tag is present with a value other than "1". No
        // tags, or no such key, allows sharing.
        if (tags != null && tags.containsKey("Show_Share") && !tags.get("Show_Share").equals("1")) {
            return false;
        }
        return true;
    }

    @Override
    public boolean canCopyHere() {
        // Same rule as canShare, applied to the Allow_CopyMove_AnotherBinder tag.
        if (tags != null && tags.containsKey("Allow_CopyMove_AnotherBinder")
                && !tags.get("Allow_CopyMove_AnotherBinder").equals("1")) {
            return false;
        }
        return true;
    }

    /**
     * <p>
     * Create a todo from user selected page.
     */
    @Override
    public void createTodoFromPage(String title, List<String> todee, BinderPage page) {
        Log.i(TAG, "createTodo: title={}, page={}", title, page);
        if (page != null) {
            FileItem file = page.getFileResource();
            Log.i(TAG, "createTodo: file={}", file);
            if (file != null) {
                createTodo(title, todee, file);
            }
        }
    }

    @Override
    public void onFileDeleted(final FileItem fileItem) {
        // Acts only on the selected file, and only while a view is attached. The view shows the
        // deletion only for board type code 80, but the selection is cleared for any type.
        if (view != null && selectedFile != null && selectedFile.equals(fileItem)) {
            if (fileItem.getBoardTypeCode() == 80) {
                view.showFileDeleted(fileItem);
            }
            selectedFile = null;
        }
    }

    @Override
    public void addAnnotation(BinderPage selectedPage, int page, int sequence, String content, String stamp, long stroke, List<String> ribbons) {

        // pageInteractor is rebuilt for this page first, because createPositionComment below runs
        // on it.
        subscribeEditor(selectedPage);

        String formated = null;
        String plain = null;
        // Each replacement is applied in turn with replaceAll, so the keys act as regular
        // expressions. If nothing changed, the plain text sent is empty; otherwise it is the
        // original content. For example, "hi" with no matching key is sent as "hi" with empty
        // plain text. Empty or null content is sent unchanged as both.
        if (!TextUtils.isEmpty(content)) {
            formated = content;
            for (Map.Entry<String, String> entry : TextReplacements.getReplacements().entrySet()) {
                formated = formated.replaceAll(entry.getKey().toString(), entry.getValue().toString());
            }
            if (formated.equals(content)) {
                plain = "";
            } else {
                plain = content;
            }
        } else {
            formated = content;
            plain = formated;
        }

        pageInteractor.createPositionComment(page, sequence, formated, plain, stamp, stroke, ribbons, null, null, new ResultCallback<CommentPositionBinder>() {
            @Override
            public void onSuccess(CommentPositionBinder result) {
                Log.i(TAG, "onCompleted() called with: response = {}", result);
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "onError() called with: errorCode = {}, message = {}", errorCode, message);
            }
        });

        // The view is told at once, before the server answers, and gets the last teams list.
        if (view != null) {
            view.onAnnotationsAdded(ribbons, teamsList);
        }
    }

    @Override
    public void addAudioComment(BinderPage selectedPage, String path, long duration) {
        // As in addAnnotation, pageInteractor is rebuilt for the page before the comment is
        // created on it.
        subscribeEditor(selectedPage);
        pageInteractor.createAudioComment(null, null, null, path, duration, new ResultCallback<app.model2.Note>() {
            @Override
            public void onSuccess(app.model2.Note result) {
                Log.i(TAG, "addAudioComment: done, comment={}", result);
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "addAudioComment: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Replaces any earlier member observer with one for this feed entry. Added or updated members
     * refresh the flow by the entry's id, and removals are ignored. fetchMembers starts the first
     * listing.
     */
    private void subscribeEditor(final FeedEntry page) {

        if (pageEditorTask != null) {
            pageEditorTask.clear();
            pageEditorTask = null;
        }

        this.pageEditorTask = new BinderFlowInteractor();
        this.pageEditorTask.observeMembers(page, null, new BoardMemberInteractor.MemberListListener() {
            @Override
            public void onMembersAdded(List<Feed> members) {
                if (view != null) {
                    view.refreshFlow(page.getId());
                }
            }

            @Override
            public void onMembersRemoved(List<Feed> unchanged) {

            }

            @Override
            public void onMembersUpdated(List<Feed> members) {
                if (view != null) {
                    view.refreshFlow(page.getId());
                }
            }
        });
        pageEditorTask.fetchMembers(null);
    }

    private void subscribeEditor(BinderPage page) {
        // Replaces pageInteractor on every call; detachView releases the current one. The page
        // events are received but not acted on.
        pageInteractor = new PageInteractorImpl();
        pageInteractor.attachPage(page, new BinderInteractor.PageEventListener() {
            @Override
            public void onPageVectorUpdated() {
            }

            @Override
            public void onElementsAdded(List<SignatureElement> elements) {
            }

            @Override
            public void onCommentsAdded(List<CommentPositionBinder> comments) {
            }

            @Override
            public void onPageUpdated() {
            }

            @Override
            public void onElementsUpdated(List<SignatureElement> elements) {
            }

            @Override
            public void onCommentsUpdated(List<CommentPositionBinder> comments) {
            }

            @Override
            public void onElementsRemoved(List<SignatureElement> elements) {
            }

            @Override
            public void onPageDeleted() {
            }

            @Override
            public void onCommentsRemoved(List<CommentPositionBinder> comments) {
            }
        });
        pageInteractor.setMessageSender(MEPClientDelegate.getCustomContentHandler());
        MEPClientDelegate.getChatCallbackListener();
        pageInteractor.setUploader(null);
    }

    @Override
    public boolean isAnnotationEnabled() {
        return binder.isHideRecordingCtrl();
    }

    @Override
    public void initialize(Board binder) {
        // Must run before attachView and any other use. It registers with EventBus, which throws
        // if the same subscriber is registered twice, so a second bind needs cleanup in between.
        this.binder = binder;
        pageLoader = new PageViewInteractorImpl();
        pageLoader.init(binder, this);
        binderService = new BoardCreator();
        referenceService = new BinderFileFolderInteractorImpl();
        referenceService.subscribeEvents(this.binder, null, this);
        binderId = binder.getBoardId();
        pinManager = new PinManager(ServiceLocator.getSdkClient(), this.binder.getBoardId());
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onCollaboratorsAdded(List<BoardCollaborator> teams) {
        loadTeams();
    }

    @Override
    public void onCollaboratorsUpdated(List<BoardCollaborator> list) {
        if (view != null) {
            view.showSocialSuspended();
        }
        loadTeams();
    }

    @Override
    public void onCollaboratorsRemoved(List<BoardCollaborator> teams) {
        loadTeams();
    }

    public void loadTeams() {
        if (this.binderService != null) {
            // Subscribes to teams, then retrieves more collaborators and appends them to the list
            // from the subscription. teamsList and the view both get that combined list. Either
            // failure is only logged.
            this.binderService.subscribeTeams(new ResultCallback<List<BoardCollaborator>>() {
                @Override
                public void onSuccess(final List<BoardCollaborator> list) {
                    binderService.retrieveTeams(new ResultCallback<List<BoardCollaborator>>() {
                        @Override
                        public void onSuccess(List<BoardCollaborator> result) {
                            list.addAll(result);
                            teamsList = list;
                            if (view != null) {
                                view.showTeamsList(list);
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            Log.e(TAG, "subscribeTeams errorCode={},message={}", errorCode, message);
                        }
                    });
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "retrieveMembers errorCode={},message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void setElementColors(String[] fillColors, String[] borderColors) {
        this.fillColors = fillColors;
        this.borderColors = borderColors;
    }

    @Override
    public void applyElementColors(SignDocument file, String[] fillColors, String[] borderColors) {
        if (file != null) {
            List<Submission> submissions = file.getSignees();
            if (submissions != null && !submissions.isEmpty()) {
                // Colors cycle by signee index, so with three fill colors the fourth signee reuses
                // the first color. Each non-null submission also gets a label from its pending
                // items and its own sequence as its base sequence, and is then passed to
                // SignatureContext.
                for (int i = 0; i < submissions.size(); i++) {
                    int fillIndex = i % fillColors.length;
                    int borderIndex = i % borderColors.length;
                    Submission submission = submissions.get(i);
                    if (submission != null) {
                        submission.setFillColor(Color.parseColor(fillColors[fillIndex]));
                        submission.setBorderColor(Color.parseColor(borderColors[borderIndex]));
                        submission.setLabel(SigneeLabels.getLabel(submission.getPending()));
                        submission.setBaseSequence(submissions.get(i).getSequence());
                        SignatureContext.getInstance().updateSubmission(submission);
                    }
                }
            }
        }
    }

    @Override
    public void setPin(String route, String string, boolean insert) {
        if (pinManager == null) {
            return;
        }
        // insert true creates the pin and false deletes it. The view's pin state changes only on
        // success.
        if (insert) {
            pinManager.createPin(route, string, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        view.setPinState(true);
                    }

                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "create pin errorCode=" + errorCode + " ," + "message=" + message);
                }
            });
        } else {
            pinManager.deletePin(route, string, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        view.setPinState(false);
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "delete pin errorCode=" + errorCode + " ," + "message=" + message);
                }
            });
        }
    }

    @Override
    public boolean isBoardOwnerDelegate() {
        return hasBoardOwnerDelegate;
    }

    @Override
    public List<SignatureElement> getPageElements(BinderPage page) {
        BinderInteractor pageService = new PageInteractorImpl();

        pageService.attachPage(page, null);
        pageService.retrieveElements(new ResultCallback<List<SignatureElement>>() {
            @Override
            public void onSuccess(List<SignatureElement> result) {
                elementsRef.set(result);
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errorCode, message);
            }
        });

        return elementsRef.get();

    }

    @Override
    public void moveSignature(BinderPage selectedPage, CommentPositionBinder element, float keyAlt, float mResolvedProjection) {
        subscribeEditor(selectedPage);
        // Both values are cast to int, so 10.9 becomes 10. The remaining update arguments are
        // null.
        pageInteractor.updateComment(element, (int) keyAlt, (int) mResolvedProjection, null, null, null, null, null, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "errorCode={},message={}", errorCode, message);
            }
        });
    }

    @Override
    public void loadSignElements() {
        Log.i(TAG, "startMySign: mIsBinderLoaded={}", binderLoaded);
        // A temporary board may collect elements before it has loaded.
        if (!binderLoaded && !binder.isTemp()) {
            Log.w(TAG, "startMySign: the binder is not loaded!");
            return;
        }
        // For a user with a signature, an empty flow description triggers requestMyInitials. A
        // base64 description is decoded and saved as mysignature.png in the data directory, the
        // same path getSignaturePath returns for it.
        if (MyProfileInteractorImpl.getInstance().getCurrentUser().hasSignature()) {
            if (TextUtils.isEmpty(MyProfileInteractorImpl.getInstance().getFlowDescription())) {
                requestMyInitials();
            } else {
                String signature = MyProfileInteractorImpl.getInstance().getFlowDescription();
                if (signature.contains("base64")) {
                    DialogUtils.saveBitmap(DialogUtils.decode(MyProfileInteractorImpl.getInstance().getFlowDescription()),
                            new File(AppContext.getDataDirPath() + "/mysignature.png"));
                }
            }
        }

        // A new initials image is drawn on every call.
        createInitialsImage();
        if (signatureElements == null) {
            signatureElements = new ArrayList<SignatureField>();
        } else {
            signatureElements.clear();
        }
        if (elementPages == null) {
            elementPages = new HashMap<SignatureField, BinderPage>();
        } else {
            elementPages.clear();
        }
        // Requires signatureFile. Each page is queried on its own and may answer in any order, so
        // the fields are added after this method has returned.
        List<BinderPage> pages = signatureFile.getPages();
        for (final BinderPage page : pages) {
            BinderInteractor pageService = new PageInteractorImpl();
            pageService.attachPage(page, null);
            pageService.retrieveElements(new ResultCallback<List<SignatureElement>>() {
                @Override
                public void onSuccess(List<SignatureElement> result) {
                    // The next pending signee is read when each page answers, not once in advance.
                    Entity signee = signatureFile.getNextPendingSignee();
                    for (int i = 0; i < result.size(); i++) {
                        SignatureElement element = result.get(i);

                        // Keeps only the fields on a page of the signature whose signee is the
                        // file's current signee.
                        if (FieldValueResolver.hasValue(element.getElementCurrentSignaturePage())) {
                            SignatureField element2 = element.newSvgTag();
                            if (!Objects.equals(element2, null)) {
                                Entity owner = element2.getSignee();
                                if (!Objects.equals(owner, null)) {
                                    if (signee != null && Objects.equals(owner.getId(), signee.getId())) {
                                        signatureElements.add(element2);
                                        elementPages.put(element2, page);
                                    }
                                } else {
                                    Log.w(TAG, "startMySign: cannot get signee from element!");
                                }
                            } else {
                                Log.w(TAG, "startMySign: cannot convert to signature element!");
                            }
                        }
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "subscribeElements - onError() called with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
        // The callback runs right away, before the page requests above have answered and filled
        // signatureElements.
        if (initCallback != null) {
            // answered once: the one answered (startMySign) loads the elements again
            ResultCallback<Void> started = initCallback;
            initCallback = null;
            started.onSuccess(null);
        }
    }

    @Override
    public boolean hasPendingAction(String command, String mimeType, String maintype) {
        return false;
    }

    @Override
    public boolean hasCompleteElements() {
        // True only when there is at least one signee and every signee has at least one element.
        // No file, or no signees, gives false.
        if (signatureFile != null) {
            List<Submission> signatures = signatureFile.getSignees();
            if (signatures != null && !signatures.isEmpty()) {
                for (Submission submission : signatures) {
                    if (submission.getElementsCount() <= 0) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    public void createInitialsImage() {

        // The stored initials text is used unless it is empty or the board is temporary. In those
        // cases the initials come from the current user.
        String initials = MyProfileInteractorImpl.getInstance().getCurrentUser().getInitialsText();
        if (TextUtils.isEmpty(initials) || binder.isTemp()) {
            initials = DisplayNames.initialsOfUser(MyProfileInteractorImpl.getInstance().getCurrentUser());
        }
        if (!TextUtils.isEmpty(initials)) {
            Paint paint = new Paint();
            int font = 100;
            int textWidth;
            int textHeight = 150;
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setTextSize(font);
            // The bitmap is 150 pixels high and 20 pixels wider than the text at size 100. The
            // baseline sits at half the height minus half of ascent plus descent, which centers
            // the glyphs vertically.
            textWidth = (int) paint.measureText(initials) + 20;
            Bitmap bitmap = Bitmap.createBitmap(textWidth, textHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawText(initials, 0, (textHeight / 2.0F) - (paint.ascent() + paint.descent()) / 2, paint);
            // Each call writes a new file named by the current time. SignatureContext is pointed
            // at it only after a successful write, and the bitmap is then recycled.
            String fileName = AppContext.getDataDirPath() + "/" + System.currentTimeMillis() + ".png";
            File initialsPath = new File(fileName);
            try {
                if (!initialsPath.exists()) {
                    Log.d(TAG, "downloadMyInitials is success ={}", initialsPath.createNewFile());
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            try (FileOutputStream out = new FileOutputStream(initialsPath)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                SignatureContext.getInstance().updateInitialsFile(fileName);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    @Override
    public SignDocument getSignatureFile() {
        return this.signatureFile;
    }

    @Override
    public void reloadPages2(SignDocument signatureFile) {
        Log.i(TAG, "reloadPages() called with: signatureFile = {}", signatureFile);
        // pagesLoaded drops to false at once. isReady then stays false until subscribePages
        // answers, and onCompleted and onOnlineChanged may start this again in the meantime.
        pagesLoaded = false;
        this.signatureFile = signatureFile;
        if (view != null) {
            view.showProgress();
        }

        // Each reload cleans up the previous subscriber on the base object and replaces it.
        if (signatureCache != null) {
            signatureCache.cleanup();
        }
        signatureCache = new ActionObjectSubscriber();
        signatureCache.subscribeToBaseObject(this.signatureFile);

        pageLoader.subscribePages(signatureFile, new ResultCallback<List<BinderPage>>() {
            @Override
            public void onSuccess(List<BinderPage> result) {
                pagesLoaded = true;
                Log.i(TAG, "subscribePages - onCompleted() called with: response = {}", result);
                if (view != null) {
                    view.hideProgress();
                    // PagerPresenter.this reads the field, not the parameter of the same name. An
                    // auto-save-note file is shown as a whole, and any other file as its pages.
                    if (PagerPresenter.this.signatureFile != null && PagerPresenter.this.signatureFile.isAutoSaveNote()) {
                        view.showSignatureFile(PagerPresenter.this.signatureFile);
                    } else {
                        ArrayList<BinderPage> pages = new ArrayList<>(result);
                        view.showPages(pages);
                    }
                }
            }

            @Override
            public void onError2(int errorCode, String message) {

                // Errors before the binder is loaded are dropped. onCompleted and
                // onOnlineChanged call this again while pagesLoaded is false.
                if (!binderLoaded) {
                    return;
                }
                Log.e(TAG, "subscribePages - onError() called with: errorCode = {}, message = {}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                    if (!!DialogUtils.isNetworkAvailable(AppContext.getAppContext())) {
                        view.showSignatureLoadError(PagerPresenter.this.signatureFile);
                        return;
                    }
                    if (PagerPresenter.this.signatureFile != null && PagerPresenter.this.signatureFile.isAutoSaveNote()) {
                        view.showSignatureFile(PagerPresenter.this.signatureFile);
                    }
                }
            }
        });
    }

    @Override
    public BinderPage getPageForElement(SignatureField element) {

        // elementPages must have been created by loadSignElements before this runs.
        if (elementPages.containsKey(element)) {
            return elementPages.get(element);
        }
        return null;
    }

    @Override
    public void startSignWithAnnotation2(Entity file, boolean annotation, boolean autoStart) {
        Log.i(TAG, "startSignWithAnnotation() called with: file = {}, withAnnotation = {}", file, annotation);
        // Stored before startSign, because SignatureFileCallback reads it from the presenter
        // later.
        withAnnotation = annotation;
        startSign(file, autoStart);
    }

    @Override
    public void onSynced() {
    }

    @Override
    public String getCurrentUserId() {
        return MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId();
    }

    @Override
    public String getInitialsPath() {
        return SignatureContext.getInstance().getInitialsPath();
    }

    @Override
    public String getSignaturePath() {
        // A temporary board uses SignatureContext's path. Otherwise a base64 description maps to
        // the mysignature.png that loadSignElements saved, and any other description is taken as
        // the path itself. The chosen path is also stored in SignatureContext. With no signature
        // the result is null.
        if (binder.isTemp()) {
            return SignatureContext.getInstance().getSignaturePath();
        }
        if (MyProfileInteractorImpl.getInstance().getCurrentUser().hasSignature()) {
            String path = MyProfileInteractorImpl.getInstance().getFlowDescription();
            if (path.contains("base64")) {
                path = AppContext.getDataDirPath() + "/mysignature.png";
            }
            SignatureContext.getInstance().setSignaturePath(path);
            return path;
        }
        return null;
    }

    @Override
    public void initSign(SignDocument file, ResultCallback<Void> callback) {
        Log.i(TAG, "initSign: signatureFile={}", file);
        // The file and callback are set before loadSignElements, which answers the callback at its
        // end. If loading is refused because the board has not loaded, the callback waits for a
        // later loadSignElements.
        signatureFile = file;
        initCallback = callback;
        loadSignElements();
    }

    /**
     * <p>
     * Make sure all elements are signed before submission.
     */
    @Override
    public void onSignConfirm(FileItem file, String userReference) {
        Log.i(TAG, "onSignConfirm() called with: file = {}", file);
        // A null id means no field is skipped in the check.
        if (!isAllSigned(null)) {
            Log.e(TAG, "onSignConfirm: not all elements signed");
            if (view != null) {
                view.showError2();
            }
            return;
        }

        // Set before the request so onEventsUpdated does not report this client's own submission as a
        // remote one.
        signingInProgress = true;

        binderService.submitSignatureFile(file, userReference, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.i(TAG, "submitSignatureFile - onCompleted() called with: response = {}", result);
                signingInProgress = false;
                if (view != null) {
                    view.onSignatureSubmitted();
                    view.onSignatureFileUpdated(signatureFile, false);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.i(TAG, "submitSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);
                signingInProgress = false;
                if (view != null) {
                    // Error 60100 shows not allowed, 409 a conflict, 400 an invalid signature, and
                    // anything else a general error. The flag is cleared in both outcomes.
                    if (errorCode == 60100) {
                        view.showNotAllowed();
                    } else if (errorCode == 409) {
                        view.showConflict();
                    } else if (errorCode == 400) {
                        view.showInvalidSignature();
                    } else {
                        view.showError2();
                    }
                }
            }
        });
    }

    @Override
    public void submitSelfSign(FileItem file, String userReference) {
        Log.i(TAG, "onSelfSignSubmit() called with: file = {}", file);
        // Unlike onSignConfirm, this submits without checking that the fields are signed. The same
        // flag still guards onEventsUpdated.
        signingInProgress = true;

        binderService.submitSignatureFile(file, userReference, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.i(TAG, "submitSignatureFile - onCompleted() called with: response = {}", result);
                signingInProgress = false;
                if (view != null) {
                    view.onSelfSignSubmitted();
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.i(TAG, "submitSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);
                signingInProgress = false;
                if (view != null) {
                    if (errorCode == 60100) {
                        view.showNotAllowed();
                    } else if (errorCode == 409) {
                        view.showConflict();
                    } else if (errorCode == 400) {
                        view.showInvalidSignature();
                    } else {
                        view.showError2();
                    }
                }
            }
        });
    }

    /**
     * <p>
     * Reject the sign action.
     */
    @Override
    public void declineSignature(SignDocument signatureFile, String reason) {
        Log.i(TAG, "declineSign() called with: signatureFile = {}, reason = {}", signatureFile, reason);
        if (view != null) {
            view.showProgress();
        }
        binderService.declineSignatureFile(signatureFile, reason, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.i(TAG, "declineSignatureFile - onCompleted() called with: response = {}", result);
                if (view != null) {
                    view.hideProgress();
                    view.onSignatureDeclined();
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "declineSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                }
                if (view != null) {
                    if (errorCode == 60100) {
                        view.showNotAllowed();
                    } else if (errorCode == 400 && "item object not found".equals(message)) {
                        view.showSignatureFile(null);
                    } else {
                        view.showError2();
                    }
                }
            }
        });
    }

    @Override
    public void onLoadStarted() {

    }

    @Override
    public void resetSignedElements() {
        Log.i(TAG, "resetSignedElements() called");
        if (signatureFile != null) {
            Submission submission = signatureFile.getNextPendingSignee();
            // Runs only when the next pending signee has nothing pending. Each element of that
            // submission is then passed to signElementOffline with null arguments through the
            // first page, and only failures are logged.
            if (submission != null && submission.getPending().isEmpty()) {
                BinderInteractor pageService = new PageInteractorImpl();
                pageService.attachPage(signatureFile.getFirstPage(), null);
                for (SignatureField element : submission.fetchElements()) {
                    pageService.signElementOffline(element, null, null, null, new ResultCallback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            Log.e(TAG, "signElementOffline onError() called with: errorCode = {}, message = {}", errorCode, message);
                        }
                    });
                }
            }
        }
    }

    /**
     * <p>
     * Return true only if all elements are signed
     */
    @Override
    public boolean isAllSigned(final String elementId) {
        if (signatureFile != null) {
            // In mode 1, any signee with at least one element is enough for true.
            if (SignatureContext.getInstance().getEventMode() == 1) {
                for (Submission submission : signatureFile.getSignees()) {
                    if (!submission.fetchElements().isEmpty()) {
                        return true;
                    }
                }
                return false;
            } else if (SignatureContext.getInstance().getEventMode() == 4) {
                hasSignElements = false;
                allOthersSigned = true;
                List<BinderPage> pages = signatureFile.getPages();
                for (final BinderPage page : pages) {
                    BinderInteractor pageService = new PageInteractorImpl();
                    pageService.attachPage(page, null);
                    pageService.retrieveElements(new ResultCallback<List<SignatureElement>>() {
                        @Override
                        public void onSuccess(List<SignatureElement> result) {
                            for (SignatureElement element : result) {
                                if (FieldValueResolver.hasValue(element.getElementCurrentSignaturePage())) {
                                    hasSignElements = true;
                                    SignatureField element2 = element.newSvgTag();
                                    if (!element2.getId().equals(elementId) && !element2.isSigned()) {
                                        allOthersSigned = false;
                                        return;
                                    }
                                }
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String message) {
                            Log.e(TAG, "onError() called with: errorCode = {}, message = {}", errorCode, message);
                        }
                    });
                }
                if (!hasSignElements) {
                    return false;
                }
                return allOthersSigned;
            } else {
                // In the remaining modes only the user's own submission is checked. Read-only
                // fields and elementId are skipped, and a field that is neither signed nor locally
                // signed gives false. With no own submission the result is true.
                Submission submission = signatureFile.getMySignee();
                if (submission != null) {
                    for (SignatureField element : submission.fetchElements()) {
                        if (element.isReadonly()) {
                            continue;
                        }
                        if (!element.getId().equals(elementId) && !element.isSigned()) {
                            if (!element.isLocallySigned()) {
                                return false;
                            }
                        }
                    }
                }
                return true;
            }
        }

        return false;
    }

    @Override
    public int countUnsignedElements() {
        int unsignedCount = 0;
        if (signatureFile != null) {
            List<SignatureField> elements = signatureFile.getMySignee().fetchElements();
            for (SignatureField element : elements) {
                if (element.isSigned()) {
                    if (!element.isReadonly() && !element.isSignatureRequired()) {
                        unsignedCount++;
                    }
                }
            }
        }
        return unsignedCount;
    }

    public void loadPrivileges() {
        BoardFlowApi boardService = this.binderService;
        if (boardService != null) {
            // Only the keys present in the result replace the stored sets. A failure sets fixed
            // defaults instead. The view refreshes its privileges in both cases.
            boardService.fetchOwnerCap(new ResultCallback<Map<String, Object>>() {
                @Override
                public void onSuccess(Map<String, Object> result) {
                    if (result.containsKey("board_owner_privileges")) {
                        ownerPrivileges = (Privileges) result.get("board_owner_privileges");
                    }

                    if (result.containsKey("board_editor_privileges")) {
                        editorPrivileges = (Privileges) result.get("board_editor_privileges");
                    }

                    if (result.containsKey("board_viewer_privileges")) {
                        viewerPrivileges = (Privileges) result.get("board_viewer_privileges");
                    }
                    if (view != null) {
                        view.refreshPrivileges();
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "fetchBinderMemberPrivileges errorCode = {}, message = {}", errorCode, message);
                    // default roles
                    ownerPrivileges = new Privileges(16380L);
                    editorPrivileges = new Privileges(16364L);
                    viewerPrivileges = new Privileges(12288L);
                    if (view != null) {
                        view.refreshPrivileges();
                    }
                }
            });
        }
    }

    /**
     * The page types accepted by isSignableType and offered by openFilePicker.
     */
    private static final Integer[] pageTypeWhiteList = {0, 10, 20, 50, 60};

    /**
     * <p>
     * Check if the page type of the specified page is in the white list.
     */
    @Override
    public boolean isSignableType(BinderPage page) {
        if (page == null) {
            return false;
        }
        int type = page.getPageType();
        for (int pageType : pageTypeWhiteList) {
            if (type == pageType) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void checkBookmark(Entity page) {
        Log.i(TAG, "checkBookmarkFlag: page={}", page);
        if (binderService != null && page != null) {
            binderService.findEntry(page, new ResultCallback<FeedEntry>() {
                @Override
                public void onSuccess(FeedEntry result) {
                    Log.i(TAG, "checkBookmarkFlag: completed");
                    if (view != null) {
                        // A missing entry shows as not bookmarked. A failure leaves the check mark
                        // unchanged.
                        view.setBookmarkChecked(result != null && result.isBookmarked());
                    }
                }

                @Override
                public void onError2(int errorCode, String message) {
                    Log.e(TAG, "checkBookmarkFlag: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * <p>
     * Add selected files to the the specified folder.
     */
    private void addFilesToFolder(Payload payload) {
        Bundle param = payload.getExtras();
        if (param == null) {
            return;
        }
        int module = param.getInt("action_module");
        if (module != 0) {
            return;
        }
        Object tmp = Parcels.unwrap(param.getParcelable("entity"));
        if (!(tmp instanceof BinderFileVO)) {
            return;
        }

        FileItem fileItem = new FileItem();
        BinderFileVO binderFileVO = (BinderFileVO) tmp;
        fileItem.setId(binderFileVO.getItemId());
        fileItem.setObjectId(binderFileVO.getObjectId());

        final BinderFolderVO binderFolderVO = (BinderFolderVO) Parcels.unwrap(payload.getExtras().getParcelable("BinderFolderVO"));
        final FolderItem targetFolder = binderFolderVO != null ? binderFolderVO.toBinderFolder() : null;
        // The payload target must be the destination UserBinder, and its board id names where the
        // copy goes.
        final UserBinder targetBinder = (UserBinder) payload.getTarget();
        boolean clearSignatures = BooleanResourceCache.getInstance().isEnabled(FeatureKeys.CLEAR_SIGNATURES);
        BoardInteractor pageService = new BinderFileFolderInteractorImpl();
        pageService.subscribeEvents(binder, null, null);
        pageService.setListener(MEPClientDelegate.getCustomContentHandler());

        // The name is made unique against the names the payload lists under arg_file_list. The
        // copy then carries the clear-signatures flag.
        List<String> ignorableNames = param.getStringArrayList("arg_file_list");
        String uniqueName = MediaUtils.getUniqueName(fileItem.getName(), ignorableNames);
        pageService.createBinder(Collections.singletonList(fileItem), targetBinder.getBoardId(),
                targetFolder, Collections.singletonList(uniqueName), clearSignatures, false,
                null, new ResultCallback<List<FileItem>>() {
                    @Override
                    public void onSuccess(List<FileItem> result) {
                        if (view != null) {
                            view.onFilesAdded(targetBinder);
                        }
                    }

                    @Override
                    public void onError2(int errorCode, String message) {
                        if (view != null) {
                            view.showCopyError(errorCode, message);
                        }
                    }
                });
    }

    private void handleSigneeChange(Payload payload) {
        // The account comes from the payload's data, not from its target.
        Entity account = (Entity) payload.getData();
        if (view != null) {
            view.onSigneeChanged(account);
        }
    }


    @Override
    public void downloadFile(FileItem file, final ResultCallback<String> callback) {
        // A missing file or resource fails at once with 404, without showing progress.
        final FileResource rsc = file != null ? file.getOriginalResource() : null;
        if (rsc == null) {
            callback.onError2(404, "no content");
            return;
        }
        if (view != null) {
            view.showProgress();
        }
        // updateContentPath answers with a local path once the content is available. Progress
        // events are ignored.
        rsc.updateContentPath(new Entity.Callback() {
            @Override
            public void onSuccess(String requestId, String path) {
                if (view != null) {
                    view.hideProgress();
                }
                callback.onSuccess(path);
            }

            @Override
            public void onProgress(String requestId, long current, long total) {
            }

            @Override
            public void onError(String requestId, int errorCode, String errorMessage) {
                Log.e(TAG, "downloadFile: errorCode={}, errorMessage={}", errorCode, errorMessage);
                if (view != null) {
                    view.hideProgress();
                }
                callback.onError2(errorCode, errorMessage);
            }
        });
    }

    @Override
    public void loadFile(final FileItem file) {
        // The file is selected first, so openFile finds it later. The path reaches the view only
        // when the view implements PageActionListener.
        selectFile(file);
        downloadFile(file, new ResultCallback<String>() {
            @Override
            public void onSuccess(String path) {
                if (view instanceof action.PageActionListener) {
                    ((action.PageActionListener) view).onFileReady(file, path, null, null);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "loadFile: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public boolean isPasswordRequired(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // Opening the file with PdfRenderer is the test. A SecurityException, which the renderer
        // throws for a password-protected PDF, means a password is needed. A successful open, or
        // any IO error, means it is not. Both resources are closed either way.
        try (android.os.ParcelFileDescriptor fd = android.os.ParcelFileDescriptor.open(new File(path),
                android.os.ParcelFileDescriptor.MODE_READ_ONLY);
             android.graphics.pdf.PdfRenderer renderer = new android.graphics.pdf.PdfRenderer(fd)) {
            return false;
        } catch (SecurityException e) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** A PDF of the selected file opens in the view's PDF viewer, after its password where it needs one. */
    @Override
    public boolean openFile(String path, String password, String destPath) {
        // Only a path ending in .pdf, in any letter case, is handled. False means nothing was
        // opened.
        if (view == null || path == null || !path.toLowerCase().endsWith(".pdf")) {
            return false;
        }
        if (password == null && isPasswordRequired(path)) {
            view.showPasswordDialog(selectedFile);
        } else {
            view.openDownloadedFile(selectedFile, path, password);
        }
        return true;
    }

    @Override
    public void signPage(BinderPage page) {
        // Signs without auto start, so the created file is shown as created rather than updated
        // and refreshed at once.
        startSign(page, false);
    }

    /** The page view's sign confirm (saveNoteContent): the signed file is submitted, as onSignConfirm does. */
    @Override
    public void saveContent(FileItem file, String text) {
        onSignConfirm(file, text);
    }

    /** The field's value is kept as a tag of the page, under the field's label. */
    @Override
    public void saveFieldValue(BinderPage page, String label, boolean signed, String content) {
        if (page == null || TextUtils.isEmpty(label)) {
            return;
        }
        new PageInteractorImpl().updatePageTag(page, label, content, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.onPageUpdated(page);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                Log.e(TAG, "saveFieldValue: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void selectNote(BinderPage page) {
        currentPage = page;
        // The current page and the selected file both follow the note, and a null page clears
        // both.
        selectedFile = page != null ? page.getFileResource() : null;
        if (view != null) {
            view.onSelectionChanged(page);
        }
    }

    @Override
    public void resetSettings() {
        previewMode = false;
        recording = false;
        sessionActive = false;
    }

    /** Pages may be added where the binder allows it; a given name must not be blank. */
    @Override
    public boolean canAddNamed(String name) {
        return hasAddPermission() && (name == null || !name.trim().isEmpty());
    }

    @Override
    public void updateActionBar(Entity entity) {
        // a sign document's pages keep the sign item (Next, Done) as updateMenuState sets it; refreshPrivileges hides it
        if (view != null && !(entity instanceof SignDocument)) {
            view.refreshPrivileges();
        }
        // The bookmark check runs for every entity, sign documents included.
        checkBookmark(entity);
    }

    @Override
    public void submitFile(String title, FolderItem folder, FileItem file) {
        Log.i(TAG, "submitFile: title={}, folder={}", title, folder);
        if (file != null) {
            // The title and folder are only logged. The file is signed with auto start, so the new
            // signature file is updated and refreshed without stopping at the created view.
            startSign(file, true);
        }
    }
}
