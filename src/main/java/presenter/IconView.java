package presenter;

import app.page.BaseView;

import app.actionitems.BinderInfo;

import java.util.List;

/**
 * Filled by IconPresenter. showIcon comes later, after an asynchronous icon load.
 */
public interface IconView extends BaseView {
    void showIcon(String iconPath);

    void setTimestamp(long timestamp);

    void setCreator(String name);

    void setDescription(String description);

    void setParticipants(List<BinderInfo.Attribute> items, String description);

    void setAvatarUrl(String memberId);

    void setSubtitle(String ownerId);
}
