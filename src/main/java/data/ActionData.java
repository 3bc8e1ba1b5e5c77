package data;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import app.step.StepTemplate;
import app.workflow.ExecutionMode;
import app.workflow.Quorum;
import app.workflow.StepGroup;

/**
 * What a new flow (transaction) is created from: its type, titles, due date, steps and step
 * groups, an optional custom folder, custom data and card. The flow's editor fills it in, and
 * TransactionListInteractor.createTransaction sends it.
 */
public class ActionData {
    public int type;
    public String subType;
    public String title;
    public String subTitle;
    /** The flow's description, as its editor shows and sends it. */
    public String description;
    /** The action type code of the flow being created (10, 20, 30 ... 200, 210). */
    public int actionType;
    /** The due date; zero or less when none is set. */
    public long dueDate;
    /** The name and description of the flow (template) the action is created from. */
    public String flowName;
    public String flowDescription;
    public long expirationDate;
    public boolean hasCustomFolder;
    /** Whether the edited signature was out for signing when its edit began. */
    public boolean signing;
    public String customFolderName;
    public String customData;
    public String card;
    /** Whether the assignees' steps run one after another or all at once. */
    public ExecutionMode executionMode = ExecutionMode.SEQUENTIAL;
    /** How many of a parallel step group must complete it; null when none is chosen. */
    public Quorum quorum;
    /** The limit that a form request sets (50). */
    public int limit;
    /** The timeout that a file request sets (30). */
    public int timeout;
    /** The steps, as the editor drafts them. */
    public List<StepTemplate> steps = new ArrayList<>();
    /** The step groups; empty when the flow has none. */
    public List<StepGroup> stepGroups = new ArrayList<>();
    /** The most participants the flow takes; zero when it sets no limit. */
    public int maxParticipants;

    /** The steps, one JSON object each, as createTransaction sends them. */
    public JSONArray getStepsJson() {
        JSONArray json = new JSONArray();
        for (StepTemplate step : steps) {
            json.put(step.toJson());
        }
        return json;
    }

    /** The step groups as createTransaction sends them; null when the flow has none. */
    public JSONArray getStepGroupsJson() {
        if (stepGroups.isEmpty()) {
            return null;
        }
        JSONArray json = new JSONArray();
        for (StepGroup group : stepGroups) {
            json.put(group.toJson());
        }
        return json;
    }
}
