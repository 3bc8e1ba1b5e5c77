/*
 * Wraps one feed record of a binder and exposes its fields through the inherited getIntProperty,
 * getLongProperty, getStringProperty, getBooleanProperty and getStringListProperty readers, each
 * keyed by a property name. Related records are handed out as light handles that hold only an id
 * and this feed's objectId. Many of them are cached in fields and reused while the stored id stays
 * the same, replaced when it changes, and cleared to null when it is empty. An offline flag
 * switches type, actor, comments and timestamps over to values set locally, and those setters
 * throw while the feed is online. getPages and getEmailAttachments send RETRIEVE_LIST requests
 * through ApiClient and fill the lists they return from inside the request callback.
 */
package app.model2;

import android.text.TextUtils;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.network.SdkClient;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

/**
 * Feed keeps almost no data of its own: nearly every getter reads a property each time, so results
 * follow whatever the inherited property store holds at the moment of the call.
 */
public class Feed extends Entity {

    /**
     * Log tag for the warnings written by getDisplayStatus, getActor2 and getOwnerDelegate.
     */
    private static final String TAG = "BinderFeed";

    /**
     * While online, getActor2 rebuilds or reuses this from the "actor" property on every call;
     * while offline, only setActor changes it.
     */
    private BoardCollaborator actor; //会话动作发起人
    private BoardCollaborator ownerDelegate;

    /**
     * Stored as a fraction; getProgress turns it into a percentage only when mode is 10.
     */
    private float progress;
    private FileItem file;                              //对应类型file
    private FolderItem folder;
    private BinderPage firstPage;
    private UserBinder meet;                            //关联的Meet的Binder
    private Board userRef;
    private UserBinder userboard;                //会话所属UserBinder


    private Workflow workflow;

    /**
     * One list object is reused across calls: each getEmailAttachments call clears it, so any list
     * returned earlier is emptied too.
     */
    private List<FileResource> emailAttachments;

    private SignDocument feedSignatureFile;              //关联的签名文件
    private SignDocument feedOriginalSignatureFile;      //关联的原始签名文件
    private Submission feedSignatureSignee;              //签名候选人
    private Transaction transaction;
    private Transaction activityTransaction;
    private Todo activityTodo;
    private Todo todo;
    private Note todoComment;
    private Note flowComment;
    private Note pageComment;
    private CommentPositionBinder pagePositionComment;
    private Note boardComment; //该feed关联的boardcomment
    private FileResource resource;
    private FileResource originalResource;

    /**
     * Written only through setOfflineType while offline, and returned by getType instead of the
     * "type" property.
     */
    private int offlineType; // offline 模式下的 feed 类型
    /**
     * Read only by getProgress, where 10 and 30 are the two values with their own results.
     */
    private int mode = 0;
    private int type = 0; // 缓存的 feed 类型
    /**
     * Chooses, for type, actor, owner delegate, board and flow comments and both timestamps,
     * between property-backed values and locally set ones.
     */
    private boolean offline;
    /**
     * While online these two fields are overwritten from properties on each read; while offline
     * they hold only what the setters stored.
     */
    private long createdTime;
    private long updatedTime;

    /**
     * Feeds are online unless the boolean constructor or setOffline says otherwise.
     */
    public Feed() {
        this(false);
    }

    public Feed(boolean offline) {
        this.offline = offline;
    }

    /**
     * Makes an online feed with its id and the objectId that every related handle built by this
     * feed will share.
     */
    public static Feed create(String id, String token) {
        Feed res = new Feed();
        res.setId(id);
        res.setObjectId(token);
        return res;
    }

    /**
     * Linear scan of the cached attachments that returns the first entry whose id equals the given
     * one; null entries are skipped, and Objects.equals lets a null id match an attachment whose
     * id is null.
     */
    private FileResource findEmailAttachment(String id) {
        List<FileResource> attachments = emailAttachments;
        if (attachments != null && !attachments.isEmpty()) {
            for (FileResource attachment : emailAttachments) {
                if (attachment != null && Objects.equals(attachment.getId(), id)) {
                    return attachment;
                }
            }
        }
        return null;
    }

    // Offline feeds use the type set by setOfflineType, otherwise the type is read once and cached
    public int getType() {
        if (offline) {
            return offlineType;
        }
        // Zero doubles as "not loaded", so a feed whose "type" property really is 0 reads the
        // property again on every call.
        if (type == 0) {
            type = getIntProperty("type");
        }
        return type;
    }

    public int getStatus() {
        return getIntProperty("status");
    }

    public String getSessionRecordingUrl() {
        return getStringProperty("session_recording_url");
    }

    public boolean isServerFeed() {
        return getBooleanProperty("is_server_feed");
    }

    public String getEmailSubject() {
        return getStringProperty("email_subject");
    }

    public String getSenderEmail() {
        return getStringProperty("sender_email");
    }

    public String getSenderName() {
        return null;
    }

    public String getTitle() {
        return getStringProperty("title");
    }

    public String getViewToken() {
        return getStringProperty("view_tokens_token");
    }

    public BoardCollaborator getViewTokenActor() {
        String id = getStringProperty("view_token_actor_file_as");
        BoardCollaborator user = null;
        if (!TextUtils.isEmpty(id)) {
            user = new BoardCollaborator();
            user.setId(id);
            user.setObjectId(objectId);
        }
        return user;
    }

