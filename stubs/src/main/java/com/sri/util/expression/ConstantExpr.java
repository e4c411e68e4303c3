// Stand-in for the utility library's expression literals (com.sri.util.expression): a constant of
// one result type, written back in the form the parser reads.
package com.sri.util.expression;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ConstantExpr
  extends AbstractExpr
{
  /** Format of date literals, in the default time zone. */
  static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

  private final Object value;

  public ConstantExpr(byte type, Object value)
  {
    super(type);
    this.value = value;
  }

  public Object value()
  {
    return value;
  }

  public String toString()
  {
    switch (exprResType)
    {
      case TYPE_STRING:
      {
        String str = (String) value;
        return "\"" + str.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
      }
      case TYPE_IPADDR:
        return ((InetAddress) value).getHostAddress();
      case TYPE_DATE:
        return new SimpleDateFormat(DATE_FORMAT).format((Date) value);
      default:
        return String.valueOf(value);
    }
  }
}
