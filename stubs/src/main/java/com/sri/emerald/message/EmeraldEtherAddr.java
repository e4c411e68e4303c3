// Stand-in for the message library's Ethernet address value (com.sri.emerald.message
// EmeraldEtherAddr): six bytes, shown as "00:1a:2b:3c:4d:5e".
package com.sri.emerald.message;

public class EmeraldEtherAddr
{
  public byte[] addr;

  public EmeraldEtherAddr(byte[] addr)
  {
    if ((addr == null) || (addr.length != 6))
    {
      throw new IllegalArgumentException("an Ethernet address has 6 bytes");
    }
    this.addr = addr;
  }

  public String toString()
  {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < addr.length; i++)
    {
      text.append(i == 0 ? "" : ":").append(String.format("%02x", addr[i] & 0xff));
    }
    return text.toString();
  }
}
