/*
 * Draws one signature field as a tinted box holding a sign icon, a badge icon and the field name,
 * inflated from a layout into this FrameLayout. setData stores the name, icon and two colours and
 * then calls setEnabled, which repaints everything from those stored colours. Because repainting
 * reads the stored colours, they must be set before setEnabled runs.
 */
package app.signature;

import app.interactor.AppContext;

import app.res.R;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class SignFieldView extends FrameLayout {

    private LayoutInflater inflater;
    private View rootView;
    private ImageView signIcon;
    private ImageView badgeIcon;
    private TextView fieldNameText;
    /**
     * Fill and border colour of the enabled background.
     */
    private int signColor;
    /**
     * Tint for the sign icon.
     */
    private int fieldColor;

    public SignFieldView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater from = LayoutInflater.from(context);
        this.inflater = from;
        // Inflating with this view as the parent attaches the layout children directly to this
        // view.
        View inflate = from.inflate(R.layout.sign_field_view, this);
        this.rootView = inflate;
        this.signIcon = (ImageView) inflate.findViewById(R.id.sign_icon);
        this.badgeIcon = (ImageView) this.rootView.findViewById(R.id.badge_icon);
        this.fieldNameText = (TextView) this.rootView.findViewById(R.id.field_name);
    }

    /**
     * Colours are stored before setEnabled so the repaint uses the new values rather than those
     * from an earlier call.
     */
    public void setData(String fieldName, int iconResId, int signColorValue, int fieldColorValue, boolean enabled) {
        TextView textView = this.fieldNameText;
        if (textView != null) {
            textView.setText(fieldName);
        }
        ImageView imageView = this.badgeIcon;
        if (imageView != null) {
            imageView.setImageResource(iconResId);
        }
        this.signColor = signColorValue;
        this.fieldColor = fieldColorValue;
        setEnabled(enabled);
    }

    public int getSignColor() {
        return this.signColor;
    }

    /**
     * Reads the name back from the label, so it returns whatever setData last set.
     */
    public String getSignFieldName() {
        return this.fieldNameText.getText().toString();
    }

    @Override // android.view.View
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Text and badge use the same enabled or disabled colour resource.
        int colorResource = AppContext.getColor(enabled ? R.color.sign_field_enabled : R.color.sign_field_disabled);
        int badgeColor = AppContext.getColor(enabled ? R.color.sign_field_enabled : R.color.sign_field_disabled);
        View view = this.rootView;
        if (view != null) {
            if (enabled) {
                // Enabled fields get a fresh rounded rectangle filled and stroked with signColor;
                // the corner radius reuses the border size dimension.
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(this.signColor);
                drawable.setCornerRadius(AppContext.getDimensionPixelSize(R.dimen.border_size));
                drawable.setStroke(1, this.signColor);
                this.rootView.setBackgroundDrawable(drawable);
            } else {
                view.setBackgroundResource(R.drawable.sign_field_disabled_bg);
            }
        }
        ImageView imageView = this.signIcon;
        if (imageView != null) {
            // INVISIBLE (4) rather than GONE hides the icon but keeps its space, so disabling does
            // not change the layout.
            imageView.setVisibility(enabled ? 0 : 4);
            this.signIcon.setColorFilter(this.fieldColor);
        }
        ImageView imageView2 = this.badgeIcon;
        if (imageView2 != null) {
            imageView2.setColorFilter(badgeColor);
        }
        TextView textView = this.fieldNameText;
        if (textView != null) {
            textView.setTextColor(colorResource);
        }
    }
}
