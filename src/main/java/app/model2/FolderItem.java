/*
 * Models a folder in a binder: its name and parent come from its properties, and its files and
 * subfolders are listed by RETRIEVE_LIST requests keyed by the folder's id under the binder's
 * object id. Each listed id becomes an unfetched FileItem or FolderItem in the same binder.
 */
package app.model2;

import app.network.SdkClient;
import android.text.TextUtils;

import app.model2.ApiClient;
import protocol.ApiResponse;
import protocol.Request;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FolderItem extends Entity {

  private List<FolderItem> subFolders;
  private List<FileItem> files;

  public String getName() {
    return super.getStringProperty("name");
  }

  public FolderItem getParent() {
    // A new FolderItem is built on each call; null when the folder has no parent id.
    FolderItem folder = null;
    String id = super.getStringProperty("parent");
    if (!TextUtils.isEmpty(id)) {
      folder = new FolderItem();
      folder.setId(id);
      folder.setObjectId(objectId);
    }
    return folder;
  }

  /** The folder's name under its parents' names, joined by "/". */
  public String getPath() {
    FolderItem parent = getParent();
    // The recursion stops at a folder with no parent: a folder Q1 under Docs gives Docs/Q1, and a
    // top-level folder gives just its name.
    return parent == null ? getName() : parent.getPath() + "/" + getName();
  }

  public long getSequence() {
    return super.getLongProperty("sequence");
  }

  public List<FileItem> getFiles() {
    // The list is created once and kept; each call appends the ids from a new response to it
    // without clearing it first, and returns that same list.
    if (files == null) {
      this.files = new ArrayList<>();
    }
    String requestId = UUID.randomUUID().toString();
    Request request = new Request("RETRIEVE_LIST");
    request.setRequestId(requestId);
    request.setObjectId(objectId);
    request.setItemId(getId());

    request.put("property", "files");
    ApiClient.sendRequest(request, new SdkClient.ErrorCallback() {
      @Override
      public void onError(ApiResponse response, String message) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
          // Nothing is added unless the status is SUCCESS and the data holds an id array.
          String[] ids = response.getStringArray("data");
          if (ids != null) {
            for (String id : ids) {
              FileItem file = new FileItem();
              file.setId(id);
              file.setObjectId(FolderItem.this.objectId);
              FolderItem.this.files.add(file);
            }
          }
        }
      }
    });
    return files;
  }

  public long getCreatedTime() {
    return super.getLongProperty("created_time");
  }

  public int getFilesCount() {
    return getIntProperty("files_count");
  }

  public List<FolderItem> getSubFolders() {
    if (subFolders == null) {
      this.subFolders = new ArrayList<>();
    }
    String requestId = UUID.randomUUID().toString();
    Request request = new Request("RETRIEVE_LIST");
    request.setRequestId(requestId);
    request.setObjectId(objectId);
    request.setItemId(getId());
    // Same flow as getFiles, using the folders property and adding FolderItem entries.
    request.put("property", "folders");
    ApiClient.sendRequest(request, new SdkClient.ErrorCallback() {
      @Override
      public void onError(ApiResponse response, String message) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
          String[] ids = response.getStringArray("data");
          if (ids != null) {
            for (String id : ids) {
              FolderItem file = new FolderItem();
              file.setId(id);
              file.setObjectId(FolderItem.this.objectId);
              FolderItem.this.subFolders.add(file);
            }
          }
        }
      }
    });
    return subFolders;
  }

  public int getFolderType() {
    return super.getIntProperty("folder_type");
  }

  public long getUpdatedTime() {
    return super.getLongProperty("updated_time");
  }

  public boolean isEmpty() {
    // Decided by the files_count property, not by the listed files; subfolders are not counted.
    return getFilesCount() <= 0;
  }
}
