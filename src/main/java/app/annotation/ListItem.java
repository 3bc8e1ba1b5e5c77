package app.annotation;

import app.model2.BinderPage;
import app.model2.Entity;
import app.model2.FileItem;
import app.model2.FolderItem;
import app.model2.SignDocument;

/**
 * A row of a binder's file list: a folder (a group row, whose type is its folder type) or a file.
 */
public class ListItem implements AnnotationRecord {
    private final Entity entity;

    public ListItem(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean isFolder() {
        return entity instanceof FolderItem;
    }

    public boolean isGroup() {
        return isFolder();
    }

    public FolderItem getFolder() {
        return isFolder() ? (FolderItem) entity : null;
    }

    public String getFileName() {
        return entity instanceof FileItem ? ((FileItem) entity).getName() : null;
    }

    public String getName() {
        return isFolder() ? getFolder().getName() : ((FileItem) entity).getDisplayName();
    }

    public int getType() {
        return isFolder() ? getFolder().getFolderType() : 0;
    }

    public BinderPage getPage() {
        return entity instanceof FileItem ? ((FileItem) entity).getFirstPage() : null;
    }

    /** Files can be picked (checked, shared); folders open. */
    public boolean isSelectable() {
        return entity instanceof FileItem;
    }

    /** Files and folders have the row's more menu. */
    public boolean isPreviewable() {
        return entity instanceof FileItem || isFolder();
    }

    public boolean isSignature() {
        return entity instanceof SignDocument;
    }

    public boolean isShared() {
        return false;
    }

    public boolean isHidden() {
        return false;
    }

    public boolean hasBadge() {
        return false;
    }

    @Override
    public long getLastActiveTime() {
        return isFolder() ? getFolder().getUpdatedTime() : ((FileItem) entity).getUpdatedTime();
    }
}
