package cta.anonymizer.emerald;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sri.emerald.message.EmeraldMessage;
import com.sri.mps.MPSServiceProxy;
import com.sri.util.IntHash;

import cta.anonymizer.AnonPolicy;
import cta.anonymizer.values.StringValue;

import host.Pipeline;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

/** EmeraldMessageModule's map-to-message rules, on src/test/resources/emerald-rules.xml. */
public class EmeraldMessageRulesTest
{
  private static final String V = "cta.anonymizer.values.";

  @Before
  public void build()
    throws Exception
  {
    new Pipeline(new File("src/test/resources/emerald-rules.xml"));
  }

  private EmeraldMessage convert(String line)
    throws Exception
  {
    EmeraldMessageModule module = (EmeraldMessageModule) MPSServiceProxy.GetServiceModule("probe");
    return (EmeraldMessage) module.process(Pipeline.ParseMessage(line));
  }

  private static String field(EmeraldMessage message, String name)
  {
    return message.findField(name).getValueString();
  }

  @Test
  public void boundedAndUnionElements()
    throws Exception
  {
    // each kept occurrence of a bounded element gets its own index; a union takes the
    // alternative the map holds, typed as that alternative
    EmeraldMessage message = convert("ports=[" + V + "IntValue(80) " + V + "IntValue(443)] addr={ip="
                                     + V + "IPAddrValue(10.0.0.1)}");
    assertEquals("{port#0 (eTypeUShort) = 80, port#1 (eTypeUShort) = 443}", field(message, "ports"));
    assertEquals("{ip (eTypeIPAddr) = 10.0.0.1}", field(message, "addr"));

    // more items than the high bound, or none for a required element: no element
    message = convert("ports=[" + V + "IntValue(1) " + V + "IntValue(2) " + V + "IntValue(3)] addr={host="
                      + V + "StringValue(gw)}");
    assertEquals("<absent>", field(message, "ports"));
    assertEquals("{host (eTypeString) = \"gw\"}", field(message, "addr"));
    assertEquals("<absent>", field(convert("addr={}"), "ports"));
  }

  @Test
  public void headerTimeCountHashAndGenericFields()
    throws Exception
  {
    EmeraldMessage first = convert("when=" + V + "DateTimeValue(03/04/24-18:00:00.000) extra={a=" + V
                                   + "IntValue(1) b={c=" + V + "StringValue(x)}}");
    EmeraldMessage second = convert("extra={}");
    // header time from Time_Field; zero when that field is absent
    assertEquals("2024-03-04 18:00:00.000 UTC", first.timestamp.toString());
    assertEquals(0L, second.timestamp.getTime());
    // count: Starting_Count 10, counted before filling
    assertEquals("11", field(first, "n"));
    assertEquals("12", field(second, "n"));
    // policy hash: the policy's hash with seed 5, most significant byte first
    int code = ((AnonPolicy) MPSServiceProxy.GetServiceModule("probePolicy")).hashCode(5);
    assertEquals(String.format("%08x", code), field(first, "hash"));
    // a seed_name value seeds that message's hash; the next message is back on seed 5
    AnonPolicy policy = (AnonPolicy) MPSServiceProxy.GetServiceModule("probePolicy");
    String site = String.format("%08x", policy.hashCode(IntHash.HashCode(0, new StringValue("a"))));
    assertEquals(site, field(convert("site=" + V + "StringValue(a)"), "hash"));
    assertEquals(String.format("%08x", code), field(second, "hash"));
    assertEquals(String.format("%08x", code), field(convert("extra={}"), "hash"));
    // a field array without template elements takes the map's structure
    String extra = field(first, "extra");
    assertTrue(extra, extra.contains("a (eTypeULong) = 1"));
    assertTrue(extra, extra.contains("b (eTypeFieldArray) = {c (eTypeString) = \"x\"}"));
    assertEquals("<absent>", field(convert("n=" + V + "IntValue(1)"), "extra"));
    assertNull(convert("extra={}").findField("when").value);
  }
}
