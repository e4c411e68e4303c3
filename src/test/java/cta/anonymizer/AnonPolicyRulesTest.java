/*
 * Builds AnonPolicy objects from inline XML rule lists and checks what AnonField.apply returns for
 * ports, events, IP addresses, strings and date-times. It also checks which malformed rules make
 * isGood false. Rules are expected to be tried in document order, with the first match deciding.
 * apply is expected to return the same object when a value is kept, null when it is removed, and a
 * new value otherwise. Every policy in a test points at the same prefix key file in the temporary
 * folder.
 */
package cta.anonymizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cta.anonymizer.values.DateTimeValue;
import cta.anonymizer.values.EventValue;
import cta.anonymizer.values.IPAddrValue;
import cta.anonymizer.values.IntValue;
import cta.anonymizer.values.PortValue;
import cta.anonymizer.values.StringValue;

import java.io.StringReader;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

/** Rule branches of AnonPolicy, applied through AnonField as AnonProcModule applies them. */
public class AnonPolicyRulesTest
{
  /**
   * Holds pp.key; the first prefix-preserving policy of a test creates it, and later policies in
   * the same test reuse it.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Every policy gets prefix-key-size 128 and the same key path within one test.
   */
  private AnonPolicy policy(String rules)
    throws Throwable
  {
    String xml = "<anonpolicy name=\"t\"><policy prefix-key-file=\"" + tmp.getRoot() + "/pp.key\""
                 + " prefix-key-size=\"128\">" + rules + "</policy></anonpolicy>";
    return new AnonPolicy(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                          .parse(new InputSource(new StringReader(xml))).getDocumentElement());
  }

  /**
   * Applies the policy as a pipeline field would be anonymized; field is the name that name= rules
   * match against.
   */
  private static Object anon(AnonPolicy policy, String field, Object value)
  {
    return new AnonField(field, value).apply(policy);
  }

  /**
   * Also requires the result to be a PortValue, so a replace rule must yield a new PortValue
   * rather than another value class.
   */
  private static int port(AnonPolicy policy, int value)
  {
    Object result = anon(policy, "p", new PortValue(value));
    assertEquals(PortValue.class, result.getClass());
    return ((PortValue) result).value;
  }

  /**
   * Returns null for a removed address, otherwise the text form of the result.
   */
  private static String ip(AnonPolicy policy, String addr)
    throws Exception
  {
    Object result = anon(policy, "a", new IPAddrValue(addr));
    return (result == null) ? null : result.toString();
  }

  @Test
  public void listsAndRanges()
    throws Throwable
  {
    // "80,=443" keeps both ports, and 6000-6063 is inclusive at both ends. Replacement entries are
    // pattern:value, where a plain number sets the port and %N rounds down to a multiple of N:
    // 8080 gives 8000 and 6064 gives 6000.
    AnonPolicy p = policy("<port-number action=\"keep\" list=\"80,=443\"/>"
                          + "<port-number action=\"remove\" list=\"6000-6063\"/>"
                          + "<port-number action=\"replace\""
                          + " replacement=\"1000-2000:1000,&gt;49151:0,&lt;10:7,*:%100\"/>"
                          + "<event action=\"remove\" list=\"!5\"/>");
    assertTrue(p.isGood());
    PortValue http = new PortValue(443);
    // 443 matches the =443 entry and comes back as the very same object.
    assertSame(http, anon(p, "p", http));
    assertEquals(80, port(p, 80));
    assertNull(anon(p, "p", new PortValue(6000)));
    assertNull(anon(p, "p", new PortValue(6063)));
    assertEquals(6000, port(p, 6064));
    assertEquals(500, port(p, 500));     // below the range 1000-2000
    assertEquals(1000, port(p, 1500));
    assertEquals(8000, port(p, 8080));   // "*" matched last ...
    assertEquals(0, port(p, 60000));     // ... and still the list is read in order
    assertEquals(1000, port(p, 2000));
    assertEquals(7, port(p, 3));
    // The "!5" list removes every event except 5; 5 is returned unchanged and its field reports
    // action 0.
    EventValue five = new EventValue(5);
    AnonField field = new AnonField("e", five);
    assertSame(five, field.apply(p));
    assertEquals(0, field.getAction());
    assertNull(anon(p, "e", new EventValue(6)));
    IntValue plain = new IntValue(6000);  // port rules leave other classes alone
    assertSame(plain, anon(p, "p", plain));

    // A non-numeric bound, a reversed range and a modulo of zero each make the policy not good
    // instead of throwing.
    assertFalse(policy("<port-number action=\"keep\" list=\"5-x\"/>").isGood());
    assertFalse(policy("<port-number action=\"keep\" list=\"20-10\"/>").isGood());
    assertFalse(policy("<integer action=\"replace\" replacement=\"*:%0\"/>").isGood());
  }

