// Stand-in for the host framework's SOCKS proxy settings (com.sri.util.net.SocksProxyEnabler):
// "host:port" names the SOCKS proxy that connections go through.
package com.sri.util.net;

import com.sri.util.Logger;
import com.sri.util.ObjectParser;

import java.net.InetSocketAddress;
import java.net.Proxy;

public class SocksProxyEnabler
{
  private final Proxy proxy;

  private SocksProxyEnabler(Proxy proxy)
  {
    this.proxy = proxy;
  }

  /** The proxy that spec ("host:port") names; a spec of another form is a ParseError. */
  public static SocksProxyEnabler ParseProxyParams(String spec, Logger owner)
    throws ObjectParser.ParseError
  {
    int colon = spec.lastIndexOf(':');
    try
    {
      int port = Integer.parseInt(spec.substring(colon + 1).trim());
      if ((colon > 0) && (port > 0) && (port < 65536))
      {
        owner.logTrivial("SOCKS proxy ", spec);
        return new SocksProxyEnabler(new Proxy(Proxy.Type.SOCKS,
          InetSocketAddress.createUnresolved(spec.substring(0, colon).trim(), port)));
      }
    }
    catch (NumberFormatException e)
    {
      // reported below
    }
    throw new ObjectParser.ParseError("SOCKS proxy host:port expected: " + spec);
  }

  public Proxy getProxy()
  {
    return proxy;
  }
}
