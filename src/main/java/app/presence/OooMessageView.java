package app.presence;

import app.page.BaseView;

/**
 * 个人状态信息|视图
 */
public interface OooMessageView extends BaseView {

    /**
     * 更新失败
     */
    void onUpdateFailed();

    /**
     * 关闭
     */
    void close();


}
