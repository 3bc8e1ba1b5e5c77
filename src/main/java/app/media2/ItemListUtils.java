/*
 * Checks and reads the entities that a Folder returns from getReferenceFiles, handling FileItem
 * and BinderPage entries separately. The two checks walk the list and stop at the first failing
 * entry, while the title lookup reads only the first entry. Rules at the page level come from
 * PagePreviewHelper.
 */
package app.media2;

import java.util.List;

import app.model2.BinderPage;
import app.model2.Entity;
import app.model2.FileItem;
import app.model2.Folder;

public class ItemListUtils {
    /**
     * check if all items can be opened
     */
    public static boolean allItemsAccessible(Folder folder) {
        // Returns false at the first FileItem whose creator is unavailable, or at the first
        // BinderPage whose owning file has an unavailable creator. Entities of other types are
        // skipped, so an empty list gives true.
        List<Entity> entities = folder.getReferenceFiles();
        for (Entity entity : entities) {
            if (entity instanceof FileItem) {
                FileItem fileItem = (FileItem) entity;
                if (!fileItem.getCreator().isAvailable())
                    return false;
            } else if (entity instanceof BinderPage) {
                BinderPage binderPage = (BinderPage) entity;
                // A page with no owning file resource has no creator to check, so it counts as
                // accessible.
                FileItem fileItem = binderPage.getFileResource();
                if (fileItem != null && !fileItem.getCreator().isAvailable())
                    return false;
            }
        }
        return true;
    }

    /**
     * check if all items are of supported page types
     */
    public static boolean allItemsSupported(Folder folder) {
        List<Entity> entities = folder.getReferenceFiles();
        for (Entity entity : entities) {
            if (entity instanceof BinderPage) {
                BinderPage binderPage = (BinderPage) entity;
                if (!PagePreviewHelper.isSupportedType(binderPage))
                    return false;
            } else if (entity instanceof FileItem) {
                FileItem fileItem = (FileItem) entity;
                // allPagesSupported returns false for a null or empty page list, so a FileItem
                // with no pages makes the whole folder unsupported.
                if (!PagePreviewHelper.allPagesSupported(fileItem.getPages()))
                    return false;
            }
        }
        return true;
    }

    /**
     * get title of the first item
     */
    public static String getFirstItemTitle(Folder folder) {
        // A null folder, a null or empty list, or a null first entry gives an empty string. A
        // first entry that is neither a FileItem nor a BinderPage gives null.
        if (folder != null) {
            List<Entity> entities = folder.getReferenceFiles();
            if (entities != null && !entities.isEmpty()) {
                Entity entity = entities.get(0);
                if (entity != null) {
                    if (entity instanceof FileItem) {
                        return MediaUtils.getRawName(entity);
                    } else if (entity instanceof BinderPage) {
                        BinderPage binderPage = (BinderPage) entity;
                        return PagePreviewHelper.getTitle(binderPage);
                    }
                    return null;
                }
            }
        }
        return "";
    }
}
