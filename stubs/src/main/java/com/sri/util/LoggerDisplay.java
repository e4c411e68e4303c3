// Stand-in for the host framework's log text helper (com.sri.util.LoggerDisplay): renders
// objects, arrays, exceptions and XML nodes as readable text.
package com.sri.util;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class LoggerDisplay
{
  public static String ToString(Object obj)
  {
    if (obj == null)
    {
      return "null";
    }
    if (obj instanceof Object[])
    {
      return Join((Object[]) obj);
    }
    if (obj.getClass().isArray())
    {
      StringBuilder text = new StringBuilder("[");
      for (int i = 0; i < java.lang.reflect.Array.getLength(obj); i++)
      {
        text.append(i == 0 ? "" : ",").append(java.lang.reflect.Array.get(obj, i));
      }
      return text.append(']').toString();
    }
    if (obj instanceof Node)
    {
      return NodeString((Node) obj);
    }
    return obj.toString();
  }

  /** Concatenates the texts of the parts; nested arrays are expanded. */
  public static String Join(Object[] parts)
  {
    StringBuilder text = new StringBuilder();
    for (Object part : parts)
    {
      text.append(ToString(part));
    }
    return text.toString();
  }

  /** The XML text of a node. */
  public static String NodeString(Node node)
  {
    try
    {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter out = new StringWriter();
      transformer.transform(new DOMSource(node), new StreamResult(out));
      return out.toString();
    }
    catch (Exception e)
    {
      return node.getNodeName();
    }
  }
}
