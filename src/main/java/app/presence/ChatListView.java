package app.presence;

import app.page.BaseView;

import java.util.List;

import app.model2.UserBinder;

/**
 * 聊天列表|定义
 */
public interface ChatListView extends BaseView {

    /**
     * 显示聊天列表
     *
     * @param binders 聊天列表
     */
    void showChats(List<UserBinder> binders);

}