    public long getTimestamp() {
        return getLongProperty("timestamp");
    }

    public long getFeedSequence() {
        return getLongProperty("feed_sequence");
    }

    /**
     * Takes the first of getEffectedUsers, so it is null both when the property is missing and
     * when it lists no ids.
     */
    public BoardCollaborator getEffectedUser() {
        List<BoardCollaborator> users = getEffectedUsers();
        if (users == null || users.isEmpty()) {
            return null;
        } else {
            return users.get(0);
        }
    }

    public List<BoardCollaborator> getEffectedUsers() {
        ArrayList<String> userIds = getStringListProperty("effected_users");
        // A missing list gives an immutable empty list, never null, so callers may iterate but
        // must not add to it.
        if (userIds == null) {
            return Collections.emptyList();
        }
        // One collaborator per id, in stored order; duplicate ids give duplicate entries, and each
        // call builds new objects.
        List<BoardCollaborator> users = new ArrayList<>(userIds.size());
        for (String id : userIds) {
            users.add(new BoardCollaborator(objectId, id));
        }
        return users;
    }

    public String getBoardId() {
        return getStringProperty("board_id");
    }

    public String getBoardName() {
        return getStringProperty("board_name");
    }

    public long getMeetScheduleStartTime() {
        return getLongProperty("meet_schedule_start_time");
    }

    public long getMeetScheduleEndTime() {
        return getLongProperty("meet_schedule_end_time");
    }

    public long getMeetStartedTime() {
        return getLongProperty("meet_started_time");
    }

    public long getMeetEndedTime() {
        return getLongProperty("meet_ended_time");
    }

    public String getMeetTopic() {
        return getStringProperty("meet_topic");
    }

    public int getPagesCount() {
        return getIntProperty("pages_count");
    }

    public int getPinnedContentType() {
        return getIntProperty("pinned_content_type");
    }

    //该feed关联的boardcomment
    public Note getBoardComment() {
        // Offline, this returns the note stored by setBoardComment untouched; online, the
        // "board_comment" id decides the result and the field is overwritten so the two modes
        // share one cache.
        Note comment = boardComment;
        if (!offline) {
            String eventId = getStringProperty("board_comment");
            if (!TextUtils.isEmpty(eventId)) {
                // Reusing the cached note while the id matches keeps whatever state callers loaded
                // into it; a different id replaces it with a fresh handle.
                if (comment == null || !Objects.equals(comment.getId(), eventId)) {
                    comment = new Note();
                    comment.setId(eventId);
                    comment.setObjectId(objectId);
                }
            } else {
                comment = null;
            }
            boardComment = comment;
        }
        return comment;
    }

