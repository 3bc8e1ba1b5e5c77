/*
 * Models a signature document, a FileItem that is always treated as a server file. Its signees,
 * pages and workflow step are fetched with requests on the item's id, and several answers are
 * built on them: the next signee to act, the signees in order, the first page and the page count.
 * Status codes 30 (signing) and 40 (completed) drive isSigning, isCompleted and isClosed. Only the
 * id and object id travel through a Parcel, so everything else is read again after unparceling.
 */
package app.model2;

import app.network.SdkClient;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.binder2.TeamUtils;
import app.model2.ApiClient;
import protocol.ApiResponse;
import protocol.Request;
import protocol.ResponseData;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class SignDocument extends FileItem
                                   implements Parcelable {

  public long getFileSize() {
    return super.getLongProperty("file_size");
  }

  public FileResource getConvertedPdfWithCoc() {
    FileResource result = null;
    final String id = getStringProperty("converted_pdf_with_coc_resource");
    // A new FileResource is built on each call; null when the id is null or empty.
    if (id != null && !id.equals("")) {
      result = new FileResource();
      result.setId(id);
      result.setObjectId(objectId);
    }
    return result;
  }

  public String getConvertedFile() {
    return super.getStringProperty("converted_file");
  }

  public FileResource getConvertedPdf() {
    FileResource result = null;
    final String id = getStringProperty("converted_pdf_resource");
    // Same rule as getConvertedPdfWithCoc, for the converted PDF resource.
    if (id != null && !id.equals("")) {
      result = new FileResource();
      result.setId(id);
      result.setObjectId(objectId);
    }
    return result;
  }

  public Submission getNextPendingSignee() {
    // The signees are fetched again on each call. In signing order, the first unsubmitted signee
    // in list order is next. Otherwise the user's own signee goes first if unsubmitted, then the
    // first unsubmitted signee whose actor's group the user has team access to, then any
    // unsubmitted one. Null when all have submitted or there are none.
    final List<Submission> signees = getSignees();

    if (isSignByOrder()) {
      for (Submission sd : signees) {
        if (!sd.isSubmitted()) return sd;
      }
    } else {
      final Submission self = getMySignee();
      if (self != null && !self.isSubmitted()) return self;

      // find 1 belongs to TEAMS my teams
      for (Submission sd : signees) {
        User u = sd.getActor();
        // A signee without an actor cannot be matched to a team and is skipped here, though the
        // last loop can still return it.
        if (u == null) continue;
        final String group_id = u.getGroupId();
        if (TeamUtils.hasTeamAccess(group_id)) {
          if (!sd.isSubmitted()) return sd;
        }
      }
      // no available teams? lets get 1 first non-submitted
      for (Submission sd : signees) {
        if (!sd.isSubmitted()) {
          return sd;
        }
      }
    }

    return null;
  }

  public String getCustomFolderName() {
    return super.getStringProperty("custom_folder_name");
  }

  public String getDescription() {
    return super.getStringProperty("description");
  }

  public long getDueDate() {
    return super.getLongProperty("due_date");
  }

  public String getOrderNumber() {
    return super.getStringProperty("order_number");
  }

  public List<Submission> getSignees() {
    // Each call sends a new request with a fresh request id and returns the list the callback
    // fills; the list stays empty unless the response status is SUCCESS.
    List<Submission> signees = new ArrayList<>();
    final String id = UUID.randomUUID().toString();
    Request list = new Request("RETRIEVE_LIST");
    list.setRequestId(id);
    list.setItemId(super.binder);
    list.setObjectId(objectId);
    list.put("property", "signee");
    ApiClient.sendRequest(list, new SdkClient.ErrorCallback() {
      @Override
      public void onError(ApiResponse response, String message) {
        collectSignees(signees, response, message);
      }
    });
    return signees;
  }

  private void collectSignees(List<Submission> signees, ApiResponse response, String message) {
    if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
      final ResponseData data = response.getData();
      final List<ResponseData> signee_datas = data.getList("signee");
      for (ResponseData item : signee_datas) {
        // Null entries are skipped; each signee becomes an unfetched Submission in the same
        // binder, holding the id from the response.
        if (item == null) continue;
        final String sid = item.getString("id");
        final Submission s = new Submission();
        s.setId(sid);
        s.setObjectId(objectId);
        signees.add(s);
      }
    }
  }

  public List<Submission> getSigneesWithPages() {
    final List<Submission> result = new ArrayList<>();
    final List<Submission> list = getSignees();
    for (Submission sd : list) {
      // Keeps only the signees with at least one element, in list order.
      if (sd.getElementsCount() > 0) {
        result.add(sd);
      }
    }
    return result;
  }

  public String getOriginalFileName() {
    String name = super.getStringProperty("original_file_name");
    // An empty original_file_name falls back to name, which this class reads directly, without
    // FileItem's first-page fallback.
    return TextUtils.isEmpty(name) ? getName() : name;
  }

  /** When the document was completed; 0 while it is not. */
  public long getCompletedTime() {
    return super.getLongProperty("completed_time");
  }

  /** The signees in signing order: by order number, unnumbered ones last, ties in list order. */
  public List<Submission> getOrderedSignees() {
    List<Submission> ordered = new java.util.ArrayList<>(getSignees());
    // Collections.sort is stable, so signees with equal order numbers keep their list order.
    java.util.Collections.sort(ordered, new java.util.Comparator<Submission>() {
      @Override
      public int compare(Submission a, Submission b) {
        return Double.compare(orderOf(a), orderOf(b));
      }
    });
    return ordered;
  }

  /**
   * Order numbers are parsed as decimals, so "2" sorts before "10" as 2.0 and 10.0; a null or
   * unparsable one throws and maps to Double.MAX_VALUE, which puts it last. Example: "3", "", "1"
   * sort to "1", "3", "".
   */
  private static double orderOf(Submission signee) {
    try {
      return Double.parseDouble(signee.getOrderNumber());
    } catch (RuntimeException e) {
      return Double.MAX_VALUE;
    }
  }

  public int getSignStatus() {
    return super.getIntProperty("status");
  }

  /**
   * Kept apart from FileItem's private creatorUser, which this class cannot reach.
   */
  private BoardCollaborator creatorUser2;

  @Override
  public BoardCollaborator getCreator() {
    String id = super.getStringProperty("creator");
    if (!TextUtils.isEmpty(id)) {
      // Same reuse rule as FileItem.getCreator: reused while the id matches, rebuilt when it
      // changes, dropped when the property is empty.
      if (creatorUser2 == null || !Objects.equals(creatorUser2.getId(), id)) {
        creatorUser2 = new BoardCollaborator();
        creatorUser2.setId(id);
        creatorUser2.setObjectId(objectId);
      }
    } else {
      creatorUser2 = null;
    }
    return creatorUser2;
  }

  public String getTemplateDescription() {
    return super.getStringProperty("template_description");
  }

  public String getTemplateName() {
    return super.getStringProperty("template_name");
  }

  private WorkflowStep workflowStep;

  /** The sequence that finds this sign object through a step's view token. */
  public long getESignObjectId() {
    return getSequence();
  }

  /** The temp binder that the signature's flow step was edited in; null when the step names none. */
  public Board getTempBinder() {
    // Goes through getWorkflowStep, which sends a request when no step is cached yet.
    WorkflowStep step = getWorkflowStep();
    String tmpBoardId = step == null ? null : step.getTmpBoardId();
    return TextUtils.isEmpty(tmpBoardId) ? null : new Board(tmpBoardId);
  }

  /** Whether the signature's flow step is a to-do step; false when it belongs to no step. */
  public boolean isTodoStep() {
    WorkflowStep step = getWorkflowStep();
    return step != null && step.isTodoStep();
  }

  public WorkflowStep getWorkflowStep() {
    // The list is read right after sendRequest returns: a step is cached only if the callback has
    // added one by then; otherwise null is returned and the next call asks again.
    if (workflowStep == null) {
      final List<WorkflowStep> list = new ArrayList<>();
      Request request = new Request("GET_WORKFLOW_STEP_BY_BASE_OBJECT");
      request.setRequestId(UUID.randomUUID().toString());
      request.setObjectId(objectId);
      // The step is looked up by the document's own item id as its base object.
      request.put("base_object_id", binder);
      ApiClient.sendRequest(request, new SdkClient.ErrorCallback() {
        @Override
        public void onError(ApiResponse response, String message) {
          collectWorkflowStep(list, response, message);
        }
      });
      if (list.isEmpty()) return null;
      workflowStep = list.get(0);
    }
    return workflowStep;
  }

  @Override
  public BinderPage getFirstPage() {
    // Unlike FileItem, the first page comes from the fetched page list, so each call sends a
    // request; null when the list is empty.
    final List<BinderPage> list = getPages();
    return list.size() > 0 ? list.get(0) : null;
  }

  /** Whether the first page keeps its notes saved automatically (its "auto_save_note" tag). */
  public boolean isAutoSaveNote() {
    final BinderPage first = getFirstPage();
    return first != null && first.isAutoSaveNote();
  }

  public boolean hasCustomFolder() {
    return super.getBooleanProperty("has_custom_folder");
  }

  @Override
  public long getCreatedTime() {
    return super.getLongProperty("created_time");
  }

  public boolean isCompleted() {
    return getSignStatus() == 40;
  }

  @Override
  public String getName() {
    return super.getStringProperty("name");
  }

  public boolean isNotCompleted() {
    return !isCompleted();
  }

  public boolean isClosed() {
    // True in either state 30 or 40.
    return isSigning() || isCompleted();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public FileResource getOriginalResource() {
    // Same rule as FileItem's version, on the shared originalResource field.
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

  public boolean isSigning() {
    return getSignStatus() == 30;
  }

  public boolean isSignByOrder() {
    return super.getBooleanProperty("sign_by_order");
  }

  @Override
  public int getPageCount() {
    // Counts the fetched pages rather than reading page_count, so each call sends a request.
    return getPages().size();
  }

  @Override
  public List<BinderPage> getPages() {
    List<BinderPage> pages = new ArrayList<>();
    final String id = UUID.randomUUID().toString();
    Request list = new Request("RETRIEVE_LIST");
    list.setRequestId(id);
    list.setItemId(super.binder);
    list.setObjectId(objectId);
    list.put("property", "pages");
    ApiClient.sendRequest(list, new SdkClient.ErrorCallback() {
      @Override
      public void onError(ApiResponse response, String message) {
        collectPages(pages, response, message);
      }
    });
    return pages;
  }

  private void collectPages(List<BinderPage> pages, ApiResponse response, String message) {
    if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
      final ResponseData data = response.getData();
      final List<ResponseData> page_datas = data.getList("pages");
      for (ResponseData item : page_datas) {
        if (item == null) continue;
        final String bpid = item.getString("id");
        final BinderPage bp = new BinderPage();
        bp.setId(bpid);
        bp.setObjectId(objectId);
        pages.add(bp);
      }
    }
  }

  private void collectWorkflowStep(List<WorkflowStep> list, ApiResponse response, String message) {
    if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
      final ResponseData data = response.getData();
      if (data != null) {
        data.getString("workflow_id");
        String stid = data.getString("step_id");

        // Only step_id is used; a response without one leaves the list empty.
        if (!TextUtils.isEmpty(stid)) {
          WorkflowStep step = new WorkflowStep(objectId, stid);
          list.add(step);
        }
      }
    }
  }

  /** The binder the document is in. */
  public Board getBoard() {
    return new Board(objectId);
  }

  public boolean isPreviewEnabled() {
    return super.getBooleanProperty("is_preview_enabled");
  }

  public boolean isTemplate() {
    return super.getBooleanProperty("is_template");
  }

  public Submission getMySignee() {
    // A new Submission is built on each call; null when my_signee is empty.
    Submission submission = null;
    String id = super.getStringProperty("my_signee");
    if (!TextUtils.isEmpty(id)) {
      submission = new Submission();
      submission.setId(id);
      submission.setObjectId(objectId);
    }
    return submission;
  }

  @Override
  public long getUpdatedTime() {
    return super.getLongProperty("updated_time");
  }

  @Override
  public boolean isDeleted() {
    return super.getBooleanProperty("is_deleted");
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order, id then object id, must match the read order in CREATOR.
    dest.writeString(getId());
    dest.writeString(getObjectId());
  }

  public static final Creator<SignDocument> CREATOR = new Creator<SignDocument>() {
    @Override
    public SignDocument createFromParcel(Parcel in) {
      final String id = in.readString();
      final String client_id = in.readString();
      final SignDocument document = new SignDocument();
      document.setId(id);
      document.setObjectId(client_id);
      return document;
    }

    @Override
    public SignDocument[] newArray(int size) {
      return new SignDocument[size];
    }
  };

  @Override
  public boolean isServerFile() {
    // Always true, whatever is_server_file holds.
    return true;
  }

  /** Only its creator may delete the document. */
  public boolean canDelete() {
    BoardCollaborator creator = getCreator();
    return creator != null && creator.isMyself2();
  }

  public boolean isLocked() {
    return getBooleanProperty("is_locked");
  }

  /** The id of the flow binder whose completed files this signature filed into its own folder. */
  public String getWorkflowBinderId() {
    return super.getStringProperty("workflow_binder_id");
  }
}
