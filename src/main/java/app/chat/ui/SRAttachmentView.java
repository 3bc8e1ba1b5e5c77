/*
 * Receives file lists from the presenter: a full replacement, files to append, or changed files to
 * refresh.
 */
package app.chat.ui;

import app.model2.FileItem;
import app.page.BaseView;

import java.util.List;

/**
 * the view of {@link SRAttachmentFragment}
 */
public interface SRAttachmentView extends BaseView {
    void showAttachments(List<FileItem> files);

    void appendAttachments(List<FileItem> files);

    void refreshAttachments(List<FileItem> items);
}
