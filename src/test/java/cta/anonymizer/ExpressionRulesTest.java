package cta.anonymizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import host.Pipeline;

import java.util.Hashtable;

import org.junit.Test;

/** Typing, syntax and evaluation rules of the conditional expressions (AnonSymbolExprFactory). */
public class ExpressionRulesTest
{
  private static final String[] DECLS =
    { "protocol proto", "port dport", "int count", "string name", "ip addr", "date when" };

  private static final String FIELDS =
    "proto=cta.anonymizer.AnonField(proto,cta.anonymizer.values.ProtocolValue(tcp))"
    + " dport=cta.anonymizer.AnonField(dport,cta.anonymizer.values.PortValue(80))"
    + " name=cta.anonymizer.AnonField(name,cta.anonymizer.values.StringValue(scan))"
    + " addr=cta.anonymizer.AnonField(addr,cta.anonymizer.values.IPAddrValue(200.1.1.1))"
    + " when=cta.anonymizer.AnonField(when,cta.anonymizer.values.DateTimeValue(03/04/24-10:17:42.000))";

  private static int parse(String expr)
  {
    return new AnonSymbolExprFactory(DECLS).parseExpression(expr);
  }

  /** The truth value, or null when evaluate() fails (it must then return -2). */
  private static Boolean eval(AnonSymbolExprFactory factory, String fields)
    throws Exception
  {
    int status = factory.evaluate(Pipeline.ParseMessage(fields));
    if (status != 0)
    {
      assertEquals(-2, status);
      return null;
    }
    return Boolean.valueOf(factory.booleanValue());
  }

  private static Boolean eval(String expr)
    throws Exception
  {
    AnonSymbolExprFactory factory = new AnonSymbolExprFactory(DECLS);
    assertEquals(expr, 1, factory.parseExpression(expr));
    return eval(factory, FIELDS);
  }

  @Test
  public void operandTypesMustFitTheirOperators()
  {
    // integer-like field types compare with each other and with integers
    assertEquals(1, parse("proto == 6 && dport < count"));
    assertEquals(1, parse("(proto == 6) != (name == 'x')"));
    assertEquals(2, parse("proto"));
    String[] untyped = { "name == 6", "addr < when", "!proto", "proto && true",
                         "(proto == 6) < true", "nosuch == 1" };
    for (String expr : untyped)
    {
      assertEquals(expr, 0, parse(expr));
    }
  }

  @Test
  public void syntaxErrorsAreRejected()
  {
    String[] bad = { "", "proto ==", "(proto == 6", "proto = 6", "proto == 6 6", "proto == 6 &",
                     "name == 'abc", "addr == 10.0.0.256", "when < 2008-13-01",
                     "dport < 1 < 2" };
    for (String expr : bad)
    {
      assertEquals(expr, -1, parse(expr));
    }
  }

  @Test
  public void evaluatesWithPrecedenceOrderingAndMissingValues()
    throws Exception
  {
    assertEquals(Boolean.TRUE, eval("proto == 6 || proto == 17 && name == 'x'"));
    assertEquals(Boolean.FALSE, eval("!(proto == 6) || dport != 80"));
    // addresses compare as unsigned bytes, strings and dates in their natural order
    assertEquals(Boolean.TRUE, eval("addr > 100.0.0.1 && addr < 200.1.1.2"));
    assertEquals(Boolean.TRUE, eval("name < 'scanner' && name >= \"scan\""));
    assertEquals(Boolean.TRUE, eval("when > 2024-03-04T10:17 && when < 2024-03-04T10:17:43"));
    // count has no field: the right side of || is not needed, the left side of && is
    assertEquals(Boolean.TRUE, eval("proto == 6 || count == 1"));
    assertNull(eval("count == 1 && proto == 6"));

    // A value from an earlier message is not reused once the field is missing.
    AnonSymbolExprFactory factory = new AnonSymbolExprFactory(DECLS);
    assertEquals(-1, factory.evaluate(new Hashtable()));
    assertEquals(1, factory.parseExpression("proto == 6"));
    assertEquals(Boolean.TRUE, eval(factory, FIELDS));
    assertNull(eval(factory, FIELDS.substring(FIELDS.indexOf(" dport="))));
  }
}
