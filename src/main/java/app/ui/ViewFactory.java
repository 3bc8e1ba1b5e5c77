package app.ui;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

/**
 * Makes the view that shows a piece of HTML text (a transaction's content, a step title) inside a
 * row. Links take the colour set last by setLinkColor; 0 keeps the theme's colour.
 */
public class ViewFactory {

    private static int linkColor = 0;

    public static void setLinkColor(int color) {
        linkColor = color;
    }

    public static View create(Context context, String html, boolean linksClickable, View.OnClickListener listener) {
        return createHtmlView(context, html, linksClickable, listener);
    }

    public static View createHtmlView(Context context, String html, boolean linksClickable, View.OnClickListener listener) {
        TextView view = new TextView(context);
        view.setText(html == null ? "" : Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT));
        if (linkColor != 0) {
            view.setLinkTextColor(linkColor);
        }
        if (linksClickable) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
        if (listener != null) {
            view.setOnClickListener(listener);
        }
        return view;
    }
}
