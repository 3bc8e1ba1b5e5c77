/*
 * Shows one BinderInfo in an IconView. attachView pushes the resource's text fields into the view
 * at once, then takes an icon id from the image string and starts an asynchronous load. Board
 * resources download through BinderUtil, and group resources fetch a thumbnail through the profile
 * interactor. Load results reach the view only while it is still held; after cleanup drops it,
 * late callbacks are ignored.
 */
package presenter;

import app.page.Presenter;

import app.actionitems.BinderInfo;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.media2.BinderUtil;

import app.interactor.ResultCallback;

import app.interactor.MyProfileInteractorImpl;
/**
 * Fills an IconView from one BinderInfo. initialize must run before attachView, which reads
 * the resource straight away.
 */
public class IconPresenter implements Presenter<IconView, BinderInfo> {

    private IconView view;
    private BinderInfo resource;

    public void attachView(IconView view) {
        this.view = view;
        view.setCreator(resource.getName());
        // The subtitle is cleared here and set again below to the owner id, so the owner id is the
        // value that remains.
        view.setSubtitle(null);
        view.setParticipants(resource.getItems(), resource.getDescription());
        view.setTimestamp(resource.getTimestamp());
        view.setSubtitle(resource.getOwnerId());
        view.setAvatarUrl(resource.getSourceId());
        view.setDescription(resource.getSubtitle());
        String icon = resource.getImage();
        if (!TextUtils.isEmpty(icon)) {
            // For "a/b/xyz?t=1", the last slash is at 3, the name starts at 4, "?" is found at 7,
            // and substring(4, 7) gives "xyz".
            int startImageId = icon.lastIndexOf("/");
            int nameStart = startImageId + 1;
            // the icon id is the last path segment without its query part
            int endImageId = icon.indexOf("?", nameStart);
            // lastIndexOf never returns a value at or past the length, so this only rejects -1; an
            // image string with no "/" loads nothing.
            if (startImageId >= 0 && startImageId < icon.length()) {
                if (endImageId != -1) {
                    loadIcon(icon.substring(nameStart, endImageId));
                } else {
                    loadIcon(icon.substring(nameStart));
                }
            }
        }
    }

    @Override
    public void detachView() {
    }

    @Override
    public void cleanup() {
        this.view = null; // release view
    }

    @Override
    public void initialize(BinderInfo resource) {
        this.resource = resource;
    }

    private void loadIcon(String iconId) {
        // A board with an empty binder id falls through to the group check, and a resource that is
        // neither loads no icon.
        if (BinderInfo.isBoard(resource) && !TextUtils.isEmpty(resource.getBinderId())) {
            Log.d("Presenter", "loadIcon: board resource");
            BinderUtil.downloadResource(resource.getBinderId(), iconId, new ResultCallback<String>() {
                @Override
                public void onSuccess(String iconPath) {
                    // The view may have been released by cleanup before the download finishes.
                    if (view != null) {
                        view.showIcon(iconPath);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                }
            });
        } else if (BinderInfo.isGroup(resource)) {
            Log.d("Presenter", "loadIcon: group resource");
            app.interactor.MyProfileInteractorImpl.getInstance().getFlowThumbnail(iconId, new ResultCallback<String>() {
                @Override
                public void onSuccess(String iconPath) {
                    if (view != null) {
                        view.showIcon(iconPath);
                    }
                }

                @Override
                public void onError2(int errorCode, String errorMessage) {
                }
            });
        }
    }
}
