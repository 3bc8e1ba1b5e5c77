package app.presence;

import app.home.PresenceView;

import app.model2.User;

/**
 * 联系人状态列表|视图
 */
public interface PresenceStatusView extends PresenceView {

    /**
     * 关闭
     */
    public void close();

    /**
     * 显示状态
     */
    public void showStatus(int status);

    /**
     * 显示用户详情
     *
     * @param user 用户
     */
    void showUserDetail(User user);

    /**
     * 显示loading
     */
    void showLoading();

}
