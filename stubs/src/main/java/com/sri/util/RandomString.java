// Stand-in for the host framework's random text generator (com.sri.util.RandomString): each
// toString() gives a new random string of letters and digits.
package com.sri.util;

import java.security.SecureRandom;

public class RandomString
{
  private static final String Chars =
    "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
  private static final int Length = 16;

  private final SecureRandom random = new SecureRandom();

  public String toString()
  {
    StringBuilder text = new StringBuilder(Length);
    for (int i = 0; i < Length; i++)
    {
      text.append(Chars.charAt(random.nextInt(Chars.length())));
    }
    return text.toString();
  }
}
