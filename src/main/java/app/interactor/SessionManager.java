/*
 * Controls a session's start, stop and refresh; join connects to a site and reports connection,
 * readiness, errors and progress to a SessionListener.
 */
package app.interactor;

public interface SessionManager {

    /**
     * session listener
     */
    public interface SessionListener {
        public void onConnected();

        public void onReady();

        @Deprecated
        public void onDisconnected();

        public void onError(int errorCode);

        public void onProgress(int received, long total);
    }

    public void start();

    public void stop();

    public void refresh();

    public void join(String siteId, SessionListener listener);

}
