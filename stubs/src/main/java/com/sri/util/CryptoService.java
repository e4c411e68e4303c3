// Stand-in for the host framework's cryptography lookup (com.sri.util.CryptoService), over the
// installed JCA providers.
package com.sri.util;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.regex.Pattern;

public class CryptoService
{
  /** The first algorithm of the given service type whose name matches regex, ignoring case. */
  public static String FindService(String type, String regex)
    throws NoSuchAlgorithmException
  {
    Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
    for (Provider provider : Security.getProviders())
    {
      for (Provider.Service service : provider.getServices())
      {
        if (service.getType().equalsIgnoreCase(type)
            && pattern.matcher(service.getAlgorithm()).find())
        {
          return service.getAlgorithm();
        }
      }
    }
    throw new NoSuchAlgorithmException("no " + type + " service matches " + regex);
  }
}
