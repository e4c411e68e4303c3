// Stand-in for the message library's character array value (com.sri.emerald.message
// EmeraldCharArray): text kept as characters.
package com.sri.emerald.message;

public class EmeraldCharArray
{
  public char[] chars;

  public EmeraldCharArray(String text)
  {
    chars = text.toCharArray();
  }

  public String toString()
  {
    return new String(chars);
  }
}
