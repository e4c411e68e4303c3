// Stand-in for the host framework's general utilities (com.sri.util.Utilities): clock, waits,
// deep cloning, system-property substitution and list search.
package com.sri.util;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utilities
{
  public static final String LineSeparator = System.lineSeparator();

  public static long CurrentTime()
  {
    return System.currentTimeMillis();
  }

  public static void WaitFor(long ms)
  {
    WaitFor(ms, 0);
  }

  /** Sleeps ms milliseconds; an interrupt resumes the wait until maxInterrupts have been seen. */
  public static void WaitFor(long ms, int maxInterrupts)
  {
    long end = System.currentTimeMillis() + ms;
    int interrupts = 0;
    for (long left = ms; left > 0; left = end - System.currentTimeMillis())
    {
      try
      {
        Thread.sleep(left);
      }
      catch (InterruptedException e)
      {
        if (++interrupts > maxInterrupts)
        {
          return;
        }
      }
    }
  }

  /** The index of text in list, or -1. */
  public static int FindInList(String[] list, String text)
  {
    for (int i = 0; (list != null) && (i < list.length); i++)
    {
      if (list[i].equals(text))
      {
        return i;
      }
    }
    return -1;
  }

  private static final Pattern PropertyRef = Pattern.compile("\\$\\{([^}]+)\\}");

  /** Replaces each ${name} by the system property (or environment variable) of that name. */
  public static String SystemSubstitution(String text)
  {
    Matcher matcher = PropertyRef.matcher(text);
    StringBuffer out = new StringBuffer();
    while (matcher.find())
    {
      String name = matcher.group(1);
      String value = System.getProperty(name, System.getenv(name));
      matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value));
    }
    matcher.appendTail(out);
    return out.toString();
  }

  public static Object DeepClone(Object obj)
  {
    return DeepClone(obj, new IdentityHashMap());
  }

  /**
   * A deep copy of obj: DeepCloneable objects copy themselves, maps, collections and arrays are
   * copied with copies of their contents, other objects are shared. ref_map maps each original
   * already copied to its copy.
   */
  @SuppressWarnings("unchecked")
  public static <T> T DeepClone(T obj, Map ref_map)
  {
    if ((obj == null) || !((obj instanceof DeepCloneable) || (obj instanceof Map)
                           || (obj instanceof Collection) || obj.getClass().isArray()))
    {
      return obj;
    }
    if (ref_map.containsKey(obj))
    {
      return (T) ref_map.get(obj);
    }
    try
    {
      if (obj instanceof DeepCloneable)
      {
        return (T) ((DeepCloneable) obj).deep_clone(ref_map);
      }
      if (obj.getClass().isArray())
      {
        int length = Array.getLength(obj);
        Object copy = Array.newInstance(obj.getClass().getComponentType(), length);
        ref_map.put(obj, copy);
        for (int i = 0; i < length; i++)
        {
          Array.set(copy, i, DeepClone(Array.get(obj, i), ref_map));
        }
        return (T) copy;
      }
      Method clone = obj.getClass().getMethod("clone");
      Object copy = clone.invoke(obj);
      ref_map.put(obj, copy);
      if (copy instanceof Map)
      {
        Map map = (Map) copy;
        Object[] entries = map.entrySet().toArray();
        map.clear();
        for (Object entry : entries)
        {
          Map.Entry e = (Map.Entry) entry;
          map.put(DeepClone(e.getKey(), ref_map), DeepClone(e.getValue(), ref_map));
        }
      }
      else if (copy instanceof List)
      {
        for (ListIterator it = ((List) copy).listIterator(); it.hasNext(); )
        {
          it.set(DeepClone(it.next(), ref_map));
        }
      }
      return (T) copy;
    }
    catch (Exception e)
    {
      Logger.LogError("DeepClone: ", obj.getClass().getName(), " shared, not copied: ", e);
      return obj;
    }
  }
}
