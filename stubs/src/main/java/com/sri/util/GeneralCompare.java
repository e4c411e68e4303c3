// Stand-in for the host framework's general comparison (com.sri.util.GeneralCompare): orders any
// two objects, null lowest, Comparable objects of related classes by their own order, others by
// text and then by class name.
package com.sri.util;

public class GeneralCompare
{
  public static int Compare(Object o1, Object o2)
  {
    if (o1 == o2)
    {
      return 0;
    }
    if (o1 == null)
    {
      return -1;
    }
    if (o2 == null)
    {
      return 1;
    }
    if ((o1 instanceof Comparable)
        && (o1.getClass().isInstance(o2) || o2.getClass().isInstance(o1)))
    {
      try
      {
        return ((Comparable) o1).compareTo(o2);
      }
      catch (ClassCastException e)
      {
        // unlike after all: fall through to the text order
      }
    }
    int retVal = String.valueOf(o1).compareTo(String.valueOf(o2));
    return (retVal != 0) ? retVal : o1.getClass().getName().compareTo(o2.getClass().getName());
  }
}
