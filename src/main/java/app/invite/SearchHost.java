/*
 * Host callbacks that reload contact results and collapse the search action view.
 */
package app.invite;

public interface SearchHost {
    void reload();
    void collapseActionView();
}
