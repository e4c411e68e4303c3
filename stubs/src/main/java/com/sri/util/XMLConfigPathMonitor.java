// Stand-in for the host framework's configuration-file monitor (com.sri.util.XMLConfigPathMonitor):
// a daemon thread that polls a target's XML file and, whenever the file's readability, length or
// modification time changes and it is readable, parses it and hands its root element to apply().
package com.sri.util;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class XMLConfigPathMonitor extends Thread
{
  protected XMLConfigPathTarget target;

  private String state = null;

  protected XMLConfigPathMonitor(XMLConfigPathTarget target)
  {
    super("XMLConfigPathMonitor");
    this.target = target;
    setDaemon(true);
  }

  /** Applies the file's root element to the target. */
  protected abstract void apply(Element root)
    throws Exception;

  public void run()
  {
    while (true)
    {
      check();
      Utilities.WaitFor(Math.max(1L, target.getConfigPathWait()));
    }
  }

  /** Applies the file when it changed since the last check; true if it was applied. */
  public synchronized boolean check()
  {
    String path = target.getConfigPath();
    if (path == null)
    {
      return false;
    }
    File file = new File(path);
    String now = file.canRead() + " " + file.length() + " " + file.lastModified();
    if (now.equals(state))
    {
      return false;
    }
    state = now;
    if (!file.canRead())
    {
      return false;
    }
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setIgnoringComments(true);
      Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
      Strip(root);
      apply(root);
      Logger.LogInformative("applied configuration file ", path);
      return true;
    }
    catch (Throwable t)
    {
      Logger.LogError("configuration file ", path, ": ", t);
      return false;
    }
  }

  /** Drops whitespace-only text, as the host's configuration reader does. */
  private static void Strip(Node node)
  {
    Node child = node.getFirstChild();
    while (child != null)
    {
      Node next = child.getNextSibling();
      if ((child.getNodeType() == Node.TEXT_NODE) && child.getNodeValue().trim().isEmpty())
      {
        node.removeChild(child);
      }
      else
      {
        Strip(child);
      }
      child = next;
    }
  }
}
