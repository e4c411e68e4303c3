// Stand-in for the message-processing host's service registry (com.sri.mps.MPSServiceProxy).
package com.sri.mps;

import java.util.Hashtable;

public class MPSServiceProxy
{
  private static final Hashtable Registry = new Hashtable();

  public static void Register(String name, Object service)
  {
    Registry.put(name, service);
  }

  /** The service or module registered under name, or null. */
  public static Object GetServiceModule(String name)
  {
    return (name == null) ? null : Registry.get(name);
  }
}
