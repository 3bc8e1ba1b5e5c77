package app.filter;

/**
 * One rule that the transaction list can be filtered by; the list keeps the steps that match the
 * selected rules.
 */
public class FilterRule {
}
