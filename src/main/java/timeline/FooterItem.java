package timeline;

import android.view.View;
import android.widget.TextView;

import app.res.R;

/**
 * The row that ends an empty list: a title, a hint and, where given, the actions that clear the
 * filter and start a chat.
 */
public class FooterItem extends SingleRowAdapter {

    private int title;
    private int description;
    private View.OnClickListener clearAction;
    private View.OnClickListener chatAction;

    public FooterItem() {
        super(R.layout.timeline_footer_item);
    }

    /** A null action hides its button. */
    public void setContent(int title, int description, View.OnClickListener clearAction, View.OnClickListener chatAction) {
        this.title = title;
        this.description = description;
        this.clearAction = clearAction;
        this.chatAction = chatAction;
    }

    @Override
    protected void bind(View row) {
        TextView titleView = row.findViewById(R.id.timeline_item_title);
        TextView descriptionView = row.findViewById(R.id.timeline_item_description);
        if (title != 0) {
            titleView.setText(title);
        }
        if (description != 0) {
            descriptionView.setText(description);
        }
        bindAction(row.findViewById(R.id.timeline_item_action), clearAction);
        bindAction(row.findViewById(R.id.timeline_item_create_chat), chatAction);
    }

    private static void bindAction(View button, View.OnClickListener action) {
        button.setVisibility(action == null ? View.GONE : View.VISIBLE);
        button.setOnClickListener(action);
    }
}
