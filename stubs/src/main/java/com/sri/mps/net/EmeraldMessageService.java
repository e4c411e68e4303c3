// Stand-in for the host framework's message network service (com.sri.mps.net
// EmeraldMessageService): it stands in for the service that sends and receives messages over the
// network, in process. Its configuration defines the message templates; getMessage/getTemplate
// hand out fresh copies. Placed as a module in a host.Pipeline chain it is the network: a message
// it gets is sent and received on the same host, where its receive filters run, attribute
// "source" is a loopback transport whose queueMessage(reply) feeds the reply into the pipeline
// from its first module, and the next module gets Hashtable{"message": the message, "blob": its
// text form in UTF-8, standing in for the bytes a network would carry}.
//
//   <Templates>
//     <TemplateName id="0x4e657430">                    (message ID)
//       <field type="eTypeString" default="text"/>      (a type name of EmeraldMessageFieldTypes)
//       <field type="eTypeUCharVector" fields="service" default="entry"/>
//                                                       (default: an entry of an
//                                                        MPSDefineFieldsSvc service)
//       <list type="eTypeFieldArray">                   (nested fields)
//         <element type="eTypeFieldArray" low="0" high="*"> ... </element>
//                                                       (occurrence bounds, default 1..1)
//         <choice type="eTypeFieldArray" union="true"> alternatives </choice>
//       </list>
//     </TemplateName>
//   </Templates>
//   <Filters><anyTag class="...EmeraldFilterModule subclass"> its configuration </anyTag></Filters>
package com.sri.mps.net;

import com.sri.emerald.message.EmeraldInterface;
import com.sri.emerald.message.EmeraldMessage;
import com.sri.emerald.message.EmeraldMessageField;
import com.sri.emerald.message.EmeraldTransport;
import com.sri.mps.MPSService;
import com.sri.mps.MPSServiceProxy;
import com.sri.util.XMLSupport;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Node;

public class EmeraldMessageService extends MPSService
{
  public static final String templates_XMLTag = "Templates";
  public static final String filters_XMLTag = "Filters";

  public EmeraldMessage[] templates = new EmeraldMessage[0];
  public EmeraldFilterModule[] filters = new EmeraldFilterModule[0];

  private final EmeraldInterface iface = new EmeraldInterface("loopback");
  private final EmeraldTransport transport = new Loopback();

  /** The transport a received message comes from: replies go back into the pipeline. */
  static class Loopback extends EmeraldTransport
  {
    Loopback()
    {
      super("loopback");
    }

    public void queueMessage(EmeraldMessage reply)
    {
      host.Pipeline.Inject(reply);
    }
  }

  public EmeraldMessageService(Node node)
  {
    processInitNode(node);
  }

  public synchronized boolean isGood()
  {
    boolean good = super.isGood();
    for (int i = 0; i < filters.length; i++)
    {
      good = good && filters[i].isGood();
    }
    return good;
  }

  /** A fresh copy of the template with this name or ID and the most fields. */
  public EmeraldMessage getMessage(String name)
  {
    return getMessage(name, -1);
  }

  public EmeraldMessage getMessage(String id, int numFields)
  {
    return getTemplate(id, numFields);
  }

  /**
   * A fresh copy of the template whose name or message ID is id: with numFields < 0 the one with
   * the most fields, else one with exactly numFields, else the smallest with more, else the
   * largest. null when there is none.
   */
  public synchronized EmeraldMessage getTemplate(String id, int numFields)
  {
    long number = 0;
    try
    {
      number = ParseLong(id);
    }
    catch (RuntimeException e)
    {
      // a template name
    }
    EmeraldMessage best = null;
    for (int i = 0; i < templates.length; i++)
    {
      EmeraldMessage candidate = templates[i];
      if (!candidate.name.equals(id) && (candidate.messageID != number))
      {
        continue;
      }
      if ((best == null) || Better(candidate.numFields(), best.numFields(), numFields))
      {
        best = candidate;
      }
    }
    return (best == null) ? null : best.deepCopy();
  }

  /** Whether a template of size fields is a better choice than one of have fields. */
  private static boolean Better(int size, int have, int want)
  {
    if (want < 0)
    {
      return size > have;
    }
    if ((size == want) || (have == want))
    {
      return have != want;
    }
    if (size > want)
    {
      return (have < want) || (size < have);
    }
    return (have < want) && (size > have);
  }

