package home;

import app.model2.UserBinder;
import app.model2.UserRelation;
import com.belrazo.mepsdk.dashboard.DashboardView;

/**
 * The presenter of the dashboard page (DashboardPresenter), as the page calls it: the page's
 * names for the presenter's steps are defaults that hand on to them.
 */
public interface HomePresenter {

    void initialize(Void data);

    void onViewCreate(DashboardView view);

    void onViewDestroyed();

    void showEmptyState();

    void onRefresh();

    void onPause();

    void onResume();

    void startAudioCall(UserBinder binder, UserRelation relation);

    void joinAudioCall(UserBinder binder);

    void onBinderClick(UserBinder binder);

    void joinMeet(UserBinder meet);

    void startTimer();

    void stopTimer();

    void retryProcessing();

    void cleanup();

    void registerConnectionStatus();

    void unregisterConnectionStatus();

    default void attachView(DashboardView view) {
        onViewCreate(view);
    }

    /** On resume: the ongoing meets are refreshed every five minutes while the page shows. */
    default void dismissDialog() {
        startTimer();
    }

    /** On pause: the refresh timer stops. */
    default void showContent() {
        stopTimer();
    }

    default void showEmptyView() {
        onPause();
    }

    /** The retry of the processing banner. */
    default void showError() {
        retryProcessing();
    }

    default void onBinderSelected(UserBinder binder) {
        joinMeet(binder);
    }

    default void startCall(UserBinder binder) {
        joinAudioCall(binder);
    }
}
