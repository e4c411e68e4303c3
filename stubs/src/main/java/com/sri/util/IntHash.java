// Stand-in for the host framework's content hashing (com.sri.util.IntHash): folds numbers, text,
// bytes, collections and IntHashInterface objects into a running hash that depends only on
// content, so it is the same on every run.
package com.sri.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class IntHash
{
  private static final int Prime = 16777619;

  public static int HashCode(int oldHash, int value)
  {
    return (oldHash * Prime) ^ value;
  }

  public static int HashCode(int oldHash, long value)
  {
    return HashCode(HashCode(oldHash, (int) (value >>> 32)), (int) value);
  }

  public static int HashCode(int oldHash, String value)
  {
    if (value == null)
    {
      return HashCode(oldHash, 0);
    }
    for (int i = 0; i < value.length(); i++)
    {
      oldHash = HashCode(oldHash, value.charAt(i));
    }
    return HashCode(oldHash, value.length());
  }

  public static int HashCode(int oldHash, byte[] value)
  {
    if (value == null)
    {
      return HashCode(oldHash, 0);
    }
    for (int i = 0; i < value.length; i++)
    {
      oldHash = HashCode(oldHash, value[i] & 0xFF);
    }
    return HashCode(oldHash, value.length);
  }

  /**
   * IntHashInterface objects fold themselves in; collections and maps fold their elements in
   * order; other objects fold their hashCode(), which must then depend on content.
   */
  public static int HashCode(int oldHash, Object value)
  {
    if (value instanceof IntHashInterface)
    {
      return ((IntHashInterface) value).hashCode(oldHash);
    }
    if (value instanceof String)
    {
      return HashCode(oldHash, (String) value);
    }
    if (value instanceof byte[])
    {
      return HashCode(oldHash, (byte[]) value);
    }
    if (value instanceof Long)
    {
      return HashCode(oldHash, ((Long) value).longValue());
    }
    if (value instanceof Map)
    {
      value = ((Map) value).entrySet();
    }
    if (value instanceof Collection)
    {
      for (Iterator it = ((Collection) value).iterator(); it.hasNext(); )
      {
        Object each = it.next();
        if (each instanceof Map.Entry)
        {
          oldHash = HashCode(oldHash, ((Map.Entry) each).getKey());
          each = ((Map.Entry) each).getValue();
        }
        oldHash = HashCode(oldHash, each);
      }
      return HashCode(oldHash, ((Collection) value).size());
    }
    return HashCode(oldHash, (value == null) ? 0 : value.hashCode());
  }
}
