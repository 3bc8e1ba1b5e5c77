package app.model2;

import android.os.Parcel;
import android.os.Parcelable;

import app.network.SdkClient;
import app.workflow.StepGroup;

import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import protocol.ApiResponse;
import protocol.Request;

/**
 * A flow (approval, acknowledgement, file request ...) inside a binder: its type, title, card and
 * steps, each step with the actions its assignee can take.
 */
public class Transaction extends Entity implements Parcelable {

    public Transaction() {
    }

    public Transaction(String objectId, String itemId) {
        super(objectId, itemId);
    }

    public static Transaction create(String objectId, String itemId) {
        return new Transaction(objectId, itemId);
    }

    public int getType() {
        return getIntProperty("type");
    }

    /** The flow's type code (10, 20, 30 ...), the same value as getType(). */
    public int getTransactionType() {
        return getType();
    }

    public String getTitle() {
        return getStringProperty("title");
    }

    public String getSubtitle() {
        return getStringProperty("sub_title");
    }

    public long getCreatedTime() {
        return getLongProperty("created_time");
    }

    public int getPriority() {
        return getIntProperty("priority");
    }

    /** The binder the flow belongs to. */
    public String getKey() {
        return getObjectId();
    }

    /** The card of the flow, as the JSON text it was created with. */
    public String getJson() {
        return getStringProperty("card");
    }

    /** The URL that the flow's button actions are reported to; empty when it has none. */
    public String getUrl() {
        return getStringProperty("callback_url");
    }

