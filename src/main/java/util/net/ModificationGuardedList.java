/*
 * An ArrayList that calls checkModifiable() at the start of each mutating method it overrides,
 * before delegating to ArrayList. A subclass can throw from that hook to refuse a change, and
 * because the check runs before super, a refused change leaves the contents untouched. Reads are
 * not overridden and run unguarded.
 */
package util.net;

import java.util.ArrayList;
import java.util.Collection;

public abstract class ModificationGuardedList<E> extends ArrayList<E> {

  /**
   * Capacity only presizes storage; the list starts empty and construction runs no check.
   */
  public ModificationGuardedList(int initialCapacity) {
    super(initialCapacity);
  }

  /**
   * Called before every change to the list.
   */
  public abstract void checkModifiable();

  @Override
  public boolean add(E object) {
    checkModifiable();
    return super.add(object);
  }

  @Override
  public boolean addAll(Collection<? extends E> collection) {
    checkModifiable();
    return super.addAll(collection);
  }

  @Override
  public void clear() {
    checkModifiable();
    super.clear();
  }

  @Override
  public E remove(int index) {
    checkModifiable();
    return super.remove(index);
  }

  @Override
  public boolean remove(Object object) {
    checkModifiable();
    return super.remove(object);
  }

  @Override
  public boolean removeAll(Collection<?> collection) {
    checkModifiable();
    return super.removeAll(collection);
  }

  @Override
  protected void removeRange(int fromIndex, int toIndex) {
    // Protected, so only subclasses can reach it, and it is guarded like the public removers.
    checkModifiable();
    super.removeRange(fromIndex, toIndex);
  }

  @Override
  public boolean retainAll(Collection<?> collection) {
    checkModifiable();
    return super.retainAll(collection);
  }

  @Override
  public E set(int index, E object) {
    checkModifiable();
    return super.set(index, object);
  }

  @Override
  public void add(int index, E object) {
    checkModifiable();
    super.add(index, object);
  }

  @Override
  public boolean addAll(int index, Collection<? extends E> collection) {
    checkModifiable();
    return super.addAll(index, collection);
  }

}
