package app.presence;

import app.page.Presenter;

import app.model2.Entity;

/**
 * 用户个人信息详情|定义
 */
public interface UserDetailContract extends Presenter<ChatListView, Void> {

    /**
     * 设置要加载共享聊天的用户或团队
     *
     * @param user 用户数据
     */
    void loadUser(Entity user);

}
