package com.belrazo.binder.ui.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import annotate.DateCallback;
import app.model2.BinderPage;
import app.model2.Entity;

/**
 * The page view's pager: one page fragment per entity of a BinderPagerAdapter. Swiping can be
 * turned off while a page is edited. It hands its core listener and page container listener on
 * to the adapter's page fragments.
 */
public class BinderPager extends ViewPager {

    /**
     * What a pager's pages report to the page view: moving between pages and the page loads,
     * and the sign and date input their annotations ask for.
     */
    public interface CorePagerListener {
        void onPageScrolled(int position, int offset);

        void onPageChanged();

        void scrollToPage(BinderPage entity);

        void goToNextPage();

        void goToPrevPage();

        void onEntitiesLoaded(List<Entity> entities);

        void onRefreshPage();

        void onPageTitleChanged();

        void onPageGroupOpen();

        void onReloadRequested();

        void onEntityChanged();

        void onSignatureSaved(String fullName, String initials);

        void setFullName(String fullName);

        void selectDate(DateCallback callback, String date);

        void showStrokeSettingButton(Integer color, float width);
    }

    private boolean pagingEnabled = true;
    private CorePagerListener corePagerListener;
    private PagerView.PagerViewListener pageContainerListener;

    public BinderPager(Context context) {
        super(context);
    }

    public BinderPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    public void setOnCorePagerListener(CorePagerListener listener) {
        this.corePagerListener = listener;
    }


    public void setOnPageContainerListener(PagerView.PagerViewListener listener) {
        this.pageContainerListener = listener;
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }

    /** Clears the annotation selection of the current page. */
    public void clearSelection() {
        BinderPagerAdapter adapter = binderAdapter();
        if (adapter != null && adapter.getCurrentFragment() != null) {
            adapter.getCurrentFragment().clearSelection();
        }
    }

    /** Moves to the entity's page, if the adapter holds it. */
    public void setEntity(Entity entity) {
        BinderPagerAdapter adapter = binderAdapter();
        if (adapter != null) {
            int position = adapter.positionOf(entity);
            if (position >= 0) {
                setCurrentItem(position, false);
            }
        }
    }

    public void showPage(BinderPage page) {
        setEntity(page);
    }

    public void setCurrentItemImmediately(int position) {
        setCurrentItem(position, false);
    }

    /** Back to the first page, before the adapter gets new pages. */
    public void reset() {
        setCurrentItem(0, false);
    }

    private BinderPagerAdapter binderAdapter() {
        PagerAdapter adapter = getAdapter();
        return adapter instanceof BinderPagerAdapter ? (BinderPagerAdapter) adapter : null;
    }
}
