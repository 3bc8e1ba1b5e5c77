/*
 * Read-only view of a binder record: each getter reads a named Entity property on every call
 * without caching. The only local state is a UserBinder reference set from outside.
 */
package app.model2;

public class BinderEntity extends Entity {

    /**
     * Only held by reference; nothing in this class fills it, so it stays null until setBinderRef
     * or setUserBinder is called.
     */
    private UserBinder binderRef;

    public BinderEntity() {
        super();
    }

    public UserBinder getBinderRef() {
        return binderRef;
    }

    public String getBinder() {
        return super.getStringProperty("binder");
    }

    public String getTemplateBoardId() {
        return super.getStringProperty("template_board_id");
    }

    public String getTemplateVariableName() {
        return super.getStringProperty("template_variable_name");
    }

    public String getTemplateViewtoken() {
        return super.getStringProperty("template_board_viewtoken");
    }

    public String getName() {
        return super.getStringProperty("name");
    }

    /**
     * The order number is returned as a string, so anything that sorts by it compares text, not
     * numbers: "10" sorts before "9".
     */
    public String getOrderNum() {
        return super.getStringProperty("order_num");
    }

    public long getPictureSequence() {
        return super.getLongProperty("picture_sequence");
    }

    public long getSequence() {
        return super.getLongProperty("sequence");
    }

    public boolean hasBot() {
        return super.getBooleanProperty("has_bot");
    }

    public boolean isDeleted() {
        return super.getBooleanProperty("is_deleted");
    }

    public boolean isUnassignedClientOnly() {
        return super.getBooleanProperty("unassigned_client_only");
    }

    public void setBinderRef(UserBinder binder) {
        this.binderRef = binder;
    }

    /**
     * Shows only the name, so lists that render entities with toString display the binder's name.
     */
    @Override
    public String toString() {
        return getName();
    }

    public boolean isShareEnabled() {
        return getBooleanProperty("is_share_enabled");
    }

    /** setBinderRef, under the name the dashboard calls. */
    public void setUserBinder(UserBinder binder) {
        setBinderRef(binder);
    }

    public boolean isHidden() {
        return getBooleanProperty("is_hidden");
    }

    /** A deleted entity is no longer valid. */
    public boolean isInvalid() {
        return isDeleted();
    }
}
