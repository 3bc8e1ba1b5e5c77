package app.model2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A flow (approval, acknowledgement, file request ...) inside a binder: its type, title, card and
 * steps, each step with the actions its assignee can take.
 */
public class Transaction extends Entity {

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
                        actions.add(new Action(action.optString("id"), action.optBoolean("primary")));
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

        /** The user or group the step is assigned to. */
        public BoardCollaborator getAssignee() {
            return new BoardCollaborator(objectId, getStringProperty("assignee"));
        }

        public long getSequence() {
            return getLongProperty("sequence");
        }

        public int getOrderNumber() {
            return getIntProperty("order_number");
        }

        public int getType() {
            return getIntProperty("type");
        }
    }

    /** An entry of a flow's activity log. */
    public static class FeedActionLog extends Entity {

        public FeedActionLog() {
        }

        public FeedActionLog(String objectId, String itemId) {
            super(objectId, itemId);
        }
    }

    /** An action of a step: its id, and whether it is the step's primary one. */
    public static class Action {
        public final String id;
        public final boolean primary;

        public Action(String id, boolean primary) {
            this.id = id;
            this.primary = primary;
        }
    }

    /** The references (attached folders and files) of this flow that the filter keeps, in stored order. */
    public List<Folder> getReferences(kotlin.jvm.functions.Function1<Folder, Boolean> filter) {
        List<Folder> references = new ArrayList<>();
        List<String> ids = getStringListProperty("references");
        if (ids != null) {
            for (String id : ids) {
                Folder reference = new Folder(objectId, id);
                if (filter.invoke(reference)) {
                    references.add(reference);
                }
            }
        }
        return references;
    }

    public boolean isDeleted() {
        return getBooleanProperty("is_deleted");
    }

    /** The integration subtype of the flow, such as "Jumio" for an identity check. */
    public String getSubtype() {
        return getStringProperty("sub_type");
    }

    /** The flow's data (a meeting request ...) as JSON text. */
    public String getDataJson() {
        return getStringProperty("data");
    }

    /** The board member who created the flow; null when unset. */
    public BoardCollaborator getCreator() {
        String id = getStringProperty("creator");
        return id == null || id.isEmpty() ? null : new BoardCollaborator(objectId, id);
    }

    /** Where the meeting that the flow books takes place. */
    public String getLocation() {
        return getStringProperty("location");
    }

    /** Zero when no expiration date is set. */
    public long getExpirationDate() {
        return getLongProperty("expiration_date");
    }

    public boolean hasCustomFolder() {
        return getBooleanProperty("has_custom_folder");
    }

    public String getCustomFolderName() {
        return getStringProperty("custom_folder_name");
    }

    public long getSequence() {
        return getLongProperty("sequence");
    }
}
