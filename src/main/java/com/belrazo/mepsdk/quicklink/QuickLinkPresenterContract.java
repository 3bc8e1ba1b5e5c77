package com.belrazo.mepsdk.quicklink;

import app.model2.FolderItem;
import app.model2.UserBinder;
import app.page.Presenter;

/**
 * createQuickLink reports back through QuickLinkView: progress, onImageCreated, or a permission or
 * invalid-binder notice.
 */
public interface QuickLinkPresenterContract extends Presenter<QuickLinkView, String> {

    /** The binder that the quick link goes into; its id is the presenter's start data. */
    void setBinderId(String binderId);

    @Override
    default void initialize(String binderId) {
        setBinderId(binderId);
    }

    /** Holds nothing that needs releasing. */
    @Override
    default void cleanup() {
    }

    void updatePin(String binderId, String orgId, boolean pinned, String userProfileId);

    void removeLink(String url);

    void createQuickLink(UserBinder binder, FolderItem folder, String binderTitle, String binderDescription, long binderWidth, long binderHeight, String aspect, String binderIcon);
}
