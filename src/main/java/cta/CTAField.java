/*
 * Holds one named record field: a String key, a value of any type and a map of attributes keyed by
 * any object. Fields order by key and then by value, print with their attributes, and deep-clone
 * their value and attributes through a shared reference map. The accessors, comparison, printing
 * and cloning all lock on the field.
 */
package cta;

import com.sri.mps.util.MPSFieldTrackerValue;
import com.sri.util.DeepCloneable;
import com.sri.util.GeneralCompare;
import com.sri.util.Utilities;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class CTAField
  implements Cloneable, Comparable, DeepCloneable,
	     MPSFieldTrackerValue.UnwrapField
{
  public static final String version_string = "$Id: CTAField.java,v 1.11 2007/05/18 00:00:20 jroe Exp $";
  
  /**
   * Leaves attributes null, unlike the public constructors, so toString and the attribute
   * accessors need it set before use.
   */
  protected CTAField()
  {
    key = null;
    value = null;
    attributes = null;
  }
  
  public CTAField(String key, Object value) { this(key, value, null); }
  
  public CTAField(String key, Object value, Map attributes)
  {
    this.key = key;
    this.value = value;
    // A missing map becomes an empty Hashtable, which throws NullPointerException on a null
    // attribute key or value.
    if (attributes == null)
      this.attributes = new Hashtable();
    else
      this.attributes = attributes;
  }
  
  public synchronized Object getValue() { return value; }
  
  public synchronized int compareTo(Object obj)
  {
    int ret_val = 0;
    if (obj == null)
      ret_val = 1;
    else if (obj instanceof CTAField) {
      CTAField other = (CTAField)obj;
      // Keys are checked by reference first; a null key sorts before any non-null key, so (null,
      // 5) orders before ("a", 1).
      if (this.key != other.key) {
	if (this.key == null)
	  ret_val = -1;
	else if (other.key == null)
	  ret_val = 1;
	else
	  ret_val = this.key.compareTo(other.key);
      }
      if (ret_val == 0) {
	// Ties on key fall through to the values, and the comparison is skipped when both values are
	// the same object or both are null.
	if (this.value != other.value)
	  ret_val = GeneralCompare.Compare(this.value, other.value);
      }
    }
    else
      ret_val = getClass().getName().compareTo(obj.getClass().getName()); 
    return ret_val;
  }
  
  public synchronized String toString()
  {
    String retVal = super.toString()+"("+key+", ";
    if (value == null)
      retVal += "null";
    else if (value instanceof String)
      retVal += "\""+value+"\"";
    else
      retVal += value.getClass().getName()+"("+value+")";
    // Attributes follow as ", name=value", so key a, value "x" and attribute k=v print as ...(a,
    // "x", k=v).
    Iterator iter = attributes.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry)iter.next();
      retVal += ", "+entry.getKey()+"="+entry.getValue();
    }
    return retVal+")";
  }
  
  public synchronized Object getAttribute(Object key)
  { return attributes.get(key); }
  
  public synchronized Object setAttribute(Object key, Object value)
  { return attributes.put(key, value); }
  
  public synchronized Object deep_clone(Map ref_map)
    throws Exception
  {
    // Shallow copy first; the clone is entered in ref_map before deep_copy, so the pair is already
    // recorded while value and attributes are cloned.
    CTAField retVal = (CTAField)super.clone();
    ref_map.put(this, retVal);
    retVal.deep_copy(ref_map);
    return retVal;
  }
  
  protected void deep_copy(Map ref_map)
  {
    value = Utilities.DeepClone(value, ref_map);
    attributes = Utilities.DeepClone(attributes, ref_map);
  }
  
  /*-------------------------------------------------------------------------
   Member data
  -------------------------------------------------------------------------*/
  public String key;
  public Object value;
  public Map attributes;

}
