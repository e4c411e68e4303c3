/*
 * A record field that anonymization policies can rewrite. apply asks a policy for the field's
 * value and action, caches the result in the attribute map keyed by that policy, and may keep it
 * as the last applied result, which getValue, getPolicy and getAction report. Before any policy is
 * applied, the last result holds the raw value with an unknown action.
 */
package cta.anonymizer;

import com.sri.util.DeepCloneable;
import com.sri.util.Utilities;

import cta.CTAField;

import java.util.Map;

public class AnonField
  extends CTAField
{
  public static final String version_string = "$Id: AnonField.java,v 1.18 2007/05/18 00:00:25 jroe Exp $";
  
  protected AnonField()
  { this._lastValue = null; }
  
  public AnonField(String key, Object value)
  {
    super(key, value);
    this._lastValue = new AppliedPolicy(value);
  }

  public synchronized Object apply(AnonPolicy policy)
  {
    Object retVal = super.value;
    if (policy != null) {
      // Each policy's result is computed once and then reused, so a policy is consulted about this
      // field only on the first call.
      AppliedPolicy policyValue = (AppliedPolicy)super.attributes.get(policy);
      if (policyValue == null) {
	policyValue = new AppliedPolicy(super.value, this.key, policy);
	super.attributes.put(policy, policyValue);
      }
      // action 2 removes the value, action 0 leaves it untouched
      if (this._lastValue.action != AnonPolicy.ACTION_REMOVE && policyValue.action != AnonPolicy.ACTION_UNKNOWN)
	this._lastValue = policyValue;
      // Once a remove result is recorded it stays, and a result with an unknown action never
      // replaces the last one; the returned value is still this policy's own result.
      retVal = policyValue.pvalue;
    }
    return retVal;
  }
  
  public synchronized Object getValue()
  { 
    return this._lastValue.pvalue;
  }
  
  public synchronized AnonPolicy getPolicy()
  { return this._lastValue.policy; }
  
  public synchronized int getAction()
  { return this._lastValue.action; }
  
  protected void deep_copy(Map ref_map)
  {
    super.deep_copy(ref_map);
    _lastValue = Utilities.DeepClone(_lastValue, ref_map);
  }
  
  public static class AppliedPolicy
    implements DeepCloneable
  {
    public AppliedPolicy(Object value)
    {
      this.pvalue = value;
      this.action = AnonPolicy.ACTION_UNKNOWN;
      this.policy = null;
    }
    
    public AppliedPolicy(Object value, String key, AnonPolicy policy)
    {
      this.pvalue = policy.getValue(value, key);
      this.action = policy.getAction(value, key);
      this.policy = policy;
      // A removed field carries a null value, whatever the policy returned.
      if (this.action == AnonPolicy.ACTION_REMOVE)
	this.pvalue = null;
    }
    
    public synchronized String toString()
    {
      String retVal = "AppliedPolicy(";
      if (this.pvalue != null) retVal += " value=" + this.pvalue;
      if (this.action != AnonPolicy.ACTION_UNKNOWN) retVal += " action=" + this.action;
      if (this.policy != null) retVal += " policy=" + this.policy;
      return retVal + ")";
    }
    
    public synchronized Object deep_clone(Map ref_map) throws Exception
    {
      // The clone is registered before its value is cloned; the policy is shared, not copied.
      AppliedPolicy retVal = new AppliedPolicy(null);
      ref_map.put(this, retVal);
      retVal.pvalue = Utilities.DeepClone(this.pvalue, ref_map);
      retVal.action = this.action;
      retVal.policy = this.policy;
      return retVal;
    }
    
    public Object pvalue;
    public int action;
    public AnonPolicy policy;
  }
  
  private AppliedPolicy _lastValue; // container for AppliedPolicy instance

}
