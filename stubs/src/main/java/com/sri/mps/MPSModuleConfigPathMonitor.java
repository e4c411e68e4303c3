// Stand-in for the host's module configuration-file monitor (com.sri.mps.MPSModuleConfigPathMonitor):
// started on construction, it re-applies the module's XML configuration file to the module through
// processInitNode whenever the file changes.
package com.sri.mps;

import com.sri.util.XMLConfigPathMonitor;
import com.sri.util.XMLConfigPathTarget;

import org.w3c.dom.Element;

public class MPSModuleConfigPathMonitor extends XMLConfigPathMonitor
{
  private final MPSModule module;

  public <T extends MPSModule & XMLConfigPathTarget> MPSModuleConfigPathMonitor(T module)
  {
    super(module);
    this.module = module;
    start();
  }

  protected void apply(Element root)
  {
    module.processInitNode(root);
  }
}
