/*
 * Declares what a client of the network SDK exposes: setup (context and config, server URL, proxy,
 * user agent), sign-in, account and session calls, configuration lookups, request submission and
 * cancellation, and listener registration. Results and events come back through the nested
 * callback interfaces, and connection, sync, error, proxy and network conditions are named by the
 * nested enums. A static helper hands out the host program's delegate kept in AppContext.
 */
package app.network;

import android.content.Context;
import android.os.Bundle;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.BinderSdkProxyConfig;

import java.util.ArrayList;

import protocol.ApiResponse;
import protocol.Request;

import events.EventHandler;
import events.Observer;

public interface SdkClient {
    void addNetworkCallback(ConnectionErrorListener connectionErrorListener);

    void addObserver(Observer observer);

    void addStateListener(SyncListener syncListener);

    void cancelRequest(Request request);

    void clearSession();

    boolean checkCredentials(String email, String password, String sourcePage);

    void connect();

    void createAccount(String clientId, String clientSecret, String firstName,
                       String lastName, String email, ErrorCallback errorCallback);

    String getConfigValue(String sourcePage, String path, String defaultValue);

    int getConfigInt(String sourcePage, String path, String defaultValue);

    long getConfigLong(String sourcePage, String path, String defaultValue);

    ArrayList<String> getStringList(String sourcePage, String key,
                                    String cleanPath);

    ConnectionState getConnectionState();

    String getToken();

    String getSessionId();

    SyncState getSyncState();

    void setDeviceToken(String deviceToken);

    void initialize(Context context, BinderSdkConfig configuration);

    boolean isConnected();

    boolean isUserActive(String userId);

    /**
     * Takes a FailureCallback, the richer of the two error callbacks; unregisterListener below
     * removes it again by the same channel.
     */
    void registerListener(String channel, FailureCallback failureCallback);

    /**
     * Drops the listener registered under the channel (a request id): no later response reaches
     * it.
     */
    void unregisterListener(String channel);

    void reset();

    void setConnectionListener(ConnectionErrorListener connectionErrorListener);

    void setErrorListener(TokenListener tokenListener);

    void setEventHandler(EventHandler eventHandler);

    void setInitListener(ResultListener resultListener);

    void setMessageListener(SdkMessageListener sdkMessageListener);

    void setNoticeListener(NoticeListener noticeListener);

    void setProxyConfig(BinderSdkProxyConfig proxyConfig);

    void setRememberMe(String serverUrl, boolean rememberMe);

    void setServerUrl(String serverUrl);

    void setUserAgent(String userAgent);

    void signIn(String token, String userId, String sessionId,
                String deviceId, ErrorCallback errorCallback);

    void removeStateListener(SyncListener syncListener);

    /**
     * submitRequest and sendRequest share a signature: each returns an ApiResponse directly and
     * also takes an ErrorCallback.
     */
    ApiResponse submitRequest(Request sendRequest, ErrorCallback errorCallback);

    ApiResponse sendRequest(Request dmRequest, ErrorCallback errorCallback);

    void shutdown();

    public interface TokenListener {
        void onToken(String token);
    }

    public interface ResultListener {
        void onResult(Bundle result);
    }

    public interface SdkMessageListener {
        void onData(Bundle data);

        void onStatus(int status, String clientId);
    }

    public interface NoticeListener {
        void onNotice(String part1, String part2);
    }

    /**
     * Extends ErrorCallback, so any FailureCallback must implement onError as well as onFailure,
     * and can be passed wherever an ErrorCallback is expected.
     */
    public interface FailureCallback extends ErrorCallback {
        void onFailure(ApiResponse dmResponse, String err);
    }

    public interface ErrorCallback {
        void onError(ApiResponse dmResponse, String err);
    }

    public interface ConnectionErrorListener {
        void onConnectionError(ConnectionState connectionState,
                               ProxyError proxyError, ErrorType errorType);
    }

    public interface SyncListener {
        void onSyncStateChanged(SyncState syncState, int i);
    }

    public enum SyncState {
        NONE,
        OFFLINE,
        ONLINE,
        WEAK_FROM_DISK,
        SYNC_WITH_SERVER,
    }

    /**
     * Each constant carries a private numeric code stepping by ten, but no accessor is declared,
     * so outside the enum only name() and ordinal() are usable, and those differ from the codes
     * (ERROR_TYPE_NETWORK has ordinal 2 but code 20).
     */
    public enum ErrorType {
        NONE(0),
        ERROR_TYPE_APPLICATION(10),
        ERROR_TYPE_NETWORK(20),
        ERROR_TYPE_PROXY(30),
        ERROR_TYPE_SYSTEM(40),
        ERROR_TYPE_PROTOBUF(50);

        private int code;

        private ErrorType(int code) {
            this.code = code;
        }

    }

    public enum ConnectionState {
        NONE,
        CONNECTING,
        DISCONNECTED,
        CONNECTED,
        RECONNECTING
    }

    /**
     * Codes are not in declaration order (PROXY_PASSWD 13 comes before PROXY_FAILED 9), so
     * ordinal() cannot stand in for the code; as in ErrorType, the code has no accessor.
     */
    public enum ProxyError {
        NONE(0),
        PROXY_PASSWD(13),
        PROXY_FAILED(9),
        PROXY_DENIED(4),
        OTHER(100);

        private int code;

        ProxyError(int code) {
            this.code = code;
        }

    }

    /**
     * The only enum here that exposes its code, through getValue; for these four constants the
     * code equals the ordinal, 0 through 3.
     */
    public enum NetworkType {
        NONE(0),
        WIFI(1),
        WAN(2),
        MOBILE(3);

        private int code;

        private NetworkType(int code) {
            this.code = code;
        }

        public int getValue() {
            return this.code;
        }
    }

    /** The host program's delegate that the SDK tells its events (a MEPClientDelegate). */
    static client.MEPClientListener getDelegate() {
        // Looked up on each call rather than cached, so callers see whichever delegate AppContext
        // holds at that moment.
        return app.interactor.AppContext.getMepClientDelegate();
    }
}
