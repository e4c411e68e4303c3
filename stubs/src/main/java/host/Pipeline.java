// Stand-in for the XML-configured message-processing host that loads these modules: builds the
// services and modules a configuration file names, then passes each input item (a message map or
// a signal) through the modules in order and prints what leaves the last one.
//
//   java -cp <classpath> host.Pipeline <config.xml> [<input file>]
//
// Config: <pipeline><services>...</services><modules>...</modules></pipeline>; each child has a
// name and either class="..." (built with its (Node), else its (NodeList) constructor) or
// object="<object definition>" (built by ObjectParser, run once when it is a Runnable). A module
// element with neither names a service already built, which then also takes part as a module.
// Input: one item a line; "!what" is a signal, "key=<object definition> ..." a message map
// (a value may also be "{key=... ...}", a nested map, or "[... ...]", a Vector), blank lines
// and lines starting with "#" are skipped.
package host;

import com.sri.mps.MPSModule;
import com.sri.mps.MPSServiceProxy;
import com.sri.mps.MPSSignal;
import com.sri.mps.MPSSignal_Finished;
import com.sri.util.Logger;
import com.sri.util.ObjectParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Pipeline
{
  private static Pipeline Current;

  private final Vector modules = new Vector();
  private final Vector queue = new Vector();
  private boolean good = true;

  /** Builds the services and modules of the configuration file. */
  public Pipeline(File config)
    throws Exception
  {
    Current = this;
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setIgnoringComments(true);
    Document doc = factory.newDocumentBuilder().parse(config);
    Strip(doc.getDocumentElement());
    for (Node part = doc.getDocumentElement().getFirstChild(); part != null;
         part = part.getNextSibling())
    {
      boolean isModules = part.getNodeName().equals("modules");
      if (!isModules && !part.getNodeName().equals("services"))
      {
        throw new IllegalArgumentException("unknown element <" + part.getNodeName() + ">");
      }
      for (Node child = part.getFirstChild(); child != null; child = child.getNextSibling())
      {
        Object built = build((Element) child);
        if (isModules)
        {
          modules.add(built);
        }
      }
    }
  }

  /** Drops comments and whitespace-only text, as the modules count other children as errors. */
  private static void Strip(Node node)
  {
    Node child = node.getFirstChild();
    while (child != null)
    {
      Node next = child.getNextSibling();
      if (((child.getNodeType() == Node.TEXT_NODE) && child.getNodeValue().trim().isEmpty())
          || (child.getNodeType() == Node.COMMENT_NODE))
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

  private Object build(Element element)
    throws Exception
  {
    String name = element.getAttribute("name");
    Object built;
    if (element.hasAttribute("object"))
    {
      built = ObjectParser.Parse(element.getAttribute("object"));
    }
    else if (!element.hasAttribute("class"))
    {
      built = MPSServiceProxy.GetServiceModule(name);
      if (built == null)
      {
        throw new IllegalArgumentException("<" + element.getTagName() + " name=\"" + name
                                           + "\"> has no class and names no service");
      }
      return built;
    }
    else
    {
      Class cls = Class.forName(element.getAttribute("class"));
      try
      {
        try
        {
          built = cls.getConstructor(Node.class).newInstance(element);
        }
        catch (NoSuchMethodException e)
        {
          built = cls.getConstructor(org.w3c.dom.NodeList.class)
                     .newInstance(element.getChildNodes());
        }
      }
      catch (InvocationTargetException e)
      {
        throw new Exception(name + ": " + e.getCause(), e.getCause());
      }
    }
    if (built instanceof MPSModule)
    {
      ((MPSModule) built).MPSModule_name = name;
    }
    MPSServiceProxy.Register(name, built);
    if (!IsGood(built))
    {
      Logger.LogError(name + " (" + built.getClass().getName() + ") is not good");
      good = false;
    }
    if (element.hasAttribute("object") && (built instanceof Runnable))
    {
      ((Runnable) built).run();
    }
    return built;
  }

  private static boolean IsGood(Object obj)
    throws Exception
  {
    try
    {
      return (Boolean) obj.getClass().getMethod("isGood").invoke(obj);
    }
    catch (NoSuchMethodException e)
    {
      return true;
    }
  }

  public boolean isGood()
  {
    return good;
  }

  /** Feeds an item into the running pipeline; it goes through every module after the current one. */
  public static void Inject(Object item)
  {
    if (Current != null)
    {
      Current.queue.add(item);
    }
  }

  /** Runs each input line's item, then MPSSignal_Finished, printing what leaves to out. */
  public void run(Reader input, PrintStream out)
    throws Exception
  {
    Current = this;
    BufferedReader reader = new BufferedReader(input);
    for (String line = reader.readLine(); line != null; line = reader.readLine())
    {
      line = line.trim();
      if (!line.isEmpty() && !line.startsWith("#"))
      {
        queue.add(line.startsWith("!") ? new MPSSignal(line.substring(1)) : ParseMessage(line));
        drain(out);
      }
    }
    queue.add(new MPSSignal_Finished());
    drain(out);
  }

  private void drain(PrintStream out)
    throws Exception
  {
    while (!queue.isEmpty())
    {
      dispatch(queue.remove(0), 0, out);
    }
  }

  private void dispatch(Object item, int index, PrintStream out)
    throws Exception
  {
    if (index == modules.size())
    {
      out.println(item);
      return;
    }
    Object module = modules.get(index);
    Method process = ProcessMethod(module.getClass(), item.getClass());
    Object result = item;
    if (process != null)
    {
      try
      {
        result = process.invoke(module, item);
      }
      catch (InvocationTargetException e)
      {
        throw (e.getCause() instanceof Exception) ? (Exception) e.getCause() : e;
      }
    }
    if (result instanceof Vector)
    {
      for (Object each : (Vector) result)
      {
        dispatch(each, index + 1, out);
      }
    }
    else if (result != null)
    {
      dispatch(result, index + 1, out);
    }
  }

  /** The public one-argument process method for the most specific type of item, or null. */
  private static Method ProcessMethod(Class cls, Class itemClass)
  {
    Method best = null;
    for (Method method : cls.getMethods())
    {
      Class[] types = method.getParameterTypes();
      if (method.getName().equals("process") && (types.length == 1)
          && types[0].isAssignableFrom(itemClass)
          && ((best == null) || best.getParameterTypes()[0].isAssignableFrom(types[0])))
      {
        best = method;
      }
    }
    return best;
  }

  /**
   * A message line: whitespace-separated key=value entries. A value is an object definition,
   * "{key=value ...}" (a nested map) or "[value ...]" (a Vector).
   */
  public static Hashtable ParseMessage(String line)
    throws Exception
  {
    Hashtable message = new Hashtable();
    int pos = 0;
    while (pos < line.length())
    {
      int eq = line.indexOf('=', pos);
      if (eq < 0)
      {
        throw new IllegalArgumentException("key=<object definition> expected: " + line.substring(pos));
      }
      int end = ValueEnd(line, eq + 1);
      message.put(line.substring(pos, eq).trim(), ParseValue(line.substring(eq + 1, end)));
      for (pos = end; (pos < line.length()) && Character.isWhitespace(line.charAt(pos)); pos++)
      {
      }
    }
    return message;
  }

  /** The end of the value starting at start: the first whitespace outside quotes and brackets. */
  private static int ValueEnd(String line, int start)
  {
    int end = start;
    int depth = 0;
    boolean quoted = false;
    for (; end < line.length(); end++)
    {
      char c = line.charAt(end);
      if (c == '"')
      {
        quoted = !quoted;
      }
      else if ((c == '\\') && quoted)
      {
        end++;
      }
      else if (!quoted && ("([{".indexOf(c) >= 0))
      {
        depth++;
      }
      else if (!quoted && (")]}".indexOf(c) >= 0))
      {
        depth--;
      }
      else if (!quoted && (depth == 0) && Character.isWhitespace(c))
      {
        break;
      }
    }
    return end;
  }

  private static Object ParseValue(String text)
    throws Exception
  {
    text = text.trim();
    if (text.startsWith("{") && text.endsWith("}"))
    {
      return ParseMessage(text.substring(1, text.length() - 1).trim());
    }
    if (!(text.startsWith("[") && text.endsWith("]")))
    {
      return ObjectParser.Parse(text);
    }
    Vector list = new Vector();
    String items = text.substring(1, text.length() - 1).trim();
    for (int pos = 0; pos < items.length(); )
    {
      int end = ValueEnd(items, pos);
      list.add(ParseValue(items.substring(pos, end)));
      for (pos = end; (pos < items.length()) && Character.isWhitespace(items.charAt(pos)); pos++)
      {
      }
    }
    return list;
  }

  public static void main(String[] args)
    throws Exception
  {
    if ((args.length < 1) || (args.length > 2))
    {
      System.err.println("usage: host.Pipeline <config.xml> [<input file>]");
      System.exit(2);
    }
    Pipeline pipeline = null;
    try
    {
      pipeline = new Pipeline(new File(args[0]));
    }
    catch (Exception e)
    {
      Logger.LogError("configuration failed: ", e);
    }
    if ((pipeline == null) || !pipeline.isGood())
    {
      System.err.println("host.Pipeline: " + args[0] + " is not good; stopped");
      System.exit(1);
    }
    Reader input = (args.length > 1) ? new FileReader(args[1]) : new InputStreamReader(System.in);
    pipeline.run(input, System.out);
    System.out.flush();
    System.exit(0);
  }
}
