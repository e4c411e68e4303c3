package cta.archiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

  /** A point in time as SQL DATETIME text and as days since 1970-01-01,
   *  in local time or GMT.
   */
public class SQLDate extends Date {

  private static final String SQL_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
  private static final long MS_PER_DAY = 24L * 60 * 60 * 1000;

  /** The current time */
  public SQLDate() {
    super();
  }

  /** @param millis Milliseconds since 1970-01-01 00:00:00 GMT */
  public SQLDate(long millis) {
    super(millis);
  }

  /** Returns the local time as SQL DATETIME text. */
  public String toString() {
    return format(TimeZone.getDefault());
  }

  /** Returns the GMT time as SQL DATETIME text. */
  public String toStringGMT() {
    return format(TimeZone.getTimeZone("GMT"));
  }

  /** Returns the number of whole local days since 1970-01-01. */
  public int toDays() {
    long local = getTime() + TimeZone.getDefault().getOffset(getTime());
    return (int) Math.floorDiv(local, MS_PER_DAY);
  }

  /** Returns the number of whole GMT days since 1970-01-01. */
  public int toDaysGMT() {
    return (int) Math.floorDiv(getTime(), MS_PER_DAY);
  }

  private String format(TimeZone zone) {
    SimpleDateFormat formatter = new SimpleDateFormat(SQL_DATETIME_FORMAT);
    formatter.setTimeZone(zone);
    return formatter.format(this);
  }
} // class SQLDate
