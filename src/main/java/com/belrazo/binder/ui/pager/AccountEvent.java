package com.belrazo.binder.ui.pager;

import java.util.List;

import app.interactor.ResultCallback;
import app.model2.Entity;

/**
 * The page pager's presenter (CorePagerPresenter), as the pager that shows a PagerView drives it:
 * initialize with the pager's PagerInitData, attach the view, reload, detach and clean up. It also
 * names the board events the presenter hears that no listener interface of the interactors carries.
 */
public interface AccountEvent {
    void initialize(PagerInitData initData);

    void attachView(PagerView view);

    void detachView();

    void cleanup();

    void disableReload();

    void reload(ResultCallback<List<Entity>> callback);

    void onFailed(int errorCode);

    void onBoardDeleted();

    void onAccessRevoked();

    void onMeetStarted();

    void onMeetEnded();

    void onThumbnailUpdated();

    void onSettingsChanged();

    void onCacheCleared();
}
