package com.belrazo.binder.ui.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import annotate.DateCallback;
import app.interactor.ResultCallback;
import app.model2.BinderPage;
import app.model2.Entity;
import app.model2.FileItem;

/**
 * The page view's pager: one page fragment per entity of a BinderPagerAdapter. Swiping can be
 * turned off while a page is edited. It hands its core listener and page container listener on
 * to the adapter's page fragments. Attached to a window, it loads its pages through a
 * CorePagerPresenter made from the PagerInitData that the page view sets as its tag.
 */
public class BinderPager extends ViewPager implements PagerView {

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
    private AccountEvent presenter;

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

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (presenter == null && getTag() instanceof PagerInitData) {
            presenter = new CorePagerPresenter();
            presenter.initialize((PagerInitData) getTag());
            presenter.attachView(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (presenter != null) {
            presenter.detachView();
            presenter.cleanup();
            presenter = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onAttached() {
    }

    /** The loaded pages, in the order the page view's listener sorts them into. */
    @Override
    public void setListItems(List<Entity> items) {
        if (pageContainerListener != null) {
            pageContainerListener.onPagesLoaded(items);
        }
        BinderPagerAdapter adapter = binderAdapter();
        if (corePagerListener != null) {
            // the page view puts them in its adapter and selects the first of them
            corePagerListener.onEntitiesLoaded(items);
        } else if (adapter != null) {
            adapter.setEntities(items);
        }
    }

    @Override
    public void selectPage(Entity p) {
        setEntity(p);
    }

    /** Pages or files changed, were added or removed: the list is loaded again. */
    @Override
    public <T> void replaceItems(List<T> list) {
        reloadItems();
    }

    @Override
    public <T> void addItems(List<T> list) {
        reloadItems();
    }

    @Override
    public <T> void updateItems(List<T> list) {
        reloadItems();
    }

    /** The page view shows its own progress. */
    @Override
    public void showLoading() {
    }

    @Override
    public void hideLoading() {
    }

    private void reloadItems() {
        if (presenter == null) {
            return;
        }
        final Entity current = binderAdapter() != null ? binderAdapter().getEntity(getCurrentItem()) : null;
        presenter.reload(new ResultCallback<List<Entity>>() {
            @Override
            public void onSuccess(List<Entity> entities) {
                // A file that has pages is shown as its pages.
                List<Entity> pages = new java.util.ArrayList<>();
                for (Entity e : entities) {
                    List<BinderPage> filePages = e instanceof FileItem ? ((FileItem) e).getPages() : null;
                    if (filePages != null && !filePages.isEmpty()) {
                        pages.addAll(filePages);
                    } else {
                        pages.add(e);
                    }
                }
                setListItems(pages);
                setEntity(current);
            }

            @Override
            public void onError2(int errorCode, String message) {
            }
        });
    }
}
