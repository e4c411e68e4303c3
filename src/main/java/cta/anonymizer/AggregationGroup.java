/*
 * Keeps Map records in an OrderedVector whose comparator and merger decide where each record goes
 * and how matching records combine. Only the Map-typed merge and get are usable, because the
 * untyped add and merge report not_supported.
 */
package cta.anonymizer;

import com.sri.util.OrderedVector;
import com.sri.util.OrderedVectorMerge;

import java.util.Comparator;
import java.util.Map;

public class AggregationGroup
  extends OrderedVector
{
  public static final String version_string = "$Id: AggregationGroup.java,v 1.8 2007/05/08 17:53:33 jroe Exp $";
  
  public AggregationGroup() { this(null, null); }
  
  /**
   * The comparator must also implement OrderedVectorMerge, as AggregationVector does, or the cast
   * throws ClassCastException.
   */
  public AggregationGroup(Comparator order) { super(order, (OrderedVectorMerge)order); }
  
  public AggregationGroup(Comparator order, OrderedVectorMerge merger)
  { super(order, merger); }
  
  public synchronized Map merge(Map element) { return (Map)super.merge(element); }
  public synchronized Map get(Map element) { return (Map)super.get(element); }
  
  public synchronized void merge(AggregationGroup group)
  {
    int len = group.size();
    for (int i = 0; i < len; i++)
      this.merge((Map)group.get(i));
  }
  
  public synchronized boolean add (Object element)
  { not_supported("add (Object element)"); return false; }
  
  public synchronized Object merge (Object element)
  { not_supported("merge (Object element)"); return null; }
  
  private static final long serialVersionUID = 1L;

}
