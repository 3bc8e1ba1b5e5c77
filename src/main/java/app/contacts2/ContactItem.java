/*
 * Wraps a User or Team for the contact list, with per-row selected and enabled flags and a
 * display-name cache. Identity comes from the wrapped entity's id, so two wrappers of the same
 * user are equal and hash alike. Wrappers built with the no-arg constructor hold no item and match
 * only themselves.
 */
package app.contacts2;

import java.util.Objects;

import app.text.StringUtils;
import app.model2.Entity;
import app.model2.Team;
import app.model2.User;

public class ContactItem<T extends Entity> {

    private T item;
    private boolean selected;
    private boolean enabled;
    private boolean nameCached;
    private String cachedName;

    private ContactItem(T t) {
        this.selected = false;
        this.enabled = true;
        this.nameCached = false;
        this.cachedName = "";
        setItem(t);
    }

    private void setItem(T t) {
        this.item = t;
    }

    /**
     * Returns null for null input and for any Entity that is neither a User nor a Team.
     */
    public static ContactItem wrap(Entity entity) {
        if (entity == null) {
            return null;
        }
        if (entity instanceof User) {
            return new ContactItem<>((User) entity);
        }
        if (entity instanceof Team) {
            return new ContactItem<>((Team) entity);
        }
        return null;
    }

    // While the name is marked as cached (e.g. during sorting) the stored name is reused.
    public String getName() {
        if (this.nameCached && !StringUtils.isEmpty(this.cachedName)) {
            return this.cachedName;
        }
        // Reached when caching is off or the cache is empty. The result is stored either way, and
        // an item that is neither User nor Team keeps the previous value, which starts empty.
        T t = this.item;
        if (t instanceof User) {
            this.cachedName = ContactsPresenter.SortableContact.displayName((User) t);
        } else if (t instanceof Team) {
            this.cachedName = ((Team) t).getName();
        }
        return this.cachedName;
    }

    public T getItem() {
        return this.item;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setNameCached(boolean cached) {
        this.nameCached = cached;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof ContactItem)) {
            return false;
        }
        T t = getItem();
        Entity other = ((ContactItem) object).item;
        if ((t instanceof User) && (other instanceof User)) {
            return Objects.equals(((User) t).getUserId(), ((User) other).getUserId());
        }
        if ((t instanceof Team) && (other instanceof Team)) {
            return Objects.equals(((Team) t).getId(), ((Team) other).getId());
        }
        // Different kinds, or a wrapper with no item, compare unequal, so List.remove of the
        // adapter's headerItem or footerItem matches only that instance.
        return false;
    }

    @Override
    public int hashCode() {
        T t = this.item;
        if (t instanceof User) {
            return Objects.hashCode(((User) t).getUserId());
        }
        if (t instanceof Team) {
            return Objects.hashCode(((Team) t).getId());
        }
        // Falls back to the identity hash for a wrapper with no item, which stays consistent with
        // equals.
        return super.hashCode();
    }

    /**
     * Leaves item null; the adapter uses such instances as header and footer marker rows.
     */
    public ContactItem() {
        this.selected = false;
        this.enabled = true;
        this.nameCached = false;
        this.cachedName = "";
    }
}
