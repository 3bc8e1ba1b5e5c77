package app.model2;

/**
 * A bot of a group: an item of the group object.
 */
public class GroupBot extends Entity {

    public GroupBot(String groupId, String itemId) {
        super(groupId, itemId);
    }
}
