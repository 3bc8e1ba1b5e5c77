/*
 * Static helpers for files in a chat: whether an item may be opened, previewed, downloaded or
 * deleted, what name and path it has, a free name beside existing ones, an icon for a file type,
 * and keys for link previews. isDownloadable joins two checks, isDownloadAllowed (current user is
 * the creator or an internal user, with a download-mode rule for page type 20) and canDownloadAll
 * (shareability from the AclManager and privilege from MeetRoleChecker). The creator test
 * hasSharedLink, true only when the item's creator is the current user, also decides deletion and
 * part of preview. MediaInfo holds one link preview, keyed by toKey.
 */
package app.media2;

import app.share.ShareDialogLauncher;

import android.text.TextUtils;

import app.annotation.AnnotationRecord;
import app.annotation.AnnotationStore;
import app.binder2.AclManager;
import app.binder2.MepCoreManager;
import app.interactor.MyProfileInteractorImpl;
import app.model2.Board;
import app.model2.BinderPage;
import app.model2.BoardCollaborator;
import app.model2.Entity;
import app.model2.FileItem;
import app.model2.FileResource;
import app.model2.FolderItem;
import app.model2.SignDocument;
import app.model2.Submission;
import app.util.PathUtils;
import app.res.R;
import app.meet.MeetRoleChecker;
import app.util.CollectionUtils;
import app.util.FileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaUtils {


    /**
     * The item is set before show() is called. Sign documents always show with the
     * related-files flag false and code 2; every other item uses code 3, and the flag comes from
     * the annotation store.
     */
    public static void showDownloadTip(AnnotationStore annotationStore, FileItem item, String message) {
        if (item instanceof SignDocument) {
            ShareDialogLauncher.getInstance().setItem(item);
            ShareDialogLauncher.getInstance().show(true, false, message, 2);
        } else {
            ShareDialogLauncher.getInstance().setItem(item);
            ShareDialogLauncher.getInstance().show(true, hasRelatedFiles(annotationStore, item), message, 3);
        }
    }

    /**
     * Status 0, 30 and 40 can be opened; status 20 can be opened only by the owner and only when a
     * next pending signee exists and is someone else; any other status cannot.
     */
    public static boolean canOpenFile(SignDocument signDocument, boolean isOwner) {
        switch (signDocument.getStatus()) {
            case 0:
            case 30:
            case 40:
                return true;
            // With no pending signee, or when the current user signs next, this case falls through
            // to false.
            case 20:
                Submission submission = signDocument.getNextPendingSignee();
                if (submission != null && !submission.getActor().isMyself2()) {
                    return isOwner;
                }
                // falls through
            default:
                return false;
        }

    }

    /**
     * Returns false at the first item that may not be downloaded and true for an empty list. Media
     * items pass when the manager is shareable or the user is privileged; pages of type 0, 90, 20
     * and 70 need shareability alone, type 60 passes, other types and items with no page need the
     * privilege.
     */
    private static boolean canDownloadAll(List<FileItem> items) {
        if (items == null) {
            return false;
        }
        // When this manager is null, each shareability test below counts as passed.
        AclManager manager = MepCoreManager.getInstance().getNotificationManager();
        boolean canDownLoadMedia = MeetRoleChecker.isPrivileged();
        for (FileItem item : items) {

            if (isMediaItem(item)) {
                boolean canDownloadNow = (manager != null ? manager.isShareable() : true)
                        || canDownLoadMedia;
                if (!canDownloadNow) {
                    return false;
                }
                continue;
            }
            BinderPage page = item.getFirstPage();
            if (page != null) {
                // Check the acl for binderPage to see if it's download able.
                switch (page.getPageType()) {
                    case 0:
                        boolean downLoadBoard = (manager != null ? manager.isShareable() : true);
                        if (!downLoadBoard) {
                            return false;
                        }
                        break;
                    case 90:
                        boolean downloadVoiceNote = (manager != null ? manager.isShareable() : true);
                        if (!downloadVoiceNote) {
                            return false;
                        }
                        break;
                    case 20:
                        boolean downloadSnapshot = (manager != null ? manager.isShareable() : true);
                        if (!downloadSnapshot) {
                            return false;
                        }
                        break;
                    case 70:
                        boolean downloadTodoList = (manager != null ? manager.isShareable() : true);
                        if (!downloadTodoList) {
                            return false;
                        }
                        break;
                    case 60:
                        // No permission check for this page type.
                        break;
                    default:
                        if (!canDownLoadMedia) {
                            return false;
                        }
                        break;
                }
            } else {
                if (!canDownLoadMedia) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean canDownloadItem(FileItem item) {
        if (item == null) {
            return false;
        }
        // Reuses the list check for a single item.
        List<FileItem> list = Arrays.asList(item);
        return canDownloadAll(list);
    }

    /**
     * An item passes when the current user created it or is internal, except that for a first page
     * of type 20 an external creator also needs download mode 0. Example: an external user who
     * created a type-20 page with mode 1 gets false.
     */
    private static boolean isDownloadAllowed(FileItem item) {
        if (item == null) {
            return false;
        }
        boolean isLinkFile = hasSharedLink(item);
        BinderPage page = item.getFirstPage();
        if (page != null && page.getPageType() == 20 && !(MyProfileInteractorImpl.getInstance().getCurrentUser()).isInternalUser() && isLinkFile) {
            int downloadMode = page.getDownloadMode();
            return downloadMode == 0;
        } else {
            return isLinkFile || (MyProfileInteractorImpl.getInstance().getCurrentUser()).isInternalUser();
        }
    }


    static public boolean isDownloadable(FileItem item) {
        if (item == null) {
            return false;
        }
        boolean downloadable = true;

        // The && stops before the ACL check when isDownloadAllowed already fails.
        downloadable = downloadable && isDownloadAllowed(item);
        downloadable = downloadable && canDownloadItem(item);
        return downloadable;
    }

    static public boolean canPreview(SignDocument signDocument) {
        // isPreviewEnabled is required in every case, together with one of: the current user is
        // the creator, owns the board, or WorkflowRules allows preview.
        return (hasSharedLink(signDocument) || isPlayable(signDocument)|| WorkflowRules.isPreviewAllowed()) && signDocument.isPreviewEnabled();
    }

    static public boolean hasLocalFile(SignDocument signDocument) {
        // True only for a completed document with a converted file.
        return (signDocument.isCompleted() && signDocument.getConvertedFile() != null);
    }

    static public boolean hasThumbnailSource(SignDocument signDocument) {
        // A completed document needs its converted PDF, an unfinished one its original resource.
        return (signDocument.isCompleted() && signDocument.getConvertedPdf() != null)||
                !signDocument.isCompleted() && signDocument.getOriginalResource() != null;
    }

    static public boolean hasContentFile(SignDocument signDocument) {
        // Same test as hasLocalFile.
        return (signDocument.isCompleted() && signDocument.getConvertedFile() != null);
    }

    static public boolean hasAttachmentSource(SignDocument signDocument) {
        // Same test as hasThumbnailSource.
        return (signDocument.isCompleted() && signDocument.getConvertedPdf() != null)||
                !signDocument.isCompleted() && signDocument.getOriginalResource() != null;
    }


    public static String getDisplayName(Entity item) {
        String name = getRawName(item);
        // An empty raw name gives "" without calling PathUtils.formatName.
        return TextUtils.isEmpty(name) ? "" : PathUtils.formatName(name);
    }

    /**
     * Types are checked in this order; a SignDocument also passes instanceof FileItem, so its own
     * branch must come first to take its name without the page-title fallback.
     */
    public static String getRawName(Entity item) {
        if (item == null) {
            return "";
        }
        String name = "";
        if (item instanceof  BinderPage) {
            return PagePreviewHelper.getTitle((BinderPage)item);
        }

        if (item instanceof  FolderItem) {
            return ((FolderItem)item).getName();
        }

        if (item instanceof  SignDocument) {
            return ((SignDocument)item).getName();
        }

        // A file with no name falls back to its first page's title; with neither, the result is
        // "".
        if (item instanceof FileItem) {
            FileItem fileItem = (FileItem)item;
            name = fileItem.getName();
            if(!TextUtils.isEmpty(name)) {
                return name;
            }
            BinderPage binderPage = fileItem.getFirstPage();
            if (binderPage != null) {
                name = PagePreviewHelper.getTitle(binderPage);
                return name;
            }
        }
        return  "";
    }

    /**
     * Tries the local path, then for a sign document its signed path, then the first page's file
     * name; a null item returns whatever getLocalPath gave.
     */
    public static String getFileName(FileItem item) {
        String name = FileUtils.getLocalPath(item);
        if (TextUtils.isEmpty(name) && item != null) {
            if (item instanceof SignDocument) {
                name = FileUtils.getSignedPath((SignDocument)item);
            }
            if (TextUtils.isEmpty(name)) {
                name = PagePreviewHelper.getPageFileName(item.getFirstPage());
            }
        }
        return name;
    }

    /**
     * Compares the type without a dot and ignoring case; an unknown or null type gets the default
     * icon. Example: "MP3" gives the audio icon, "tar" the default one.
     */
    public static int getMediaTypeCode(String fileType) {
        if ("wav".equalsIgnoreCase(fileType) || "mp3".equalsIgnoreCase(fileType) || "wma".equalsIgnoreCase(fileType)

                || "ra".equalsIgnoreCase(fileType) || "midi".equalsIgnoreCase(fileType) || "ogg".equalsIgnoreCase(fileType)
                ||"ape".equalsIgnoreCase(fileType) || "flac".equalsIgnoreCase(fileType)
                ) {
            return R.drawable.ic_file_audio;
        } else if ("rar".equalsIgnoreCase(fileType) || "zip".equalsIgnoreCase(fileType)

                || "7z".equalsIgnoreCase(fileType) || "gz".equalsIgnoreCase(fileType)
                ) {
            return R.drawable.ic_file_archive;
        } else {
            return R.drawable.ic_file_default;
        }
    }


    /**
     * Returns name when no other name equals it, else the first free name with _1, _2 and so on
     * before the extension. Example: "a.txt" among "a.txt" and "a_1.txt" gives "a_2.txt"; "notes"
     * among "notes" gives "notes_1". An empty list returns name unchanged.
     */
    public static String getUniqueName(String name, List<String> otherNames) {

        if (CollectionUtils.isEmpty(otherNames)) {
            return name;
        }

        if (TextUtils.isEmpty(name)) {
            return "";
        }

        boolean conflict = false;
        String extendName = "";
        String baseName = name;

        // The last dot splits base and extension, so "x.tar.gz" has base "x.tar"; a trailing dot
        // leaves the extension empty, so "a." becomes "a_1.".
        int pos = name.lastIndexOf(".");
        if (pos >= 0) {
            baseName = name.substring(0, pos);
            if (name.length() >= (pos + 2)) {
                extendName = name.substring(pos + 1);
            }

        }
        List<String> similarList = new ArrayList<String>();

        // Only names starting with the base are kept as names to avoid; an exact match just marks
        // the conflict.
        for (String otherName : otherNames) {
            if (name.equals(otherName)) {
                conflict = true;
                continue;
            }

            if (otherName.startsWith(baseName)) {
                similarList.add(otherName);
            }
        }

        if (!conflict) return name;

        int i = 1;

        // The loop ends because similarList is finite and each number is tried once, in order.
        while (true) {
            String uniqueName;
            if (pos >= 0) {
                uniqueName = baseName + "_" + i + "." + extendName;
            } else {
                uniqueName = name + "_" + i;
            }


            if (!similarList.contains(uniqueName)) {
                return uniqueName;
            }

            i++;
        }

    }


    public static String getUniqueNameFromItems(String name, List<FileItem> otherItems) {
        if (CollectionUtils.isEmpty(otherItems)) {
            return name;
        }
        List<String> otherNames = new ArrayList<String>(otherItems.size());
        // Gathers each item's name and hands them to getUniqueName.
        for (FileItem item : otherItems) {
            otherNames.add(item.getName());
        }
        return getUniqueName(name, otherNames);
    }

    public static List<String> getUniqueNames(List<FileItem> files, List<String> otherNames) {
        List<String> unqNames = new ArrayList<String>(files.size());
        // Each name is checked against otherNames only, not against names produced earlier in this
        // loop, so two files with the same name get the same result.
        for (FileItem file : files) {
            String name = file.getName();
            unqNames.add(getUniqueName(name, otherNames));
        }
        return unqNames;
    }


    public static String getFilePath(FileItem item) {

        // Local path first, else the first page's file path; a null item returns the local-path
        // result.
        String filePath = FileUtils.getLocalPath(item);
        if (TextUtils.isEmpty(filePath) && item != null) {
            filePath = PagePreviewHelper.getPageFilePath(item.getFirstPage());

        }
        return filePath;
    }

    /**
     * Check whether the annotation db has related annotation records for the file item.
     * @param annotationStore annotation store.
     * @param item file item.
     * @return true if it has related records.
     */
    public static boolean hasRelatedFiles(AnnotationStore annotationStore, FileItem item){
        if(annotationStore != null && item != null) {
            List<BinderPage> binderPages = item.getPages();
            if(binderPages != null) {
                for(BinderPage binderPage : binderPages) {
                    List<?> records = annotationStore.getPageElements(binderPage);
                    // Only the count matters; the first page with any records ends the search.
                    if(records.size() > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds an empty Board carrying only the item's object id and asks it for its owner; true
     * only when that owner is the current user.
     */
    private static boolean isPlayable(FileItem item) {
        Board tempboard = new Board();
        tempboard.setObjectId(item.getObjectId());
        BoardCollaborator propertyOwner = tempboard.getOwner();
        return propertyOwner != null && propertyOwner.isMyself2();
    }


    public static boolean isRecentFile(AnnotationRecord item, long time) {
        if (item == null) {
            return false;
        }

        // time is a window in the same unit as the server time, and -1 accepts any record. The
        // distance is absolute, so a last-active time ahead of now also counts. Example: now 1000,
        // last active 700 and time 500 give true.
        long now = MyProfileInteractorImpl.getInstance().getCurrentUser().getAppproxyServerTime();
        long lastActiveTime = item.getLastActiveTime();
        return (time == -1) || Math.abs(now - lastActiveTime) <= time ;
    }
    public static boolean isRecentItem(FileItem item, long time) {
        if (item == null) {
            return false;
        }

        // Same rule as isRecentFile, measured from the item's updated time.
        long now = MyProfileInteractorImpl.getInstance().getCurrentUser().getAppproxyServerTime();
        long lastActiveTime = item.getUpdatedTime();
        return (time == -1) || Math.abs(now - lastActiveTime) <= time ;
    }

    private static boolean hasSharedLink(FileItem item) {
        // A null creator gives false.
        BoardCollaborator file = item.getCreator();
        return file != null && file.isMyself2();
    }

    private static boolean isMediaFileName(String fileName) {
        if (fileName == null || TextUtils.isEmpty(fileName) == true) {
            return false;
        }
        // The extension is lower-cased with the default locale before PathUtils.isMediaExtension
        // checks it.
        String subFileName = fileName != null ? PathUtils.getExtension(fileName).toLowerCase() : null;
        if (subFileName != null && PathUtils.isMediaExtension(subFileName)) {
            return true;
        }

        return false;
    }

    public static boolean isMediaOwner(FileResource res) {
        // A null resource is not media.
        return res != null ? isMediaFileName(res.getName()) : false;
    }

    public static boolean isMediaItem(FileItem item) {
        // Looks only at the file name of the original resource.
        return isMediaOwner(item.getOriginalResource());
    }

    /**
     * The first web URL in the text, or null when the text holds none.
     */
    public static String extractUrl(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // find() takes the leftmost match; Patterns.WEB_URL also matches bare host names, so the
        // result need not have a scheme.
        java.util.regex.Matcher matcher = android.util.Patterns.WEB_URL.matcher(text);
        return matcher.find() ? matcher.group() : null;
    }

    /**
     * The key a link preview is stored under: the URL without its scheme, "www." and trailing
     * slashes, in lower case. Null for an empty URL.
     */
    public static String toKey(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String key = url.trim().toLowerCase(java.util.Locale.ROOT);
        key = key.replaceFirst("^[a-z][a-z0-9+.-]*://", "");
        if (key.startsWith("www.")) {
            key = key.substring(4);
        }
        // All trailing slashes go, so "a.com/" and "a.com" share a key; a URL of only slashes ends
        // as "".
        while (key.endsWith("/")) {
            key = key.substring(0, key.length() - 1);
        }
        return key;
    }

    /**
     * A link preview, as kept in a note's URL preview JSON: the URL and its key, the time it was
     * made, and what the page says about itself (title, description, site and image). Only the URL
     * and the time are set while the page has not been read yet.
     */
    public static class MediaInfo {
        private String url;
        private String key;
        private long timestamp;
        private String title;
        private String description;
        private String site;
        private String image;
        private String type;

        /**
         * Leaves every field null and the timestamp 0.
         */
        public MediaInfo() {
        }

        /**
         * Stores the key at once and stamps the current wall-clock time in milliseconds.
         */
        public MediaInfo(String url) {
            this.url = url;
            this.key = toKey(url);
            this.timestamp = System.currentTimeMillis();
        }

        public String getUrl() {
            return url;
        }

        public String getKey() {
            // Falls back to toKey(url) when no key is stored, as after the empty constructor.
            return key != null ? key : toKey(url);
        }

        public long getTimestamp() {
            return timestamp;
        }

        /** The page's title. */
        public String getLabel() {
            return title;
        }

        /** The page's description. */
        public String getExpiry() {
            return description;
        }

        /** The site the page belongs to, else the URL's host. */
        public String getDuration() {
            if (!TextUtils.isEmpty(site)) {
                return site;
            }
            // A URL with no scheme such as "a.com/x" parses as relative and has no host, so the
            // result is then null.
            android.net.Uri uri = url == null ? null : android.net.Uri.parse(url);
            return uri == null ? null : uri.getHost();
        }

        /** The page's image, or null. */
        public String getIconUrl() {
            return image;
        }

        public String getType() {
            return type;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setSite(String site) {
            this.site = site;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /** Only its creator deletes a file from the chat. */
    public static boolean canDeleteFile(FileItem item) {
        // A null item cannot be deleted.
        return item != null && hasSharedLink(item);
    }

    /** Only its creator deletes a signature document from the chat. */
    public static boolean canDeleteSignDocument(SignDocument signDocument) {
        // A null document cannot be deleted.
        return signDocument != null && hasSharedLink(signDocument);
    }
}
