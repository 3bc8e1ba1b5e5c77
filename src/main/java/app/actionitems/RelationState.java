package app.actionitems;

import app.model2.ActionStep;

import java.util.List;

/**
 * Plain holder of relation counters and binder lists. Counters start at zero and lists stay null
 * until assigned.
 */
public class RelationState {

    /* total count */
    public int totalCount = 0;

    /* online count */
    public int onlineCount = 0;

    /* offline count */
    public int offlineCount = 0;

    /* unread count */
    public int unreadCount = 0;

    /* all binders */
    public List<ActionStep> allBinders;

    /* starred binders */
    public List<ActionStep> starredBinders;

    /* recent binders */
    public List<ActionStep> recentBinders;

    /* online binders */
    public List<ActionStep> onlineBinders;

    /* offline binders */
    public List<ActionStep> offlineBinders;

}
