package app.model2;

/**
 * A user as seen through a relation, adding relation and group status fields.
 */
final public class UserRelation extends User {

    public UserRelation(String binder, String client) {
        super(binder, client);
    }

    /** The link of the relation's social channel, if it has one. */
    public String getSocialUrl() {
        return getStringProperty("social_url");
    }

    /** The social channel type of the relation; empty when it has none. */
    public String getSocialType() {
        return getStringProperty("social_type");
    }

    public long getUpdatedTime() {
        return getLongProperty("updated_time");
    }

    /** The time that a relation's row shows: when the relation last changed. */
    public long getTimestamp() {
        return getUpdatedTime();
    }

    public int getRelationStatus() {
        return getIntProperty("relation_status");
    }

    public int getGroupUserStatus() { return getIntProperty("group_user_status"); }

    public boolean isGroupAdmin() { return getGroupUserStatus() == 40; }

    /**
     * A non-numeric or missing order_number maps to Integer.MAX_VALUE. So "7" gives 7, while "x"
     * or null sorts after every numbered entry.
     */
    public int getOrderNumberInt() {
        try {
            return Integer.parseInt((String) super.getStringProperty("order_number"));
        } catch(NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /** When the relation was first used: its created_time; 0 while that is not known yet. */
    public long getUsageTime() {
        return getLongProperty("created_time");
    }

    public long getInvitedTime() {
        return this.getLongProperty("invited_time");
    }

    @Override
    public String toString() {
        return "UserRelation{" +
                "mItemId='" + binder + '\'' +
                ", mUserId='" + getUserId() + '\'' +
                ", mStatus='" + getRelationStatus() + '\'' +
                '}';
    }

    /** The binder (the chat) that this relation belongs to. */
    public String getBinderId() {
        return getStringProperty("board_id");
    }

    /** A relation whose invitation is not accepted yet (status 100). */
    public boolean isPendingRequest() {
        return getRelationStatus() == 100;
    }
}
