/*
 * List adapter for call-in entries that marks the entry matching a given location and number with
 * a check icon. newView inflates a row and stores its label and icon in a tag holder. bindView
 * reuses that holder to show the entry's element id and toggle the icon.
 */
package phone;

import app.res.R;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.ui.common.BaseListAdapter;

import app.model2.ElementRef;

public class ContactListAdapter extends BaseListAdapter<ElementRef> {

    /**
     * The pair to mark, fixed at construction.
     */
    private String selectedLocation;
    private String selectedNumber;
    public ContactListAdapter(Context context, String location, String number) {
        super(context);
        this.selectedLocation = location;
        this.selectedNumber = number;
    }


    @Override
    protected void bindView(View view, Context context, int i) {
        ElementRef item = this.getItem(i);
        ViewHolder vh = (ViewHolder)view.getTag();
        vh.bind(item);

    }

    @Override
    protected View newView(Context context, int i, ViewGroup viewGroup, int i1) {

        View view = LayoutInflater.from(context).inflate(R.layout.contact_list_item, viewGroup, false);
        ViewHolder vh = new ViewHolder();
        vh.label = view.findViewById(R.id.location);
        vh.icon = view.findViewById(R.id.check_icon);
        view.setTag(vh);
        return view;
    }

    private class ViewHolder{
        public TextView label;
        public ImageView icon;

        public void bind(ElementRef item) {
            label.setText(item.getElementId());
            // mark the entry that matches the current selection
            icon.setVisibility( TextUtils.equals(item.getElementId(), selectedLocation) &&
                    TextUtils.equals(item.getPageId(), selectedNumber) ? View.VISIBLE : View.GONE);

        }
    }
}
