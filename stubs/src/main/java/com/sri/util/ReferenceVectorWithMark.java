// Stand-in for the host framework's reference list with marks (com.sri.util.ReferenceVectorWithMark):
// a Vector whose removals go by identity, with named marks (an index) that move down when
// elements below them are removed, so a mark keeps counting the elements that were below it.
package com.sri.util;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class ReferenceVectorWithMark extends Vector
{
  protected Hashtable marks = new Hashtable();

  /** Removes the element that is element itself; true when found. */
  public synchronized boolean remove_reference(Object element)
  {
    for (int i = 0; i < elementCount; i++)
    {
      if (elementData[i] == element)
      {
        removeElementAt(i);
        marks_removed(i, 1);
        return true;
      }
    }
    return false;
  }

  /** Removes count elements from index start and appends them, in order, to out. */
  public synchronized void remove(int start, int count, Vector out)
  {
    out.addAll(subList(start, start + count));
    removeRange(start, start + count);
    marks_removed(start, count);
  }

  public synchronized void clear()
  {
    super.clear();
    marks_removed(0, Integer.MAX_VALUE);
  }

  private void marks_removed(int start, int count)
  {
    for (Iterator it = marks.entrySet().iterator(); it.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) it.next();
      int mark = (Integer) entry.getValue();
      if (mark > start)
      {
        entry.setValue(mark - (int) Math.min(count, mark - start));
      }
    }
  }

  /** The index of the named mark, or -1 when it was never set. */
  public synchronized int get_mark(String name)
  {
    Integer mark = (Integer) marks.get(name);
    return (mark == null) ? -1 : mark;
  }

  /** Moves the named mark to the end, above every element now held. */
  public synchronized void set_mark_up(String name)
  {
    marks.put(name, elementCount);
  }

  private static final long serialVersionUID = 1L;
}
