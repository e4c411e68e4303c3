// Stand-in for the message library's message (com.sri.emerald.message.EmeraldMessage): a
// message ID, a header time and the fields of the message's template, in template order, plus
// attributes the receiving side attaches (e.g. "source", the EmeraldMessageSource it came from).
package com.sri.emerald.message;

import java.util.Hashtable;
import java.util.List;

public class EmeraldMessage
{
  /** The template's name. */
  public String name;
  public long messageID;
  public EmeraldTimeStamp timestamp = new EmeraldTimeStamp(0L, 0L);
  public EmeraldMessageField[] fields;

  private final Hashtable attributes = new Hashtable();

  public EmeraldMessage(String name, long messageID, EmeraldMessageField[] fields)
  {
    this.name = name;
    this.messageID = messageID;
    this.fields = fields;
  }

  /** Message IDs are non-zero 32-bit values. */
  public static boolean ValidMessageID(long id)
  {
    return (id > 0) && (id <= 0xFFFFFFFFL);
  }

  public int numFields()
  {
    return (fields == null) ? 0 : fields.length;
  }

  /** The top-level field named name, or null. */
  public EmeraldMessageField findField(String name)
  {
    for (int i = 0; i < numFields(); i++)
    {
      if ((fields[i] != null) && fields[i].name.equals(name))
      {
        return fields[i];
      }
    }
    return null;
  }

  /** The field named name, top-level fields first, then inside field arrays; or null. */
  public EmeraldMessageField findSubField(String name)
  {
    EmeraldMessageField found = findField(name);
    for (int i = 0; (found == null) && (i < numFields()); i++)
    {
      found = FindSubField(fields[i], name);
    }
    return found;
  }

  private static EmeraldMessageField FindSubField(EmeraldMessageField field, String name)
  {
    if ((field == null) || (field.fType != 12)
        || !((field.value instanceof EmeraldMessageField[]) || (field.value instanceof List)))
    {
      return null;
    }
    int len = field.getFieldVectorLen();
    for (int i = 0; i < len; i++)
    {
      EmeraldMessageField sub = field.getMessageFieldElement(i);
      if ((sub != null) && sub.name.equals(name))
      {
        return sub;
      }
    }
    EmeraldMessageField found = null;
    for (int i = 0; (found == null) && (i < len); i++)
    {
      found = FindSubField(field.getMessageFieldElement(i), name);
    }
    return found;
  }

  /** Sets the top-level field named name; null clears it. Throws for an unknown field or value. */
  public void setField(String name, Object value)
    throws Exception
  {
    EmeraldMessageField field = findField(name);
    if (field == null)
    {
      throw new NoSuchFieldException("no field \"" + name + "\" in " + headerInfo());
    }
    field.setValue(value);
  }

  public Object getAttribute(String key)
  {
    return attributes.get(key);
  }

  /** A null value removes the attribute. */
  public void setAttribute(String key, Object value)
  {
    if (value == null)
    {
      attributes.remove(key);
    }
    else
    {
      attributes.put(key, value);
    }
  }

  /** e.g. "NetEventAlert ID=0x4e657430 fields=17 time=2007-03-01 12:00:05.000 UTC". */
  public String headerInfo()
  {
    return name + " ID=0x" + Long.toHexString(messageID) + " fields=" + numFields() + " time="
           + timestamp;
  }

  /** A copy with its own fields; attributes are not copied. */
  public EmeraldMessage deepCopy()
  {
    EmeraldMessageField[] copies = null;
    if (fields != null)
    {
      copies = new EmeraldMessageField[fields.length];
      for (int i = 0; i < fields.length; i++)
      {
        copies[i] = (fields[i] == null) ? null : fields[i].deepCopy();
      }
    }
    EmeraldMessage copy = new EmeraldMessage(name, messageID, copies);
    copy.timestamp = new EmeraldTimeStamp(timestamp.seconds, timestamp.microseconds);
    return copy;
  }

  /** The header and every field with its value, on one line. */
  public String toString()
  {
    StringBuilder text = new StringBuilder("EmeraldMessage ").append(headerInfo()).append(": ");
    for (int i = 0; i < numFields(); i++)
    {
      text.append((i == 0) ? "" : ", ").append(fields[i]);
    }
    return text.toString();
  }
}
