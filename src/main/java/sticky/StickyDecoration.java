package sticky;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import stickyheader.HeaderProvider;

/**
 * Group headers of a list: rows that share a header title form a group, the first row of each
 * group gets room above it for its header, and the header of the group at the top stays pinned
 * to the top of the list (pushed up by the next group's header). Header views are made by the
 * HeaderProvider and kept until invalidateHeaders.
 */
public class StickyDecoration extends RecyclerView.ItemDecoration {

    private final HeaderProvider provider;
    private final int headerHeight;
    private final Paint background = new Paint();
    private final Map<Integer, View> headers = new HashMap<>();

    private StickyDecoration(HeaderProvider provider, int headerHeight, int headerColor) {
        this.provider = provider;
        this.headerHeight = headerHeight;
        background.setColor(headerColor);
    }

    /** Makes the header views anew, after the list's rows changed. */
    public void invalidateHeaders() {
        headers.clear();
    }

    private boolean isGroupStart(int position) {
        if (position < 0) {
            return false;
        }
        String title = provider.getHeaderTitle(position);
        if (title == null) {
            return false;
        }
        return position == 0 || !TextUtils.equals(title, provider.getHeaderTitle(position - 1));
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        outRect.set(0, isGroupStart(parent.getChildAdapterPosition(view)) ? headerHeight : 0, 0, 0);
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position < 0 || provider.getHeaderTitle(position) == null) {
                continue;
            }
            int top;
            if (i == 0) {
                // The top group's header stays pinned, until the next group's header pushes it up.
                top = Math.max(parent.getPaddingTop(), child.getTop() - headerHeight);
                if (i + 1 < parent.getChildCount()) {
                    View next = parent.getChildAt(i + 1);
                    int nextPosition = parent.getChildAdapterPosition(next);
                    if (isGroupStart(nextPosition)) {
                        top = Math.min(top, next.getTop() - 2 * headerHeight);
                    }
                }
            } else if (isGroupStart(position)) {
                top = child.getTop() - headerHeight;
            } else {
                continue;
            }
            drawHeader(c, position, left, top, right);
        }
    }

    private void drawHeader(Canvas c, int position, int left, int top, int right) {
        c.drawRect(left, top, right, top + headerHeight, background);
        View header = headers.get(position);
        if (header == null) {
            header = provider.getHeaderView(position);
            if (header == null) {
                return;
            }
            header.measure(View.MeasureSpec.makeMeasureSpec(right - left, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(headerHeight, View.MeasureSpec.EXACTLY));
            header.layout(0, 0, right - left, headerHeight);
            headers.put(position, header);
        }
        c.save();
        c.translate(left, top);
        header.draw(c);
        c.restore();
    }

    /** Sets up a StickyDecoration. */
    public static class Builder {
        private final HeaderProvider provider;
        private int headerHeight;
        private int headerColor;

        private Builder(HeaderProvider provider) {
            this.provider = provider;
        }

        public static Builder create(HeaderProvider provider) {
            return new Builder(provider);
        }

        public Builder setHeaderHeight(int headerHeight) {
            this.headerHeight = headerHeight;
            return this;
        }

        public Builder setHeaderColor(int headerColor) {
            this.headerColor = headerColor;
            return this;
        }

        public StickyDecoration build() {
            return new StickyDecoration(provider, headerHeight, headerColor);
        }
    }
}
