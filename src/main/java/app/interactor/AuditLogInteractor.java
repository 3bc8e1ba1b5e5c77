/*
 * Declares a single cleanup step for an audit-log subscription.
 */
package app.interactor;

public interface AuditLogInteractor {
    void cleanup();
}