    /** The step groups, as createTransaction sends them in "step_groups"; empty when there are none. */
    public List<StepGroup> getStepGroups() {
        List<StepGroup> groups = new ArrayList<>();
        String json = getStringProperty("step_groups");
        if (json == null || json.isEmpty()) {
            return groups;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject group = array.optJSONObject(i);
                if (group != null) {
                    groups.add(new StepGroup(group.optString("step_group_id"), group.optInt("completion_type"),
                            group.optString("name", null)));
                }
            }
        } catch (JSONException e) {
            return groups;
        }
        return groups;
    }

    /** The web resources of the flow, with the keys uploadResource sends; empty when there are none. */
    public List<TxnResource> getResources() {
        List<TxnResource> resources = new ArrayList<>();
        String json = getStringProperty("resources");
        if (json == null || json.isEmpty()) {
            return resources;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject resource = array.optJSONObject(i);
                if (resource != null) {
                    resources.add(new TxnResource(resource.optString("name", null),
                            resource.optString("client_uuid"), resource.optString("url")));
                }
            }
        } catch (JSONException e) {
            return resources;
        }
        return resources;
    }

    /** The steps in stored order; empty when there are none. */
    public List<TransactionStep> getSteps() {
        List<String> ids = getStringListProperty("steps");
        List<TransactionStep> steps = new ArrayList<>();
        if (ids != null) {
            for (String id : ids) {
                steps.add(new TransactionStep(objectId, id));
            }
        }
        return steps;
    }

    /** One step of a flow. */
    public static class TransactionStep extends Entity {

        public TransactionStep() {
        }

        public TransactionStep(String objectId, String itemId) {
            super(objectId, itemId);
        }

        /** The step's extra data, as the JSON text it was created with; null when it has none. */
        public String getExtra() {
            return getStringProperty("extra");
        }

        /** The actions stored as a JSON array in "actions"; empty when there are none. */
        public List<Action> getActions() {
            List<Action> actions = new ArrayList<>();
            String json = getStringProperty("actions");
            if (json == null || json.isEmpty()) {
                return actions;
            }
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject action = array.optJSONObject(i);
                    if (action != null) {
                        Action a = new Action(action.optString("id"), action.optBoolean("primary"));
                        a.displayName = action.optString("display_name", null);
                        a.fallbackLabel = action.optString("label", null);
                        a.actionType = action.optString("type", null);
                        actions.add(a);
                    }
                }
            } catch (JSONException e) {
                return actions;
            }
            return actions;
        }

        public boolean isDeleted() {
            return getBooleanProperty("is_deleted");
        }

        /** The actions logged on the step, one per id in "action_logs"; null when there are none. */
        public List<FeedActionLog> getActionLogs() {
            List<FeedActionLog> logs = null;
            List<String> ids = getStringListProperty("action_logs");
            if (ids != null) {
                for (String id : ids) {
                    if (logs == null) {
                        logs = new ArrayList<>();
                    }
                    logs.add(new FeedActionLog(objectId, id));
                }
            }
            return logs;
        }

        public long getSequence() {
            return getLongProperty("sequence");
        }

        public int getOrderNumber() {
            return getIntProperty("order_number");
        }

        /** The step's order number, as getOrderNumber(). */
        public int getOrderNum() {
            return getOrderNumber();
        }

        public int getOrder() {
            return getOrderNumber();
        }

        /** True when the step was skipped, as a workflow step tells it. */
        public boolean isSkipped() {
            return getBooleanProperty("is_skipped");
        }

        /** True once the step has finished (isDone). */
        public boolean isFinished() {
            return isDone();
        }

        public int getType() {
            return getIntProperty("type");
        }

        /** The uuid of the step group the step belongs to; null when it has none. */
        public String getStepGroupUuid() {
            return getStringProperty("step_group_id");
        }

        /** The step's assignee, sharing this step's object id; null when none is set. */
        public BoardCollaborator getAssignee() {
            String id = getStringProperty("assignee");
            if (id == null || id.isEmpty()) {
                return null;
            }
            BoardCollaborator assignee = new BoardCollaborator();
            assignee.setId(id);
            assignee.setObjectId(objectId);
            return assignee;
        }

        /** The phase the step belongs to; consecutive steps of one phase share it. */
        public int getStepIndex() {
            return getIntProperty("step_index");
        }

        /** The current user's role in the step (20 or 30 for the flows that show it). */
        public int getRole() {
            return getIntProperty("role");
        }

        public int getStepStatus() {
            return getIntProperty("status");
        }

        /** The step's status, as getStepStatus(). */
        public int getStatus() {
            return getStepStatus();
        }

        public boolean isHidden() {
            return getBooleanProperty("is_hidden");
        }

        /** The step's progress in percent, as stored in "progress" (100 when the step is done). */
        public int getProgress() {
            return getIntProperty("progress");
        }

        /** True once the step has finished: status 20, 30 or 40. */
        public boolean isDone() {
            int status = getStepStatus();
            return status == 20 || status == 30 || status == 40;
        }

        /** True while the step's status is 10: its action is under way and not finished. */
        public boolean isPending() {
            return getStepStatus() == 10;
        }

        /** For the step of an identity (Jumio) flow: true while the check has not finished. */
        public boolean isPendingJumio() {
            return !isDone();
        }
    }

    /** An entry of a flow's activity log. */
    public static class FeedActionLog extends Entity {

        public FeedActionLog() {
        }

        public FeedActionLog(String objectId, String itemId) {
            super(objectId, itemId);
        }

        /** The id of the step action that the entry records. */
        public String getActionId() {
            return getStringProperty("action_id");
        }

        public String getActionType() {
            return getStringProperty("action_type");
        }
    }

    /** An action of a step: its id, and whether it is the step's primary one. */
    public static class Action {
        public final String id;
        public final boolean primary;
        public String displayName;
        public String fallbackLabel;
        public String actionType;
        /** The button style ("branding" for the primary button, "normal" otherwise). */
        public String style;
        public String payload;
        public boolean isRequiredForms;
        public boolean isApprovalEnabled;
        public boolean isRisk;

        public Action(String id, boolean primary) {
            this.id = id;
            this.primary = primary;
        }

        /** An action that a new step is drafted with; the "branding" style marks the primary one. */
        public Action(String id, String style, String displayName, String payload, String fallbackLabel,
                      boolean isRequiredForms, boolean isApprovalEnabled, boolean isRisk, String actionType) {
            this(id, "branding".equals(style));
            this.style = style;
            this.displayName = displayName;
            this.payload = payload;
            this.fallbackLabel = fallbackLabel;
            this.isRequiredForms = isRequiredForms;
            this.isApprovalEnabled = isApprovalEnabled;
            this.isRisk = isRisk;
            this.actionType = actionType;
        }

        /** The action type, as actionType. */
        public String getType() {
            return actionType;
        }

        /** The action as getActions reads it back, with the style and payload it was drafted with. */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("id", id);
                json.put("primary", primary);
                json.putOpt("style", style);
                json.putOpt("display_name", displayName);
                json.putOpt("label", fallbackLabel);
                json.putOpt("payload", payload);
                json.putOpt("type", actionType);
            } catch (JSONException e) {
                return json;
            }
            return json;
        }
    }

    public boolean isDeleted() {
        return getBooleanProperty("is_deleted");
    }

    /** The integration subtype of the flow, such as "Jumio" for an identity check. */
    public String getSubtype() {
        return getStringProperty("sub_type");
    }

    /** The name of the template the flow was made from, as a signature keeps it. */
    public String getTemplateName() {
        return getStringProperty("template_name");
    }

    public String getTemplateDescription() {
        return getStringProperty("template_description");
    }

    /** The flow's data (a meeting request ...) as JSON text, as it is created with (custom_data). */
    public String getDataJson() {
        return getStringProperty("custom_data");
    }

    /** When the action was completed; 0 while it is not. */
    public long getCompletedTime() {
        return getLongProperty("completed_time");
    }

    /** The board member who created the flow; null when unset. */
    public BoardCollaborator getCreator() {
        String id = getStringProperty("creator");
        return id == null || id.isEmpty() ? null : new BoardCollaborator(objectId, id);
    }

    /** The board member who signs the flow; null when unset. */
    public BoardCollaborator getSigner() {
        String id = getStringProperty("signer");
        return id == null || id.isEmpty() ? null : new BoardCollaborator(objectId, id);
    }

    /** Where the meeting that the flow books takes place. */
    public String getLocation() {
        return getStringProperty("location");
    }

    public long getSequence() {
        return getLongProperty("sequence");
    }

    public long getUpdatedTime() {
        return getLongProperty("updated_time");
    }


    /** How long a post to the callback URL may take, in milliseconds. */
    public long getTimeoutMs() {
        return getLongProperty("callback_timeout");
    }

    /** The callback's protocol: 200 posts through processV2, which reports to its listener only. */
    public int getStatusCode() {
        return getIntProperty("status_code");
    }

    /** The flow's references (attached folders) that the filter keeps; all of them when it is null. */
    public List<Folder> getReferences(Function1<Folder, Boolean> filter) {
        List<String> ids = getStringListProperty("transaction_references");
        List<Folder> refs = new ArrayList<>();
        if (ids != null) {
            for (String id : ids) {
                Folder ref = new Folder(objectId, id);
                if (filter == null || filter.invoke(ref)) {
                    refs.add(ref);
                }
            }
        }
        return refs;
    }

    /** The flow's pending folders that the filter keeps; all of them when it is null. */
    public List<Folder> getPendingFolders(Function1<Folder, Boolean> filter) {
        return getFolders("pending_folders", filter);
    }

    /** The flow's active folders that the filter keeps; all of them when it is null. */
    public List<Folder> getActiveFolders(Function1<Folder, Boolean> filter) {
        return getFolders("active_folders", filter);
    }

    private List<Folder> getFolders(String key, Function1<Folder, Boolean> filter) {
        List<String> ids = getStringListProperty(key);
        List<Folder> folders = new ArrayList<>();
        if (ids != null) {
            for (String id : ids) {
                Folder folder = new Folder(objectId, id);
                if (filter == null || filter.invoke(folder)) {
                    folders.add(folder);
                }
            }
        }
        return folders;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Only the object id and item id are written; properties are read again through the client. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getObjectId());
        dest.writeString(getId());
    }

    public static final Creator<Transaction> CREATOR = new Creator<Transaction>() {
        @Override
        public Transaction createFromParcel(Parcel in) {
            final String objectId = in.readString();
            final String itemId = in.readString();
            return new Transaction(objectId, itemId);
        }

        @Override
        public Transaction[] newArray(int size) {
            return new Transaction[size];
        }
    };

    /**
     * The workflow step this flow is the base object of, asked for on each call; null when the
     * answer names none.
     */
    public WorkflowStep getWorkflowStep() {
        final List<WorkflowStep> list = new ArrayList<>();
        Request request = new Request("GET_WORKFLOW_STEP_BY_BASE_OBJECT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(objectId);
        request.put("base_object_id", binder);
        ApiClient.sendRequest(request, new SdkClient.ErrorCallback() {
            @Override
            public void onError(ApiResponse response, String message) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS && response.getData() != null) {
                    String stepId = response.getData().getString("step_id");
                    if (stepId != null && !stepId.isEmpty()) {
                        list.add(new WorkflowStep(objectId, stepId));
                    }
                }
            }
        });
        return list.isEmpty() ? null : list.get(0);
    }

    public int getSubType() {
        return getIntProperty("sub_type");
    }

    public int getStatus() {
        return getIntProperty("status");
    }

    /** The due date: the expiration date that creating and updating a transaction send. */
    public long getDueDate() {
        return getExpirationDate();
    }

    /** The flow's name, as getTitle. */
    public String getName() {
        return getTitle();
    }

    /** The due date, as getDueDate. */
    public long getDueTime() {
        return getDueDate();
    }

    /** True while the flow is open and its first open steps hold the current user's (as the Actions tab reads it). */
    public boolean isActionRequired() {
        return app.chat2.TransactionItemViews.isFirstStepCompleted(this);
    }

    /** Zero when no expiration date is set. */
    public long getExpirationDate() {
        return getLongProperty("expiration_date");
    }

    public boolean hasCustomFolder() {
        return getBooleanProperty("has_custom_folder");
    }

    /** The title the user gave the action; empty when none was given. */
    public String getCustomTitle() {
        return getStringProperty("custom_folder_name");
    }

    /** The title of the template the action was made from. */
    public String getDefaultTitle() {
        return getStringProperty("template_name");
    }

    /** True when the user gave the action a title of its own. */
    public boolean hasCustomName() {
        return !android.text.TextUtils.isEmpty(getCustomTitle());
    }

    public String getCustomFolderName() {
        return getStringProperty("custom_folder_name");
    }

    /** True once the flow has reached status 30 (completed) or beyond; its own status, which an ActionStep's getStatus does not give. */
    public boolean isFinished() {
        return getIntProperty("status") >= 30;
    }

    /** The callers' name for isFinished. */
    public boolean isCompleted() {
        return isFinished();
    }

    public boolean isLocked() {
        return getBooleanProperty("is_locked");
    }

    /** The flow's mode code, as stored in "mode". */
    public int getMode() {
        return getIntProperty("mode");
    }

    /** The binder the flow is in: a binder entity's object id is the binder's id. */
    public String getBinderId() {
        return objectId;
    }

    /** A flow kept as a template, from which flows are made. */
    public boolean isTemplate() {
        return getBooleanProperty("is_template");
    }

    /** True once the form of the flow has been answered, that is, the flow is finished. */
    public boolean isResponded() {
        return isFinished();
    }

    /** The flow's file (a form's PDF), named in "file_resource"; null when the flow has none. */
    public FileResource getFile() {
        String id = getStringProperty("file_resource");
        if (id == null || id.isEmpty()) {
            return null;
        }
        FileResource file = new FileResource();
        file.setId(id);
        file.setObjectId(objectId);
        return file;
    }

    /** The password of the flow's shared link; empty while the link is public. */
    public String getPassword() {
        return getStringProperty("password");
    }

    /** The id of the flow object this one was made from. */
    public long getSourceId() {
        return getLongProperty("source_id");
    }

    /** The callers' name for isFinished. */
    public boolean isClosed() {
        return isFinished();
    }

    /** The flow's type code, as getType(). */
    public int getActionType() {
        return getType();
    }

    /** The flow's custom data, the JSON object stored in "custom_data"; null when it is empty or no object. */
    public JSONObject getCustomData() {
        String json = getDataJson();
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The flow's payload, as the JSON text it was created with (an envelope's names its signer); null when it has none. */
    public String getPayload() {
        return getStringProperty("payload");
    }

    /** The e-sign envelope data of the custom data (its "docusign" object); null when it has none. */
    public JSONObject getDocusignJson() {
        JSONObject customData = getCustomData();
        return customData != null ? customData.optJSONObject("docusign") : null;
    }

    /** The flow object's state code, as stored in "state" (100: unavailable). */
    public int getState() {
        return getIntProperty("state");
    }

    /** True while the flow is in progress: not finished and not locked. */
    public boolean isActive() {
        return !isFinished() && !isLocked();
    }

    /**
     * The binders the steps are grouped by, stored as a JSON array in "groups" (each with its
     * "order_number", "name" and member ids in "members"); empty when there are none.
     */
    public List<BinderInfo> getGroups() {
        List<BinderInfo> groups = new ArrayList<>();
        String json = getStringProperty("groups");
        if (json == null || json.isEmpty()) {
            return groups;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject group = array.optJSONObject(i);
                if (group == null) {
                    continue;
                }
                List<User> members = new ArrayList<>();
                JSONArray ids = group.optJSONArray("members");
                if (ids != null) {
                    for (int j = 0; j < ids.length(); j++) {
                        members.add(new User(objectId, ids.optString(j)));
                    }
                }
                groups.add(new BinderInfo(group.optInt("order_number"), group.optString("name", null), members));
            }
        } catch (JSONException e) {
            return groups;
        }
        return groups;
    }

    /** A binder that a group of the flow's steps is assigned to: the group's order number, name and members. */
    public static class BinderInfo {
        private final int binderId;
        private final String name;
        private final List<User> members;

        public BinderInfo(int binderId, String name, List<User> members) {
            this.binderId = binderId;
            this.name = name;
            this.members = members;
        }

        /** The order number of the step group the binder stands for. */
        public int getBinderId() {
            return binderId;
        }

        public String getName() {
            return name;
        }

        public List<User> getMembers() {
            return members;
        }
    }

    /** The user id of the board member who created the flow; null when unset. */
    public String getCreatorId() {
        BoardCollaborator creator = getCreator();
        return creator == null ? null : creator.getUserId();
    }

    /** Only its creator may delete the flow. */
    public boolean canDelete() {
        BoardCollaborator creator = getCreator();
        return creator != null && creator.isMyself2();
    }

    /** Whether the flow (an e-sign envelope) was cancelled. */
    public boolean isCancelled() {
        return getBooleanProperty("is_cancelled");
    }

    /** When the current user is reminded of the flow; 0 when no reminder is set. */
    public long getReminderTime() {
        return getLongProperty("reminder_time");
    }

    /** The record of the flow's recall; null while it was not recalled. */
    public String getRecallInfo() {
        String info = getStringProperty("recall_info");
        return info == null || info.isEmpty() ? null : info;
    }

    /** Whether the flow may still be recalled. */
    public boolean isRecallable() {
        return getBooleanProperty("is_recallable");
    }

    /** The card of the flow as HTML; empty when the flow has none. */
    public String getHtmlContent() {
        return getStringProperty("html_content");
    }

    /**
     * The custom status that the flow shows instead of its stage: the "text" and "color" of its
     * stored display status. Null when none is set or it can't be read.
     */
    public TransactionStatus getStatusInfo() {
        String json = getStringProperty("display_status");
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            String text = o.optString("text");
            if (text.isEmpty()) {
                return null;
            }
            return new TransactionStatus(text, o.optString("color"));
        } catch (JSONException e) {
            return null;
        }
    }

    /** The parties of the flow: the assignee of each step, in step order. */
    public List<Party> getParties() {
        List<Party> parties = new ArrayList<>();
        for (TransactionStep step : getSteps()) {
            BoardCollaborator assignee = step.getAssignee();
            if (assignee != null) {
                parties.add(new Party(assignee));
            }
        }
        return parties;
    }

    /** A custom status of a flow: a label and its colour ("#RRGGBB", or "" for the default). */
    public static class TransactionStatus {
        private final String text;
        private final String color;

        public TransactionStatus(String text, String color) {
            this.text = text;
            this.color = color;
        }

        public String getText() {
            return text;
        }

        public String getColor() {
            return color;
        }
    }

    /** A party to a flow: the user who acts on one of its steps. */
    public static class Party {
        private final User user;

        public Party(User user) {
            this.user = user;
        }

        public User getUser() {
            return user;
        }
    }
}
