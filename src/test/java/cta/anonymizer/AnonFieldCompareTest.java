/*
 * Checks that an AnonFieldCompare built from its ObjectParser text form orders AnonFields by what
 * the named policy turns their values into, not by the raw values. The first test uses the net24
 * policy that loading examples/aggregate.xml registers. The second registers its own policy under
 * the name strings through MPSServiceProxy before parsing the comparator.
 */
package cta.anonymizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sri.mps.MPSServiceProxy;
import com.sri.util.ObjectParser;

import cta.anonymizer.values.IPAddrValue;
import cta.anonymizer.values.StringValue;

import host.Pipeline;

import java.io.File;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

/** An AnonFieldCompare built by ObjectParser orders fields by their policy result. */
public class AnonFieldCompareTest
{
  @Test
  public void ordersFieldsByPolicyResult()
    throws Exception
  {
    // Building this pipeline registers net24, which the comparator text names; the pipeline is
    // never run.
    assertTrue(new Pipeline(new File("examples/aggregate.xml")).isGood());   // policy net24: /24
    Comparator byPolicy = (Comparator) ObjectParser.Parse("cta.anonymizer.AnonFieldCompare(policy=net24)");
    AnonField a = new AnonField("src_ip", new IPAddrValue("10.1.2.200"));
    AnonField b = new AnonField("src_ip", new IPAddrValue("10.1.1.5"));
    AnonField c = new AnonField("src_ip", new IPAddrValue("10.1.2.3"));
    List fields = Arrays.asList(a, b, c);
    // List.sort is stable, so a stays ahead of c when the comparator calls them equal.
    fields.sort(byPolicy);
    assertEquals(Arrays.asList(b, a, c), fields);    // 10.1.1.0 < 10.1.2.0 = 10.1.2.0
    assertEquals(0, byPolicy.compare(a, c));
  }

  @Test
  public void keptAndRewrittenStringsOrderByText()
    throws Throwable
  {
    // A kept string comes back as a StringValue, a rewritten one as a String.
    String xml = "<anonpolicy name=\"strings\"><policy>"
                 + "<string action=\"replace\" replacement=\"/host-\\\\d+/host-N/\"/>"
                 + "<string action=\"keep\"/></policy></anonpolicy>";
    // The policy must be registered under this name before ObjectParser builds the comparator that
    // looks it up.
    MPSServiceProxy.Register("strings", new AnonPolicy(DocumentBuilderFactory.newInstance()
      .newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement()));
    Comparator byPolicy = (Comparator) ObjectParser.Parse("cta.anonymizer.AnonFieldCompare(policy=strings)");
    AnonField alpha = new AnonField("s", new StringValue("alpha"));
    AnonField zeta = new AnonField("s", new StringValue("zeta"));
    AnonField host7 = new AnonField("s", new StringValue("host-7"));
    AnonField host12 = new AnonField("s", new StringValue("host-12"));
    List fields = Arrays.asList(alpha, zeta, host7, host12);
    fields.sort(byPolicy);
    // host-7 and host-12 both become host-N, so they tie and keep their input order between alpha
    // and zeta; the String results must compare by text against the StringValue ones.
    assertEquals(Arrays.asList(alpha, host7, host12, zeta), fields);
  }
}
