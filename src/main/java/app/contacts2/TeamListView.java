/*
 * Callbacks that TeamDetailPresenter drives: team header, member preview with total count and more
 * flag, presence redraws, and recent shared sessions.
 */
package app.contacts2;

import app.model2.GroupMember;
import app.model2.Team;
import app.model2.UserBinder;
import app.page.BaseView;

import java.util.List;

public interface TeamListView extends BaseView {


    void showRecentSessions(List<UserBinder> sessions);

    void showMembers(List<GroupMember> items);

    void showTeamInfo(Team team);

    void showTeamMembers(List<GroupMember> members, boolean showViewAll, int totalMembers);


}
