package app.filter;

import java.util.ArrayList;
import java.util.List;

import app.model2.ActionStep;

/** Keeps the transaction steps that every selected filter rule accepts. */
public class RuleFilter {
    private final List<FilterRule> rules;

    public RuleFilter(List<FilterRule> rules) {
        this.rules = new ArrayList<>(rules);
    }

    public boolean matches(ActionStep step) {
        for (FilterRule rule : rules) {
            if (!rule.matches(step)) {
                return false;
            }
        }
        return true;
    }
}
