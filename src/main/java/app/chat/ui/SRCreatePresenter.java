/*
 * Drives a picker screen that creates a service request from a chosen channel entity and then
 * uploads the attached files into it. attachView loads and filters the channel list.
 * onFileSelected may first read a template board to fill role emails and automation variables, and
 * createServiceRequest then asks the binder interactor to create the request. When files are
 * attached, the presenter registers on binderController and waits for onOnlineChanged, which
 * builds the upload and folder interactors for the new board and starts uploadResources.
 * pendingUploads counts the files still outstanding, and finishIfDone closes the view once it
 * reaches zero.
 */
package app.chat.ui;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.media2.ErrorDialogUtil;
import app.media2.FileUtil;
import app.media2.MediaUtils;
import app.livechat.MEPClientDelegate;
import app.binder2.MepCoreManager;
import app.core.InteractorFactory;
import app.interactor.BoardInteractor;
import app.interactor.ContentInteractor;
import app.interactor.BinderFileFolderInteractorImpl;
import app.interactor.BoardFlowApi;
import app.interactor.BoardCreator;
import app.interactor.Variables;
import app.interactor.ViewTokenInteractor;
import app.interactor.ResultCallback;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.SrChannelListInteractorImpl;
import app.model2.BinderEntity;
import app.model2.UserBinder;
import app.model2.Board;
import app.model2.FileItem;
import app.model2.FolderItem;
import app.model2.BoardCollaborator;
import app.model2.UserRelation;
import app.model2.Workflow;
import app.file.FileInfo;
import app.conversation.Conversation;
import chat.PermissionCallback;
import chat.ChatPresenter;
import com.belrazo.binder.ui.util.DialogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the picker callback through onFileSelected, as the flow listener for the created
 * request, and as a ChatPresenter for upload permission checks.
 */
public class SRCreatePresenter implements ItemListContract.ItemPickerCallback, BoardFlowApi.FlowChangeListener, ChatPresenter {

    private static final String TAG = "SRCreatePresenter";

    private ItemListContract.ItemListListener view;
    private SrChannelListInteractorImpl binderLoader;
    private BoardFlowApi binderController;
    private BoardInteractor fileLoader;
    private ContentInteractor fileUploader;
    /**
     * The created request, set only when files are attached; its board id is the target of every
     * upload.
     */
    private UserBinder serviceRequest;
    /**
     * Files still outstanding: uploadResources sets it to the list size, and it drops by one as
     * each file uploads, is skipped or fails, so zero means the batch has ended.
     */
    private int pendingUploads = 0;
    /**
     * Files kept from createServiceRequest until onOnlineChanged uploads them.
     */
    private List<FileInfo> pendingFiles;

    /**
     * Must run before attachView, which calls binderLoader, and before createServiceRequest
     * registers on binderController.
     */
    @Override
    public void initialize(Void model) {
        binderLoader = new SrChannelListInteractorImpl();
        binderController = new BoardCreator();
    }