  /**
   * Sends message and receives it here: a copy, as the network would deliver it, goes through
   * the receive filters and leaves as Hashtable{"message", "blob"}; a dropped message gives null.
   */
  public synchronized Object process(EmeraldMessage message)
  {
    EmeraldMessage received = message.deepCopy();
    received.setAttribute("source", transport);
    for (int i = 0; i < filters.length; i++)
    {
      if (filters[i].filter(received, transport, iface))
      {
        logInformative("receive filter ", filters[i], " dropped ", received.headerInfo());
        return null;
      }
    }
    Hashtable item = new Hashtable();
    item.put("message", received);
    item.put("blob", received.toString().getBytes(StandardCharsets.UTF_8));
    return item;
  }

  /*************************************************************************
   * Configuration
   *************************************************************************/

  public EmeraldMessage EmeraldMessageFactory(Node node)
    throws Exception
  {
    String id = XMLSupport.GetAttribute(node, "id");
    long messageID = (id == null) ? 0 : ParseLong(id);
    if (!EmeraldMessage.ValidMessageID(messageID))
    {
      throw new IllegalArgumentException("template <" + node.getNodeName()
                                         + "> needs a message id, not " + id);
    }
    return new EmeraldMessage(node.getNodeName(), messageID, TemplateFields(node));
  }

  public EmeraldFilterModule EmeraldFilterModuleFactory(Node node)
    throws Exception
  {
    Class cls = Class.forName(XMLSupport.GetAttribute(node, "class"));
    EmeraldFilterModule filter = (EmeraldFilterModule) cls.getConstructor(Node.class)
                                                          .newInstance(node);
    filter.MPSModule_name = XMLSupport.GetAttribute(node, "name", node.getNodeName());
    return filter;
  }

  /** The template fields of the child elements of node, or null when there are none. */
  private static EmeraldMessageField[] TemplateFields(Node node)
    throws Exception
  {
    Vector fields = new Vector();
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.getNodeType() == Node.ELEMENT_NODE)
      {
        fields.add(TemplateField(child));
      }
    }
    return fields.isEmpty() ? null
                            : (EmeraldMessageField[]) fields.toArray(new EmeraldMessageField[0]);
  }

  private static EmeraldMessageField TemplateField(Node node)
    throws Exception
  {
    String name = node.getNodeName();
    String type_name = XMLSupport.GetAttribute(node, "type", "");
    byte type = EmeraldMessageField.TypeFromString(type_name);
    if (type == -1)
    {
      throw new IllegalArgumentException("field <" + name + "> has no known type: \""
                                         + type_name + "\"");
    }
    EmeraldMessageField field = new EmeraldMessageField(name, type);
    String high = XMLSupport.GetAttribute(node, "high", "1");
    field.set_bounds(XMLSupport.GetIntAttribute(node, "low", 1),
                     high.equals("*") ? EmeraldMessageField.Unbounded : Integer.parseInt(high));
    field.set_union(XMLSupport.GetBoolAttribute(node, "union", false));
    EmeraldMessageField[] subs = TemplateFields(node);
    if (subs != null)
    {
      if (type != 12)
      {
        throw new IllegalArgumentException("field <" + name + "> is no field array");
      }
      field.value = subs;
    }
    String dflt = XMLSupport.GetAttribute(node, "default");
    String service = XMLSupport.GetAttribute(node, "fields");
    if (service != null)
    {
      field.setValue(DefinedValue(service, dflt));
    }
    else if (dflt != null)
    {
      field.setValue(dflt);
    }
    return field;
  }

  /** The value of entry in the MPSDefineFieldsSvc service named service. */
  private static Object DefinedValue(String service, String entry)
    throws Exception
  {
    Object svc = MPSServiceProxy.GetServiceModule(service);
    if (svc == null)
    {
      throw new IllegalArgumentException("no service \"" + service + "\"");
    }
    Map defined = (Map) svc.getClass().getMethod("getObject").invoke(svc);
    Object value = (entry == null) ? null : defined.get(entry);
    if (value == null)
    {
      throw new IllegalArgumentException("service \"" + service + "\" defines no \"" + entry
                                         + "\"");
    }
    return value;
  }
}
