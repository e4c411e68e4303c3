// Stand-in for the host framework's object-definition parser (com.sri.util.ObjectParser).
// A definition is "fully.qualified.Class(arg, ..., key=value, ...)": the positional arguments
// go to a public constructor with that many parameters (text, numbers, booleans or nested
// definitions), then each key=value pair goes to the object's ObjectParamCtrl.set_param.
// An argument in double quotes is taken as text, with backslash escapes.
package com.sri.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

public class ObjectParser
{
  public static class ParseError extends Exception
  {
    public ParseError(String message)
    {
      super(message);
    }
  }

  public static class NotSupported extends Exception
  {
    public NotSupported(String message)
    {
      super(message);
    }
  }

  private final String text;
  private int pos;

  private ObjectParser(String text)
  {
    this.text = text;
  }

  /** Builds the object that the definition describes. */
  public static Object Parse(String definition)
    throws Exception
  {
    ObjectParser parser = new ObjectParser(definition);
    parser.skipBlanks();
    Object result = parser.definition();
    parser.skipBlanks();
    if (parser.pos != definition.length())
    {
      throw parser.error("unexpected text");
    }
    return result;
  }

  private ParseError error(String what)
  {
    return new ParseError(what + " at position " + pos + " of \"" + text + "\"");
  }

  private void skipBlanks()
  {
    while ((pos < text.length()) && Character.isWhitespace(text.charAt(pos)))
    {
      pos++;
    }
  }

  private String name()
  {
    int start = pos;
    while ((pos < text.length())
           && (Character.isJavaIdentifierPart(text.charAt(pos)) || (text.charAt(pos) == '.')))
    {
      pos++;
    }
    return text.substring(start, pos);
  }

  private Object definition()
    throws Exception
  {
    String className = name();
    skipBlanks();
    if (className.isEmpty() || (pos >= text.length()) || (text.charAt(pos) != '('))
    {
      throw error("object definition expected");
    }
    pos++;
    Vector args = new Vector();
    Vector keys = new Vector();
    Vector values = new Vector();
    skipBlanks();
    if ((pos < text.length()) && (text.charAt(pos) == ')'))
    {
      pos++;
    }
    else
    {
      char end;
      do
      {
        skipBlanks();
        int start = pos;
        String key = name();
        skipBlanks();
        if (!key.isEmpty() && (key.indexOf('.') < 0) && (pos < text.length())
            && (text.charAt(pos) == '='))
        {
          pos++;
          skipBlanks();
          keys.add(key);
          values.add(argument());
        }
        else
        {
          pos = start;
          args.add(argument());
        }
        skipBlanks();
        if (pos >= text.length())
        {
          throw error("missing \")\"");
        }
        end = text.charAt(pos++);
        if ((end != ',') && (end != ')'))
        {
          throw error("\",\" or \")\" expected");
        }
      } while (end != ')');
    }
    Object result = construct(className, args);
    for (int i = 0; i < keys.size(); i++)
    {
      if (!(result instanceof ObjectParamCtrl))
      {
        throw new NotSupported(className + " takes no parameters: " + keys.get(i));
      }
      ((ObjectParamCtrl) result).set_param((String) keys.get(i), values.get(i));
    }
    return result;
  }

  /** A quoted string, a nested definition, or the plain text up to the next "," or ")". */
  private Object argument()
    throws Exception
  {
    if ((pos < text.length()) && (text.charAt(pos) == '"'))
    {
      StringBuilder value = new StringBuilder();
      for (pos++; (pos < text.length()) && (text.charAt(pos) != '"'); pos++)
      {
        if ((text.charAt(pos) == '\\') && (pos + 1 < text.length()))
        {
          pos++;
        }
        value.append(text.charAt(pos));
      }
      if (pos++ >= text.length())
      {
        throw error("unterminated string");
      }
      return value.toString();
    }
    int start = pos;
    String className = name();
    skipBlanks();
    if (!className.isEmpty() && (pos < text.length()) && (text.charAt(pos) == '('))
    {
      pos = start;
      return definition();
    }
    pos = start;
    int depth = 0;
    while (pos < text.length())
    {
      char c = text.charAt(pos);
      if ((depth == 0) && ((c == ',') || (c == ')')))
      {
        break;
      }
      depth += (c == '(') ? 1 : ((c == ')') ? -1 : 0);
      pos++;
    }
    return text.substring(start, pos).trim();
  }

  private Object construct(String className, Vector args)
    throws Exception
  {
    Class cls;
    try
    {
      cls = Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new ParseError("unknown class \"" + className + "\"");
    }
    // Constructors that take the arguments as they are come before those that convert text.
    Constructor[] ctors = cls.getConstructors();
    for (int pass = 0; pass < 2 * ctors.length; pass++)
    {
      Constructor ctor = ctors[pass % ctors.length];
      Class[] types = ctor.getParameterTypes();
      if (types.length != args.size())
      {
        continue;
      }
      Object[] params = new Object[types.length];
      boolean fits = true;
      for (int i = 0; fits && (i < types.length); i++)
      {
        params[i] = (pass < ctors.length) ? (types[i].isInstance(args.get(i)) ? args.get(i) : null)
                                    : convert(args.get(i), types[i]);
        fits = (params[i] != null);
      }
      if (fits)
      {
        try
        {
          return ctor.newInstance(params);
        }
        catch (InvocationTargetException e)
        {
          throw (e.getCause() instanceof Exception) ? (Exception) e.getCause() : e;
        }
      }
    }
    throw new ParseError("no public constructor of " + className + " takes " + args);
  }

  /** arg as a value of type, or null when it does not fit. */
  private static Object convert(Object arg, Class type)
  {
    if (!(arg instanceof String) || type.isInstance(arg))
    {
      return type.isInstance(arg) ? arg : null;
    }
    String value = (String) arg;
    try
    {
      if ((type == int.class) || (type == Integer.class))
      {
        return Integer.decode(value);
      }
      if ((type == long.class) || (type == Long.class))
      {
        return Long.decode(value);
      }
      if ((type == double.class) || (type == Double.class))
      {
        return Double.valueOf(value);
      }
      if ((type == boolean.class) || (type == Boolean.class))
      {
        return XMLSupport.ParseBoolean(value);
      }
    }
    catch (RuntimeException e)
    {
      // does not fit
    }
    return null;
  }
}
