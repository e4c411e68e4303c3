// Stand-in for the host framework's string set (com.sri.util.StringSet): a named list of text and
// regular-expression entries, each with an optional mapped value, that accepts or maps a string.
package com.sri.util;

import java.util.Vector;
import java.util.regex.Pattern;

public class StringSet
{
  public String name;

  /** Entries in the order added: { String or Pattern, map or null }. */
  private final Vector entries = new Vector();

  public StringSet(String name)
  {
    this.name = name;
  }

  /** Adds an entry matching text exactly. */
  public synchronized void add(String text, String map)
  {
    entries.add(new Object[] { text, map });
  }

  /** Adds an entry matching the whole string against regex. */
  public synchronized void add_regex(String regex, String map)
  {
    entries.add(new Object[] { Pattern.compile(regex), map });
  }

  /**
   * The map value of the first entry that matches value, or value itself when that entry has no
   * map; null when no entry matches.
   */
  public synchronized String get(String value)
  {
    for (Object each : entries)
    {
      Object[] entry = (Object[]) each;
      boolean match = (entry[0] instanceof Pattern) ? ((Pattern) entry[0]).matcher(value).matches()
                                                    : entry[0].equals(value);
      if (match)
      {
        return (entry[1] != null) ? (String) entry[1] : value;
      }
    }
    return null;
  }

  public String toString()
  {
    return "StringSet(" + name + ")";
  }
}
