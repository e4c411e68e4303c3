package cta.anonymizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sri.mps.MPSServiceProxy;

import host.Pipeline;

import java.io.File;
import java.util.Hashtable;

import org.junit.Test;

/**
 * examples/conditionals.xml, with the calls examples/Conditionals.java makes as the module that
 * holds the field declarations.
 */
public class ConditionalsTest
{
  private static final String[] DECLS = { "ip src_ip", "ip dst_ip", "protocol proto" };

  private static String alert(String proto)
  {
    return "dst_ip=cta.anonymizer.AnonField(dst_ip,cta.anonymizer.values.IPAddrValue(10.9.8.7))"
      + ((proto == null) ? "" : " proto=cta.anonymizer.AnonField(proto,"
                           + "cta.anonymizer.values.ProtocolValue(" + proto + "))");
  }

  /** Evaluates the alert's conditionals, applies the policy and returns dst_ip's action. */
  private static int dstAction(AnonPolicy policy, Object caller, String alert, boolean evaluated)
    throws Exception
  {
    Hashtable message = Pipeline.ParseMessage(alert);
    assertEquals(evaluated, policy.evaluateConditionals(caller, message));
    AnonField dst = (AnonField) message.get("dst_ip");
    dst.apply(policy);
    return dst.getAction();
  }

  private static AnonPolicy policy()
    throws Exception
  {
    assertTrue(new Pipeline(new File("examples/conditionals.xml")).isGood());
    return (AnonPolicy) MPSServiceProxy.GetServiceModule("condpol");
  }

  @Test
  public void ifElseifElseChainTakesOneBranchEach()
    throws Exception
  {
    AnonPolicy policy = policy();
    Object caller = new Object();
    assertTrue(policy.processSymbols(caller, DECLS));
    assertEquals(AnonPolicy.ACTION_SHA1, dstAction(policy, caller, alert("tcp"), true));
    assertEquals(AnonPolicy.ACTION_MASK_BITS, dstAction(policy, caller, alert("udp"), true));
    assertEquals(AnonPolicy.ACTION_REMOVE, dstAction(policy, caller, alert("icmp"), true));
    // the default name form that ProtocolValue prints for a number without a name
    assertEquals(AnonPolicy.ACTION_MASK_BITS, dstAction(policy, caller, alert("PROTO:017"), true));
  }

  @Test
  public void failedOrMissingConditionsSelectNeitherBranch()
    throws Exception
  {
    AnonPolicy policy = policy();
    Object caller = new Object();
    // No proto field: the expression cannot be evaluated, so neither the _if nor the _else rule
    // applies and the default keep rule does.
    assertTrue(policy.processSymbols(caller, DECLS));
    assertEquals(AnonPolicy.ACTION_KEEP, dstAction(policy, caller, alert(null), false));
    // Without the declaration of proto the expression is not a valid logical one.
    assertFalse(policy.processSymbols(new Object(), new String[] { "ip dst_ip" }));
  }
}
