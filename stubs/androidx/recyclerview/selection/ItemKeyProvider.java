/*
 * Stand-in for androidx.recyclerview.selection.ItemKeyProvider of the recyclerview-selection
 * library (not served here): maps adapter positions to selection keys and back. Only the members
 * the project calls are written.
 */
package androidx.recyclerview.selection;

public abstract class ItemKeyProvider<K> {

    private final int scope;

    /** The scope tells which items the provider can map (1: those that are laid out, or all). */
    protected ItemKeyProvider(int scope) {
        this.scope = scope;
    }

    public abstract K getKey(int position);

    public abstract int getPosition(K key);
}
