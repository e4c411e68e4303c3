// Stand-in for the client of the remote update server (com.sri.util.xse.RemoteUpdateService):
// the target URL (file: or http:) is an update listing, one update a line.
package com.sri.util.xse;

import com.sri.util.Logger;
import com.sri.util.net.SocksProxyEnabler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

public class RemoteUpdateService
{
  /**
   * The number of updates (non-blank lines) the listing at target names, read through proxy when
   * one is given; 0, after logging to owner, when it cannot be read. The two flags' meaning is not
   * known; they are not used.
   */
  public static int CheckAllForUpdates(String target, boolean flag1, boolean flag2,
                                       SocksProxyEnabler proxy, Logger owner)
  {
    int count = 0;
    try
    {
      URL url = new URL(target);
      URLConnection conn = (proxy == null) ? url.openConnection()
                                           : url.openConnection(proxy.getProxy());
      try (BufferedReader in = new BufferedReader(
             new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)))
      {
        for (String line = in.readLine(); line != null; line = in.readLine())
        {
          if (!line.trim().isEmpty())
          {
            count++;
          }
        }
      }
    }
    catch (Exception e)
    {
      owner.logError("update listing " + target + " cannot be read: " + e);
      return 0;
    }
    return count;
  }
}
