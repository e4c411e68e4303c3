// Stand-in for the message library's template registry (com.sri.emerald.message
// EmeraldTemplateRegistry): message templates kept by message ID and field count.
package com.sri.emerald.message;

import java.util.Vector;

public class EmeraldTemplateRegistry
{
  public static EmeraldTemplateRegistry GlobalRegistry = new EmeraldTemplateRegistry();

  private final Vector templates = new Vector();

  /** Adds a template, replacing one with the same ID and field count. */
  public synchronized void register(EmeraldMessage template)
  {
    EmeraldMessage old = findTemplate(template.messageID, template.numFields());
    if (old != null)
    {
      templates.remove(old);
    }
    templates.add(template);
  }

  /** The template with this ID and exactly numFields fields, or null. */
  public synchronized EmeraldMessage findTemplate(long id, int numFields)
  {
    for (Object each : templates)
    {
      EmeraldMessage template = (EmeraldMessage) each;
      if ((template.messageID == id) && (template.numFields() == numFields))
      {
        return template;
      }
    }
    return null;
  }

  /** The templates with this ID, in registration order (empty when none). */
  public synchronized Vector findAllTemplates(long id)
  {
    Vector found = new Vector();
    for (Object each : templates)
    {
      if (((EmeraldMessage) each).messageID == id)
      {
        found.add(each);
      }
    }
    return found;
  }
}
