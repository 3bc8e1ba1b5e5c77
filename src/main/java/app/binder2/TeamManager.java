/*
 * Fetches team members through a GroupInteractor and caches each team's list in memory by team id
 * for the life of the manager. fetchTeamMembers answers from the cache when it can. Otherwise it
 * asks the service's fetchTeamMembers2 and stores non-null results. fetchTeamsMembers issues one
 * fetchTeamMembers per team, merges the members by user id, and calls back once every team has
 * answered.
 */
package app.binder2;

import com.belrazo.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import app.interactor.GroupInteractor;
import app.interactor.ResultCallback;
import app.model2.GroupMember;
import app.model2.Team;
import app.model2.User;

/**
 * 专业团队业务管理类，提供专业团队相关API的封装实现
 *
 */
public class TeamManager {

    private final static String TAG = "MEPTeamManager";

    /**
     * 专业团队业务本地数据存储
     */
    private final Map<String, List<GroupMember>> teamMembersCache;

    private final GroupInteractor service;

    /**
     * 构造函数
     */
    public TeamManager(final GroupInteractor service) {
        this.service = service;
        this.teamMembersCache = new HashMap<String, List<GroupMember>>();
    }

    /***
     *  获取专业团队成员
     * @param team 请求参数
     * @param callback 请求回调
     */
    public void fetchTeamMembers(final Team team, final ResultCallback<List<GroupMember>> callback) {
        // team must not be null; its id is the cache key.
        final String teamId = team.getTeamId();
        Log.d(TAG, "fetchTeamMembers(), teamId={}", teamId);
        // A cached team answers synchronously, before this method returns.
        if (teamMembersCache.containsKey(teamId)) {
            if (callback != null)
                callback.onSuccess(teamMembersCache.get(teamId));
            return;
        }

        service.fetchTeamMembers2(team, new ResultCallback<List<GroupMember>>() {
            @Override
            public void onSuccess(List<GroupMember> item) {
                // A null result or an error is not cached, so the next call for that team asks the
                // service again.
                if (item != null) {
                    teamMembersCache.put(teamId, item);
                }
                if (callback != null) {
                    callback.onSuccess(item);
                }
            }

            @Override
            public void onError2(int errorCode, String message) {
                if (callback != null) {
                    callback.onError2(errorCode, message);
                }
            }
        });
    }

    /**
     * 获取多个专业团队的成员
     * @param teams 请求参数
     * @param callback 请求回调
     */
    public void fetchTeamsMembers(final Collection<Team> teams, final ResultCallback<Map<String, User>> callback) {
        // teams must not be null; its size sets how many answers are awaited.
        Log.d(TAG, "fetchTeamsMembers(), teamList size={}", teams.size());
        if (teams.size() > 0) {
            // The latch is used only as a counter and nothing waits on it. With three teams, the
            // third answer to arrive, success or error, brings the count to zero and fires
            // onSuccess.
            final CountDownLatch latch = new CountDownLatch(teams.size());
            final Map<String, User> members = new HashMap<String, User>();
            for(final Team team : teams) {
                fetchTeamMembers(team, new ResultCallback<List<GroupMember>>() {
                    @Override
                    public void onSuccess(List<GroupMember> users) {
                        if (users != null) {
                            for (User member : users) {
                                // Members are keyed by user id, so a user in several teams appears
                                // once. The last answer that holds that user decides which entry
                                // is kept.
                                members.put(member.getUserId(), member);
                            }
                        }
                        latch.countDown();
                        if (latch.getCount() == 0 && callback != null)
                            callback.onSuccess(members);
                    }

                    @Override
                    public void onError2(int code, String message) {
                        // A failed team still counts down, so the caller gets onSuccess with
                        // whatever members were collected; onError2 is never passed on.
                        latch.countDown();
                        if (latch.getCount() == 0 && callback != null)
                            callback.onSuccess(members);
                    }
                });
            }
        } else {
            // An empty collection answers at once with an empty map and no service calls.
            if (callback != null)
                callback.onSuccess(new HashMap<String, User>(0));
        }
    }
}
