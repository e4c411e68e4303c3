// Stand-in for the message library's time stamp (com.sri.emerald.message.EmeraldTimeStamp):
// seconds and microseconds since 1970-01-01 UTC.
package com.sri.emerald.message;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class EmeraldTimeStamp
{
  public long seconds;
  public long microseconds;

  public EmeraldTimeStamp(long seconds, long microseconds)
  {
    this.seconds = seconds;
    this.microseconds = microseconds;
  }

  /** From milliseconds since 1970. */
  public EmeraldTimeStamp(long millis)
  {
    this(Math.floorDiv(millis, 1000L), Math.floorMod(millis, 1000L) * 1000L);
  }

  /** Milliseconds since 1970. */
  public long getTime()
  {
    return seconds * 1000L + microseconds / 1000L;
  }

  /** UTC time, e.g. "2007-03-01 12:00:05.250 UTC". */
  public String toString()
  {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS 'UTC'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(getTime()));
  }
}
