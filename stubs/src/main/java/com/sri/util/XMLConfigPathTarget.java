// Stand-in for the host framework's configuration-file target (com.sri.util.XMLConfigPathTarget):
// an object whose XML configuration file is watched by an XMLConfigPathMonitor.
package com.sri.util;

public interface XMLConfigPathTarget
{
  /** The path of the XML configuration file, or null for none. */
  String getConfigPath();

  /** The polling interval, in milliseconds. */
  long getConfigPathWait();
}
