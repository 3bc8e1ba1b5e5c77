/*
 * Stand-in for the Binder SDK core: the request types the app's jobs send, each answered from and
 * applied to the in-memory Store. A type no job of the stand-in serves yet gets a plain error
 * (code 501), which the callers handle like any failed request.
 */
package binderstub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import protocol.ApiResponse;
import protocol.Request;

final class Requests {
    static final int BAD_REQUEST = 400;
    static final int NOT_FOUND = 404;
    static final int CONFLICT = 409;
    static final int NOT_SERVED = 501;

    /** The lists whose first answer the app reads as a plain array of item ids. */
    private static final List<String> ID_LISTS = java.util.Arrays.asList("todos", "files", "folders");

    private final StubSdkClient client;
    private final Store store;
    private final Accounts accounts;

    Requests(StubSdkClient client) {
        this.client = client;
        this.store = client.store;
        this.accounts = client.accounts;
    }

    ApiResponse execute(Request r) {
        try {
            return dispatch(r);
        } catch (JSONException e) {
            return StubSdkClient.error(r, BAD_REQUEST, e.getMessage());
        }
    }

    private ApiResponse dispatch(Request r) throws JSONException {
        String type = r.getType();
        if (type == null) {
            return StubSdkClient.error(r, BAD_REQUEST, "No request type");
        }
        switch (type) {
            // sign-in and accounts
            case "LOGIN":
                return login(r);
            case "REGISTER":
                return register(r);
            case "REGISTER_USER_WITH_VERIFICATION_CODE":
                return registerWithCode(r);
            case "REGISTER_ORG_WITH_VERIFICATION_CODE":
                return registerOrg(r);
            case "VERIFY_PASSWORD":
                return verifyPassword(r);
            case "LOGOUT":
            case "LOGOUT_WITH_NOFITICATION":
                client.endSession(true);
                return ok(r, null);
            case "CHANGE_PASSWORD":
                return changePassword(r);
            case "RESEND_LOCAL_VERIFICATION_CODE_EMAIL":
            case "RESEND_LOCAL_VERIFICATION_CODE_SMS":
                return sendCode(r);
            case "RESEND_GLOBAL_VERIFICATION_CODE_EMAIL_SMS":
                return sendPortalAddress(r);
            case "VERIFY_LOCAL_EMAIL_CODE":
            case "VERIFY_LOCAL_SMS_CODE":
                return verifyCode(r);
            case "RESET_PASSWORD":
                return resetPassword(r);
            case "GET_ACCESS_TOKEN":
                return accessToken(r);
            case "QUERY_ACCOUNT_STATUS":
            case "READ_ORG_BY_ACCOUNT":
                return accountStatus(r);
            case "READ_ORG_BY_DOMAIN":
                return orgByDomain(r);
            case "SEND_HTTP_REQUEST":
                return httpRequest(r);
            case "READ_SSO_OPTIONS":
                return ssoOptions(r);
            case "ADD_ACCOUNT":
                return addAccount(r);
            case "LIST_ACCOUNT":
                return listAccounts(r);
            case "LOGOUT_ACCOUNT":
            case "DELETE_ACCOUNT":
                return removeAccount(r);
            // reads and subscriptions
            case "RETRIEVE_PROPERTY":
                return retrieveProperty(r);
            case "RETRIEVE_LIST":
                return retrieveList(r);
            case "RETRIEVE_TIMELINE_V1":
                return timeline(r);
            case "RETRIEVE_BOARD_FEEDS_V1":
                return retrieveFeeds(r);
            case "GET_FEEDS_BY_PAGINATION":
                return feedsByPagination(r);
            case "SUBSCRIBE_USER":
                return subscribeUser(r);
            case "UNSUBSCRIBE_USER":
                client.unsubscribe(r.getRequestId(), user(r), "", "USER");
                return ok(r, null);
            case "SUBSCRIBE_BOARD_TODO":
                return subscribeEvents(r, "TODO", r.getObjectId(), r.getItemId());
            case "UNSUBSCRIBE_BOARD_TODO":
                client.unsubscribe(r.getRequestId(), r.getObjectId(), r.getItemId(), "TODO");
                return ok(r, null);
            // the signed-in user
            case "UPDATE_ME":
                return updateObject(r, user(r));
            case "UPDATE_ME_UPDATE_THUMBNAIL":
                return updatePicture(r);
            case "UPDATE_ME_UPDATE_SIGNATURE":
                // the user has a signature now (has_signature), the image of its path
                r.put("has_signature", true);
                return updateObject(r, user(r));
            case "CREATE_QR_TOKEN":
                return qrToken(r);
            case "QUERY_QR_TOKEN":
                return qrTokenMember(r);
            case "UPDATE_NOTIFICATION_LEVEL":
                return updateUserItem(r, "userboard_id");
            case "USER_CLEAR_USERBOARD_UNREAD_BADGE":
                return markRead(r);
            case "USER_CREATE_TAG":
                return createTags(r);
            case "USER_UPDATE_TAG":
                return updateUserItem(r, "usertag_id");
            case "USER_DELETE_TAG":
                return deleteUserItems(r, "usertag_id");
            // contacts
            case "CREATE_RELATION":
                return createRelation(r);
            case "CREATE_RELATION_VIA_QR_TOKEN":
                return relationViaQrToken(r);
            case "INVITE_INTERNAL_USER":
                return inviteInternalUser(r);
            // meets
            case "SCHEDULE_MEET":
                return scheduleMeet(r);
            case "USER_LOAD_DURATION_MEETINGS":
                return durationMeets(r);
            case "QUERY_USERS_AVAILABILITY":
                return availability(r);
            case "MEET_INVITE":
            case "MEET_INVITE_IN_MEET":
                return meetInvite(r);
            case "UPDATE_MEET":
                return updateMeet(r);
            case "CREATE_MEET_REMINDER":
                return meetReminder(r);
            case "START_MEET":
                return startMeet(r);
            case "JOIN_MEET":
                return joinMeet(r);
            case "USER_QUERY_USERBOARD_BY_MEET_KEY":
                return meetUserBoard(r);
            case "CREATE_WAITING_USER":
                return createWaitingUser(r);
            case "DELETE_WAITING_USER":
                return deleteWaitingUser(r);
            case "UPDATE_WAITING_USER":
                return updateWaitingUsers(r);
            case "GET_ANOYMOUS_USER":
                return anonymousUser(r);
            case "LEAVE_MEET":
                return leaveMeet(r);
            case "END_MEET":
                return endMeet(r);
            case "QUERY_MEET_STATUS_BY_ACCOUNT":
                return meetStatus(r);
            case "UPDATE_RSVP_STATUS":
                return updateRsvp(r);
            case "QUERY_RSVP_STATUS":
                return rsvps(r);
            case "SUBSCRIBE_PERSONAL_MEET_ROOM":
                return personalMeetRoom(r);
            case "UNSUBSCRIBE_PERSONAL_MEET_ROOM":
                return ok(r, null);
            case "SUBSCRIBE_MEET_JOIN_STATUS":
                return subscribeJoinStatus(r);
            case "UNSUBSCRIBE_MEET_JOIN_STATUS":
                client.unsubscribe(r.getRequestId());
                return ok(r, null);
            case "SET_HOST":
                return setRosterRole(r, "is_host");
            case "SET_PRESENTER":
                return setRosterRole(r, "is_presenter");
            case "REMOVE_ROSTER":
                return removeRoster(r);
            case "GET_COMMENT_ROSTER":
                return commentRoster(r);
            case "SUBSCRIBE_BOARD":
                // a board's own subscription (subscribe flag, as the binder screens send it) loads a meet's binder too,
                // whose screens hear the meet's events; another binder's hears again that it is up to date once its members change
                if ((meetBoard(r.getObjectId()) == null || r.isSubscribe()) && !empty(r.getObjectId()) && store.exists(r.getObjectId(), "")) {
                    if (meetBoard(r.getObjectId()) != null) {
                        client.subscribe(new StubSdkClient.Subscription(r, r.getObjectId(), "", null, "MEET"));
                    } else if (r.isSubscribe()) {
                        client.subscribe(new StubSdkClient.Subscription(r, r.getObjectId(), "", null, "BOARD_STATE"));
                    }
                    return ok(r, new JSONObject().put("state", "BOARD_STATE_UPTODATE"));
                }
                return subscribeMeet(r);
            case "UNSUBSCRIBE_BOARD":
                // the one subscription that the request id names (a binder screen's own), else the binder's
                if (client.unsubscribe(r.getRequestId())) {
                    return ok(r, null);
                }
                client.unsubscribe(null, r.getObjectId(), "", "BOARD_STATE");
                client.unsubscribe(null, r.getObjectId(), "", "MEET");
                return ok(r, null);
            // binders and their members
            case "CREATE_BOARD":
                return createBoard(r);
            case "ACD_SR_CREATE_REQUEST":
                return createServiceRequest(r);
            case "ACD_SR_LEAVE_MESSAGE":
                return leaveMessage(r);
            case "READ_OFFICE_HOUR":
                return readOfficeHour(r);
            case "UPDATE_BOARD":
                return updateObject(r, r.getObjectId());
            // the binder's join link: its workspace id and invite code
            case "RENEW_WORKSPACE_ID":
                return renewJoinKey(r, "workspace_id", store.newId("W"));
            case "RESET_INVITE_CODE":
                return renewJoinKey(r, "invite_code", java.util.UUID.randomUUID().toString().replace("-", ""));
            case "DELETE_BOARD":
                return deleteBoard(r);
            case "QUERY_USERBOARDS":
                return queryUserBoards(r);
            case "CREATE_CONVERSATION":
                return createConversation(r);
            case "GET_CONVERSATION":
                return getConversation(r);
            case "GET_RELATION_BINDER":
                return getRelationBinders(r);
            case "BOARD_INVITE":
                return invite(r);
            case "BOARD_EXPEL_USER":
                return expel(r);
            case "FEED_SET_STATUS":
                return feedSetStatus(r);
            case "RESEND_INVITATION_EMAIL_SMS":
                return resendInvitation(r);
            case "DUPLICATE_BOARD":
                return duplicateBoard(r);
            case "CREATE_SOCIAL_CONNECTION":
                return createSocialConnection(r);
            case "CREATE_INSTANT_COMMENT":
                return instantComment(r);
            case "FAVORITE_BOARD":
            case "UNFAVORITE_BOARD":
                return favorite(r);
            case "CONFIRM_RELATION":
                return confirmRelation(r);
            // no other client is connected here to be told that the user is typing
            case "BOARD_SEND_TYPING_INDICATION":
                return ok(r, null);
            // items of a binder
            case "CREATE_TODO":
                return createItem(r, "todos", "T", "todo_id", "todo", r.getObjectId(), "");
            case "UPDATE_TODO":
                return todoSteps(r, updateItem(r, "todo_id"));
            case "DELETE_TODO":
                return deleteItems(r, "todo_id");
            case "TODO_CREATE_REFERENCE":
                return todoReferences(r);
            case "ASSIGN_TODO":
                return assignTodo(r);
            case "TRANSFER_ACTIONS":
                return transferTodos(r);
            case "BOARD_COPY_TODO":
                return copyTodo(r);
            case "CREATE_COMMENT":
                return createItem(r, "comments", "C", "comment_id", "board_comment", r.getObjectId(), "");
            case "CREATE_TODO_COMMENT":
                return createItem(r, "comments", "C", "comment_id", "todo_comment", r.getObjectId(), r.getItemId());
            // ids for an upload's feed and file, which the client gives its local item until the upload is made
            case "GET_UPLOAD_FEED_ID":
                return ok(r, new JSONObject().put("upload_feed_id", store.newId("E")).put("upload_file_id", store.newId("C")));
            case "UPLOAD_COMMENT":
                return uploadComment(r);
            case "UPDATE_COMMENT":
                return commentFeeds(r, updateItem(r, "comment_id"), false);
            case "DELETE_COMMENT":
                return commentFeeds(r, deleteItems(r, "comment_id"), true);
            case "CREATE_FOLDER":
                return createItem(r, "folders", "D", "folder_id", "folder", r.getObjectId(), r.getItemId());
            case "UPDATE_FOLDER":
                return updateItem(r, "folder_id");
            case "DELETE_FOLDER":
                return deleteItems(r, "folder_id");
            case "CREATE_FILE":
                return createFile(r);
            // a file from the device: kept as it came, as a file of its pages
            case "UPLOAD_ORIGINAL_FILE":
                return uploadOriginalFile(r);
            case "DELETE_FILE":
                return deleteItems(r, "files");
            case "FILE_PAGE":
                return renameFile(r);
            case "BOARD_MOVE_FILE":
                return moveFiles(r);
            case "BOARD_COPY_FILE":
                return copyFiles(r);
            case "CREATE_PAGE_COMMENT":
                return createPageComment(r);
            case "CREATE_PAGE_ELEMENT":
                return createPageElement(r);
            case "DELETE_PAGE_ELEMENT":
                return deletePageElements(r);
            case "UPDATE_PAGE_TAG":
                return updatePageTag(r);
            case "UPDATE_PAGE_VECTOR":
                return updatePageVector(r);
            case "QUERY_OBJECT_BY_SEQUENCE":
                return objectBySequence(r);
            case "GET_FLOW_FROM_ITEMOBJECT":
                return flowOfItem(r);
            // e-sign documents
            case "CREATE_BOARD_SIGNATURE":
                return createSignature(r);
            case "COPY_BOARD_SIGNATURE":
                return copySignature(r);
            case "UPDATE_BOARD_SIGNATURE":
                return updateItem(r, "signature_id");
            case "DELETE_BOARD_SIGNATURE":
                return deleteItems(r, "signature_id");
            case "BATCH_UPDATE_SIGNATURE_SIGNEES":
                return updateSignees(r);
            // a document edited after it was sent waits on its signees again, as it was sent
            case "REOPEN_BOARD_SIGNATURE":
            case "START_SIGNATURE":
                return startSignature(r);
            case "BATCH_UPDATE_PAGE_ELEMENTS":
                return updatePageElements(r);
            case "BOARD_REQUEST_UPLOAD_SIGNEE_SIGNATURE":
                return uploadSigneeSignature(r);
            case "LOCAL_UPDATE_SIGNATURE_ELEMENT":
                return updateItem(r, "element_id");
            case "SUBMIT_SIGNED_SIGNATURE_ELEMENTS":
                return submitSigned(r);
            case "SYNC_LOCAL_BOARD":
                return syncLocalBoard(r);
            case "CREATE_BOARD_VIEW_TOKEN":
                return createViewToken(r);
            case "CREATE_TEMP_BOARD":
                return createTempBoard(r);
            case "CREATE_TRANSACTION":
                return createTransaction(r);
            case "COPY_TRANSACTION":
                return copyTransaction(r);
            case "UPDATE_TRANSACTION":
                return updateTransaction(r);
            case "DELETE_TRANSACTION":
                return deleteItems(r, "transaction_id");
            case "SUBMIT_TRANSCATION_STEP":
                return submitTransactionStep(r);
            // an action's files (uploaded to its temp binder) attached to a transaction of a binder
            case "CREATE_TRANSACTION_ATTACHMENT_FROM_FILE":
                return attachTransactionFiles(r);
            // the form page's submit (FormFragment's page, loaded with requestType=FILL_FORM)
            case "FILL_FORM":
                return fillForm(r);
            // teams and org members
            case "GROUP_ADD_MEMBER":
                return groupAddMembers(r);
            case "GROUP_REMOVE_MEMBER":
                return groupRemoveMember(r);
            case "SEARCH_ORG_MEMBER":
                return searchOrgMembers(r);
            case "RETRIEVE_SHARED_BOARDS":
                return sharedBoards(r);
            case "UPDATE_MEMBER_EMAIL_PHONE":
                return updateEmailPhone(r);
            case "UPDATE_USER_PRESENCE":
                return updatePresence(r);
            case "QUERY_USER_PRESENCE":
                return queryPresence(r);
            // global search
            case "GLOBAL_SEARCH":
                return globalSearch(r);
            case "GLOBAL_SEARCH_CLEAR_CACHE":
                return ok(r, null);
            case "READ_APP_CONFIG":
                return appConfig(r);
            // an org's events and its plan
            case "SUBSCRIBE_GROUP":
                return subscribeGroup(r);
            case "UNSUBSCRIBE_GROUP":
                client.unsubscribe(r.getRequestId(), r.getObjectId(), "", "GROUP");
                return ok(r, null);
            case "GET_USER_CAP":
                return userCap(r);
            case "TODO_SET_REMINDER":
                return setTodoReminder(r);
            case "UPLOAD_SIGNATURE_STAMP":
                return uploadStamp(r);
            // flows from templates
            case "LIST_WORKFLOW_TEMPLATES":
                return listWorkflowTemplates(r);
            case "USE_WORKFLOW_TEMPLATE":
                return useWorkflowTemplate(r);
            case "ACCEPT_BOARD":
                return acceptBoard(r);
            // the org's content library
            case "READ_CONTENT_LIBRARY_BOARDS":
                return contentLibraryBoards(r);
            // a flow's milestones
            case "ADD_WORKFLOW_MILESTONE":
                return addWorkflowMilestone(r);
            case "ADD_WORKFLOW_STEP":
                return addWorkflowStep(r);
            // a flow's roles
            case "UPDATE_WORKFLOW_VARIABLE":
                return updateWorkflowRoles(r);
            // chats' archive, active state and service request status, feeds' bookmarks and pins, read receipts, notifications, clients' presence
            case "ARCHIVE_BOARD":
                return archiveBoards(r);
            case "READ_ARCHIVED_USERBOARD_BY_PAGINATION":
                return archivedBoards(r);
            case "FEED_SET_FAVORITE":
            case "FEED_REMOVE_FAVORITE":
                return bookmark(r);
            case "CREATE_PIN":
                return createPin(r);
            case "DELETE_PIN":
                return deletePin(r);
            case "FEED_GET_READ_STATUS":
                return feedReadStatus(r);
            case "SET_BOARD_ACTIVE_STATUS":
                return setBoardActive(r);
            case "ACD_SR_UPDATE_REQUEST":
                return updateServiceRequest(r);
            case "USER_REMOVE_NOTIFICATIONS":
                return removeNotifications(r);
            case "QUERY_ALL_CONTACTS_PRESENCE":
                return allContactsPresence(r);
            // e-sign: declining, resetting and reopening, signing order, references, the user's signature and stamps
            case "DECLINE_SIGNATURE_ELEMENTS":
                return declineSignature(r);
            case "RESET_SIGNATURE_STATUS":
                return resetSignature(r);
            case "REORDER_SIGNATURE_SIGNEE":
                return reorderSignees(r);
            case "CREATE_SIGNATURE_REFERENCE":
                return signatureReference(r);
            case "UPDATE_ME_CLEAR_SIGNATURE":
            case "USER_DELETE_SINGATURE":
                return clearSignature(r);
            case "REMOVE_SIGNATURE_STAMP":
                return removeStamps(r);
            case "QUERY_BOARD_USER":
                return boardUser(r);
            // meets: deleting, dismissing and tagging them, their owner's caps, page sharing, a file's roster
            case "DELETE_USERBOARD":
                return deleteUserBoard(r);
            case "DISMISS_MEET":
                return dismissMeet(r);
            case "BOARD_CREATE_TAG":
                return boardCreateTags(r);
            case "STOP_PAGE_SHARING":
                return stopPageSharing(r);
            case "QUERY_MEET_BY_ORIGINAL_SESSION_KEY":
                return meetsByOriginalSessionKey(r);
            case "GET_MEET_OWNER_USER_CAP":
                return meetOwnerCap(r);
            case "GET_FILE_ROSTER":
                return commentRoster(r);
            // actions and flows: to-do comments and attachments, an action's reminder, files and flow step
            case "UPDATE_TODO_COMMENT":
                return todoCommentFeeds(r, r.getItemId(), false);
            case "DELETE_TODO_COMMENT":
                return todoCommentFeeds(r, str(r, "comment_id"), true);
            case "UPLOAD_TODO_COMMENT":
                return uploadTodoComment(r);
            case "TODO_DELETE_REFERENCE":
                return deleteReferences(r, "todo_references", "todo_references");
            case "TRANSACTION_SET_REMINDER":
                return updateItem(r, "transaction_id");
            case "CREATE_TRANSACTION_REFERENCE":
                return transactionReferences(r);
            case "DELETE_TRANSACTION_REFERENCE":
                return deleteReferences(r, "transaction_references", "references");
            case "GET_WORKFLOW_STEP_BY_BASE_OBJECT":
                return stepOfBaseObject(r);
            case "RESET_TRANSACTION_STATUS":
                return resetTransaction(r);
            case "UPDATE_WORKFLOW_STEP":
                return updateWorkflowStep(r);
            case "CREATE_WORKFLOW":
                return createWorkflow(r);
            case "UPDATE_WORKFLOW_STATUS":
                return updateFlowItems(r, str(r, "workflow_id"), Collections.<JSONObject>singletonList(
                        new JSONObject().put("id", str(r, "workflow_id")).put("status", r.get("workflow_status"))));
            case "UPDATE_WORKFLOW_MILESTONE":
                return updateFlowItems(r, r.getItemId(), Collections.singletonList(new JSONObject(props(r)).put("id", str(r, "milestone_id"))));
            case "BATCH_UPDATE_WORKFLOW_STEP":
                return updateFlowItems(r, r.getItemId(), objects(r.get("steps")));
            case "DELETE_WORKFLOW_MILESTONE":
                return deleteFlowItem(r, "milestones", str(r, "milestone_id"));
            case "DELETE_WORKFLOW_STEP":
                return deleteFlowItem(r, "steps", str(r, "step_id"));
            case "READ_BOARD_BY_ACCESS_TOKEN":
                return boardOfViewToken(r);
            // viewer and files: page comments edited, deleted and spoken, a page's editors, public links
            case "UPDATE_PAGE_COMMENT":
                return updatePageComment(r);
            case "DELETE_PAGE_COMMENT":
                return deletePageComment(r);
            case "UPLOAD_PAGE_COMMENT":
                r.put("has_media", true);
                r.put("media_duration", r.get("duration"));
                r.put("media_path", r.get("path"));
                return createPageComment(r);
            case "UPDATE_PAGE_EDITOR_TYPE":
                return updateItem(r, "page_id");
            case "GET_RESOURCE_PUBLIC_URL":
            case "GET_PAGES_FILES_FOLDERS_PUBLIC_URL":
                return publicUrl(r);
            default:
                return StubSdkClient.error(r, NOT_SERVED, "Request type not served: " + type);
        }
    }

    // ---- helpers ------------------------------------------------------------------------------

    private static ApiResponse ok(Request r, JSONObject data) {
        return StubSdkClient.success(r, data);
    }

