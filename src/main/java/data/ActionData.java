package data;

import org.json.JSONArray;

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
    public String customFolderName;
    public String customData;
    public String card;
    /** The steps, one JSON object each. */
    public JSONArray steps = new JSONArray();
    /** The step groups; null when the flow has none. */
    public JSONArray stepGroups;

    public JSONArray getSteps() {
        return steps;
    }

    public JSONArray getStepGroups() {
        return stepGroups;
    }
}
