/*
 * Builds a scrolling column of label and value pairs that describe one binder file. The "vo"
 * argument is unwrapped through ParcelUtils and turned into a FileItem. When the argument or the
 * file is missing, the column stays empty. Each pair is added by addRow, with the label placed
 * above its value.
 */
package fileinfo;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.media2.AppDateUtils;
import app.model2.BoardCollaborator;
import app.model2.FileItem;
import app.res.R;
import com.belrazo.binder.ui.vo.BinderFileVO;
import parcel.ParcelUtils;

/** The details of the file in the "vo" argument: name, pages, creator and dates. */
public class FileInfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(inflater.getContext());
        LinearLayout rows = new LinearLayout(inflater.getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        int pad = getResources().getDimensionPixelSize(R.dimen.pv_row_padding);
        rows.setPadding(pad, pad, pad, pad);
        scroll.addView(rows);

        Parcelable vo = getArguments() != null ? getArguments().getParcelable("vo") : null;
        BinderFileVO fileVO = ParcelUtils.unwrap(vo);
        FileItem file = fileVO != null ? fileVO.toBinderFile() : null;
        if (file != null) {
            addRow(rows, R.string.pv_file_name, file.getName());
            addRow(rows, R.string.pv_file_pages, String.valueOf(file.getPageCount()));
            // The creator row is left out when the file has no creator; the other rows are always
            // added.
            BoardCollaborator creator = file.getCreator();
            if (creator != null) {
                addRow(rows, R.string.pv_file_creator, creator.getName());
            }
            // Both times are formatted by AppDateUtils.formatDate.
            addRow(rows, R.string.pv_file_created, AppDateUtils.formatDate(file.getCreatedTime()));
            addRow(rows, R.string.pv_file_modified, AppDateUtils.formatDate(file.getUpdatedTime()));
        }
        return scroll;
    }

    private void addRow(LinearLayout rows, int labelId, String value) {
        TextView label = new TextView(rows.getContext());
        label.setText(labelId);
        // A null theme makes getColor resolve the colour without theme attributes.
        label.setTextColor(getResources().getColor(R.color.pv_label_text, null));
        TextView text = new TextView(rows.getContext());
        text.setText(value);
        // Bottom padding goes only on the value, which separates one pair from the next.
        text.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.pv_row_padding));
        rows.addView(label);
        rows.addView(text);
    }
}
