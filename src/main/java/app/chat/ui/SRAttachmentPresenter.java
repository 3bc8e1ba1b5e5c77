package app.chat.ui;

import app.model2.UserBinder;
import app.page.Presenter;

/**
 * the presenter class of {@link SRAttachmentFragment}
 */
public interface SRAttachmentPresenter extends Presenter<SRAttachmentView, UserBinder> {
}
