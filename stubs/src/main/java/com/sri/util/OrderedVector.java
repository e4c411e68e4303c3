// Stand-in for the host framework's sorted vector (com.sri.util.OrderedVector): a Vector kept in
// the order of its Comparator (natural order when none), where an element equal to one already
// held is folded into it through the OrderedVectorMerge instead of being inserted.
// Subclasses refuse add/merge/set_order, so nothing here calls those overridable methods.
package com.sri.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Vector;

public class OrderedVector extends Vector
{
  protected Comparator order;
  protected OrderedVectorMerge merger;

  public OrderedVector()
  {
  }

  public OrderedVector(Comparator order, OrderedVectorMerge merger)
  {
    this.order = order;
    this.merger = merger;
  }

  /** Sets the order and merger and re-sorts the elements held. */
  public synchronized void set_order(Comparator order, OrderedVectorMerge merger)
  {
    this.order = order;
    this.merger = merger;
    sort(this::compare);
  }

  public synchronized Comparator get_order()
  {
    return order;
  }

  private int compare(Object o1, Object o2)
  {
    return (order != null) ? order.compare(o1, o2) : ((Comparable) o1).compareTo(o2);
  }

  /** The index of the element equal to element, else -(insertion point) - 1. */
  protected synchronized int find(Object element)
  {
    int low = 0;
    int high = elementCount - 1;
    while (low <= high)
    {
      int mid = (low + high) >>> 1;
      int c = compare(elementData[mid], element);
      if (c < 0)
      {
        low = mid + 1;
      }
      else if (c > 0)
      {
        high = mid - 1;
      }
      else
      {
        return mid;
      }
    }
    return -low - 1;
  }

  /**
   * Inserts element in order and returns it; when an equal element is held, the merger folds
   * element into it and the element kept (normally the one held) is returned.
   */
  public synchronized Object merge(Object element)
  {
    int index = find(element);
    if (index < 0)
    {
      insertElementAt(element, -index - 1);
      return element;
    }
    Object held = elementData[index];
    if (merger == null)
    {
      return held;
    }
    Object kept = merger.merge_objects(held, element);
    if (kept != held)
    {
      setElementAt(kept, index);
    }
    return kept;
  }

  /** The element equal to element, or null. */
  public synchronized Object get(Object element)
  {
    int index = find(element);
    return (index < 0) ? null : elementData[index];
  }

  /** Removes the element that is element itself (not merely equal); true when found. */
  public synchronized boolean remove_reference(Object element)
  {
    for (int i = 0; i < elementCount; i++)
    {
      if (elementData[i] == element)
      {
        removeElementAt(i);
        return true;
      }
    }
    return false;
  }

  /** Removes every element that is itself in elements. */
  public synchronized void remove_references(Collection elements)
  {
    Map refs = new IdentityHashMap();
    for (Object element : elements)
    {
      refs.put(element, element);
    }
    removeIf(refs::containsKey);
  }

  /** Refuses an operation a subclass does not allow. */
  protected void not_supported(String what)
  {
    throw new UnsupportedOperationException(getClass().getName() + "." + what + " is not supported");
  }

  private static final long serialVersionUID = 1L;
}
