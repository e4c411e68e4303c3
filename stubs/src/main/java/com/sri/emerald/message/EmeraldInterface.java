// Stand-in for the message library's listening endpoint (com.sri.emerald.message
// EmeraldInterface): the interface messages are received on, with application data shared by
// its connections.
package com.sri.emerald.message;

import java.util.Hashtable;

public class EmeraldInterface
{
  private final Hashtable app_data = new Hashtable();
  private final String name;

  public EmeraldInterface(String name)
  {
    this.name = name;
  }

  public Object get_app_data(Object key)
  {
    return app_data.get(key);
  }

  /** A null value removes the key. */
  public void set_app_data(Object key, Object value)
  {
    if (value == null)
    {
      app_data.remove(key);
    }
    else
    {
      app_data.put(key, value);
    }
  }

  public String toString()
  {
    return "EmeraldInterface(" + name + ")";
  }
}
