package app.interactor;

import android.net.Uri;

import java.util.Map;

import app.workflow.DeferredFileUploading;
import app.model2.Board;
import app.model2.FileItem;
import app.model2.FolderItem;
import chat.ChatPresenter;
import app.chat.MessageInterceptor;
import app.conversation.Conversation;
import protocol.ApiResponse;

/**
 * Data access layer interactor for the content.
 *
 */
public interface ContentInteractor {

    /**
     * Initialize the interactor by board and event interceptor.
     *
     * @param binder the current board
     * @param interceptor the current event interceptor
     */
    void init2(Board binder, MessageInterceptor interceptor);

    /**
     * Setup the top-level presenter
     *
     * @param presenter the new reference
     */
    void setUploadQueue(ChatPresenter presenter);

    /**
     * Set the current board.
     *
     * @param binder the new board
     */
    void setBoard(Board binder);

    /**
     * Reset the interactor.
     */
    void reset();

    /** Drops what the interactor holds once its one job is done (reset). */
    default void cancel() {
        reset();
    }

    /**
     * Upload a local resource file.
     *
     * @param appId the id indicating the owner App
     * @param parentFolder the target folder
     * @param filePath a local path provides real resource content
     * @param displayName the name of the resource as displayed
     * @param privateFile {@code true} indicating to create a private file, {@code false} otherwise
     * @param context the current chat context this operation belonged to
     * @param callback the callback to receive the result
     * @return an opaque handle to the operation
     */
    ApiResponse uploadResourceFile2(String appId, FolderItem parentFolder,
                                   String filePath, String displayName,
                                   boolean privateFile, Conversation context,
                                   ResultCallback<FileItem> callback);
    /**
     * Stores a deferred request under the given internal id.
     */
    void putDeferredRequest(String internalId, DeferredFileUploading resource);

    /**
     * Cancel an ongoing {@code handle} operation.
     *
     * @param handle the ongoing operation
     * @param callback the callback to receive the result
     */
    void cancelUploadFile(FileItem handle, ResultCallback<Void> callback);

    /**
     * Upload a local URI file.
     *
     * @param appId the id indicating the owner App
     * @param parentFolder the target folder
     * @param resourceUri a local URI which provides real resource content
     * @param displayName the name of the resource as displayed
     * @param privateFile {@code true} indicating to create a private file, {@code false} otherwise
     * @param context the current chat context this operation belonged to
     * @param callback the callback to receive the result
     * @return an opaque handle to the operation
     */
    ApiResponse uploadUriFile(String appId, FolderItem parentFolder, Uri resourceUri,
                             String displayName, boolean privateFile, Conversation context,
                             ResultCallback<FileItem> callback);

    /**
     * Mutable name/value pair with public fields; both fields are null until set.
     */
    class Params {
        public String name;
        public String value;
    }

    /**
     * Takes its input as a Params pair.
     */
    void generateUploadFileFeed2(Params params);

    /**
     * Create a URL link indicating a web resource.
     *
     * @param appId the id indicating the owner App
     * @param parentFolder the target folder
     * @param url the url that links to a web resource file
     * @param displayName the name of the resource as displayed
     * @param privateFile {@code true} indicating to create a private file, {@code false} otherwise
     * @param context the current chat context this operation belonged to
     * @param callback the callback to receive the result
     */
    ApiResponse createUrlFile3(String appId, FolderItem parentFolder, String url,
                                  String displayName, boolean privateFile, Conversation context,
                                  ResultCallback<FileItem> callback);


    /**
     * Create a clip of an existing resource file.
     *
     * @param parentFolder the target folder
     * @param fileId the id indicating the source file
     * @param url the url of the clip
     * @param fromPosition the clip's start position
     * @param endPosition the clip's end position
     * @param displayName the name of the resource as displayed
     * @param description the description to the clip file
     * @param thumbnailPosition the position of thumbnail
     * @param privateFile {@code true} indicating to create a private file, {@code false} otherwise
     * @param context the current chat context this operation belonged to
     * @param callback the callback to receive the result
     */
    void createClipFile(FolderItem parentFolder, String fileId, String url,
                         long fromPosition, long endPosition,
                         String displayName, String description, long thumbnailPosition,
                         boolean privateFile, Conversation context,
                         ResultCallback<FileItem> callback);


    /**
     * Create a location link.
     *
     * @param appId the id indicating the owner App
     * @param parentFolder the target folder
     * @param address the address of the location
     * @param displayName the name of the resource as displayed
     * @param longitude Longitude
     * @param latitude  Latitude
     * @param infoMap  Other information
     * @param extra extra values
     * @param privateFile {@code true} indicating to create a private file, {@code false} otherwise
     * @param context the current chat context this operation belonged to
     * @param callback the callback to receive the result
     */
    ApiResponse createLocationFile(String appId, FolderItem parentFolder, String address,
                                   String displayName, long longitude, long latitude,
                                   String infoMap,
                                   Map<String, String> extra,
                                   boolean privateFile, Conversation context,
                                   ResultCallback<FileItem> callback);

    /**
     * Create a web note link.
     *
     * @param parentFolder the target folder
     * @param url the url that links to a web resource file
     * @param displayName the name of the resource as displayed
     * @param width the width of web note
     * @param height the height of web note
     * @param thumbnailImage the thumbnail of web note
     * @param privateFile {@code true} indicating to create a private file, {@code false} otherwise
     * @param context the current chat context this operation belonged to
     * @param page_count the page count of web note
     * @param callback the callback to receive the result
     */
    void createWebNote(FolderItem parentFolder, String url,
                        String displayName, int width, int height, String thumbnailImage,
                        boolean privateFile, Conversation context, int page_count,
                        ResultCallback<FileItem> callback);

    /**
     * Create an image file.
     *
     * @param appId the id indicating the owner App
     * @param parentFolder the target folder
     * @param imgUrl the url of the image
     * @param fileName the name of the file
     * @param fileSize the size of the file
     * @param expiration the expiration
     * @param thumbUrl the url of the thumbnail
     * @param appData the app data
     * @param privateFile {@code true} indicating to create a private file, {@code false} otherwise
     * @param context the current chat context this operation belonged to
     * @param callback the callback to receive the result
     */
    ApiResponse createImageFile4(String appId, FolderItem parentFolder, String imgUrl,
                                String fileName, long fileSize, long expiration, String thumbUrl,
                                String appData,
                                boolean privateFile, Conversation context,
                                ResultCallback<FileItem> callback);


    /**
     * Create a new whiteboard file.
     *
     * @param parentFolder the target folder
     * @param width the width of whiteboard file
     * @param height the height of whiteboard file
     * @param displayName the name of the resource as displayed
     * @param privateFile {@code true} indicating to create a private file, {@code false} otherwise
     * @param context the current chat context this operation belonged to
     * @param callback the callback to receive the result
     *
     */
    void createWhiteboardFile2(FolderItem parentFolder, int width, int height,
                               String displayName, boolean privateFile, Conversation context,
                               ResultCallback<FileItem> callback);

}
