/*
 * Declares the operations a presenter bound to a ContactListView offers. They cover selection,
 * scope and multi-select settings, loading, refresh and error states, and the delivery of loaded
 * users or selected ids. Scope is passed as a ContactScope.
 */
package app.contacts2;

import java.util.List;

import app.model2.User;

import app.page.Presenter;

public interface ContactListPresenter extends Presenter<ContactListView, Void> {

    void updateSelectionState(boolean isMember, boolean multiSelect, boolean availableClients);

    void onContactSelected(String keyword, boolean multiSelect, boolean matchAll, ContactScope contactScope, boolean availableClients);

    void setLoading(boolean includeInactive);

    void showError(String keyword, boolean matchAll);

    void setScope(ContactScope contactScope, boolean fullScan, boolean multiSelect);

    void setMultiSelect(boolean searchMode);

    void setEmptyState(boolean fullScan);

    void setSelectAll(boolean includeExternal);

    void onIdsSelected(List<String> list);

    <T extends User> void onItemsLoaded(List<T> list);

    void setRefreshing(boolean includeUnssigned);

    void onRefresh();
}
