package cta.anonymizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sri.util.ObjectParser;

import cta.anonymizer.values.IPAddrValue;

import host.Pipeline;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

/** J9: an AnonFieldCompare built by ObjectParser orders fields by their policy result. */
public class AnonFieldCompareTest
{
  @Test
  public void ordersFieldsByPolicyResult()
    throws Exception
  {
    assertTrue(new Pipeline(new File("examples/aggregate.xml")).isGood());   // policy net24: /24
    Comparator byPolicy = (Comparator) ObjectParser.Parse("cta.anonymizer.AnonFieldCompare(policy=net24)");
    AnonField a = new AnonField("src_ip", new IPAddrValue("10.1.2.200"));
    AnonField b = new AnonField("src_ip", new IPAddrValue("10.1.1.5"));
    AnonField c = new AnonField("src_ip", new IPAddrValue("10.1.2.3"));
    List fields = Arrays.asList(a, b, c);
    fields.sort(byPolicy);
    assertEquals(Arrays.asList(b, a, c), fields);    // 10.1.1.0 < 10.1.2.0 = 10.1.2.0
    assertEquals(0, byPolicy.compare(a, c));
  }
}