  @Test
  public void addressMasksWildcardsAndReplaceLists()
    throws Throwable
  {
    // low-bits-mask 8 clears the last octet (.5.6 becomes .5.0). high-bits-save 20 keeps the first
    // 20 bits, so a third octet of 255 becomes 240 and the last becomes 0. mask-bits with neither
    // attribute keeps the /16 prefix. octet-replace takes the explicit octets from the replacement
    // and keeps the wildcard ones.
    AnonPolicy p = policy("<ip-address action=\"keep\" address=\"10.1.0.0/16\"/>"
                          + "<ip-address action=\"remove\" address=\"10.*.*.*\"/>"
                          + "<ip-address action=\"mask-bits\" address=\"172.20.0.0/16\" low-bits-mask=\"8\"/>"
                          + "<ip-address action=\"mask-bits\" address=\"172.16.0.0/12\" high-bits-save=\"20\"/>"
                          + "<ip-address action=\"mask-bits\" address=\"192.168.0.0/16\"/>"
                          + "<ip-address action=\"replace\" address=\"1.2.3.4,5.6.7.8\""
                          + " replacement=\"9.9.9.1,9.9.9.2\"/>"
                          + "<ip-address action=\"octet-replace\" address=\"130.107.*.*\" replacement=\"10.10.0.0\"/>"
                          + "<ip-address action=\"prefix-preserve\" address=\"2001:db8::/32,11.*.*.*\"/>"
                          + "<ip-address action=\"remove\" address=\"0.0.0.0/0\"/>");
    assertTrue(p.isGood());
    IPAddrValue kept = new IPAddrValue("10.1.9.9");
    assertSame(kept, anon(p, "a", kept));
    assertNull(ip(p, "10.2.3.4"));
    assertEquals("172.20.5.0", ip(p, "172.20.5.6"));
    assertEquals("172.31.240.0", ip(p, "172.31.255.9"));
    assertEquals("192.168.0.0", ip(p, "192.168.7.7"));
    assertEquals("9.9.9.1", ip(p, "1.2.3.4"));
    assertEquals("9.9.9.2", ip(p, "5.6.7.8"));
    assertEquals("10.10.4.5", ip(p, "130.107.4.5"));
    assertNull(ip(p, "8.8.8.8"));
    assertNull(ip(p, "255.255.255.255"));
    assertEquals("fe80:0:0:0:0:0:0:1", ip(p, "fe80::1"));

    // prefix-preserving: distinct in, distinct out, sharing exactly the input's common prefix
    Set out = new HashSet();
    // All 256 values of the last octet must map to distinct outputs.
    for (int i = 0; i < 256; i++)
      out.add(ip(p, "11.1.2." + i));
    assertEquals(256, out.size());
    // Third octets 2 and 3 differ only in their lowest bit, so 23 leading bits agree, and the
    // outputs must agree in exactly those 23; likewise ::1 and ::2 share 126 bits.
    assertEquals(23, common(ip(p, "11.1.2.3"), ip(p, "11.1.3.3")));
    assertEquals(126, common(ip(p, "2001:db8::1"), ip(p, "2001:db8::2")));
    assertEquals(ip(p, "11.1.2.3"), ip(policy("<ip-address action=\"prefix-preserve\" address=\"11.*.*.*\"/>"),
                                     "11.1.2.3"));  // key file reused

    // A wildcard with a prefix length, a prefix above 32 bits, and a mask-bits rule giving both
    // high-bits-save and low-bits-mask are each rejected.
    assertFalse(policy("<ip-address action=\"keep\" address=\"10.*.*.*/8\"/>").isGood());
    assertFalse(policy("<ip-address action=\"keep\" address=\"10.0.0.0/33\"/>").isGood());
    assertFalse(policy("<ip-address action=\"mask-bits\" address=\"10.*.*.*\" high-bits-save=\"8\""
                       + " low-bits-mask=\"8\"/>").isGood());
  }

