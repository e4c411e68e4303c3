// Stand-in for the host framework's receive-filter base (com.sri.mps.net.EmeraldFilterModule):
// a module, configured like any MPSModule, that a message service asks about each message it
// receives. filter(...) returning true drops the message; this base keeps every message.
package com.sri.mps.net;

import com.sri.emerald.message.EmeraldInterface;
import com.sri.emerald.message.EmeraldMessage;
import com.sri.emerald.message.EmeraldMessageSource;
import com.sri.mps.MPSModule;

public class EmeraldFilterModule extends MPSModule
{
  public EmeraldFilterModule()
  {
  }

  /** True drops message, received from source on iface. */
  public boolean filter(EmeraldMessage message, EmeraldMessageSource source, EmeraldInterface iface)
  {
    return false;
  }
}
