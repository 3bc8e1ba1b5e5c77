/*
 * Reads a feed item's properties and turns its references into model objects: the base object id
 * and its type code become a typed entity, and the base object feed id becomes a Feed kept between
 * calls. getCommentCount builds on getBaseObject, so a page's own comment count wins over the
 * item's total.
 */
package app.model2;

import android.text.TextUtils;

import app.model2.ApiClient;

import java.util.Objects;

public class FeedEntry extends TaskEntity {

  /**
   * Cached type code; 0 stands for not read yet, so an item whose type is 0 or missing reads the
   * property again on every call.
   */
  private int baseObjectType = 0;
  private Feed baseObjectFeed;

  @Override
  public String getStatus() {
    return super.getStringProperty("board_id");
  }

  @Override
  public long getDueTime() {
    return super.getLongProperty("due_date");
  }

  @Override
  public long getCreatedTime() {
    return super.getLongProperty("created_time");
  }

  /**
   * Builds a new, unfetched object on every call with only its id and object id set; returns null
   * for an empty id or for a type code other than 10 to 90 in steps of 10.
   */
  public Entity getBaseObject() {
    String id = super.getStringProperty("base_object");
    if (TextUtils.isEmpty(id)) {
      return null;
    }

    int type = getBaseObjectType();
    if (type == 10) {
      Note note = new Note();
      note.setId(id);
      note.setObjectId(objectId);
      return note;
    } else if (type == 20) {
      BinderPage page = new BinderPage();
      page.setId(id);
      page.setObjectId(objectId);
      return page;
    } else if (type == 30) {
      CommentPositionBinder comment = new CommentPositionBinder();
      comment.setId(id);
      comment.setObjectId(objectId);
      return comment;
    } else if (type == 40) {
      Todo todo = new Todo();
      todo.setId(id);
      todo.setObjectId(objectId);
      return todo;
    } else if (type == 50) {
      SignDocument document = new SignDocument();
      document.setId(id);
      document.setObjectId(objectId);
      return document;
    } else if (type == 60) {
      UserBinder binder = new UserBinder();
      binder.setId(id);
      // Type 60 names one of the user's binders, so it is read under the user's object id rather
      // than this item's.
      binder.setObjectId(ApiClient.getUserObjectId());
      return binder;
    } else if (type == 70) {
      FileItem fileItem = new FileItem();
      fileItem.setId(id);
      fileItem.setObjectId(objectId);
      return fileItem;
    } else if (type == 80) {
      return Transaction.create(objectId, id);
    } else if (type == 90) {
      Workflow workflow = new Workflow();
      workflow.setId(id);
      workflow.setObjectId(objectId);
      return workflow;
    }

    return null;
  }

  public int getBaseObjectType() {
    if (baseObjectType == 0) baseObjectType = super.getIntProperty("base_object_type");
    return baseObjectType;
  }

  /**
   * For example, a base object of type 20 is a BinderPage, so the page's comment count is used;
   * any other type, or none, falls back to total_comments.
   */
  public int getCommentCount() {
    Entity baseObject = this.getBaseObject();
    if (baseObject instanceof BinderPage)
      return ((BinderPage) baseObject).getCommentsCount();
    else {
      return getTotalComments();
    }
  }

  public Feed getBaseObjectFeed() {
    String id = super.getStringProperty("base_object_feed");

    if (!TextUtils.isEmpty(id)) {
      // The Feed is kept while its id matches the property, rebuilt when the id changes, and
      // dropped when the property is empty.
      if (baseObjectFeed == null || !Objects.equals(id, baseObjectFeed.getId())) {
        baseObjectFeed = new Feed();
        baseObjectFeed.setId(id);
        baseObjectFeed.setObjectId(objectId);
      }
    } else {
      baseObjectFeed = null;
    }
    return baseObjectFeed;
  }

  public int getTotalComments() {
    return super.getIntProperty("total_comments");
  }

  public boolean isTodo() {
    return super.getBooleanProperty("flow_is_todo");
  }

  public boolean isBookmarked() {
    return super.getBooleanProperty("is_bookmarked");
  }

  public boolean isImageAttachment() {
    return super.getBooleanProperty("is_image_attachment");
  }
}
