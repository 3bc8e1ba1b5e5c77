package com.belrazo.binder.ui.pager;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import app.model2.Entity;

import com.belrazo.binder.ui.page.PageContainerFragment;
import com.belrazo.binder.ui.pageview.BasePageViewFragment;

/**
 * The page view's pager adapter: one PageContainerFragment per entity (page or file), bound to
 * the page view that hosts the pager.
 */
public class BinderPagerAdapter extends FragmentStatePagerAdapter {
    private final List<Entity> items = new ArrayList<>();
    private BasePageViewFragment host;
    private PageContainerFragment currentFragment;

    public BinderPagerAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void setHost(BasePageViewFragment host) {
        this.host = host;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        PageContainerFragment fragment = PageContainerFragment.newInstance(items.get(position));
        fragment.setPageViewHost(host);
        return fragment;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /** Pages are found again by their entity, so a changed list moves or drops them. */
    @Override
    public int getItemPosition(@NonNull Object object) {
        if (object instanceof PageContainerFragment) {
            int position = positionOf(((PageContainerFragment) object).getEntity());
            if (position >= 0) {
                return position;
            }
        }
        return POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        PageContainerFragment primary = object instanceof PageContainerFragment ? (PageContainerFragment) object : null;
        if (primary != currentFragment && primary != null && host != null) {
            // the page becomes the current one (after a swipe, once the pager settles): the page view hands it its listeners
            container.post(host::onPageChanged);
        }
        if (primary != currentFragment && currentFragment != null) {
            if (primary != null && currentFragment.isAnnotationMode()) {
                // the page turned to while annotating is annotated in its turn, with the tool picked
                primary.enterAnnotationMode();
                primary.setShapeTool(currentFragment.getShapeTool());
            }
            // the page swiped from is left
            currentFragment.onLeavePage();
        }
        currentFragment = primary;
    }

    /** The page fragment on screen, or null before the pager shows one. */
    public PageContainerFragment getCurrentFragment() {
        return currentFragment;
    }

    public PageContainerFragment getPrimaryItem() {
        return currentFragment;
    }

    /** The entity at the position, or null when the position is outside the list. */
    public Entity getEntity(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public Entity getEntityAt(int position) {
        return getEntity(position);
    }

    public Entity getItemAt(int position) {
        return getEntity(position);
    }

    /** The live list; callers that change it call notifyDataSetChanged. */
    public List<Entity> getItems() {
        return items;
    }

    public int indexOf(Entity entity) {
        return items.indexOf(entity);
    }

    /** The position of the entity, matched by id, or -1. */
    public int positionOf(Entity entity) {
        if (entity == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            Entity item = items.get(i);
            if (item == entity || (item.getId() != null && item.getId().equals(entity.getId()))) {
                return i;
            }
        }
        return -1;
    }

    public void removeEntity(Entity entity) {
        int position = positionOf(entity);
        if (position >= 0) {
            items.remove(position);
            notifyDataSetChanged();
        }
    }

    public void setEntities(List<Entity> entities) {
        items.clear();
        if (entities != null) {
            items.addAll(entities);
        }
        notifyDataSetChanged();
    }

    public void setPages(List<Entity> pages) {
        setEntities(pages);
    }
}
