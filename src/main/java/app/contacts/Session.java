/*
 * Builds the member list in code from the fragment arguments and returns it from onCreateView. The
 * row at each position names the member at the same position of members, so the list's checked
 * positions map straight back to members. Preselection and the done handler both rely on that
 * shared index.
 */
package app.contacts;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import app.contact.ContactInfo;
import app.media2.DisplayNames;
import app.model.Payload;
import app.model2.Board;
import app.model2.BoardCollaborator;
import app.page.BaseFragment;
import app.res.R;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.EntityVO;
import parcel.ParcelUtils;

/**
 * The member picker of a binder search (InviteReceiver starts it for a "binder_search" broadcast):
 * the members of the binder under "BinderObjectVO", those under "extra_invited_members" checked;
 * done posts the checked ones as a Payload with code 208, which the search filter's shared-by
 * presenter takes.
 */
public class Session extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // With no arguments or no VO, board stays null and members is empty, so the list shows no
        // rows.
        BinderObjectVO vo = args == null ? null : (BinderObjectVO) ParcelUtils.unwrap(args.getParcelable("BinderObjectVO"));
        Board board = vo == null ? null : vo.toBinderObject();
        final List<BoardCollaborator> members = board == null ? new ArrayList<>() : board.getUsers(true);
        List<String> rows = new ArrayList<>();
        for (BoardCollaborator member : members) {
            rows.add(DisplayNames.contactDisplayNameForBinder(member, board));
        }
        final ListView list = new ListView(requireContext());
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_multiple_choice, rows));
        // Preselection matches by id: a member is checked when its id equals some entry's item id.
        // Members with a null id are never checked, and duplicate entries only check the same row
        // again.
        List<EntityVO> checked = args == null || args.getParcelable("extra_invited_members") == null ? null
                : (List<EntityVO>) ParcelUtils.unwrap((Parcelable) args.getParcelable("extra_invited_members"));
        if (checked != null) {
            for (int i = 0; i < members.size(); i++) {
                for (EntityVO c : checked) {
                    if (members.get(i).getId() != null && members.get(i).getId().equals(c.getItemId())) {
                        list.setItemChecked(i, true);
                    }
                }
            }
        }
        Button done = new Button(requireContext());
        done.setText(R.string.Done);
        // Walks members in list order, not in checking order: checking row 2 and then row 0 posts
        // members 0 and 2, in that order. With nothing checked, an empty list is posted.
        done.setOnClickListener(v -> {
            List<ContactInfo> picked = new ArrayList<>();
            for (int i = 0; i < members.size(); i++) {
                if (list.isItemChecked(i)) {
                    picked.add(new ContactInfo<>(members.get(i)));
                }
            }
            EventBus.getDefault().post(new Payload(picked, 208));
            getHostActivity().finish();
        });
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(done);
        // Zero height with weight 1 lets the list fill the space below the button.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }
}
