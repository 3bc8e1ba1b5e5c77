/*
 * Keeps the service requests from an SrBoardSyncer in an open list and a closed list by status,
 * and sends the list for the selected tab plus both counts to the attached view. start must come
 * first: it creates the repository and registers for change callbacks, and attachView then
 * rebuilds both lists from it. onCreated, onDeleted and onUpdated change the lists in place, and
 * each change or tab switch ends in showRequests when a view is attached. With no view attached,
 * callbacks still update the lists, and attaching again reloads from scratch.
 */
package app.chat.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.model2.UserBinder;

import app.binder2.SrBoardSyncer;
import app.binder2.CollectionListener;

import app.workflow.ServiceLocator;

public class SearchResultPresenter implements SearchResultContract, CollectionListener<UserBinder> {
    private SrBoardSyncer repository;
    private SearchResultView view;
    /**
     * Starts on the open tag to match tab 0. Any other tag shows the closed list.
     */
    private String statusTag = "sr_status_open_tag";
    /**
     * These same list objects, not copies, are passed to showRequests.
     */
    private List<UserBinder> openItems = new ArrayList<>();
    private List<UserBinder> closedItems = new ArrayList<>();

    @Override
    public void start(Void v) {
        repository = new SrBoardSyncer(ServiceLocator.getSdkClient());
        repository.addListener(this);
    }

    // Statuses 10/20 belong to the open tab, 30/40 to the closed tab
    private void classifyItem(UserBinder item) {
        // An item whose status is none of 10, 20, 30 or 40 joins neither list, so it is neither
        // shown nor counted.
        if (item.getAcdSrStatus() == 10L
                || item.getAcdSrStatus() == 20L) {
            openItems.add(item);
        } else if (item.getAcdSrStatus() == 30L
                || item.getAcdSrStatus() == 40L) {
            closedItems.add(item);
        }
    }

    @Override
    public void onCreated(Collection<UserBinder> list) {
        // Created items are appended with no check for duplicates.
        for (UserBinder item : list) {
            classifyItem(item);
        }
        if (view != null) {
            view.showRequests(statusTag.equals("sr_status_open_tag")? openItems: closedItems,
                    openItems.size(), closedItems.size());
        }
    }

    @Override
    public void onDeleted(Collection<UserBinder> list) {
        for (UserBinder item : list) {
            // contains and remove depend on UserBinder equality. An item that is in neither list
            // is skipped.
            if (openItems.contains(item)) {
                openItems.remove(item);
            } else if (closedItems.contains(item)) {
                closedItems.remove(item);
            }
        }
        if (view != null) {
            view.showRequests(statusTag.equals("sr_status_open_tag")? openItems: closedItems,
                    openItems.size(), closedItems.size());
        }
    }

    @Override
    public void onUpdated(Collection<UserBinder> list) {
        for (UserBinder item : list) {
            if (openItems.contains(item)) {
                openItems.remove(item);
            } else if (closedItems.contains(item)) {
                closedItems.remove(item);
            }
            // Removing and then classifying again moves an item to the other tab when its status
            // changes, for example from 20 to 30. The item then sits at the end of its new list.
            classifyItem(item);
        }
        if (view != null) {
            view.showRequests(statusTag.equals("sr_status_open_tag")? openItems: closedItems,
                    openItems.size(), closedItems.size());
        }
    }

    /**
     * Rebuilds both lists from scratch, and does nothing before start has created the repository.
     */
    private void reload() {
        if (repository != null) {
            List<UserBinder> items = repository.getItems();
            openItems.clear();
            closedItems.clear();
            if (items != null) {
                for (UserBinder item : items) {
                    classifyItem(item);
                }
            }

            if (view != null) {
                view.showRequests(statusTag.equals("sr_status_open_tag")? openItems: closedItems,
                        openItems.size(), closedItems.size());
            }
        }
    }

    @Override
    public void selectTab(String tag) {
        // Only changes which list is sent, because both lists are kept current whichever tab is
        // selected.
        statusTag = tag;
        if (view != null) {
            view.showRequests(statusTag.equals("sr_status_open_tag")? openItems: closedItems,
                    openItems.size(), closedItems.size());
        }
    }

    @Override
    public void attachView(SearchResultView srResultView) {
        view = srResultView;
        // Attaching always reloads, so the view starts with the repository's current items.
        reload();
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void resume() {

    }
}
