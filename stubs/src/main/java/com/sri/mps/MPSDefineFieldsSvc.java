// Stand-in for the host's named-values service (com.sri.mps.MPSDefineFieldsSvc): each child
// element defines one value, named by its tag, typed by its "type" attribute, given by its
// "value" attribute or its text:
//   <port type="int" value="80"/>  <hosts type="string[]">a b c</hosts>
// Built-in types are string, int, long and boolean ("[]" makes a whitespace-separated array);
// a subclass adds types through _typeStringToIndex and _objectFromExtendedType. getObject()
// returns the name -> value map, which other services read.
package com.sri.mps;

import com.sri.util.XMLSupport;

import java.util.Hashtable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MPSDefineFieldsSvc extends MPSService
{
  protected static final int _TYPE_STRING_ = 1;
  protected static final int _TYPE_INT_ = 2;
  protected static final int _TYPE_LONG_ = 3;
  protected static final int _TYPE_BOOLEAN_ = 4;

  /** The defined values by name, filled in document order. */
  protected Hashtable _hTable = new Hashtable();

  private int _errCount = 0;

  public MPSDefineFieldsSvc(NodeList nodeList)
  {
    for (int i = 0; (nodeList != null) && (i < nodeList.getLength()); i++)
    {
      Node node = nodeList.item(i);
      if (node.getNodeType() != Node.ELEMENT_NODE)
      {
        continue;
      }
      String name = node.getNodeName();
      String typeStr = XMLSupport.GetAttribute(node, "type", "").trim();
      boolean isArray = typeStr.endsWith("[]");
      if (isArray)
      {
        typeStr = typeStr.substring(0, typeStr.length() - 2);
      }
      String value = XMLSupport.GetAttribute(node, "value");
      if (value == null)
      {
        value = XMLSupport.GetStringNodeValue(node);
      }
      int index = _typeStringToIndex(typeStr);
      Object object = null;
      try
      {
        object = (index == 0) ? null
          : (index <= _TYPE_BOOLEAN_) ? _objectFromType(index, isArray, value)
          : _objectFromExtendedType(node, index, isArray, value);
      }
      catch (RuntimeException e)
      {
        logError(name, ": ", e);
      }
      if (object == null)
      {
        logError("cannot define \"", name, "\" of type \"", typeStr, "\"");
        _errCount++;
      }
      else
      {
        _hTable.put(name, object);
      }
    }
  }

  public synchronized boolean isGood()
  {
    return super.isGood() && (_errCount == 0);
  }

  /** The name -> value map. */
  public Object getObject()
  {
    return _hTable;
  }

  /** The index of a type name; 0 when unknown. */
  protected int _typeStringToIndex(String typeStr)
  {
    if (typeStr.equals("string"))
      return _TYPE_STRING_;
    if (typeStr.equals("int"))
      return _TYPE_INT_;
    if (typeStr.equals("long"))
      return _TYPE_LONG_;
    if (typeStr.equals("boolean"))
      return _TYPE_BOOLEAN_;
    return 0;
  }

  /** The value of a type a subclass added; null when it cannot be made. */
  protected Object _objectFromExtendedType(Node aNode, int typeIndex, boolean isArray, String value)
  {
    return null;
  }

  private Object _objectFromType(int typeIndex, boolean isArray, String value)
  {
    if (!isArray)
    {
      return _parse(typeIndex, value.trim());
    }
    String[] parts = value.trim().isEmpty() ? new String[0] : value.trim().split("\\s+");
    Object array = java.lang.reflect.Array.newInstance(_parse(typeIndex, "0").getClass(),
                                                       parts.length);
    for (int i = 0; i < parts.length; i++)
    {
      java.lang.reflect.Array.set(array, i, _parse(typeIndex, parts[i]));
    }
    return array;
  }

  private static Object _parse(int typeIndex, String text)
  {
    switch (typeIndex)
    {
    case _TYPE_INT_:
      return Integer.decode(text);
    case _TYPE_LONG_:
      return Long.decode(text);
    case _TYPE_BOOLEAN_:
      return Boolean.valueOf(XMLSupport.ParseBoolean(text));
    default:
      return text;
    }
  }
}
