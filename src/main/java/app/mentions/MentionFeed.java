package app.mentions;

import app.model2.BoardCollaborator;
import app.model2.Note;

/**
 * One comment that mentions the user, as the mentions list shows it: where it was made, by whom,
 * when, and the comment itself.
 */
public class MentionFeed {

    private String objectId;
    private long sequence;
    private long createdTime;
    private BoardCollaborator creator;
    private String binderName;
    private String title;
    private String sourceName;
    private String binderId;
    private Note note;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public long getSequence() {
        return sequence;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    /** The time the list sorts by and removes before: when the comment was made. */
    public long getTimestamp() {
        return createdTime;
    }

    public BoardCollaborator getCreator() {
        return creator;
    }

    public void setCreator(BoardCollaborator creator) {
        this.creator = creator;
    }

    public String getBinderName() {
        return binderName;
    }

    public void setBinderName(String binderName) {
        this.binderName = binderName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getBinderId() {
        return binderId;
    }

    public void setBinderId(String binderId) {
        this.binderId = binderId;
    }

    /** The id that removes the mention: the board object that holds the comment. */
    public String getFeedId() {
        return objectId;
    }

    public Note getNote() {
        return note;
    }

    public void setNote(Note note) {
        this.note = note;
    }

    @Override
    public String toString() {
        return "MentionFeed{objectId=" + objectId + ", sequence=" + sequence + ", binderId=" + binderId + "}";
    }
}
