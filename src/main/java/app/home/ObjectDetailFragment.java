package app.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.parceler.Parcels;

import app.model2.User;
import app.res.R;

import com.belrazo.binder.ui.vo.UserObjectVO;

/**
 * The details of one user that a list hands over as a "UserObjectVO": the user's name and email.
 */
public class ObjectDetailFragment extends Fragment {

    private User user;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            UserObjectVO vo = Parcels.unwrap(args.getParcelable(UserObjectVO.NAME));
            if (vo != null) {
                user = vo.toUserObject();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_object_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (user != null) {
            ((TextView) view.findViewById(R.id.object_detail_name)).setText(user.getDisplayName());
            ((TextView) view.findViewById(R.id.object_detail_email)).setText(user.getEmail());
        }
    }
}
