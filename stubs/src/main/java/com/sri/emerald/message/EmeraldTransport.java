// Stand-in for the message library's transport (com.sri.emerald.message.EmeraldTransport): a
// connection that messages arrive on and replies are queued to. Subclasses say how a queued
// message is sent.
package com.sri.emerald.message;

import java.util.Hashtable;

public abstract class EmeraldTransport
  implements EmeraldMessageSource
{
  private final Hashtable app_data = new Hashtable();
  private final String name;
  private boolean active = true;

  protected EmeraldTransport(String name)
  {
    this.name = name;
  }

  /** Sends message to the peer. */
  public abstract void queueMessage(EmeraldMessage message);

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

  public synchronized boolean is_active()
  {
    return active;
  }

  public synchronized boolean can_send()
  {
    return active;
  }

  public String get_name()
  {
    return name;
  }

  public synchronized void shutdown(long ms)
  {
    active = false;
  }

  public String toString()
  {
    return getClass().getSimpleName() + "(" + name + ")";
  }
}
