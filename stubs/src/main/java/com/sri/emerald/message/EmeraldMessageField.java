// Stand-in for the message library's message field (com.sri.emerald.message.EmeraldMessageField):
// a named, typed value of a message. Type codes and their value classes are listed in
// EmeraldMessageFieldTypes. A field array (type 12) holds its sub-fields as an
// EmeraldMessageField[] or a Vector of EmeraldMessageField. In a template, the elements of a
// field array carry occurrence bounds (low_count..high_count), and a union element lists the
// alternatives of which one is sent.
package com.sri.emerald.message;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class EmeraldMessageField
  implements EmeraldMessageFieldTypes, Comparable
{
  public static final int Unbounded = Integer.MAX_VALUE;

  private static final byte[] Codes =
    { eTypeAny, eTypeEmpty, eTypeUChar, eTypeUShort, eTypeULong, eTypeLong, eTypeTimeStamp,
      eTypeIPAddr, eTypeEtherAddr, eTypeFieldArray, eTypeString, eTypeUCharVector };
  private static final String[] Names =
    { "eTypeAny", "eTypeEmpty", "eTypeUChar", "eTypeUShort", "eTypeULong", "eTypeLong",
      "eTypeTimeStamp", "eTypeIPAddr", "eTypeEtherAddr", "eTypeFieldArray", "eTypeString",
      "eTypeUCharVector" };

  public String name;
  public byte fType;
  public Object value;
  public boolean isPresent;

  protected int low = 1;
  protected int high = 1;
  protected boolean union = false;
  protected int opt_index = -1;

  /** A field not present, with no value. */
  public EmeraldMessageField(String name, byte fType)
  {
    this.name = name;
    this.fType = fType;
  }

  /** A present field holding value, converted to the type's value class. */
  public EmeraldMessageField(String name, byte fType, Object value)
    throws Exception
  {
    this(name, fType);
    setValue(value);
  }

  /** The type code of a type name, or -1 when the name is unknown. */
  public static byte TypeFromString(String text)
  {
    for (int i = 0; i < Names.length; i++)
    {
      if (Names[i].equals(text.trim()))
      {
        return Codes[i];
      }
    }
    return eTypeAny;
  }

  public static String TypeString(byte type)
  {
    for (int i = 0; i < Codes.length; i++)
    {
      if (Codes[i] == type)
      {
        return Names[i];
      }
    }
    return "eType" + type;
  }

  /*************************************************************************
   * Template properties
   *************************************************************************/

  /** Occurrence bounds of a template element; high may be Unbounded. */
  public void set_bounds(int low, int high)
  {
    this.low = low;
    this.high = high;
  }

  public int low_count()
  {
    return low;
  }

  public int high_count()
  {
    return high;
  }

  /** A union's sub-fields are alternatives, one of which is sent. */
  public void set_union(boolean union)
  {
    this.union = union;
  }

  public boolean isUnion()
  {
    return union;
  }

  /** True for an element that may be left out (low bound 0) and holds nothing. */
  public boolean isOptional()
  {
    return (low == 0) && !isPresent;
  }

  /** The position of this occurrence of a bounded element in its field array. */
  public void set_opt_index(int index)
  {
    opt_index = index;
  }

  /*************************************************************************
   * Sub-fields
   *************************************************************************/

  /**
   * The sub-field Vector of a field array, installed as the value (an array value is moved into
   * it); the field becomes present.
   */
  public Vector getFieldVector()
  {
    if (!(value instanceof Vector))
    {
      Vector vector = new Vector();
      for (int i = 0; i < getFieldVectorLen(); i++)
      {
        vector.add(getMessageFieldElement(i));
      }
      value = vector;
    }
    isPresent = true;
    return (Vector) value;
  }

  public int getFieldVectorLen()
  {
    if (value instanceof EmeraldMessageField[])
    {
      return ((EmeraldMessageField[]) value).length;
    }
    return (value instanceof List) ? ((List) value).size() : 0;
  }

  public EmeraldMessageField getMessageFieldElement(int index)
  {
    if (value instanceof EmeraldMessageField[])
    {
      return ((EmeraldMessageField[]) value)[index];
    }
    return (EmeraldMessageField) ((List) value).get(index);
  }

  /*************************************************************************
   * Values
   *************************************************************************/

  /**
   * Stores obj converted to this field's type; an untyped field (-1) takes its type from obj.
   * null clears the field. Throws when obj does not fit the type.
   */
  public void setValue(Object obj)
    throws Exception
  {
    if (obj == null)
    {
      value = null;
      isPresent = false;
      return;
    }
    byte type = (fType == eTypeAny) ? InferType(obj) : fType;
    value = Convert(type, obj);
    fType = type;
    isPresent = true;
  }

  /** Converts the value to type in place; false (nothing changed) when it does not fit. */
  public boolean convert(byte type)
  {
    try
    {
      Object converted = Convert(type, value);
      value = converted;
      fType = type;
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  private static byte InferType(Object obj)
  {
    if ((obj instanceof String) || (obj instanceof EmeraldCharArray))
    {
      return eTypeString;
    }
    if ((obj instanceof byte[]) || (obj instanceof short[]))
    {
      return eTypeUCharVector;
    }
    if ((obj instanceof EmeraldMessageField[]) || (obj instanceof List))
    {
      return eTypeFieldArray;
    }
    if ((obj instanceof EmeraldTimeStamp) || (obj instanceof Date))
    {
      return eTypeTimeStamp;
    }
    if ((obj instanceof EmeraldIPAddr) || (obj instanceof InetAddress))
    {
      return eTypeIPAddr;
    }
    if (obj instanceof EmeraldEtherAddr)
    {
      return eTypeEtherAddr;
    }
    if ((obj instanceof Long) || (obj instanceof Integer) || (obj instanceof Short)
        || (obj instanceof Byte))
    {
      long number = ((Number) obj).longValue();
      return ((number >= 0) && (number <= 0xFFFFFFFFL)) ? eTypeULong : eTypeLong;
    }
    throw new IllegalArgumentException("no field type for " + obj.getClass().getName());
  }

  /** obj as a value of type's value class; throws when it does not fit. */
  private static Object Convert(byte type, Object obj)
    throws Exception
  {
    if (obj == null)
    {
      return null;
    }
    switch (type)
    {
    case eTypeUChar:
      return (short) Unsigned(obj, 0xFFL);
    case eTypeUShort:
      return (int) Unsigned(obj, 0xFFFFL);
    case eTypeULong:
      return Unsigned(obj, 0xFFFFFFFFL);
    case eTypeLong:
      return ToLong(obj);
    case eTypeTimeStamp:
      if (obj instanceof EmeraldTimeStamp)
      {
        return obj;
      }
      if (obj instanceof Date)
      {
        return new EmeraldTimeStamp(((Date) obj).getTime());
      }
      return new EmeraldTimeStamp(ToLong(obj));
    case eTypeIPAddr:
      if (obj instanceof EmeraldIPAddr)
      {
        return obj;
      }
      if (obj instanceof InetAddress)
      {
        return new EmeraldIPAddr(((InetAddress) obj).getAddress());
      }
      return (obj instanceof byte[]) ? new EmeraldIPAddr((byte[]) obj)
                                     : new EmeraldIPAddr(Text(obj));
    case eTypeEtherAddr:
      if (obj instanceof EmeraldEtherAddr)
      {
        return obj;
      }
      return new EmeraldEtherAddr((byte[]) obj);
    case eTypeFieldArray:
      if (obj instanceof EmeraldMessageField[])
      {
        return obj;
      }
      for (Object element : (List) obj)
      {
        if (!(element instanceof EmeraldMessageField))
        {
          throw new IllegalArgumentException("a field array holds fields, not " + element);
        }
      }
      return (obj instanceof Vector) ? obj : new Vector((List) obj);
    case eTypeString:
      if (obj instanceof byte[])
      {
        return new String((byte[]) obj, StandardCharsets.UTF_8);
      }
      return (obj instanceof EmeraldCharArray) ? obj : obj.toString();
    case eTypeUCharVector:
      return UCharVector(obj);
    default:
      throw new IllegalArgumentException("cannot hold a value in a field of type "
                                         + TypeString(type));
    }
  }

  private static long ToLong(Object obj)
  {
    if ((obj instanceof Long) || (obj instanceof Integer) || (obj instanceof Short)
        || (obj instanceof Byte))
    {
      return ((Number) obj).longValue();
    }
    if (obj instanceof String)
    {
      return Long.decode(((String) obj).trim());
    }
    throw new IllegalArgumentException("not a whole number: " + obj);
  }

  private static long Unsigned(Object obj, long max)
  {
    long number = ToLong(obj);
    if ((number < 0) || (number > max))
    {
      throw new IllegalArgumentException(number + " is outside 0.." + max);
    }
    return number;
  }

  private static String Text(Object obj)
  {
    if (!(obj instanceof String))
    {
      throw new IllegalArgumentException("not text: " + obj);
    }
    return (String) obj;
  }

  /**
   * Bytes as short[] of 0..255: from short[], byte[] (unsigned), or a list of numbers (one byte
   * each) and IP addresses (their address bytes).
   */
  private static short[] UCharVector(Object obj)
  {
    if (obj instanceof byte[])
    {
      byte[] bytes = (byte[]) obj;
      short[] result = new short[bytes.length];
      for (int i = 0; i < bytes.length; i++)
      {
        result[i] = (short) (bytes[i] & 0xff);
      }
      return result;
    }
    if (obj instanceof short[])
    {
      for (short element : (short[]) obj)
      {
        Unsigned(element, 0xFFL);
      }
      return (short[]) obj;
    }
    Vector bytes = new Vector();
    for (Object element : (List) obj)
    {
      if (element instanceof EmeraldIPAddr)
      {
        for (byte octet : ((EmeraldIPAddr) element).addr)
        {
          bytes.add(octet & 0xff);
        }
      }
      else
      {
        bytes.add((int) Unsigned(element, 0xFFL));
      }
    }
    short[] result = new short[bytes.size()];
    for (int i = 0; i < result.length; i++)
    {
      result[i] = ((Integer) bytes.get(i)).shortValue();
    }
    return result;
  }

  /*************************************************************************
   * Copies
   *************************************************************************/

  /** A copy sharing the value. */
  public EmeraldMessageField shallowCopy()
  {
    EmeraldMessageField copy = new EmeraldMessageField(name, fType);
    copy.value = value;
    copy.isPresent = isPresent;
    copy.low = low;
    copy.high = high;
    copy.union = union;
    copy.opt_index = opt_index;
    return copy;
  }

  /** A copy with its own sub-fields and arrays. */
  public EmeraldMessageField deepCopy()
  {
    EmeraldMessageField copy = shallowCopy();
    if (value instanceof EmeraldMessageField[])
    {
      EmeraldMessageField[] fields = (EmeraldMessageField[]) value;
      EmeraldMessageField[] copies = new EmeraldMessageField[fields.length];
      for (int i = 0; i < fields.length; i++)
      {
        copies[i] = (fields[i] == null) ? null : fields[i].deepCopy();
      }
      copy.value = copies;
    }
    else if (value instanceof List)
    {
      Vector copies = new Vector();
      for (Object field : (List) value)
      {
        copies.add(((EmeraldMessageField) field).deepCopy());
      }
      copy.value = copies;
    }
    else if (value instanceof short[])
    {
      copy.value = ((short[]) value).clone();
    }
    else if (value instanceof EmeraldTimeStamp)
    {
      EmeraldTimeStamp time = (EmeraldTimeStamp) value;
      copy.value = new EmeraldTimeStamp(time.seconds, time.microseconds);
    }
    return copy;
  }

  /** A fresh copy of a template element, to be filled for one occurrence. */
  public EmeraldMessageField replicantCopy()
    throws Exception
  {
    EmeraldMessageField copy = deepCopy();
    copy.opt_index = -1;
    return copy;
  }

  /*************************************************************************
   * Text
   *************************************************************************/

  /**
   * "name (type)", with "#n" after the name for occurrence n of a bounded element; with_value
   * adds " = value".
   */
  public String toString(boolean with_value)
  {
    String text = name;
    if ((opt_index >= 0) && ((low != 1) || (high != 1)))
    {
      text += "#" + opt_index;
    }
    text += " (" + TypeString(fType) + ")";
    return with_value ? (text + " = " + getValueString()) : text;
  }

  public String toString()
  {
    return toString(true);
  }

  /**
   * The value as text: "<absent>" when not present, sub-fields in braces, text in quotes, bytes
   * (type 16) as hex digits.
   */
  public String getValueString()
  {
    if (!isPresent)
    {
      return "<absent>";
    }
    if (value == null)
    {
      return "<empty>";
    }
    if (fType == eTypeFieldArray)
    {
      StringBuilder text = new StringBuilder("{");
      for (int i = 0; i < getFieldVectorLen(); i++)
      {
        text.append((i == 0) ? "" : ", ").append(getMessageFieldElement(i));
      }
      return text.append('}').toString();
    }
    if (value instanceof short[])
    {
      StringBuilder text = new StringBuilder();
      for (short element : (short[]) value)
      {
        text.append(String.format("%02x", element & 0xff));
      }
      return text.toString();
    }
    if ((value instanceof String) || (value instanceof EmeraldCharArray))
    {
      return "\"" + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
    return value.toString();
  }

  /** Orders by name, then type, then value text. */
  public int compareTo(Object obj)
  {
    EmeraldMessageField other = (EmeraldMessageField) obj;
    int order = name.compareTo(other.name);
    if (order == 0)
    {
      order = Byte.compare(fType, other.fType);
    }
    return (order != 0) ? order : getValueString().compareTo(other.getValueString());
  }
}