    private static String str(Request r, String key) {
        Object v = r.get(key);
        return v == null ? null : String.valueOf(v);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    /** The values of a parameter that is a list (or one value); empty when absent. */
    private static List<String> strings(Request r, String key) {
        List<String> values = new ArrayList<>();
        Object v = r.get(key);
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                values.add(String.valueOf(o));
            }
        } else if (v instanceof Object[]) {
            for (Object o : (Object[]) v) {
                values.add(String.valueOf(o));
            }
        } else if (v != null) {
            values.add(String.valueOf(v));
        }
        return values;
    }

    /** The user a request names, else the signed-in user. */
    private String user(Request r) {
        return empty(r.getObjectId()) ? client.currentUserId() : r.getObjectId();
    }

    private ApiResponse signedOut(Request r) {
        return StubSdkClient.error(r, 401, "Not signed in");
    }

    /**
     * The parameters a request sets on what it creates or updates, under the names the models
     * read them by where the two differ (a to-do's is_complete is read as is_completed ...).
     */
    private static Map<String, Object> props(Request r, String... skip) {
        Map<String, Object> props = new LinkedHashMap<>(r.getParams());
        for (String key : skip) {
            props.remove(key);
        }
        rename(props, "is_complete", "is_completed");
        rename(props, "is_favorite", "is_marked");
        rename(props, "due_time", "due_date");
        // a comment whose link preview is taken away (UPDATE_COMMENT's is_delete_url_preview) keeps none
        if (Boolean.TRUE.equals(props.remove("is_delete_url_preview"))) {
            props.put("url_preview", "");
        }
        // a meet's auto_recording is sent as "1" or "0" and read as a boolean
        if (props.get("auto_recording") instanceof String) {
            props.put("auto_recording", "1".equals(props.get("auto_recording")));
        }
        return props;
    }

    private static void rename(Map<String, Object> props, String from, String to) {
        if (props.containsKey(from)) {
            props.put(to, props.remove(from));
        }
    }

    private static JSONObject toJson(Store.Node node) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> e : node.props.entrySet()) {
            json.put(e.getKey(), JSONObject.wrap(e.getValue()));
        }
        json.put("id", node.itemId.isEmpty() ? node.objectId : node.itemId);
        return json;
    }

    // ---- sign-in and accounts ------------------------------------------------------------------

    private ApiResponse login(Request r) throws JSONException {
        String type = str(r, "type");
        String accountId;
        if ("local_user".equals(type)) {
            accountId = accounts.checkPassword(str(r, "email"), str(r, "phone_number"), str(r, "password"));
            // a code login: the code sent to the account's email or phone stands for the password
            String byCode = accounts.find(str(r, "email"), str(r, "phone_number"));
            if (accountId == null && byCode != null && codeMatches(byCode, r)) {
                accountId = byCode;
            }
        } else if ("token".equals(type)) {
            accountId = accounts.byToken(str(r, "token"));
        } else {
            return StubSdkClient.error(r, NOT_SERVED, "Sign-in type not served: " + type);
        }
        if (accountId == null) {
            return StubSdkClient.error(r, BAD_REQUEST, "Wrong login or password");
        }
        if ("local_user".equals(type) && twoFactorOn(accountId) && !codeMatches(accountId, r)) {
            return secondFactorNeeded(r, accountId);
        }
        String token = accounts.signIn(accountId);
        if (!empty(client.serverUrl)) {
            store.update(accountId, "", Collections.singletonMap("domain", client.serverUrl));
        }
        client.startSession(accountId, token);
        return ok(r, new JSONObject().put("account_id", accountId)
                .put("user_id", accounts.userId(accountId)).put("access_token", token));
    }

    private ApiResponse register(Request r) throws JSONException {
        String email = str(r, "email");
        String phone = str(r, "phone_number");
        if (empty(email) && empty(phone)) {
            return StubSdkClient.error(r, BAD_REQUEST, "No email or phone number");
        }
        if (accounts.exists(email, phone)) {
            return StubSdkClient.error(r, CONFLICT, "Account exists");
        }
        String first = str(r, "first_name");
        String last = str(r, "last_name");
        if (empty(first) && empty(last) && !empty(str(r, "full_name"))) {
            first = str(r, "full_name");
        }
        // someone signed in registers into that user's org; else the org named by the domain
        String org = str(r, "domain");
        if (!empty(org) && accounts.orgByDomain(org) != null) {
            org = String.valueOf(store.prop(accounts.orgByDomain(org), "", "name"));
        }
        Object orgId = store.prop(client.currentUserId(), "", "org_id");
        if (orgId != null) {
            org = String.valueOf(store.prop(String.valueOf(orgId), "", "name"));
        }
        String accountId = accounts.create(email, phone, str(r, "passcode"),
                first == null ? "" : first, last == null ? "" : last, org == null ? "" : org,
                str(r, "domain"));
        return ok(r, new JSONObject().put("account_id", accountId)
                .put("user_id", accounts.userId(accountId)));
    }

    private ApiResponse verifyPassword(Request r) {
        String accountId = client.currentAccountId();
        if (accountId == null) {
            return signedOut(r);
        }
        return accounts.hasPassword(accountId, str(r, "password")) ? ok(r, null)
                : StubSdkClient.error(r, BAD_REQUEST, "Wrong password");
    }

    private ApiResponse changePassword(Request r) {
        String accountId = client.currentAccountId();
        if (accountId == null) {
            return signedOut(r);
        }
        if (!accounts.hasPassword(accountId, str(r, "old_password"))) {
            return StubSdkClient.error(r, BAD_REQUEST, "Wrong password");
        }
        String password = str(r, "new_password");
        if (empty(password)) {
            return StubSdkClient.error(r, BAD_REQUEST, "No new password");
        }
        accounts.setPassword(accountId, password);
        return ok(r, null);
    }

    /**
     * A new six-digit code for the account of the email or phone number, kept on the account as
     * verification_code (where a test reads what the mail or text would carry).
     */
    private ApiResponse sendCode(Request r) throws JSONException {
        if ("register".equals(str(r, "action"))) {
            return sendSignupCode(r);
        }
        String accountId = accounts.find(str(r, "email"), str(r, "phone_number"));
        if (accountId == null) {
            return StubSdkClient.error(r, NOT_FOUND, "No such account");
        }
        String code = String.format(java.util.Locale.ROOT, "%06d", new java.util.Random().nextInt(1000000));
        store.update(accountId, "", Collections.singletonMap("verification_code", code));
        return ok(r, null);
    }

    /**
     * A request to the central domain for the email or phone number's portal (the portal address
     * page's "find your portal"): a new code as sendCode keeps, and the mail or text carries the
     * account's org's portal address, kept on the account as portal_address_sent.
     */
    private ApiResponse sendPortalAddress(Request r) throws JSONException {
        ApiResponse sent = sendCode(r);
        String accountId = accounts.find(str(r, "email"), str(r, "phone_number"));
        if (accountId != null) {
            store.update(accountId, "", Collections.singletonMap("portal_address_sent", store.prop(accountId, "", "domain")));
        }
        return sent;
    }

    private boolean codeMatches(String accountId, Request r) {
        String code = str(r, "verification_code");
        return !empty(code) && code.equals(store.prop(accountId, "", "verification_code"));
    }

    /** A right code answers the account's org and user: the org member it proves. */
    private ApiResponse verifyCode(Request r) throws JSONException {
        String accountId = accounts.find(str(r, "email"), str(r, "phone_number"));
        if (accountId == null && signupMembers.containsKey(signupLogin(r))) {
            return verifySignupCode(r);
        }
        if (accountId == null) {
            return StubSdkClient.error(r, NOT_FOUND, "No such account");
        }
        if (!codeMatches(accountId, r)) {
            return StubSdkClient.error(r, BAD_REQUEST, "Wrong code");
        }
        return ok(r, new JSONObject().put("group_id", store.prop(accountId, "", "org_id"))
                .put("group_user_id", accounts.userId(accountId)));
    }

    /** Sets a new password with the code sent to the account's email or phone; the code is used up. */
    private ApiResponse resetPassword(Request r) {
        String accountId = accounts.find(str(r, "email"), str(r, "phone_number"));
        if (accountId == null) {
            return StubSdkClient.error(r, NOT_FOUND, "No such account");
        }
        if (!codeMatches(accountId, r)) {
            return StubSdkClient.error(r, BAD_REQUEST, "Wrong code");
        }
        String password = str(r, "password");
        if (empty(password)) {
            return StubSdkClient.error(r, BAD_REQUEST, "No new password");
        }
        accounts.setPassword(accountId, password);
        store.update(accountId, "", Collections.singletonMap("verification_code", ""));
        return ok(r, null);
    }

    private ApiResponse accessToken(Request r) throws JSONException {
        String accountId = client.currentAccountId();
        if (accountId == null) {
            return signedOut(r);
        }
        return ok(r, new JSONObject().put("access_token", accounts.issueToken(accountId)));
    }

    /** The signed-in user's QR token: the one the user holds, else a new one kept on the user. */
    private ApiResponse qrToken(Request r) throws JSONException {
        String userId = client.currentUserId();
        if (userId == null) {
            return signedOut(r);
        }
        Object token = store.prop(userId, "", "qr_token");
        if (token == null) {
            token = java.util.UUID.randomUUID().toString();
            store.update(userId, "", Collections.singletonMap("qr_token", token));
            // kept on the user's member item of the org too, where QUERY_QR_TOKEN finds it
            store.update(String.valueOf(store.prop(userId, "", "org_id")), userId, Collections.singletonMap("qr_token", token));
        }
        return ok(r, new JSONObject().put("qr_token", token));
    }

    /**
     * The org member whose QR token (its user's invite link) the request names, in the org of the
     * domain given, else in the signed-in user's org: the org's id and the member's item id.
     */
    private ApiResponse qrTokenMember(Request r) throws JSONException {
        String orgId = empty(str(r, "domain")) ? null : accounts.orgByDomain(str(r, "domain"));
        if (orgId == null && client.currentUserId() != null) {
            orgId = String.valueOf(store.prop(client.currentUserId(), "", "org_id"));
        }
        List<Store.Node> members = orgId == null ? Collections.<Store.Node>emptyList() : store.find(orgId, "qr_token", str(r, "token"));
        if (members.isEmpty()) {
            return StubSdkClient.error(r, NOT_FOUND, "No member with the token");
        }
        return ok(r, new JSONObject().put("group_id", orgId).put("group_user_id", members.get(0).itemId));
    }

    /** Success while the account exists; READ_ORG_BY_ACCOUNT also answers its org id. */
    private ApiResponse accountStatus(Request r) throws JSONException {
        String accountId = str(r, "account_id");
        if (empty(accountId) || store.prop(accountId, "", "user_id") == null) {
            return StubSdkClient.error(r, NOT_FOUND, "No such account");
        }
        return ok(r, new JSONObject().put("org_id", store.prop(accountId, "", "org_id")));
    }

    private ApiResponse orgByDomain(Request r) throws JSONException {
        String domain = str(r, "domain");
        String orgId = empty(domain) ? null : accounts.orgByDomain(domain);
        if (orgId == null) {
            return StubSdkClient.error(r, NOT_FOUND, "No org for the domain");
        }
        return ok(r, new JSONObject().put("org_id", orgId));
    }

    private ApiResponse addAccount(Request r) throws JSONException {
        String type = str(r, "type");
        String accountId;
        if (type == null || "local_user".equals(type)) {
            accountId = accounts.checkPassword(str(r, "email"), str(r, "phone_number"), str(r, "password"));
            if (accountId == null && !empty(str(r, "access_token"))) {
                accountId = accounts.byToken(str(r, "access_token"));
            }
        } else if ("verification_code".equals(type)) {
            accountId = codeOrCredentialsAccount(r);
        } else {
            return StubSdkClient.error(r, NOT_SERVED, "Sign-in type not served: " + type);
        }
        if (accountId == null) {
            return StubSdkClient.error(r, BAD_REQUEST, "Wrong login or password");
        }
        // as at sign-in, a password proves the account only where its org asks no code after it
        boolean byToken = !"verification_code".equals(type) && accountId.equals(accounts.byToken(str(r, "access_token")));
        if (!byToken && twoFactorOn(accountId) && !codeMatches(accountId, r)) {
            return secondFactorNeeded(r, accountId);
        }
        accounts.signIn(accountId);
        return ok(r, new JSONObject().put("account_id", accountId));
    }

    private ApiResponse listAccounts(Request r) throws JSONException {
        JSONArray list = new JSONArray();
        for (String id : accounts.listed()) {
            list.put(toJson(store.get(id, "")));
        }
        return ok(r, new JSONObject().put("accounts", list));
    }

    private ApiResponse removeAccount(Request r) {
        String accountId = str(r, "account_id");
        if (empty(accountId) || !store.exists(accountId, "")) {
            return StubSdkClient.error(r, NOT_FOUND, "No such account");
        }
        if (accountId.equals(client.currentAccountId())) {
            client.endSession(true);
        }
        if ("DELETE_ACCOUNT".equals(r.getType())) {
            accounts.unlist(accountId);
        } else {
            accounts.signOut(accountId);
        }
        return ok(r, null);
    }

    // ---- reads and subscriptions --------------------------------------------------------------

    private ApiResponse retrieveProperty(Request r) throws JSONException {
        Store.Node node = store.get(r.getObjectId(), r.getItemId());
        if (node == null) {
            return StubSdkClient.error(r, NOT_FOUND, "No such object");
        }
        JSONObject data = new JSONObject();
        for (String key : strings(r, "properties")) {
            Object v = node.props.get(key);
            data.put(key, v == null ? JSONObject.NULL : JSONObject.wrap(v));
        }
        return ok(r, data);
    }

    /** The items of a list of an object (or of an item, when one is named), with their properties. */
    private ApiResponse retrieveList(Request r) throws JSONException {
        String list = str(r, "property");
        if (empty(list)) {
            return StubSdkClient.error(r, BAD_REQUEST, "No property");
        }
        if ("transaction_boards".equals(list)) {
            return transactionBoards(r);
        }
        if ("scheduled_boards".equals(list)) {
            if (r.isSubscribe()) {
                client.subscribe(new StubSdkClient.Subscription(r, user(r), "", list, null));
            }
            return ok(r, new JSONObject().put(list, scheduledBoards(r)));
        }
        if ("waiting_users".equals(list)) {
            return waitingUsers(r);
        }
        // the user's relations and notifications are asked for by session, with no object id
        String objectId = "relations".equals(list) || "notifications".equals(list) ? user(r) : r.getObjectId();
        return list(r, objectId, r.getItemId(), list, r.isSubscribe());
    }

    private ApiResponse list(Request r, String objectId, String ownerId, String list,
                             boolean subscribe) throws JSONException {
        if (subscribe) {
            client.subscribe(new StubSdkClient.Subscription(r, objectId, ownerId, list, null));
        }
        if (ID_LISTS.contains(list)) {
            return ids(r, store.list(objectId, ownerId, list));
        }
        JSONArray items = new JSONArray();
        for (String id : store.list(objectId, ownerId, list)) {
            Store.Node item = store.get(objectId, id);
            items.put(item != null ? toJson(item) : new JSONObject().put("id", id));
        }
        return ok(r, new JSONObject().put(list, items));
    }

    /** The signed-in user's binders, "boards"; a timeline request stays subscribed. */
    private ApiResponse timeline(Request r) throws JSONException {
        String userId = user(r);
        if (empty(userId)) {
            return signedOut(r);
        }
        return list(r, userId, "", "boards", true);
    }

    /** The feed ids of a binder as a top-level "data" array; pushes come as {feeds: [...]}. */
    private ApiResponse retrieveFeeds(Request r) throws JSONException {
        if (r.isSubscribe()) {
            client.subscribe(new StubSdkClient.Subscription(r, r.getObjectId(), "",
                    "feeds", null));
        }
        return ids(r, store.list(r.getObjectId(), "", "feeds"));
    }

    /**
     * A page of the binder's feeds, oldest first, as {feeds: [{id}]}: with no start_feed (or 0, the
     * sequence of no feed, as the lists that read a whole binder send) the newest prev_count (all
     * without a count); else up to prev_count feeds older and next_count feeds newer
     * than the feed of that sequence, which is itself included only when both counts are given.
     */
    private ApiResponse feedsByPagination(Request r) throws JSONException {
        if (empty(r.getObjectId()) || !store.exists(r.getObjectId(), "")) {
            return StubSdkClient.error(r, NOT_FOUND, "No such binder");
        }
        List<String> ids = store.list(r.getObjectId(), "", "feeds");
        Object start = r.get("start_feed");
        Object prev = r.get("prev_count");
        Object next = r.get("next_count");
        List<String> page = new ArrayList<>();
        if (!(start instanceof Number) || ((Number) start).longValue() == 0) {
            int count = prev instanceof Number ? ((Number) prev).intValue() : ids.size();
            page.addAll(ids.subList(Math.max(0, ids.size() - count), ids.size()));
        } else {
            long base = ((Number) start).longValue();
            List<String> older = new ArrayList<>();
            List<String> newer = new ArrayList<>();
            String at = null;
            for (String id : ids) {
                Object value = store.prop(r.getObjectId(), id, "feed_sequence");
                long sequence = value instanceof Number ? ((Number) value).longValue() : 0;
                if (sequence < base) {
                    older.add(id);
                } else if (sequence > base) {
                    newer.add(id);
                } else {
                    at = id;
                }
            }
            if (prev instanceof Number) {
                page.addAll(older.subList(Math.max(0, older.size() - ((Number) prev).intValue()), older.size()));
            }
            if (at != null && prev instanceof Number && next instanceof Number) {
                page.add(at);
            }
            if (next instanceof Number) {
                page.addAll(newer.subList(0, Math.min(newer.size(), ((Number) next).intValue())));
            }
        }
        JSONArray feeds = new JSONArray();
        for (String id : page) {
            feeds.put(new JSONObject().put("id", id));
        }
        return ok(r, new JSONObject().put("feeds", feeds));
    }

    /**
     * After a comment's update or deletion went through, the feeds that tell of it change with it
     * (updated, or deleted), so the binder's feed subscribers hear of it.
     */
    private ApiResponse commentFeeds(Request r, ApiResponse answer, boolean deleted) {
        if (answer.getStatus() != ApiResponse.ResponseStatus.SUCCESS) {
            return answer;
        }
        for (String commentId : itemIds(r, "comment_id")) {
            commentFeedsOf(r.getObjectId(), "board_comment", commentId, deleted);
        }
        return answer;
    }

    /** The binder's feeds that tell of the comment (under the key) are updated, or deleted with it. */
    private void commentFeedsOf(String boardId, String feedKey, String commentId, boolean deleted) {
        for (Store.Node feed : store.find(boardId, feedKey, commentId)) {
            if (deleted) {
                store.delete(feed.objectId, feed.itemId);
            } else {
                store.update(feed.objectId, feed.itemId, new LinkedHashMap<String, Object>());
            }
        }
    }

    /** A to-do updated: a flow's step of it (its base object) is updated too, so that the flow's pages show its new fields. */
    private ApiResponse todoSteps(Request r, ApiResponse answer) {
        if (answer.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            for (String todoId : itemIds(r, "todo_id")) {
                commentFeedsOf(r.getObjectId(), "base_object", todoId, false);
            }
        }
        return answer;
    }

    /** The answer for the lists the app reads as ids only: their ids as a top-level "data" array. */
    private static ApiResponse ids(Request r, List<String> ids) throws JSONException {
        JSONObject json = StubSdkClient.base(r, ApiResponse.ResponseStatus.SUCCESS);
        json.put("data", new JSONArray(ids));
        return new ApiResponse(json);
    }

    /**
     * The user's events. A user whose data the server is still upgrading (the seed's data_upgrade) is
     * told USER_UPGRADING at once; the upgrade ends two seconds after it is first told, with
     * USER_UPGRADE_COMPLETE.
     */
    private ApiResponse subscribeUser(Request r) {
        final String userId = user(r);
        ApiResponse answer = subscribeEvents(r, "USER", userId, "");
        if (answer.isSuccess() && Boolean.TRUE.equals(store.prop(userId, "", "data_upgrade"))) {
            client.pushEventOf("USER", userId, "USER_UPGRADING");
            if (upgrades.add(userId)) {
                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                    store.update(userId, "", java.util.Collections.singletonMap("data_upgrade", false));
                    client.pushEventOf("USER", userId, "USER_UPGRADE_COMPLETE");
                }, 2000);
            }
        }
        return answer;
    }

    private ApiResponse subscribeEvents(Request r, String event, String objectId, String itemId) {
        if (!store.exists(objectId, itemId)) {
            return StubSdkClient.error(r, NOT_FOUND, "No such object");
        }
        client.subscribe(new StubSdkClient.Subscription(r, objectId, itemId, null, event));
        return ok(r, null);
    }

    // ---- objects and items ---------------------------------------------------------------------

    private ApiResponse updateObject(Request r, String objectId) {
        if (empty(objectId)) {
            return signedOut(r);
        }
        if (!store.update(objectId, "", props(r))) {
            return StubSdkClient.error(r, NOT_FOUND, "No such object");
        }
        return ok(r, null);
    }

    /**
     * Creates an item in the binder's list (of the binder, or of the owner item named), created by
     * the signed-in user, with a feed telling of it; answers its id under idKey and "item_id".
     */
    private ApiResponse createItem(Request r, String list, String prefix, String idKey,
                                   String feedKey, String objectId, String ownerId) throws JSONException {
        if (empty(objectId) || !store.exists(objectId, "")) {
            return StubSdkClient.error(r, NOT_FOUND, "No such binder");
        }
        String itemId = store.newId(prefix);
        Map<String, Object> props = props(r);
        // the creator is named by the board member item, whose id is the user id
        props.put("creator", client.currentUserId());
        props.put("actor", client.currentUserId());
        if (!empty(ownerId) && ("files".equals(list) || "folders".equals(list))) {
            // a file or folder made in a folder names it as its parent
            props.put("parent", ownerId);
        }
        store.create(objectId, itemId, props);
        store.addToList(objectId, ownerId, list, itemId);
        Map<String, Object> extra = new LinkedHashMap<>();
        if ("todo".equals(feedKey)) {
            // the to-do's creation (600)
            extra.put("type", 600);
            extra.put("is_todo_feed", true);
        }
        if ("folder".equals(feedKey)) {
            // the folder's creation (700), named as the chat's row of it reads it (file_name)
            extra.put("type", 700);
            extra.put("file_name", props.get("name"));
        }
        if ("board_comment".equals(feedKey)) {
            extra.put("type", 102);
            // a comment on an action or a signature document is one of its thread's, whose page lists it
            String original = str(r, r.get("original_transaction") != null ? "original_transaction" : "original_signature");
            Object thread = original == null ? null : store.prop(objectId, original, "flow");
            if (thread != null) {
                extra.put("flow", thread);
            }
        }
        if ("todo_comment".equals(feedKey)) {
            // a comment on the to-do (ownerId): its feed (605), a to-do's feed, is one of the to-do's activities too
            extra.put("type", 605);
            extra.put("todo", ownerId);
            extra.put("is_todo_feed", true);
        }
        String feedId = newFeed(objectId, feedKey, itemId, extra);
        store.addToList(objectId, "", "feeds", feedId);
        if ("todo_comment".equals(feedKey)) {
            store.addToList(objectId, ownerId, "todo_activities", feedId);
        }
        return ok(r, new JSONObject().put(idKey, itemId).put("item_id", itemId).put("feed_id", feedId));
    }

    /**
     * A new feed of the binder telling of its item (under key), by the signed-in user, with the
     * extra properties; the caller lists it in the binder's "feeds", and the binder keeps its time
     * (last_feed_timestamp). Answers its id.
     */
    private String newFeed(String boardId, String key, String itemId, Map<String, Object> extra) {
        Map<String, Object> feed = new LinkedHashMap<>();
        feed.put(key, itemId);
        feed.put("actor", client.currentUserId());
        feed.put("board_id", boardId);
        feed.put("timestamp", System.currentTimeMillis());
        feed.putAll(extra);
        String feedId = store.newId("E");
        Store.Node feedNode = store.create(boardId, feedId, feed);
        // a feed's sequence in its binder: the order the store made it in
        feedNode.props.put("feed_sequence", feedNode.props.get("sequence"));
        // the binder keeps the time of its last feed (a service request's list shows it)
        store.update(boardId, "", Collections.singletonMap("last_feed_timestamp", feed.get("timestamp")));
        return feedId;
    }

    /**
     * Makes a view token of a binder, the key of its share links: an item of the binder holding a
     * fresh random token and the request's flags (is_share_token, member_only).
     */
    private ApiResponse createViewToken(Request r) throws JSONException {
        String objectId = r.getObjectId();
        if (empty(objectId) || !store.exists(objectId, "")) {
            return StubSdkClient.error(r, NOT_FOUND, "No such binder");
        }
        String itemId = store.newId("V");
        Map<String, Object> props = props(r, "supress_feed");
        props.put("token", java.util.UUID.randomUUID().toString().replace("-", ""));
        props.put("creator", client.currentUserId());
        store.create(objectId, itemId, props);
        store.addToList(objectId, "", "view_tokens", itemId);
        return ok(r, new JSONObject().put("view_token_item_id", itemId));
    }

    /** Sets the to-do's assignee: the binder member item named (read back as "assignee"). */
    private ApiResponse assignTodo(Request r) {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("assignee", str(r, "assignee_item_id"));
        props.put("assignee_user_id", str(r, "assignee_user_id"));
        props.put("assignee_team_id", str(r, "assignee_team_id"));
        if (empty(r.getItemId()) || !store.update(r.getObjectId(), r.getItemId(), props)) {
            return StubSdkClient.error(r, NOT_FOUND, "No such to-do");
        }
        return ok(r, null);
    }

    /** Moves the binder's to-dos that the request lists ({"item_id": ...}) to to_user (or to_team). */
    private ApiResponse transferTodos(Request r) throws JSONException {
        JSONArray todos = r.get("todos") instanceof JSONArray ? (JSONArray) r.get("todos") : new JSONArray();
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("assignee", str(r, "to_user"));
        props.put("assignee_user_id", str(r, "to_user"));
        props.put("assignee_team_id", str(r, "to_team"));
        for (int i = 0; i < todos.length(); i++) {
            if (!store.update(r.getObjectId(), todos.getJSONObject(i).optString("item_id"), props)) {
                return StubSdkClient.error(r, NOT_FOUND, "No such to-do");
            }
        }
        return ok(r, null);
    }

    /** The item ids a request names: its item id, else the parameter (one id or a list). */
    private static List<String> itemIds(Request r, String idKey) {
        if (!empty(r.getItemId())) {
            return Collections.singletonList(r.getItemId());
        }
        return strings(r, idKey);
    }

    private ApiResponse updateItem(Request r, String idKey) {
        List<String> ids = itemIds(r, idKey);
        if (ids.isEmpty()) {
            return StubSdkClient.error(r, BAD_REQUEST, "No item id");
        }
        Map<String, Object> props = props(r, idKey);
        for (String id : ids) {
            if (!store.update(r.getObjectId(), id, props)) {
                return StubSdkClient.error(r, NOT_FOUND, "No such item");
            }
        }
        return ok(r, null);
    }

    private ApiResponse deleteItems(Request r, String idKey) {
        List<String> ids = itemIds(r, idKey);
        if (ids.isEmpty()) {
            return StubSdkClient.error(r, BAD_REQUEST, "No item id");
        }
        for (String id : ids) {
            // a file is taken out of its folder and marked deleted, kept so that its feeds still name it
            if ("files".equals(idKey) && store.update(r.getObjectId(), id, Collections.singletonMap("is_deleted", true))) {
                removeFromFolders(r.getObjectId(), "", id);
            } else if (!store.delete(r.getObjectId(), id)) {
                return StubSdkClient.error(r, NOT_FOUND, "No such item");
            }
        }
        return ok(r, null);
    }

    /** Creates an item of the signed-in user (a tag ...) in the user's list; answers its id. */
    /** USER_CREATE_TAG sends {tags: [{key, value}]}: each entry becomes a tag of the user. */
    private ApiResponse createTags(Request r) throws JSONException {
        String userId = user(r);
        if (empty(userId)) {
            return signedOut(r);
        }
        Object tags = r.get("tags");
        List<JSONObject> entries = tags instanceof List ? new ArrayList<>() : objects(tags);
        if (tags instanceof List) {
            for (Object entry : (List<?>) tags) {
                entries.add((JSONObject) entry);
            }
        }
        String lastId = null;
        for (JSONObject entry : entries) {
            Map<String, Object> props = new LinkedHashMap<>();
            props.put("key", entry.optString("key"));
            props.put("value", entry.optString("value"));
            lastId = store.newId("G");
            store.create(userId, lastId, props);
            store.addToList(userId, "", "tags", lastId);
        }
        return lastId == null ? StubSdkClient.error(r, BAD_REQUEST, "No tags")
                : ok(r, new JSONObject().put("usertag_id", lastId).put("id", lastId));
    }

    private ApiResponse updateUserItem(Request r, String idKey) {
        String userId = user(r);
        if (empty(userId)) {
            return signedOut(r);
        }
        List<String> ids = itemIds(r, idKey);
        Map<String, Object> props = props(r, idKey);
        for (String id : ids) {
            if (!store.update(userId, id, props)) {
                return StubSdkClient.error(r, NOT_FOUND, "No such item");
            }
        }
        return ids.isEmpty() ? StubSdkClient.error(r, BAD_REQUEST, "No item id") : ok(r, null);
    }

    /**
     * The user has read the binder of the user board item (userboard_id): its feeds up to the
     * latest are read (read_feed_sequence), so it has no unread feed until another one comes.
     */
    private ApiResponse markRead(Request r) {
        String userId = user(r);
        if (empty(userId)) {
            return signedOut(r);
        }
        for (String id : itemIds(r, "userboard_id")) {
            Object boardId = store.prop(userId, id, "board_id");
            if (boardId == null) {
                return StubSdkClient.error(r, NOT_FOUND, "No such item");
            }
            long latest = 0;
            for (String feedId : store.list(boardId.toString(), "", "feeds")) {
                latest = Math.max(latest, ((Number) store.prop(boardId.toString(), feedId, "sequence")).longValue());
            }
            store.update(userId, id, Collections.singletonMap("read_feed_sequence", latest));
        }
        return ok(r, null);
    }

    private ApiResponse deleteUserItems(Request r, String idKey) {
        String userId = user(r);
        List<String> ids = itemIds(r, idKey);
        for (String id : ids) {
            if (empty(userId) || !store.delete(userId, id)) {
                return StubSdkClient.error(r, NOT_FOUND, "No such item");
            }
        }
        return ids.isEmpty() ? StubSdkClient.error(r, BAD_REQUEST, "No item id") : ok(r, null);
    }

    /**
     * A contact of the signed-in user, in the user's "contacts" and "relations": the details sent, with the user
     * id of the account that has the email, else of a user made for the invited person (its other
     * properties are read from that user). The relation is that user's too, in its "relations".
     * Answers its relation id, the existing one for an email that is already a contact.
     */
    private ApiResponse createRelation(Request r) throws JSONException {
        String userId = user(r);
        if (empty(userId)) {
            return signedOut(r);
        }
        String email = str(r, "email");
        for (String id : store.list(userId, "", "contacts")) {
            if (!empty(email) && email.equalsIgnoreCase(String.valueOf(store.prop(userId, id, "email")))) {
                // an existing contact: its relation, as the invitation made it
                return ok(r, new JSONObject().put("relation_id", id));
            }
        }
        Map<String, Object> props = props(r, "resend_email", "resend_sms", "no_relation_board");
        String other = accounts.userByEmail(email);
        if (other == null) {
            // the invited person, who has no account yet, gets a user, as an invitation makes one
            other = store.newId("U");
            Map<String, Object> invited = new LinkedHashMap<>(props);
            invited.put("user_id", other);
            // a client: the org's internal people come through INVITE_INTERNAL_USER
            invited.put("user_type", 120);
            store.create(other, "", invited);
        }
        props.put("user_id", other);
        String relationId = relate(userId, other, props);
        store.addToList(userId, "", "contacts", relationId);
        return ok(r, new JSONObject().put("relation_id", relationId));
    }

    /** A relation of the two users, stored on both sides (the first's item with these props); answers its id. */
    private String relate(String userId, String other, Map<String, Object> props) {
        String relationId = store.newId("R");
        store.create(userId, relationId, props);
        store.addToList(userId, "", "relations", relationId);
        store.create(other, relationId, Collections.<String, Object>singletonMap("user_id", userId));
        store.addToList(other, "", "relations", relationId);
        return relationId;
    }

    /**
     * A relation of the signed-in user with the user whose QR token (invite link) the request
     * names, in the signed-in user's org, as QUERY_QR_TOKEN finds that user; answers its id.
     */
    private ApiResponse relationViaQrToken(Request r) throws JSONException {
        String userId = client.currentUserId();
        if (userId.isEmpty()) {
            return signedOut(r);
        }
        List<Store.Node> owners = store.find(String.valueOf(store.prop(userId, "", "org_id")), "qr_token", str(r, "qr_token"));
        if (owners.isEmpty()) {
            return StubSdkClient.error(r, NOT_FOUND, "No member with the token");
        }
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("user_id", owners.get(0).itemId);
        return ok(r, new JSONObject().put("relation_id", relate(userId, owners.get(0).itemId, props)));
    }

    /**
     * An internal user invited into the signed-in user's org: a user of its own, with the name,
     * email and phone number of the request, listed in the org's "group_users". An email or phone
     * number that an account or an org member has already is refused.
     */
    private ApiResponse inviteInternalUser(Request r) throws JSONException {
        String userId = client.currentUserId();
        if (userId.isEmpty()) {
            return signedOut(r);
        }
        Object orgId = store.prop(userId, "", "org_id");
        if (orgId == null) {
            return StubSdkClient.error(r, NOT_FOUND, "No org");
        }
        String email = str(r, "email");
        String phone = str(r, "phone_number");
        if (accounts.exists(email, phone)) {
            return StubSdkClient.error(r, CONFLICT, "User exists");
        }
        for (String id : store.list(orgId.toString(), "", "group_users")) {
            Object memberEmail = client.read(orgId.toString(), id, "email");
            Object memberPhone = client.read(orgId.toString(), id, "phone_number");
            if ((!empty(email) && email.equalsIgnoreCase(String.valueOf(memberEmail)))
                    || (!empty(phone) && phone.equals(String.valueOf(memberPhone)))) {
                return StubSdkClient.error(r, CONFLICT, "User exists");
            }
        }
        String newUserId = store.newId("U");
        Map<String, Object> user = props(r, "email_off", "sms_off");
        user.put("user_id", newUserId);
        user.put("org_id", orgId.toString());
        store.create(newUserId, "", user);
        store.create(orgId.toString(), newUserId, Collections.<String, Object>singletonMap("user_id", newUserId));
        store.addToList(orgId.toString(), "", "group_users", newUserId);
        return ok(r, null);
    }

    /** A meet is a binder of its own, listed in the host's "meets"; answers the user item's id. */
    private ApiResponse scheduleMeet(Request r) throws JSONException {
        String userId = client.currentUserId();
        if (userId.isEmpty()) {
            return signedOut(r);
        }
        // a meet's key is its number, as the app reads it (CallActivity.cancelNotification, MeetStatusMonitor)
        String boardId = store.newId("");
        Map<String, Object> props = props(r);
        props.put("owner_id", userId);
        // the meet's owner: the host's member item, which is keyed by the host's user id
        props.put("owner", userId);
        props.put("name", props.get("topic"));
        props.put("is_meet", true);
        props.put("meet_topic", props.get("topic"));
        props.put("meet_agenda", props.get("agenda"));
        props.put("meet_timezone", props.get("timezone"));
        props.put("meet_start_time", props.get("scheduled_start_time"));
        props.put("meet_end_time", props.get("scheduled_end_time"));
        props.put("meet_session_key", boardId);
        // a repeat rule makes the meet recurring; the reminder is the meet's own
        props.put("is_recurring_meet", !empty(str(r, "rrule")));
        if (r.get("reminder_interval") instanceof Number && ((Number) r.get("reminder_interval")).longValue() >= 0) {
            props.put("meet_reminder_interval", r.get("reminder_interval"));
            props.put("has_meet_reminder_interval", true);
        }
        props.remove("tags");
        // a protected meet sent without a password is given one, which its owner's card shows
        if (Boolean.TRUE.equals(r.get("is_password_protected")) && empty(str(r, "password"))) {
            props.put("password", String.format(java.util.Locale.ROOT, "%06d", new java.util.Random().nextInt(1000000)));
        }
        store.create(boardId, "", props);
        keepTags(boardId, r);
        String userBoardId = addMember(boardId, userId, "BOARD_OWNER", "meets");
        return ok(r, new JSONObject().put("id", userBoardId).put("board_id", boardId));
    }

    /**
     * The request's tags ({key, value} each) become tags of the meet binder, its "tags" list that
     * RETRIEVE_LIST reads; a tag of a key the meet has already is given the new value.
     */
    private void keepTags(String boardId, Request r) throws JSONException {
        Object tags = r.get("tags");
        List<JSONObject> entries = tags instanceof List ? new ArrayList<>() : objects(tags);
        if (tags instanceof List) {
            for (Object entry : (List<?>) tags) {
                entries.add((JSONObject) entry);
            }
        }
        for (JSONObject entry : entries) {
            keepTag(boardId, entry.optString("key"), entry.optString("value"));
        }
    }

    /** The meet's tag of the key, made or given the value. */
    private void keepTag(String boardId, String key, String value) {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("key", key);
        props.put("value", value);
        String tagId = null;
        for (String id : store.list(boardId, "", "tags")) {
            if (key.equals(store.prop(boardId, id, "key"))) {
                tagId = id;
            }
        }
        if (tagId != null) {
            store.update(boardId, tagId, props);
        } else {
            tagId = store.newId("G");
            store.create(boardId, tagId, props);
            store.addToList(boardId, "", "tags", tagId);
        }
    }

    // ---- live meets: a meet's session key is the id of its binder --------------------------------

    /** The meet binder of a session key, or null when there is none. */
    private String meetBoard(String meetKey) {
        return !empty(meetKey) && Boolean.TRUE.equals(store.prop(meetKey, "", "is_meet")) ? meetKey : null;
    }

    private ApiResponse meetAnswer(Request r, String boardId) throws JSONException {
        return ok(r, new JSONObject().put("board_id", boardId).put("meet_key", boardId));
    }

    /**
     * Starts the scheduled meet of meet_key (or board_id), else a new meet of the signed-in user
     * with the topic; the meet is started and not ended.
     */
    private ApiResponse startMeet(Request r) throws JSONException {
        String userId = client.currentUserId();
        if (userId.isEmpty()) {
            return signedOut(r);
        }
        String boardId = meetBoard(str(r, "meet_key"));
        if (boardId == null) {
            boardId = meetBoard(str(r, "board_id"));
        }
        if (boardId == null) {
            boardId = store.newId("");
            Map<String, Object> props = new LinkedHashMap<>();
            props.put("owner_id", userId);
            props.put("owner", userId);
            props.put("name", str(r, "topic"));
            props.put("is_meet", true);
            props.put("meet_topic", str(r, "topic"));
            props.put("topic", str(r, "topic"));
            props.put("meet_session_key", boardId);
            store.create(boardId, "", props);
            addMember(boardId, userId, "BOARD_OWNER", "meets");
        }
        keepTags(boardId, r);
        Map<String, Object> state = new LinkedHashMap<>();
        // a call rings its invitees (a uc meet)
        state.put("is_uc_meet", Boolean.TRUE.equals(r.get("iscall")));
        state.put("is_meet_started", true);
        state.put("is_meet_ended", false);
        state.put("host_id", userId);
        state.put("meet_start_time", System.currentTimeMillis());
        state.put("is_remove_participant_enabled", true);
        store.update(boardId, "", state);
        addRoster(boardId, userId, true, null);
        return meetAnswer(r, boardId);
    }

    /** Joins a started meet that has not ended; a signed-in user who is no member becomes one. */
    private ApiResponse joinMeet(Request r) throws JSONException {
        String boardId = meetBoard(str(r, "meet_key"));
        if (boardId == null) {
            return StubSdkClient.error(r, NOT_FOUND, "No such meet");
        }
        if (!Boolean.TRUE.equals(store.prop(boardId, "", "is_meet_started"))
                || Boolean.TRUE.equals(store.prop(boardId, "", "is_meet_ended"))) {
            return StubSdkClient.error(r, CONFLICT, "The meet is not in progress");
        }
        Object password = store.prop(boardId, "", "password");
        if (password != null && !String.valueOf(password).isEmpty() && !String.valueOf(password).equals(str(r, "password"))) {
            return StubSdkClient.error(r, 403, "Wrong password");
        }
        String userId = client.currentUserId();
        if (!userId.isEmpty() && !store.exists(boardId, userId)) {
            addMember(boardId, userId, "BOARD_READ_WRITE", "meets");
        }
        String joiner = isGuest(r.getSessionId()) ? r.getSessionId() : userId.isEmpty() ? client.guestId : userId;
        if (!joiner.isEmpty()) {
            addRoster(boardId, joiner, false, str(r, "my_roster_name"));
            // one let in from the waiting room leaves it
            String waiting = waitingUser(boardId, joiner);
            if (waiting != null) {
                store.delete(boardId, waiting);
            }
        }
        return meetAnswer(r, boardId);
    }

    // ---- the roster of a running meet: its participants, their host and presenter roles ----------

    /** Puts the user into the meet's roster, joined and online (again, when already there). */
    private void addRoster(String boardId, String userId, boolean host, String name) {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("isonline", true);
        props.put("invite_response", 2);
        for (String id : store.list(boardId, "", "rosters")) {
            if (userId.equals(store.prop(boardId, id, "user_id"))) {
                store.update(boardId, id, props);
                return;
            }
        }
        props.put("user_id", userId);
        props.put("is_host", host);
        props.put("is_presenter", false);
        props.put("waiting_user_status", 0);
        guestType(props, userId);
        if (!empty(name)) {
            props.put("name", name);
        }
        String rosterId = store.newId("R");
        store.create(boardId, rosterId, props);
        store.addToList(boardId, "", "rosters", rosterId);
    }

    /** The roster of the meet (its binder the object) that wrote the comment (comment_id) of its chat. */
    private ApiResponse commentRoster(Request r) throws JSONException {
        Object creator = store.prop(r.getObjectId(), empty(str(r, "comment_id")) ? str(r, "file_id") : str(r, "comment_id"), "creator");
        for (String id : store.list(r.getObjectId(), "", "rosters")) {
            if (creator != null && creator.equals(store.prop(r.getObjectId(), id, "user_id"))) {
                return ok(r, new JSONObject().put("roster_id", id));
            }
        }
        return StubSdkClient.error(r, NOT_FOUND, "No such roster");
    }

    /** The roster item of the meet that the request's roster_id names, or null. */
    private String roster(Request r, String boardId) {
        String rosterId = str(r, "roster_id");
        return boardId != null && !empty(rosterId) && store.list(boardId, "", "rosters").contains(rosterId) ? rosterId : null;
    }

    private boolean hostsMeet(String boardId) {
        return client.currentUserId().equals(store.prop(boardId, "", "host_id"));
    }

    /**
     * Gives the role (is_host or is_presenter) to the roster, taking it from the others; the host
     * gives either, the presenter passes presenting on. A new host hosts the meet.
     */
    private ApiResponse setRosterRole(Request r, String role) throws JSONException {
        String boardId = meetBoard(r.getObjectId());
        String rosterId = roster(r, boardId);
        if (rosterId == null) {
            return StubSdkClient.error(r, NOT_FOUND, "No such participant");
        }
        String me = client.currentUserId();
        boolean presenter = false;
        for (String id : store.list(boardId, "", "rosters")) {
            presenter |= me.equals(store.prop(boardId, id, "user_id")) && Boolean.TRUE.equals(store.prop(boardId, id, "is_presenter"));
        }
        if (!hostsMeet(boardId) && !("is_presenter".equals(role) && presenter)) {
            return StubSdkClient.error(r, 403, "Only the host gives this role");
        }
        if ("is_host".equals(role)) {
            store.update(boardId, "", Collections.singletonMap("host_id", store.prop(boardId, rosterId, "user_id")));
        }
        for (String id : store.list(boardId, "", "rosters")) {
            store.update(boardId, id, Collections.singletonMap(role, id.equals(rosterId)));
        }
        return meetAnswer(r, boardId);
    }

    /** The host removes another participant from the meet: it leaves, offline, as an invitee. */
    private ApiResponse removeRoster(Request r) throws JSONException {
        String boardId = meetBoard(r.getObjectId());
        String rosterId = roster(r, boardId);
        if (rosterId == null) {
            return StubSdkClient.error(r, NOT_FOUND, "No such participant");
        }
        if (!hostsMeet(boardId) || client.currentUserId().equals(store.prop(boardId, rosterId, "user_id"))) {
            return StubSdkClient.error(r, 403, "Only the host removes others");
        }
        leftRoster(boardId, rosterId);
        return meetAnswer(r, boardId);
    }

    /** The signed-in user's item of the meet's binder. */
    private ApiResponse meetUserBoard(Request r) throws JSONException {
        String boardId = meetBoard(str(r, "meet_key"));
        String userId = client.currentUserId();
        if (boardId != null && isGuest(r.getSessionId())) {
            return guestUserBoard(r, boardId, r.getSessionId());
        }
        if (boardId != null && !userId.isEmpty()) {
            List<Store.Node> userBoards = store.find(userId, "board_id", boardId);
            if (!userBoards.isEmpty()) {
                return ok(r, new JSONObject().put("id", userBoards.get(0).itemId).put("board_id", boardId));
            }
            if (Boolean.TRUE.equals(store.prop(boardId, "", "enable_waiting_room"))) {
                // a non-member looks up a meet with a waiting room: an item of the user's that names
                // the meet, though the user is no member and the meet is not among the user's meets
                String userBoardId = store.newId("UB");
                store.create(userId, userBoardId, Collections.<String, Object>singletonMap("board_id", boardId));
                return ok(r, new JSONObject().put("id", userBoardId).put("board_id", boardId));
            }
        }
        return StubSdkClient.error(r, NOT_FOUND, "No such meet");
    }

    /** The participant (a guest by its session) leaves the meet: its roster is offline, an invitee again, as one removed. */
    private ApiResponse leaveMeet(Request r) throws JSONException {
        String boardId = meetBoard(str(r, "meet_key"));
        if (boardId == null) {
            return StubSdkClient.error(r, NOT_FOUND, "No such meet");
        }
        String leaver = isGuest(r.getSessionId()) ? r.getSessionId() : client.currentUserId().isEmpty() ? client.guestId : client.currentUserId();
        for (String id : store.list(boardId, "", "rosters")) {
            if (leaver.equals(store.prop(boardId, id, "user_id"))) {
                leftRoster(boardId, id);
            }
        }
        return meetAnswer(r, boardId);
    }

    private void leftRoster(String boardId, String rosterId) {
        Map<String, Object> left = new LinkedHashMap<>();
        left.put("isonline", false);
        left.put("invite_response", 3);
        store.update(boardId, rosterId, left);
    }

    /** Ends the meet; only its host (or owner) may. */
    private ApiResponse endMeet(Request r) throws JSONException {
        String boardId = meetBoard(str(r, "meet_key"));
        if (boardId == null) {
            return StubSdkClient.error(r, NOT_FOUND, "No such meet");
        }
        String userId = client.currentUserId();
        if (!userId.equals(store.prop(boardId, "", "host_id")) && !userId.equals(store.prop(boardId, "", "owner_id"))) {
            return StubSdkClient.error(r, 403, "Only the host ends the meet");
        }
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("is_meet_ended", true);
        state.put("meet_end_time", System.currentTimeMillis());
        store.update(boardId, "", state);
        return meetAnswer(r, boardId);
    }

    /**
     * The signed-in user's answer to the meet (the binder, the object): rsvp_status (and
     * rsvp_status_ignore_dismiss, which a meet's card reads) on the user's member item and binder
     * item (an answer to a ring, is_aosm, is also the member's aosm); the
     * meet's subscribers are told (MEET_RSVP_STATUS_UPDATED), and ask for the answers (QUERY_RSVP_STATUS).
     */
    private ApiResponse updateRsvp(Request r) {
        String userId = client.currentUserId();
        if (empty(r.getObjectId()) || !store.exists(r.getObjectId(), userId)) {
            return StubSdkClient.error(r, NOT_FOUND, "Not a member of the meet");
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("rsvp_status", r.get("rsvp_status"));
        answer.put("rsvp_status_ignore_dismiss", r.get("rsvp_status"));
        if (Boolean.TRUE.equals(r.get("is_aosm"))) {
            answer.put("aosm", r.get("rsvp_status"));
        }
        store.update(r.getObjectId(), userId, answer);
        for (Store.Node userBoard : store.find(userId, "board_id", r.getObjectId())) {
            store.update(userId, userBoard.itemId, answer);
        }
        client.pushEventOf("MEET", Store.norm(r.getObjectId()), "MEET_RSVP_STATUS_UPDATED");
        return ok(r, null);
    }

    /** The answers (rsvp_status) of the meet's members named by user_ids. */
    private ApiResponse rsvps(Request r) throws JSONException {
        JSONArray rsvps = new JSONArray();
        for (String userId : strings(r, "user_ids")) {
            if (store.exists(r.getObjectId(), userId)) {
                Object status = store.prop(r.getObjectId(), userId, "rsvp_status");
                rsvps.put(new JSONObject().put("user_id", userId).put("rsvp_status", status == null ? 0 : status));
            }
        }
        return ok(r, new JSONObject().put("rsvps", rsvps));
    }

    /**
     * The signed-in user's room of the meet of meet_key: an object whose "sessions" are the user's
     * binder items of the meet; answers its id.
     */
    private ApiResponse personalMeetRoom(Request r) throws JSONException {
        String boardId = meetBoard(str(r, "meet_key"));
        String userId = client.currentUserId();
        if (boardId == null || userId.isEmpty()) {
            return StubSdkClient.error(r, NOT_FOUND, "No such meet");
        }
        String roomId = "P" + boardId + userId;
        for (Store.Node userBoard : store.find(userId, "board_id", boardId)) {
            store.addToList(roomId, "", "sessions", userBoard.itemId);
        }
        return ok(r, new JSONObject().put("board_id", roomId));
    }

    /** A meet binder's events: the answer is its state; its end is pushed as MEET_ENDED. */
    private ApiResponse subscribeMeet(Request r) throws JSONException {
        String boardId = meetBoard(r.getObjectId());
        if (boardId == null) {
            return StubSdkClient.error(r, NOT_FOUND, "No such meet");
        }
        if (Boolean.TRUE.equals(store.prop(boardId, "", "is_meet_ended"))) {
            return StubSdkClient.error(r, CONFLICT, "The meet has ended");
        }
        client.subscribe(new StubSdkClient.Subscription(r, boardId, "", null, "MEET"));
        return ok(r, new JSONObject().put("state", "MEET_STATE_UPTODATE"));
    }

    /** The events of the meet of meet_key that a ring screen waits on: its end is pushed as MEET_ENDED. */
    private ApiResponse subscribeJoinStatus(Request r) throws JSONException {
        String boardId = meetBoard(str(r, "meet_key"));
        if (boardId == null) {
            return StubSdkClient.error(r, NOT_FOUND, "No such meet");
        }
        StubSdkClient.Subscription subscription = new StubSdkClient.Subscription(r, boardId, "", null, "MEET");
        client.subscribe(subscription);
        if (Boolean.TRUE.equals(store.prop(boardId, "", "is_meet_ended"))) {
            // a meet that has already ended tells its new subscriber so, once the answer has left
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> client.pushEventNamed(subscription, "MEET_ENDED"));
        }
        return ok(r, new JSONObject().put("board_id", boardId));
    }

    /** The meet's status for the signed-in user: ended, joined, or not joined. */
    private ApiResponse meetStatus(Request r) throws JSONException {
        String boardId = meetBoard(str(r, "meet_key"));
        if (boardId == null) {
            return StubSdkClient.error(r, NOT_FOUND, "No such meet");
        }
        String status;
        if (Boolean.TRUE.equals(store.prop(boardId, "", "is_meet_ended"))) {
            status = "MEET_ENDED";
        } else if (!client.currentUserId().isEmpty() && store.exists(boardId, client.currentUserId())
                && Boolean.TRUE.equals(store.prop(boardId, "", "is_meet_started"))) {
            status = "MEET_STATUS_USER_DID_JOINED";
        } else {
            status = "MEET_STATUS_USER_NOT_JOINED";
        }
        return ok(r, new JSONObject().put("board_id", boardId).put("meet_status", status));
    }

    /**
     * The user's meets ("meets"), those starting within from_timestamp..to_timestamp when both are
     * given; each as its user board id.
     */
    private ApiResponse durationMeets(Request r) throws JSONException {
        String userId = user(r);
        if (empty(userId)) {
            return signedOut(r);
        }
        long from = r.get("from_timestamp") instanceof Number ? ((Number) r.get("from_timestamp")).longValue() : 0;
        long to = r.get("to_timestamp") instanceof Number ? ((Number) r.get("to_timestamp")).longValue() : 0;
        JSONArray meets = new JSONArray();
        for (String id : store.list(userId, "", "meets")) {
            Store.Node userBoard = store.get(userId, id);
            Store.Node board = userBoard == null ? null
                    : store.get(String.valueOf(userBoard.props.get("board_id")), "");
            Object start = board == null ? null : board.props.get("meet_start_time");
            long startTime = start instanceof Number ? ((Number) start).longValue() : 0;
            if (from > 0 && to > 0 && board != null && Boolean.TRUE.equals(board.props.get("is_recurring_meet"))) {
                for (String occurrence : occurrences(userId, id, board, from, to)) {
                    meets.put(new JSONObject().put("id", occurrence));
                }
                continue;
            }
            if (from > 0 && to > 0 && (startTime < from || startTime > to)) {
                continue;
            }
            meets.put(new JSONObject().put("id", id));
        }
        JSONObject answer = new JSONObject().put("meets", meets).put("MEET_STATE_UPTODATE", true);
        return ok(r, Boolean.TRUE.equals(r.get("include_schedule_boards")) ? answer.put("scheduled_boards", scheduledBoards(r)) : answer);
    }

    /**
     * The user items of a repeating meet's occurrences that start within from..to, as the app's
     * RecurrenceCalculator expands its rule less its exception dates: the first is the series' own
     * item, each later one an item of its own (made once) with its start and end, and each names the
     * series' item (original_recurrent_meet_userboard), whose rule and exception dates it shares.
     */
    private List<String> occurrences(String userId, String seriesId, Store.Node board, long from, long to) {
        long first = ((Number) board.props.get("scheduled_start_time")).longValue();
        Object end = board.props.get("scheduled_end_time");
        long length = end instanceof Number ? ((Number) end).longValue() - first : 0;
        Object exdate = board.props.get("exdate");
        Object zone = board.props.get("timezone");
        long[] starts = new app.recurrence.RecurrenceCalculator().calculateOccurrences(zone == null ? null : zone.toString(),
                String.valueOf(board.props.get("rrule")), exdate == null ? null : exdate.toString(), first, from, to, true);
        List<String> ids = new ArrayList<>();
        if (store.prop(userId, seriesId, "original_recurrent_meet_userboard") == null) {
            store.update(userId, seriesId, Collections.singletonMap("original_recurrent_meet_userboard", seriesId));
        }
        for (long start : starts) {
            String id = start == first ? seriesId : null;
            for (Store.Node item : store.find(userId, "original_recurrent_meet_userboard", seriesId)) {
                id = id == null && Long.valueOf(start).equals(item.props.get("scheduled_start_time")) ? item.itemId : id;
            }
            if (id == null) {
                id = store.newId("UB");
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("board_id", board.objectId);
                item.put("original_recurrent_meet_userboard", seriesId);
                for (String key : new String[] {"scheduled_start_time", "meet_start_time"}) {
                    item.put(key, start);
                }
                for (String key : new String[] {"scheduled_end_time", "meet_end_time"}) {
                    item.put(key, start + length);
                }
                store.create(userId, id, item);
            }
            ids.add(id);
        }
        return ids;
    }

    /**
     * The user's scheduled workspaces ("scheduled_boards"), those whose scheduled start is within
     * from_timestamp..to_timestamp when both are given; each as its user board id.
     */
    private JSONArray scheduledBoards(Request r) throws JSONException {
        String userId = user(r);
        long from = r.get("from_timestamp") instanceof Number ? ((Number) r.get("from_timestamp")).longValue() : 0;
        long to = r.get("to_timestamp") instanceof Number ? ((Number) r.get("to_timestamp")).longValue() : 0;
        JSONArray boards = new JSONArray();
        for (String id : store.list(userId, "", "scheduled_boards")) {
            Object start = store.prop(String.valueOf(store.prop(userId, id, "board_id")), "", "scheduled_start_time");
            long startTime = start instanceof Number ? ((Number) start).longValue() : 0;
            if (from <= 0 || to <= 0 || (startTime >= from && startTime <= to)) {
                boards.put(new JSONObject().put("id", id));
            }
        }
        return boards;
    }

    /** Adds the named users to the meet; each gets it in their "meets". */
    private ApiResponse meetInvite(Request r) {
        String boardId = r.getObjectId();
        if (empty(boardId) || !store.exists(boardId, "")) {
            return StubSdkClient.error(r, NOT_FOUND, "No such meet");
        }
        for (String userId : namedUsers(r)) {
            if (!store.exists(boardId, userId)) {
                addMember(boardId, userId, "BOARD_READ_WRITE", "meets");
            }
        }
        return ok(r, null);
    }

    // ---- binders -----------------------------------------------------------------------------

    /**
     * Adds the user to the binder's "users" and the binder to the user's list ("boards", or
     * "meets" for a meet); returns the id of that user board item.
     */
    private String addMember(String boardId, String userId, String accessType) {
        return addMember(boardId, userId, accessType, "boards");
    }

    private String addMember(String boardId, String userId, String accessType, String userList) {
        Map<String, Object> member = new LinkedHashMap<>();
        member.put("user_id", userId);
        member.put("type", accessType);
        store.create(boardId, userId, member);
        store.addToList(boardId, "", "users", userId);

        String userBoardId = store.newId("UB");
        Map<String, Object> userBoard = new LinkedHashMap<>();
        userBoard.put("board_id", boardId);
        userBoard.put("access_type", accessType);
        store.create(userId, userBoardId, userBoard);
        store.addToList(userId, "", userList, userBoardId);
        return userBoardId;
    }

    private void removeMember(String boardId, String userId) {
        store.delete(boardId, userId);
        for (Store.Node userBoard : store.find(userId, "board_id", boardId)) {
            store.delete(userId, userBoard.itemId);
        }
    }

    private ApiResponse createBoard(Request r) throws JSONException {
        String userId = client.currentUserId();
        if (userId.isEmpty()) {
            return signedOut(r);
        }
        String boardId = store.newId("B");
        Map<String, Object> props = props(r);
        props.put("owner_id", userId);
        // the binder's owner: its creator's member item, which is keyed by the user id
        props.put("owner", userId);
        store.create(boardId, "", props);
        String userBoardId = addMember(boardId, userId, "BOARD_OWNER");
        if (Boolean.TRUE.equals(r.get("is_temp"))) {
            // a temporary binder (is_temp) drafts one job: none of the user's chats, as CREATE_TEMP_BOARD's
            store.removeFromList(userId, "", "boards", userBoardId);
        }
        return ok(r, new JSONObject().put("id", userBoardId).put("board_id", boardId));
    }

    /**
     * ACD_SR_CREATE_REQUEST with is_sr: a service request of the signed-in user, a binder of its own
     * (is_sr, open: acd_sr_status 10) routed to the request channel of the org whose sequence is
     * routing_channel; the user's board item of it carries the same and is listed in the user's
     * "sr_boards". A live chat (is_acd) is not served here.
     */
    private ApiResponse createServiceRequest(Request r) throws JSONException {
        String userId = client.currentUserId();
        if (userId.isEmpty()) {
            return signedOut(r);
        }
        if (!Boolean.TRUE.equals(r.get("is_sr"))) {
            return StubSdkClient.error(r, NOT_SERVED, "Not served: ACD_SR_CREATE_REQUEST without is_sr");
        }
        String boardId = newServiceRequest(userId, str(r, "name"), str(r, "description"), r.get("routing_channel"));
        return ok(r, new JSONObject().put("id", store.find(userId, "board_id", boardId).get(0).itemId).put("board_id", boardId));
    }

    /** A new service request binder of the user (open: acd_sr_status 10) routed to the channel. */
    private String newServiceRequest(String userId, Object name, Object description, Object routingChannel) {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("is_sr", true);
        request.put("acd_sr_status", 10);
        request.put("routing_channel", routingChannel);
        String boardId = store.newId("B");
        Map<String, Object> props = new LinkedHashMap<>(request);
        props.put("name", name);
        props.put("description", description);
        props.put("owner_id", userId);
        props.put("owner", userId);
        // made now: its last update until a message comes
        props.put("last_feed_timestamp", System.currentTimeMillis());
        store.create(boardId, "", props);
        String userBoardId = addMember(boardId, userId, "BOARD_OWNER");
        store.update(userId, userBoardId, request);
        store.addToList(userId, "", "sr_boards", userBoardId);
        return boardId;
    }

    /**
     * ACD_SR_LEAVE_MESSAGE: the message a client leaves while the live chat's office is closed, a
     * to-do (todo_sequence) of the user's temporary binder (temp_board_id), becomes a service
     * request routed to the channel (routing_channel), named as the to-do and holding it and its files.
     */
    private ApiResponse leaveMessage(Request r) throws JSONException {
        String userId = client.currentUserId();
        if (userId.isEmpty()) {
            return signedOut(r);
        }
        String tempBoardId = str(r, "temp_board_id");
        String messageId = bySequence(tempBoardId, "todos", r.get("todo_sequence"));
        if (messageId == null) {
            return StubSdkClient.error(r, NOT_FOUND, "No such to-do");
        }
        Store.Node message = store.get(tempBoardId, messageId);
        String boardId = newServiceRequest(userId, message.props.get("name"), message.props.get("note"), r.get("routing_channel"));
        String todoId = store.newId("T");
        Map<String, Object> copy = new LinkedHashMap<>(message.props);
        copy.remove("sequence");
        Store.Node todo = store.create(boardId, todoId, copy);
        store.addToList(boardId, "", "todos", todoId);
        // the message's files are copied into the request, attached to its to-do
        copyAttachments(tempBoardId, messageId, boardId, todoId);
        return ok(r, new JSONObject().put("board_id", boardId).put("todo_sequence", todo.props.get("sequence")));
    }

    /**
     * TODO_CREATE_REFERENCE: the "files" and "pages" of the to-do's binder attached to the to-do (the
     * item), each held by a new reference of it.
     */
    private ApiResponse todoReferences(Request r) throws JSONException {
        List<String> ids = strings(r, "files");
        ids.addAll(strings(r, "pages"));
        if (empty(r.getObjectId()) || empty(r.getItemId()) || !store.exists(r.getObjectId(), r.getItemId())) {
            return StubSdkClient.error(r, NOT_FOUND, "No such to-do");
        }
        for (String id : ids) {
            if (!store.exists(r.getObjectId(), id)) {
                return StubSdkClient.error(r, NOT_FOUND, "No such file");
            }
        }
        List<String> before = store.list(r.getObjectId(), r.getItemId(), "todo_references");
        attach(r.getObjectId(), r.getItemId(), ids);
        if (!Boolean.TRUE.equals(r.get("supress_feed"))) {
            todoReferenceFeeds(r.getObjectId(), r.getItemId(), before);
        }
        return ok(r, null);
    }

    /**
     * The files of fromId's to-do (its attachments' reference_files) copied into toId, without a
     * feed, and attached to the to-do copyId there.
     */
    private void copyAttachments(String fromId, String todoId, String toId, String copyId) throws JSONException {
        List<String> fileIds = new ArrayList<>();
        for (String referenceId : store.list(fromId, todoId, "todo_references")) {
            fileIds.addAll(store.list(fromId, referenceId, "reference_files"));
        }
        if (!fileIds.isEmpty()) {
            Request files = new Request("BOARD_COPY_FILE");
            files.setObjectId(fromId);
            files.put("to_board_id", toId);
            files.put("files", fileIds);
            files.put("supress_feed", true);
            List<String> before = store.list(toId, "", "files");
            copyFiles(files);
            List<String> copies = store.list(toId, "", "files");
            copies.removeAll(before);
            attach(toId, copyId, copies);
        }
    }

    /**
     * Each item of the binder held by a new reference (its reference_files), listed in the to-do's
     * "todo_references"; the item is typed as a reference lists it, PAGE for one of the binder's pages,
     * else FILE.
     */
    private void attach(String boardId, String todoId, List<String> itemIds) {
        List<String> pages = store.list(boardId, "", "pages");
        for (String itemId : itemIds) {
            store.get(boardId, itemId).props.put("type", pages.contains(itemId) ? "PAGE" : "FILE");
            Map<String, Object> reference = new LinkedHashMap<>();
            reference.put("creator", client.currentUserId());
            String referenceId = store.newId("XR");
            store.create(boardId, referenceId, reference);
            store.addToList(boardId, referenceId, "reference_files", itemId);
            store.addToList(boardId, todoId, "todo_references", referenceId);
        }
    }

    /**
     * READ_OFFICE_HOUR of an org (the object): closed (status 60) unless now, in the org's time
     * zone (timezone, else UTC), falls within the hours its office_hour gives for today (a special
     * day by its date yyyy-MM-dd, else the weekday by name), start_time to end_time ("HH:mm"); an
     * org with no office hours is open (status 0).
     */
    private ApiResponse readOfficeHour(Request r) throws JSONException {
        String orgId = r.getObjectId();
        if (empty(orgId) || !store.exists(orgId, "")) {
            return StubSdkClient.error(r, NOT_FOUND, "No such org");
        }
        Object hours = store.prop(orgId, "", "office_hour");
        Object zone = store.prop(orgId, "", "timezone");
        java.time.ZonedDateTime now = java.time.ZonedDateTime.now(java.time.ZoneId.of(zone == null ? "UTC" : zone.toString()));
        boolean open = hours == null;
        if (!open) {
            JSONObject officeHour = new JSONObject(hours.toString());
            JSONObject today = null;
            JSONArray days = officeHour.optJSONArray("weekdays");
            for (int i = 0; days != null && i < days.length(); i++) {
                if (now.getDayOfWeek().name().equalsIgnoreCase(days.getJSONObject(i).optString("day_of_week"))) {
                    today = days.getJSONObject(i);
                }
            }
            JSONArray special = officeHour.optJSONArray("special_days");
            for (int i = 0; special != null && i < special.length(); i++) {
                if (now.toLocalDate().toString().equals(special.getJSONObject(i).optString("date"))) {
                    today = special.getJSONObject(i);
                }
            }
            String time = String.format("%02d:%02d", now.getHour(), now.getMinute());
            open = today != null && !today.optBoolean("is_close")
                    && today.optString("start_time").compareTo(time) <= 0 && time.compareTo(today.optString("end_time")) < 0;
        }
        return ok(r, new JSONObject().put("status", String.valueOf(open ? 0 : 60)));
    }

    /** A binder of the signed-in user and the users named, marked as a conversation. */
    private ApiResponse createConversation(Request r) throws JSONException {
        String userId = client.currentUserId();
        if (userId.isEmpty()) {
            return signedOut(r);
        }
        String boardId = store.newId("B");
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("owner_id", userId);
        props.put("isconversation", true);
        store.create(boardId, "", props);
        String userBoardId = addMember(boardId, userId, "BOARD_OWNER");
        for (String other : namedUsers(r)) {
            if (!other.equals(userId)) {
                addMember(boardId, other, "BOARD_READ_WRITE");
            }
        }
        return ok(r, new JSONObject().put("id", userBoardId).put("board_id", boardId));
    }

    /** The signed-in user's conversations whose members are that user and the users named. */
    private ApiResponse getConversation(Request r) throws JSONException {
        String userId = client.currentUserId();
        if (userId.isEmpty()) {
            return signedOut(r);
        }
        java.util.Set<String> wanted = new java.util.HashSet<>(namedUsers(r));
        wanted.add(userId);
        JSONArray boards = new JSONArray();
        for (String userBoardId : store.list(userId, "", "boards")) {
            Object boardId = store.prop(userId, userBoardId, "board_id");
            if (boardId != null
                    && Boolean.TRUE.equals(store.prop(boardId.toString(), "", "isconversation"))
                    && wanted.equals(new java.util.HashSet<>(store.list(boardId.toString(), "", "users")))) {
                boards.put(new JSONObject().put("id", userBoardId).put("board_id", boardId));
            }
        }
        return ok(r, new JSONObject().put("boards", boards));
    }

    /** For each user named, the signed-in user's conversations with that user alone. */
    private ApiResponse getRelationBinders(Request r) throws JSONException {
        String userId = client.currentUserId();
        if (userId.isEmpty()) {
            return signedOut(r);
        }
        JSONArray users = new JSONArray();
        for (String other : namedUsers(r)) {
            java.util.Set<String> wanted = new java.util.HashSet<>(java.util.Arrays.asList(userId, other));
            JSONArray boards = new JSONArray();
            for (String userBoardId : store.list(userId, "", "boards")) {
                Object boardId = store.prop(userId, userBoardId, "board_id");
                if (boardId != null
                        && Boolean.TRUE.equals(store.prop(boardId.toString(), "", "isconversation"))
                        && wanted.equals(new java.util.HashSet<>(store.list(boardId.toString(), "", "users")))) {
                    boards.put(new JSONObject().put("real_board_id", boardId));
                }
            }
            users.put(new JSONObject().put("user_id", other).put("boards", boards));
        }
        return ok(r, new JSONObject().put("users", users));
    }

    private ApiResponse deleteBoard(Request r) {
        String boardId = empty(str(r, "object_id")) ? r.getObjectId() : str(r, "object_id");
        if (empty(boardId) || !store.exists(boardId, "")) {
            return StubSdkClient.error(r, NOT_FOUND, "No such binder");
        }
        dropBoard(boardId);
        return ok(r, null);
    }

    /** The binder is gone: each member leaves it, then it is deleted. */
    private void dropBoard(String boardId) {
        for (String userId : store.list(boardId, "", "users")) {
            removeMember(boardId, userId);
        }
        store.delete(boardId, "");
    }

    private ApiResponse queryUserBoards(Request r) throws JSONException {
        String userId = user(r);
        JSONArray boards = new JSONArray();
        for (String boardId : strings(r, "board_ids")) {
            for (Store.Node userBoard : store.find(userId, "board_id", boardId)) {
                boards.put(toJson(userBoard).put("item_id", userBoard.itemId));
            }
        }
        return ok(r, new JSONObject().put("boards", boards));
    }

    /** The users a request names by user id or by the email of an account. */
    private List<String> namedUsers(Request r) {
        List<String> users = new ArrayList<>();
        for (String id : strings(r, "user_ids")) {
            if (store.exists(id, "")) {
                users.add(id);
            }
        }
        for (String id : strings(r, "user_id")) {
            if (store.exists(id, "") && !users.contains(id)) {
                users.add(id);
            }
        }
        for (String email : strings(r, "emails")) {
            String id = accounts.userByEmail(email);
            if (id != null && !users.contains(id)) {
                users.add(id);
            }
        }
        return users;
    }

    private ApiResponse invite(Request r) throws JSONException {
        // The binder of an invite comes as the request's object id or, from the binder list, as its session id.
        String boardId = empty(r.getObjectId()) ? r.getSessionId() : r.getObjectId();
        if (empty(boardId) || !store.exists(boardId, "")) {
            return StubSdkClient.error(r, NOT_FOUND, "No such binder");
        }
        List<String> users = namedUsers(r);
        List<String> teams = new ArrayList<>();
        for (String teamId : strings(r, "team_ids")) {
            if (store.prop(teamId, "", "team_type") != null) {
                teams.add(teamId);
            }
        }
        if (users.isEmpty() && teams.isEmpty()) {
            return StubSdkClient.error(r, NOT_FOUND, "No such user");
        }
        String access = str(r, "access_type");
        if (asksOwner(boardId)) {
            return inviteRequest(r, boardId, users, access);
        }
        for (String teamId : teams) {
            inviteTeam(boardId, teamId, access == null ? "BOARD_READ_WRITE" : access);
        }
        for (String userId : users) {
            if (!store.exists(boardId, userId)) {
                String userBoardId = addMember(boardId, userId, access == null ? "BOARD_READ_WRITE" : access);
                if (Integer.valueOf(100).equals(store.prop(boardId, "", "board_type"))) {
                    setMemberStatus(boardId, userId, userBoardId, 10);
                }
                notifyInvited(userId, boardId);
            }
        }
        return ok(r, null);
    }

    /**
     * A team invited into a binder (team_ids): a member item keyed by the team id that names the
     * team (group_id, user_type 1, which a board member reads as a team, its team_name, and its
     * other properties as the team's); each of the team's members not yet in the binder joins it
     * as from the team (is_from_team, its "teams"), so the binder is among theirs.
     */
    private void inviteTeam(String boardId, String teamId, String access) {
        if (store.exists(boardId, teamId)) {
            return;
        }
        Map<String, Object> member = new LinkedHashMap<>();
        member.put("group_id", teamId);
        member.put("user_type", 1);
        member.put("team_name", store.prop(teamId, "", "name"));
        member.put("type", access);
        store.create(boardId, teamId, member);
        store.addToList(boardId, "", "users", teamId);
        for (String userId : store.list(teamId, "", "members")) {
            if (!store.exists(boardId, userId)) {
                addMember(boardId, userId, access);
                Map<String, Object> fromTeam = new LinkedHashMap<>();
                fromTeam.put("is_from_team", true);
                fromTeam.put("teams", new ArrayList<>(Collections.singletonList(teamId)));
                store.update(boardId, userId, fromTeam);
            }
        }
    }

    /**
     * The status of the user in the binder, on the binder's member item and on the user's binder
     * item alike: 10 invited (a workspace's invitee, until he accepts it), 20 joined.
     */
    private void setMemberStatus(String boardId, String userId, String userBoardId, int status) {
        store.update(boardId, userId, Collections.<String, Object>singletonMap("status", status));
        store.update(userId, userBoardId, Collections.<String, Object>singletonMap("status", status));
    }

    /**
     * The invitee's notification of the invite, in the user's "notifications": what its push
     * carries (aps: the alert's loc_key BIRMM, a workspace invitation, and its args, the inviter's
     * and the binder's names) and the request it tells of (the binder's id).
     */
    private void notifyInvited(String userId, String boardId) throws JSONException {
        String inviter = client.currentUserId();
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("created_time", System.currentTimeMillis());
        props.put("aps", new JSONObject().put("alert", new JSONObject().put("loc_key", "BIRMM")
                .put("loc_args", new JSONArray().put(String.valueOf(store.prop(inviter, "", "name")))
                        .put(String.valueOf(store.prop(boardId, "", "name"))))).toString());
        props.put("request", new JSONObject().put("object", new JSONObject()
                .put("board", new JSONObject().put("id", boardId))).toString());
        String id = store.newId("N");
        store.create(userId, id, props);
        store.addToList(userId, "", "notifications", id);
    }

    /**
     * Whether an invite by the signed-in user waits for a decision: the binder's owner is of an org
     * whose binders have owner delegates (has_board_owner_delegate among its group_caps), and the
     * user is not that owner.
     */
    private boolean asksOwner(String boardId) throws JSONException {
        Object owner = store.prop(boardId, "", "owner_id");
        Object org = owner == null ? null : store.prop(owner.toString(), "", "org_id");
        Object caps = org == null ? null : store.prop(org.toString(), "", "group_caps");
        return caps != null && new JSONObject(caps.toString()).optBoolean("has_board_owner_delegate")
                && !owner.equals(client.currentUserId());
    }

    /**
     * An invite that waits for a decision: a delegate feed of the binder (type 1100, status 10
     * pending) whose effected users are items naming the invitees (user_id); FEED_SET_STATUS decides it.
     */
    private ApiResponse inviteRequest(Request r, String boardId, List<String> users, String access) {
        List<String> invitees = new ArrayList<>();
        for (String userId : users) {
            if (!store.exists(boardId, userId)) {
                String itemId = store.newId("BU");
                store.create(boardId, itemId, Collections.singletonMap("user_id", userId));
                invitees.add(itemId);
            }
        }
        Map<String, Object> feed = new LinkedHashMap<>();
        feed.put("type", 1100);
        feed.put("status", 10);
        feed.put("actor", client.currentUserId());
        feed.put("board_id", boardId);
        feed.put("effected_users", invitees);
        feed.put("access_type", access == null ? "BOARD_READ_WRITE" : access);
        feed.put("timestamp", System.currentTimeMillis());
        String feedId = store.newId("E");
        store.create(boardId, feedId, feed);
        store.addToList(boardId, "", "delegate_feeds", feedId);
        return ok(r, null);
    }

    /**
     * Sets a feed's status, decided by the signed-in user (owner_delegate): 20 approves an invite
     * request, whose invitees become members with the access it asked for; 30 denies it.
     */
    private ApiResponse feedSetStatus(Request r) {
        String boardId = r.getObjectId();
        String feedId = r.getItemId();
        if (empty(boardId) || empty(feedId) || !store.exists(boardId, feedId)) {
            return StubSdkClient.error(r, NOT_FOUND, "No such feed");
        }
        Object status = r.get("status");
        if (status instanceof Number && ((Number) status).intValue() == 20) {
            Object access = store.prop(boardId, feedId, "access_type");
            for (String invitee : client.getStringList(boardId, feedId, "effected_users")) {
                Object userId = store.prop(boardId, invitee, "user_id");
                if (userId != null && !store.exists(boardId, userId.toString())) {
                    addMember(boardId, userId.toString(), String.valueOf(access));
                }
            }
        }
        Map<String, Object> decided = new LinkedHashMap<>();
        decided.put("status", status);
        decided.put("owner_delegate", client.currentUserId());
        store.update(boardId, feedId, decided);
        return ok(r, null);
    }

    private ApiResponse expel(Request r) {
        String boardId = r.getObjectId();
        if (empty(boardId) || !store.exists(boardId, "")) {
            return StubSdkClient.error(r, NOT_FOUND, "No such binder");
        }
        for (String userId : namedUsers(r)) {
            removeMember(boardId, userId);
        }
        return ok(r, null);
    }

    // ---- teams and org members -----------------------------------------------------------------

    private ApiResponse groupAddMembers(Request r) {
        String teamId = r.getObjectId();
        if (empty(teamId) || !store.exists(teamId, "")) {
            return StubSdkClient.error(r, NOT_FOUND, "No such team");
        }
        for (String userId : namedUsers(r)) {
            store.create(teamId, userId, Collections.<String, Object>singletonMap("user_id", userId));
            store.addToList(teamId, "", "members", userId);
            if (Integer.valueOf(20).equals(store.prop(teamId, "", "team_type"))) {
                store.addToList(userId, "", "client_team_ids", teamId);
            }
        }
        return ok(r, null);
    }

    private ApiResponse groupRemoveMember(Request r) {
        String teamId = r.getObjectId();
        if (empty(teamId) || !store.delete(teamId, str(r, "user_id"))) {
            return StubSdkClient.error(r, NOT_FOUND, "No such member");
        }
        store.removeFromList(str(r, "user_id"), "", "client_team_ids", teamId);
        return ok(r, null);
    }

    /**
     * Members of the org (or of the team named by the item id, or asked for as the object) whose name or email holds the
     * keyword, and whose email or phone number is the one asked for (only the clients with
     * filter_client, only the internal users with filter_internal), from start up to limit, as
     * "group_users"; with include_relation_user the signed-in user's relations too, whatever their
     * kind (the org's member item of one that is a member, else the relation, as an invited client
     * is); with include_all_user a client group's managers too, as "group_manager_users".
     */
    private ApiResponse searchOrgMembers(Request r) throws JSONException {
        String orgId = r.getObjectId();
        String owner = empty(r.getItemId()) ? "" : r.getItemId();
        if (owner.isEmpty() && store.prop(orgId, "", "team_type") != null) {
            owner = orgId; // a team asked for as the object
        }
        String keyword = str(r, "keyword");
        keyword = keyword == null ? "" : keyword.toLowerCase();
        // A lookup by email or phone number matches that value exactly.
        String byEmail = str(r, "email");
        String byPhone = str(r, "phone_number");
        Object startValue = r.get("start");
        Object limitValue = r.get("limit");
        int start = startValue instanceof Number ? ((Number) startValue).intValue() : 0;
        int limit = limitValue instanceof Number ? ((Number) limitValue).intValue() : Integer.MAX_VALUE;
        List<String> ids = owner.isEmpty() ? store.list(orgId, "", "group_users")
                : store.list(owner, "", "members");
        List<Store.Node> found = new ArrayList<>();
        for (String id : ids) {
            found.add(owner.isEmpty() ? store.get(orgId, id) : store.get(owner, id));
        }
        List<Store.Node> related = new ArrayList<>();
        String me = client.currentUserId();
        for (String relationId : Boolean.TRUE.equals(r.get("include_relation_user")) && owner.isEmpty() && !me.isEmpty()
                ? store.list(me, "", "relations") : Collections.<String>emptyList()) {
            Object relatedUser = store.prop(me, relationId, "user_id");
            Store.Node row = relatedUser != null && store.exists(orgId, relatedUser.toString())
                    ? store.get(orgId, relatedUser.toString()) : store.get(me, relationId);
            if (!found.contains(row)) {
                found.add(row);
            }
            related.add(row);
        }
        JSONArray users = new JSONArray();
        int index = 0;
        for (Store.Node member : found) {
            if (member == null) {
                continue;
            }
            String id = member.itemId;
            String name = String.valueOf(client.read(member.objectId, id, "name")).toLowerCase();
            String email = String.valueOf(client.read(member.objectId, id, "email")).toLowerCase();
            if (!keyword.isEmpty() && !name.contains(keyword) && !email.contains(keyword)) {
                continue;
            }
            if (!empty(byEmail) && !byEmail.equalsIgnoreCase(email)) {
                continue;
            }
            if (!empty(byPhone) && !byPhone.equals(String.valueOf(client.read(member.objectId, id, "phone_number")))) {
                continue;
            }
            if (r.get("user_ids") != null && !strings(r, "user_ids").contains(id)) {
                continue;
            }
            // clients are the org's users of user_type 120; the others are its internal users
            boolean isClient = Integer.valueOf(120).equals(client.read(member.objectId, id, "user_type"));
            if (!related.contains(member) && ((Boolean.TRUE.equals(r.get("filter_client")) && !isClient)
                    || (Boolean.TRUE.equals(r.get("filter_internal")) && isClient))) {
                continue;
            }
            if (index++ >= start && users.length() < limit) {
                users.put(toJson(member));
            }
        }
        JSONArray managers = new JSONArray();
        for (String id : Boolean.TRUE.equals(r.get("include_all_user")) && !owner.isEmpty()
                ? store.list(owner, "", "managers") : Collections.<String>emptyList()) {
            managers.put(toJson(store.get(owner, id)));
        }
        return ok(r, new JSONObject().put("group_users", users).put("group_manager_users", managers));
    }

    /**
     * The user's binders in which a member of the team (the "team_id"), or the user named by
     * "user_id", is a member too: the user's own user-board item ids, as "boards".
     */
    private ApiResponse sharedBoards(Request r) throws JSONException {
        String userId = user(r);
        String teamId = str(r, "team_id");
        String peerId = str(r, "user_id");
        List<String> members;
        if (!empty(peerId)) {
            // the binders shared with one user (a profile's)
            members = Collections.singletonList(peerId);
        } else if (empty(teamId) || !store.exists(teamId, "")) {
            return StubSdkClient.error(r, NOT_FOUND, "No such team");
        } else {
            members = store.list(teamId, "", "members");
        }
        JSONArray boards = new JSONArray();
        for (String listName : new String[] {"boards", "meets"}) {
            for (String userBoardId : store.list(userId, "", listName)) {
                Object boardId = store.prop(userId, userBoardId, "board_id");
                if (boardId == null) {
                    continue;
                }
                for (String member : members) {
                    if (!member.equals(userId) && store.exists(String.valueOf(boardId), member)) {
                        boards.put(new JSONObject().put("id", userBoardId));
                        break;
                    }
                }
            }
        }
        return ok(r, new JSONObject().put("boards", boards));
    }

    // ---- presence -------------------------------------------------------------------------------

    /** Stores the status or the out-of-office period (with its message, backup and start) on the user. */
    private ApiResponse updatePresence(Request r) {
        String userId = user(r);
        if (empty(userId)) {
            return signedOut(r);
        }
        Map<String, Object> props = props(r, "ooo_backup_user_id");
        if (r.get("ooo_backup_user_id") != null) {
            props.put("ooo_backup_user", str(r, "ooo_backup_user_id"));
        }
        // the member's own out-of-office start, which a profile reads for a period still to come
        if (r.get("ooo_start_time") != null) {
            props.put("out_of_office_start_time", r.get("ooo_start_time"));
        }
        store.update(userId, "", props);
        return ok(r, null);
    }

    /**
     * The presence of each named user, as "contacts": the stored fields, with status 400 (out of
     * office) while now is within the user's out-of-office period.
     */
    private ApiResponse queryPresence(Request r) throws JSONException {
        JSONArray contacts = new JSONArray();
        long now = System.currentTimeMillis();
        for (String id : strings(r, "user_ids")) {
            Store.Node user = store.get(id, "");
            if (user == null) {
                continue;
            }
            JSONObject presence = new JSONObject().put("user_id", id);
            for (String key : new String[] {"presence_status", "presence_message", "ooo_start_time",
                    "ooo_end_time", "ooo_message", "ooo_backup_user", "updated_time"}) {
                Object v = user.props.get(key);
                if (v != null) {
                    presence.put(key, JSONObject.wrap(v));
                }
            }
            long start = presence.optLong("ooo_start_time");
            long end = presence.optLong("ooo_end_time");
            if (start > 0 && start <= now && (end == 0 || now < end)) {
                presence.put("presence_status", 400);
            }
            contacts.put(presence);
        }
        return ok(r, new JSONObject().put("contacts", contacts));
    }

    /** Stores a member's new email and/or phone number on the user (the "user_id"). */
    private ApiResponse updateEmailPhone(Request r) {
        String userId = str(r, "user_id");
        if (empty(userId) || !store.exists(userId, "")) {
            return StubSdkClient.error(r, NOT_FOUND, "No such user");
        }
        Map<String, Object> props = new LinkedHashMap<>();
        if (!empty(str(r, "email"))) {
            props.put("email", str(r, "email"));
        }
        if (!empty(str(r, "phone_number"))) {
            props.put("phone_number", str(r, "phone_number"));
        }
        store.update(userId, "", props);
        return ok(r, null);
    }

    /** A signature document made from a file of the binder: the file's name unless a new one is given. */
    private ApiResponse createSignature(Request r) throws JSONException {
        String boardId = r.getObjectId();
        String fileId = str(r, "original_file");
        if (empty(boardId) || !store.exists(boardId, "")) {
            return StubSdkClient.error(r, NOT_FOUND, "No such binder");
        }
        if (empty(fileId) || !store.exists(boardId, fileId)) {
            return StubSdkClient.error(r, NOT_FOUND, "No such file");
        }
        Map<String, Object> props = new LinkedHashMap<>();
        String name = str(r, "new_file_name");
        Object fileName = store.prop(boardId, fileId, "name");
        props.put("name", !empty(name) ? name : (fileName == null ? "" : fileName.toString()));
        props.put("original_file", fileId);
        props.put("creator", client.currentUserId());
        String signatureId = store.newId("S");
        store.create(boardId, signatureId, props);
        store.addToList(boardId, "", "signatures", signatureId);
        // the document's pages are copies of the file's, which its signees sign
        for (String pageId : store.list(boardId, fileId, "pages")) {
            Store.Node page = store.get(boardId, pageId);
            Map<String, Object> pageProps = new LinkedHashMap<>(page == null ? Collections.<String, Object>emptyMap() : page.props);
            pageProps.put("file", signatureId);
            // a page to sign, not a note that saves as it is typed
            pageProps.put("page_tags", "{\"auto_save_note\":\"0\"}");
            String copyId = store.newId("P");
            store.create(boardId, copyId, pageProps);
            store.addToList(boardId, signatureId, "pages", copyId);
        }
        return ok(r, new JSONObject().put("signature_id", signatureId));
    }

    /** Copies a signature document, with its pages, their fields and its signees, from the request's binder into to_board_id. */
    private ApiResponse copySignature(Request r) throws JSONException {
        String fromId = r.getObjectId();
        String signatureId = str(r, "signature_id");
        String toId = str(r, "to_board_id");
        Store.Node source = store.get(fromId, signatureId);
        if (source == null) {
            return StubSdkClient.error(r, NOT_FOUND, "No such signature");
        }
        if (empty(toId) || !store.exists(toId, "")) {
            return StubSdkClient.error(r, NOT_FOUND, "No such binder");
        }
        Map<String, Object> props = new LinkedHashMap<>(source.props);
        props.put("is_template", Boolean.TRUE.equals(r.get("is_template")));
        String copyId = store.newId("S");
        store.create(toId, copyId, props);
        store.addToList(toId, "", "signatures", copyId);
        // its pages and their fields, copied: each copied field stands for its original
        Map<String, String> copied = new LinkedHashMap<>();
        for (String pageId : store.list(fromId, signatureId, "pages")) {
            String pageCopy = copyNode(fromId, pageId, toId, "P", Collections.<String, Object>singletonMap("file", copyId));
            store.addToList(toId, copyId, "pages", pageCopy);
            for (String elementId : store.list(fromId, pageId, "elements")) {
                Map<String, Object> onCopy = new LinkedHashMap<>();
                onCopy.put("page", pageCopy);
                onCopy.put("signature", copyId);
                onCopy.put("element_current_signature_page", pageCopy);
                copied.put(elementId, copyNode(fromId, elementId, toId, "L", onCopy));
                store.addToList(toId, pageCopy, "elements", copied.get(elementId));
            }
        }
        for (String signeeId : store.list(fromId, signatureId, "signee")) {
            Store.Node signee = store.get(fromId, signeeId);
            String newSigneeId = store.newId("N");
            store.create(toId, newSigneeId, signee == null ? null : signee.props);
            store.update(toId, newSigneeId, Collections.<String, Object>singletonMap("current_signature", copyId)); // the copy it signs
            // its actor, a member item of the source binder, is known in the copy's binder too (not made a member there)
            Object actor = signee == null ? null : signee.props.get("actor");
            if (actor != null && store.exists(fromId, actor.toString()) && !store.exists(toId, actor.toString())) {
                store.create(toId, actor.toString(), store.get(fromId, actor.toString()).props);
            }
            store.addToList(toId, copyId, "signee", newSigneeId);
            for (String elementId : store.list(fromId, signeeId, "elements")) {
                if (copied.containsKey(elementId)) {
                    store.addToList(toId, newSigneeId, "elements", copied.get(elementId));
                    store.update(toId, copied.get(elementId), Collections.<String, Object>singletonMap("element_signature_signee", newSigneeId));
                }
            }
        }
        return ok(r, new JSONObject().put("signature_id", copyId));
    }

    /** Adds, reassigns and removes the signees of a signature document (ADD, UPDATE, DELETE). */
    private ApiResponse updateSignees(Request r) throws JSONException {
        String boardId = r.getObjectId();
        String signatureId = r.getItemId();
        if (!store.exists(boardId, signatureId)) {
            return StubSdkClient.error(r, NOT_FOUND, "No such signature");
        }
        for (JSONObject add : objects(r.get("ADD"))) {
            String signeeId = store.newId("N");
            Map<String, Object> props = signeeProps(add);
            props.put("current_signature", signatureId); // the document it signs
            store.create(boardId, signeeId, props);
            store.addToList(boardId, signatureId, "signee", signeeId);
            listSigneeElements(boardId, signeeId);
        }
        for (JSONObject update : objects(r.get("UPDATE"))) {
            if (!store.update(boardId, update.optString("signee_id"), signeeProps(update))) {
                return StubSdkClient.error(r, NOT_FOUND, "No such signee");
            }
            listSigneeElements(boardId, update.optString("signee_id"));
        }
        for (JSONObject delete : objects(r.get("DELETE"))) {
            store.delete(boardId, delete.optString("signee_id"));
        }
        return ok(r, null);
    }

    private static List<JSONObject> objects(Object v) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        if (v instanceof JSONArray) {
            JSONArray array = (JSONArray) v;
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getJSONObject(i));
            }
        }
        return list;
    }

    private static Map<String, Object> signeeProps(JSONObject json) throws JSONException {
        Map<String, Object> props = new LinkedHashMap<>();
        for (String key : new String[]{"user_id", "team_id", "order_number"}) {
            if (json.has(key)) {
                props.put(key, json.get(key));
            }
        }
        // the signee's actor is the binder member of its user (a member item is named by its user id), else its team
        if (!empty(json.optString("user_id")) || !empty(json.optString("team_id"))) {
            props.put("actor", !empty(json.optString("user_id")) ? json.optString("user_id") : json.optString("team_id"));
        }
        // an update with clear_signee_elements leaves the signee with no fields
        JSONArray elements = json.optBoolean("clear_signee_elements") ? new JSONArray() : json.optJSONArray("elements");
        if (elements != null) {
            List<String> ids = new ArrayList<>();
            for (int i = 0; i < elements.length(); i++) {
                ids.add(elements.getString(i));
            }
            props.put("elements", ids);
            props.put("elements_count", ids.size());
        }
        return props;
    }

    /** A binder made on this device is now one of the server's: the answer is its id there. */
    private ApiResponse syncLocalBoard(Request r) throws JSONException {
        String boardId = str(r, "object_id");
        if (empty(boardId) || !store.exists(boardId, "")) {
            return StubSdkClient.error(r, NOT_FOUND, "No such binder");
        }
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("is_local", false);
        store.update(boardId, "", props);
        return ok(r, new JSONObject().put("id", boardId));
    }

    /**
     * A binder of the signed-in user kept for one job (is_temp), as CREATE_BOARD makes it, but not
     * listed among the user's binders; its id is the binder's own, which the app opens and subscribes to.
     */
    private ApiResponse createTempBoard(Request r) throws JSONException {
        ApiResponse resp = createBoard(r);
        if (resp.isSuccess()) {
            Map<String, Object> props = new LinkedHashMap<>();
            props.put("is_temp", true);
            String boardId = resp.getData().getString("board_id");
            store.update(boardId, "", props);
            // a scratch binder is none of the user's chats: its user board item is not in the user's "boards"
            store.removeFromList(client.currentUserId(), "", "boards", resp.getData().getString("id"));
            return ok(r, new JSONObject().put("id", boardId).put("board_id", boardId));
        }
        return resp;
    }

    /**
     * A request the app sends on to a server address: the one served is an org's page,
     * https://DOMAIN/group, read as {"object":{"group":{...}}} with the org's name, id, settings
     * (group_caps, group_settings) and tags ([{"name", "string_value"}]).
     */
    private ApiResponse httpRequest(Request r) throws JSONException {
        android.net.Uri url = android.net.Uri.parse(String.valueOf(str(r, "url")));
        String orgId = url.getHost() == null ? null : accounts.orgByDomain(url.getHost());
        if (orgId == null || !"/group".equals(url.getPath())) {
            return StubSdkClient.error(r, NOT_FOUND, "Nothing served at " + url);
        }
        JSONObject group = new JSONObject().put("id", orgId)
                .put("name", String.valueOf(store.prop(orgId, "", "name")));
        for (String key : new String[] {"group_caps", "group_settings"}) {
            Object value = store.prop(orgId, "", key);
            group.put(key, value == null ? new JSONObject() : new JSONObject(value.toString()));
        }
        JSONArray tags = new JSONArray();
        Object tagValues = store.prop(orgId, "", "group_tags");
        JSONObject named = tagValues == null ? new JSONObject() : new JSONObject(tagValues.toString());
        for (java.util.Iterator<String> it = named.keys(); it.hasNext(); ) {
            String name = it.next();
            tags.put(new JSONObject().put("name", name).put("string_value", named.getString(name)));
        }
        group.put("tags", tags);
        // the org's support address, as the org's page gives its support user
        Object support = store.prop(orgId, "", "support_email");
        if (support != null) {
            group.put("support", new JSONObject().put("user", new JSONObject().put("email", support)));
        }
        String content = new JSONObject().put("object", new JSONObject().put("group", group)).toString();
        return ok(r, new JSONObject().put("content", content));
    }

    // ---- self sign-up: a code to the new address, then the account ----------------------------

    static final int FORBIDDEN = 403;

    /**
     * The pending org member of each address that is signing up (email or phone number), until it
     * registers: an object with the address and the code sent to it (verification_code).
     */
    private final Map<String, String> signupMembers = new java.util.HashMap<>();
    /** The users whose data upgrade has started. */
    private final java.util.Set<String> upgrades = new java.util.HashSet<>();

    private static String signupLogin(Request r) {
        return empty(str(r, "email")) ? String.valueOf(str(r, "phone_number")) : str(r, "email").toLowerCase();
    }

    /** True when the org of the domain lets people sign themselves up (enable_client_self_signup). */
    private boolean selfSignupOn(String domain) throws JSONException {
        String orgId = empty(domain) ? null : accounts.orgByDomain(domain);
        Object settings = orgId == null ? null : store.prop(orgId, "", "group_settings");
        return settings != null && new JSONObject(settings.toString()).optBoolean("enable_client_self_signup");
    }

    /** A sign-up code: refused where the org lets no one sign up, and for an address that has an account. */
    private ApiResponse sendSignupCode(Request r) throws JSONException {
        // at the central domain anyone may sign up, to create a portal of their own
        boolean central = app.interactor.BizPortalManager.INSTANCE.getDEFAULT_DOMAIN().equalsIgnoreCase(String.valueOf(str(r, "domain")));
        if (!central && !selfSignupOn(str(r, "domain"))) {
            return StubSdkClient.error(r, FORBIDDEN, "Sign-up is off for the org");
        }
        if (accounts.exists(str(r, "email"), str(r, "phone_number"))) {
            return StubSdkClient.error(r, CONFLICT, "Account exists");
        }
        String memberId = signupMembers.get(signupLogin(r));
        if (memberId == null) {
            memberId = store.newId("U");
            Map<String, Object> member = new LinkedHashMap<>();
            member.put("email", str(r, "email"));
            member.put("phone_number", str(r, "phone_number"));
            store.create(memberId, "", member);
            signupMembers.put(signupLogin(r), memberId);
        }
        String code = String.format(java.util.Locale.ROOT, "%06d", new java.util.Random().nextInt(1000000));
        store.update(memberId, "", Collections.singletonMap("verification_code", code));
        return ok(r, null);
    }

    private boolean signupCodeMatches(Request r) {
        String memberId = signupMembers.get(signupLogin(r));
        return memberId != null && codeMatches(memberId, r);
    }

    private ApiResponse verifySignupCode(Request r) throws JSONException {
        if (!signupCodeMatches(r)) {
            return StubSdkClient.error(r, BAD_REQUEST, "Wrong code");
        }
        String orgId = empty(str(r, "domain")) ? null : accounts.orgByDomain(str(r, "domain"));
        if (orgId == null && app.interactor.BizPortalManager.INSTANCE.getDEFAULT_DOMAIN().equalsIgnoreCase(str(r, "domain"))) {
            // the central domain's own org, in which those who sign up there to set up a portal pend
            orgId = accounts.createOrg(str(r, "domain"), str(r, "domain"));
        }
        return ok(r, new JSONObject().put("group_id", orgId == null ? "" : orgId)
                .put("group_user_id", signupMembers.get(signupLogin(r))));
    }

    /** REGISTER with the sign-up code: the code is checked, and used up once the account is made. */
    private ApiResponse registerWithCode(Request r) throws JSONException {
        if (!signupCodeMatches(r)) {
            return StubSdkClient.error(r, BAD_REQUEST, "Wrong code");
        }
        ApiResponse resp = register(r);
        if (resp.isSuccess()) {
            store.delete(signupMembers.remove(signupLogin(r)), "");
        }
        return resp;
    }

    /**
     * A new portal (REGISTER_ORG_WITH_VERIFICATION_CODE, sent to the central domain): with the
     * sign-up code sent to the email there, a new org (org_name, org_domain) is made with a new
     * account of the email (its password the passcode) as the org's owner (member_type 3); the
     * code is used up, and the answer carries the user, the org and an access token to sign in with.
     * The new org's group tag Shared_Templates_ID names the org whose flow templates are shared.
     */
    private ApiResponse registerOrg(Request r) throws JSONException {
        if (!signupCodeMatches(r)) {
            return StubSdkClient.error(r, BAD_REQUEST, "Wrong code");
        }
        String orgName = str(r, "org_name");
        String orgDomain = str(r, "org_domain");
        if (empty(orgName) || empty(orgDomain)) {
            return StubSdkClient.error(r, BAD_REQUEST, "No org name or domain");
        }
        if (accounts.exists(str(r, "email"), null) || accounts.hasOrg(orgName) || accounts.orgByDomain(orgDomain) != null) {
            return StubSdkClient.error(r, CONFLICT, "Account or org exists");
        }
        String first = str(r, "first_name");
        String last = str(r, "last_name");
        String accountId = accounts.create(str(r, "email"), null, str(r, "passcode"), first == null ? "" : first,
                last == null ? "" : last, orgName, orgDomain);
        String userId = accounts.userId(accountId);
        String orgId = String.valueOf(store.prop(accountId, "", "org_id"));
        store.update(orgId, userId, Collections.singletonMap("member_type", 3));
        if (accounts.sharedTemplatesOrg() != null) {
            // the server's shared flow templates, offered to the new org (its workspace builder's)
            store.update(orgId, "", Collections.singletonMap("group_tags",
                    new JSONObject().put("Shared_Templates_ID", accounts.sharedTemplatesOrg()).toString()));
        }
        store.delete(signupMembers.remove(signupLogin(r)), "");
        return ok(r, new JSONObject().put("user_id", userId).put("org_id", orgId)
                .put("access_token", accounts.issueToken(accountId)));
    }

    /**
     * ADD_ACCOUNT of type verification_code: the login (email, or the login name the app sends as
     * phone_number) with the code sent to it, or with its password, which the app's sign-in of one
     * more account by credentials sends in the code's place. Null when neither matches.
     */
    private String codeOrCredentialsAccount(Request r) {
        String accountId = accounts.find(str(r, "email"), str(r, "phone_number"));
        if (accountId == null && !empty(str(r, "phone_number"))) {
            accountId = accounts.find(str(r, "phone_number"), null);
        }
        if (accountId == null) {
            return null;
        }
        return codeMatches(accountId, r) || accounts.hasPassword(accountId, str(r, "verification_code"))
                ? accountId : null;
    }

    /**
     * The SSO identity providers of the org of the domain (idp_name, idp_id, idp_roles); with no
     * domain, of the org at the server address.
     */
    private ApiResponse ssoOptions(Request r) throws JSONException {
        String orgId = empty(str(r, "domain")) ? serverOrg() : accounts.orgByDomain(str(r, "domain"));
        if (orgId == null) {
            return StubSdkClient.error(r, NOT_FOUND, "No org for the domain");
        }
        Object idps = store.prop(orgId, "", "idps");
        return ok(r, new JSONObject().put("idps", idps == null ? new JSONArray() : new JSONArray(idps.toString())));
    }

    // ---- actions: to-dos copied between binders ------------------------------------------------

    /**
     * Copies a to-do from the request's binder into to_board_id, as a new item of that binder with
     * its files and its feed; the due and reminder times and the assignee of the request replace the
     * source's.
     */
    private ApiResponse copyTodo(Request r) throws JSONException {
        String fromId = r.getObjectId();
        String toId = str(r, "to_board_id");
        Store.Node source = store.get(fromId, str(r, "todo_id"));
        if (source == null) {
            return StubSdkClient.error(r, NOT_FOUND, "No such to-do");
        }
        if (empty(toId) || !store.exists(toId, "")) {
            return StubSdkClient.error(r, NOT_FOUND, "No such binder");
        }
        Map<String, Object> props = new LinkedHashMap<>(source.props);
        props.remove("sequence");
        if (r.get("due_time") != null) {
            props.put("due_date", r.get("due_time"));
        }
        if (r.get("reminder_time") != null) {
            props.put("reminder_time", r.get("reminder_time"));
        }
        String assignee = str(r, "assignee_user_id");
        if (!empty(assignee)) {
            // a binder's member item is named by the member's user id
            props.put("assignee", assignee);
            props.put("assignee_user_id", assignee);
        }
        String todoId = store.newId("T");
        store.create(toId, todoId, props);
        store.addToList(toId, "", "todos", todoId);
        copyAttachments(fromId, source.itemId, toId, todoId);
        // the copy is the to-do's creation (600) in the target
        Map<String, Object> created = new LinkedHashMap<>();
        created.put("type", 600);
        created.put("is_todo_feed", true);
        store.addToList(toId, "", "feeds", newFeed(toId, "todo", todoId, created));
        return ok(r, new JSONObject().put("todo_id", todoId));
    }

    // ---- actions: transactions (approvals, acknowledgements, file and form requests) ----------

    /**
     * Makes a transaction of the request's binder, with one item for each of its steps; a step's
     * assignee is the binder member of assignee_user_id (a member item is named by its user id).
     */
    private ApiResponse createTransaction(Request r) throws JSONException {
        String boardId = r.getObjectId();
        if (empty(boardId) || !store.exists(boardId, "")) {
            return StubSdkClient.error(r, NOT_FOUND, "No such binder");
        }
        Map<String, Object> props = props(r, "steps");
        props.put("creator", client.currentUserId());
        String transactionId = store.newId("X");
        store.create(boardId, transactionId, props);
        store.addToList(boardId, "", "transactions", transactionId);
        for (JSONObject step : objects(r.get("steps"))) {
            addTransactionStep(boardId, transactionId, jsonProps(step), step.optString("assignee_user_id"));
        }
        transactionFeed(boardId, transactionId);
        return ok(r, new JSONObject().put("transaction_id", transactionId));
    }

    /** Copies a transaction with its steps into to_board_id; the request's steps reassign them. */
    private ApiResponse copyTransaction(Request r) throws JSONException {
        String fromId = r.getObjectId();
        String toId = str(r, "to_board_id");
        String sourceId = str(r, "transaction_id");
        Store.Node source = store.get(fromId, sourceId);
        if (source == null) {
            return StubSdkClient.error(r, NOT_FOUND, "No such transaction");
        }
        if (empty(toId) || !store.exists(toId, "")) {
            return StubSdkClient.error(r, NOT_FOUND, "No such binder");
        }
        Map<String, String> reassigned = new java.util.HashMap<>();
        for (JSONObject step : objects(r.get("steps"))) {
            reassigned.put(step.optString("step_id"), step.optString("assignee_user_id"));
        }
        String copyId = copyTransactionInto(fromId, sourceId, toId, Collections.<String, Object>emptyMap(), reassigned);
        transactionFeed(toId, copyId);
        return ok(r, new JSONObject().put("transaction_id", copyId));
    }

    /**
     * A copy in toId of the transaction sourceId of fromId, with the edits over its properties, and
     * its steps (a step's assignee the one reassigned to it by step id, else its own); the copy's id.
     */
    private String copyTransactionInto(String fromId, String sourceId, String toId, Map<String, Object> edits,
                                       Map<String, String> reassigned) {
        Map<String, Object> props = new LinkedHashMap<>(store.get(fromId, sourceId).props);
        props.remove("sequence");
        props.remove("steps");
        props.putAll(edits);
        String copyId = store.newId("X");
        store.create(toId, copyId, props);
        store.addToList(toId, "", "transactions", copyId);
        for (String stepId : store.list(fromId, sourceId, "steps")) {
            Store.Node step = store.get(fromId, stepId);
            Map<String, Object> stepProps = step == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<>(step.props);
            stepProps.remove("sequence");
            String assignee = reassigned.containsKey(stepId) ? reassigned.get(stepId) : (String) stepProps.get("assignee_user_id");
            addTransactionStep(toId, copyId, stepProps, assignee);
        }
        return copyId;
    }

    /**
     * The binder's feed telling of a new transaction (FEED_TRANSACTION_CREATE, type 1220), by its
     * creator; the transaction starts its thread (a flow of base object type 80), which the feed names.
     */
    private void transactionFeed(String boardId, String transactionId) {
        Map<String, Object> extra = new LinkedHashMap<>();
        extra.put("type", 1220);
        extra.put("flow", startThread(boardId, transactionId, 80));
        store.addToList(boardId, "", "feeds", newFeed(boardId, "transaction", transactionId, extra));
        if (Boolean.TRUE.equals(store.prop(boardId, "", "is_temp"))) {
            return;
        }
        // each member's item of the binder is added to (or updated in) the member's transaction boards,
        // which the home's transactions card hears of
        for (String userId : store.list(boardId, "", "users")) {
            for (Store.Node userBoard : store.find(userId, "board_id", boardId)) {
                if (store.list(userId, "", "transaction_boards").contains(userBoard.itemId)) {
                    store.update(userId, userBoard.itemId, Collections.<String, Object>emptyMap());
                } else {
                    store.addToList(userId, "", "transaction_boards", userBoard.itemId);
                }
            }
        }
    }

    /**
     * Submits step_id of the transaction (the request's item) with the button btn_id: the step takes
     * the status sent, else 30 for a decline button and 20 (done, reopenable) for any other; once
     * every step is done (20, 30 or 40) the transaction is completed (30), else it is changed too.
     */
    private ApiResponse submitTransactionStep(Request r) throws JSONException {
        String boardId = r.getObjectId();
        String transactionId = r.getItemId();
        String stepId = str(r, "step_id");
        if (store.get(boardId, transactionId) == null || !store.list(boardId, transactionId, "steps").contains(stepId)) {
            return StubSdkClient.error(r, NOT_FOUND, "No such step");
        }
        Object sent = r.get("status");
        int status = sent instanceof Number ? ((Number) sent).intValue() : 20;
        Object actions = store.prop(boardId, stepId, "actions");
        if (!(sent instanceof Number) && actions != null) {
            JSONArray buttons = new JSONArray(String.valueOf(actions));
            for (int i = 0; i < buttons.length(); i++) {
                JSONObject button = buttons.optJSONObject(i);
                if (button != null && button.optString("id").equals(str(r, "btn_id"))
                        && "ACTION_TYPE_DECLINE".equals(button.optString("type"))) {
                    status = 30;
                }
            }
        }
        boolean done = true;
        for (String id : store.list(boardId, transactionId, "steps")) {
            Object s = id.equals(stepId) ? status : store.prop(boardId, id, "status");
            int stepStatus = s instanceof Number ? ((Number) s).intValue() : 0;
            done &= stepStatus == 20 || stepStatus == 30 || stepStatus == 40;
        }
        // the transaction first, so that the step's push finds the transaction as the answer leaves it
        if (done) {
            store.update(boardId, transactionId, Collections.<String, Object>singletonMap("status", 30));
        }
        store.update(boardId, stepId, Collections.<String, Object>singletonMap("status", status));
        // one that leaves it open changes it too, once the step is changed: its listeners hear of the step
        if (!done) {
            store.update(boardId, transactionId, Collections.<String, Object>emptyMap());
        }
        return ok(r, null);
    }

    /**
     * What the form page sends once its form is filled: the answers (form_data) of the signed-in
     * user's step of the binder's transaction with transaction_sequence (the page address's boardId
     * and transactionSeq) are kept on the step, and the step is submitted as SUBMIT_TRANSCATION_STEP
     * submits it (done; the form is completed once every step is).
     */
    private ApiResponse fillForm(Request r) throws JSONException {
        String boardId = r.getObjectId();
        String userId = client.currentUserId();
        String transactionId = bySequence(boardId, "transactions", r.get("transaction_sequence"));
        if (transactionId != null) {
            for (String stepId : store.list(boardId, transactionId, "steps")) {
                if (!empty(userId) && userId.equals(store.prop(boardId, stepId, "assignee_user_id"))) {
                    store.update(boardId, stepId, Collections.singletonMap("form_data", str(r, "form_data")));
                    Request submit = new Request("SUBMIT_TRANSCATION_STEP");
                    submit.setRequestId(r.getRequestId());
                    submit.setObjectId(boardId);
                    submit.setItemId(transactionId);
                    submit.put("step_id", stepId);
                    return submitTransactionStep(submit);
                }
            }
        }
        return StubSdkClient.error(r, NOT_FOUND, "No form step of the user");
    }

    /** The binder's object of the type (todo, transaction, signature, file ...: its list) with the sequence, as item_id. */
    private ApiResponse objectBySequence(Request r) throws JSONException {
        String itemId = bySequence(r.getObjectId(), str(r, "type") + "s", r.get("sequence"));
        if (itemId == null) {
            return StubSdkClient.error(r, NOT_FOUND, "No object of this sequence");
        }
        return ok(r, new JSONObject().put("item_id", itemId));
    }

    /** The item of the binder's list (of the binder itself) whose sequence is the one given; null if none. */
    private String bySequence(String boardId, String list, Object sequence) {
        for (String id : empty(boardId) ? Collections.<String>emptyList() : store.list(boardId, "", list)) {
            if (String.valueOf(store.prop(boardId, id, "sequence")).equals(String.valueOf(sequence))) {
                return id;
            }
        }
        return null;
    }

    private void addTransactionStep(String boardId, String transactionId, Map<String, Object> props, String assignee) {
        if (!empty(assignee)) {
            props.put("assignee", assignee);
            props.put("assignee_user_id", assignee);
        }
        String stepId = store.newId("XS");
        store.create(boardId, stepId, props);
        store.addToList(boardId, transactionId, "steps", stepId);
    }

    private static Map<String, Object> jsonProps(JSONObject json) throws JSONException {
        Map<String, Object> props = new LinkedHashMap<>();
        java.util.Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            props.put(key, json.get(key));
        }
        return props;
    }

    /** Sets the meet's reminder (board_id's), as SCHEDULE_MEET keeps it; a negative interval is none. */
    private ApiResponse meetReminder(Request r) {
        if (client.currentUserId().isEmpty()) {
            return signedOut(r);
        }
        Map<String, Object> props = new LinkedHashMap<>();
        boolean has = r.get("reminder_interval") instanceof Number && ((Number) r.get("reminder_interval")).longValue() >= 0;
        props.put("has_meet_reminder_interval", has);
        if (has) {
            props.put("meet_reminder_interval", r.get("reminder_interval"));
        }
        if (!store.update(str(r, "board_id"), "", props)) {
            return StubSdkClient.error(r, NOT_FOUND, "No such object");
        }
        return ok(r, null);
    }

    /** Updates a meet: its request fields, and the meet fields that the lists read (as SCHEDULE_MEET stores them). */
    private ApiResponse updateMeet(Request r) {
        Map<String, Object> props = props(r);
        String[][] names = {{"topic", "name"}, {"topic", "meet_topic"}, {"agenda", "meet_agenda"},
                {"timezone", "meet_timezone"}, {"scheduled_start_time", "meet_start_time"},
                {"scheduled_end_time", "meet_end_time"}};
        for (String[] name : names) {
            if (props.containsKey(name[0])) {
                props.put(name[1], props.get(name[0]));
            }
        }
        if (empty(r.getObjectId())) {
            return signedOut(r);
        }
        // its video and entry switches are the meet's API_ tags (as SCHEDULE_MEET's tags), "1" or "0"
        String[] switches = {"host_video_on", "participant_video_on", "mute_participants_upon_entry"};
        for (String name : switches) {
            props.remove(name);
        }
        if (!store.update(r.getObjectId(), "", props)) {
            return StubSdkClient.error(r, NOT_FOUND, "No such object");
        }
        for (String name : switches) {
            if (r.get(name) != null) {
                keepTag(r.getObjectId(), "API_" + name, Boolean.TRUE.equals(r.get(name)) ? "1" : "0");
            }
        }
        // the meet's open pages (its board's subscriptions, the host's and an invitee's) show it anew
        client.pushEventOf("MEET", Store.norm(r.getObjectId()), "BOARD_UPDATED");
        return ok(r, null);
    }

    /**
     * Global search over the signed-in user's binders: binders whose name, to-dos and files whose
     * name, and messages whose text hold the keyword (any case), as "user_board", "todo", "file"
     * and "comment" results (a message's with the feed_sequence of its feed). The
     * "board_id" and "creator" filters (comma lists) keep results of those binders, or items
     * those users created; "from_time"/"to_time" keep items created in that range. A page is
     * "page_size" results from "start_index"; "count" is the number on the page.
     */
    private ApiResponse globalSearch(Request r) throws JSONException {
        String userId = client.currentUserId();
        if (userId.isEmpty()) {
            return signedOut(r);
        }
        if (r.get("aggregate_filter_category") != null) {
            return aggregatedSearch(r, userId);
        }
        Object data = r.get("data");
        JSONObject criteria = data instanceof JSONObject ? (JSONObject) data : new JSONObject(String.valueOf(data));
        String keyword = criteria.optString("keyword", "").toLowerCase();
        List<String> boardFilter = commaList(criteria.optString("board_id", ""));
        List<String> creatorFilter = commaList(criteria.optString("creator", ""));
        long from = criteria.optLong("from_time", Long.MIN_VALUE);
        long to = criteria.optLong("to_time", Long.MAX_VALUE);
        int start = criteria.optInt("start_index", 0);
        int size = criteria.optInt("page_size", 40);
        List<JSONObject> found = new ArrayList<>();
        for (String userBoardId : store.list(userId, "", "boards")) {
            Object boardValue = store.prop(userId, userBoardId, "board_id");
            if (boardValue == null) {
                continue;
            }
            String boardId = boardValue.toString();
            if (!boardFilter.isEmpty() && !boardFilter.contains(boardId)) {
                continue;
            }
            if (creatorFilter.isEmpty() && from == Long.MIN_VALUE && to == Long.MAX_VALUE
                    && matches(store.prop(boardId, "", "name"), keyword)) {
                // a user-board item lives in the user's object
                found.add(new JSONObject().put("item_type", "user_board").put("board_id", boardId)
                        .put("userboard_id", userBoardId).put("item_object_id", userId));
            }
            // the kind's list, result type and matched field; a message names the feed that shows it
            for (String[] kind : new String[][] {{"todos", "todo", "name"}, {"files", "file", "name"}, {"comments", "comment", "text"}}) {
                for (String itemId : store.list(boardId, "", kind[0])) {
                    Object creator = store.prop(boardId, itemId, "creator");
                    Object created = store.prop(boardId, itemId, "created_time");
                    long time = created instanceof Number ? ((Number) created).longValue() : 0;
                    if (matches(store.prop(boardId, itemId, kind[2]), keyword)
                            && (creatorFilter.isEmpty() || creatorFilter.contains(String.valueOf(creator)))
                            && time >= from && time <= to) {
                        found.add(new JSONObject().put("item_type", kind[1]).put("board_id", boardId)
                                .put("item_object_id", boardId).put("item_id", itemId)
                                .putOpt("feed_sequence", "comment".equals(kind[1]) ? feedSequence(boardId, "board_comment", itemId) : null));
                    }
                }
            }
        }
        JSONArray page = new JSONArray();
        for (int i = Math.max(start, 0); i < found.size() && page.length() < size; i++) {
            page.put(found.get(i));
        }
        return ok(r, new JSONObject().put("result", page).put("count", page.length())
                .put("sequence", criteria.optString("sequence", "")));
    }

    /** The sequence of the binder's (last) feed that tells of the item under the key, or null. */
    private Object feedSequence(String boardId, String key, String itemId) {
        Object sequence = null;
        for (String feedId : store.list(boardId, "", "feeds")) {
            if (itemId.equals(String.valueOf(store.prop(boardId, feedId, key)))) {
                sequence = store.prop(boardId, feedId, "feed_sequence");
            }
        }
        return sequence;
    }

    private static boolean matches(Object name, String keyword) {
        return name != null && name.toString().toLowerCase().contains(keyword);
    }

    /** The values of a comma list ("a,b," gives a and b). */
    private static List<String> commaList(String value) {
        List<String> values = new ArrayList<>();
        for (String part : value.split(",")) {
            if (!part.trim().isEmpty()) {
                values.add(part.trim());
            }
        }
        return values;
    }

    /**
     * The aggregated form of GLOBAL_SEARCH (the actions overview): the to-dos of the user's binders
     * (temporary ones left out) that the categories name ("todo_my_turn": open and assigned to the user, "todo_pending":
     * open and assigned to no one or to others, "todo_completed": completed), narrowed by
     * "aggregate_filter_created_by_me" and "aggregate_filter_assigned_to"; the same for the
     * binders' transactions ("approval_my_turn" ..., by TRANSACTION_CATEGORIES; the user's turn when
     * a step of the first open order is the user's) and signatures ("esign_...": the user's turn when
     * the next signee to sign is the user's); with "file", the files of those binders too (the home
     * page's recent files); a page as in globalSearch.
     */
    private ApiResponse aggregatedSearch(Request r, String userId) throws JSONException {
        List<String> categories = commaList(str(r, "aggregate_filter_category"));
        String createdByMe = str(r, "aggregate_filter_created_by_me");
        String assignedTo = str(r, "aggregate_filter_assigned_to");
        Object startValue = r.get("start_index");
        Object sizeValue = r.get("page_size");
        int start = startValue instanceof Number ? ((Number) startValue).intValue() : 0;
        int size = sizeValue instanceof Number ? ((Number) sizeValue).intValue() : 20;
        List<JSONObject> found = new ArrayList<>();
        for (String userBoardId : store.list(userId, "", "boards")) {
            Object boardValue = store.prop(userId, userBoardId, "board_id");
            // a temporary binder (is_temp) only drafts an action: its to-dos were never sent
            if (boardValue == null || Boolean.TRUE.equals(store.prop(boardValue.toString(), "", "is_temp"))) {
                continue;
            }
            String boardId = boardValue.toString();
            for (String todoId : store.list(boardId, "", "todos")) {
                boolean completed = Boolean.parseBoolean(String.valueOf(store.prop(boardId, todoId, "is_completed")));
                String assignee = String.valueOf(store.prop(boardId, todoId, "assignee_user_id"));
                if ("null".equals(assignee) || assignee.isEmpty()) {
                    assignee = String.valueOf(store.prop(boardId, todoId, "assignee"));
                }
                boolean mine = userId.equals(assignee);
                String state = completed ? "todo_completed" : mine ? "todo_my_turn" : "todo_pending";
                if (wanted(categories, state, createdByMe, assignedTo, boardId, todoId, userId, mine)) {
                    found.add(actionResult("todo", boardId, todoId));
                }
            }
            for (String transactionId : store.list(boardId, "", "transactions")) {
                Object type = store.prop(boardId, transactionId, "type");
                String kind = TRANSACTION_CATEGORIES.getOrDefault(type instanceof Number ? ((Number) type).intValue() : 0, "transaction");
                Object status = store.prop(boardId, transactionId, "status");
                boolean completed = status instanceof Number && ((Number) status).intValue() >= 30;
                // the open steps of the first open order wait on their assignees
                boolean mine = false;
                boolean myTurn = false;
                Object firstOpen = null;
                for (String stepId : store.list(boardId, transactionId, "steps")) {
                    Object stepStatus = store.prop(boardId, stepId, "status");
                    int st = stepStatus instanceof Number ? ((Number) stepStatus).intValue() : 0;
                    boolean open = st == 0 || st == 10 || st == 50;
                    boolean assignedToMe = userId.equals(String.valueOf(store.prop(boardId, stepId, "assignee")));
                    mine |= assignedToMe;
                    Object order = store.prop(boardId, stepId, "order_number");
                    if (open && firstOpen == null) {
                        firstOpen = String.valueOf(order);
                    }
                    myTurn |= open && assignedToMe && String.valueOf(order).equals(firstOpen);
                }
                String state = kind + (completed ? "_completed" : myTurn ? "_my_turn" : "_pending");
                if (wanted(categories, state, createdByMe, assignedTo, boardId, transactionId, userId, mine)) {
                    found.add(actionResult("transaction", boardId, transactionId));
                }
            }
            for (String signatureId : store.list(boardId, "", "signatures")) {
                Object status = store.prop(boardId, signatureId, "status");
                boolean byOrder = Boolean.TRUE.equals(store.prop(boardId, signatureId, "sign_by_order"));
                // the user's turn: the user's open signee, which must be the first open one when signed in order
                boolean mine = false;
                boolean myTurn = false;
                boolean firstOpen = true;
                for (String signee : store.list(boardId, signatureId, "signee")) {
                    boolean own = userId.equals(String.valueOf(store.prop(boardId, signee, "user_id")));
                    mine |= own;
                    if (!Boolean.TRUE.equals(store.prop(boardId, signee, "is_submitted"))) {
                        myTurn |= own && (firstOpen || !byOrder);
                        firstOpen = false;
                    }
                }
                String state = Integer.valueOf(40).equals(status) ? "esign_completed" : myTurn ? "esign_my_turn" : "esign_pending";
                if (wanted(categories, state, createdByMe, assignedTo, boardId, signatureId, userId, mine)) {
                    found.add(actionResult("signature", boardId, signatureId));
                }
            }
            if (categories.contains("file")) {
                for (String fileId : store.list(boardId, "", "files")) {
                    found.add(new JSONObject().put("item_type", "file").put("board_id", boardId)
                            .put("item_object_id", boardId).put("item_id", fileId));
                }
            }
        }
        JSONArray page = new JSONArray();
        for (int i = Math.max(start, 0); i < found.size() && page.length() < size; i++) {
            page.put(found.get(i));
        }
        return ok(r, new JSONObject().put("result", page).put("count", page.length())
                .put("sequence", String.valueOf(r.get("sequence"))));
    }

    /** The category names of the transactions' types; any other type is a plain "transaction". */
    private static final Map<Integer, String> TRANSACTION_CATEGORIES = new java.util.HashMap<Integer, String>() {{
        put(10, "approval");
        put(20, "acknowledge");
        put(30, "file_request");
        put(40, "meet_request");
        put(50, "form_request");
        put(75, "docusign");
        put(79, "integration");
    }};

    /** Whether the action of the state is one of the categories, and passes the created-by and assigned-to filters. */
    private boolean wanted(List<String> categories, String state, String createdByMe, String assignedTo,
                           String boardId, String itemId, String userId, boolean mine) {
        boolean byMe = userId.equals(String.valueOf(store.prop(boardId, itemId, "creator")));
        return categories.contains(state)
                && (createdByMe == null || Boolean.parseBoolean(createdByMe) == byMe)
                && !("ASSIGNED_TO_ME".equals(assignedTo) && !mine)
                && !("ASSIGNED_TO_OTHERS".equals(assignedTo) && mine);
    }

    /** An aggregated search's result of the action of the type, with the sequence of the feed that tells of it. */
    private JSONObject actionResult(String type, String boardId, String itemId) throws JSONException {
        return new JSONObject().put("item_type", type).put("board_id", boardId)
                .put("item_object_id", boardId).put("item_id", itemId)
                .putOpt("feed_sequence", feedSequence(boardId, type, itemId));
    }

    /** Page types by the type of file made: web note 20, url 60, whiteboard 0; any other an image (10). */
    private static final Map<String, Integer> PAGE_TYPES = new java.util.HashMap<String, Integer>() {{
        put("web", 20);
        put("url", 60);
        put("whiteboard", 0);
    }};

    /**
     * Makes a file (as createItem), its thread, and its pages (one, one per page of a PDF, none for
     * an archive): a page keeps the request's path, url and size, its type follows the file's, and
     * the file names the first as its first page and counts them (page_count).
     */
    private ApiResponse createFile(Request r) throws JSONException {
        ApiResponse answer = createItem(r, "files", "F", "file_id", "file", r.getObjectId(), r.getItemId());
        if (!answer.isSuccess()) {
            return answer;
        }
        String objectId = r.getObjectId();
        List<String> files = store.list(objectId, r.getItemId(), "files");
        String fileId = files.get(files.size() - 1);
        List<String> feeds = store.list(objectId, "", "feeds");
        // an added file starts its own thread (a flow of base object type 70), which its feed tells of too
        store.get(objectId, feeds.get(feeds.size() - 1)).props.put("flow", startThread(objectId, fileId, 70));
        if (String.valueOf(str(r, "name")).endsWith(".zip")) {
            // an archive is not converted to pages: the file has none to show
            return answer;
        }
        Integer type = PAGE_TYPES.get(str(r, "type"));
        // a PDF is converted into one page per page of the document, each shown as its image
        List<java.awt.image.BufferedImage> pdfPages = isPdf(r)
                ? pdfPageImages(localPath(str(r, "path"))) : null;
        List<String> pageIds = new ArrayList<>();
        for (int i = 0; i < (pdfPages != null ? pdfPages.size() : 1); i++) {
            String pageId = store.newId("P");
            Map<String, Object> page = props(r, "type", "name", "supress_feed");
            page.put("page_type", type != null ? type : 10);
            if (pdfPages != null) {
                page.put("background_path", pageImageFile(pdfPages.get(i)));
                page.put("width", pdfPages.get(i).getWidth());
                page.put("height", pdfPages.get(i).getHeight());
            } else if (type == null && page.get("path") != null) {
                // an image file's page image is the uploaded image itself
                page.put("background_path", localPath(String.valueOf(page.get("path"))));
            }
            page.put("file", fileId);
            page.put("creator", client.currentUserId());
            if (Integer.valueOf(20).equals(type)) {
                // a web note's content is the page uploaded, kept as the page's vector
                page.put("vector_path", page.get("path"));
            }
            store.create(objectId, pageId, page);
            store.addToList(objectId, "", "pages", pageId);
            pageIds.add(pageId);
        }
        if (pageIds.isEmpty()) {
            return answer;
        }
        store.get(objectId, fileId).props.put("page_count", pageIds.size());
        linkPages(objectId, fileId, pageIds);
        linkPages(objectId, feeds.get(feeds.size() - 1), pageIds);
        return answer;
    }

    /** Whether the file the request names is a PDF (by its name). */
    private static boolean isPdf(Request r) {
        return String.valueOf(str(r, "name")).toLowerCase(java.util.Locale.ROOT).endsWith(".pdf");
    }

    /** The local file of an uploaded path: a path, or a file: address. */
    private static String localPath(String path) {
        return path != null && path.startsWith("file:") ? new java.io.File(java.net.URI.create(path)).getPath() : path;
    }

    /** The pages of the PDF file drawn at 72 dots an inch (a point a pixel); none when it cannot be read. */
    private static List<java.awt.image.BufferedImage> pdfPageImages(String path) {
        List<java.awt.image.BufferedImage> images = new ArrayList<>();
        try (org.apache.pdfbox.pdmodel.PDDocument document = org.apache.pdfbox.Loader.loadPDF(new java.io.File(path))) {
            org.apache.pdfbox.rendering.PDFRenderer renderer = new org.apache.pdfbox.rendering.PDFRenderer(document);
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                images.add(renderer.renderImageWithDPI(i, 72));
            }
        } catch (java.io.IOException | RuntimeException e) {
            images.clear();
        }
        return images;
    }

    /** Keeps the page image as a PNG file, the page's background, and answers its path. */
    private static String pageImageFile(java.awt.image.BufferedImage image) {
        try {
            java.io.File file = java.io.File.createTempFile("page", ".png");
            file.deleteOnExit();
            javax.imageio.ImageIO.write(image, "png", file);
            return file.getPath();
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /**
     * A file uploaded from the device keeps its upload as its original resource, whose content
     * (content_path) is the file uploaded: a path, or a file: address; it is a server file; a PDF's
     * page keeps the PDF's form fields (PdfForms).
     */
    private ApiResponse uploadOriginalFile(Request r) throws JSONException {
        ApiResponse answer = createFile(r);
        if (answer.isSuccess()) {
            List<String> files = store.list(r.getObjectId(), r.getItemId(), "files");
            String path = str(r, "path");
            Map<String, Object> resource = new LinkedHashMap<>();
            resource.put("name", str(r, "name"));
            resource.put("content_path", localPath(path));
            // the upload is the file's own: the file's name is the one it shows
            resource.put("resource_file", files.get(files.size() - 1));
            String resourceId = store.newId("R");
            store.create(r.getObjectId(), resourceId, resource);
            store.get(r.getObjectId(), files.get(files.size() - 1)).props.put("original_resource", resourceId);
            // kept on the server once uploaded
            store.get(r.getObjectId(), files.get(files.size() - 1)).props.put("is_server_file", true);
            // a PDF's form fields are read into its page (form_fields), which is then a form card (card: the same JSON)
            Object pageId = store.get(r.getObjectId(), files.get(files.size() - 1)).props.get("first_page");
            String fields = isPdf(r) && pageId != null
                    ? PdfForms.firstPageFields(String.valueOf(resource.get("content_path"))) : null;
            if (fields != null) {
                store.get(r.getObjectId(), String.valueOf(pageId)).props.put("form_fields", fields);
                store.get(r.getObjectId(), String.valueOf(pageId)).props.put("card", fields);
            }
        }
        return answer;
    }

    /** A file, or the feed telling of it, names the file's pages, the first one as its first_page. */
    private void linkPages(String objectId, String itemId, List<String> pageIds) {
        for (String pageId : pageIds) {
            store.addToList(objectId, itemId, "pages", pageId);
        }
        if (!pageIds.isEmpty()) {
            store.get(objectId, itemId).props.put("first_page", pageIds.get(0));
        }
    }

    /**
     * Attaches the "files" of the request's binder (an action's temp binder) to the transaction of
     * to_board_id with transaction_sequence: each the file, kept in that binder too, held by a new
     * reference of the transaction (its "transaction_references"; its reference_files, with the request's
     * custom_data, which names the step, and is_support_file); answers transaction_references.
     */
    private ApiResponse attachTransactionFiles(Request r) throws JSONException {
        String fromId = r.getObjectId();
        String toId = str(r, "to_board_id");
        String transactionId = bySequence(toId, "transactions", r.get("transaction_sequence"));
        if (transactionId == null) {
            return StubSdkClient.error(r, NOT_FOUND, "No such transaction");
        }
        JSONArray references = new JSONArray();
        for (String sourceId : strings(r, "files")) {
            Store.Node source = store.get(fromId, sourceId);
            if (source == null) {
                return StubSdkClient.error(r, NOT_FOUND, "No such file");
            }
            Map<String, Object> reference = new LinkedHashMap<>();
            reference.put("custom_data", str(r, "custom_data"));
            reference.put("is_support_file", r.get("is_support_file"));
            reference.put("creator", client.currentUserId());
            String referenceId = store.newId("XR");
            store.create(toId, referenceId, reference);
            // the reference (a folder) holds the file itself, under its own id
            String fileId = source.itemId;
            Map<String, Object> file = new LinkedHashMap<>(source.props);
            file.remove("sequence");
            file.put("type", "FILE");
            file.put("parent", referenceId);
            store.create(toId, fileId, file);
            store.addToList(toId, referenceId, "reference_files", fileId);
            store.addToList(toId, transactionId, "transaction_references", referenceId);
            references.put(referenceId);
        }
        return ok(r, new JSONObject().put("transaction_references", references));
    }

    /**
     * Copies the "files" of the request's binder into to_board_id (into its folder to_folder_id,
     * else its top level), under the file_names where given, each with its pages and, unless
     * supress_feed, with a feed telling of the copy; answers the copies as files: [{id}].
     */
    private ApiResponse copyFiles(Request r) throws JSONException {
        String fromId = r.getObjectId();
        String toId = str(r, "to_board_id");
        if (empty(toId) || !store.exists(toId, "")) {
            return StubSdkClient.error(r, NOT_FOUND, "No such binder");
        }
        String toFolder = empty(str(r, "to_folder_id")) ? "" : str(r, "to_folder_id");
        List<String> fileIds = strings(r, "files");
        List<String> names = strings(r, "file_names");
        JSONArray copies = new JSONArray();
        for (int i = 0; i < fileIds.size(); i++) {
            Store.Node source = store.get(fromId, fileIds.get(i));
            if (source == null) {
                return StubSdkClient.error(r, NOT_FOUND, "No such file");
            }
            Map<String, Object> props = new LinkedHashMap<>(source.props);
            props.remove("sequence");
            props.put("parent", toFolder);
            if (i < names.size()) {
                props.put("name", names.get(i));
            }
            String fileId = store.newId("F");
            store.create(toId, fileId, props);
            List<String> pageIds = new ArrayList<>();
            for (String pageId : store.list(fromId, source.itemId, "pages")) {
                Map<String, Object> page = new LinkedHashMap<>(store.get(fromId, pageId).props);
                page.remove("sequence");
                page.put("file", fileId);
                String copyId = store.newId("P");
                store.create(toId, copyId, page);
                store.addToList(toId, "", "pages", copyId);
                pageIds.add(copyId);
            }
            linkPages(toId, fileId, pageIds);
            store.addToList(toId, toFolder, "files", fileId);
            if (!Boolean.parseBoolean(str(r, "supress_feed"))) {
                String feedId = newFeed(toId, "file", fileId, Collections.<String, Object>emptyMap());
                linkPages(toId, feedId, pageIds);
                store.addToList(toId, "", "feeds", feedId);
            }
            copies.put(new JSONObject().put("id", fileId));
        }
        return ok(r, new JSONObject().put("files", copies));
    }

    // ---- guests: a signed-out user joins a meet from its link under an anonymous user id ---------

    /** A new anonymous user, the guest's id for the meets it joins from their links. */
    private ApiResponse anonymousUser(Request r) throws JSONException {
        if (client.currentUserId().isEmpty() && isGuest(client.guestId)) {
            // the signed-out app keeps its anonymous user
            return ok(r, new JSONObject().put("user_id", client.guestId));
        }
        String guestId = store.newId("G");
        store.create(guestId, "", Collections.<String, Object>singletonMap("is_anonymous", true));
        if (client.currentUserId().isEmpty()) {
            client.guestId = guestId;
        }
        return ok(r, new JSONObject().put("user_id", guestId));
    }

    private boolean isGuest(String userId) {
        return !empty(userId) && Boolean.TRUE.equals(store.prop(userId, "", "is_anonymous"));
    }

    /** A guest's entry in a meet (its roster, its waiting user) is of a guest user (user_type 120). */
    private void guestType(Map<String, Object> entry, String userId) {
        if (isGuest(userId)) {
            entry.put("user_type", 120);
        }
    }

    /**
     * The guest's item of the meet, made on its first query; a meet with a password refuses a
     * wrong one (asked without one, it tells its info, is_password_protected among it).
     */
    private ApiResponse guestUserBoard(Request r, String boardId, String guestId) throws JSONException {
        Object password = store.prop(boardId, "", "password");
        if (password != null && !empty(String.valueOf(password)) && !empty(str(r, "password"))
                && !String.valueOf(password).equals(str(r, "password"))) {
            return StubSdkClient.error(r, 403, "Wrong meeting password");
        }
        List<Store.Node> userBoards = store.find(guestId, "board_id", boardId);
        String userBoardId = userBoards.isEmpty() ? addMember(boardId, guestId, "BOARD_READ", "meets") : userBoards.get(0).itemId;
        return ok(r, new JSONObject().put("id", userBoardId).put("board_id", boardId));
    }

    /**
     * A web app's configuration: the one the request names, else the one of the signed-in user's
     * org; an org with no web app of its own uses the universal one.
     */
    private ApiResponse appConfig(Request r) throws JSONException {
        String userId = client.currentUserId();
        if (empty(userId)) {
            return signedOut(r);
        }
        Object orgId = store.prop(userId, "", "org_id");
        String webAppId = str(r, "webapp_id");
        if (empty(webAppId) && orgId != null) {
            Object orgApp = store.prop(orgId.toString(), "", "webapp_id");
            webAppId = orgApp == null ? null : orgApp.toString();
        }
        if (empty(webAppId)) {
            return ok(r, new JSONObject().put("webapp_id", "").put("webapp_client_id", "")
                    .put("webapp_name", orgId == null ? "" : String.valueOf(store.prop(orgId.toString(), "", "name")))
                    .put("is_universal", true));
        }
        if (!store.exists(webAppId, "")) {
            return StubSdkClient.error(r, NOT_FOUND, "No such web app: " + webAppId);
        }
        Object name = store.prop(webAppId, "", "webapp_name");
        Object clientId = store.prop(webAppId, "", "webapp_client_id");
        return ok(r, new JSONObject().put("webapp_id", webAppId)
                .put("webapp_client_id", clientId == null ? "" : clientId.toString())
                .put("webapp_name", name == null ? "" : name.toString())
                .put("is_universal", Boolean.parseBoolean(String.valueOf(store.prop(webAppId, "", "is_universal")))));
    }

    // ---- two-factor sign-in: a code after the password --------------------------------------

    static final int SECOND_FACTOR_NEEDED = 2087;

    /** True when the account's org asks for a code after the password (group_settings enable_2fa). */
    private boolean twoFactorOn(String accountId) throws JSONException {
        Object orgId = store.prop(accountId, "", "org_id");
        Object settings = orgId == null ? null : store.prop(String.valueOf(orgId), "", "group_settings");
        return settings != null && new JSONObject(settings.toString()).optBoolean("enable_2fa");
    }

    /**
     * The password was right but a code is needed too: error 2087, whose data names the user and
     * the address to send the code to (the account's email, else its phone number).
     */
    private ApiResponse secondFactorNeeded(Request r, String accountId) throws JSONException {
        JSONObject data = new JSONObject().put("user_id", accounts.userId(accountId));
        Object email = store.prop(accountId, "", "email");
        if (email != null && !email.toString().isEmpty()) {
            data.put("email", email);
        } else {
            data.put("phone_number", store.prop(accountId, "", "phone_number"));
        }
        JSONObject json = StubSdkClient.base(r, ApiResponse.ResponseStatus.ERROR)
                .put("error_code", SECOND_FACTOR_NEEDED).put("message", "A code is needed").put("data", data);
        return new ApiResponse(json);
    }

    /** The org at the server address the app is pointed at (its host), or null. */
    private String serverOrg() {
        String host = android.net.Uri.parse(client.serverUrl).getHost();
        String domain = empty(host) ? client.serverUrl : host;
        return empty(domain) ? null : accounts.orgByDomain(domain);
    }

    // ---- chat part: invitations ------------------------------------------------------------------

    /**
     * Sends a binder member the invitation again, by email or SMS as the request's type says: the
     * member's "invitations_sent" count goes up. Only a member of the binder can be invited again.
     */
    private ApiResponse resendInvitation(Request r) {
        String boardId = r.getObjectId();
        String userId = str(r, "user_id");
        if (empty(boardId) || empty(userId) || !store.exists(boardId, userId)) {
            return StubSdkClient.error(r, NOT_FOUND, "No such member");
        }
        if (!"email".equals(str(r, "type")) && !"sms".equals(str(r, "type"))) {
            return StubSdkClient.error(r, BAD_REQUEST, "No such invitation type");
        }
        Object sent = store.prop(boardId, userId, "invitations_sent");
        int count = sent instanceof Number ? ((Number) sent).intValue() : 0;
        store.update(boardId, userId, Collections.<String, Object>singletonMap("invitations_sent", count + 1));
        return ok(r, null);
    }

    /**
     * A copy of a binder that the signed-in user is a member of, under the name of the request,
     * with its settings but none of its members or items: the user owns the copy. The copy is no
     * conversation (isconversation), which would show it under a member's name, and no relation
     * (is_relation, social_type): a copy is a new group chat.
     */
    private ApiResponse duplicateBoard(Request r) throws JSONException {
        String userId = client.currentUserId();
        if (userId.isEmpty()) {
            return signedOut(r);
        }
        String sourceId = str(r, "id");
        if (empty(sourceId) || !store.exists(sourceId, "") || !store.exists(sourceId, userId)) {
            return StubSdkClient.error(r, NOT_FOUND, "No such binder");
        }
        if (empty(str(r, "name"))) {
            return StubSdkClient.error(r, BAD_REQUEST, "No name");
        }
        String boardId = store.newId("B");
        Map<String, Object> props = new LinkedHashMap<>(store.get(sourceId, "").props);
        props.keySet().removeAll(java.util.Arrays.asList("created_time", "updated_time", "sequence", "isconversation",
                "is_relation", "social_type"));
        props.put("name", str(r, "name"));
        props.put("owner_id", userId);
        props.put("owner", userId);
        store.create(boardId, "", props);
        String userBoardId = addMember(boardId, userId, "BOARD_OWNER");
        return ok(r, new JSONObject().put("id", userBoardId).put("board_id", boardId));
    }

    /**
     * A social channel: a relation binder of the signed-in user with the client, of the social
     * type of the request, under the name it gives. The client is the user named by id, else the account of the email; a
     * client with no account yet is kept as the binder's client email and phone number. Answers
     * the binder's id.
     */
    private ApiResponse createSocialConnection(Request r) throws JSONException {
        String userId = client.currentUserId();
        if (userId.isEmpty()) {
            return signedOut(r);
        }
        String email = str(r, "email");
        String clientId = empty(str(r, "user_id")) ? accounts.userByEmail(email) : str(r, "user_id");
        if (clientId == null && empty(email) && empty(str(r, "phone_num"))) {
            return StubSdkClient.error(r, BAD_REQUEST, "No client");
        }
        if (clientId != null && !store.exists(clientId, "")) {
            return StubSdkClient.error(r, NOT_FOUND, "No such user");
        }
        String boardId = store.newId("B");
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("owner_id", userId);
        props.put("is_relation", true);
        props.put("social_type", r.get("type") instanceof Number ? ((Number) r.get("type")).intValue() : 0);
        // the channel is named as the request names it (the client's name)
        if (!empty(str(r, "name"))) {
            props.put("name", str(r, "name"));
        }
        if (clientId == null) {
            props.put("client_email", email);
            props.put("client_phone_number", str(r, "phone_num"));
        }
        store.create(boardId, "", props);
        addMember(boardId, userId, "BOARD_OWNER");
        if (clientId != null && !clientId.equals(userId)) {
            addMember(boardId, clientId, "BOARD_READ_WRITE");
        }
        return ok(r, new JSONObject().put("board_id", boardId));
    }

    /**
     * A message posted straight into another binder of the signed-in user (a forwarded message):
     * a comment of the binder named by to_board_id, with its text, rich text and URL preview.
     */
    private ApiResponse instantComment(Request r) throws JSONException {
        String boardId = str(r, "to_board_id");
        if (empty(boardId) || !store.exists(boardId, "") || !store.exists(boardId, client.currentUserId())) {
            return StubSdkClient.error(r, NOT_FOUND, "No such binder");
        }
        return createItem(r, "comments", "C", "comment_id", "board_comment", boardId, "");
    }

    // ---- e-sign: sending and signing ---------------------------------------------------------

    /** Sends a signature document to its signees: it waits on them (status 20, as the page view and the action lists read a document whose signee's turn it is), and a feed tells of it; one without signees can't be sent. */
    private ApiResponse startSignature(Request r) {
        String boardId = r.getObjectId();
        String signatureId = r.getItemId();
        if (!store.exists(boardId, signatureId)) {
            return StubSdkClient.error(r, NOT_FOUND, "No such signature");
        }
        if (store.list(boardId, signatureId, "signee").isEmpty()) {
            return StubSdkClient.error(r, BAD_REQUEST, "No signees");
        }
        store.update(boardId, signatureId, Collections.<String, Object>singletonMap("status", 20));
        // the binder's chat tells of the document sent (the feed's document, the original that its Edit reopens,
        // and the document's thread, a flow of base object type 50, that a tap on it opens)
        Map<String, Object> feed = new LinkedHashMap<>();
        feed.put("feed_original_signature_file", signatureId);
        Object thread = store.prop(boardId, signatureId, "flow");
        feed.put("flow", thread != null ? thread : startThread(boardId, signatureId, 50));
        store.addToList(boardId, "", "feeds", newFeed(boardId, "feed_signature_file", signatureId, feed));
        return ok(r, null);
    }

    /**
     * A contact of the signed-in user confirmed as a relation: the relation's binder, named after
     * the contact and made on the first confirmation with the user as owner and the contact's user (when the contact has an
     * account) as member, and kept on the contact. Answers the binder's id.
     */
    private ApiResponse confirmRelation(Request r) throws JSONException {
        String userId = client.currentUserId();
        if (userId.isEmpty()) {
            return signedOut(r);
        }
        String relationId = str(r, "relation_id");
        if (empty(relationId) || !store.exists(userId, relationId)) {
            return StubSdkClient.error(r, NOT_FOUND, "No such relation");
        }
        Object boardId = store.prop(userId, relationId, "board_id");
        if (boardId == null || !store.exists(boardId.toString(), "")) {
            boardId = store.newId("B");
            Map<String, Object> props = new LinkedHashMap<>();
            props.put("owner_id", userId);
            props.put("is_relation", true);
            props.put("name", contactName(userId, relationId));
            // a direct conversation, as createConversation makes one: its title is its peer's name
            props.put("isconversation", true);
            store.create(boardId.toString(), "", props);
            addMember(boardId.toString(), userId, "BOARD_OWNER");
            Object other = store.prop(userId, relationId, "user_id");
            if (other != null && !other.equals(userId) && store.exists(other.toString(), "")) {
                addMember(boardId.toString(), other.toString(), "BOARD_READ_WRITE");
            }
            store.update(userId, relationId, Collections.<String, Object>singletonMap("board_id", boardId.toString()));
        }
        return ok(r, new JSONObject().put("board_id", boardId.toString()));
    }

    /** A contact's name: its first and last names, else its email. */
    private String contactName(String userId, String relationId) {
        String name = "";
        for (String key : new String[] {"first_name", "last_name"}) {
            Object part = client.read(userId, relationId, key);
            name = part == null ? name : (name + " " + part).trim();
        }
        return name.isEmpty() ? String.valueOf(client.read(userId, relationId, "email")) : name;
    }

    // ---- a binder's files renamed and moved ----------------------------------------------------

    /** Renames the file named by the item id to "new_name". */
    private ApiResponse renameFile(Request r) {
        String name = str(r, "new_name");
        if (empty(name)) {
            return StubSdkClient.error(r, BAD_REQUEST, "No name");
        }
        if (!store.update(r.getObjectId(), r.getItemId(), Collections.singletonMap("name", name))) {
            return StubSdkClient.error(r, NOT_FOUND, "No such file");
        }
        return ok(r, null);
    }

    /** Moves the "files" into the folder "to_folder_id" (the binder's top level without one). */
    private ApiResponse moveFiles(Request r) {
        String objectId = r.getObjectId();
        String toBoard = str(r, "to_board_id");
        if (!empty(toBoard) && !toBoard.equals(objectId)) {
            return StubSdkClient.error(r, NOT_SERVED, "Moving files to another binder is not served");
        }
        String toFolder = empty(str(r, "to_folder_id")) ? "" : str(r, "to_folder_id");
        if (!toFolder.isEmpty() && !store.exists(objectId, toFolder)) {
            return StubSdkClient.error(r, NOT_FOUND, "No such folder");
        }
        for (String fileId : strings(r, "files")) {
            if (!store.exists(objectId, fileId)) {
                return StubSdkClient.error(r, NOT_FOUND, "No such file");
            }
            removeFromFolders(objectId, "", fileId);
            store.get(objectId, fileId).props.put("parent", toFolder);
            store.addToList(objectId, toFolder, "files", fileId);
        }
        return ok(r, null);
    }

    private void removeFromFolders(String objectId, String ownerId, String fileId) {
        store.removeFromList(objectId, ownerId, "files", fileId);
        for (String folder : store.list(objectId, ownerId, "folders")) {
            removeFromFolders(objectId, folder, fileId);
        }
    }

    // ---- an org's events and its plan ------------------------------------------------------------

    /**
     * Subscribes to the org's events (GROUP_UPDATED, GROUP_DELETED when it changes); the first
     * answer tells that the org's plan code is now known, so the client reads the plan's limits
     * (GET_USER_CAP).
     */
    private ApiResponse subscribeGroup(Request r) throws JSONException {
        String orgId = r.getObjectId();
        if (empty(orgId) || !store.exists(orgId, "")) {
            return StubSdkClient.error(r, NOT_FOUND, "No such org");
        }
        client.subscribe(new StubSdkClient.Subscription(r, orgId, "", null, "GROUP"));
        JSONArray events = new JSONArray().put(new JSONObject().put("name", "GROUP_PLAN_CODE_UPDATED"));
        return ok(r, new JSONObject().put("event", events));
    }

    /** The limits of the signed-in user's org's plan (user_cap in the seed), as "user_cap"; no limits (0) where none is given. */
    private ApiResponse userCap(Request r) throws JSONException {
        String userId = client.currentUserId();
        if (empty(userId)) {
            return signedOut(r);
        }
        return ok(r, new JSONObject().put("user_cap", capOf(userId)));
    }

    /** The caps that the user's org gives its users; none when it gives none. */
    private JSONObject capOf(String userId) throws JSONException {
        Object orgId = store.prop(userId, "", "org_id");
        Object cap = orgId == null ? null : store.prop(orgId.toString(), "", "user_cap");
        return cap == null ? new JSONObject() : new JSONObject(cap.toString());
    }

    /** A signee's signature image and initials, uploaded as it signs the document. */
    private ApiResponse uploadSigneeSignature(Request r) {
        String boardId = r.getObjectId();
        String signeeId = r.getItemId();
        if (empty(str(r, "resource_path"))) {
            return StubSdkClient.error(r, BAD_REQUEST, "No signature image");
        }
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("signature", str(r, "resource_path"));
        props.put("initials_text", str(r, "initials_text"));
        props.put("signature_style", r.get("signature_style"));
        if (!store.update(boardId, signeeId, props)) {
            return StubSdkClient.error(r, NOT_FOUND, "No such signee");
        }
        return ok(r, null);
    }

    /**
     * TODO_SET_REMINDER: the reminder of the to-do (reminder_time, 0 for none), kept as the to-do's
     * my_reminder_time, the one signed-in user's reminder that the to-do reads.
     */
    private ApiResponse setTodoReminder(Request r) {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("my_reminder_time", r.get("reminder_time"));
        if (!store.update(r.getObjectId(), r.getItemId(), props)) {
            return StubSdkClient.error(r, NOT_FOUND, "No such to-do");
        }
        return ok(r, null);
    }
    /**
     * A stamp image of the signed-in user: an item of the user holding its name and the uploaded
     * image's path (resource_path), listed in the user's "signature_stamps".
     */
    private ApiResponse uploadStamp(Request r) throws JSONException {
        String userId = user(r);
        if (empty(userId)) {
            return signedOut(r);
        }
        String path = str(r, "resource_path");
        if (empty(path)) {
            return StubSdkClient.error(r, BAD_REQUEST, "No resource");
        }
        String itemId = store.newId("S");
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("name", str(r, "name"));
        props.put("resource_path", path);
        store.create(userId, itemId, props);
        store.addToList(userId, "", "signature_stamps", itemId);
        return ok(r, new JSONObject().put("item_id", itemId));
    }

    /**
     * CREATE_PAGE_COMMENT: a comment on a page of the binder (its text, rich_text, mentioned_user_ids),
     * an item of the binder; one placed at a point of the page (index_x, index_y, kept as its x and y)
     * is listed in the page's page_position_comments, the others in its comments.
     */
    private ApiResponse createPageComment(Request r) throws JSONException {
        String boardId = r.getObjectId();
        String pageId = r.getItemId();
        if (empty(boardId) || empty(pageId) || !store.exists(boardId, pageId)) {
            return StubSdkClient.error(r, NOT_FOUND, "No such page");
        }
        boolean placed = r.getParams().containsKey("index_x");
        Map<String, Object> props = props(r, "index_x", "index_y");
        if (placed) {
            props.put("x", r.get("index_x"));
            props.put("y", r.get("index_y"));
        }
        props.put("page", pageId);
        props.put("actor", client.currentUserId());
        props.put("creator", client.currentUserId());
        props.put("created_time", System.currentTimeMillis());
        String commentId = store.newId("C");
        store.create(boardId, commentId, props);
        store.addToList(boardId, pageId, placed ? "page_position_comments" : "comments", commentId);
        // the page's count of its comments, placed and answers
        store.update(boardId, pageId, Collections.<String, Object>singletonMap("comments_count",
                store.list(boardId, pageId, "page_position_comments").size() + store.list(boardId, pageId, "comments").size()));
        Map<String, Object> feed = new LinkedHashMap<>();
        feed.put("type", 260);
        if (placed) {
            // a placed comment starts its own thread (a flow of base object type 30) and tells of itself in a
            // page comment feed as a position comment (page_position_comment), whose row shows it on its page
            feed.put("flow", startThread(boardId, commentId, 30));
            feed.put("is_position_comment", true);
            feed.put("page_position_comment", commentId);
            Map<String, Object> count = new LinkedHashMap<>();
            count.put("position_comments_count", store.list(boardId, pageId, "page_position_comments").size());
            store.update(boardId, pageId, count);
            // the page's placed comments are numbered as they are placed
            store.update(boardId, commentId, Collections.<String, Object>singletonMap("position_comment_index", count.get("position_comments_count")));
        } else {
            // an answer to a comment tells of itself in a page comment feed (type 260), in the comment's thread;
            // the feed names the page (its pages and first_page, linked below), whose file the chat's row of
            // the comment shows, and that file, which the row's menu acts on
            feed.put("file", store.prop(boardId, pageId, "file"));
            Object thread = store.prop(boardId, String.valueOf(props.get("original_comment")), "flow");
            if (thread != null) {
                feed.put("flow", thread);
            }
        }
        String feedId = newFeed(boardId, "page_comment", commentId, feed);
        if (!placed) {
            linkPages(boardId, feedId, Collections.singletonList(pageId));
        }
        store.addToList(boardId, "", "feeds", feedId);
        return ok(r, new JSONObject().put("comment_id", commentId).put("item_id", commentId));
    }

    /** The item starts its own thread: a flow of the base object type, which the item names as its flow. */
    private String startThread(String boardId, String itemId, int baseObjectType) {
        Map<String, Object> flow = new LinkedHashMap<>();
        flow.put("base_object", itemId);
        flow.put("base_object_type", baseObjectType);
        flow.put("board_id", boardId);
        flow.put("creator", client.currentUserId());
        flow.put("created_time", System.currentTimeMillis());
        String flowId = store.newId("F");
        store.create(boardId, flowId, flow);
        store.addToList(boardId, "", "flows", flowId);
        store.update(boardId, itemId, Collections.<String, Object>singletonMap("flow", flowId));
        return flowId;
    }

    // ---- flows from templates ------------------------------------------------------------------

    /**
     * The flow templates of the user's org, as the user's items naming them
     * ("org_workflow_templates"), or of the org named (org_id) when it is the org whose templates are
     * shared (items in "shared_workflow_templates"); with parent_folder_board_id, only those in that folder.
     */
    private ApiResponse listWorkflowTemplates(Request r) throws JSONException {
        String userId = user(r);
        if (empty(userId)) {
            return signedOut(r);
        }
        String folder = str(r, "parent_folder_board_id");
        JSONArray items = new JSONArray();
        String orgId = str(r, "org_id");
        String listName = "org_workflow_templates";
        if (!empty(orgId) && !orgId.equals(String.valueOf(store.prop(userId, "", "org_id")))) {
            if (!orgId.equals(accounts.sharedTemplatesOrg())) {
                return ok(r, new JSONObject().put("workflow_templates", items));
            }
            // the shared templates: the user's items naming them, made on the first listing
            listName = "shared_workflow_templates";
            for (String boardId : store.list(orgId, "", "template_boards")) {
                if (store.find(userId, "board_id", boardId).isEmpty()) {
                    String userBoardId = store.newId("UB");
                    store.create(userId, userBoardId, Collections.<String, Object>singletonMap("board_id", boardId));
                    store.addToList(userId, "", listName, userBoardId);
                }
            }
        }
        for (String id : store.list(userId, "", listName)) {
            Store.Node item = store.get(userId, id);
            Object boardId = item == null ? null : item.props.get("board_id");
            if (boardId == null || !store.exists(boardId.toString(), "")) {
                continue;
            }
            if (folder == null || folder.equals(String.valueOf(store.prop(boardId.toString(), "", "parent_folder_board_id")))) {
                items.put(toJson(item));
            }
        }
        return ok(r, new JSONObject().put("workflow_templates", items));
    }

    /**
     * A flow made from a template: into the blank binder named (target_board_id), else a new workspace
     * (board_type 100) of the signed-in user (name, description, archive_after), the template's workflow is copied
     * with its steps; each role named in the variables gets the user (or team) given as its value,
     * and a user so named, and each viewer, becomes a member. Answers the binder's id.
     */
    private ApiResponse useWorkflowTemplate(Request r) throws JSONException {
        String userId = client.currentUserId();
        if (userId.isEmpty()) {
            return signedOut(r);
        }
        String templateId = str(r, "template_board_id");
        Object templateFlow = empty(templateId) ? null : store.prop(templateId, "", "workflow");
        if (templateFlow == null || !store.exists(templateId, templateFlow.toString())) {
            return StubSdkClient.error(r, NOT_FOUND, "No such template");
        }
        Store.Node template = store.get(templateId, templateFlow.toString());
        String boardId = str(r, "target_board_id");
        if (!empty(boardId)) {
            if (!store.exists(boardId, "")) {
                return StubSdkClient.error(r, NOT_FOUND, "No such binder");
            }
        } else {
            boardId = store.newId("B");
            Map<String, Object> board = new LinkedHashMap<>();
            board.put("name", empty(str(r, "name")) ? template.props.get("name") : str(r, "name"));
            board.put("owner_id", userId);
            // a flow's binder is a workspace
            board.put("board_type", 100);
            for (String key : new String[] {"description", "archive_after"}) {
                if (r.get(key) != null) {
                    board.put(key, r.get(key));
                }
            }
            store.create(boardId, "", board);
            addMember(boardId, userId, "BOARD_OWNER");
        }
        Map<String, String> assigned = new LinkedHashMap<>();
        List<String> members = new ArrayList<>(strings(r, "viewers"));
        Object variables = r.get("variables");
        if (variables instanceof JSONArray) {
            JSONArray list = (JSONArray) variables;
            for (int i = 0; i < list.length(); i++) {
                JSONObject v = list.getJSONObject(i);
                String value = v.optString("variable_value", "");
                assigned.put(v.optString("variable_name", ""), value);
                if (!v.optBoolean("variable_is_team") && !v.optBoolean("no_auto_invite_role_user")
                        && store.exists(value, "")) {
                    members.add(value);
                }
            }
        }
        JSONArray roles = new JSONArray(String.valueOf(template.props.get("roles") == null ? "[]" : template.props.get("roles")));
        for (int i = 0; i < roles.length(); i++) {
            JSONObject role = roles.getJSONObject(i);
            if (assigned.containsKey(role.optString("name"))) {
                role.put("string_value", assigned.get(role.optString("name")));
            }
        }
        String flowId = store.newId("W");
        Map<String, Object> flow = new LinkedHashMap<>();
        flow.put("name", template.props.get("name"));
        flow.put("roles", roles.toString());
        flow.put("template_board_id", templateId);
        flow.put("welcome_msg", str(r, "welcome_msg") == null ? "" : str(r, "welcome_msg"));
        List<String> steps = store.list(templateId, template.itemId, "steps");
        flow.put("total_steps_all", steps.size());
        flow.put("total_steps", steps.size());
        store.create(boardId, flowId, flow);
        for (String stepId : steps) {
            Map<String, Object> step = new LinkedHashMap<>(store.get(templateId, stepId).props);
            step.remove("created_time");
            step.remove("updated_time");
            step.remove("sequence");
            step.put("workflow", flowId);
            Object base = step.get("base_object");
            if (base != null && store.exists(templateId, String.valueOf(base))) {
                // the step's to-do or transaction is copied into the flow's binder with it
                step.put("base_object", copyItem(templateId, String.valueOf(base), boardId));
            }
            String copyId = store.newId("S");
            store.create(boardId, copyId, step);
            store.addToList(boardId, flowId, "steps", copyId);
        }
        store.addToList(boardId, "", "workflows", flowId);
        store.update(boardId, "", Collections.<String, Object>singletonMap("workflow", flowId));
        for (String member : members) {
            if (!store.exists(boardId, member)) {
                addMember(boardId, member, "BOARD_READ_WRITE");
            }
        }
        return ok(r, new JSONObject().put("board_id", boardId));
    }

    /** A copy in toId of the binder fromId's to-do or transaction, in the same list; the copy's id. */
    private String copyItem(String fromId, String itemId, String toId) {
        Map<String, Object> props = new LinkedHashMap<>(store.get(fromId, itemId).props);
        props.remove("sequence");
        String list = store.list(fromId, "", "todos").contains(itemId) ? "todos" : "transactions";
        String copyId = store.newId(itemId.substring(0, 1));
        store.create(toId, copyId, props);
        store.addToList(toId, "", list, copyId);
        return copyId;
    }

    /** The signed-in user joins the binder (id): an invited member (status 10) joins (20), a member stays one. */
    private ApiResponse acceptBoard(Request r) {
        String userId = client.currentUserId();
        String boardId = str(r, "id");
        if (userId.isEmpty()) {
            return signedOut(r);
        }
        if (empty(boardId) || !store.exists(boardId, "")) {
            return StubSdkClient.error(r, NOT_FOUND, "No such binder");
        }
        if (!store.exists(boardId, userId)) {
            addMember(boardId, userId, "BOARD_READ_WRITE");
        } else if (Integer.valueOf(10).equals(store.prop(boardId, userId, "status"))) {
            for (Store.Node userBoard : store.find(userId, "board_id", boardId)) {
                setMemberStatus(boardId, userId, userBoard.itemId, 20);
            }
        }
        return ok(r, null);
    }

    /** Marks the signed-in user's binder (the user board of the item id) a favourite, or not. */
    private ApiResponse favorite(Request r) throws JSONException {
        String userId = client.currentUserId();
        if (userId == null) {
            return signedOut(r);
        }
        if (empty(r.getItemId()) || !store.exists(userId, r.getItemId())) {
            return StubSdkClient.error(r, NOT_FOUND, "No such binder");
        }
        store.update(userId, r.getItemId(), Collections.singletonMap("is_favorite", "FAVORITE_BOARD".equals(r.getType())));
        return ok(r, new JSONObject());
    }

    /**
     * Bookmarks the feed (the item id) for the signed-in user alone, or takes his bookmark off: the
     * feed's "favorite_users", from which its is_favorite is read for the user reading it.
     */
    private ApiResponse bookmark(Request r) {
        String userId = client.currentUserId();
        if (userId.isEmpty()) {
            return signedOut(r);
        }
        if (empty(r.getItemId()) || !store.exists(r.getObjectId(), r.getItemId())) {
            return StubSdkClient.error(r, NOT_FOUND, "No such feed");
        }
        if ("FEED_SET_FAVORITE".equals(r.getType())) {
            store.addToList(r.getObjectId(), r.getItemId(), "favorite_users", userId);
        } else {
            store.removeFromList(r.getObjectId(), r.getItemId(), "favorite_users", userId);
        }
        // the feed's subscribers hear it changed
        store.update(r.getObjectId(), r.getItemId(), Collections.<String, Object>emptyMap());
        return ok(r, null);
    }

    /** GET_FLOW_FROM_ITEMOBJECT: the thread (flow) that an item of the binder (item_id) started. */
    private ApiResponse flowOfItem(Request r) throws JSONException {
        String boardId = r.getObjectId();
        Object itemId = r.get("item_id");
        Object flowId = empty(boardId) || itemId == null ? null : store.prop(boardId, String.valueOf(itemId), "flow");
        if (flowId == null) {
            return StubSdkClient.error(r, NOT_FOUND, "No flow of this item");
        }
        return ok(r, new JSONObject().put("flow_id", flowId));
    }

    /** The signee's elements (its "elements" ids) as its list too, which the signee's element reads retrieve. */
    @SuppressWarnings("unchecked")
    private void listSigneeElements(String boardId, String signeeId) {
        Object ids = store.prop(boardId, signeeId, "elements");
        if (!(ids instanceof List)) {
            return;
        }
        for (String old : store.list(boardId, signeeId, "elements")) {
            if (!((List<String>) ids).contains(old)) {
                store.removeFromList(boardId, signeeId, "elements", old);
                // a field taken from the signee is no longer its (unless another signee has it already)
                if (signeeId.equals(store.prop(boardId, old, "element_signature_signee"))) {
                    store.update(boardId, old, Collections.<String, Object>singletonMap("element_signature_signee", ""));
                }
            }
        }
        for (String id : (List<String>) ids) {
            store.addToList(boardId, signeeId, "elements", id);
            // the field is the signee's now (its element_signature_signee)
            store.update(boardId, id, Collections.<String, Object>singletonMap("element_signature_signee", signeeId));
        }
    }

    /**
     * Adds, changes and removes the fields placed on a signature document's pages (ADD, UPDATE,
     * DELETE); each added one answers with its id and the client's uuid, in the order sent.
     */
    private ApiResponse updatePageElements(Request r) throws JSONException {
        String boardId = r.getObjectId();
        String signatureId = str(r, "signature_id");
        if (empty(signatureId) || !store.exists(boardId, signatureId)) {
            return StubSdkClient.error(r, NOT_FOUND, "No such signature");
        }
        JSONArray added = new JSONArray();
        for (JSONObject add : objects(r.get("ADD"))) {
            String pageId = add.optString("page_id");
            if (empty(pageId) || !store.list(boardId, signatureId, "pages").contains(pageId)) {
                return StubSdkClient.error(r, NOT_FOUND, "No such page");
            }
            Map<String, Object> props = elementProps(add);
            props.put("page", pageId);
            props.put("signature", signatureId);
            // the page of the signature document that holds the field
            props.put("element_current_signature_page", pageId);
            String elementId = store.newId("L");
            store.create(boardId, elementId, props);
            store.addToList(boardId, pageId, "elements", elementId);
            added.put(new JSONObject().put("item_id", elementId).put("client_uuid", add.optString("client_uuid")));
        }
        for (JSONObject update : objects(r.get("UPDATE"))) {
            if (!store.update(boardId, update.optString("element_id"), elementProps(update))) {
                return StubSdkClient.error(r, NOT_FOUND, "No such element");
            }
        }
        for (JSONObject delete : objects(r.get("DELETE"))) {
            store.removeFromList(boardId, delete.optString("page_id"), "elements", delete.optString("element_id"));
            store.delete(boardId, delete.optString("element_id"));
        }
        return ok(r, new JSONObject().put("elements", added));
    }

    /** A field's svg_tag, its kind ("type", kept as its svg_tag_type, as CREATE_PAGE_ELEMENT keeps it) and readonly. */
    private static Map<String, Object> elementProps(JSONObject json) throws JSONException {
        Map<String, Object> props = new LinkedHashMap<>();
        for (String key : new String[]{"svg_tag", "type", "readonly"}) {
            if (json.has(key)) {
                props.put("type".equals(key) ? "svg_tag_type" : key, json.get(key));
            }
        }
        return props;
    }

    /**
     * A voice message: a comment of the binder that holds the uploaded recording (its path), with
     * the recording's length in milliseconds (duration) as the comment's media_duration.
     */
    private ApiResponse uploadComment(Request r) throws JSONException {
        // the comment carries its media from the start, before its feed tells of it; the uploaded
        // media stays where the app put it, which its media_path names
        r.put("has_media", true);
        r.put("media_duration", r.get("duration"));
        r.put("media_path", r.get("path"));
        return createItem(r, "comments", "C", "comment_id", "board_comment", r.getObjectId(), "");
    }

    /**
     * The times between start_time and end_time, in steps of the duration, when none of the
     * users has a meet: each user's scheduled meets (start to end) keep their times busy.
     */
    private ApiResponse availability(Request r) throws JSONException {
        long start = r.get("start_time") instanceof Number ? ((Number) r.get("start_time")).longValue() : 0;
        long end = r.get("end_time") instanceof Number ? ((Number) r.get("end_time")).longValue() : 0;
        long duration = r.get("duration") instanceof Number ? ((Number) r.get("duration")).longValue() : 0;
        if (duration <= 0 || end <= start) {
            return StubSdkClient.error(r, BAD_REQUEST, "No time to search");
        }
        List<long[]> busy = new ArrayList<>();
        for (String userId : namedUsers(r)) {
            for (String id : store.list(userId, "", "meets")) {
                Store.Node userBoard = store.get(userId, id);
                Store.Node board = userBoard == null ? null
                        : store.get(String.valueOf(userBoard.props.get("board_id")), "");
                if (board != null && board.props.get("meet_start_time") instanceof Number
                        && board.props.get("meet_end_time") instanceof Number) {
                    busy.add(new long[] {((Number) board.props.get("meet_start_time")).longValue(),
                            ((Number) board.props.get("meet_end_time")).longValue()});
                }
            }
        }
        JSONArray slots = new JSONArray();
        for (long from = start; from + duration <= end; from += duration) {
            boolean free = true;
            for (long[] meet : busy) {
                free &= meet[1] <= from || meet[0] >= from + duration;
            }
            if (free) {
                slots.put(new JSONObject().put("start_time", from).put("end_time", from + duration));
            }
        }
        return ok(r, new JSONObject().put("slots", slots));
    }

    // ---- a meet's waiting room: its "waiting_users", one each with its waiting_user_status --------

    /** The entry among the meet's waiting users of the user (a guest, else the signed-in one), or null. */
    private String waitingUser(String boardId, String userId) {
        for (String id : store.list(boardId, "", "waiting_users")) {
            if (userId.equals(store.prop(boardId, id, "user_id"))) {
                return id;
            }
        }
        return null;
    }

    /** The meet's waiting users; one whom the host removed finds his own entry still (blocked). */
    private ApiResponse waitingUsers(Request r) throws JSONException {
        String boardId = r.getObjectId();
        if (r.isSubscribe()) {
            client.subscribe(new StubSdkClient.Subscription(r, boardId, "", "waiting_users", null));
        }
        String me = isGuest(r.getSessionId()) ? r.getSessionId() : waiter();
        JSONArray items = new JSONArray();
        for (String id : store.list(boardId, "", "waiting_users")) {
            items.put(toJson(store.get(boardId, id)));
        }
        for (String id : store.list(boardId, "", "blocked_waiting_users")) {
            if (me.equals(store.prop(boardId, id, "user_id"))) {
                items.put(toJson(store.get(boardId, id)));
            }
        }
        return ok(r, new JSONObject().put("waiting_users", items));
    }

    /** The signed-in user (or the guest) waits to be let into the meet (object id, else meet_key): pending. */
    private ApiResponse createWaitingUser(Request r) throws JSONException {
        String boardId = meetBoard(empty(r.getObjectId()) ? str(r, "meet_key") : r.getObjectId());
        if (boardId == null || !Boolean.TRUE.equals(store.prop(boardId, "", "enable_waiting_room"))) {
            return StubSdkClient.error(r, NOT_FOUND, "No waiting room");
        }
        String userId = isGuest(r.getSessionId()) ? r.getSessionId() : waiter();
        if (userId.isEmpty()) {
            return signedOut(r);
        }
        if (waitingUser(boardId, userId) == null) {
            Map<String, Object> props = props(r);
            props.put("user_id", userId);
            props.put("waiting_user_status", 1);
            guestType(props, userId);
            String id = store.newId("W");
            store.create(boardId, id, props);
            store.addToList(boardId, "", "waiting_users", id);
        }
        return meetAnswer(r, boardId);
    }

    /**
     * The meet's host gives the waiting users (ids) the waiting_user_status: approved 2, blocked 3
     * (told, then dropped from the list, kept for the blocked user's own look-up).
     */
    private ApiResponse updateWaitingUsers(Request r) throws JSONException {
        String boardId = meetBoard(r.getObjectId());
        if (boardId == null || !hostsMeet(boardId)) {
            return StubSdkClient.error(r, boardId == null ? NOT_FOUND : 403, "Not the meet's host");
        }
        for (String id : strings(r, "waiting_users")) {
            if (store.list(boardId, "", "waiting_users").contains(id)) {
                store.update(boardId, id, Collections.<String, Object>singletonMap("waiting_user_status", r.get("waiting_user_status")));
                if ("3".equals(str(r, "waiting_user_status"))) {
                    store.removeFromList(boardId, "", "waiting_users", id);
                    store.addToList(boardId, "", "blocked_waiting_users", id);
                }
            }
        }
        return meetAnswer(r, boardId);
    }

    /** The one who waits: the signed-in user, else the signed-out guest (its anonymous user). */
    private String waiter() {
        return client.currentUserId().isEmpty() ? client.guestId : client.currentUserId();
    }

    /** The signed-in user (or the guest, of the request's session or the app's) leaves the meet's waiting room. */
    private ApiResponse deleteWaitingUser(Request r) throws JSONException {
        String boardId = meetBoard(r.getObjectId());
        String id = boardId == null ? null : waitingUser(boardId, isGuest(r.getSessionId()) ? r.getSessionId() : waiter());
        if (id == null) {
            return StubSdkClient.error(r, NOT_FOUND, "Not waiting");
        }
        store.delete(boardId, id);
        return meetAnswer(r, boardId);
    }

    /**
     * The content library binders of the org (org_id, else the signed-in user's) that the user is
     * a member of: one item per binder (board_id: the org's item naming it, inner_board_id: the
     * binder), in "result"; with parent_board_id, none (the library keeps no folders of binders).
     */
    private ApiResponse contentLibraryBoards(Request r) throws JSONException {
        String userId = client.currentUserId();
        if (empty(userId)) {
            return signedOut(r);
        }
        Object orgId = empty(str(r, "org_id")) ? store.prop(userId, "", "org_id") : str(r, "org_id");
        JSONArray result = new JSONArray();
        if (orgId != null && empty(str(r, "parent_board_id"))) {
            for (String itemId : store.list(orgId.toString(), "", "content_library_boards")) {
                Object boardId = store.prop(orgId.toString(), itemId, "inner_board_id");
                if (boardId != null && store.list(boardId.toString(), "", "users").contains(userId)) {
                    result.put(new JSONObject().put("board_id", itemId).put("inner_board_id", boardId));
                }
            }
        }
        return ok(r, new JSONObject().put("result", result));
    }

    /**
     * CREATE_PAGE_ELEMENT: an element drawn on a page of the binder (its svg_tag, of svg_tag_type
     * "type"), an item of the binder listed in the page's elements.
     */
    private ApiResponse createPageElement(Request r) throws JSONException {
        String boardId = r.getObjectId();
        String pageId = r.getItemId();
        if (empty(boardId) || empty(pageId) || !store.exists(boardId, pageId)) {
            return StubSdkClient.error(r, NOT_FOUND, "No such page");
        }
        if (empty(str(r, "svg_tag"))) {
            return StubSdkClient.error(r, BAD_REQUEST, "No svg_tag");
        }
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("svg_tag", str(r, "svg_tag"));
        props.put("svg_tag_type", r.get("type"));
        props.put("page", pageId);
        props.put("creator", client.currentUserId());
        props.put("created_time", System.currentTimeMillis());
        String elementId = store.newId("L");
        store.create(boardId, elementId, props);
        store.addToList(boardId, pageId, "elements", elementId);
        return ok(r, new JSONObject().put("item_id", elementId));
    }

    /** DELETE_PAGE_ELEMENT: the page's elements (ids in "elements") taken off the page and deleted. */
    private ApiResponse deletePageElements(Request r) throws JSONException {
        String boardId = r.getObjectId();
        if (empty(boardId) || empty(r.getItemId()) || !store.exists(boardId, r.getItemId())) {
            return StubSdkClient.error(r, NOT_FOUND, "No such page");
        }
        for (String id : strings(r, "elements")) {
            store.removeFromList(boardId, r.getItemId(), "elements", id);
            store.delete(boardId, id);
        }
        return ok(r, null);
    }

    /**
     * The user's transaction boards (the user named by the object id, the session's): an item
     * {id} of each of the user's binder items whose binder (not a temporary one) holds transactions, read as a
     * UserBinder whose inner binder lists them. A subscription hears of a binder's new transactions
     * (transactionFeed).
     */
    private ApiResponse transactionBoards(Request r) throws JSONException {
        String userId = user(r);
        if (r.isSubscribe()) {
            client.subscribe(new StubSdkClient.Subscription(r, userId, "", "transaction_boards", null));
        }
        JSONArray boards = new JSONArray();
        for (String userBoardId : store.list(userId, "", "boards")) {
            Object boardId = store.prop(userId, userBoardId, "board_id");
            // a temporary binder (is_temp) only drafts an action: not one of the user's binders here
            if (boardId != null && !store.list(boardId.toString(), "", "transactions").isEmpty()
                    && !Boolean.TRUE.equals(store.prop(boardId.toString(), "", "is_temp"))) {
                boards.put(new JSONObject().put("id", userBoardId));
            }
        }
        return ok(r, new JSONObject().put("transaction_boards", boards));
    }

    /** Sets one tag of a page (its page_tags, a JSON object of texts); a request with no key changes none. */
    private ApiResponse updatePageTag(Request r) throws JSONException {
        if (!store.exists(r.getObjectId(), r.getItemId()) || empty(r.getItemId())) {
            return StubSdkClient.error(r, NOT_FOUND, "No such page");
        }
        Object kept = store.prop(r.getObjectId(), r.getItemId(), "page_tags");
        JSONObject tags = kept == null || empty(String.valueOf(kept)) ? new JSONObject() : new JSONObject(String.valueOf(kept));
        if (!empty(str(r, "key"))) {
            tags.put(str(r, "key"), str(r, "value"));
        }
        store.update(r.getObjectId(), r.getItemId(), Collections.singletonMap("page_tags", tags.toString()));
        return ok(r, null);
    }

    /** A web note's page saved again: the file uploaded (file_path) is the page's vector, its content, now. */
    private ApiResponse updatePageVector(Request r) {
        if (empty(r.getItemId()) || !store.exists(r.getObjectId(), r.getItemId()) || empty(str(r, "file_path"))) {
            return StubSdkClient.error(r, NOT_FOUND, "No such page or file");
        }
        store.update(r.getObjectId(), r.getItemId(), Collections.singletonMap("vector_path", str(r, "file_path")));
        return ok(r, null);
    }

    /**
     * The signed-in user's signee submits its signed fields of the document (the item id): the
     * signee is submitted with the count of its signed fields, and the document is completed
     * (status 40) once every signee is; the binder's feeds of the document are told of the change.
     */
    private ApiResponse submitSigned(Request r) {
        String boardId = r.getObjectId();
        String signatureId = r.getItemId();
        Object mine = client.read(boardId, signatureId, "my_signee");
        if (mine == null) {
            return StubSdkClient.error(r, NOT_FOUND, "No signee of yours");
        }
        // the fields it signed are its submitted ones (a signee that submits none declined)
        int signed = 0;
        for (String element : store.list(boardId, mine.toString(), "elements")) {
            signed += Boolean.TRUE.equals(store.prop(boardId, element, "is_signed")) ? 1 : 0;
        }
        Map<String, Object> submitted = new LinkedHashMap<>();
        submitted.put("is_submitted", true);
        submitted.put("submitted_elements_count", signed);
        store.update(boardId, mine.toString(), submitted);
        boolean all = true;
        for (String signee : store.list(boardId, signatureId, "signee")) {
            all &= Boolean.TRUE.equals(store.prop(boardId, signee, "is_submitted"));
        }
        if (all) {
            store.update(boardId, signatureId, Collections.<String, Object>singletonMap("status", 40));
        }
        for (String feedId : store.list(boardId, "", "feeds")) {
            if (signatureId.equals(String.valueOf(store.prop(boardId, feedId, "feed_signature_file")))) {
                store.update(boardId, feedId, Collections.<String, Object>emptyMap());
            }
        }
        return ok(r, null);
    }

    /** A milestone of the binder's flow (the request's item), with the name, description and order it gives. */
    private ApiResponse addWorkflowMilestone(Request r) throws JSONException {
        String boardId = r.getObjectId();
        String flowId = r.getItemId();
        if (empty(boardId) || empty(flowId) || !store.exists(boardId, flowId)) {
            return StubSdkClient.error(r, NOT_FOUND, "No such flow");
        }
        Map<String, Object> milestone = props(r);
        milestone.put("workflow", flowId);
        String id = store.newId("M");
        store.create(boardId, id, milestone);
        store.addToList(boardId, flowId, "milestones", id);
        return ok(r, new JSONObject().put("milestone_id", id));
    }

    /**
     * A step of the binder's flow (the request's item), of the type and name given, after the step
     * insert_after_step_id (else last): its transaction is the one drafted in the temp binder
     * (tmp_board_id), copied with its steps into the flow's binder, with the title, subtitle and due
     * date (expiration_date) that "transaction" gives.
     */
    private ApiResponse addWorkflowStep(Request r) throws JSONException {
        String boardId = r.getObjectId();
        String flowId = r.getItemId();
        if (empty(boardId) || empty(flowId) || !store.exists(boardId, flowId)) {
            return StubSdkClient.error(r, NOT_FOUND, "No such flow");
        }
        String tempId = str(r, "tmp_board_id");
        List<String> drafts = empty(tempId) ? Collections.<String>emptyList() : store.list(tempId, "", "transactions");
        if (drafts.isEmpty()) {
            return StubSdkClient.error(r, NOT_FOUND, "No drafted transaction");
        }
        JSONObject transaction = new JSONObject(r.get("transaction") == null ? "{}" : String.valueOf(r.get("transaction")));
        Map<String, Object> edits = new LinkedHashMap<>();
        for (String key : new String[] {"title", "sub_title", "expiration_date"}) {
            if (transaction.has(key)) {
                edits.put(key, transaction.get(key));
            }
        }
        String transactionId = copyTransactionInto(tempId, drafts.get(drafts.size() - 1), boardId, edits,
                Collections.<String, String>emptyMap());
        // its order: between the step it goes after and the next one, else after the last
        List<String> steps = store.list(boardId, flowId, "steps");
        String after = str(r, "insert_after_step_id");
        double last = 0;
        double at = -1;
        double next = Double.MAX_VALUE;
        for (String id : steps) {
            double order = Double.parseDouble(String.valueOf(store.prop(boardId, id, "order_number")));
            last = Math.max(last, order);
            if (id.equals(after)) {
                at = order;
            }
        }
        for (String id : steps) {
            double order = Double.parseDouble(String.valueOf(store.prop(boardId, id, "order_number")));
            if (at >= 0 && order > at) {
                next = Math.min(next, order);
            }
        }
        Map<String, Object> step = new LinkedHashMap<>();
        step.put("name", str(r, "name"));
        step.put("type", r.get("type"));
        step.put("base_object", transactionId);
        step.put("workflow", flowId);
        step.put("is_parallel_with_prev_step", Boolean.TRUE.equals(r.get("is_parallel_with_prev_step")));
        step.put("order_number", at < 0 ? last + 1 : next == Double.MAX_VALUE ? at + 1 : (at + next) / 2);
        String stepId = store.newId("S");
        store.create(boardId, stepId, step);
        store.addToList(boardId, flowId, "steps", stepId);
        countSteps(boardId, flowId);
        return ok(r, new JSONObject().put("step_id", stepId));
    }

    /** The flow keeps the count of its steps (total_steps, total_steps_all). */
    private void countSteps(String boardId, String flowId) {
        int steps = store.list(boardId, flowId, "steps").size();
        Map<String, Object> counts = new LinkedHashMap<>();
        counts.put("total_steps", steps);
        counts.put("total_steps_all", steps);
        store.update(boardId, flowId, counts);
    }

    /**
     * The roles of the binder's flow (the request's item): each of "ADD" ({name, label}) becomes a
     * role, and each of "UPDATE" ({name, string_value, is_team}) gives the role of that name its
     * user (or team).
     */
    private ApiResponse updateWorkflowRoles(Request r) throws JSONException {
        String boardId = r.getObjectId();
        String flowId = r.getItemId();
        if (empty(boardId) || empty(flowId) || !store.exists(boardId, flowId)) {
            return StubSdkClient.error(r, NOT_FOUND, "No such flow");
        }
        Object stored = store.prop(boardId, flowId, "roles");
        JSONArray roles = new JSONArray(stored == null ? "[]" : stored.toString());
        if (r.get("ADD") instanceof JSONArray) {
            JSONArray added = (JSONArray) r.get("ADD");
            for (int i = 0; i < added.length(); i++) {
                roles.put(added.getJSONObject(i));
            }
        }
        if (r.get("UPDATE") instanceof JSONArray) {
            JSONArray updates = (JSONArray) r.get("UPDATE");
            for (int i = 0; i < updates.length(); i++) {
                JSONObject update = updates.getJSONObject(i);
                for (int j = 0; j < roles.length(); j++) {
                    JSONObject role = roles.getJSONObject(j);
                    if (role.optString("name").equals(update.optString("name"))) {
                        role.put("string_value", update.optString("string_value"));
                        if (update.optBoolean("is_team")) {
                            role.put("is_team", true);
                        }
                    }
                }
            }
        }
        store.update(boardId, flowId, Collections.<String, Object>singletonMap("roles", roles.toString()));
        return ok(r, null);
    }

    // ---- chats' archive, active state and service request status, feeds' bookmarks and pins, read receipts,
    // notifications, clients' presence ----------------------------------------------------------

    /** The user's binder items that the ids name: an item id of the user's, else a binder id. */
    private List<Store.Node> userBoards(String userId, String id) {
        Store.Node item = empty(id) ? null : store.get(userId, id);
        return item != null && item.props.get("board_id") != null ? Collections.singletonList(item) : store.find(userId, "board_id", id);
    }

    /**
     * ARCHIVE_BOARD: the user's binders named ("boards") archived or taken out of the archive (is_archive),
     * for each member of the binder too when archive_for_all_board_members; answers the ids done.
     */
    private ApiResponse archiveBoards(Request r) throws JSONException {
        String userId = user(r);
        Map<String, Object> archive = Collections.singletonMap("is_archive", Boolean.TRUE.equals(r.get("is_archive")));
        JSONArray done = new JSONArray();
        for (String id : strings(r, "boards")) {
            for (Store.Node item : userBoards(userId, id)) {
                String boardId = String.valueOf(item.props.get("board_id"));
                List<String> members = Boolean.TRUE.equals(r.get("archive_for_all_board_members"))
                        ? store.list(boardId, "", "users") : Collections.singletonList(userId);
                updateItemsOf(members, boardId, archive);
                done.put(id);
            }
        }
        return done.length() == 0 ? StubSdkClient.error(r, NOT_FOUND, "No such binder") : ok(r, new JSONObject().put("boards", done));
    }

    /** Each of the users' items of the binder takes the changes. */
    private void updateItemsOf(List<String> users, String boardId, Map<String, Object> changes) {
        for (String userId : users) {
            for (Store.Node item : store.find(userId, "board_id", boardId)) {
                store.update(userId, item.itemId, changes);
            }
        }
    }

    /** A page (page_start, page_size) of the user's archived binders; next_page_start 0 after the last. */
    private ApiResponse archivedBoards(Request r) throws JSONException {
        String userId = user(r);
        List<String> archived = new ArrayList<>();
        for (String id : store.list(userId, "", "boards")) {
            if (Boolean.TRUE.equals(store.prop(userId, id, "is_archive"))) {
                archived.add(id);
            }
        }
        int start = Math.min(archived.size(), r.get("page_start") instanceof Number ? ((Number) r.get("page_start")).intValue() : 0);
        int end = Math.min(archived.size(), start + (r.get("page_size") instanceof Number ? ((Number) r.get("page_size")).intValue() : archived.size()));
        JSONArray boards = new JSONArray();
        for (String id : archived.subList(start, end)) {
            boards.put(new JSONObject().put("item_id", id).put("board_id", store.prop(userId, id, "board_id")));
        }
        return ok(r, new JSONObject().put("boards", boards).put("next_page_start", end < archived.size() ? end : 0));
    }

    /** The pin of the object (a binder, or a user) that names the base object of its type, or null. */
    private String pin(Request r) {
        for (String id : store.list(r.getObjectId(), "", "pins")) {
            if (String.valueOf(store.prop(r.getObjectId(), id, "base_object")).equals(str(r, "base_object"))
                    && String.valueOf(store.prop(r.getObjectId(), id, "base_object_type")).equals(str(r, "base_object_type"))) {
                return id;
            }
        }
        return null;
    }

    /** CREATE_PIN: the base object (base_object of base_object_type) pinned, in the object's "pins", by the user. */
    private ApiResponse createPin(Request r) {
        if (empty(r.getObjectId()) || !store.exists(r.getObjectId(), "") || empty(str(r, "base_object"))) {
            return StubSdkClient.error(r, NOT_FOUND, "No such object");
        }
        if (pin(r) == null) {
            Map<String, Object> props = props(r);
            props.put("creator", client.currentUserId());
            // a pinned message names its feed, which its row on the chat's timeline page opens
            if ("comment".equals(str(r, "base_object_type"))) {
                for (Store.Node feed : store.find(r.getObjectId(), "board_comment", str(r, "base_object"))) {
                    props.put("feed", feed.itemId);
                }
            }
            String pinId = store.newId("P");
            store.create(r.getObjectId(), pinId, props);
            store.addToList(r.getObjectId(), "", "pins", pinId);
        }
        return ok(r, null);
    }

    private ApiResponse deletePin(Request r) {
        String pinId = pin(r);
        return pinId != null && store.delete(r.getObjectId(), pinId) ? ok(r, null) : StubSdkClient.error(r, NOT_FOUND, "No such pin");
    }

    /**
     * FEED_GET_READ_STATUS: the members of the binder who have read its feed (their binder item's read_feed_sequence
     * reaches the feed's), each with the time it was last read.
     */
    private ApiResponse feedReadStatus(Request r) throws JSONException {
        Object sequence = store.prop(r.getObjectId(), r.getItemId(), "sequence");
        if (empty(r.getItemId()) || !(sequence instanceof Number)) {
            return StubSdkClient.error(r, NOT_FOUND, "No such feed");
        }
        JSONArray members = new JSONArray();
        for (String userId : store.list(r.getObjectId(), "", "users")) {
            for (Store.Node item : store.find(userId, "board_id", r.getObjectId())) {
                Object read = item.props.get("read_feed_sequence");
                if (read instanceof Number && ((Number) read).longValue() >= ((Number) sequence).longValue()) {
                    members.put(new JSONObject().put("boarduser_id", userId)
                            .put("timestamp", String.valueOf(item.props.get("updated_time"))).put("is_exact_time", true));
                }
            }
        }
        return ok(r, new JSONObject().put("members", members));
    }

    /** RENEW_WORKSPACE_ID and RESET_INVITE_CODE: the binder keeps the new key of its join link, which the reply names. */
    private ApiResponse renewJoinKey(Request r, String key, String value) throws JSONException {
        if (!store.update(r.getObjectId(), "", Collections.singletonMap(key, value))) {
            return StubSdkClient.error(r, NOT_FOUND, "No such binder");
        }
        return ok(r, new JSONObject().put(key, value));
    }

    /** SET_BOARD_ACTIVE_STATUS: the owner sets the binder (board_id) active or inactive (is_inactive). */
    private ApiResponse setBoardActive(Request r) {
        String boardId = str(r, "board_id");
        if (empty(boardId) || !store.exists(boardId, "")) {
            return StubSdkClient.error(r, NOT_FOUND, "No such binder");
        }
        if (!client.currentUserId().equals(store.prop(boardId, "", "owner_id"))) {
            return StubSdkClient.error(r, 403, "Only the owner sets the binder active");
        }
        store.update(boardId, "", Collections.singletonMap("is_inactive", !Boolean.TRUE.equals(r.get("is_active"))));
        return ok(r, null);
    }

    /**
     * ACD_SR_UPDATE_REQUEST: the service request binder (board_id) gets the status (acd_sr_status, which its
     * members' binder items carry too) and the name and description sent; the binder's screens hear
     * BOARD_ROUTING_STATUS_UPDATED.
     */
    private ApiResponse updateServiceRequest(Request r) {
        String boardId = str(r, "board_id");
        if (empty(boardId) || !Boolean.TRUE.equals(store.prop(boardId, "", "is_sr"))) {
            return StubSdkClient.error(r, NOT_FOUND, "No such service request");
        }
        updateItemsOf(store.list(boardId, "", "users"), boardId, Collections.singletonMap("acd_sr_status", r.get("status")));
        Map<String, Object> props = props(r, "board_id", "generate_session_end_feed");
        rename(props, "status", "acd_sr_status");
        store.update(boardId, "", props);
        client.pushEventOf("BOARD_STATE", boardId, "BOARD_ROUTING_STATUS_UPDATED");
        return ok(r, null);
    }

    /** USER_REMOVE_NOTIFICATIONS: the user's notifications named, or all made before before_time, removed. */
    private ApiResponse removeNotifications(Request r) {
        String userId = user(r);
        List<String> ids = strings(r, "notifications");
        if (r.get("before_time") instanceof Number) {
            long before = ((Number) r.get("before_time")).longValue();
            for (String id : store.list(userId, "", "notifications")) {
                if (((Number) store.prop(userId, id, "created_time")).longValue() <= before) {
                    ids.add(id);
                }
            }
        }
        for (String id : ids) {
            if (!store.list(userId, "", "notifications").contains(id) || !store.delete(userId, id)) {
                return StubSdkClient.error(r, NOT_FOUND, "No such notification");
            }
        }
        return ok(r, null);
    }

    /**
     * QUERY_ALL_CONTACTS_PRESENCE: the presence (as QUERY_USER_PRESENCE gives it) of the user's contacts, its
     * relations' users and its org's members; with filter_client the clients (user_type 120) alone, with
     * filter_online those online (status 100) alone.
     */
    private ApiResponse allContactsPresence(Request r) throws JSONException {
        String userId = client.currentUserId();
        java.util.Set<String> users = new java.util.LinkedHashSet<>();
        for (String relationId : store.list(userId, "", "relations")) {
            users.add(String.valueOf(store.prop(userId, relationId, "user_id")));
        }
        users.addAll(store.list(String.valueOf(store.prop(userId, "", "org_id")), "", "group_users"));
        users.remove(userId);
        Request query = new Request("QUERY_USER_PRESENCE");
        query.put("user_ids", new ArrayList<>(users));
        JSONArray all = new JSONObject(queryPresence(query).toString()).getJSONObject("data").getJSONArray("contacts");
        JSONArray contacts = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject presence = all.getJSONObject(i);
            if ((!Boolean.TRUE.equals(r.get("filter_client")) || "120".equals(String.valueOf(client.read(presence.getString("user_id"), "", "user_type"))))
                    && (!Boolean.TRUE.equals(r.get("filter_online")) || presence.optInt("presence_status") == 100)) {
                contacts.put(presence);
            }
        }
        return ok(r, new JSONObject().put("contacts", contacts));
    }

    // ---- e-sign: declining, resetting and reopening, signing order, references, the user's signature and stamps ----

    /**
     * The signed-in user's signee declines the document (the item) with its message: the signee is
     * submitted with no signed fields (read as a decline) and keeps the message (msg), the
     * document is closed without being completed (status 30), and a feed (type 1200) tells of it.
     */
    private ApiResponse declineSignature(Request r) {
        String boardId = r.getObjectId();
        String signatureId = r.getItemId();
        Object mine = client.read(boardId, signatureId, "my_signee");
        if (mine == null) {
            return StubSdkClient.error(r, NOT_FOUND, "No signee of yours");
        }
        Map<String, Object> declined = new LinkedHashMap<>();
        declined.put("is_submitted", true);
        declined.put("submitted_elements_count", 0);
        declined.put("msg", str(r, "message") == null ? "" : str(r, "message"));
        store.update(boardId, mine.toString(), declined);
        store.update(boardId, signatureId, Collections.<String, Object>singletonMap("status", 30));
        // the binder's chat tells of the decline (the document and the signee who declined it)
        Map<String, Object> feed = new LinkedHashMap<>();
        feed.put("type", 1200);
        feed.put("feed_signature_signee", mine.toString());
        feed.put("feed_original_signature_file", signatureId);
        store.addToList(boardId, "", "feeds", newFeed(boardId, "feed_signature_file", signatureId, feed));
        return ok(r, null);
    }

    /**
     * The document's (the item's) signing started over: none of its signees has submitted; a sent
     * one waits on them again (status 20), a template or a draft is a draft (status 0).
     */
    private ApiResponse resetSignature(Request r) {
        String boardId = r.getObjectId();
        String signatureId = r.getItemId();
        if (!store.exists(boardId, signatureId)) {
            return StubSdkClient.error(r, NOT_FOUND, "No such signature");
        }
        Map<String, Object> unsubmitted = new LinkedHashMap<>();
        unsubmitted.put("is_submitted", false);
        unsubmitted.put("submitted_elements_count", 0);
        for (String signee : store.list(boardId, signatureId, "signee")) {
            store.update(boardId, signee, unsubmitted);
        }
        Object status = store.prop(boardId, signatureId, "status");
        boolean sent = !Boolean.TRUE.equals(store.prop(boardId, signatureId, "is_template")) && status != null && !"0".equals(status.toString());
        store.update(boardId, signatureId, Collections.<String, Object>singletonMap("status", sent ? 20 : 0));
        return ok(r, null);
    }

    /** The document's (the item's) signees in the order of "signees": listed so, and numbered 1, 2 ... */
    private ApiResponse reorderSignees(Request r) {
        String boardId = r.getObjectId();
        String signatureId = r.getItemId();
        List<String> order = strings(r, "signees");
        if (!store.exists(boardId, signatureId) || !store.list(boardId, signatureId, "signee").containsAll(order)) {
            return StubSdkClient.error(r, NOT_FOUND, "No such signee");
        }
        for (int i = 0; i < order.size(); i++) {
            store.update(boardId, order.get(i), Collections.<String, Object>singletonMap("order_number", String.valueOf(i + 1)));
            store.removeFromList(boardId, signatureId, "signee", order.get(i));
            store.addToList(boardId, signatureId, "signee", order.get(i));
        }
        return ok(r, null);
    }

    /** A file of the binder (file_id) attached to the document (the item): a new reference of its "references" holding it. */
    private ApiResponse signatureReference(Request r) {
        String boardId = r.getObjectId();
        String fileId = str(r, "file_id");
        if (!store.exists(boardId, r.getItemId())) {
            return StubSdkClient.error(r, NOT_FOUND, "No such signature");
        }
        if (empty(fileId) || !store.exists(boardId, fileId)) {
            return StubSdkClient.error(r, NOT_FOUND, "No such file");
        }
        String referenceId = store.newId("XR");
        store.create(boardId, referenceId, Collections.<String, Object>singletonMap("creator", client.currentUserId()));
        store.addToList(boardId, referenceId, "reference_files", fileId);
        store.addToList(boardId, r.getItemId(), "references", referenceId);
        return ok(r, null);
    }

    /**
     * The user's new picture (has_picture): the server's copies of its three sizes' uploads, kept where
     * the user reads them (picture, picture2x, picture4x), since the app's own files go with its cache.
     */
    private ApiResponse updatePicture(Request r) {
        Map<String, Object> picture = new LinkedHashMap<>();
        picture.put("has_picture", true);
        picture.put("picture", serverCopy(str(r, "thumbnail_path")));
        picture.put("picture2x", serverCopy(str(r, "thumbnail2x_path")));
        picture.put("picture4x", serverCopy(str(r, "thumbnail4x_path")));
        String userId = user(r);
        if (empty(userId) || !store.update(userId, "", picture)) {
            return signedOut(r);
        }
        return ok(r, null);
    }

    /** A copy of the uploaded file (a path, or a file: address) that the server keeps, and its path; none when it cannot be read. */
    private static String serverCopy(String path) {
        try {
            java.io.File file = java.io.File.createTempFile("picture", null);
            file.deleteOnExit();
            java.nio.file.Files.copy(new java.io.File(localPath(path)).toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return file.getPath();
        } catch (java.io.IOException | RuntimeException e) {
            return null;
        }
    }

    /** The user's signature taken away: no image (signature) and has_signature false. */
    private ApiResponse clearSignature(Request r) {
        Map<String, Object> cleared = new LinkedHashMap<>();
        cleared.put("signature", "");
        cleared.put("has_signature", false);
        String userId = user(r);
        if (empty(userId) || !store.update(userId, "", cleared)) {
            return signedOut(r);
        }
        return ok(r, null);
    }

    /** The user's stamps whose sequences resource_sequences lists, taken out of its "signature_stamps" and deleted. */
    private ApiResponse removeStamps(Request r) {
        String userId = user(r);
        List<String> sequences = strings(r, "resource_sequences");
        for (String stampId : store.list(userId, "", "signature_stamps")) {
            if (sequences.contains(String.valueOf(store.prop(userId, stampId, "sequence")))) {
                store.removeFromList(userId, "", "signature_stamps", stampId);
                store.delete(userId, stampId);
            }
        }
        return ok(r, null);
    }

    /** The binder's member item of the user (user_id), as "item_id". */
    private ApiResponse boardUser(Request r) throws JSONException {
        String userId = str(r, "user_id");
        if (empty(userId) || !store.list(r.getObjectId(), "", "users").contains(userId)) {
            return StubSdkClient.error(r, NOT_FOUND, "No such member");
        }
        return ok(r, new JSONObject().put("item_id", userId));
    }

    // ---- meets: deleting, dismissing and tagging them, their owner's caps, page sharing ----------

    /**
     * The signed-in user's meet (userboard_id, the user's item of it) is deleted: its owner deletes
     * the meet for all (as DELETE_BOARD), another member leaves it.
     */
    private ApiResponse deleteUserBoard(Request r) {
        String userId = client.currentUserId();
        Object boardId = empty(userId) ? null : store.prop(userId, str(r, "userboard_id"), "board_id");
        if (boardId == null || !store.exists(boardId.toString(), "")) {
            return StubSdkClient.error(r, NOT_FOUND, "No such meet");
        }
        if (userId.equals(store.prop(boardId.toString(), "", "owner_id"))) {
            dropBoard(boardId.toString());
        } else {
            removeMember(boardId.toString(), userId);
        }
        return ok(r, null);
    }

    /** The signed-in user dismisses the binder (board_id): its user items get dismissed_time, now when 0 is sent. */
    private ApiResponse dismissMeet(Request r) {
        String userId = client.currentUserId();
        List<Store.Node> items = empty(userId) ? Collections.<Store.Node>emptyList() : store.find(userId, "board_id", str(r, "board_id"));
        if (items.isEmpty()) {
            return StubSdkClient.error(r, NOT_FOUND, "No such meet");
        }
        long time = r.get("dismissed_time") instanceof Number ? ((Number) r.get("dismissed_time")).longValue() : 0;
        for (Store.Node item : items) {
            store.update(userId, item.itemId, Collections.<String, Object>singletonMap("dismissed_time", time > 0 ? time : System.currentTimeMillis()));
        }
        return ok(r, null);
    }

    /** Tags of the binder, as SCHEDULE_MEET keeps a meet's; a key it has is given the new value. */
    private ApiResponse boardCreateTags(Request r) throws JSONException {
        if (empty(r.getObjectId()) || !store.exists(r.getObjectId(), "")) {
            return StubSdkClient.error(r, NOT_FOUND, "No such binder");
        }
        keepTags(r.getObjectId(), r);
        return ok(r, null);
    }

    /** The meet (its binder) shares no page any more. */
    private ApiResponse stopPageSharing(Request r) {
        if (!store.update(r.getObjectId(), "", Collections.<String, Object>singletonMap("page_share_sharing_page", ""))) {
            return StubSdkClient.error(r, NOT_FOUND, "No such meet");
        }
        return ok(r, null);
    }

    /** The signed-in user's meets whose session key, or original session key, is the one sent ("meets", each its userboard_id). */
    private ApiResponse meetsByOriginalSessionKey(Request r) throws JSONException {
        String userId = client.currentUserId();
        if (empty(userId)) {
            return signedOut(r);
        }
        String key = str(r, "original_session_key");
        JSONArray meets = new JSONArray();
        for (String id : store.list(userId, "", "meets")) {
            String boardId = String.valueOf(store.prop(userId, id, "board_id"));
            if (!empty(key) && (key.equals(store.prop(boardId, "", "meet_session_key")) || key.equals(store.prop(boardId, "", "original_session_key")))) {
                meets.put(new JSONObject().put("userboard_id", id));
            }
        }
        return ok(r, new JSONObject().put("meets", meets));
    }

    /** The caps of the owner of the meet of session_key (its org's), which the meet's editor and guests go by. */
    private ApiResponse meetOwnerCap(Request r) throws JSONException {
        String boardId = meetBoard(str(r, "session_key"));
        if (boardId == null) {
            return StubSdkClient.error(r, NOT_FOUND, "No such meet");
        }
        return ok(r, new JSONObject().put("user_cap", capOf(String.valueOf(store.prop(boardId, "", "owner_id")))));
    }

    // ---- actions and flows: to-do comments and attachments, an action's reminder, files and flow step ----

    /**
     * A comment of a to-do edited (UPDATE_TODO_COMMENT, the comment the item) or deleted
     * (DELETE_TODO_COMMENT, the item the to-do, comment_id the comment); the feeds that tell of it
     * change with it (updated, or deleted), so the to-do's activities and the chat hear of it.
     */
    private ApiResponse todoCommentFeeds(Request r, String commentId, boolean deleted) {
        Map<String, Object> props = props(r, "comment_id");
        if (empty(commentId) || !(deleted ? store.delete(r.getObjectId(), commentId) : store.update(r.getObjectId(), commentId, props))) {
            return StubSdkClient.error(r, NOT_FOUND, "No such comment");
        }
        commentFeedsOf(r.getObjectId(), "todo_comment", commentId, deleted);
        return ok(r, null);
    }

    /** A voice comment on the to-do (the item): a comment of it holding the recording, as a voice message of a chat. */
    private ApiResponse uploadTodoComment(Request r) throws JSONException {
        r.put("has_media", true);
        r.put("media_duration", r.get("duration"));
        r.put("media_path", r.get("path"));
        return createItem(r, "comments", "C", "comment_id", "todo_comment", r.getObjectId(), r.getItemId());
    }

    /**
     * The references (ids under key) of the item's list (a to-do's attachments, a transaction's
     * references) taken out of it and marked deleted, kept so that the feeds that tell of them
     * still name their files; the feeds of a to-do's attachments are marked deleted.
     */
    private ApiResponse deleteReferences(Request r, String list, String key) {
        List<String> listed = empty(r.getItemId()) ? Collections.<String>emptyList() : store.list(r.getObjectId(), r.getItemId(), list);
        List<String> ids = strings(r, key);
        if (ids.isEmpty() || !listed.containsAll(ids)) {
            return StubSdkClient.error(r, NOT_FOUND, "No such reference");
        }
        for (String id : ids) {
            store.removeFromList(r.getObjectId(), r.getItemId(), list, id);
            store.update(r.getObjectId(), id, Collections.singletonMap("is_deleted", true));
            // the feed that told of a to-do's attachment tells now that it is deleted
            for (Store.Node feed : store.find(r.getObjectId(), "todo_reference", id)) {
                store.update(feed.objectId, feed.itemId, Collections.singletonMap("todo_attachment_is_deleted", true));
            }
        }
        return ok(r, null);
    }

    /**
     * CREATE_TRANSACTION_REFERENCE: the binder's file (file_id) or files ("references") attached to
     * the transaction (the item), each held by a new reference of it (its transaction_references).
     */
    private ApiResponse transactionReferences(Request r) {
        String boardId = r.getObjectId();
        List<String> ids = strings(r, "references");
        ids.addAll(strings(r, "file_id"));
        if (empty(r.getItemId()) || !store.list(boardId, "", "transactions").contains(r.getItemId())) {
            return StubSdkClient.error(r, NOT_FOUND, "No such transaction");
        }
        if (ids.isEmpty()) {
            return StubSdkClient.error(r, BAD_REQUEST, "No file");
        }
        for (String id : ids) {
            if (!store.exists(boardId, id)) {
                return StubSdkClient.error(r, NOT_FOUND, "No such file");
            }
        }
        for (String id : ids) {
            store.get(boardId, id).props.put("type", "FILE");
            Map<String, Object> reference = new LinkedHashMap<>();
            reference.put("creator", client.currentUserId());
            reference.put("is_reply", Boolean.TRUE.equals(r.get("is_reply")));
            String referenceId = store.newId("XR");
            store.create(boardId, referenceId, reference);
            store.addToList(boardId, referenceId, "reference_files", id);
            store.addToList(boardId, r.getItemId(), "transaction_references", referenceId);
        }
        return ok(r, null);
    }

    /** The step of a flow of the binder whose base object (a transaction, to-do or document) is base_object_id, as step_id. */
    private ApiResponse stepOfBaseObject(Request r) throws JSONException {
        String baseId = str(r, "base_object_id");
        // a thread (flow of an item) names its item as base_object too; a step is of a workflow
        for (Store.Node step : empty(baseId) || empty(r.getObjectId()) ? Collections.<Store.Node>emptyList()
                : store.find(r.getObjectId(), "base_object", baseId)) {
            if (step.props.get("workflow") != null) {
                stepViewToken(step);
                return ok(r, new JSONObject().put("step_id", step.itemId));
            }
        }
        return StubSdkClient.error(r, NOT_FOUND, "No step of this object");
    }

    /** A finished transaction (the item) opened again: it and each of its steps are back to their first status (0). */
    private ApiResponse resetTransaction(Request r) {
        String boardId = r.getObjectId();
        if (empty(r.getItemId()) || !store.list(boardId, "", "transactions").contains(r.getItemId())) {
            return StubSdkClient.error(r, NOT_FOUND, "No such transaction");
        }
        for (String stepId : store.list(boardId, r.getItemId(), "steps")) {
            store.update(boardId, stepId, Collections.<String, Object>singletonMap("status", 0));
        }
        store.update(boardId, r.getItemId(), Collections.<String, Object>singletonMap("status", 0));
        return ok(r, null);
    }

    /** A to-do's feed (606) for each reference of the to-do not among those before: one of the to-do's activities too. */
    private void todoReferenceFeeds(String boardId, String todoId, List<String> before) {
        for (String referenceId : store.list(boardId, todoId, "todo_references")) {
            if (!before.contains(referenceId)) {
                Map<String, Object> extra = new LinkedHashMap<>();
                extra.put("type", 606);
                extra.put("todo", todoId);
                extra.put("is_todo_feed", true);
                extra.put("activity_todo", todoId);
                String feedId = newFeed(boardId, "todo_reference", referenceId, extra);
                store.addToList(boardId, "", "feeds", feedId);
                store.addToList(boardId, todoId, "todo_activities", feedId);
            }
        }
    }

    /**
     * CREATE_WORKFLOW: a flow of the binder with the name, description and process_in_parallel
     * sent, the binder's workflow (its last in "workflows"); answers its id.
     */
    private ApiResponse createWorkflow(Request r) throws JSONException {
        String boardId = r.getObjectId();
        if (empty(boardId) || !store.exists(boardId, "")) {
            return StubSdkClient.error(r, NOT_FOUND, "No such binder");
        }
        String flowId = store.newId("W");
        Map<String, Object> flow = props(r, "supress_feed");
        flow.put("creator", client.currentUserId());
        store.create(boardId, flowId, flow);
        store.addToList(boardId, "", "workflows", flowId);
        store.update(boardId, "", Collections.<String, Object>singletonMap("workflow", flowId));
        return ok(r, new JSONObject().put("workflow_id", flowId));
    }

    /**
     * Items of the binder's flow (flowId), or the flow itself, each {id or step_id, properties}
     * taking the properties given (a flow's status, a milestone's name and description, steps'
     * order numbers).
     */
    private ApiResponse updateFlowItems(Request r, String flowId, List<JSONObject> items) throws JSONException {
        String boardId = r.getObjectId();
        if (empty(boardId) || empty(flowId) || !store.exists(boardId, flowId)) {
            return StubSdkClient.error(r, NOT_FOUND, "No such flow");
        }
        for (JSONObject item : items) {
            String id = item.has("step_id") ? item.getString("step_id") : item.optString("id");
            Map<String, Object> props = jsonProps(item);
            for (String key : new String[] {"id", "step_id", "milestone_id", "supress_feed"}) {
                props.remove(key);
            }
            if (!id.equals(flowId) && !store.list(boardId, flowId, "steps").contains(id)
                    && !store.list(boardId, flowId, "milestones").contains(id)) {
                return StubSdkClient.error(r, NOT_FOUND, "No such step or milestone");
            }
            store.update(boardId, id, props);
        }
        return ok(r, null);
    }

    /** A step or milestone (its list) of the binder's flow (the item) deleted; a step leaves the flow's counts. */
    private ApiResponse deleteFlowItem(Request r, String list, String id) {
        String boardId = r.getObjectId();
        String flowId = r.getItemId();
        if (empty(boardId) || empty(flowId) || empty(id) || !store.list(boardId, flowId, list).contains(id)) {
            return StubSdkClient.error(r, NOT_FOUND, "No such step or milestone");
        }
        store.delete(boardId, id);
        if ("steps".equals(list)) {
            countSteps(boardId, flowId);
        }
        return ok(r, null);
    }

    /**
     * UPDATE_WORKFLOW_STEP: a step (step_id) of the binder's flow (the item) takes the name and
     * is_parallel_with_prev_step sent, and its base object the fields of "transaction" (or "todo"):
     * first those of the draft in tmp_board_id with the sequence given (a transaction's steps too,
     * in place of its own), then those sent; a to-do's assignee_user_id is its assignee.
     */
    private ApiResponse updateWorkflowStep(Request r) throws JSONException {
        String boardId = r.getObjectId();
        String stepId = str(r, "step_id");
        if (empty(boardId) || empty(r.getItemId()) || !store.list(boardId, r.getItemId(), "steps").contains(stepId)) {
            return StubSdkClient.error(r, NOT_FOUND, "No such step");
        }
        boolean todo = r.get("todo") != null;
        JSONObject sent = new JSONObject(String.valueOf(todo ? r.get("todo") : r.get("transaction") == null ? "{}" : r.get("transaction")));
        Object base = store.prop(boardId, stepId, "base_object");
        if (base != null && store.exists(boardId, base.toString())) {
            Map<String, Object> edits = new LinkedHashMap<>();
            String tempId = str(r, "tmp_board_id");
            String draft = empty(tempId) ? null : bySequence(tempId, todo ? "todos" : "transactions", sent.opt("sequence"));
            if (draft != null) {
                edits.putAll(store.get(tempId, draft).props);
                if (!todo) {
                    for (String old : store.list(boardId, base.toString(), "steps")) {
                        store.delete(boardId, old);
                    }
                    for (String id : store.list(tempId, draft, "steps")) {
                        Map<String, Object> step = new LinkedHashMap<>(store.get(tempId, id).props);
                        step.remove("sequence");
                        addTransactionStep(boardId, base.toString(), step, (String) step.get("assignee_user_id"));
                    }
                }
            }
            edits.putAll(jsonProps(sent));
            for (String key : new String[] {"sequence", "steps", "created_time", "updated_time"}) {
                edits.remove(key);
            }
            if (todo && edits.containsKey("assignee_user_id")) {
                edits.put("assignee", edits.get("assignee_user_id"));
            }
            store.update(boardId, base.toString(), edits);
        }
        Map<String, Object> step = new LinkedHashMap<>();
        if (r.get("name") != null) {
            step.put("name", r.get("name"));
        }
        step.put("is_parallel_with_prev_step", Boolean.TRUE.equals(r.get("is_parallel_with_prev_step")));
        store.update(boardId, stepId, step);
        return ok(r, null);
    }

    // ---- viewer and files: page comments, a page's editors, public links ----------------------

    /**
     * UPDATE_PAGE_COMMENT: a page comment (the item id) takes the text, rich_text and mentions sent,
     * and a placed one the point it is dragged to (index_x, index_y, kept as its x and y); the page
     * comment feeds that tell of it change with it.
     */
    private ApiResponse updatePageComment(Request r) {
        Map<String, Object> props = props(r, "index_x", "index_y");
        if (r.getParams().containsKey("index_x")) {
            props.put("x", r.get("index_x"));
        }
        if (r.getParams().containsKey("index_y")) {
            props.put("y", r.get("index_y"));
        }
        if (empty(r.getItemId()) || !store.update(r.getObjectId(), r.getItemId(), props)) {
            return StubSdkClient.error(r, NOT_FOUND, "No such comment");
        }
        for (Store.Node feed : store.find(r.getObjectId(), "page_comment", r.getItemId())) {
            store.update(feed.objectId, feed.itemId, new LinkedHashMap<String, Object>());
        }
        return ok(r, null);
    }

    /**
     * DELETE_PAGE_COMMENT: the page's (the item id) comment of comment_id is deleted, with the page
     * comment feeds that tell of it; the page's counts of its comments and placed comments follow.
     */
    private ApiResponse deletePageComment(Request r) {
        String boardId = r.getObjectId();
        String pageId = r.getItemId();
        String commentId = str(r, "comment_id");
        if (empty(pageId) || empty(commentId) || !store.delete(boardId, commentId)) {
            return StubSdkClient.error(r, NOT_FOUND, "No such comment");
        }
        for (Store.Node feed : store.find(boardId, "page_comment", commentId)) {
            store.delete(feed.objectId, feed.itemId);
        }
        Map<String, Object> counts = new LinkedHashMap<>();
        counts.put("comments_count", store.list(boardId, pageId, "page_position_comments").size() + store.list(boardId, pageId, "comments").size());
        counts.put("position_comments_count", store.list(boardId, pageId, "page_position_comments").size());
        store.update(boardId, pageId, counts);
        return ok(r, null);
    }

    /**
     * GET_RESOURCE_PUBLIC_URL, GET_PAGES_FILES_FOLDERS_PUBLIC_URL: a public link to a resource of the
     * binder, or to the pages, files and folders named: a view token of the binder that names them
     * (kept in its view_tokens), answered as the links at the stand-in's own address (its server
     * address setting): the view (url), the picture (picture_url) and the download (download_url), the
     * last two ending in the token (&t=).
     */
    private ApiResponse publicUrl(Request r) throws JSONException {
        String boardId = r.getObjectId();
        if (empty(boardId) || !store.exists(boardId, "")) {
            return StubSdkClient.error(r, NOT_FOUND, "No such binder");
        }
        String token = java.util.UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> props = props(r, "supress_feed");
        props.put("token", token);
        props.put("creator", client.currentUserId());
        String itemId = store.newId("V");
        store.create(boardId, itemId, props);
        store.addToList(boardId, "", "view_tokens", itemId);
        String address = client.serverUrl.contains("://") ? client.serverUrl : "https://" + client.serverUrl;
        String base = address.replaceAll("/+$", "");
        String query = "?board_id=" + boardId + "&t=" + token;
        return ok(r, new JSONObject().put("url", base + "/view/" + token)
                .put("picture_url", base + "/picture" + query).put("download_url", base + "/download" + query));
    }

    /** A new item of to_board_id holding the item's properties, with the changes; answers its id. */
    private String copyNode(String fromId, String itemId, String toId, String prefix, Map<String, Object> changes) {
        Store.Node item = store.get(fromId, itemId);
        Map<String, Object> props = new LinkedHashMap<>(item == null ? Collections.<String, Object>emptyMap() : item.props);
        props.putAll(changes);
        String copyId = store.newId(prefix);
        store.create(toId, copyId, props);
        return copyId;
    }

    // ---- actions and flows: a not-started step's object read by its view token ------------------

    /**
     * A step that has not started (status under 10) holds its object where its view token
     * (tmp_board_view_token) reads it: a view token of the step's binder (tmp_board_id), made once.
     */
    private void stepViewToken(Store.Node step) {
        Object status = step.props.get("status");
        if ((status == null || ((Number) status).intValue() < 10) && empty((String) step.props.get("tmp_board_view_token"))) {
            String token = java.util.UUID.randomUUID().toString().replace("-", "");
            Map<String, Object> props = new LinkedHashMap<>();
            props.put("token", token);
            props.put("creator", client.currentUserId());
            String itemId = store.newId("V");
            store.create(step.objectId, itemId, props);
            store.addToList(step.objectId, "", "view_tokens", itemId);
            Map<String, Object> tmp = new LinkedHashMap<>();
            tmp.put("tmp_board_id", step.objectId);
            tmp.put("tmp_board_view_token", token);
            store.update(step.objectId, step.itemId, tmp);
        }
    }

    /**
     * READ_BOARD_BY_ACCESS_TOKEN: the binder of the view token sent (access_token), as
     * access_board_id, with the signed-in user as actor_user_id.
     */
    private ApiResponse boardOfViewToken(Request r) throws JSONException {
        for (Store.Node item : empty(str(r, "access_token")) ? Collections.<Store.Node>emptyList()
                : store.findAnywhere("token", str(r, "access_token"))) {
            if (store.list(item.objectId, "", "view_tokens").contains(item.itemId)) {
                return ok(r, new JSONObject().put("access_board_id", item.objectId).put("actor_user_id", client.currentUserId()));
            }
        }
        return StubSdkClient.error(r, NOT_FOUND, "No binder of this token");
    }

    /**
     * UPDATE_TRANSACTION: the transaction (the item) takes the fields sent, and its steps the changes
     * that "steps" lists: a new step ("new-step") of the assignee given, with the actions of the
     * transaction's steps, a step deleted (is_deleted),
     * else a step's fields.
     */
    private ApiResponse updateTransaction(Request r) throws JSONException {
        String boardId = r.getObjectId();
        List<String> ids = itemIds(r, "transaction_id");
        if (ids.isEmpty() || !store.update(boardId, ids.get(0), props(r, "transaction_id", "steps", "step_groups"))) {
            return StubSdkClient.error(r, NOT_FOUND, "No such transaction");
        }
        for (JSONObject step : objects(r.get("steps"))) {
            Map<String, Object> props = jsonProps(step);
            String stepId = String.valueOf(props.remove("step_id"));
            if ("new-step".equals(stepId)) {
                // the new step takes the actions that the transaction's steps were made with
                Map<String, Object> added = new LinkedHashMap<>();
                for (String existing : store.list(boardId, ids.get(0), "steps")) {
                    Object actions = store.prop(boardId, existing, "actions");
                    if (actions != null) {
                        added.put("actions", actions);
                        break;
                    }
                }
                addTransactionStep(boardId, ids.get(0), added, step.optString("assignee_user_id"));
            } else if (step.optBoolean("is_deleted")) {
                store.delete(boardId, stepId);
            } else {
                store.update(boardId, stepId, props);
            }
        }
        return ok(r, null);
    }
}
