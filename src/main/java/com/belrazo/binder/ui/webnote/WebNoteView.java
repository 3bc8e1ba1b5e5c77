/*
 * Presenter contract for the web note editor, bound to a WebNoteEditorCallback view and a
 * UserBinder, covering note creation and changes to an existing page's type, auto-save setting and
 * content.
 */
package com.belrazo.binder.ui.webnote;

import app.model2.BinderPage;
import app.model2.FolderItem;
import app.model2.UserBinder;
import app.page.Presenter;

public interface WebNoteView extends Presenter<WebNoteEditorCallback, UserBinder> {

    void updateEditorType(BinderPage binderPage, int type);

    void updateAutoSaveSettings(BinderPage binderPage, boolean autoSaveEnabled);

    void insertWebNote(FolderItem folderItem, String title, String name, int width, int height, String json, int editorType, boolean autoSaveEnabled);

    void observePage(BinderPage binderPage);

    void updateWebNote(BinderPage binderPage, String filePath, boolean vector);
}