  /**
   * Counts the leading bits two addresses share; 0x80 >> (bits % 8) picks the bit inside byte bits
   * / 8. It stops at the first difference or after all bits of x, and expects y to be at least as
   * long.
   */
  private static int common(String a, String b)
    throws Exception
  {
    byte[] x = new IPAddrValue(a).value.addr, y = new IPAddrValue(b).value.addr;
    int bits = 0;
    while ((bits < x.length * 8) && (((x[bits / 8] ^ y[bits / 8]) & (0x80 >> (bits % 8))) == 0))
      bits++;
    return bits;
  }

  @Test
  public void stringReplace()
    throws Throwable
  {
    // Pairs are /pattern/replacement/ separated by spaces: \2:\1 swaps the captured groups and &
    // inserts the whole match. "abc x" contains an x yet is kept, so a pattern must match the
    // whole string.
    AnonPolicy p = policy("<string action=\"remove\" name=\"user\"/>"
                          + "<string action=\"replace\" replacement=\"/(\\\\w+)@(\\\\w+)\\\\.example/\\\\2:\\\\1/"
                          + " /x.*/[\\\\&amp;]/ /(.*)@.*/\\\\1@example.com/\"/>"
                          + "<string action=\"keep\"/>");
    assertTrue(p.isGood());
    assertEquals("corp:bob", anon(p, "s", new StringValue("bob@corp.example")));
    assertEquals("[xyz]", anon(p, "s", new StringValue("xyz")));
    assertEquals("a@example.com", anon(p, "s", new StringValue("a@b.c.d")));
    StringValue other = new StringValue("abc x");
    assertSame(other, anon(p, "s", other));
    // name="user" limits the remove rule to fields called user; the same text under another name
    // is rewritten.
    assertNull(anon(p, "user", new StringValue("xyz")));
    // A pair without its closing slash is rejected.
    assertFalse(policy("<string action=\"replace\" replacement=\"/a/b\"/>").isGood());
    // group text is inserted as it stands, and a group that took no part gives nothing
    AnonPolicy price = policy("<string action=\"replace\" replacement=\"/cost (\\\\S+)( each)?/[\\\\1\\\\2]/\"/>");
    assertEquals("[$5]", anon(price, "s", new StringValue("cost $5")));
    assertEquals("[a\\b each]", anon(price, "s", new StringValue("cost a\\b each")));
  }

  @Test
  public void dateRounding()
    throws Throwable
  {
    // Values are milliseconds and offsets seconds: rounded 300 drops 1709547462123 mod 300000 =
    // 162123 ms; seconds drops 123 ms; minutes drops 42123 ms; time-delta -3600 subtracts 3600000
    // ms.
    AnonPolicy p = policy("<date-time action=\"rounded\" modulo=\"300\" name=\"r\"/>"
                          + "<date-time action=\"seconds\" name=\"s\"/>"
                          + "<date-time action=\"minutes\" name=\"m\"/>"
                          + "<date-time action=\"time-delta\" offset=\"-3600\" name=\"d\"/>"
                          + "<date-time action=\"keep\"/>");
    assertTrue(p.isGood());
    DateTimeValue t = new DateTimeValue(1709547462123L);
    assertEquals(1709547300000L, ((DateTimeValue) anon(p, "r", t)).value);
    assertEquals(1709547462000L, ((DateTimeValue) anon(p, "s", t)).value);
    assertEquals(1709547420000L, ((DateTimeValue) anon(p, "m", t)).value);
    assertEquals(1709543862123L, ((DateTimeValue) anon(p, "d", t)).value);
    // A field matching no named rule reaches the unnamed keep rule and comes back as the same
    // object.
    assertSame(t, anon(p, "other", t));

    // A rounded rule with no modulo or a zero modulo, a non-numeric offset, remove, and an unknown
    // action are each rejected for date-time.
    assertFalse(policy("<date-time action=\"rounded\"/>").isGood());
    assertFalse(policy("<date-time action=\"rounded\" modulo=\"0\"/>").isGood());
    assertFalse(policy("<date-time action=\"time-delta\" offset=\"soon\"/>").isGood());
    assertFalse(policy("<date-time action=\"remove\"/>").isGood());
    assertFalse(policy("<date-time action=\"later\"/>").isGood());
  }
}
