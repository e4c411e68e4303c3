// Stand-in for the message library's IP address value (com.sri.emerald.message.EmeraldIPAddr):
// an IPv4 (4 bytes) or IPv6 (16 bytes) address.
package com.sri.emerald.message;

import java.net.InetAddress;

public class EmeraldIPAddr
{
  public static final int IPv4 = 4;
  public static final int IPv6 = 6;

  /** The address bytes, network order; shared, not copied. */
  public byte[] addr;
  /** IPv4 or IPv6. */
  public int addr_type;

  public EmeraldIPAddr(byte[] addr)
    throws Exception
  {
    if ((addr == null) || ((addr.length != 4) && (addr.length != 16)))
    {
      throw new IllegalArgumentException("an IP address has 4 or 16 bytes");
    }
    this.addr = addr;
    this.addr_type = (addr.length == 4) ? IPv4 : IPv6;
  }

  /**
   * Dotted IPv4 text (short forms as inet_aton reads them: "10.1" is 10.0.0.1) or IPv6 text.
   */
  public EmeraldIPAddr(String text)
    throws Exception
  {
    this(Parse(text.trim()));
  }

  private static byte[] Parse(String text)
    throws Exception
  {
    if (text.indexOf(':') >= 0)
    {
      return InetAddress.getByName(text).getAddress();
    }
    String[] parts = text.split("\\.", -1);
    if ((parts.length < 1) || (parts.length > 4))
    {
      throw new IllegalArgumentException("not an IP address: \"" + text + "\"");
    }
    long value = 0;
    for (int i = 0; i < parts.length; i++)
    {
      long part = Long.parseLong(parts[i]);
      long limit = (i < parts.length - 1) ? 255 : (0xFFFFFFFFL >>> (8 * i));
      if ((part < 0) || (part > limit))
      {
        throw new IllegalArgumentException("not an IP address: \"" + text + "\"");
      }
      value = (i < parts.length - 1) ? (value | (part << (24 - 8 * i))) : (value | part);
    }
    return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8),
                        (byte) value };
  }

  public InetAddress getInetAddress()
  {
    try
    {
      return InetAddress.getByAddress(addr);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public String toString()
  {
    InetAddress inet = getInetAddress();
    return (inet == null) ? "?" : inet.getHostAddress();
  }
}
