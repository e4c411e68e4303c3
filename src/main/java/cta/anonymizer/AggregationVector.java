/*
 * Keeps CTAField entries in an OrderedVector that serves as its own comparator and merger. Entries
 * order by their field value, which for an AnonField is the value after the configured policy is
 * applied. merge_objects, the merger hook, adds the count of its second field into the counter of
 * its first and keeps the first. The static helpers read and update that counter, stored under the
 * incident_count name in a field's attribute map as a CTAField holding an IntValue or as a plain
 * Number.
 */
package cta.anonymizer;

import com.sri.util.GeneralCompare;
import com.sri.util.OrderedVector;
import com.sri.util.OrderedVectorMerge;

import cta.CTAField;
import cta.anonymizer.values.IntValue;

import java.util.Comparator;
import java.util.Map;

public class AggregationVector
  extends OrderedVector
  implements Comparator, OrderedVectorMerge
{
  public static final String RCS_id =
    "$Id: AggregationVector.java,v 1.5 2008/01/02 22:08:33 mdoe Exp $";
  
  public static final String incident_count_default = "incident_count";
  
  public AggregationVector() {this(null, incident_count_default); }
  
  public AggregationVector(AnonPolicy policy, String incident_count)
  {
    this.policy = policy;
    this.incident_count = incident_count;
    // Calls the superclass directly because this class's own set_order reports not_supported.
    super.set_order(this, this);
  }
  
  public synchronized CTAField merge(CTAField element)
  { return (CTAField)super.merge(element); }
  
  public synchronized void merge(AggregationVector vector)
  {
    int len = vector.size();
    for (int i = 0; i < len; i++)
      this.merge((CTAField)vector.get(i));
  }
  
  public synchronized CTAField get(CTAField element)
  { return (CTAField)super.get(element); }
  
  public synchronized int compare(Object o1, Object o2)
  { return Compare((CTAField)o1, (CTAField)o2, this.policy); }
  
  public synchronized int get_merge_count(Map map)
  { return GetMergeCount(map, this.incident_count); }
  
  public synchronized void add_to_count(Map message, int how_much)
  { AddToCount(message, this.incident_count, how_much); }
  
  public Object merge_objects(Object oList, Object oAdd)
  {
    CTAField ctaList = (CTAField)oList;
    CTAField ctaAdd = (CTAField)oAdd;
    // With a held counter of 3 and an incoming counter of 2, the held field ends at 5; an incoming
    // field with no counter adds 1.
    add_to_count(ctaList.attributes, get_merge_count(ctaAdd.attributes));
    return oList;
  }
  
  public static int Compare(CTAField cta1, CTAField cta2, AnonPolicy policy)
  {
    Object val1 = GetFieldValue(cta1, policy);
    Object val2 = GetFieldValue(cta2, policy);
    return GeneralCompare.Compare(val1, val2);
  }
  
  /**
   * Applying a policy here also caches the result in the AnonField's attributes and may change its
   * last applied value, so comparing has side effects.
   */
  public static Object GetFieldValue(CTAField field, AnonPolicy policy)
  {
    if (field == null)
      return null;
    else if ((policy != null) && (field instanceof AnonField))
    {
      AnonField af = (AnonField)field;
      return af.apply(policy);
    }
    else
      return field.value;
  }
  
  public static int GetMergeCount(Map map, String field_name)
  {
    Object count_field = map.get(field_name);
    if (count_field == null)
      return 1;
    else if (count_field instanceof CTAField)
    {
      CTAField ctaf = (CTAField)count_field;
      // Only an exact IntValue counts; a subclass or any other value type reads as 1.
      if ((ctaf.value != null) && ctaf.value.getClass().equals(IntValue.class))
	return ((IntValue)ctaf.value).value;
      else
	return 1;
    }
    else if (count_field instanceof Number)
      return ((Number)count_field).intValue();
    else
      return 1;
  }
  
  public static int AddToCount(Map message, String field_name, int how_much)
  {
    Object count_field = message.get(field_name);
    int count = 1;
    // A missing counter is created at 1 and how_much is not added, so the return value is 1.
    if (count_field == null)
      MakeCounter(message, field_name, count);
    else if (count_field instanceof CTAField)
    {
      CTAField ctaf = (CTAField)count_field;
      // Only an exact IntValue is updated in place; any other value held by the CTAField counter
      // is replaced by an IntValue of 1.
      if ((ctaf.value != null) && ctaf.value.getClass().equals(IntValue.class))
      {
	IntValue iv = (IntValue)ctaf.value;
	// A counter below 1 is reset to 1 without adding; otherwise the sum is clamped at
	// Integer.MAX_VALUE, so MAX_VALUE-1 plus 5 gives MAX_VALUE.
	if (iv.value < 1)
	  iv.value = 1;
	else if (iv.value < Integer.MAX_VALUE-how_much)
	  iv.value += how_much;
	else
	  iv.value = Integer.MAX_VALUE; // overflow
	count = iv.value;
      }
      else
	ctaf.value = new IntValue(count);
    }
    else
    {
      if (count_field instanceof Number)
      {
	// make a smaller value if too big or negative
	count = ((Number)count_field).intValue();
	// A negative Number restarts at 1, while zero or more adds how_much, so 0 plus 2 gives 2.
	if (count < 0)
	  count = 1;
	else if (count < Integer.MAX_VALUE-how_much)
	  count += how_much;
	else
	  count = Integer.MAX_VALUE;
      }
      // A Number or any other object under the name is overwritten with a new CTAField counter
      // holding count.
      MakeCounter(message, field_name, count);
    }
    // we assume the counter got updated in the message
    // in the code above, since Counter values are stored
    // as reference types rather than primitives, and all
    // the non-trivial cases eventually reduce to a simple
    // assignment to "count"
    return count;
  }
  
  public static void MakeCounter(Map list, String field_name, int count)
  { list.put(field_name, new CTAField(field_name, new IntValue(count))); }
  
  public synchronized void set_order(Comparator order, OrderedVectorMerge merger)
  { not_supported("set_order (Comparator order, OrderedVectorMerge merger)"); }
  
  public synchronized boolean add (Object element)
  { not_supported("add (Object element)"); return false; }
  
  public synchronized Object merge (Object element)
  { not_supported("merge (Object element)"); return null; }
  
  /** Member Data */
  protected AnonPolicy policy;
  protected String incident_count;
  
  private static final long serialVersionUID = 8441276021877198359L;

}
