// Stand-in for the host framework's logging thread base (com.sri.util.LoggerThread).
package com.sri.util;

public class LoggerThread extends Thread
{
  public LoggerThread(String name)
  {
    super(name);
  }

  /** The value of a named status field, or null; "name" and "alive" are known here. */
  public Object thread_status(String field)
  {
    if (field.equalsIgnoreCase("name"))
    {
      return getName();
    }
    return field.equalsIgnoreCase("alive") ? (Object) isAlive() : null;
  }

  /** The status fields as ",name=value" pairs. */
  public String thread_status()
  {
    return ",name=" + getName() + ",alive=" + isAlive();
  }

  public void logWarning(Object... parts)
  {
    Logger.Log(Logger.LOG_WARNING, getName(), ": ", parts);
  }
}
