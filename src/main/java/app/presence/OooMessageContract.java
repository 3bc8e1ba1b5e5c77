package app.presence;

import app.page.Presenter;

/**
 * 个人状态信息|定义
 */
public interface OooMessageContract extends Presenter<OooMessageView, Void> {

    /**
     * 更新自定义消息
     *
     * @param status    用户状态
     * @param title     标题
     * @param subTitle  副标题
     */
    void updateCustomMessage(int status, String title, String subTitle);

}
