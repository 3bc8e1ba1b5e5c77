package app.filter;

/**
 * One rule that the transaction list can be filtered by; the list keeps the steps that match the
 * selected rules.
 */
public class FilterRule {

    /** A rule without a condition of its own accepts every step. */
    public boolean matches(app.model2.ActionStep step) {
        return true;
    }
}
