/*
 * Shows one feed's details and acts as the view half of an IconPresenter. onCreate builds and
 * initializes the presenter from the BinderInfo stored in the arguments. onViewCreated binds the
 * widgets and then attaches this fragment, and the presenter pushes values back through the
 * IconView setters, which mostly hide their widget on empty input. setParticipants turns key/value
 * attributes plus optional extra HTML into one page for the web view. The presenter is detached
 * with the view and cleaned up and dropped in onDestroy; the widget fields are set only in
 * onViewCreated.
 */
package com.belrazo.mepsdk.subscription;

import app.actionitems.BinderInfo;
import app.interactor.AppContext;
import app.media2.DateTimeUtils;
import app.page.BaseFragment;
import app.res.R;

import presenter.IconPresenter;
import presenter.IconView;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.belrazo.binder.ui.webnote.MXWebView;

import java.util.List;

public class GeneralFeedDetailFragment extends BaseFragment implements IconView {

    private ImageView iconView;
    private TextView titleView, ownerView, countView;
    private TextView linkView;
    private TextView statusView;
    private MXWebView webView;

    /**
     * Returns null when no arguments were set, for example when the fragment was built without
     * newInstance.
     */
    private BinderInfo getFeedArgument() {
        if (getArguments() == null) {
            return null;
        }

        return getArguments().getParcelable("data");
    }

    /**
     * The feed goes into the arguments Bundle rather than a field, so the framework can hand it
     * back when it recreates the fragment.
     */
    static Fragment newInstance(BinderInfo data) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", data);
        Fragment fragment = new GeneralFeedDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void setTimestamp(long date) {
        // A zero timestamp hides the date view, but the text is still formatted and set either
        // way.
        countView.setVisibility(date != 0 ? View.VISIBLE : View.GONE);

        String dateStr = DateTimeUtils.formatRelativeDayShort(date);
        countView.setText(dateStr);
    }

    @Override
    public void setCreator(String creator) {
        titleView.setVisibility(TextUtils.isEmpty(creator) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(creator)) {
            titleView.setText(creator);
        }
    }

    @Override
    public void setDescription(String description) {
        // Unlike setCreator, the text is set even when empty, which clears any earlier value.
        linkView.setVisibility(!TextUtils.isEmpty(description) ? View.VISIBLE : View.GONE);
        linkView.setText(description);
    }

    @Override
    public void setParticipants(List<BinderInfo.Attribute> list, String html) {
        // 组织一段HTML
        StringBuffer buffer = new StringBuffer(100);

        // Each attribute becomes one span in a single paragraph, with keys and values HTML-escaped
        // so their characters show as text and are not read as tags. Example: key "a<b" and value
        // 5 give "<span>a&lt;b: <b>5</b></span></br>".
        if (list != null && !list.isEmpty()) {
            buffer.append("<p>");

            for (BinderInfo.Attribute attribute : list) {
                buffer.append("<span>");
                buffer.append(htmlText(attribute.getKey()));
                buffer.append(": <b>");
                buffer.append(htmlText(attribute.getValue()));
                buffer.append("</b>");
                buffer.append("</span></br>");
            }

            buffer.append("</p>");
        }

        // 拼接额外的HTML内容
        if (!TextUtils.isEmpty(html)) {
            // The extra html is appended without escaping, so it is rendered as markup after the
            // attribute paragraph.
            buffer.append(html);
        }

        // 设置HTML
        webView.setVisibility(TextUtils.isEmpty(buffer) ? View.GONE : View.VISIBLE);
        // With no attributes and no extra HTML the buffer stays empty, so the web view is hidden
        // and nothing is loaded.
        if (!TextUtils.isEmpty(buffer)) {
            // A null base URL with an explicit text/html type and utf-8 encoding renders the built
            // string directly as the page content.
            webView.loadDataWithBaseURL(null, buffer.toString(), "text/html", "utf-8", null);
        }
    }

    /**
     * String.valueOf turns null into the text "null" before escaping, so a missing key or value
     * shows that word instead of failing.
     */
    private static String htmlText(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    private IconPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The presenter is created and initialized before any view exists; it receives this
        // fragment as its view only in onViewCreated.
        presenter = new IconPresenter();

        BinderInfo data = getFeedArgument();
        presenter.initialize(data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_general_feed_detail, container, false);
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Detaching here stops the presenter from calling setters on the widgets of a destroyed
        // view. The presenter itself lives on until onDestroy, so a new view can attach to it.
        presenter.detachView();

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        iconView = view.findViewById(R.id.feed_icon);
        countView = view.findViewById(R.id.count);
        titleView = view.findViewById(R.id.title);
        ownerView = view.findViewById(R.id.owner);
        webView = view.findViewById(R.id.webView);
        statusView = view.findViewById(R.id.status);
        linkView = view.findViewById(R.id.link);

        // Attached last, after every widget field is assigned, because the setters the presenter
        // calls touch those fields.
        presenter.attachView(this);
    }

    @Override
    public void setAvatarUrl(String avatar) {
        statusView.setVisibility(!TextUtils.isEmpty(avatar) ? View.VISIBLE : View.GONE);
        statusView.setText(avatar);
    }

    @Override
    public void setSubtitle(String subtitle) {
        ownerView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(subtitle)) {
            // Wraps the subtitle in the By_XXX string resource.
            ownerView.setText(getString(R.string.By_XXX, subtitle));
        }
    }

    @Override
    public void showIcon(String icon) {
        // The request is tied to the application context, not to this fragment's lifecycle. The
        // default icon shows while loading and when loading fails.
        Glide.with(AppContext.getAppContext()).load(icon).placeholder(R.drawable.default_icon).error(R.drawable.default_icon).into(iconView);
    }
}
