/*
 * Declares one operation that sends app statistics as JSON and reports success through a boolean
 * callback.
 */
package app.interactor;

public interface AppInteractor {
    void updateAppStatistics(String json, ResultCallback<Boolean> callback);
}
