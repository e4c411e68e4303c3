/*
 * Applies one anonymization policy to every AnonField reachable inside an object. The constructor
 * reads XML parameter nodes, each of which must be a Policy node naming a service module that is
 * an AnonPolicy, and it counts every problem it logs. isGood is true only when parameters were
 * given, a Policy node was found and no error was logged. process then walks arrays, collections
 * and both the keys and values of maps recursively, rewriting AnonField entries in place and
 * returning the same object.
 */
package cta.anonymizer;

import com.sri.mps.MPSServiceProxy;
import com.sri.util.Logger;
import com.sri.util.XMLSupport;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AnonProcModule
{
  public static final String version_string = "$Id: AnonProcModule.java,v 1.10 2007/02/08 17:59:26 mdoe Exp $";

  protected AnonProcModule
    ()
    {
      super ();
    }

  public AnonProcModule
    ( NodeList params )
    {
      super ();

      // With null parameters no policy is set and isGood stays false.
      if (params != null)
	{
	  boolean fHavePolicyStr = false;
	  int errCount = 0;

	  for (int i = 0; i < params.getLength(); ++i)
	    {
	      Node aNode = params.item (i);
	      String name = aNode.getNodeName ();
	      String value = XMLSupport.GetStringNodeValue (aNode).trim ();

	      if (name.equals(_STR_ANON_POLICY_))
		{
		  fHavePolicyStr = true;
		  // When several Policy nodes appear, each valid one replaces the earlier policy, so the
		  // last valid one is used.
		  Object  service = MPSServiceProxy.GetServiceModule (value);

		  if (service == null)
		    {
		      Logger.LogError
			(_STR_MODULE_NAME_
			 + Messages.getString("AnonProcModule.5") //$NON-NLS-1$
			 + _STR_ANON_POLICY_
			 + "\" \"" //$NON-NLS-1$
			 + value
			 + "\""); //$NON-NLS-1$
		      ++errCount;
		    }
		  else if (service instanceof AnonPolicy)
		      _anonPolicy = (AnonPolicy)service;
		  else
		    {
		      Logger.LogError
			(_STR_MODULE_NAME_
			 + " \"" //$NON-NLS-1$
			 + _STR_ANON_POLICY_
			 + "\" \"" //$NON-NLS-1$
			 + value
			 + Messages.getString("AnonProcModule.4")); //$NON-NLS-1$
		      ++errCount;
		    }
		}
	      else
		{
		  Logger.LogError
		    (Messages.getString("AnonProcModule.3")
		     + _STR_MODULE_NAME_
		     + Messages.getString("AnonProcModule.2") //$NON-NLS-1$
		     + name
		     + "\""); //$NON-NLS-1$
		  ++errCount;
		}
	    } /* for */

	  if (!fHavePolicyStr)
	    {
	      Logger.LogError
		(_STR_MODULE_NAME_
		 + Messages.getString("AnonProcModule.1") //$NON-NLS-1$
		 + _STR_ANON_POLICY_
		 + Messages.getString("AnonProcModule.0")); //$NON-NLS-1$
	      ++errCount;
	    }

	  // One valid Policy node gives zero errors and a usable module, while one extra unknown node
	  // gives one error and leaves isGood false.
	  if (errCount == 0)
	    _fIsGood = true;
	} /* if */
    } /* AnonProcModule::AnonProcModule */

  public boolean
    isGood
    ()
    {
      return _fIsGood;
    } /* AnonProcModule::isGood */

  private void
    _anonymizeObject
    ( Object anObject )
    {
      if (anObject != null)
	{
	  if (anObject instanceof Object[])
	    {
	      Object[] objArray = (Object[]) anObject;

	      for (int i = 0; i < objArray.length; ++i)
		_anonymizeObject (objArray[i]);
	    }
	  else if (anObject instanceof Collection)
	    {
	      Collection objColl = (Collection) anObject;
	      Iterator iter = objColl.iterator();

	      while (iter.hasNext())
		_anonymizeObject (iter.next());
	    }
	  else if (anObject instanceof Map)
	    {
	      Map map = (Map) anObject;
	      Set setIn = map.entrySet();
	      Iterator iter = setIn.iterator();

	      while (iter.hasNext())
		{
		  Map.Entry entry = (Map.Entry) iter.next();
		  _anonymizeObject (entry.getKey());
		  _anonymizeObject (entry.getValue());
		}
	    }
	  else if (anObject instanceof AnonField)
	    {
	      AnonField anonField = (AnonField) anObject;

	      // apply caches the policy result in the field and may update its last applied value;
	      // with a null policy the field is left unchanged.
	      anonField.apply(_anonPolicy);
	    }
	  else
	    // Ignore all other objects
	    ;
	}
    } /* AnonProcModule::_anonymizeObject */

  public Object
    process
    ( Object anObject )
    {
      // Objects other than arrays, collections, maps and AnonField entries are passed over
      // untouched, and the input is returned as given.
      _anonymizeObject (anObject);
      return anObject;
    } /* AnonProcModule::process */

  private AnonPolicy		_anonPolicy = null;
  private boolean		_fIsGood = false;

  private static final String	_STR_MODULE_NAME_ =
    Messages.getString("AnonProcModule.6"); //$NON-NLS-1$

  // Tags in XML config file
  private static final String	_STR_ANON_POLICY_ = "Policy"; //$NON-NLS-1$

} // AnonProcModule
