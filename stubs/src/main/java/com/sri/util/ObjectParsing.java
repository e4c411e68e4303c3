// Stand-in for the host framework's number parsing helper (com.sri.util.ObjectParsing).
package com.sri.util;

public class ObjectParsing
{
  /** The decimal (or 0x hexadecimal) value of text, or dflt when it is not a number. */
  public static long ParseLong(String text, long dflt)
  {
    try
    {
      return Long.decode(text.trim());
    }
    catch (RuntimeException e)
    {
      return dflt;
    }
  }
}
