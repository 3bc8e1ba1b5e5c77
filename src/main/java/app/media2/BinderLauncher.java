/*
 * Opens AnonymousJoinFragment inside an MXStackActivity for a binder and returns true only when it
 * launched. Both methods first need notification info to be accessible, then one of three video
 * conditions. launchBinderIfAllowed also refuses restricted sessions and passes a copy of the
 * binder. launchBinderWithArgs passes fragment arguments built from the given strings.
 */
package app.media2;

import app.interactor.AppContext;

import android.content.Context;
import android.os.Bundle;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;

import app.binder2.MepCoreManager;
import app.meet.fragment.AnonymousJoinFragment;
import app.meet3.MeetParticipant;
import app.model2.UserBinder;

import org.parceler.Parcels;

public class BinderLauncher {
    public static boolean launchBinderIfAllowed(UserBinder binder, Context context) {
        if (AppContext.getSessionState().isRestricted()) return false;
        if (!MepCoreManager.getInstance().getNotificationManager().canAccessInfo()) return false;

        // && binds tighter than ||, so this reads as (settings enabled and SR) or (settings
        // disabled and participant video on) or all video on. For example, disabled settings with
        // only all-video on still launch.
        if (new MeetParticipant(binder).getSettings().isEnabled() && binder.isSr() ||
            !new MeetParticipant(binder).getSettings().isEnabled() && binder.isParticipantVideoOn() ||
            binder.hasAllVideoOn()) {
            Bundle bundle = new Bundle();
            UserBinderVO binderVO = new UserBinderVO();
            binderVO.copyFrom(binder);
            // Parcels.wrap turns the VO into a Parcelable so the Bundle can carry it under the key
            // UserBinderVO.
            bundle.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
            UiUtils.startStackWithFragmentClass(context, MXStackActivity.class, AnonymousJoinFragment.class, bundle);
            return true;
        }

        return false;
    }

    /**
     * Unlike launchBinderIfAllowed, this does not check whether the session is restricted, and it
     * sends no copy of the binder.
     */
    public static boolean launchBinderWithArgs(UserBinder b, Context context, String domain, String packageName, String sessionId, String avatarUrl) {
        if (!MepCoreManager.getInstance().getNotificationManager().canAccessInfo()) return false;

        if (new MeetParticipant(b).getSettings().isEnabled() && b.isSr() ||
            !new MeetParticipant(b).getSettings().isEnabled() && b.isParticipantVideoOn() ||
            b.hasAllVideoOn()) {
            Bundle args = AnonymousJoinFragment.createArguments(domain, packageName, sessionId, avatarUrl);
            UiUtils.startStackWithFragmentClass(context, MXStackActivity.class, AnonymousJoinFragment.class, args);
            return true;
        }

        return false;
    }
}
