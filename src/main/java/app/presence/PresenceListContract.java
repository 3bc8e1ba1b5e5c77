package app.presence;

import app.page.Presenter;

import java.util.List;

/**
 * 联系人状态列表|定义
 */
public interface PresenceListContract extends Presenter<PresenceStatusView, Void> {

    /**
     * 保存状态消息
     *
     * @param start         开始时间
     * @param end           结束时间
     * @param oooMessage    ooo消息
     * @param customMessage 自定义消息
     */
    void saveCustomMessage(long start, long end, OooMessage oooMessage, String customMessage);

    /**
     * OooMessage列表选择
     */
    void onPresenceSelected(OooMessage item);

    /**
     * 显示消息
     *
     * @param message 消息
     */
    void showMessage(String userId);

    /**
     * 获取Ooo消息列表
     *
     * @return ooo消息列表
     */
    List<OooMessage> getPresenceList();

    void resetMessages();

}
