/*
 * Handles the binder-list result for AbsMeetFragment's end-of-meet flow. Read-only binders are
 * removed first, and if none remain the meet ends directly; otherwise the end options are shown. A
 * fetch error also shows the end options.
 */
package app.meet.fragment;

import app.binder.BinderListPresenterImpl;
import app.interactor.ResultCallback;
import app.model2.UserBinder;

import com.belrazo.util.Log;

import java.util.List;

class BinderListCallback implements ResultCallback<List<UserBinder>> {
    final AbsMeetFragment fragment;

    BinderListCallback(AbsMeetFragment absMeetFragment) {
        this.fragment = absMeetFragment;
    }

    public void onSuccess(List<UserBinder> userBinders) {
        BinderListPresenterImpl.removeReadOnlyBinders(userBinders, 0);
        if (userBinders == null || userBinders.isEmpty()) {
            this.fragment.endDirectly();
            return;
        }
        Log.i("AbsMeetFragment", "buildEndOptions: save files");
        this.fragment.showEndOptions();
    }

    public void onError2(int i, String str) {
        Log.e("AbsMeetFragment", "retrieveBinders: errorCode={}, message={}", Integer.valueOf(i), str);
        this.fragment.showEndOptions();
    }
}
