/*
 * Runs a remote update check as a configurable task: set_param receives the signal, target and
 * proxy settings, and run asks RemoteUpdateService to check the target, logs how many updates it
 * found, and dispatches the named signal when at least one was found. The remaining members answer
 * the SignalerSource and ObjectParamCtrl interfaces with fixed results or no action.
 */
package cta.anonymizer.util;

import com.sri.util.Logger;
import com.sri.util.ObjectParamCtrl;
import com.sri.util.ObjectParser;
import com.sri.util.Signaler;
import com.sri.util.SignalerSource;
import com.sri.util.net.SocksProxyEnabler;
import com.sri.util.xse.RemoteUpdateService;

public class CTARemoteUpdate extends Logger
			     implements Runnable, ObjectParamCtrl, SignalerSource
{
	public	static	final	String version_string =
		"$Id: CTARemoteUpdate.java,v 1.3 2008/10/28 15:39:28 jdoe Exp $";
	
	protected SocksProxyEnabler proxy = null;
	protected String	signal = null;
	protected String	target = null;

	public	void	set_param(String key, Object value)
							throws Exception	{
		// Keys are matched exactly and case-sensitively; any other key raises a ParseError naming
		// the key and value, and a null value for a valid key fails at toString.
		if(key.equals("signal"))	{
			signal = value.toString();
		}
		else if(key.equals("target"))	{
			target = value.toString();
		}
		else if(key.equals("proxy"))	{
			proxy = SocksProxyEnabler.ParseProxyParams(value.toString(),
							       this);
		}
		else	{
			throw new ObjectParser.ParseError("Invalid argument: " +
							  key + "=" + value);
		}
	}

	public	void	run()	{
		// Without a target nothing is checked, logged or signalled; proxy is still null here when
		// no proxy key was given.
		if(target != null)	{
			int num = RemoteUpdateService.CheckAllForUpdates(target,
							 true, false, proxy, this);

			logInformative("CTARemoteUpdate on \"" + target +
				"\" update count: " + num);

			if(num > 0 && signal != null)	{
				Signaler.DispatchSignal(signal,	this);
			}
		}
	}

	public	void	deactivate()				{ }
	public	String	getName()				{
		return	getClass().getName();
	}

	public	SignalerSource	getParentSource()		{ return null; }
	public	boolean		is_active()			{ return true; }
	public	boolean	supportsReturnData()			{ return false; }
	public	void	returnData(String str)			{ }
	public	void	returnDataBegin()			{ }
	public	void	returnDataContent(String str)		{ }
	public	void	returnDataEnd()				{ }
}
