package comments;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.model2.BinderPage;
import app.res.R;
import com.belrazo.binder.ui.vo.BinderPageVO;
import parcel.ParcelUtils;

/**
 * The comments of the page in the "BinderPageVO" argument: how many comments it has, and how many
 * of them are placed at a position on the page. Without a page it shows that there are none.
 */
public class CommentsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = getResources().getDimensionPixelSize(R.dimen.pv_row_padding);
        root.setPadding(pad, pad, pad, pad);

        Parcelable vo = getArguments() != null ? getArguments().getParcelable("BinderPageVO") : null;
        BinderPageVO pageVO = ParcelUtils.unwrap(vo);
        BinderPage page = pageVO != null ? pageVO.toBinderPage() : null;
        int comments = page != null ? page.getCommentsCount() : 0;
        int positioned = page != null ? page.getPositionCommentsCount() : 0;
        TextView count = new TextView(inflater.getContext());
        count.setText(getResources().getQuantityString(R.plurals.pv_comments, comments, comments));
        root.addView(count);
        TextView onPage = new TextView(inflater.getContext());
        onPage.setText(getResources().getQuantityString(R.plurals.pv_position_comments, positioned, positioned));
        root.addView(onPage);
        return root;
    }
}