    /**
     * Only offline feeds accept a note here, because online the next getBoardComment call would
     * overwrite it from the property.
     */
    public void setBoardComment(Note comment) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        boardComment = comment;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        if (this.offline != offline) {
            this.offline = offline;
        }
    }

    /**
     * Returns a new list that is filled only inside the request callback, so whether it has
     * entries when returned depends on when ApiClient.sendRequest calls the callback.
     */
    public List<BinderPage> getPages() {
        final List<BinderPage> pages = new ArrayList<>();

        // A random UUID gives each request its own id.
        String requestId = UUID.randomUUID().toString();
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setItemId(binder);
        request.setObjectId(objectId);
        request.put("property", "pages");

        // Create the error callback
        SdkClient.ErrorCallback cb = new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse res, String type) {
                // Only a SUCCESS status adds pages; any other status leaves the list empty, and a
                // missing "pages" list is ignored the same way.
                if (res.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    List<ResponseData> pageDatas = res.getData().getList("pages");
                    if (pageDatas != null) {
                        for (ResponseData pageData : pageDatas) {
                            String pageId = pageData.getString("id");
                            BinderPage page = new BinderPage();
                            page.setId(pageId);
                            page.setObjectId(Feed.this.objectId);
                            pages.add(page);
                        }
                    }
                }
            }
        };

        // The callback writes into the same list object returned on the next line, so a caller
        // that keeps the reference sees pages added later.
        ApiClient.sendRequest(request, cb);
        return pages;
    }

    /**
     * The list is created once and then reused, so every caller holds the same object that the
     * next call clears.
     */
    public List<FileResource> getEmailAttachments() {
        if (emailAttachments == null) {
            emailAttachments = new ArrayList<>();
        }
        // Clearing before the request means a failed or non-SUCCESS response leaves the list empty
        // rather than stale.
        emailAttachments.clear();

        String requestId = UUID.randomUUID().toString();
        Request request = new Request("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setItemId(binder);
        request.setObjectId(objectId);
        request.put("property", "email_attachment_files");

        ApiClient.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse res, String type) {
                if (res.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    List<ResponseData> fileDatas = res.getData().getList("email_attachment_files");
                    if (fileDatas != null) {
                        for (ResponseData fileData : fileDatas) {
                            String fileId = fileData.getString("id");
                            // Ids already present are skipped, so a response naming the same file
                            // twice yields one attachment; for example ids a, b, a give two
                            // entries.
                            if (Feed.this.findEmailAttachment(fileId) == null) {
                                FileResource attachment = new FileResource();
                                attachment.setObjectId(Feed.this.objectId);
                                attachment.setId(fileId);
                                Feed.this.emailAttachments.add(attachment);
                            }
                        }
                    }
                }
            }
        });
        // The returned list is the shared field, not a copy.
        return emailAttachments;
    }

    public FileItem getFile() {
        // Typical id-backed getter: an empty "file" id gives null, the same id returns the cached
        // FileItem, and a new id builds a fresh one bound to this feed's objectId.
        String fileId = getStringProperty("file");
        if (!TextUtils.isEmpty(fileId)) {
            if (file == null || !Objects.equals(file.getId(), fileId)) {
                file = new FileItem();
                file.setId(fileId);
                file.setObjectId(objectId);
            }
        } else {
            file = null;
        }
        return file;
    }

    public FolderItem getFolder() {
        String eventId = getStringProperty("folder");
        if (!TextUtils.isEmpty(eventId)) {
            if (folder == null || !Objects.equals(folder.getId(), eventId)) {
                folder = new FolderItem();
                folder.setId(eventId);
                folder.setObjectId(objectId);
            }
        } else {
            folder = null;
        }
        return folder;
    }

    public String getFolderName() {
        // When a "folder" id is set, the folder item's own name is returned even if that name is
        // null; "folder_name" is read only when there is no folder id.
        FolderItem folderItem = getFolder();
        if (folderItem != null) {
            return folderItem.getName();
        }
        return getStringProperty("folder_name");
    }

    public Todo getActivityTodo() {
        String todoId = getStringProperty("activity_todo");
        if (!TextUtils.isEmpty(todoId)) {
            if (activityTodo == null || !Objects.equals(activityTodo.getId(), todoId)) {
                activityTodo = new Todo();
                activityTodo.setId(todoId);
                activityTodo.setObjectId(objectId);
            }
        } else {
            activityTodo = null;
        }
        return activityTodo;
    }

    public Todo getTodo() {
        String todoId = getStringProperty("todo");
        if (!TextUtils.isEmpty(todoId)) {
            if (todo == null || !Objects.equals(todo.getId(), todoId)) {
                todo = new Todo();
                todo.setId(todoId);
                todo.setObjectId(objectId);
            }
        } else {
            todo = null;
        }
        return todo;
    }

    public long getTodoDueDate() {
        return getLongProperty("todo_due_date");
    }

    public Transaction getTransaction() {
        String eventId = getStringProperty("transaction");
        if (!TextUtils.isEmpty(eventId)) {
            if (transaction == null || !Objects.equals(transaction.getId(), eventId)) {
                // Built through Transaction.create with this feed's objectId and the id, and
                // reused while the "transaction" id stays the same.
                transaction = Transaction.create(objectId, eventId);
            }
        } else {
            transaction = null;
        }
        return transaction;
    }

    public Transaction getActivityTransaction() {
        String eventId = getStringProperty("activity_transaction");
        if (!TextUtils.isEmpty(eventId)) {
            if (activityTransaction == null || !Objects.equals(activityTransaction.getId(), eventId)) {
                activityTransaction = Transaction.create(objectId, eventId);
            }
        } else {
            activityTransaction = null;
        }
        return activityTransaction;
    }

    // 获取transaction步骤日志
    public List<Transaction.FeedActionLog> getTransactionStepLogs() {
        // Returns null, not an empty list, both when the property is missing and when it lists no
        // ids, because the list is created only for the first id; two ids give a two-element list.
        ArrayList<String> transactionStepLogIds = getStringListProperty("transaction_step_logs");
        List<Transaction.FeedActionLog> transactionStepLogs = null;
        if (transactionStepLogIds != null) {
            for (String transactionStepLogId : transactionStepLogIds) {
                Transaction.FeedActionLog stepLog = new Transaction.FeedActionLog(objectId, transactionStepLogId);
                if (transactionStepLogs == null) {
                    transactionStepLogs = new ArrayList<>();
                }
                transactionStepLogs.add(stepLog);
            }
        }
        return transactionStepLogs;
    }

    // 获取transaction步骤
    public List<Transaction.TransactionStep> getTransactionSteps() {
        // Same null-for-none rule as getTransactionStepLogs; each call builds new step objects.
        ArrayList<String> workflowStepIds = getStringListProperty("transaction_steps");
        List<Transaction.TransactionStep> workflowSteps = null;
        if (workflowStepIds != null) {
            for (String workflowStepId : workflowStepIds) {
                Transaction.TransactionStep step = new Transaction.TransactionStep(objectId, workflowStepId);
                if (workflowSteps == null) {
                    workflowSteps = new ArrayList<>();
                }
                workflowSteps.add(step);
            }
        }
        return workflowSteps;
    }

    // Maps the reassigned object to its flow type name
    public String getReassignObjectType() {
        // Only "transaction" and "workflow_step" are translated; any other stored value, including
        // null, is returned as it is.
        String objectType = getStringProperty("reassign_object_type");
        String defaultType = "transaction";
        // Transaction case: a missing transaction handle gives an empty string, otherwise the
        // transaction's own type picks the name, e.g. type 20 gives "acknowledge" and an unlisted
        // type such as 60 falls back to "transaction".
        if (TextUtils.equals(objectType, "transaction")) {
            Transaction transaction = getTransaction();
            if (transaction == null) {
                return "";
            }
            switch (transaction.getType()) {
                case 10:
                    return "approval";
                case 20:
                    return "acknowledge";
                case 30:
                    return "file_request";
                case 40:
                    return "meet_request";
                case 50:
                    return "form";
                case 77:
                    return "launch_web_app";
                case 78:
                    return "integration";
                case 79:
                    return "transaction_todo";
                default:
                    return defaultType;
            }
        }
        if (!TextUtils.equals(objectType, "workflow_step")) {
            return objectType;
        }
        // Workflow-step case, reached only when the stored type equals "workflow_step"; a missing
        // step id gives an empty string.
        WorkflowStep step = getWorkflowStep();
        if (step == null) {
            return "";
        }
        // The step types use a different numbering from the transaction types above: step 40 gives
        // "approval" here while transaction 40 gives "meet_request".
        switch (step.getType()) {
            case 20:
                return "form";
            case 50:
                return "signature";
            case 60:
                return "todo";
            case 30:
                return "file_request";
            case 31:
                return "meet_request";
            case 40:
                return "approval";
            case 41:
                return "acknowledge";
            case 72:
                return "launch_web_app";
            case 73:
                // Step type 73 is "integration" only for one fixed integration name, compared
                // ignoring case; any other name falls back to "transaction".
                if ("Jumio".equalsIgnoreCase(step.getIntegrationName())) {
                    return "integration";
                }
                return defaultType;
            case 74:
                return "transaction_todo";
            default:
                return defaultType;
        }
    }

    public JSONObject getDisplayStatus() {
        // An empty property or text that fails to parse gives a new empty JSONObject, so callers
        // never get null; the parse error is only logged as a warning.
        String displayStatus = getStringProperty("display_status");
        try {
            if (!TextUtils.isEmpty(displayStatus)) {
                return new JSONObject(displayStatus);
            }
        } catch (JSONException e) {
            Log.w(TAG, "", e);
        }
        return new JSONObject();
    }

    public String getFileName() {
        // getFile is called twice, but the second call returns the cached item because the id has
        // not changed; "file_name" is used only when there is no file id.
        if (getFile() != null) {
            return getFile().getDisplayName();
        } else {
            return getStringProperty("file_name");
        }
    }

    public String getFileNameRaw() {
        return getStringProperty("file_name");
    }

    public long getFlowDueDate() {
        return getLongProperty("flow_due_date");
    }

    public List<Transaction.TransactionStep> getFlowTransactionSteps() {
        // An empty list instead of null when the feed has no activity transaction; otherwise the
        // steps come from that transaction.
        Transaction transaction = getActivityTransaction();
        if (transaction == null) {
            return Collections.emptyList();
        } else {
            return transaction.getSteps();
        }
    }

    public int getTransactionType() {
        return this.getIntProperty("transaction_type");
    }

    public int getTransactionStatus() {
        return this.getIntProperty("transaction_status");
    }

    public String getSignatureName() {
        return getStringProperty("signature_name");
    }

    /**
     * Same cache-by-id rule, keyed by "feed_signature_file"; getActor2 and getPlayerSource both go
     * through it.
     */
    public SignDocument getFeedSignatureFile() {
        String signatureFileId = getStringProperty("feed_signature_file");
        if (!TextUtils.isEmpty(signatureFileId)) {
            if (feedSignatureFile == null || !Objects.equals(feedSignatureFile.getId(), signatureFileId)) {
                feedSignatureFile = new SignDocument();
                feedSignatureFile.setId(signatureFileId);
                feedSignatureFile.setObjectId(objectId);
            }
        } else {
            feedSignatureFile = null;
        }
        return feedSignatureFile;
    }

    public SignDocument getFeedOriginalSignatureFile() {
        String eventId = getStringProperty("feed_original_signature_file");
        if (!TextUtils.isEmpty(eventId)) {
            if (feedOriginalSignatureFile == null || !Objects.equals(feedOriginalSignatureFile.getId(), eventId)) {
                feedOriginalSignatureFile = new SignDocument();
                feedOriginalSignatureFile.setId(eventId);
                feedOriginalSignatureFile.setObjectId(objectId);
            }
        } else {
            feedOriginalSignatureFile = null;
        }
        return feedOriginalSignatureFile;
    }

    public Submission getFeedSignatureSignee() {
        String signatureSigneeId = getStringProperty("feed_signature_signee");
        if (!TextUtils.isEmpty(signatureSigneeId)) {
            if (feedSignatureSignee == null || !Objects.equals(feedSignatureSignee.getId(), signatureSigneeId)) {
                feedSignatureSignee = new Submission();
                feedSignatureSignee.setId(signatureSigneeId);
                feedSignatureSignee.setObjectId(objectId);
            }
        } else {
            feedSignatureSignee = null;
        }
        return feedSignatureSignee;
    }

    public CommentPositionBinder getPagePositionComment() {
        String eventId = getStringProperty("page_position_comment");
        if (!TextUtils.isEmpty(eventId)) {
            if (pagePositionComment == null || !Objects.equals(pagePositionComment.getId(), eventId)) {
                pagePositionComment = new CommentPositionBinder();
                pagePositionComment.setId(eventId);
                pagePositionComment.setObjectId(objectId);
            }
        } else {
            pagePositionComment = null;
        }
        return pagePositionComment;
    }

    /**
     * Behaves like getBoardComment, but there is no setter for it here, so offline it returns only
     * what an earlier online read left in the field.
     */
    public Note getFlowComment() {
        Note comment = flowComment;
        if (!offline) {
            String eventId = getStringProperty("flow_comment");
            if (!TextUtils.isEmpty(eventId)) {
                if (comment == null || !Objects.equals(comment.getId(), eventId)) {
                    comment = new Note();
                    comment.setId(eventId);
                    comment.setObjectId(objectId);
                }
            } else {
                comment = null;
            }
            flowComment = comment;
        }
        return comment;
    }

    public Note getTodoComment() {
        String eventId = getStringProperty("todo_comment");
        if (!TextUtils.isEmpty(eventId)) {
            if (todoComment == null || !Objects.equals(todoComment.getId(), eventId)) {
                todoComment = new Note();
                todoComment.setId(eventId);
                todoComment.setObjectId(objectId);
            }
        } else {
            todoComment = null;
        }
        return todoComment;
    }

    public Note getPageComment() {
        String eventId = getStringProperty("page_comment");
        if (!TextUtils.isEmpty(eventId)) {
            if (pageComment == null || !Objects.equals(pageComment.getId(), eventId)) {
                pageComment = new Note();
                pageComment.setId(eventId);
                pageComment.setObjectId(objectId);
            }
        } else {
            pageComment = null;
        }
        return pageComment;
    }

    public boolean isTodoFeed() {
        return getBooleanProperty("is_todo_feed");
    }

    public boolean isTodoAttachmentDeleted() {
        return getBooleanProperty("todo_attachment_is_deleted");
    }

    public boolean isMeetFeed() {
        return getBooleanProperty("is_meet_feed");
    }

    public boolean isMeetDeleted() {
        return getBooleanProperty("is_meet_deleted");
    }

    public boolean isFlowReply() {
        return getBooleanProperty("is_flow_reply");
    }

    /** Whether the feed tells of a change to its object rather than of its creation. */
    public boolean isUpdated() {
        return getBooleanProperty("is_updated");
    }

    /** Whether the signed-in user has reported this feed. */
    public boolean isReported() {
        return getBooleanProperty("is_reported");
    }

    /** Whether the signed-in user is the feed's actor. */
    public boolean isCreatedByMe() {
        // An empty actor id gives false even if "current_user_id" is empty too, so two blanks
        // never count as a match.
        return !TextUtils.isEmpty(getActorId()) && TextUtils.equals(getActorId(), getCurrentUserId());
    }

    public boolean hasActor() {
        return getBooleanProperty("has_actor");
    }

    public int getMeetLastStatus() {
        return getIntProperty("meet_last_status");
    }

    public String getSessionRecordingName() {
        return getStringProperty("session_recording_name");
    }

    public long getSessionRecordingSequence() {
        return getLongProperty("session_recording_sequence");
    }

    /**
     * Unlike the cached getters, this and the reference getters below build a new object on every
     * call, so two calls never return the same instance.
     */
    public FeedEntry getFlow() {
        String id = getStringProperty("flow");
        FeedEntry flow = null;
        if (!TextUtils.isEmpty(id)) {
            flow = new FeedEntry();
            flow.setId(id);
            flow.setObjectId(objectId);
        }
        return flow;
    }

    public Folder getTransactionReference() {
        String eventId = getStringProperty("transaction_reference");
        Folder reference = null;
        if (!TextUtils.isEmpty(eventId)) {
            reference = new Folder();
            reference.setId(eventId);
            reference.setObjectId(objectId);
        }
        return reference;
    }


    public Folder getSignatureReference() {
        String folderId = getStringProperty("signature_reference");
        Folder reference = null;
        if (!TextUtils.isEmpty(folderId)) {
            reference = new Folder();
            reference.setId(folderId);
            reference.setObjectId(objectId);
        }
        return reference;
    }

    public Folder getTodoReference() {
        String eventId = getStringProperty("todo_reference");
        Folder reference = null;
        if (!TextUtils.isEmpty(eventId)) {
            reference = new Folder();
            reference.setId(eventId);
            reference.setObjectId(objectId);
        }
        return reference;
    }

    /** The form-result folder that a form feed (type 1231) names; null when unset. */
    public Folder getFormResultFolder() {
        return referenceFolder("form_result_reference");
    }

    /** The folder that a folder feed (type 1206) names; null when unset. */
    public Folder getFolderReference() {
        return referenceFolder("folder_reference");
    }

    /** The folder of the files (pages) that the feed names; null when unset. */
    public Folder getFileFolder() {
        return referenceFolder("file_reference");
    }

    /** The folder of a to-do's attachment feed (606): its to-do reference; null when unset. */
    public Folder getEventFolder() {
        return getTodoReference();
    }

    /**
     * Shared builder for the folder references: null for an empty id, otherwise a new Folder bound
     * to this feed's objectId.
     */
    private Folder referenceFolder(String key) {
        String folderId = getStringProperty(key);
        Folder reference = null;
        if (!TextUtils.isEmpty(folderId)) {
            reference = new Folder();
            reference.setId(folderId);
            reference.setObjectId(objectId);
        }
        return reference;
    }

    public boolean isDeleted() {
        return getBooleanProperty("is_deleted");
    }

    /** Whether the item the feed shows was recalled by its sender. */
    public boolean isRecalled() {
        return getBooleanProperty("is_recalled");
    }

    public List<Entity> getReferencedItems() {
        // Only types 606, 1206 and 1231 name referenced files, each through its own reference
        // property; every other type, or a missing reference, gives null.
        int feedType = getType();
        List<Entity> entityItems = null;
        if (feedType == 606) {
            Folder reference = getTodoReference();
            if (reference != null) {
                entityItems = reference.getReferenceFiles();
            }
        } else if (feedType == 1206) {
            Folder reference = getSignatureReference();
            if (reference != null) {
                entityItems = reference.getReferenceFiles();
            }
        } else if (feedType == 1231) {
            Folder reference = getTransactionReference();
            if (reference != null) {
                entityItems = reference.getReferenceFiles();
            }
        }
        return entityItems;
    }

    public int getFilesCount() {
        // Stored as a long and narrowed to int, so a count above the int range would wrap.
        return (int) getLongProperty("files_count");
    }

    /**
     * Never null: a missing "files" list gives an empty list, and each call builds new FileItem
     * handles in stored order.
     */
    public List<FileItem> getFiles() {
        List<FileItem> items = new ArrayList<>();
        ArrayList<String> fileIds = getStringListProperty("files");
        if (fileIds != null) {
            for (String id : fileIds) {
                FileItem item = new FileItem();
                item.setId(id);
                item.setObjectId(objectId);
                items.add(item);
            }
        }

        return items;
    }

    public String getResourceName() {
        FileResource fileResource = getResource();
        if (fileResource != null) {
            return fileResource.getDisplayName();
        } else {
            return null;
        }
    }

    /**
     * Cached by the "resource" id like getFile; getResourceName and getMediaContent both depend on
     * it.
     */
    public FileResource getResource() {
        String resourceId = getStringProperty("resource");
        if (!TextUtils.isEmpty(resourceId)) {
            if (resource == null || !Objects.equals(resource.getId(), resourceId)) {
                resource = new FileResource();
                resource.setId(resourceId);
                resource.setObjectId(objectId);
            }
        } else {
            resource = null;
        }

        return resource;
    }

    public FileResource getOriginalResource() {
        String resourceId = getStringProperty("original_resource");
        if (!TextUtils.isEmpty(resourceId)) {
            if (originalResource == null || !Objects.equals(originalResource.getId(), resourceId)) {
                originalResource = new FileResource();
                originalResource.setId(resourceId);
                originalResource.setObjectId(objectId);
            }
        } else {
            originalResource = null;
        }

        return originalResource;
    }

    public Board getUserRef() {
        String id = getObjectId();
        // Keyed by the feed's own objectId rather than by a property; when that id is empty, each
        // call replaces the field with a new blank Board.
        if (!TextUtils.isEmpty(id)) {
            if (userRef == null || !Objects.equals(id, userRef.getObjectId())) {
                userRef = new Board();
                userRef.setObjectId(id);
            }
        } else {
            // Return an empty board
            userRef = new Board();
        }
        return userRef;
    }

    public GroupRecordingSettings getUserboardSetting() {
        // No null check is needed because getBinderProperty always returns a UserBinder.
        return getBinderProperty().getRecordingSettings();
    }

    /**
     * Uses the two-argument Workflow constructor with this feed's objectId and the "workflow" id,
     * and reuses the instance while the id is unchanged.
     */
    public Workflow getWorkflow() {
        String workflowId = getStringProperty("workflow");
        if (!TextUtils.isEmpty(workflowId)) {
            if (workflow == null || !Objects.equals(workflow.getId(), workflowId)) {
                workflow = new Workflow(objectId, workflowId);
            }
        } else {
            workflow = null;
        }
        return workflow;
    }

    /**
     * Not cached: every call returns a new WorkflowStep, which getReassignObjectType and
     * getStepData both build afresh.
     */
    public WorkflowStep getWorkflowStep() {
        String workflowStepId = getStringProperty("workflow_step");
        if (!TextUtils.isEmpty(workflowStepId)) {
            return new WorkflowStep(objectId, workflowStepId);
        } else {
            return null;
        }
    }

    public final String getWorkflowUpdateAction() {
        return getStringProperty("workflow_update_action");
    }

    public int getDeletedWorkflowStepsCount() {
        return getIntProperty("deleted_workflow_steps_count");
    }

    public final String getCustomResult() {
        return getStringProperty("custom_result");
    }

    public String getActorId() {
        // Depends on getActor2 returning a collaborator; while online it always does, falling back
        // to a blank one when the actor id is empty.
        return getActor2().getId();
    }

    public BoardCollaborator getActor2() {
        // For type 1200 whose signature file has sign status 30, the file's creator replaces the
        // actor, and the actor cache is neither read nor updated.
        if (getType() == 1200) {
            SignDocument signatureFile = getFeedSignatureFile();
            if (signatureFile != null && signatureFile.getSignStatus() == 30) {
                return signatureFile.getCreator();
            }
        }
        String eventId = null;
        // Offline skips the property entirely and keeps whatever setActor stored, which may be
        // null.
        if (!offline) {
            eventId = getStringProperty("actor");
            if (!TextUtils.isEmpty(eventId)) {
                if (actor == null || !Objects.equals(actor.getId(), eventId)) {
                    actor = new BoardCollaborator();
                    actor.setId(eventId);
                    actor.setObjectId(objectId);
                }
            } else {
                // An empty "actor" id gives a new blank collaborator on each call rather than
                // null, so online callers can always ask for an id.
                actor = new BoardCollaborator();
            }
        }
        // Only reachable while offline with no actor set; the three warnings record the id, mode
        // and type before null is returned.
        if (actor == null) {
            Log.w(TAG, "getActor(), id={}", eventId);
            Log.w(TAG, "getActor(), mIsOffline={}", offline);
            Log.w(TAG, "getActor(), feed type={}", getType());
        }
        return actor;
    }

    /** Who made the feed: its actor. */
    public BoardCollaborator getCreator() {
        return getActor2();
    }

    /** The binder the feed belongs to. */
    public UserBinder getBinder() {
        return getBinderProperty();
    }

    /**
     * Online actors come from the "actor" property and would be overwritten on the next read, so
     * setting one is refused.
     */
    public void setActor(BoardCollaborator actor) {
        if (offline) {
            this.actor = actor;
        } else {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    //会话动作发起人
    public boolean isActorAvailable() {
        // True only when the feed has an actor and that actor reports isMyself2; a null actor
        // gives false.
        BoardCollaborator user = getActor2();
        if (user == null) {
            return false;
        } else {
            return user.isMyself2();
        }
    }

    public BinderPage getFirstPage() {
        String pageId = getStringProperty("first_page");
        if (!TextUtils.isEmpty(pageId)) {
            if (firstPage == null || !Objects.equals(firstPage.getId(), pageId)) {
                firstPage = new BinderPage();
                firstPage.setId(pageId);
                firstPage.setObjectId(objectId);
            }
        } else {
            firstPage = null;
        }
        return firstPage;
    }

    public long getUpdatedTime() {
        // Online, each call rereads "updated_time" and stores it, so switching to offline later
        // keeps the last value read.
        if (!offline) {
            updatedTime = getLongProperty("updated_time");
        }
        return updatedTime;
    }

    /**
     * Refused while online because getUpdatedTime would overwrite the value from the property.
     */
    public void setUpdatedTime(long time) {
        if (offline) {
            this.updatedTime = time;
        } else {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    public long getCreatedTime() {
        if (!offline) {
            createdTime = getLongProperty("created_time");
        }
        return createdTime;
    }

    public void setCreatedTime(long time) {
        if (offline) {
            this.createdTime = time;
        } else {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    /**
     * Offline type replaces the "type" property in getType; online there is no way to set it.
     */
    public void setOfflineType(int type) {
        if (offline) {
            offlineType = type;
        } else {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    // Progress in percent: mode 10 scales the stored fraction, mode 30 is complete
    public float getProgress() {
        // Worked example: mode 10 with progress 0.25 gives 25.0, mode 30 gives 100.0 whatever
        // progress holds, and any other mode, including the default 0, gives 0.0.
        if (mode != 10) {
            if (mode != 30) {
                return 0.0F;
            }
            return 100.0F;
        }
        return progress * 100.0F;
    }

    public boolean isSignatureAttachmentDeleted() {
        return getBooleanProperty("signature_attachment_is_deleted");
    }

    public boolean isFlowAttachmentDeleted() {
        return getBooleanProperty("flow_attachment_is_deleted");
    }

    public boolean isTransactionAttachmentDeleted() {
        return getBooleanProperty("transaction_attachment_is_deleted");
    }

    //会话中关联的Meet
    public UserBinder getMeet() {
        // Cached by the "meet" id and cleared when the id is empty.
        String meetId = getStringProperty("meet");
        if (!TextUtils.isEmpty(meetId)) {
            if (meet == null || !Objects.equals(meet.getId(), meetId)) {
                meet = new UserBinder();
                meet.setId(meetId);
                // Bound to ApiClient.getUserObjectId(), not to this feed's session, unlike the
                // other related objects.
                meet.setObjectId(ApiClient.getUserObjectId());
            }
        } else {
            meet = null;
        }
        return meet;
    }

    public boolean isFavorite() {
        return getBooleanProperty("is_favorite");
    }

    //会话所属UserBinder
    public UserBinder getBinderProperty() {
        // Unlike the other id-backed getters, an empty "userboard" id keeps the previously cached
        // UserBinder instead of clearing it, so this never returns null. A placeholder with an
        // empty id is made only if nothing was cached yet. It is bound to
        // ApiClient.getUserObjectId(), not to this feed's session.
        String eventId = getStringProperty("userboard");
        if (!TextUtils.isEmpty(eventId)) {
            if (userboard == null || !Objects.equals(eventId, userboard.getId())) {
                userboard = new UserBinder(ApiClient.getUserObjectId(), eventId);
            }
        }
        if (userboard == null) {
            userboard = new UserBinder(ApiClient.getUserObjectId(), "");
        }
        return userboard;
    }

    /**
     * Mirrors getActor2 without the signature-file case: online it follows the "owner_delegate"
     * id, and offline it returns only what an earlier online read left behind.
     */
    public BoardCollaborator getOwnerDelegate() {
        String eventId = null;
        if (!offline) {
            eventId = getStringProperty("owner_delegate");
            if (!TextUtils.isEmpty(eventId)) {
                if (ownerDelegate == null || !Objects.equals(ownerDelegate.getId(), eventId)) {
                    ownerDelegate = new BoardCollaborator();
                    ownerDelegate.setId(eventId);
                    ownerDelegate.setObjectId(objectId);
                }
            } else {
                // A blank collaborator instead of null when the id is empty, created anew on every
                // such call.
                ownerDelegate = new BoardCollaborator();
            }
        }
        // Null can only reach here while offline; the warnings record the id, mode and feed type.
        if (ownerDelegate == null) {
            Log.w(TAG, "getDelegate(), id={}", eventId);
            Log.w(TAG, "getDelegate(), mIsOffline={}", offline);
            Log.w(TAG, "getDelegate(), feed type={}", getType());
        }
        return ownerDelegate;
    }

    public boolean isPositionComment() {
        return getBooleanProperty("is_position_comment");
    }

    public boolean isPositionCommentReply() {
        return getBooleanProperty("is_position_comment_reply");
    }

    /** Whether replies were posted to this feed. */
    public boolean hasReply() {
        return getBooleanProperty("has_reply");
    }

    public boolean isFeedSelfSign() {
        return getBooleanProperty("feed_is_self_sign");
    }

    public boolean isTransactionDraft() {
        // Both draft and archived checks require type 1222; they differ only in transaction
        // status, 0 for draft and 10 for archived.
        return getType() == 1222
                && getTransactionStatus() == 0;
    }

    public boolean isTransactionArchived() {
        return getType() == 1222
                && getTransactionStatus() == 10;
    }

    public boolean isTransactionDisplayStatusEmpty() {
        // A display status that is missing, unparsable or parsed as an object with no keys all
        // count as empty, because getDisplayStatus returns an empty object in each case.
        return getType() == 1222 && getDisplayStatus().length() == 0;
    }

    public final long getTransactionExpirationDate() {
        return getLongProperty("transaction_expiration_date");
    }

    public final BoardCollaborator getRequestingUser() {
        String requestingUserId = getStringProperty("requesting_user");
        // A new collaborator on every call, or null when the id is empty.
        return TextUtils.isEmpty(requestingUserId) ? null : new BoardCollaborator(objectId, requestingUserId);
    }

    public final int getRequestingUserStatus() {
        return getIntProperty("requesting_user_status");
    }

    public final String getCurrentUserToken() {
        return getStringProperty("current_user_token");
    }

    public final String getCurrentUserId() {
        return getStringProperty("current_user_id");
    }

    /** The user that a subscription feed (type 1100) names; null when unset. */
    public final BoardCollaborator getSubscribedUser() {
        String id = getStringProperty("subscribed_user");
        return TextUtils.isEmpty(id) ? null : new BoardCollaborator(objectId, id);
    }

    /** What a subscription feed records: 10, 20 or 30. */
    public final int getSubscriptionAction() {
        return getIntProperty("subscription_action");
    }

    /** True when the invited users asked to join themselves. */
    public final boolean isSelfRequested() {
        return getBooleanProperty("is_self_requested");
    }

    public boolean isUnread() {
        return getBooleanProperty("is_unread");
    }

    /** Whether the feed's content is locked, so its link may not be opened. */
    public boolean isLocked() {
        return getBooleanProperty("is_locked");
    }

    /** The signed document a link in this feed opens. */
    public SignDocument getPlayerSource() {
        return getFeedSignatureFile();
    }

    public String getContent() {
        return getStringProperty("content");
    }

    public boolean isPostback() {
        return getBooleanProperty("is_postback");
    }

    public String getActionId() {
        return getStringProperty("action_id");
    }

    public String getActionBoardId() {
        return getStringProperty("action_board_id");
    }

    public boolean hasInternalMembers() {
        return getBooleanProperty("has_internal_members");
    }

    public int getFieldCount() {
        return getIntProperty("field_count");
    }

    /** The text shown for the feed in the chat row: its content. */
    public String getDisplayText() {
        return getContent();
    }

    /** The agenda of the meet that the feed schedules; null without a meet. */
    public String getAgenda() {
        UserBinder scheduled = getMeet();
        // Null when there is no meet id; otherwise the agenda comes from the cached meet handle.
        return scheduled != null ? scheduled.getMeetAgenda() : null;
    }

    /** The feed's audio or video, backed by its resource; null without a resource. */
    public model.MediaContent getMediaContent() {
        FileResource res = getResource();
        // A new MediaContent wraps the cached resource on each call.
        return res == null ? null : new model.MediaContent(res);
    }

    /** The transaction that the feed's activity refers to, else the feed's own transaction. */
    public Transaction getRelatedTransaction() {
        Transaction related = getActivityTransaction();
        // Prefers the activity transaction and falls back to the feed's own, so it is null only
        // when both ids are empty.
        return related != null ? related : getTransaction();
    }

    /** The workflow step that a step feed (types 1310, 1320, 1321) carries. */
    public WorkflowStep getStepData() {
        return getWorkflowStep();
    }

    /** The whiteboard file of the feed (view type 22); null without one. */
    public FileItem getWhiteboardFile() {
        // Not cached: every call with a non-empty id returns a new FileItem handle.
        String fileId = getStringProperty("whiteboard_file");
        if (TextUtils.isEmpty(fileId)) {
            return null;
        }
        FileItem item = new FileItem();
        item.setId(fileId);
        item.setObjectId(objectId);
        return item;
    }

    public String getCallerName() {
        return getStringProperty("caller_name");
    }

    public String getCallerId() {
        return getStringProperty("caller_id");
    }
}
