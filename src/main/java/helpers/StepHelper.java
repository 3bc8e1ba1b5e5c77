package helpers;

import android.text.TextUtils;

import app.model2.Feed;
import app.model2.WorkflowStep;

/** Texts of the workflow step that a step feed carries. */
public final class StepHelper {

    private StepHelper() {
    }

    /** The step's display title, else its name; "" without step data. */
    public static String getStepTitle(Feed feed) {
        WorkflowStep step = feed.getStepData();
        if (step == null) {
            return "";
        }
        String title = step.getBaseTitle();
        return TextUtils.isEmpty(title) ? step.getName() : title;
    }
}
