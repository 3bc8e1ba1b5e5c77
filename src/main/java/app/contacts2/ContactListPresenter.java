package app.contacts2;

import java.util.List;

import app.model2.User;

import app.page.Presenter;

/**
 * Presenter for a ContactListView. onItemsLoaded is generic, so a list of any User subtype can be
 * passed without converting it first.
 */
public interface ContactListPresenter extends Presenter<ContactListView, Void> {

    void updateSelectionState(boolean z, boolean z2, boolean z3);

    void onContactSelected(String str, boolean z, boolean z2, ContactScope contactScope, boolean z3);

    void setLoading(boolean z);

    void showError(String str, boolean z);

    void setScope(ContactScope contactScope, boolean z, boolean z2);

    void setMultiSelect(boolean z);

    void setEmptyState(boolean z);

    void setSelectAll(boolean z);

    void onIdsSelected(List<String> list);

    <T extends User> void onItemsLoaded(List<T> list);

    void setRefreshing(boolean z);

    void onRefresh();
}
