/*
 * Stand-in for the external video service's meeting scheduler (the service can't be had here, see
 * zoom.ZoomAuthHelper): with the sign-in's token it makes the meet through the service stand-in
 * (app.meeting.zoomcall.ZoomCallViewModel, as call-now makes one), for an hour from the date it is
 * given (schedule_time, else now), with the topic a new meet takes; it invites the people it is given
 * (invitees, a call's peer call_peer_user) and shows the meet's details: its topic, its time and its
 * join link. The meet is kept among the user's meets, so the calendar lists it. Without a token, or
 * when the meet is refused, it says that the video service is not available.
 */
package zoom;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.contact.MeetInfo;
import app.core.UserModel;
import app.interactor.MyProfileInteractorImpl;
import app.interactor.ResultCallback;
import app.interactor.UserMeetsInteractor;
import app.meeting.zoomcall.ZoomCallViewModel;
import app.model2.UserBinder;
import app.request.ChatSearchRequest;
import app.res.R;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import parcel.ParcelUtils;
import resource.Resource;

public class ZoomSchedulerFragment extends Fragment {
    private static final long ONE_HOUR = 3_600_000L;

    private LinearLayout details;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        details = new LinearLayout(inflater.getContext());
        details.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        details.setPadding(padding, padding, padding, padding);
        return details;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        MeetInfo info = new MeetInfo();
        info.setTopic(getString(R.string.default_meet_name_format, MyProfileInteractorImpl.getInstance().getCurrentUser().getName()));
        long start = args.getLong("schedule_time", System.currentTimeMillis());
        info.setStartTime(new Date(start));
        info.setEndTime(new Date(start + ONE_HOUR));
        ZoomCallViewModel model = new ViewModelProvider(this).get(ZoomCallViewModel.class);
        model.getResponse().observe(getViewLifecycleOwner(), res -> {
            ZoomCallViewModel.StartResult result = res.getData();
            if (res.getStatus() == Resource.ResourceStatus.REQUESTING) {
                return;
            }
            if (result == null || result.getMeet() == null || !"RESPONSE_OK".equals(result.getCode())) {
                line(getString(R.string.nav_video_service_unavailable));
                return;
            }
            invite(result.getMeet(), args);
            showDetails(result.getMeet());
        });
        model.startMeet(info, args.getParcelable("client_token"));
    }

    /** The people the screen was opened for become the meet's invitees. */
    private static void invite(UserBinder meet, Bundle args) {
        List<String> userIds = new ArrayList<>();
        if (args.containsKey("invitees")) {
            List<EntityVO> members = ParcelUtils.unwrap(args.getParcelable("invitees"));
            for (EntityVO member : members) {
                if (member instanceof BinderMemberVO) {
                    userIds.add(((BinderMemberVO) member).toBinderMember().getUserId());
                }
            }
        }
        Object peer = args.getParcelable("call_peer_user");
        if (peer instanceof UserModel) {
            userIds.add(((UserModel) peer).getUser().getUserId());
        }
        if (!userIds.isEmpty()) {
            ChatSearchRequest invitees = new ChatSearchRequest();
            invitees.setUserIds(userIds);
            new UserMeetsInteractor().shareBinder(meet, null, invitees, false, false, null, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                }
            });
        }
    }

    private void showDetails(UserBinder meet) {
        line(meet.getMeetTopic());
        line(DateUtils.formatDateRange(getContext(), meet.getScheduledStartTime(), meet.getScheduledEndTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        line(meet.getVendorJoinMeetUrl());
    }

    private void line(String text) {
        if (details != null && getContext() != null) {
            TextView view = new TextView(getContext());
            view.setText(text);
            view.setTextIsSelectable(true);
            details.addView(view);
        }
    }
}
