/*
 * Receives the first page of a keyword search started by ContactsPresenter.startSearch and decides
 * whether and how to show it. A response is used only while the presenter is in search mode and
 * its keyword and scope still equal the name and listener inherited from TeamItemBase. For the
 * external scope, a guest user's own profile is added when includeExternal is set and it matches,
 * and the list is then sorted by name. The page goes to onSearchResultsLoaded directly, or through
 * FilteredListCallback once flow members are loaded.
 */
package app.contacts2;

import android.text.TextUtils;

import app.interactor.BoardFlowService;
import app.interactor.MyProfileInteractorImpl;
import app.model2.User;

import com.belrazo.util.Log;

import java.util.List;

class KeywordSearchCallback extends TeamItemBase {
    final ContactsPresenter presenter;
    final ContactScope scope;
    final String searchText;
    final boolean filterLocally;
    final boolean fullScan;

    KeywordSearchCallback(ContactsPresenter app, String keyword, ContactScope contactType,
                          ContactScope scope, String text, boolean filterLocally, boolean fullScan) {
        super(keyword, contactType);
        this.presenter = app;
        this.scope = scope;
        this.searchText = text;
        this.filterLocally = filterLocally;
        this.fullScan = fullScan;
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        if (presenter.view != null) {
            presenter.view.showToast(errorCode, errorMsg);
        }
    }

    @Override
    public void onSuccess(List<User> users, boolean hasNext, long nextStartSequence) {
        if (!presenter.searchMode) {
            Log.d(ContactsPresenter.TAG, "searchByKeyword : " + "mIsSearchModel" + presenter.searchMode);
            if (presenter.view != null) {
                presenter.view.hideProgress();
            }
            return;
        }
        // A response made stale by a changed keyword or scope falls through, and only progress is
        // hidden.
        if (TextUtils.equals(presenter.keyword, name) && presenter.contactType == listener) {
            if (scope == ContactScope.EXTERNAL) {
                BoardFlowService interactor = MyProfileInteractorImpl.getInstance();
                User user = interactor.getCurrentUser();
                if (presenter.includeExternal) {
                    if (user.isGuestUser()) {
                        if (ContactsPresenter.matchesKeyword(searchText, user)) {
                            users.add(user);
                        }
                    }
                }
                if (user.isGuestUser()) {
                    users = ContactsPresenter.sortByName(users);
                }
            }
            List<User> items = users;
            // filterLocally skips the flow-member merge, so the page is shown exactly as the
            // repository returned it.
            if (filterLocally) {
                presenter.onSearchResultsLoaded(items, nextStartSequence, hasNext, searchText, fullScan);
            } else {
                BoardFlowService interactor = MyProfileInteractorImpl.getInstance();
                interactor.loadFlowMembers(new FilteredListCallback(this, items, nextStartSequence, hasNext));
            }
            return;
        }
        Log.d(ContactsPresenter.TAG, "searchByKeyword : " + "mKeyword + " + presenter.keyword + " mCurrentType = " + presenter.contactType);
        if (presenter.view != null) {
            presenter.view.hideProgress();
        }
    }
}
