// Policy conditionals. Plays the module that holds a message's field declarations: it hands
// them to the policy once (processSymbols), then per alert has the policy evaluate its _if
// expressions against the alert's fields (evaluateConditionals) before applying the policy.
//
//   java -cp <classpath> examples/Conditionals.java [<config.xml> [<alerts file>]]
//
// Defaults: examples/conditionals.xml (policy service "condpol") and examples/conditionals.txt
// (one alert a line, in host.Pipeline's message format).
import com.sri.mps.MPSServiceProxy;

import cta.anonymizer.AnonField;
import cta.anonymizer.AnonPolicy;

import host.Pipeline;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.TreeMap;

public class Conditionals
{
  /** The field declarations ("type name") of the alerts this caller handles. */
  static final String[] DECLS = { "ip src_ip", "ip dst_ip", "protocol proto" };

  @SuppressWarnings("unchecked")
  public static void main(String[] args)
    throws Exception
  {
    String config = (args.length > 0) ? args[0] : "examples/conditionals.xml";
    String alerts = (args.length > 1) ? args[1] : "examples/conditionals.txt";
    if (!new Pipeline(new File(config)).isGood())
    {
      System.err.println(config + " is not good");
      System.exit(1);
    }
    AnonPolicy policy = (AnonPolicy) MPSServiceProxy.GetServiceModule("condpol");
    Conditionals caller = new Conditionals();
    if (!policy.processSymbols(caller, DECLS))
    {
      System.err.println("a conditional expression does not parse");
    }
    for (String line : Files.readAllLines(new File(alerts).toPath()))
    {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#"))
      {
        continue;
      }
      Hashtable alert = Pipeline.ParseMessage(line);
      boolean evaluated = policy.evaluateConditionals(caller, alert);
      StringBuilder out = new StringBuilder(evaluated ? "" : "(not evaluated) ");
      for (Object key : new TreeMap(alert).keySet())
      {
        AnonField field = (AnonField) alert.get(key);
        field.apply(policy);
        out.append(key).append('=').append(field.getValue())
           .append(" (action ").append(field.getAction()).append(")  ");
      }
      System.out.println(out.toString().trim());
    }
  }
}
