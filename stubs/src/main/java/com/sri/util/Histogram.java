// Stand-in for the host framework's histogram (com.sri.util.Histogram): counts integer data in
// buckets. Built from an element whose text lists the buckets' ascending lower bounds, e.g.
// <Merge_Count_Histogram>1 2 5 10 100</Merge_Count_Histogram>; a value falls in the bucket of the
// highest bound not above it, values below the first bound are counted apart.
package com.sri.util;

import org.w3c.dom.Node;

public class Histogram
{
  protected int[] bounds;
  protected long[] counts;
  protected long below;
  protected boolean is_valid;

  public Histogram(Node node)
  {
    String text = XMLSupport.GetStringNodeValue(node);
    try
    {
      String[] parts = text.isEmpty() ? new String[0] : text.split("[\\s,]+");
      bounds = new int[parts.length];
      for (int i = 0; i < parts.length; i++)
      {
        bounds[i] = Integer.parseInt(parts[i]);
      }
      is_valid = bounds.length > 0;
      for (int i = 1; i < bounds.length; i++)
      {
        is_valid = is_valid && (bounds[i - 1] < bounds[i]);
      }
    }
    catch (NumberFormatException e)
    {
      is_valid = false;
    }
    if (!is_valid)
    {
      Logger.LogError("Histogram: bucket bounds must be ascending integers: \"", text, "\"");
    }
    counts = new long[bounds.length];
  }

  public synchronized boolean get_is_valid()
  {
    return is_valid;
  }

  public synchronized void add_data(int value)
  {
    for (int i = bounds.length - 1; i >= 0; i--)
    {
      if (bounds[i] <= value)
      {
        counts[i]++;
        return;
      }
    }
    below++;
  }

  /** Logs the counts on one line: prefix, then "bucket: count" entries. */
  public synchronized void log_it(String prefix)
  {
    StringBuilder line = new StringBuilder(prefix);
    if (below > 0)
    {
      line.append("<").append(bounds[0]).append(": ").append(below).append(", ");
    }
    for (int i = 0; i < bounds.length; i++)
    {
      line.append(bounds[i]);
      if (i + 1 == bounds.length)
      {
        line.append("+");
      }
      else if (bounds[i + 1] - 1 > bounds[i])
      {
        line.append("-").append(bounds[i + 1] - 1);
      }
      line.append(": ").append(counts[i]).append((i + 1 < bounds.length) ? ", " : "");
    }
    Logger.LogSignificant(line.toString());
  }
}
