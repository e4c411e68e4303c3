// Stand-in for the printf-style formatter com.horstmann.format.Format: hands the format on to
// String.format.
package com.horstmann.format;

public class Format
{
  private final String format;

  public Format(String format)
  {
    this.format = format;
  }

  public String format(long value)
  {
    return String.format(format, value);
  }
}
