/*
 * Orders objects by the value they carry. CTAField entries compare by their value. AnonField
 * entries compare by the result of a named policy, which set_param looks up as a service module,
 * or by their last applied value when no policy is set.
 */
package cta.anonymizer;

import com.sri.mps.MPSServiceProxy;
import com.sri.util.GeneralCompare;
import com.sri.util.Logger;
import com.sri.util.ObjectParamCtrl;
import com.sri.util.ObjectParser;

import cta.CTAField;

import java.util.Comparator;

public class AnonFieldCompare
  extends Logger
  implements Comparator, ObjectParamCtrl
{
  public static final String version_string = "$Id: AnonFieldCompare.java,v 1.1 2007/05/18 00:00:25 jroe Exp $";
  
  public AnonFieldCompare() {}
  
  public void set_param (String key, Object value)
    throws Exception
  {
    if (key.equals("policy"))
    {
      this.policy_name = value.toString();
      // On lookup failure the policy becomes null and the error is logged rather than thrown, so
      // comparisons fall back to each field's last applied value.
      try
      { this.policy = (AnonPolicy)MPSServiceProxy.GetServiceModule(this.policy_name); }
      catch (Throwable t)
      {
	this.policy = null;
	LogError("Policy not found: "+this.policy_name);
	LogError(t);
      }
    }
    else
      throw new ObjectParser.NotSupported("Unrecognized key: "+key);
  }
  
  public int compare (Object o1, Object o2)
  { return GeneralCompare.Compare (unwrap_value(o1), unwrap_value(o2)); }
  
  public Object unwrap_value (Object obj)
  {
    Object ret_val = obj;
    if (obj != null)
    {
      if (obj instanceof CTAField)
	ret_val = ((CTAField)obj).value;
      if (obj instanceof AnonField)
      {
	AnonField af = (AnonField)obj;
	if (this.policy != null)
	  ret_val = af.apply(this.policy);
	else
	  ret_val = af.getValue();
      }
    }
    return ret_val;
  }
  
  protected AnonPolicy policy = null;
  protected String policy_name = "none";

}
