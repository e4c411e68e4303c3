// Stand-in for the host framework's XML helpers (com.sri.util.XMLSupport): element text and
// typed attribute access on DOM nodes.
package com.sri.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLSupport
{
  /** The node's text content, trimmed; never null. */
  public static String GetStringNodeValue(Node node)
  {
    String text = (node == null) ? null : node.getTextContent();
    return (text == null) ? "" : text.trim();
  }

  /** The attribute's value, or null when the node is not an element or has no such attribute. */
  public static String GetAttribute(Node node, String name)
  {
    if ((node instanceof Element) && ((Element) node).hasAttribute(name))
    {
      return ((Element) node).getAttribute(name);
    }
    return null;
  }

  public static String GetAttribute(Node node, String name, String dflt)
  {
    String value = GetAttribute(node, name);
    return (value == null) ? dflt : value;
  }

  /** The string of choices that equals the attribute's value (ignoring case), or dflt. */
  public static String GetAttribute(Node node, String name, String[] choices, String dflt)
  {
    String value = GetAttribute(node, name);
    if (value != null)
    {
      for (String choice : choices)
      {
        if (choice.equalsIgnoreCase(value.trim()))
        {
          return choice;
        }
      }
    }
    return dflt;
  }

  public static int GetIntAttribute(Node node, String name, int dflt)
  {
    String value = GetAttribute(node, name);
    return (value == null) ? dflt : Integer.decode(value.trim());
  }

  /** An integer attribute that must lie within min..max. */
  public static int GetIntAttribute(Node node, String name, int min, int max, int dflt)
  {
    int value = GetIntAttribute(node, name, dflt);
    if ((value < min) || (value > max))
    {
      throw new IllegalArgumentException("attribute \"" + name + "\" value " + value
                                         + " is not within " + min + ".." + max);
    }
    return value;
  }

  public static boolean GetBoolAttribute(Node node, String name)
  {
    return GetBoolAttribute(node, name, false);
  }

  public static boolean GetBoolAttribute(Node node, String name, boolean dflt)
  {
    String value = GetAttribute(node, name);
    return (value == null) ? dflt : ParseBoolean(value);
  }

  /** true/yes/on/1 or false/no/off/0, ignoring case. */
  public static boolean ParseBoolean(String text)
  {
    String value = text.trim().toLowerCase();
    if (value.equals("true") || value.equals("yes") || value.equals("on") || value.equals("1"))
    {
      return true;
    }
    if (value.equals("false") || value.equals("no") || value.equals("off") || value.equals("0"))
    {
      return false;
    }
    throw new IllegalArgumentException("not a boolean: \"" + text + "\"");
  }
}