    /**
     * Finds a title for name that doesn't clash with the items already in parent. With no
     * fileLoader it reports success with null; a failed fetch reaches onError2.
     */
    private void subscribeSubFiles(FolderItem parent, final String name, final ResultCallback<String> callback) {
        if (fileLoader == null) {
            callback.onSuccess(null);
            return;
        }
        fileLoader.fetchMember(parent, new ResultCallback<List<FileItem>>() {
            @Override
            public void onSuccess(List<FileItem> result) {
                String uniqueName = MediaUtils.getUniqueNameFromItems(name, result);
                callback.onSuccess(uniqueName);
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, errorMsg);
                callback.onError2(errorCode, errorMsg);
            }
        });
    }

    /**
     * Checks run in order: the path policy first, reported as error 2050, then emptiness, then a
     * size check that only calls view.onStart and does not stop the uploads.
     */
    private void uploadResources(FolderItem parent, List<FileInfo> fileInfos) {
        List<String> filePaths = new ArrayList<>();
        for (FileInfo fileInfo : fileInfos) {
            filePaths.add(fileInfo.getFilePath());
        }
        if (!ErrorDialogUtil.arePathsAllowed(filePaths)) {
            if (view != null) {
                view.onError(2050, null);
            }
            return;
        }

        if (ErrorDialogUtil.isEmptyList(fileInfos)) {
            return;
        }

        if (FileUtil.exceedsSizeLimit(fileInfos)) {
            if (view != null) {
                view.onStart();
            }
        }

        // Set before the loop so that a callback finishing during the loop counts down from the
        // full total. Example: with 3 files the count goes 3, 2, 1, 0, and only the end of the
        // last file closes the view.
        pendingUploads = fileInfos.size();
        for (FileInfo fileInfo : fileInfos) {
            // parent is null here as passed from onOnlineChanged, so titles are checked against
            // the root folder's items.
            this.uploadResource(parent, fileInfo, null);
        }
    }

    /**
     * Keeps resources in pendingFiles before the call, because onOnlineChanged uploads them later.
     * displayName2 carries the template board id when there is one; without a template, emailMap
     * and automationEmails are null.
     */
    private void createServiceRequest(BinderEntity sr, String srName, String dueDate,
                                      List<FileInfo> resources, String displayName1, String displayName2,
                                      Map<String, String> emailMap, List<Variables> automationEmails) {
        Log.d(TAG, "createServiceRequest: ");
        pendingFiles = resources;
        InteractorFactory.getInstance().createBinderInteractor().createACDSRBinder(srName, dueDate, sr.getSequence(), false, true, displayName1, displayName2, emailMap, automationEmails, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder result) {
                // A null result or an empty file list ends the flow here: the progress is hidden, and a
                // request made closes the view. serviceRequest is set only in this branch, and onOnlineChanged reads its
                // board id.
                if (result != null && pendingFiles != null && pendingFiles.size() > 0) {
                    serviceRequest = result;
                    // The listener is registered before getMeetInfo is called; the uploads
                    // themselves start only in onOnlineChanged.
                    binderController.addFlowChangeListener(SRCreatePresenter.this);
                    binderController.getMeetInfo(serviceRequest, null);
                } else {
                    if (view != null) {
                        view.hideProgress();
                    }
                    if (result != null) {
                        // With no files, pendingUploads is still 0 on a first run, so finishIfDone
                        // closes the view at once.
                        finishIfDone();
                    }
                }
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    // The current user's email fills the given role; every other role keeps its placeholder.
    private Map<String, String> mapRoleEmails(Map<String, String> roleEmails, final String userRole) {
        Set<String> variables = roleEmails.keySet();
        Map<String, String> emailMap = new HashMap<>();
        for (String variable : variables) {
            if (TextUtils.equals(variable, userRole)) {
                emailMap.put(variable, MyProfileInteractorImpl.getInstance().getCurrentUser().getEmail());
            } else {
                // Example: keys Client and Agent with userRole Client give Client mapped to the
                // current email and Agent mapped to "${Agent}".
                emailMap.put(variable, String.format("${%s}", variable));
            }
        }
        return emailMap;
    }

    /**
     * Mutates the workflow's own variables: each one labeled with role gets the current user's
     * email as its string value when that email is non-empty. Returns the variables of type
     * AutomationRoleEmail in workflow order, including any just updated.
     */
    private List<Variables> collectAutomationEmails(Workflow workflow, String role) {
        List<Variables> allVariables = workflow.getVariables();
        List<Variables> automationEmails = new ArrayList<>();
        if (allVariables.isEmpty()) {
            // An empty workflow yields an empty list, never null, so the request call always gets
            // a list here.
            return automationEmails;
        }
        Iterator<Variables> iterator = allVariables.iterator();
        Variables variable;
        String clientEmail = MyProfileInteractorImpl.getInstance().getCurrentUser().getEmail();
        while (iterator.hasNext()) {
            variable = iterator.next();
            if (variable.getLabel().equals(role) && !TextUtils.isEmpty(clientEmail)) {
                variable.setString_value(clientEmail);
            }
            if (variable.getType().equals("AutomationRoleEmail")) {
                automationEmails.add(variable);
            }
        }
        return automationEmails;
    }

    /**
     * Uses <= 0 so that a count pushed below zero still closes the view; onCancel is called before
     * the progress is hidden.
     */
    private void finishIfDone() {
        if (pendingUploads <= 0) {
            if (view != null) {
                view.onCancel();
                view.hideProgress();
            }
        }
    }

    /**
     * Closes the view only when this error ended the last pending file, but every error reaches
     * the view. With 3 files, one failure shows its error while the other two carry on.
     */
    private void reportUploadError(int errorCode, String errorMsg) {
        if (pendingUploads <= 0) {
            if (view != null) {
                view.onCancel();
                view.hideProgress();
            }
        }
        if (view != null) {
            view.onError(errorCode, errorMsg);
        }
    }

    /**
     * Each file first gets a clash-free title from subscribeSubFiles, then uploads by URI if
     * present or else by file path. A file with neither, or with an empty title, counts as ended
     * without an upload. callback is null when called from uploadResources.
     */
    private void uploadResource(final FolderItem parent, final FileInfo fileInfo,
                                final ResultCallback<FileItem> callback) {
        subscribeSubFiles(parent, fileInfo.getName(), new ResultCallback<String>() {
            @Override
            public void onSuccess(String title) {
                // An empty or null title, which subscribeSubFiles gives when fileLoader is null,
                // counts the file as done.
                if (TextUtils.isEmpty(title)) {
                    pendingUploads--;
                    finishIfDone();
                    return;
                }
                if (fileUploader != null) {
                    ResultCallback<FileItem> callback2 = new ResultCallback<FileItem>() {
                        @Override
                        public void onSuccess(FileItem result) {
                            Log.d(TAG, "uploadResourceFile onCompleted");
                            pendingUploads--;
                            finishIfDone();
                            if (callback != null) {
                                callback.onSuccess(result);
                            }
                        }

                        @Override
                        public void onError2(int errorCode, String errorMsg) {
                            Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMsg);
                            pendingUploads--;
                            reportUploadError(errorCode, errorMsg);
                            if (callback != null) {
                                callback.onError2(errorCode, errorMsg);
                            }
                        }
                    };
                    // The URI takes precedence over the file path when both are set.
                    if (fileInfo.getUri() != null) {
                        fileUploader.uploadUriFile(null, parent,
                                fileInfo.getUri(), title, false, null, callback2);
                    } else if (!TextUtils.isEmpty(fileInfo.getFilePath())) {
                        fileUploader.uploadResourceFile2(null, parent,
                                fileInfo.getFilePath(), title, false, null, callback2);
                    } else {
                        pendingUploads--;
                        finishIfDone();
                    }
                }
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMsg);
                pendingUploads--;
                reportUploadError(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void attachView(ItemListContract.ItemListListener view) {
        this.view = view;
        // Loads the channel entities for the current user's flow id; the result is filtered before
        // the view sees it.
        binderLoader.fetchMembers(MyProfileInteractorImpl.getInstance().getFlowId(), new ResultCallback<List<BinderEntity>>() {
            @Override
            public void onSuccess(List<BinderEntity> binderEntities) {
                Log.d(TAG, "retrieveSRChannels: ");
                List<UserRelation> relationList = MepCoreManager.getInstance().getConnectionManager().getMembers();
                Iterator<UserRelation> relationIterator = relationList.iterator();
                while (relationIterator.hasNext()) {
                    UserRelation relation = relationIterator.next();
                    // Deleted relations are dropped from this list; only the count that remains
                    // matters below.
                    if (relation.isDeleted()) {
                        relationIterator.remove();
                    }
                }
                Iterator<BinderEntity> iterator = binderEntities.iterator();
                while (iterator.hasNext()) {
                    BinderEntity entity = iterator.next();
                    if (entity.isDeleted()) {
                        iterator.remove();
                        continue;
                    }
                    // Unassigned-client-only entities are hidden whenever at least one live
                    // relation exists, so they show only for a user with no connections.
                    if (entity.isUnassignedClientOnly()) {
                        if (relationList.size() > 0) {
                            iterator.remove();
                            continue;
                        }
                    }
                }
                if (SRCreatePresenter.this.view != null) {
                    SRCreatePresenter.this.view.onItemsLoaded(binderEntities);
                }
            }

            @Override
            public void onError2(int errorCode, String errorMsg) {
                // Load errors are only logged; the view gets neither items nor an error.
                Log.e(TAG, "retrieveSRChannels: errorCode={}, message={}", errorCode, errorMsg);
            }
        });
    }

    @Override
    public void detachView() {
        // Every view call in this class is null-checked, so async results that arrive after detach
        // are dropped.
        this.view = null;
    }

    /**
     * This listener callback and the ones after it, through onCollaboratorsUpdated, only log a
     * fixed tag text that differs from the method name; the presenter takes no action on these
     * events.
     */
    @Override
    public void onRefreshed() {
        Log.d(TAG, "onBinderUpdated");
    }

    @Override
    public void onCollaboratorsAdded(List<BoardCollaborator> collaborators) {
        Log.d(TAG, "onBinderMembersCreated");
    }

    @Override
    public void onCompleted() {
        Log.d(TAG, "onBinderThumbnailUpdated");
    }

    @Override
    public void onStarted() {
        Log.d(TAG, "onBinderSessionsUpdated");
    }

    @Override
    public void onCollaboratorUpdated(BoardCollaborator collaborator, long timestamp) {
        Log.d(TAG, "onBinderMemberTyping");
    }

    @Override
    public void onCancelled() {
        Log.d(TAG, "onBinderDeleted");
    }

    @Override
    public void onPaused() {
        Log.d(TAG, "onBinderRoutingStatusUpdated");
    }

    @Override
    public void onCountChanged(int type) {
        Log.d(TAG, "onBaseObjectContentEdited");
    }

    @Override
    public void onFlowChanged(BoardFlowApi.FlowHolder binderHolder) {
        Log.d(TAG, "onUserEnterBinder");
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.d(TAG, "onBinderLoadFailed");
    }

    @Override
    public void onLoadStarted() {
        Log.d(TAG, "onBinderUpToDate");
    }

    @Override
    public void onFailure(int errorCode, String errorMsg) {
        Log.d(TAG, "onBinderLoadError");
    }

    @Override
    public void onRequestFailed(int errorCode, String errorMsg) {
        Log.d(TAG, "onBinderUpToDateFailed");
    }

    @Override
    public void onCollaboratorsRemoved(List<BoardCollaborator> memberList) {
        Log.d(TAG, "onBinderMembersDeleted");
    }

    @Override
    public void onSynced() {
        Log.d(TAG, "onBinderRSVPUpdated");
    }

    @Override
    public void onCollaboratorsUpdated(List<BoardCollaborator> memberList) {
        Log.d(TAG, "onBinderMembersUpdated");
    }

    /**
     * Progress shows first, and each exit that doesn't reach createServiceRequest hides it again:
     * no template, no workflow, or a failed read.
     */
    @Override
    public void onFileSelected(final BinderEntity sr, final String srName, final String dueDate,
                               final List<FileInfo> resources) {
        if (view != null) {
            view.showProgress();
        }
        // With a template board id, the template is read through its view token to fill the role
        // emails. Without one, the request is created with no template data.
        if (!TextUtils.isEmpty(sr.getTemplateBoardId())) {
            ViewTokenInteractor readBinderModel = new ViewTokenInteractor();
            readBinderModel.setViewToken(sr.getTemplateViewtoken());
            readBinderModel.readBinder(null, new ResultCallback<Board>() {
                @Override
                public void onSuccess(Board template) {
                    Log.d(TAG, "readBinder: success");
                    if (template != null) {
                        Workflow workflow = template.getLastWorkflow();
                        if (workflow != null) {
                            Map<String, String> roleEmails = workflow.getRoleValues();
                            String userRole = sr.getTemplateVariableName();
                            Map<String, String> emailMap = mapRoleEmails(roleEmails, userRole);
                            List<Variables> automationEmails = collectAutomationEmails(workflow, userRole);
                            createServiceRequest(sr, srName, dueDate, resources, null,
                                    sr.getTemplateBoardId(), emailMap, automationEmails);
                        } else if (view != null) {
                            view.hideProgress();
                        }
                    } else {
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMsg) {
                    Log.e(TAG, "readBinder: errorCode={}, message={}", errorCode, errorMsg);
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        } else {
            createServiceRequest(sr, srName, dueDate, resources, null, null, null, null);
        }
    }

    /**
     * isValidChatContent is checked first, so a conversation failing both checks gets onLoading, not
     * onDone. The interactor hears true only when both checks pass.
     */
    @Override
    public void checkUploadAllowed(final Conversation conversation, final PermissionCallback interactor) {
        // Each branch answers the interactor exactly once; the view is told only on the two
        // refusal paths.
        if (!DialogUtils.isValidChatContent(conversation)) {
            if (interactor != null) {
                interactor.onResult(false);
            }
            if (view != null) {
                view.onLoading();
            }
        } else if (!DialogUtils.isSupportedChatContent(conversation)) {
            if (interactor != null) {
                interactor.onResult(false);
            }
            if (view != null) {
                view.onDone();
            }
        } else {
            if (interactor != null) {
                interactor.onResult(true);
            }
        }
    }

    /**
     * Builds the page interactor for the new request's board and a folder interactor on the same
     * board, then uploads pendingFiles to the root. It reads serviceRequest, which only the
     * file-bearing branch of createServiceRequest sets, so it must come after that branch.
     * fromRouting is not used.
     */
    @Override
    public void onOnlineChanged(boolean fromRouting) {
        fileUploader = InteractorFactory.getInstance().createPageInteractor();
        Board board = new Board();
        board.setBoardId(serviceRequest.getBoardId());
        fileUploader.setBoard(board);
        fileUploader.setUploadQueue(this);
        fileUploader.init2(null, MEPClientDelegate.getCustomContentHandler());

        fileLoader = new BinderFileFolderInteractorImpl();
        fileLoader.subscribeEvents(board, null, null);
        uploadResources(null, pendingFiles);
    }

    /**
     * binderController and fileUploader are set to null after release, so initialize must run
     * again before binderController is reused. A title that arrives after cleanup finds
     * fileUploader null and uploads nothing.
     */
    @Override
    public void cleanup() {
        if (binderLoader != null) {
            binderLoader.cancel();
        }
        if (binderController != null) {
            binderController.release();
            binderController = null;
        }
        if (fileUploader != null) {
            fileUploader.reset();
            fileUploader = null;
        }
    }
}
