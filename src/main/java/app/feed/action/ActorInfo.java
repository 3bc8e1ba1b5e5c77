package app.feed.action;

/**
 * The icon and label resources that a feed handler gives for one transaction subtype.
 */
public interface ActorInfo {
    int getIconRes();

    int getLabelRes();
}
