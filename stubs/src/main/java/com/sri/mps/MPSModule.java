// Stand-in for the message-processing host's module base (com.sri.mps.MPSModule): configures
// public fields from the module's XML element through their X_XMLTag constants, and offers the
// host's logging and helper methods. The host itself is stood in for by host.Pipeline.
package com.sri.mps;

import com.sri.util.Logger;
import com.sri.util.ObjectParser;
import com.sri.util.Utilities;
import com.sri.util.XMLSupport;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MPSModule extends Logger
{
  /** The module's configured name, set by the host. */
  public String MPSModule_name;
  /** The names of services this module requires, set by the host. */
  public String[] MPSModule_requires;
  public String my_class_name = getClass().getName();

  private boolean _good = true;

  public synchronized boolean isGood()
  {
    return _good;
  }

  public String toString()
  {
    return logName();
  }

  protected String logName()
  {
    return my_class_name + "(" + MPSModule_name + ")";
  }

  /** Sets this module's fields from each child element of init_node. */
  public synchronized void processInitNode(Node init_node)
  {
    NodeList children = (init_node == null) ? null : init_node.getChildNodes();
    for (int i = 0; (children != null) && (i < children.getLength()); i++)
    {
      Node child = children.item(i);
      if (child.getNodeType() != Node.ELEMENT_NODE)
      {
        continue;
      }
      try
      {
        if (!setFromNode(child, child.getNodeName()))
        {
          logError("unknown configuration element <", child.getNodeName(), ">");
          _good = false;
        }
      }
      catch (Throwable t)
      {
        logError("bad configuration element ", child, ": ", Cause(t));
        _good = false;
      }
    }
  }

  /**
   * Sets the field whose X_XMLTag constant equals node_name from the element node. Returns false
   * when no such field exists.
   */
  public synchronized boolean setFromNode(Node node, String node_name)
    throws Exception
  {
    Field field = FindTagField(getClass(), node_name);
    if (field == null)
    {
      return false;
    }
    Class type = field.getType();
    Method factory = FactoryMethod(getClass(), type.isArray() ? type.getComponentType() : type);
    if (type.isArray() && (factory != null || type.getComponentType() != String.class))
    {
      Vector items = new Vector();
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
      {
        if (child.getNodeType() == Node.ELEMENT_NODE)
        {
          items.add(NodeObject(factory, type.getComponentType(), child));
        }
      }
      Object array = Array.newInstance(type.getComponentType(), items.size());
      for (int i = 0; i < items.size(); i++)
      {
        Array.set(array, i, items.get(i));
      }
      field.set(this, array);
    }
    else if (type.isArray() && HasElementChild(node))
    {
      Vector items = new Vector();
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
      {
        if (child.getNodeType() == Node.ELEMENT_NODE)
        {
          items.add(XMLSupport.GetStringNodeValue(child));
        }
      }
      field.set(this, items.toArray(new String[items.size()]));
    }
    else if ((factory != null) || IsNodeType(type))
    {
      field.set(this, NodeObject(factory, type, node));
    }
    else
    {
      setField(field, XMLSupport.GetStringNodeValue(node));
    }
    return true;
  }

  /** Sets the field whose X_XMLTag constant equals xml_tag from text. */
  public synchronized boolean setFromString(String xml_tag, String text)
    throws Exception
  {
    Field field = FindTagField(getClass(), xml_tag);
    if (field == null)
    {
      throw new IllegalArgumentException("unknown setting \"" + xml_tag + "\"");
    }
    setField(field, text);
    return true;
  }

  private void setField(Field field, String text)
    throws Exception
  {
    Class type = field.getType();
    String name = field.getName();
    Object value;
    if (type == String.class)
    {
      value = text;
    }
    else if ((type == int.class) || (type == long.class))
    {
      long number = ParseLong(text);
      CheckBound(name, number, "_min", true);
      CheckBound(name, number, "_max", false);
      value = (type == int.class) ? (Object) Math.toIntExact(number) : (Object) number;
    }
    else if (type == boolean.class)
    {
      value = XMLSupport.ParseBoolean(text);
    }
    else if (type == File.class)
    {
      value = new File(text);
    }
    else if (type == Class.class)
    {
      value = Class.forName(text);
    }
    else if (type == String[].class)
    {
      value = text.isEmpty() ? new String[0] : text.split("\\s+");
    }
    else if (type == Object.class)
    {
      value = ObjectParser.Parse(text);
    }
    else
    {
      throw new IllegalArgumentException("cannot set " + name + " of type "
                                         + type.getName() + " from text");
    }
    field.set(this, value);
  }

  private void CheckBound(String name, long number, String suffix, boolean lower)
    throws Exception
  {
    try
    {
      Field bound = getClass().getField(name + suffix);
      long limit = ((Number) bound.get(null)).longValue();
      if (lower ? (number < limit) : (number > limit))
      {
        throw new IllegalArgumentException(name + " value " + number + " is "
                                           + (lower ? "below the minimum " : "above the maximum ")
                                           + limit);
      }
    }
    catch (NoSuchFieldException e)
    {
      // no bound declared
    }
  }

  private static Field FindTagField(Class cls, String tag)
    throws Exception
  {
    for (Field constant : cls.getFields())
    {
      if (constant.getName().endsWith("_XMLTag") && Modifier.isStatic(constant.getModifiers())
          && tag.equals(constant.get(null)))
      {
        String name = constant.getName();
        return cls.getField(name.substring(0, name.length() - "_XMLTag".length()));
      }
    }
    return null;
  }

  /** The module's public TFactory(Node) method for type T, or null. */
  private static Method FactoryMethod(Class cls, Class type)
  {
    return GetClassMethod(cls, type.getSimpleName() + "Factory", Node.class);
  }

  private static boolean IsNodeType(Class type)
  {
    try
    {
      type.getConstructor(Node.class);
      return true;
    }
    catch (NoSuchMethodException e)
    {
      return false;
    }
  }

  private Object NodeObject(Method factory, Class type, Node node)
    throws Exception
  {
    try
    {
      return (factory != null) ? factory.invoke(this, node)
                               : type.getConstructor(Node.class).newInstance(node);
    }
    catch (InvocationTargetException e)
    {
      throw (e.getCause() instanceof Exception) ? (Exception) e.getCause() : e;
    }
  }

  private static boolean HasElementChild(Node node)
  {
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.getNodeType() == Node.ELEMENT_NODE)
      {
        return true;
      }
    }
    return false;
  }

  /** The cause of a reflective call's failure. */
  public static Throwable Cause(Throwable t)
  {
    return (t instanceof InvocationTargetException) ? t.getCause() : t;
  }

  /*************************************************************************
   * Helpers used by the modules
   *************************************************************************/

  public static String GetAttribute(Node node, String name)
  {
    return XMLSupport.GetAttribute(node, name);
  }

  public static String GetStringNodeValue(Node node)
  {
    return XMLSupport.GetStringNodeValue(node);
  }

  /** The node as XML text indented by indent spaces, for messages. */
  public static String GetStringNodeValue(Node node, int indent)
  {
    String pad = " ".repeat(Math.max(0, indent));
    return pad + com.sri.util.LoggerDisplay.NodeString(node).replace("\n", "\n" + pad);
  }

  /** Decimal, or hexadecimal with 0x. */
  public static long ParseLong(String text)
  {
    return Long.decode(text.trim());
  }

  /** The public method name(paramType) of cls, or null. */
  public static Method GetClassMethod(Class cls, String name, Class paramType)
  {
    try
    {
      return cls.getMethod(name, paramType);
    }
    catch (NoSuchMethodException e)
    {
      return null;
    }
  }

  public static long CurrentTime()
  {
    return Utilities.CurrentTime();
  }

  public static long ExpirationTime(long now, long interval)
  {
    return now + interval;
  }

  public static Object DeepClone(Object obj)
  {
    return Utilities.DeepClone(obj);
  }
}
