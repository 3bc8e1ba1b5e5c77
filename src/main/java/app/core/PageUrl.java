package app.core;

import java.util.Objects;

import app.model2.BinderPage;

/**
 * Names the image of one page for the image cache: two PageUrls are equal when they name the same
 * page of the same binder.
 */
public final class PageUrl {
    private final String objectId;
    private final String pageId;

    private PageUrl(String objectId, String pageId) {
        this.objectId = objectId;
        this.pageId = pageId;
    }

    public static PageUrl of(BinderPage page) {
        return new PageUrl(page.getObjectId(), page.getId());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PageUrl)) {
            return false;
        }
        PageUrl other = (PageUrl) o;
        return Objects.equals(objectId, other.objectId) && Objects.equals(pageId, other.pageId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(objectId, pageId);
    }

    @Override
    public String toString() {
        return "page:" + objectId + "/" + pageId;
    }
}
