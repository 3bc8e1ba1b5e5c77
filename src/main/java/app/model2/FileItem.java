/*
 * Models a file in a binder, read by property from its item, plus two values held only locally: an
 * upload status and a progress set by callers. Referenced items (creator, first page, original
 * resource, parent folder, signature, transaction) become model objects keyed by the ids in the
 * properties, and most of them are kept while the id is unchanged. getName falls back to the first
 * page's name, and getDisplayName falls back to getName, so a file without its own name still
 * shows one. getPages asks for the page list with a RETRIEVE_LIST request on the file's item.
 */
package app.model2;

import app.network.SdkClient;
import android.text.TextUtils;

import app.model2.ApiClient;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;
import app.util.PathUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class FileItem extends Entity {

  protected FileResource originalResource;
  /**
   * Read as a fraction: getProgressPercent multiplies it by 100, and only while the status is 10.
   */
  private float progress;

  /**
   * Upload status set through setStatus and never read from the properties; 0, 10 and 30 are the
   * codes the methods below act on.
   */
  private int status = 0;
  private BinderPage firstPage;

  private String boardId;

  public void setProgress(float progress) {
    this.progress = progress;
  }

  public SignDocument toSignDocument() {
    SignDocument signDocument = new SignDocument();
    signDocument.setId(getId());
    signDocument.setObjectId(getObjectId());
    return signDocument;
  }

  /** A file that was sent by email only. */
  public boolean isEmailOnly() {
    return super.getBooleanProperty("is_email_only");
  }

  /** The type code of the binder that holds the file. */
  public int getBoardTypeCode() {
    return super.getIntProperty("board_type");
  }

  public String getBoardId() {
    // The first non-empty value is kept, whether it came from setBoardId or from board_id; while
    // it is empty the property is read again on each call.
    if (TextUtils.isEmpty(boardId)) {
      boardId = super.getStringProperty("board_id");
    }
    return boardId;
  }

  public int getStatus() {
    return status;
  }

  /** True unless an upload of this file is running or failed: status 0 (no upload seen) or 30 (done). */
  public boolean isUploaded() {
    return status == 0 || status == 30;
  }

  private BoardCollaborator creatorUser;

  /**
   * The kept collaborator is reused while its id matches creator, rebuilt when the id changes, and
   * dropped when the property is empty.
   */
  public BoardCollaborator getCreator() {
    String id = super.getStringProperty("creator");
    if (!TextUtils.isEmpty(id)) {
      if (creatorUser == null || !Objects.equals(creatorUser.getId(), id)) {
        creatorUser = new BoardCollaborator(objectId, id);
      }
    } else {
      creatorUser = null;
    }
    return creatorUser;
  }

  /** The extension of the file's name, without the dot; "" when it has none. */
  public String getExtension() {
    return PathUtils.getExtension(getName());
  }

  public String getCustomInfo() {
    return super.getStringProperty("custom_info");
  }

  public String getDisplayName() {
    FileResource resource = getOriginalResource();
    // The original resource's display name wins when it is non-empty after normalizing; otherwise
    // the file's own name is normalized and returned.
    String name = resource != null ? PathUtils.normalizeName(resource.getDisplayName()) : null;
    return TextUtils.isEmpty(name) ? PathUtils.normalizeName(getName()) : name;
  }

  public BinderPage getFirstPage() {
    String id = super.getStringProperty("first_page");
    if (!TextUtils.isEmpty(id)) {
      if (firstPage == null || !Objects.equals(id, firstPage.getId())) {
        firstPage = new BinderPage();
        firstPage.setId(id);
        firstPage.setObjectId(objectId);
      }
    } else {
      firstPage = null;
    }
    return firstPage;
  }

  public long getCreatedTime() {
    // A non-zero original_created_time wins; 0 falls back to created_time.
    long ct = getOriginalCreatedTime();
    return ct != 0 ? ct : super.getLongProperty("created_time");
  }

  public long getLastModifiedTime() {
    return super.getLongProperty("last_modified_time");
  }

  public String getName() {
    String name = super.getStringProperty("name");
    // With no name of its own, the file takes its first page's name; the result stays empty or
    // null when there is no first page.
    if (TextUtils.isEmpty(name)) {
      BinderPage firstPage = getFirstPage();
      if (firstPage != null) {
        name = firstPage.getName();
      }
    }
    return name;
  }

  public long getOriginalCreatedTime() {
    return super.getLongProperty("original_created_time");
  }

  public FileResource getOriginalResource() {
    String id = super.getStringProperty("original_resource");
    if (!TextUtils.isEmpty(id)) {
      if (originalResource == null || !Objects.equals(id, originalResource.getId())) {
        originalResource = new FileResource();
        originalResource.setId(id);
        originalResource.setObjectId(objectId);
      }
    } else {
      originalResource = null;
    }
    return originalResource;
  }

  private SignDocument originalSignature;

  public SignDocument getOriginalSignature() {
    String id = super.getStringProperty("original_signature");
    // Built once, the first time the property is non-empty, and then kept; it is not rebuilt when
    // the id changes or cleared when the property empties.
    if (originalSignature == null && !TextUtils.isEmpty(id)) {
      originalSignature = new SignDocument();
      originalSignature.setId(id);
      originalSignature.setObjectId(objectId);
    }
    return originalSignature;
  }

  public int getPageCount() {
    // The count is stored as a long and narrowed to int.
    return (int) super.getLongProperty("page_count");
  }

  /** The number of the file's pages, as getPageCount. */
  public int getCount() {
    return getPageCount();
  }

  public List<BinderPage> getPages() {
    // Each call sends a new request with a fresh request id; the returned list is the one the
    // callback adds to, and it stays empty unless the response status is SUCCESS. Null entries in
    // the response are skipped.
    List<BinderPage> pages = new ArrayList<>();
    String id = UUID.randomUUID().toString();
    Request list = new Request("RETRIEVE_LIST");
    list.setRequestId(id);
    list.setItemId(super.binder);
    list.setObjectId(objectId);
    list.put("property", "pages");
    ApiClient.sendRequest(list, new SdkClient.ErrorCallback() {
      @Override
      public void onError(ApiResponse response, String message) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
          final ResponseData data = response.getData();
          final List<ResponseData> page_datas = data.getList("pages");
          for (ResponseData item : page_datas) {
            if (item == null) continue;
            final String pid = item.getString("id");
            final BinderPage bp = new BinderPage();
            bp.setId(pid);
            bp.setObjectId(objectId);
            pages.add(bp);
          }
        }
      }
    });
    return pages;
  }

  private FolderItem parentFolder;

  public FolderItem getParentFolder() {
    String id = super.getStringProperty("parent");
    if (!TextUtils.isEmpty(id)) {
      if (parentFolder == null || !Objects.equals(parentFolder.getId(), id)) {
        parentFolder = new FolderItem();
        parentFolder.setId(id);
        parentFolder.setObjectId(objectId);
      }
    } else {
      parentFolder = null;
    }
    return parentFolder;
  }

  public String getPin() {
    return getStringProperty("pin");
  }

  public long getSequence() {
    return super.getLongProperty("sequence");
  }

  public int getCovertStatus() {
    return super.getIntProperty("file_covert_status");
  }

  public float getProgressPercent() {
    // For example, progress 0.42 at status 10 gives 42.0; status 30 gives 100 whatever the
    // progress; any other status gives 0.
    switch (status) {
      case 10:
        return progress * 100.0f;
      case 30:
        return 100.0f;
    }
    return 0;
  }

  private Transaction attachedTransaction;

  public Transaction getAttachedTransaction() {
    String id = super.getStringProperty("attached_transaction");
    // Same build-once rule as getOriginalSignature: created on the first non-empty id and then
    // kept.
    if (attachedTransaction == null && !TextUtils.isEmpty(id)) {
      attachedTransaction = new Transaction();
      attachedTransaction.setId(id);
      attachedTransaction.setObjectId(objectId);
    }

    return attachedTransaction;
  }

  public long getUpdatedTime() {
    return super.getLongProperty("updated_time");
  }

  public boolean hasOriginalResource() {
    return getOriginalResource() != null;
  }

  public Boolean hasOriginalSignature() {
    return super.getBooleanProperty("has_original_signature");
  }

  public boolean isAttachment() {
    return getBooleanProperty("is_attachment");
  }

  public boolean isDeleted() {
    return super.getBooleanProperty("is_deleted");
  }

  public boolean isInFolder(FolderItem folder) {
    FolderItem selfFolder = getParentFolder();
    // True for the same reference, which covers both being null, or for a non-null parent that
    // equals the given folder.
    return selfFolder == folder || selfFolder != null && selfFolder.equals(folder);
  }

  public boolean isCovertReady() {
    int status = getCovertStatus();
    // Conversion status 10 or 20 counts as ready; every other code does not.
    return status == 20 || status == 10;
  }

  public boolean isServerFile() {
    return super.getBooleanProperty("is_server_file");
  }

  public void setBoardId(String boardId) {
    this.boardId = boardId;
    // an item is read in the binder that holds it
    if (TextUtils.isEmpty(getObjectId())) {
      setObjectId(boardId);
    }
  }

  public void setStatus(int status) {
    this.status = status;
  }

  /** The same as getFirstPage. */
  public BinderPage getPage() {
    return getFirstPage();
  }
}
